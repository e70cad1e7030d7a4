/*
 * Shows one video thumbnail card, made of a Picasso-loaded image with white title and section
 * texts. newInstance inflates holder_video_thumb and wraps it. updateVideoThumb fills the card
 * from CosmosVideoData, taking the image link and title from widget_data.data.meta and the section
 * from article_section.
 */
package com.galravan.sdk.ui.viewholder

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosVideoData
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.squareup.picasso.Picasso

class VideoThumbHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  private val thumbImage by lazy {
    itemView.findViewById<ImageView>(R.id.video_thumbnail)
  }
  private val thumbTitle by lazy {
    itemView.findViewById<TextView>(R.id.video_title).apply {
      // The cosmos_white color is applied when each lazy text view is first accessed.
      setTextColor(itemView.resources.getColor(R.color.cosmos_white))
    }
  }
  private val thumbSection by lazy {
    itemView.findViewById<TextView>(R.id.video_section).apply {
      setTextColor(itemView.resources.getColor(R.color.cosmos_white))
    }
  }

  fun updateVideoThumb(videoData: CosmosVideoData?, placeHolder: Drawable? = null) {
    videoData?.widget_data?.data?.meta?.let {
      it.thumbnail?.let { link ->
        Picasso.with(itemView.context).load(link)
            .placeholder(placeHolder ?: ContextCompat.getDrawable(itemView.context, R.drawable.ic_cosmos_logo_black))
            .into(thumbImage)
      }
      it.title?.let { title ->
        if (title.isNotEmpty()) {
          thumbTitle.text = title
        }
      }
    }

    videoData?.article_section?.let {
      if (it.isNotEmpty()) {
        thumbSection.text = it
      }
    }
  }

  companion object {
    fun createView(parentView: ViewGroup): View {
      return LayoutInflater.from(parentView.context).inflate(R.layout.holder_video_thumb, parentView, false)
    }

    fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): VideoThumbHolder {
      return VideoThumbHolder(createView(parentView))
    }
  }
}
