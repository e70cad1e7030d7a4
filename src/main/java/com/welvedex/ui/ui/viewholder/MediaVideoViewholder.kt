/*
 * Binds one video item in a RecyclerView list: a thumbnail loaded with Picasso, a title, a section
 * and a readable published time. The companion's newInstance inflates the row layout and wraps it
 * in a holder, and updateVideoThumb then fills its views. The view lookups are lazy, so each one
 * runs on first use.
 */
package com.welvedex.ui.ui.viewholder

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvedex.ui.R
import com.galravan.sdk.core.model.CosmosVideoData
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils
import com.squareup.picasso.Picasso

import java.util.Calendar

class MediaVideoViewholder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val videoImage by lazy { itemView.findViewById<ImageView>(R.id.video_image) }
    private val videoTitle by lazy { itemView.findViewById<TextView>(R.id.video_title) }
    private val videoSection by lazy { itemView.findViewById<TextView>(R.id.video_section) }
    private val publishedTime by lazy { itemView.findViewById<TextView>(R.id.video_published_time) }

    fun updateVideoThumb(videoData: CosmosVideoData?, placeHolder: Drawable? = null) {
        // YouTube widgets keep the thumbnail under meta, and other widgets keep it directly under
        // data. A null videoData falls into the else branch and gives a null thumbnail.
        val thumbnail = if (videoData?.widget_type == "youtube"){
            videoData.widget_data?.data?.meta?.thumbnail
        } else {
            videoData?.widget_data?.data?.thumbnail

        }
        thumbnail?.let {
            Picasso.with(itemView.context).load(thumbnail).into(videoImage)
        }


        // Title, section and time are each set only when their value is present (and, for text,
        // non-empty); otherwise the view keeps what it already shows.
        videoData?.article_title?.takeIf { it.isNotEmpty() }?.let { title ->
            videoTitle.text = title
        }

        videoData?.article_section?.takeIf { it.isNotEmpty() }?.let { section ->
            videoSection.text = section
        }

        videoData?.published?.let {
            // The published value is turned into text against the current clock time in
            // milliseconds.
            val timeString = UiUtils.getReadableTime(it, Calendar.getInstance().timeInMillis)
            publishedTime?.text = timeString
        }
    }

    companion object {

        fun newInstance(parentView: ViewGroup,
                        theme: CosmosUiConfig
        ): MediaVideoViewholder {

            val view = createView(parentView)
            return MediaVideoViewholder(view)
        }

        /**
         * attachToRoot is false so that the RecyclerView attaches the row itself.
         */
        private fun createView(parentView: ViewGroup): View {
            return LayoutInflater.from(parentView.context)
                    .inflate(R.layout.holder_video_item, parentView, false)
        }
    }
}
