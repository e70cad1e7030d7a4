/*
 * Embeds a YouTube player with title, section and go-to-article views, and animates the layout
 * between its inflated full form and a minimized form, each held as a ConstraintSet. The host
 * supplies the placeholder drawable, the video info and the video id; the player listener keeps
 * the YouTubePlayer once it is ready, replays the pending id, and records duration, position and
 * the playing flag. Player state changes drive the placeholder and collapse the layout on pause.
 * Tapping the go-to-article view emits the article key on goToArticleObservable. View references
 * are bound in onViewCreated and nulled in onDestroyView, so view updates outside that window are
 * skipped.
 */
package com.galravan.sdk.ui.fragment

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment

import com.galravan.sdk.core.model.CosmosVideoData
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class YouTubePlayerFragment: Fragment() {

    private var lastDuration = 0f
    private var currentVideoListPosition: Int? = -1
    private var currentArticleKey: Long? = null
    /**
     * Playback second reported by onCurrentSecond; updateVideo passes it as the start offset for
     * whichever id it loads next.
     */
    private var lastPosition = 0f
    private var youTubePlayerView: YouTubePlayerView? = null
    private var currentVideo: CosmosVideoData? = null
    private var collapsed: Boolean = false
    private var videoTitle: TextView? = null
    private var videoTitleSide: TextView? = null
    private var videoSection: TextView? = null
    private var videoGoToArticle: TextView? = null
    /**
     * Held on the fragment rather than the view, so a drawable set before the view exists is
     * applied in onViewCreated.
     */
    private var videoPlaceholderDrawable: Drawable? = null
    private var videoPlaceholder: ImageView? = null
    private var videoConstraintLayout: ConstraintLayout? = null
    private var playing: Boolean = false
    /**
     * True while the placeholder covers the player; expanding hides the placeholder only when this
     * is false.
     */
    private var videoLoading: Boolean = false
    /**
     * Kept so an id set before the player is ready can be loaded from onReady.
     */
    private var selectedVideoId: String? = null
    private var initYouTubePlayer: YouTubePlayer? = null
    private var totalScroll = 0

    /**
     * A PublishSubject delivers only keys emitted after a subscriber joins.
     */
    var goToArticleObservable: Subject<Long> = PublishSubject.create()

    /**
     * Minimized constraints, loaded from the minimized layout resource.
     */
    private val applyConstraintSet = ConstraintSet()
    /**
     * Constraints of the layout as inflated, used to expand again.
     */
    private val resetConstraintSet = ConstraintSet()

    companion object {
        fun newInstance() = YouTubePlayerFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_youtube_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        videoConstraintLayout = view.findViewById(R.id.vu_video_constraint_layout)
        videoPlaceholder = view.findViewById(R.id.video_placeholder)
        videoTitle = view.findViewById(R.id.vu_video_title)
        videoTitleSide = view.findViewById(R.id.vu_video_title_side)
        videoGoToArticle = view.findViewById(R.id.video_go_to_article)
        videoSection = view.findViewById(R.id.vu_video_section)
        youTubePlayerView = view.findViewById(R.id.focussed_video)

        videoPlaceholderDrawable?.let {
            videoPlaceholder?.setImageDrawable(it)
        }

        youTubePlayerView?.addYouTubePlayerListener(youtubePlayerListener)

        // Must be captured before updateVideoRotation runs, or the snapshot could hold minimized
        // bounds instead of the full layout.
        resetConstraintSet.clone(view.findViewById(R.id.vu_video_constraint_layout) as ConstraintLayout)
        applyConstraintSet.clone(context, R.layout.fragment_youtube_player_minimized)

        setClickListeners()
        // Phones in landscape start collapsed.
        updateVideoRotation(view)
    }

    private fun updateVideoRotation(view: View) {
        // The isTablet resource boolean excludes tablets from the forced collapse.
        if (!view.context.resources.getBoolean(R.bool.isTablet) &&
                view.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            minimizeVideo(true)
        }
    }

    /**
     * A null drawable is ignored and the previous one stays; the stored drawable reaches the view
     * only in onViewCreated or showVideoPlaceholder(true).
     */
    fun setVideoPlaceHolder(drawable: Drawable?){
        drawable?.let {
            videoPlaceholderDrawable = it
        }
    }

    override fun onDestroyView() {
        videoConstraintLayout = null
        videoPlaceholder = null
        videoTitle = null
        videoTitleSide = null
        videoGoToArticle = null
        videoSection = null
        // The player is released before the reference is dropped.
        youTubePlayerView?.release()
        youTubePlayerView = null
        super.onDestroyView()
    }

    private fun setClickListeners() {
        videoGoToArticle?.setOnClickListener {
            // Nothing is emitted while no article key has been set.
            currentArticleKey?.let {
                goToArticleObservable.onNext(it)
            }
        }

        videoTitleSide?.setOnClickListener {
            minimizeVideo(false)
        }
    }

    /**
     * Does nothing to the layout unless both the constraint layout and the player view exist; the
     * flag and scroll counter still change. Expanding is refused in landscape on any device.
     */
    fun minimizeVideo(minimize: Boolean) {
        collapsed = minimize
        totalScroll = 0

        videoConstraintLayout?.let { constraintLayout ->
            youTubePlayerView?.let { playerView ->
                if (minimize) {
                    //applySmallConstraints
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        // On API 23 and later a running transition is ended first, so the new one
                        // starts from settled bounds.
                        TransitionManager.endTransitions(constraintLayout)
                    val changeBounds = ChangeBounds()
                    changeBounds.interpolator = DecelerateInterpolator()
                    changeBounds.duration = 500
                    // The delayed transition must begin before applyTo so the constraint change is
                    // animated over 500 ms.
                    TransitionManager.beginDelayedTransition(constraintLayout, changeBounds)
                    applyConstraintSet.applyTo(constraintLayout)
                } else {
                    context?.resources?.configuration?.let {
                        if (it.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            return
                        }
                    }
                    //resetConstraints
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        TransitionManager.endTransitions(constraintLayout)
                    val changeBounds = ChangeBounds()
                    changeBounds.interpolator = AccelerateInterpolator()
                    changeBounds.duration = 500
                    TransitionManager.beginDelayedTransition(constraintLayout, changeBounds)
                    resetConstraintSet.applyTo(constraintLayout)
                    // While a video is loading, the placeholder stays visible after expanding.
                    if (!videoLoading) {
                        videoPlaceholder?.visibility = View.GONE
                    }
                }
            }
        }
    }

    fun setFocussedVideoInfo(articleKey: String?, video: CosmosVideoData?, title: String?) {
        selectedVideoId = video?.widget_data?.id

        videoTitle?.text = title ?: ""
        videoTitleSide?.text = title ?: ""
        // With a null article_section the fallback label is set as text, but the next line hides
        // the view, so the label is never shown.
        videoSection?.text = video?.article_section ?: resources.getString(R.string.news_label)
        videoSection?.visibility = if (video?.article_section != null) View.VISIBLE else View.GONE

        // A key that is not numeric makes toLong throw NumberFormatException; a null key clears
        // the key.
        currentArticleKey = articleKey?.toLong()
    }

    fun setFocussedVideoVisibility(isVisible: Boolean, theme: CosmosUiConfig){
        youTubePlayerView?.visibility = if (isVisible) View.VISIBLE else View.GONE
        videoTitle?.visibility = if (isVisible) View.VISIBLE else View.GONE
        videoGoToArticle?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Before onReady the player is null, so only the id is stored. When playing, loadVideo starts
     * the new id; otherwise cueVideo prepares it without playing. For example, paused at 42.5 s, a
     * new id is cued at 42.5 s.
     */
    fun updateVideo(selectedVideoId: String?) {
        this.selectedVideoId = selectedVideoId
        if(selectedVideoId != null) {
            if (playing) {
                initYouTubePlayer?.loadVideo(selectedVideoId, lastPosition)
            }else{
                initYouTubePlayer?.cueVideo(selectedVideoId, lastPosition)
            }
        }
    }

    /**
     * INVISIBLE keeps the player's layout space, so swapping with the placeholder does not shift
     * other views.
     */
    fun showVideoPlaceholder(show: Boolean) {
        videoLoading = show
        if (show) {
            videoPlaceholderDrawable?.let {
                videoPlaceholder?.setImageDrawable(it)
            }
            youTubePlayerView?.visibility = View.INVISIBLE
            videoPlaceholder?.visibility = View.VISIBLE
        } else {
            youTubePlayerView?.visibility = View.VISIBLE
            videoPlaceholder?.visibility = View.INVISIBLE
        }
    }

    private val youtubePlayerListener = object : AbstractYouTubePlayerListener() {

        override fun onReady(youTubePlayer: YouTubePlayer) {
            super.onReady(youTubePlayer)
            // Stored so updateVideo can drive the player later.
            initYouTubePlayer = youTubePlayer
            // Loads any id that arrived before the player was ready.
            updateVideo(selectedVideoId)
        }

        override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
            super.onVideoDuration(youTubePlayer, duration)
            lastDuration = duration
        }

        override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
            super.onCurrentSecond(youTubePlayer, second)
            // The start offset is the second that was last played.
            lastPosition = second
        }

        override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
            super.onStateChange(youTubePlayer, state)

            // A pause also collapses the layout, and UNKNOWN brings the placeholder back.
            // Buffering, cued, unstarted and ended leave the views alone. Any other state hides
            // the placeholder and keeps the previous playing value.
            playing = when (state) {
                PlayerState.PLAYING -> {
                    showVideoPlaceholder(false)
                    true
                }
                PlayerState.PAUSED -> {
                    minimizeVideo(true)
                    showVideoPlaceholder(false)
                    false
                }
                PlayerState.UNKNOWN -> {
                    showVideoPlaceholder(true)
                    false
                }
                PlayerState.BUFFERING, PlayerState.VIDEO_CUED, PlayerState.UNSTARTED, PlayerState.ENDED -> {
                    false
                }
                else -> {
                    showVideoPlaceholder(false)
                    playing
                }
            }
        }
    }

}
