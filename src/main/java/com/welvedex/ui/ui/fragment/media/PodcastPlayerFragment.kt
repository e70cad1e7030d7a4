/*
 * Plays a single podcast: newInstance stores the CosmosPodcastData in the fragment arguments under
 * PODCAST_DATA, and createMVPDispatcher pairs a PodcastPlayerPresenter with a PodcastPlayerVu for
 * the MVPFragment base.
 */
package com.welvedex.ui.ui.fragment.media

import android.os.Bundle
import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.media.PodcastPlayerPresenter
import com.welvedex.ui.ui.vu.media.PodcastPlayerVu
import com.galravan.sdk.core.model.CosmosPodcastData
import io.chthonic.mythos.mvp.MVPDispatcher

class PodcastPlayerFragment : MVPFragment<PodcastPlayerPresenter, PodcastPlayerVu>() {
    companion object {
        val TAG: String by lazy {
            PodcastPlayerFragment::class.java.simpleName
        }
        val MVP_UID: Int by lazy {
            hashCode()
        }
        /**
         * Bundle key for the podcast passed to newInstance; any code that reads the arguments must
         * use this same key.
         */
        val PODCAST_DATA = "podcast_data"

        /**
         * @return [PodcastPlayerFragment]
         */
        fun newInstance(podcast: CosmosPodcastData): PodcastPlayerFragment {
            val fragment = PodcastPlayerFragment()
            val bundle = Bundle()
            // Android keeps fragment arguments when the fragment is recreated, so the podcast
            // stays reachable without another newInstance call.
            bundle.putParcelable(PODCAST_DATA, podcast)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun createMVPDispatcher(): MVPDispatcher<PodcastPlayerPresenter, PodcastPlayerVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                PodcastPlayerPresenter()
            },
            { inflater, activity, fragment, viewGroup ->
                PodcastPlayerVu(inflater, activity, fragment, viewGroup)
            }
        )
    }
}
