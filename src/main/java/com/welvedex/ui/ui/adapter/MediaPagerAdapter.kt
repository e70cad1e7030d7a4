/*
 * Supplies a ViewPager2 with two fragment pages, videos then podcasts. The page count comes from
 * the size of the shared title resource list.
 */
package com.welvedex.ui.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.welvedex.ui.R
import com.welvedex.ui.ui.fragment.media.PodcastFragment
import com.welvedex.ui.ui.fragment.media.VideoFragment

class MediaPagerAdapter(
        fragmentManager: FragmentManager,
        lifeCycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifeCycle) {

    companion object {
        /**
         * Order matters here, because index 0 and index 1 line up with the positions that
         * createFragment maps to each fragment.
         */
        val mediaTitlesResList by lazy {
            listOf(
                    R.string.nav_media_videos,
                    R.string.nav_media_podcasts
            )
        }
    }

    override fun getItemCount(): Int = mediaTitlesResList.size

    override fun createFragment(position: Int): Fragment {
        // Any position past 1 falls back to a new VideoFragment.
        return when (position) {
            0 -> VideoFragment.newInstance()
            1 -> PodcastFragment.newInstance()
            else -> VideoFragment.newInstance()
        }
    }
}
