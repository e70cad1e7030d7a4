/*
 * Shows one video over the main screen and hides the host's bottom navigation and toolbar from
 * onCreate until onDestroy. playVideo chooses the player by widget_type. A "youtube" video goes to
 * a YouTubePlayerFragment, added as a child of the wrapped fragment, whose go-to-article events
 * open the article screen through gotoArticle. Any other video plays its URL in an ExoPlayer that
 * is created on first use and bound to the PlayerView. onDestroy ends the fragment subscription
 * and releases the ExoPlayer before it shows the bars again.
 */
package com.welvedex.ui.ui.vu.media

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.welvedex.ui.R
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.vu.BaseVu
import com.galravan.sdk.core.model.CosmosVideoData
import com.galravan.sdk.ui.fragment.YouTubePlayerFragment
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView

import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.disposables.Disposable

import timber.log.Timber

/**
 * Plays one video over Home with its bars hidden: a YouTube video in the SDK's
 * [YouTubePlayerFragment], any other from its URL with ExoPlayer.
 */
class VideoPlayerVu(
    inflater: LayoutInflater,
    activity: Activity,
    fragmentWrapper: FragmentWrapper?,
    parentView: ViewGroup?
) : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    private val playerView: PlayerView by lazy { rootView.findViewById<PlayerView>(R.id.video_player_view) }

    private val closeBtn: ImageView by lazy { rootView.findViewById<ImageView>(R.id.video_close) }

    private var exoPlayer: ExoPlayer? = null

    private var goToArticleSub: Disposable? = null

    override val rootViewLayoutId: Int
        get() = R.layout.vu_video_player

    override fun onCreate() {
        super.onCreate()

        // Close pops the top entry of the host activity's support back stack. The cast needs
        // rootView's context to be an AppCompatActivity, or it throws.
        closeBtn.setOnClickListener {
            (rootView.context as AppCompatActivity).supportFragmentManager.popBackStack()
        }

        // The bars stay hidden for as long as this view exists; onDestroy turns them back on.
        setControlsVisibility(false)
    }

    // Shows or hides the host screen's bottom navigation and toolbar
    private fun setControlsVisibility(visible: Boolean) {
        (activity as MainActivity).mvpDispatcher.vu?.apply {
            // The cast needs the host to be MainActivity. When the dispatcher has no vu, or a bar
            // is null, that bar is left as it is.
            bottomNav?.visibility = if (visible) View.VISIBLE else View.GONE
            toolbar?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroy() {
        // The subscription is disposed first, so no go-to-article event can start an activity
        // during teardown. The player is released and set to null, so a later playUrl builds a new
        // one instead of reusing a released player.
        goToArticleSub?.dispose()
        exoPlayer?.release()
        exoPlayer = null
        super.onDestroy()

        // Gives the host screen back the bars hidden in onCreate.
        setControlsVisibility(true)
    }

    /**
     * For example, a "youtube" video with widget_data.id set goes to the YouTube fragment. Any
     * other type plays widget_data.data.url, or url when that is null. With neither URL, nothing
     * plays.
     */
    fun playVideo(video: CosmosVideoData) {
        Timber.d("playVideo: type = ${video.widget_type}, id = ${video.widget_data?.id}")
        if (video.widget_type == "youtube") {
            playYouTube(video)
        } else {
            (video.widget_data?.data?.url ?: video.url)?.let { playUrl(it) }
        }
    }

    private fun playYouTube(video: CosmosVideoData) {
        // With no wrapped support fragment there is no child fragment manager, so the YouTube
        // video is not played and nothing reports it.
        val manager = fragmentWrapper?.support?.childFragmentManager ?: return
        // The presenter links again on every resume: the player already shown is reused.
        val youTube = manager.findFragmentById(R.id.video_player_container) as? YouTubePlayerFragment
            ?: YouTubePlayerFragment.newInstance().also {
                // commitNow attaches the fragment at once, so the calls below it work on an added
                // fragment. The subscription is made only when the fragment is new, so a reused
                // player is not subscribed twice.
                manager.beginTransaction().add(R.id.video_player_container, it).commitNow()
                goToArticleSub = it.goToArticleObservable.subscribe { key -> gotoArticle(key) }
            }
        // Gives the player the article key and title it links back to, then loads the video by its
        // widget id. A null id is passed on as it is.
        youTube.setFocussedVideoInfo(video.article_key, video, video.article_title)
        youTube.updateVideo(video.widget_data?.id)
    }

    private fun playUrl(url: String) {
        // A single player is kept across calls. Each call replaces its media item and prepares it
        // again.
        val player = exoPlayer ?: ExoPlayerFactory.newSimpleInstance(activity).also { exoPlayer = it }
        playerView.visibility = View.VISIBLE
        playerView.player = player
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        // Playback starts by itself once preparation finishes.
        player.playWhenReady = true
    }

    private fun gotoArticle(articleKey: Long) {
        // The article key travels in the intent under "id_key".
        val intent = CoreFragmentContainerActivity.gotoArticle(activity)
        intent.putExtra("id_key", articleKey)
        activity.startActivity(intent)
    }
}
