/*
 * Starts playback on link by reading the CosmosVideoData stored under
 * VideoPlayerFragment.VIDEO_DATA in the arguments and passing it to the view. If that argument is
 * absent, nothing is played.
 */
package com.welvedex.ui.ui.presenter.media

import android.os.Bundle
import com.welvedex.ui.ui.fragment.media.VideoPlayerFragment
import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.media.VideoPlayerVu
import com.galravan.sdk.core.model.CosmosVideoData

/**
 * Presenter for the [VideoPlayerVu]
 */
class VideoPlayerPresenter : BasePresenter<VideoPlayerVu>() {

    override fun onLink(vu: VideoPlayerVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)

        // Setup the initial state
        val videoData = args.getParcelable<CosmosVideoData>(VideoPlayerFragment.VIDEO_DATA)
        if (videoData != null) {
            vu.playVideo(videoData)
        }
    }
}
