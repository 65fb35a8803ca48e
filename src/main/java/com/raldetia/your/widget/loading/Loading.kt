package com.raldetia.your.widget.loading

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A dark box with a spinner, or the image that setImage gives, above an optional message.
 */
class Loading @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val spinner = ProgressBar(context)
    private val image = ImageView(context)
    private val message = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(32, 32, 32, 32)
        setBackgroundColor(Color.parseColor("#CC000000"))
        image.visibility = GONE
        message.setTextColor(Color.WHITE)
        message.visibility = GONE
        addView(spinner)
        addView(image)
        addView(message)
    }

    fun setImage(resId: Int) {
        spinner.visibility = GONE
        image.visibility = VISIBLE
        image.setImageResource(resId)
    }

    fun setMessage(text: String?) {
        message.text = text
        message.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }
}
