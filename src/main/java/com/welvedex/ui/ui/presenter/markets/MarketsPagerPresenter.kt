/*
 * Presenter for the markets pager view, adding nothing to BasePresenter.
 */
package com.welvedex.ui.ui.presenter.markets

import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.markets.MarketsPagerVu

class MarketsPagerPresenter : BasePresenter<MarketsPagerVu>()
