/*
 * Binds podcast data into a RecyclerView row showing a thumbnail, title, section and publish time.
 * Each view is found the first time it is accessed, and update fills only the fields whose data is
 * present.
 */
package com.welvedex.ui.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvedex.ui.R
import com.galravan.sdk.core.model.CosmosPodcastData
import com.galravan.sdk.ui.utils.UiUtils
import com.squareup.picasso.Picasso
import java.util.Calendar

class MediaPodcastViewholder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val podcastImage: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.podcast_image)
    }
    val podcastTitle: TextView by lazy {
        itemView.findViewById<TextView>(R.id.podcast_title)
    }
    private val podcastSection: TextView by lazy {
        itemView.findViewById<TextView>(R.id.podcast_section)
    }
    private val publishedTime: TextView by lazy {
        itemView.findViewById<TextView>(R.id.podcast_published_time)
    }

    /**
     * A null title, section, thumbnail or publish time leaves the matching view unchanged. A
     * recycled holder therefore keeps whatever that view showed for an earlier item, and an empty
     * section string is skipped the same way.
     */
    fun update(podcast: CosmosPodcastData) {

        podcast.widget_data?.data?.thumbnail_url?.let {
            Picasso.with(itemView.context).load(it).into(podcastImage)
        }
        podcast.article_title?.let {
            podcastTitle.text = it
        }

        podcast.article_section?.let {
            if(it.isNotEmpty()) {
                podcastSection.text = it
            }
        }
        podcast.published?.let {
            // The text is computed from the publish value and the current time at bind time, so it
            // is not refreshed while the row stays on screen.
            val publishedTimeStr = UiUtils.getReadableTime(it, Calendar.getInstance().timeInMillis)
            publishedTime.text = publishedTimeStr
        }
    }
    companion object {
        private const val MAX_CLICK_DURATION = 200
        /**
         * Resolves to the class's simple name on first access.
         */
        val LOG_TAG: String by lazy {
            MediaPodcastViewholder::class.java.simpleName
        }

        fun createView (parentView: ViewGroup): View {
            val layoutInflater = LayoutInflater.from(parentView.context)
            return layoutInflater.inflate(R.layout.holder_podcast_item, parentView, false)
        }
        fun newInstance(parentView: ViewGroup): MediaPodcastViewholder {
            return MediaPodcastViewholder( createView(parentView))
        }
    }
}
