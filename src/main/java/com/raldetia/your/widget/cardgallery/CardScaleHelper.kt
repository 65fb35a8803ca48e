package com.raldetia.your.widget.cardgallery

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min

/**
 * Snaps a horizontal card gallery to one card, starts it on the given card and shrinks the cards
 * beside the centre one.
 */
class CardScaleHelper {
    private var currentItemPos = 0

    fun setCurrentItemPos(position: Int) {
        currentItemPos = position
    }

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        LinearSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = scale(recyclerView)
        })
        recyclerView.post {
            recyclerView.scrollToPosition(currentItemPos)
            scale(recyclerView)
        }
    }

    private fun scale(recyclerView: RecyclerView) {
        val centre = recyclerView.width / 2f
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val offset = abs(child.left + child.width / 2f - centre) / recyclerView.width.coerceAtLeast(1)
            val scale = 1f - min(offset, 1f) * (1f - MIN_SCALE)
            child.scaleX = scale
            child.scaleY = scale
        }
    }

    companion object {
        private const val MIN_SCALE = 0.85f
    }
}
