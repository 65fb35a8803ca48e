/*
 * Carries a custom routing entry's tag, list position and new data string to save.
 */
package com.raldetia.your.event

data class CustomRoutingSaveEvent(val tag: String, val position: Int, val data: String)
