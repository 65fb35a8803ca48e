package com.raldetia.your.widget.toast

import android.content.Context
import android.view.View
import android.widget.Toast

/**
 * A toast that shows a custom view.
 */
interface ToastInterface {
    fun setView(view: View)
    fun setGravity(gravity: Int, xOffset: Int, yOffset: Int)
    fun setDuration(duration: Int)
    fun show()
    fun cancel()
}

fun Context.makeToast(): ToastInterface = SystemToast(Toast(applicationContext))

private class SystemToast(private val toast: Toast) : ToastInterface {
    @Suppress("DEPRECATION")
    override fun setView(view: View) {
        toast.view = view
    }

    override fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) = toast.setGravity(gravity, xOffset, yOffset)

    override fun setDuration(duration: Int) {
        toast.duration = duration
    }

    override fun show() = toast.show()

    override fun cancel() = toast.cancel()
}
