/*
 * Shows podcast rows in a RecyclerView, or a single empty-state row once data or an error has
 * arrived but the list is empty. Setting podcasts or errorMessage flips hasValidData, and
 * hasEmptyState combines that flag with list emptiness to drive both getItemCount and
 * getItemViewType. Clicking a row's root layout pushes that row's podcast to
 * articleSelectPublisher.
 */
package com.welvedex.ui.ui.adapter

import android.content.res.Resources
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.welvedex.ui.R
import com.welvedex.ui.ui.viewholder.MediaPodcastViewholder
import com.welvedex.ui.utils.NetUtils
import com.galravan.sdk.core.model.CosmosPodcastData
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.viewholder.EmptyStateHolder

import io.reactivex.subjects.PublishSubject

/**
 * [RecyclerView.Adapter] implementation for [CosmosPodcastData] list
 */
class PodcastListAdapter(private val theme: CosmosUiConfig,
                         private val resources: Resources,
                         private val articleSelectPublisher: PublishSubject<CosmosPodcastData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_PODCAST = 0
        private const val TYPE_EMPTY = 1
    }

    var podcasts: List<CosmosPodcastData> = listOf()
        set(podcasts) {
            // Stores a copy, so later edits to the caller's list do not change what is shown.
            field = podcasts.toList()
            hasValidData = true
        }

    /** The error message that should be displayed when loading podcasts fails */
    var errorMessage: String? = null
        set(nuErrorMessage) {
            field = nuErrorMessage
            hasValidData = true
        }

    /** True once [podcasts] or [errorMessage] has been set */
    var hasValidData = false
        private set

    /**
     * Before either setter runs, this is false and the count is 0, so nothing is shown. After
     * podcasts is set to an empty list, it is true and one empty row appears. With three podcasts,
     * it is false and three rows appear.
     */
    private val hasEmptyState: Boolean
        get() = hasValidData && podcasts.isEmpty()

    override fun onCreateViewHolder(parentView: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_PODCAST -> MediaPodcastViewholder.newInstance(parentView)
            TYPE_EMPTY -> {
                EmptyStateHolder.newInstance(parentView,
                        resources.getString(R.string.no_past_videos_title),
                        resources.getString(R.string.no_past_videos_msg),
                        R.drawable.ic_play_circle_outline_black_24dp,
                        false, null, false, true, theme)
            }
            else -> {
                throw RuntimeException("Viewtype $viewType is not known")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is MediaPodcastViewholder -> {
                // The podcast is captured at bind time, so a click reports the item this row was
                // bound to.
                podcasts[position].let { itemData ->
                    holder.update(itemData)
                    holder.itemView.findViewById<ConstraintLayout>(R.id.podcast_holder_root)?.setOnClickListener {
                        // notify a caller that a selection event happened
                        articleSelectPublisher.onNext(itemData)
                    }
                }
            }
            is EmptyStateHolder -> {
                // errorMessage is only shown here, so an error set alongside a non-empty list
                // leaves the podcast rows as they are.
                holder.update(NetUtils.isOnline(holder.itemView.context), errorMessage)
            }
            else -> {
                throw RuntimeException("holder $holder is not expected")
            }
        }
    }

    // a single item is shown for the empty state
    override fun getItemCount(): Int = if (hasEmptyState) 1 else podcasts.size

    /**
     * Every row gets the same type, chosen by the adapter state rather than by position.
     */
    override fun getItemViewType(position: Int): Int = if (hasEmptyState) TYPE_EMPTY else TYPE_PODCAST
}
