/*
 * Creates the media pager fragment, whose base class gets its presenter and view from the
 * MVPDispatcher built in createMVPDispatcher.
 */
package com.welvedex.ui.ui.fragment.media

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.media.MediaPagerPresenter
import com.welvedex.ui.ui.vu.media.MediaPagerVu
import io.chthonic.mythos.mvp.MVPDispatcher

class MediaFragment : MVPFragment<MediaPagerPresenter, MediaPagerVu>() {
    companion object {
        private val MVP_UID: Int by lazy {
            hashCode()
        }

        /**
         * @return [MediaFragment]
         */
        fun newInstance(): MediaFragment {
            return MediaFragment()
        }
    }

    override fun createMVPDispatcher(): MVPDispatcher<MediaPagerPresenter, MediaPagerVu> {
        // The presenter is given as a factory lambda wrapped in PresenterCacheLazy, and the view
        // is built from the inflater, activity, fragment and container passed to the second
        // lambda.
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                MediaPagerPresenter()
            },
            { inflater, activity, fragment, viewGroup ->
                MediaPagerVu(inflater, activity, fragment, viewGroup)
            }
        )
    }
}
