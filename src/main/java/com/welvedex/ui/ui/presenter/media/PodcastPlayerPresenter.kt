/*
 * Reads podcast data from the link arguments under PodcastPlayerFragment.PODCAST_DATA and, when it
 * is present, tells the view to play it; when it is absent, the view is left untouched.
 */
package com.welvedex.ui.ui.presenter.media

import android.os.Bundle
import com.welvedex.ui.ui.fragment.media.PodcastPlayerFragment
import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.media.PodcastPlayerVu
import com.galravan.sdk.core.model.CosmosPodcastData

class PodcastPlayerPresenter : BasePresenter<PodcastPlayerVu>() {

    override fun onLink(vu: PodcastPlayerVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)

        val podcastData: CosmosPodcastData? = args.getParcelable(PodcastPlayerFragment.PODCAST_DATA)
        podcastData?.let {
            vu.playPodcast(it)
        }
    }

}
