package com.raldetia.your.widget.cardgallery

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Sizes each card of a horizontal gallery to the gallery's width less the peek on both sides, and
 * pads the first and last card so that they can sit in the middle too.
 */
class CardAdapterHelper {
    fun onCreateViewHolder(parent: ViewGroup, itemView: View) {
        val params = itemView.layoutParams as RecyclerView.LayoutParams
        params.width = parent.width - 2 * (PEEK + MARGIN)
        itemView.layoutParams = params
    }

    fun onBindViewHolder(itemView: View, position: Int, itemCount: Int) {
        val start = if (position == 0) PEEK + 2 * MARGIN else MARGIN
        val end = if (position == itemCount - 1) PEEK + 2 * MARGIN else MARGIN
        val params = itemView.layoutParams as RecyclerView.LayoutParams
        params.setMargins(start, 0, end, 0)
        itemView.layoutParams = params
    }

    companion object {
        const val PEEK = 48
        const val MARGIN = 8
    }
}
