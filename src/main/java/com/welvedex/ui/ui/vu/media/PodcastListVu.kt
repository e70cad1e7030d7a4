/*
 * Shows a scrolling podcast list with an empty-state panel, and turns user actions into Rx streams
 * that a presenter can subscribe to. Each event source is a PublishSubject exposed only through
 * hide(), so subscribers can read events but cannot push them. The adapter is handed the
 * article-select subject directly and emits row taps into it. onCreate installs the layout
 * manager, adapter and infinite-scroll listener; the listener's end-of-list signal is meant to be
 * answered with updatePodcasts(..., isScrolling = true). updatePodcasts and setEmptyState switch
 * between the list and the empty panel, while the reload button and pull-to-refresh each feed
 * their own stream.
 */
package com.welvedex.ui.ui.vu.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.adapter.PodcastListAdapter
import com.welvedex.ui.ui.view.InfiniteLinearScrollListener
import com.welvedex.ui.ui.vu.BaseVu
import com.welvedex.ui.utils.NetUtils
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.core.model.CosmosPodcastData
import com.galravan.sdk.ui.model.CosmosUiConfig

import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.kodein.di.generic.instance

import timber.log.Timber

class PodcastListVu : BaseVu {
    constructor(inflater: LayoutInflater, activity: Activity, fragmentWrapper: FragmentWrapper?, parentView: ViewGroup?) : super(inflater, activity, fragmentWrapper, parentView)

    /**
     * Theme comes from the App Kodein container; it styles the empty-state text and is passed to
     * the adapter.
     */
    private val theme: CosmosUiConfig by App.kodein.instance()
    /**
     * PublishSubjects deliver only events emitted after a subscriber attaches. Being lazy, each
     * one is created on first access, whether by its getter or by the adapter.
     */
    private val articleSelectPublisher by lazy { PublishSubject.create<CosmosPodcastData>() }
    private val pullToRefreshPublisher by lazy { PublishSubject.create<Any>() }
    private val scrollEndPublisher by lazy { PublishSubject.create<Int>() }
    private val refreshPublisher by lazy { PublishSubject.create<Any>() }

    private fun getPullToRefreshObserver(): Observable<Any> {
        return pullToRefreshPublisher.hide()
    }

    /**
     * These lazy view lookups resolve against rootView on first use, so they must not be touched
     * before the rootViewLayoutId layout is inflated.
     */
    private val refreshLayout: SwipeRefreshLayout by lazy {
        rootView.findViewById<SwipeRefreshLayout>(R.id.podcast_pull_to_refresh)
    }

    fun getArticleSelectObservable(): Observable<CosmosPodcastData> {
        return articleSelectPublisher.hide()
    }


    fun getScrollEndObservable(): Observable<Int> {
        return scrollEndPublisher.hide()
    }

    fun getRefreshObserver(): Observable<Any> {
        return refreshPublisher.hide()
    }


    fun getMediaAPILoadFailedObservable(): Observable<String> {
        return mediaAPILoadFailedPublisher.hide()
    }

    private val mediaAPILoadFailedPublisher by lazy { PublishSubject.create<String>() }

    /**
     * The adapter gets articleSelectPublisher itself, so taps inside rows reach
     * getArticleSelectObservable subscribers.
     */
    private val adapter: PodcastListAdapter by lazy {
        val resources = activity.resources
        PodcastListAdapter(theme, resources, articleSelectPublisher)
    }

    private val podcastListView: RecyclerView by lazy {
        rootView.findViewById<RecyclerView>(R.id.podcasts_list)
    }

    private val emptyHolder: LinearLayout by lazy {
        rootView.findViewById<LinearLayout>(R.id.empty_state_root)
    }

    /**
     * Colour and typeface are applied once, on the first access.
     */
    private val emptyText: TextView by lazy {
        rootView.findViewById<TextView>(R.id.empty_state_text).apply {
            setTextColor(theme.colorText)
            typeface = theme.fontRegular
        }
    }
    private val emptyIconView: ImageView by lazy {
        rootView.findViewById<ImageView>(R.id.empty_bd_logo)
    }

    private val reloadBtn: ImageView by lazy {
        rootView.findViewById<ImageView>(R.id.btn_reload)

    }

    /**
     * initAdapter must run first. setScrollListener then swaps in its own LinearLayoutManager,
     * which is vertical by default, and binds the scroll listener to that instance.
     */
    override fun onCreate() {
        super.onCreate()
        initAdapter()
        setScrollListener()
    }

    override val rootViewLayoutId: Int get() {
        return R.layout.fragment_podcasts
    }

    private fun initAdapter() {
        podcastListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        podcastListView.adapter = adapter
    }

    /**
     * When online, a differing list outside a scroll replaces the contents, and a scrolled page is
     * appended to what is already shown. Offline, the list argument is ignored.
     */
    fun updatePodcasts(nuPodcasts: List<CosmosPodcastData>, errorMsg: String? = null, isScrolling: Boolean) {

        if (NetUtils.isOnline(rootView.context)) {
            podcastListView.visibility = View.VISIBLE
            emptyHolder.visibility = View.GONE
            // Starts true when the adapter reports no valid data, so a first load rebinds even if
            // the list compares equal.
            var shouldNotify = !adapter.hasValidData
            Timber.d("updateEditions, hasValidData = " + adapter.hasValidData)
            // List equality is element-wise. Resending the same list outside a scroll, with an
            // unchanged error, triggers no rebind unless the adapter lacks valid data.
            if (adapter.podcasts != nuPodcasts && !isScrolling) {

                adapter.podcasts = nuPodcasts
                shouldNotify = true
            } else if (isScrolling) {
                // Append the new page to the podcasts already shown
                val addToExistingList = adapter.podcasts.toMutableList()

                // If nothing is shown yet, a scrolled page is dropped and nothing is inserted.
                if (addToExistingList.size > 0) {
                    addToExistingList.addAll(addToExistingList.size, nuPodcasts)
                    adapter.podcasts = addToExistingList
                    // An append sends a range insertion instead of a full rebind; a changed
                    // error message below can still force one.
                    shouldNotify = false
                    // Example: with 10 items shown and a 5-item page, the size becomes 15, so the
                    // insertion starts at 15 - 5 = 10 with a count of 5.
                    adapter.notifyItemRangeInserted(addToExistingList.size - nuPodcasts.size, nuPodcasts.size)
                }

            }

            // The error message is tracked separately from the list; any change, including to or
            // from null, forces a full notifyDataSetChanged.
            if (adapter.errorMessage != errorMsg) {
                shouldNotify = true
                adapter.errorMessage = errorMsg
            }
            if (shouldNotify) {
                Timber.d("notifyDataSetChaned")
                adapter.notifyDataSetChanged()
            }
        } else {
            // Offline always shows the no-internet panel as a non-API error, so this call does not
            // set up the reload button.
            setEmptyState(rootView.context.getString(R.string.empty_state_no_internet_msg), isApiError = false)
        }
    }

    fun getPodcastsCount(): Int {
        return adapter.podcasts.size
    }

    /**
     * Hides the list and shows the message panel. Only API errors make the reload button visible
     * and wire it; a non-API call leaves the button's visibility as it was.
     */
    fun setEmptyState(emptyMsg: String, isApiError: Boolean) {
        if (isApiError)
        {
            reloadBtn.visibility = View.VISIBLE
            // Each call replaces the click listener. A click emits true on refreshPublisher, which
            // is read through getRefreshObserver.
            reloadBtn.setOnClickListener {

                refreshPublisher.onNext(true)


            }
        }
        hideLoading()
        podcastListView.visibility = View.GONE
        emptyHolder.visibility = View.VISIBLE
        emptyText.text = emptyMsg
        UiUtils.setBDLogoForNightMode(rootView.context,emptyIconView)
    }


    /**
     * Running vertical scroll distance. Its sign follows the current scroll direction.
     */
    private var totalScroll = 0
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private fun setScrollListener(pageSize: Int? = null, preemptThresholdCount: Int = 0) {
        layoutManager = LinearLayoutManager(rootView.context)
        podcastListView.layoutManager = layoutManager
        podcastListView.clearOnScrollListeners()
        // onCreate calls this with a null pageSize and a threshold of 0. The cast holds because a
        // LinearLayoutManager was set just above.
        podcastListView.addOnScrollListener(object : InfiniteLinearScrollListener(podcastListView.layoutManager as LinearLayoutManager, pageSize, preemptThresholdCount) {
            override fun onScrolledToEnd(firstVisibleItemPosition: Int) {
                // Passes the first visible position downstream so the subscriber can decide what
                // page to request.
                scrollEndPublisher.onNext(firstVisibleItemPosition)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Reset the running total whenever the scroll direction changes
                if (totalScroll < 0 && dy > 0)
                    // Example: if the total is -30 and the user scrolls down by 12, the total
                    // restarts at 12 instead of becoming -18.
                    totalScroll = dy

                else
                    if (totalScroll > 0 && dy < 0)
                        totalScroll = dy
                    else
                        totalScroll += dy


            }


        })
    }

    /**
     * Each call replaces the refresh listener and returns the same hidden stream. The caller must
     * later call hideRefreshLoading, or the spinner keeps showing.
     */
    fun setPullToRefreshListener(): Observable<Any>
    {
        refreshLayout.setOnRefreshListener {
            pullToRefreshPublisher.onNext(true)
        }
        return getPullToRefreshObserver()
    }

    fun hideRefreshLoading()
    {
        refreshLayout.isRefreshing = false
    }

    /**
     * The caller's Bundle is copied into the intent built by
     * CoreFragmentContainerActivity.gotoArticle, and that activity is started from this view's
     * activity.
     */
    fun gotoArticle(params: Bundle) {
        val gotoArticleScreenIntent = CoreFragmentContainerActivity.gotoArticle(activity)
        gotoArticleScreenIntent.putExtras(params)
        activity.startActivity(gotoArticleScreenIntent)
    }
}
