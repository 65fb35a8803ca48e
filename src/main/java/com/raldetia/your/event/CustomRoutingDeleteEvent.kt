/*
 * Carries the tag and list position of a custom routing entry to delete.
 */
package com.raldetia.your.event

data class CustomRoutingDeleteEvent(val tag: String, val position: Int)
