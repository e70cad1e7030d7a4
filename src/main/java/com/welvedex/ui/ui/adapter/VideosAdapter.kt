/*
 * Shows video thumbnails in a RecyclerView, or one empty-state row once videos or an error have
 * been set but the list is empty. Both setters flip hasValidData, which hasEmptyState combines
 * with list emptiness to choose the item count and the single view type. Each video row has two
 * click targets: its root layout reports to videoSelectPublisher and its title reports to
 * articleSelectPublisher.
 */
package com.welvedex.ui.ui.adapter

import android.content.res.Resources
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.welvedex.ui.R
import com.welvedex.ui.ui.viewholder.MediaVideoViewholder
import com.welvedex.ui.utils.NetUtils
import com.galravan.sdk.core.model.CosmosVideoData
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.viewholder.EmptyStateHolder

import io.reactivex.subjects.PublishSubject

/**
 * [RecyclerView.Adapter] implementation for [CosmosVideoData] list
 */
class VideosAdapter(private val theme: CosmosUiConfig,
                    private val resources: Resources,
                    private val videoSelectPublisher: PublishSubject<CosmosVideoData>,
                    private val articleSelectPublisher: PublishSubject<CosmosVideoData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_VIDEO = 0
        private const val TYPE_EMPTY = 1
    }

    var videos: List<CosmosVideoData> = listOf()
        set(videos) {
            // Stores a copy, so the caller's later edits to its list don't reach the adapter.
            field = videos.toList()
            hasValidData = true
        }

    /** The error message that should be displayed when loading videos fails */
    var errorMessage: String? = null
        set(nuErrorMessage) {
            field = nuErrorMessage
            hasValidData = true
        }

    /** True once [videos] or [errorMessage] has been set */
    var hasValidData = false
        private set

    /**
     * This is false until a setter runs, giving 0 rows. It is true for an empty list, giving 1
     * empty row. It is false for five videos, giving five rows.
     */
    private val hasEmptyState: Boolean
        get() = hasValidData && videos.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_VIDEO -> MediaVideoViewholder.newInstance(parent, theme)
            TYPE_EMPTY -> {
                EmptyStateHolder.newInstance(parent,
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
            is MediaVideoViewholder -> {
                holder.updateVideoThumb(videos[position])
                // The listener reads videos[position] when clicked, using the position from this
                // bind call.
                holder.itemView.findViewById<ConstraintLayout>(R.id.video_holder_root).setOnClickListener {
                    // notify a caller that a selection event happened
                    videoSelectPublisher.onNext(videos[position])
                }
                // The title has its own listener, so a tap on it goes to articleSelectPublisher
                // rather than videoSelectPublisher.
                holder.itemView.findViewById<TextView>(R.id.video_title).setOnClickListener {
                    // notify a caller that a selection event happened
                    articleSelectPublisher.onNext(videos[position])
                }
            }
            is EmptyStateHolder -> {
                // The holder receives the current online state and errorMessage. errorMessage may
                // be null when an empty list was set without an error.
                holder.update(NetUtils.isOnline(holder.itemView.context), errorMessage)
            }
            else -> {
                throw RuntimeException("holder $holder is not expected")
            }
        }
    }

    // a single item is shown for the empty state
    override fun getItemCount(): Int = if (hasEmptyState) 1 else videos.size

    /**
     * The position is ignored, and every row shares the type picked from the adapter state.
     */
    override fun getItemViewType(position: Int): Int = if (hasEmptyState) TYPE_EMPTY else TYPE_VIDEO
}
