/*
 * Hosts the markets news screen by joining its presenter and view through an MVP dispatcher,
 * adding no lifecycle handling of its own.
 */
package com.welvedex.ui.ui.fragment.markets

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.markets.MarketsNewsPresenter
import com.welvedex.ui.ui.vu.markets.MarketsNewsVu

import io.chthonic.mythos.mvp.MVPDispatcher

class MarketsNewsFragment : MVPFragment<MarketsNewsPresenter, MarketsNewsVu>() {
    override fun createMVPDispatcher(): MVPDispatcher<MarketsNewsPresenter, MarketsNewsVu> {
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy {
                MarketsNewsPresenter()
            },
            ::MarketsNewsVu
        )
    }

    companion object {
        /**
         * Computed once from the companion object's hashCode, so all instances of this fragment
         * share one dispatcher id.
         */
        private val MVP_UID by lazy { hashCode() }

        fun newInstance() = MarketsNewsFragment()
    }
}
