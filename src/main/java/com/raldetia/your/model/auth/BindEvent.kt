/*
 * EventBus message from Auth.bindEmail, posted only with true after success.
 */
package com.raldetia.your.model.auth

data class BindEvent(val success: Boolean)
