/*
 * Shows ContentItem objects in a RecyclerView, with one NetworkImageView cell per item. setData
 * replaces the whole list and redraws every cell. Each bind passes the item's url and the app-wide
 * Volley image loader to the cell's view, which then loads the image itself.
 */
package com.oblebex.oneinstagramdownloder.content

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.NetworkImageView
import com.oblebex.oneinstagramdownloder.R
import com.oblebex.oneinstagramdownloder.util.AppController

class ContentItemAdapter : RecyclerView.Adapter<ContentItemAdapter.ViewHolder>() {


    /**
     * The adapter keeps its own copy, because setData copies the items in and never keeps the
     * caller's list; later changes to that list stay hidden until setData is called again.
     */
    private val contentItemsList = ArrayList<ContentItem>()


    fun setData(contentItems: ArrayList<ContentItem>) {
        contentItemsList.clear()
        contentItemsList.addAll(contentItems)

        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_content_item, parent, false)

        return ViewHolder(view)
    }


    override fun getItemCount() = contentItemsList.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = contentItemsList[position]
        // Each cell loads its item's url through the shared loader; a video url gives no image
        holder.image.setImageUrl(item.url, AppController.getInstance().imageLoader)
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The item_content_item layout must contain a NetworkImageView with id content_item_image,
         * or this cast fails when the holder is created.
         */
        val image = view.findViewById<View>(R.id.content_item_image) as NetworkImageView
    }
}
