/*
 * Hosts the markets indicator screen by joining its presenter and view through an MVP dispatcher,
 * and logs resume and pause at debug level.
 */
package com.welvedex.ui.ui.fragment.markets

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.markets.MarketsIndicatorPresenter
import com.welvedex.ui.ui.vu.markets.MarketsIndicatorVu

import io.chthonic.mythos.mvp.MVPDispatcher

import timber.log.Timber

class MarketsIndicatorFragment : MVPFragment<MarketsIndicatorPresenter, MarketsIndicatorVu>() {

    override fun createMVPDispatcher(): MVPDispatcher<MarketsIndicatorPresenter, MarketsIndicatorVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                MarketsIndicatorPresenter()
            },
            ::MarketsIndicatorVu
        )
    }

    override fun onResume() {
        super.onResume()
        Timber.d("on resume")
    }

    override fun onPause() {
        super.onPause()
        // The view can be null here, in which case the call is skipped; otherwise its loading
        // indicator is hidden whenever the screen pauses.
        mvpDispatcher.vu?.hideLoading()
        Timber.d("On pause")
    }

    companion object {
        /**
         * hashCode() here is the companion object's own, so every instance of this fragment gets
         * the same dispatcher id.
         */
        private val MVP_UID by lazy { hashCode() }

        fun newInstance() = MarketsIndicatorFragment()
    }
}
