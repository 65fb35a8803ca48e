/*
 * EventBus message from Auth: true after login succeeds, false on logout.
 */
package com.raldetia.your.model.auth

data class AuthEvent(val login: Boolean)
