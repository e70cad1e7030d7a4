/*
 * Hosts the markets search screen by joining its presenter and view through an MVP dispatcher,
 * with no further lifecycle code.
 */
package com.welvedex.ui.ui.fragment.markets

import com.welvedex.ui.ui.fragment.MVPFragment
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.markets.MarketsSearchPresenter
import com.welvedex.ui.ui.vu.markets.MarketsSearchVu

import io.chthonic.mythos.mvp.MVPDispatcher

class MarketsSearchFragment: MVPFragment<MarketsSearchPresenter, MarketsSearchVu>(){
    override fun createMVPDispatcher(): MVPDispatcher<MarketsSearchPresenter, MarketsSearchVu> {
        return  MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy{
                MarketsSearchPresenter()
            },
            ::MarketsSearchVu
        )
    }

    companion object{
        /**
         * Taken from the companion object's hashCode on first use, so every instance of this
         * fragment shares one dispatcher id.
         */
        private val MVP_UID by lazy { hashCode() }

        fun newInstance() = MarketsSearchFragment()
    }
}
