/*
 * Gives the markets news screen its layout resource; all other behaviour comes from BaseVu, which
 * receives the inflater, activity, fragment wrapper and parent view unchanged.
 */
package com.welvedex.ui.ui.vu.markets

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.welvedex.ui.R
import com.welvedex.ui.ui.vu.BaseVu
import io.chthonic.mythos.mvp.FragmentWrapper

class MarketsNewsVu(
        inflater: LayoutInflater,
        activity: Activity,
        fragmentWrapper: FragmentWrapper?,
        parentView: ViewGroup?
) : BaseVu(inflater, activity, fragmentWrapper, parentView) {
    override val rootViewLayoutId: Int
        get() = R.layout.fragment_markets_news
}
