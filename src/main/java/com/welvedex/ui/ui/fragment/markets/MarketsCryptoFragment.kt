/*
 * Crypto markets tab: links a lazily made MarketsCryptoPresenter to its Vu and hides the loading
 * indicator whenever the fragment pauses.
 */
package com.welvedex.ui.ui.fragment.markets

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.markets.MarketsCryptoPresenter
import com.welvedex.ui.ui.vu.markets.MarketsCryptoVu

import io.chthonic.mythos.mvp.MVPDispatcher

import timber.log.Timber

class MarketsCryptoFragment : MVPFragment<MarketsCryptoPresenter, MarketsCryptoVu>() {

    override fun createMVPDispatcher(): MVPDispatcher<MarketsCryptoPresenter, MarketsCryptoVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                MarketsCryptoPresenter()
            },
            ::MarketsCryptoVu
        )
    }

    override fun onPause() {
        super.onPause()
        // The Vu may not exist yet, and then nothing is hidden; otherwise a spinner shown when the
        // pause came is cleared.
        mvpDispatcher.vu?.hideLoading()
        Timber.d("On pause")
    }

    companion object {
        /**
         * One id is shared by all instances and is computed on first use from the companion's
         * hashCode.
         */
        private val MVP_UID by lazy { hashCode() }

        fun newInstance() = MarketsCryptoFragment()
    }
}
