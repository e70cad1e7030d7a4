/*
 * Listens for videos picked anywhere in the app and has the home Vu open a player fragment for
 * each one while linked.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.data.broadcastReceiver.VideoOpenFragmentPublisher
import com.welvedex.ui.ui.vu.HomeVu
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Home: opens the video player over the tabs when a video is picked.
 */
class HomePresenter : BasePresenter<HomeVu>() {

    override fun onLink(vu: HomeVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        rxSubs.add(VideoOpenFragmentPublisher.listen()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ video -> this.vu?.openVideoPlayerFragment(video) },
                { t -> Timber.e(t, "VideoOpenFragmentPublisher failed") }))
    }
}
