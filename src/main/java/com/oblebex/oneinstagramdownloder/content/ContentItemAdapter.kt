package com.oblebex.oneinstagramdownloder.content

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.oblebex.oneinstagramdownloder.R

class ContentItemAdapter : RecyclerView.Adapter<ContentItemAdapter.ViewHolder>() {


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
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }
}
