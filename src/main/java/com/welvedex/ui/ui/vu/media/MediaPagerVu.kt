/*
 * Sets up a tabbed media screen in which a ViewPager2 shows pages from MediaPagerAdapter and a
 * TabLayout mirrors them through TabLayoutMediator. The pager, tabs and adapter are lazy and are
 * first resolved in onCreate after super.onCreate(), so rootView must hold the inflated layout by
 * then.
 */
package com.welvedex.ui.ui.vu.media

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.viewpager2.widget.ViewPager2

import com.welvedex.ui.R
import com.welvedex.ui.ui.adapter.MediaPagerAdapter
import com.welvedex.ui.ui.vu.BaseVu
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import io.chthonic.mythos.mvp.FragmentWrapper

class MediaPagerVu(
    inflater: LayoutInflater,
    activity: Activity,
    fragmentWrapper: FragmentWrapper?,
    parentView: ViewGroup?
) : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    private val mediaPager : ViewPager2 by lazy {
        rootView.findViewById(R.id.media_pager)
    }

    private val mediaTabs : TabLayout by lazy {
        rootView.findViewById(R.id.media_tabs)
    }

    private val mediaPagerAdapter : MediaPagerAdapter by lazy {
        // The adapter gets the activity's fragment manager and lifecycle rather than a fragment's,
        // so its pages follow the activity.
        MediaPagerAdapter(baseActivity.supportFragmentManager, baseActivity.lifecycle)
    }

    override val rootViewLayoutId: Int
        get() = R.layout.fragment_media_pager

    override fun onCreate() {
        super.onCreate()
        mediaPager.adapter = mediaPagerAdapter
        // With swiping turned off, only tab taps or code can change the page.
        mediaPager.isUserInputEnabled = false
        // Attach only after the adapter is set, since the mediator reads it on attach. Each
        // position indexes mediaTitlesResList, so that list needs an entry for every page.
        TabLayoutMediator(mediaTabs, mediaPager) { tab, pos ->
            tab.text = rootView.context.getString(MediaPagerAdapter.mediaTitlesResList[pos])
        }.attach()
        mediaPagerAdapter.notifyDataSetChanged()
    }

}
