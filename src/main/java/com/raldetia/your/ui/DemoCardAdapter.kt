/*
 * Adapter for the demo card gallery: it serves four fixed drawable resources and passes each card
 * view to CardAdapterHelper when the view is created and again when it is bound.
 */
package com.raldetia.your.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.raldetia.your.R
import com.raldetia.your.widget.cardgallery.CardAdapterHelper

import java.util.ArrayList

class DemoCardAdapter : RecyclerView.Adapter<DemoCardAdapter.ViewHolder>() {
    private val mCardAdapterHelper = CardAdapterHelper()

    private val mList = ArrayList<Int>()

    /**
     * The items alternate, so positions 0 and 2 show bg and positions 1 and 3 show ic_logo.
     */
    init {
        mList.add(R.drawable.bg)
        mList.add(R.drawable.ic_logo)
        mList.add(R.drawable.bg)
        mList.add(R.drawable.ic_logo)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The helper gets the position and total count before the image is set.
        mCardAdapterHelper.onBindViewHolder(holder.itemView, position, itemCount)
        holder.mImageView.setImageResource(mList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself; parent is still passed
        // so the item's layout params resolve against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.demo_view_card_item, parent, false)
        mCardAdapterHelper.onCreateViewHolder(parent, view)
        return ViewHolder(view)
    }

    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mImageView: ImageView = itemView.findViewById(R.id.imageView)
    }
}
