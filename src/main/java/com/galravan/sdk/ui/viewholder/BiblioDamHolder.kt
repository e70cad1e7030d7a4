/*
 * Plays an HLS stream in a list row through an ExoPlayer supplied by the caller, with a thumbnail
 * overlay and a reload prompt for failures. update loads the thumbnail and attaches the player to
 * the PlayerView. When a stream address exists, update calls setUpPlayer, which prepares the
 * stream and registers this holder as a player listener. Player callbacks keep the thumbnail and
 * its icon in step with play and pause. onPlayerError switches to showReloadView, whose button
 * calls hideReloadView to restore the views and prepare the stream again.
 */
package com.galravan.sdk.ui.viewholder

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.UiUtils
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import timber.log.Timber

/**
 * m3u8File is fixed for the lifetime of the holder. The holder does not create exoPlayer; it only
 * attaches to it and prepares it.
 */
class BiblioDamHolder(itemView: View, val m3u8File: String?, val exoPlayer: ExoPlayer) : RecyclerView.ViewHolder(itemView), Player.EventListener, OnlineSensitiveViewHolder {

    private val playerView: PlayerView by lazy {
        itemView.findViewById<PlayerView>(R.id.player_view)
    }

    private val playerThumbnail: AppCompatImageView by lazy {
        itemView.findViewById<AppCompatImageView>(R.id.player_thumbnail)
    }

    private val playerThumbnailIcon: AppCompatImageView by lazy {
        itemView.findViewById<AppCompatImageView>(R.id.player_thumbnail_icon)
    }

    /**
     * These three overrides add nothing and defer to the interface defaults.
     */
    override fun getOfflineView(itemView: View): View? {
        return super.getOfflineView(itemView)
    }

    override fun hideOfflineView(itemView: View) {
        super.hideOfflineView(itemView)
    }

    override fun showOfflineView(itemView: View, text: String, offlineClickListener: OnClickListener<Boolean>) {
        super.showOfflineView(itemView, text, offlineClickListener)
    }

    override val onlineView: View
        get() = playerView


    /**
     * The thumbnail comes from widget.data, and a null value hides the overlay image.
     */
    fun update(widget: ProcessedWidget<*>) {
        val thumbnail = widget.data?.thumbnail
        Timber.d("thumbnail: $thumbnail, player: ${playerView.player}")
        if (thumbnail != null) {
            playerThumbnail.visibility = View.VISIBLE
            Picasso.with(itemView.context).load(thumbnail)
                    .placeholder(UiUtils.drawableFromBase64(thumbnail, "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", itemView.context, R.drawable.placeholder_animation))
                    .into(playerThumbnail)
        } else {
            playerThumbnail.visibility = View.GONE
        }
        // The player is attached before the m3u8File check, so the view holds it even when there
        // is no stream and the view is hidden.
        playerView.player = exoPlayer
        if (m3u8File != null) {
            playerView.visibility = View.VISIBLE
            // Both branches hide the offline panel, which clears a reload prompt left over from an
            // earlier binding of this reused row.
            itemView.findViewById<ConstraintLayout>(R.id.offline_widget)?.visibility = View.GONE
            setUpPlayer()
        } else {
            playerView.visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.offline_widget)?.visibility = View.GONE
        }
        // A tap removes the overlay and sets playWhenReady, so playback begins once the prepared
        // player reaches the ready state.
        playerThumbnail.setOnClickListener {

            playerThumbnail.visibility = View.GONE
            playerThumbnailIcon.visibility = View.GONE
            exoPlayer.playWhenReady = true

        }
        itemView.findViewById<TextView>(R.id.offline_widget_title).visibility = View.GONE

    }

    private fun setUpPlayer() {
        Timber.d("set up player: $m3u8File  & exoPlayer: $exoPlayer")
        // Nothing is prepared without a stream address. The address is parsed as a URI and passed
        // to an HLS source, whose data source factory sends a user agent built from the app_name
        // string.
        m3u8File?.let {

            playerView.player = exoPlayer
            exoPlayer.addListener(this)
            // Produces DataSource instances through which media data is loaded.
            val dataSourceFactory = DefaultDataSourceFactory(itemView.context,
                    Util.getUserAgent(itemView.context, itemView.context.getString(R.string.app_name)))
            val videoSource = HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(it))
            exoPlayer.prepare(videoSource)
        }

    }

    /**
     * Only STATE_READY changes the overlay. While playing, the thumbnail and icon are hidden;
     * while paused in the ready state, they are shown. Buffering, idle and ended leave them
     * unchanged.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Timber.d("playWhenReady: $playWhenReady & playbackState: $playbackState")
        super.onPlayerStateChanged(playWhenReady, playbackState)
        if(playWhenReady){
            when(playbackState){
                Player.STATE_READY->{
                            playerThumbnail.visibility = View.GONE
                            playerThumbnailIcon.visibility = View.GONE
                }
            }
        }else{
            when(playbackState){
                Player.STATE_READY->{
                    playerThumbnail.visibility = View.VISIBLE
                    playerThumbnailIcon.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        Timber.d("error from exoplayer: $error")
        showReloadView()
    }

    /**
     * The offline panel's button is relabelled with reload_video and wired to hideReloadView. The
     * player and thumbnail views are hidden, so only the panel remains visible.
     */
    fun showReloadView() {

        itemView.findViewById<MaterialButton>(R.id.offline_widget_text)?.apply {
            setOnClickListener {
                hideReloadView()
            }
            text = itemView.resources.getString(R.string.reload_video)
        }
        itemView.findViewById<ConstraintLayout>(R.id.offline_widget)?.visibility = View.VISIBLE
        playerView.visibility = View.GONE
        playerThumbnail.visibility = View.GONE
        playerThumbnailIcon.visibility = View.GONE
    }

    fun hideReloadView() {
        playerView.visibility = View.VISIBLE
        playerThumbnail.visibility = View.VISIBLE
        playerThumbnailIcon.visibility = View.VISIBLE
        itemView.findViewById<ConstraintLayout>(R.id.offline_widget)?.visibility = View.GONE
        // The click listener is cleared before the stream is prepared again, and a later error
        // installs a new one through showReloadView.
        itemView.findViewById<ConstraintLayout>(R.id.offline_widget)?.findViewById<MaterialButton>(R.id.offline_widget_text)?.setOnClickListener(null)
        setUpPlayer()
    }

    companion object {

        fun createView(parentView: ViewGroup): View {
            return LayoutInflater.from(parentView.context)
                    .inflate(R.layout.holder_bibliodam, parentView, false)
        }

        fun newInstance(parentView: ViewGroup, m3u8File: String?, exoPlayer: ExoPlayer): BiblioDamHolder {
            return BiblioDamHolder(createView(parentView), m3u8File, exoPlayer)
        }
    }
}
