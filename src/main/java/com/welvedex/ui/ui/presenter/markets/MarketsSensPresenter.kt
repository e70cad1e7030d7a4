/*
 * Presenter for MarketsSensVu, adding nothing to BasePresenter at all.
 */
package com.welvedex.ui.ui.presenter.markets

import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.markets.MarketsSensVu

class MarketsSensPresenter : BasePresenter<MarketsSensVu>()
