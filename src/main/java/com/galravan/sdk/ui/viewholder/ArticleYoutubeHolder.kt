/*
 * Shows a YouTube video inside an article list and keeps the video id, playback position and
 * playing flag across rebinds, so binding the same video again resumes it. Each bind goes through
 * update(), which takes the video id from the widget URL and clears the saved playback state when
 * the id changes. If no player exists yet, update() starts the player view; the shared listener
 * then stores the player and calls updateVideo() once it is ready. Later binds call updateVideo()
 * directly. The listener callbacks keep the saved state current between binds.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.ArticleWidgetUtils
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import timber.log.Timber

class ArticleYoutubeHolder(itemView: View, lifecycle: Lifecycle, theme: CosmosUiConfig)
    : ArticleWidgetHolder(itemView, theme), OnlineSensitiveViewHolder {

    /**
     * Looked up lazily, so the view is found and registered as a lifecycle observer once per
     * holder, on first access from update() or onlineView.
     */
    val youTubePlayerView: YouTubePlayerView by lazy {
        (itemView.findViewById<View>(R.id.youtube_widget) as YouTubePlayerView)
            .also { lifecycle.addObserver(it) }
    }
    /**
     * Stays null until an onReady callback arrives, and update() uses that to choose between
     * starting the view and loading the video straight away.
     */
    private var player: YouTubePlayer? = null
    /**
     * Decides in updateVideo() whether a rebind starts playback or only cues the video.
     */
    private var playing = false
    /**
     * Null before the first bind, and updateVideo() does nothing while it is null.
     */
    private var lastVideoId: String? = null
    /**
     * Position in seconds at which updateVideo() starts or cues the video.
     */
    private var lastPosition: Float = 0f
    private var lastDuration: Float = 0f
    /**
     * Cleared on every update() and set when the first duration arrives. Until then,
     * onCurrentSecond reports are ignored. For example, a rebind with lastPosition 42 cues the
     * video at 42, and early second reports cannot overwrite that value.
     */
    private var initComplete = false

    companion object {

        val LOG_TAG by lazy { ArticleYoutubeHolder::class.java.simpleName }

        fun createView(parentView: ViewGroup): View {
            // Passes the parent so its layout params apply, but does not attach the view to it.
            return LayoutInflater.from(parentView.context)
                .inflate(R.layout.widget_youtube, parentView, false)
        }

        fun newInstance(
            parentView: ViewGroup,
            lifecycle: Lifecycle,
            theme: CosmosUiConfig
        ) = ArticleYoutubeHolder(createView(parentView), lifecycle, theme)

    }

    /**
     * Receives the player callbacks that keep the saved playback state in step with the video.
     */
    private var listener = object : AbstractYouTubePlayerListener() {
        override fun onReady(youTubePlayer: YouTubePlayer) {
            super.onReady(youTubePlayer)
            player = youTubePlayer
            Timber.d("onReady")
            updateVideo()
        }

        override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
            super.onVideoDuration(youTubePlayer, duration)
            // Only the first reported duration after an update is kept
            if (!initComplete) {
                Timber.d("onVideoDuration $duration")
                lastDuration = duration
                initComplete = true
            }
        }

        override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
            super.onCurrentSecond(youTubePlayer, second)
            // The playback time, so a rebind resumes where the video stood
            if (initComplete) lastPosition = second
        }

        override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
            super.onStateChange(youTubePlayer, state)
            // BUFFERING counts as playing, so a rebind made while the video is buffering calls
            // loadVideo and resumes playback instead of only cueing it.
            playing = when (state) {
                PlayerState.PLAYING -> true
                PlayerState.PAUSED -> false
                PlayerState.BUFFERING -> true
                PlayerState.ENDED -> false
                PlayerState.UNSTARTED -> false
                PlayerState.UNKNOWN -> false
                PlayerState.VIDEO_CUED -> false
                else -> playing
            }
            Timber.d("onStateChange: state = $state, playing = $playing")
        }
    }

    override val onlineView: View get() = youTubePlayerView

    /**
     * Leaves lastVideoId alone, because update() sets it right after calling this.
     */
    private fun reset() {
        Timber.d("reset")
        playing = false
        lastPosition = 0f
        lastDuration = 0f
    }

    override fun update(widget: ProcessedWidget<*>) {
        val data = widget.data
        Timber.d("update: lastVideoId = $lastVideoId, url = ${data?.url}, playing = $playing, lastPosition = $lastPosition, lastDuration = $lastDuration")

        // Resets the gate so that only the duration reported after this bind is recorded.
        initComplete = false
        val youtubeVideoId = ArticleWidgetUtils.getYoutubeVideoId(data?.url)
        // If the same id is bound again, for example after scrolling back, the saved position and
        // playing flag survive, so the video resumes at the stored time. A different id starts
        // again from 0.
        if (youtubeVideoId != lastVideoId) {
            reset()
            lastVideoId = youtubeVideoId
            Timber.d("update: lastVideoId = $lastVideoId")
        }

        // Before the player exists, the video is loaded only when the shared listener's onReady
        // calls updateVideo().
        if (player == null) {
            youTubePlayerView.initialize(object : YouTubePlayerListener {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    player = youTubePlayer
                    youTubePlayer.addListener(listener)
                }

                override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {}

                override fun onPlaybackQualityChange(
                    youTubePlayer: YouTubePlayer,
                    playbackQuality: PlaybackQuality
                ) {
                }

                override fun onPlaybackRateChange(
                    youTubePlayer: YouTubePlayer,
                    playbackRate: PlaybackRate
                ) {
                }

                override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {}

                override fun onApiChange(youTubePlayer: YouTubePlayer) {}

                override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {}

                override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {}

                override fun onVideoLoadedFraction(
                    youTubePlayer: YouTubePlayer,
                    loadedFraction: Float
                ) {
                }

                override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {}
            }, true)

            youTubePlayerView.addYouTubePlayerListener(listener)
        } else {
            // The player already exists, so the current id is applied to it right away.
            updateVideo()
        }
    }

    private fun updateVideo() {
        // loadVideo starts playback at the saved position, while cueVideo only prepares the video
        // there without playing it.
        lastVideoId?.let { videoId ->
            if (playing) {
                player?.loadVideo(videoId, lastPosition)
            } else {
                player?.cueVideo(videoId, lastPosition)
            }
        }
    }
}
