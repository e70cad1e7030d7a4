/*
 * Hosts the markets pager screen by joining its presenter and view through an MVP dispatcher, with
 * no further lifecycle code.
 */
package com.welvedex.ui.ui.fragment.markets

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.markets.MarketsPagerPresenter
import com.welvedex.ui.ui.vu.markets.MarketsPagerVu

import io.chthonic.mythos.mvp.MVPDispatcher

class MarketsPagerFragment : MVPFragment<MarketsPagerPresenter, MarketsPagerVu>() {
    override fun createMVPDispatcher(): MVPDispatcher<MarketsPagerPresenter, MarketsPagerVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                MarketsPagerPresenter()
            },
            ::MarketsPagerVu
        )
    }

    companion object {
        private val MVP_UID by lazy { hashCode() }

        fun newInstance() = MarketsPagerFragment()
    }
}
