/*
 * Binds a MarketsCalendarVu to the base presenter and adds no behavior of its own.
 */
package com.welvedex.ui.ui.presenter.markets

import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.markets.MarketsCalendarVu

class MarketsCalendarPresenter : BasePresenter<MarketsCalendarVu>()
