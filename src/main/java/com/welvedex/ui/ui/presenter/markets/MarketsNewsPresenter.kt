/*
 * Presenter for the markets news view, adding nothing to BasePresenter.
 */
package com.welvedex.ui.ui.presenter.markets

import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.markets.MarketsNewsVu

class MarketsNewsPresenter : BasePresenter<MarketsNewsVu>()
