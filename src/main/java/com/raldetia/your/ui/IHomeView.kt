/*
 * Declares show and hide calls for a circle in a home view.
 */
package com.raldetia.your.ui

interface IHomeView {
    fun showCircle()

    fun hideCircle()
}
