/*
 * Presenter for the markets search view, adding nothing to BasePresenter.
 */
package com.welvedex.ui.ui.presenter.markets

import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.markets.MarketsSearchVu

class MarketsSearchPresenter : BasePresenter<MarketsSearchVu>()
