/*
 * Hosts the home screen's swipeable pager and its bottom navigation bar and keeps the two in step.
 * Tapping a nav item moves the pager to the item's index in navIds. Swiping the pager checks the
 * matching nav item, logs the screen title and shows the activity's search view only on the first
 * page. onCreate must run first, because it attaches the adapter and both listeners. It also opens
 * a video player fragment over the media container when asked.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.welvedex.ui.R
import com.welvedex.ui.data.broadcastReceiver.RxEvent
import com.welvedex.ui.data.broadcastReceiver.ScrollToTopRxBus
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.adapter.HomeFragmentAdapter
import com.welvedex.ui.ui.fragment.media.VideoPlayerFragment
import com.galravan.sdk.core.model.CosmosVideoData
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.chthonic.mythos.mvp.FragmentWrapper
import timber.log.Timber

class HomeVu : ToolbarVu {
    companion object {
        /**
         * Page 0 is the only page that shows the search view, and selecting it also publishes a
         * scroll-to-top event.
         */
        private const val TOP_STORIES_TAB = 0
    }

    constructor(inflater: LayoutInflater,
                activity: Activity,
                fragmentWrapper: FragmentWrapper?,
                parentView: ViewGroup?) : super(inflater, activity, fragmentWrapper, parentView)

    private val pager by lazy {
        rootView.findViewById<ViewPager>(R.id.home_pager)
    }

    private val adapter: HomeFragmentAdapter by lazy {
        HomeFragmentAdapter(baseActivity.supportFragmentManager)
    }

    val bottomNav by lazy {
        rootView.findViewById<BottomNavigationView>(R.id.home_nav)
    }

    /**
     * The order must match the adapter's page order, because a nav item's index here is used
     * directly as the pager position.
     */
    private val navIds: List<Int> by lazy {
        listOf(R.id.nav_today, R.id.nav_markets, R.id.nav_sections, R.id.nav_media, R.id.nav_profile)
    }

    override val rootViewLayoutId: Int get() = R.layout.vu_home

    override val toolbar: Toolbar? get() = rootView.findViewById(R.id.toolbar)


    override fun onCreate() {
        super.onCreate()

        pager.adapter = adapter
        // Lets the pager pick up the adapter's page count straight after it is attached.
        adapter.notifyDataSetChanged()

        bottomNav.setOnNavigationItemSelectedListener { menuItem ->

            val id = navIds.indexOf(menuItem.itemId)

            val searchView = (activity as MainActivity).searchView
            // This runs before the range check, so an unknown item (-1) hides the search view.
            setSearchViewVisibility(searchView, id)

            if (id >= 0) {
                pager.setCurrentItem(id, true)
                if (id == TOP_STORIES_TAB) {
                    ScrollToTopRxBus.publish(RxEvent.EventScrollTop(true))
                }
            } else {
                Timber.w("setOnNavigationItemSelectedListener: unknown menuitem $menuItem")
            }

            // The item is marked selected even when its id was not found.
            true // set to true to highlight the menuItem

        }

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
                Timber.d("onPageScrollStateChanged: state = $state")
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val searchView = (activity as MainActivity).searchView
                // During a drag, position is the page on the left of the drag, so the search view
                // hides as soon as the first page starts to leave.
                setSearchViewVisibility(searchView, position)
                Timber.d("onPageScrolled: position = $position, positionOffset = $positionOffset")
            }

            override fun onPageSelected(position: Int) {
                Timber.d("onPageSelected: position = $position")

                val actionbar = (activity as MainActivity).supportActionBar
                actionbar?.setDisplayHomeAsUpEnabled(false)

                // Swipes change the page without a tap, so the nav bar's checked item is updated
                // here.
                if (navIds.indices.contains(position)) {
                    bottomNav.menu.findItem(navIds[position])?.isChecked = true
                } else {
                    Timber.w("onPageSelected: unsupported position $position")
                }

                val resources = rootView.resources

                // Only in landscape is the nav bar hidden for page 3 and shown for every other
                // page. Portrait never changes its visibility here.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (position == 3) {
                        baseActivity.findViewById<BottomNavigationView>(R.id.home_nav).visibility = View.GONE
                    } else {
                        baseActivity.findViewById<BottomNavigationView>(R.id.home_nav).visibility = View.VISIBLE
                    }
                }

                logScreenView(position)
            }
        })

    }

    private fun setSearchViewVisibility(searchView: SearchView?, position: Int) {
        if (position == TOP_STORIES_TAB) {
            searchView?.visibility = View.VISIBLE
        } else {
            searchView?.visibility = View.GONE
        }
    }

    fun setPositionTopStories() {
        pager?.setCurrentItem(TOP_STORIES_TAB, true)
    }


    fun logScreenView(position: Int) {
        val titleResList = HomeFragmentAdapter.titleResList
        // Positions outside the title list publish nothing. For example, with five titles,
        // position 5 or -1 is ignored.
        if (position >= 0 && position < titleResList.size) {
            baseActivity.evtScreenPublisher.onNext(activity.getString(titleResList.get(position)))
        }
    }


    fun openVideoPlayerFragment(videoData: CosmosVideoData) {
        // The cast assumes the root view's context is an AppCompatActivity and throws if it is
        // not.
        val manager = (rootView.context as AppCompatActivity).supportFragmentManager
        manager.beginTransaction().apply {
           setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
           // The player is added over the media container rather than replacing it. The back-stack
           // entry lets Back remove it and restore the previous screen.
           add(R.id.home_media_container, VideoPlayerFragment.newInstance(videoData))
           addToBackStack(null)
        }.commitAllowingStateLoss()
    }


}
