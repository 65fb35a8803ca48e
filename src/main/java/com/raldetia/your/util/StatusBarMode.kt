/*
 * Lets callers force the status-bar icon style instead of having it chosen from the color.
 */
package com.raldetia.your.util

enum class StatusBarMode {
    LIGHT,
    DARK
}
