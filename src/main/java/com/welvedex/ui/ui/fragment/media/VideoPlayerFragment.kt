/*
 * Video player fragment: newInstance puts the video into the fragment's arguments under
 * VIDEO_DATA, and the dispatcher links a lazily made VideoPlayerPresenter to a VideoPlayerVu.
 */
package com.welvedex.ui.ui.fragment.media

import android.os.Bundle
import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.media.VideoPlayerPresenter
import com.welvedex.ui.ui.vu.media.VideoPlayerVu
import com.galravan.sdk.core.model.CosmosVideoData
import io.chthonic.mythos.mvp.MVPDispatcher

class VideoPlayerFragment : MVPFragment<VideoPlayerPresenter, VideoPlayerVu>() {
    companion object {
        /**
         * The class's simple name, computed on first use.
         */
        val TAG: String by lazy {
            VideoPlayerFragment::class.java.simpleName
        }

        /**
         * Unlike the other fragments this id is public, and it is the companion's hashCode.
         */
        val MVP_UID: Int by lazy {
            hashCode()
        }

        /**
         * Bundle key of the video to play.
         */
        val VIDEO_DATA = "video_data"

        fun newInstance(video: CosmosVideoData): VideoPlayerFragment {
            val fragment = VideoPlayerFragment()
            val bundle = Bundle()
            // The video goes in as a Parcelable, so it survives with the arguments when the
            // fragment is recreated.
            bundle.putParcelable(VIDEO_DATA, video)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun createMVPDispatcher(): MVPDispatcher<VideoPlayerPresenter, VideoPlayerVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                VideoPlayerPresenter()
            },
            { inflater, activity, fragment, viewGroup ->
                VideoPlayerVu(inflater, activity, fragment, viewGroup)
            }
        )
    }
}
