/*
 * Builds the markets screen fragment by wiring a MarketsSensPresenter and a MarketsSensVu through
 * an MVPDispatcher, which the MVPFragment base requests via createMVPDispatcher.
 */
package com.welvedex.ui.ui.fragment.markets

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.markets.MarketsSensPresenter
import com.welvedex.ui.ui.vu.markets.MarketsSensVu
import io.chthonic.mythos.mvp.MVPDispatcher

class MarketsSensFragment : MVPFragment<MarketsSensPresenter, MarketsSensVu>() {
    companion object {
        /**
         * Computed once, on first access, from the companion object's identity hash, so every
         * instance of this fragment passes the same id within one process.
         */
        private val MVP_UID: Int by lazy {
            hashCode()
        }

        /**
         * @return [MarketsSensFragment]
         */
        fun newInstance(): MarketsSensFragment {
            return MarketsSensFragment()
        }
    }

    override fun createMVPDispatcher(): MVPDispatcher<MarketsSensPresenter, MarketsSensVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                MarketsSensPresenter()
            },
            { inflater, activity, fragment, viewGroup ->
                MarketsSensVu(inflater, activity, fragment, viewGroup)
            }
        )
    }
}
