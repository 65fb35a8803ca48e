/*
 * Carries a payment outcome as a single success flag.
 */
package com.raldetia.your.event

data class PayResultEvent(val success: Boolean)
