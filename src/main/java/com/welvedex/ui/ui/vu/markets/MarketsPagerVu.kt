/*
 * Builds the markets pager: a ViewPager2 of fragments from MarketsPagerAdapter, with tabs titled
 * from the adapter's title resource list. Swiping is turned off, so pages change only through the
 * tabs. On each page selection, the matching fragment's vu rebuilds its content, so a tab that is
 * visited again is set up afresh.
 */
package com.welvedex.ui.ui.vu.markets

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.welvedex.ui.R
import com.welvedex.ui.ui.adapter.MarketsPagerAdapter
import com.welvedex.ui.ui.fragment.markets.MarketsCryptoFragment
import com.welvedex.ui.ui.fragment.markets.MarketsHomeFragment
import com.welvedex.ui.ui.fragment.markets.MarketsIndicatorFragment
import com.welvedex.ui.ui.vu.BaseVu
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.chthonic.mythos.mvp.FragmentWrapper

class MarketsPagerVu(
        inflater: LayoutInflater,
        activity: Activity,
        fragmentWrapper: FragmentWrapper?,
        parentView: ViewGroup?
) : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    override val rootViewLayoutId: Int
        get() = R.layout.fragment_markets_pager
    private val marketsPager: ViewPager2 by lazy {
        rootView.findViewById<ViewPager2>(R.id.markets_pager)
    }
    private val marketTabs: TabLayout by lazy {
        rootView.findViewById<TabLayout>(R.id.markets_tabs)
    }
    private val marketsPagerAdapter: MarketsPagerAdapter by lazy {
        MarketsPagerAdapter(baseActivity.supportFragmentManager, baseActivity.lifecycle)
    }

    override fun onCreate() {
        super.onCreate()
        // Registered before the adapter is set. If the fragment for the position is not yet in
        // fragmentsMap, or its vu is null, the selection does nothing.
        marketsPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val fragment = marketsPagerAdapter.fragmentsMap[position]
                // The position decides the cast. For example, selecting tab 1 casts to
                // MarketsIndicatorFragment and reruns setUpIndicatorList, which shows loading
                // again and hands over the three URLs; any position past 2 is treated as home.
                fragment?.run {
                    // Tabs: 0 home, 1 indicators, 2 crypto
                    when (position) {
                        0 -> {
                            (this as MarketsHomeFragment).mvpDispatcher.vu?.setUpHomesList()
                        }
                        1 -> {
                            (this as MarketsIndicatorFragment).mvpDispatcher.vu?.setUpIndicatorList()
                        }
                        2 -> {
                            (this as MarketsCryptoFragment).mvpDispatcher.vu?.setUpCryptoWebView()
                        }
                        else -> {
                            (this as MarketsHomeFragment).mvpDispatcher.vu?.setUpHomesList()
                        }
                    }
                }
            }
        })
        marketsPager.adapter = marketsPagerAdapter
        marketsPager.isUserInputEnabled = false
        // Attached after the adapter is assigned, because TabLayoutMediator refuses to attach to a
        // ViewPager2 that has no adapter.
        TabLayoutMediator(marketTabs, marketsPager, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = rootView.context.getString(MarketsPagerAdapter.marketsTitlesResList.get(position))
        }).attach()
        marketsPagerAdapter.notifyDataSetChanged()

    }
}
