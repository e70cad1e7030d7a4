/*
 * Video list tab: links a VideoListPresenter, created on first need, to a VideosListVu and hides
 * its loading indicator on pause.
 */
package com.welvedex.ui.ui.fragment.media

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.media.VideoListPresenter
import com.welvedex.ui.ui.vu.media.VideosListVu
import io.chthonic.mythos.mvp.MVPDispatcher
import timber.log.Timber

class VideoFragment : MVPFragment<VideoListPresenter, VideosListVu>() {
    companion object {
        private val MVP_UID: Int by lazy {
            hashCode()
        }

        fun newInstance(): VideoFragment {
            return VideoFragment()
        }
    }

    override fun createMVPDispatcher(): MVPDispatcher<VideoListPresenter, VideosListVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                // The cache makes this presenter only on its first get and keeps it until removed.
                VideoListPresenter()
            },
            { inflater, activity, fragment, viewGroup ->
                VideosListVu(inflater, activity, fragment, viewGroup)
            }
        )
    }

    override fun onPause() {
        super.onPause()
        // The loading indicator is hidden after the base pause runs, and only if a Vu has been
        // built.
        mvpDispatcher.vu?.hideLoading()
        Timber.d("On pause")
    }
}
