/*
 * Supplies the markets calendar screen's layout to BaseVu and adds no state or behaviour of its
 * own.
 */
package com.welvedex.ui.ui.vu.markets

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import com.welvedex.ui.R
import com.welvedex.ui.ui.vu.BaseVu

import io.chthonic.mythos.mvp.FragmentWrapper

class MarketsCalendarVu(inflater: LayoutInflater,
                        activity: Activity,
                        fragmentWrapper: FragmentWrapper?,
                        parentView: ViewGroup?)

    : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    /**
     * This is the only override, so all lifecycle handling comes from BaseVu.
     */
    override val rootViewLayoutId get() = R.layout.fragment_markets_calendar
}
