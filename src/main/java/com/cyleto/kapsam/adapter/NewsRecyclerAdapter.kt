/*
 * Binds a mutable list of bitmaps to bare ImageViews that are built in code without a layout.
 * Changes made to the list appear only after the caller notifies the adapter.
 */
package com.cyleto.kapsam.adapter

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows news images, one per row.
 */
class NewsRecyclerAdapter(val news: MutableList<Bitmap>) : RecyclerView.Adapter<NewsRecyclerAdapter.NewsViewHolder>() {
    class NewsViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NewsViewHolder(ImageView(parent.context))

    override fun getItemCount() = news.size

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) = holder.image.setImageBitmap(news[position])
}
