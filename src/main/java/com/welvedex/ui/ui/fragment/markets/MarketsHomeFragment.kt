/*
 * Markets home tab: links a lazily made MarketsHomePresenter to its Vu and clears the loading
 * indicator on pause.
 */
package com.welvedex.ui.ui.fragment.markets

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.markets.MarketsHomePresenter
import com.welvedex.ui.ui.vu.markets.MarketsHomeVu

import io.chthonic.mythos.mvp.MVPDispatcher

import timber.log.Timber

class MarketsHomeFragment : MVPFragment<MarketsHomePresenter, MarketsHomeVu>() {

    override fun createMVPDispatcher(): MVPDispatcher<MarketsHomePresenter, MarketsHomeVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                MarketsHomePresenter()
            },
            ::MarketsHomeVu
        )
    }

    override fun onPause() {
        super.onPause()
        // The safe call skips the hide when no Vu has been created.
        mvpDispatcher.vu?.hideLoading()
        Timber.d("On pause")
    }

    companion object {
        /**
         * The dispatcher id is the companion object's hashCode, computed once.
         */
        private val MVP_UID by lazy { hashCode() }

        fun newInstance() = MarketsHomeFragment()
    }
}
