package com.raldetia.your.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import com.raldetia.your.R
import com.raldetia.your.widget.loading.Loading

/**
 * The busy mask of BaseActivity: a spinner with a message.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    private val loading = Loading(context)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(loading)
        window?.setBackgroundDrawableResource(R.color.transparent)
    }

    fun setMessage(message: String?) = loading.setMessage(message)
}
