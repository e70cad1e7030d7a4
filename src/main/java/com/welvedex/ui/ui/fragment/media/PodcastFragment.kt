/*
 * Hosts the podcast list by pairing a PodcastListPresenter with a PodcastListVu through an
 * MVPDispatcher, and clears the list's loading indicator when the fragment pauses.
 */
package com.welvedex.ui.ui.fragment.media

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.media.PodcastListPresenter
import com.welvedex.ui.ui.vu.media.PodcastListVu
import io.chthonic.mythos.mvp.MVPDispatcher
import timber.log.Timber

class PodcastFragment : MVPFragment<PodcastListPresenter, PodcastListVu>() {
    companion object {
        private val MVP_UID: Int by lazy {
            hashCode()
        }

        /**
         * @return [PodcastFragment]
         */
        fun newInstance(): PodcastFragment {
            return PodcastFragment()
        }
    }

    override fun createMVPDispatcher(): MVPDispatcher<PodcastListPresenter, PodcastListVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                PodcastListPresenter()
            },
            { inflater, activity, fragment, viewGroup ->
                PodcastListVu(inflater, activity, fragment, viewGroup)
            }
        )
    }


    override fun onPause() {
        super.onPause()
        // The view is nullable, so the call is skipped when no view is attached; otherwise any
        // loading indicator is hidden on every pause, after the base class has handled the pause.
        mvpDispatcher.vu?.hideLoading()
        Timber.d("On pause")
    }
}
