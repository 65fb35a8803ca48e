package com.raldetia.your.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.raldetia.your.R

/**
 * The home screen's connect control: "Connect" when stopped, "Disconnect" when selected (running)
 * and a busy label between show() and hide().
 */
class ConnectButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    private var busy = false

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.bg_connect)
        isClickable = true
        updateText()
    }

    fun show() {
        busy = true
        updateText()
    }

    fun hide() {
        busy = false
        updateText()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateText()
    }

    private fun updateText() {
        setText(if (busy) R.string.connecting else if (isSelected) R.string.disconnect else R.string.connect)
    }
}
