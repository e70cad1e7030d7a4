/*
 * Supplies the home screen's five tab fragments by mapping each position to a title resource, then
 * each title to a fragment. Analytics screen events are logged for the markets and media tabs. The
 * page count comes from the same title list, so adding a title adds a page.
 */
package com.welvedex.ui.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.ui.fragment.ArticleListFragment
import com.welvedex.ui.ui.fragment.CoreFragmentContainerFragment
import com.welvedex.ui.ui.fragment.SectionsFragment
import com.welvedex.ui.ui.fragment.markets.MarketsPagerFragment
import com.welvedex.ui.ui.fragment.media.MediaFragment
import org.kodein.di.generic.instance

class HomeFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    companion object {
        /**
         * List order defines the tab positions: 0 top stories, 1 markets, 2 sections, 3 media, 4
         * profile.
         */
        val titleResList by lazy {
            listOf(
                R.string.nav_title_top_stories,
                R.string.nav_title_markets,
                R.string.nav_title_sections,
                R.string.nav_title_media,
                R.string.nav_title_profile)
        }

    }

    /**
     * Resolved from the app's Kodein container on first access.
     */
    val analyticsService: AnalyticsService by App.kodein.instance()

    /**
     * FragmentPagerAdapter calls getItem only when a page's fragment is first created, so the
     * analytics events fire on creation, not on every tab visit.
     */
    override fun getItem(position: Int): Fragment =
        when (titleResList[position]) {
            R.string.nav_title_top_stories -> ArticleListFragment.newInstance()
            R.string.nav_title_markets -> {
                analyticsService.evtScreenMarkets()
                MarketsPagerFragment.newInstance()
            }
            R.string.nav_title_sections -> SectionsFragment.newInstance()
            R.string.nav_title_media -> {
                analyticsService.evtScreenMedia()
                MediaFragment.newInstance()
            }
            // The profile tab reuses the generic container fragment in its settings display mode.
            R.string.nav_title_profile -> CoreFragmentContainerFragment.newInstance(CoreFragmentContainerFragment.DISPLAY_SETTINGS)
            else -> ArticleListFragment.newInstance()
        }
    override fun getCount() = titleResList.size
}
