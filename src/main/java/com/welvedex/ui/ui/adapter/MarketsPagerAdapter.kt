/*
 * Supplies ViewPager2 with the three markets tab fragments (home, indicators, crypto). An
 * analytics screen event is logged as each fragment is created, and each created fragment is
 * remembered by position. The title list only sets the item count, while createFragment switches
 * on the raw position, so the two must stay in the same order.
 */
package com.welvedex.ui.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.ui.fragment.markets.MarketsCryptoFragment
import com.welvedex.ui.ui.fragment.markets.MarketsHomeFragment
import com.welvedex.ui.ui.fragment.markets.MarketsIndicatorFragment
import org.kodein.di.generic.instance

class MarketsPagerAdapter(
    fragmentManager: FragmentManager,
    lifeCycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifeCycle) {

    companion object {

        /**
         * Only its size is used here, so its order must match the positions handled in
         * createFragment.
         */
        val marketsTitlesResList by lazy {
            listOf(
                R.string.nav_markets_home,
                R.string.nav_markets_indicators,
                R.string.nav_markets_crypto
            )
        }
    }

    val analyticsService: AnalyticsService by App.kodein.instance()

    /**
     * Holds the latest fragment created for each position; a re-created page overwrites its entry,
     * and no entry is removed here.
     */
    val fragmentsMap = hashMapOf<Int, Fragment>()

    override fun getItemCount() = marketsTitlesResList.size

    /**
     * FragmentStateAdapter calls this whenever a page needs a new fragment, so the analytics
     * events track creation, including re-creation after a page was discarded.
     */
    override fun createFragment(position: Int): Fragment =
        when (position) {
            0 -> {
                analyticsService.evtScreenMarketsMarkets()
                MarketsHomeFragment.newInstance().also { fragmentsMap[position] = it }
            }
            1 -> {
                analyticsService.evtScreenMarketsIndicators()
                MarketsIndicatorFragment.newInstance().also { fragmentsMap[position] = it }
            }
            2 -> {
                analyticsService.evtScreenMarketsCrypto()
                MarketsCryptoFragment.newInstance().also { fragmentsMap[position] = it }
            }
            else -> MarketsHomeFragment.newInstance()
        }
}
