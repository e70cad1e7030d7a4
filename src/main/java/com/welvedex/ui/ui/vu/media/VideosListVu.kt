/*
 * Shows a swipe-refreshable vertical list of videos, with an empty-state panel that takes its
 * place when offline. Taps on items, pull-to-refresh and reaching the end of the list are pushed
 * into PublishSubjects. Callers read them only through hide()-wrapped Observables. Data comes back
 * in through updateVideos, which replaces the list for a first page and appends pages while
 * scrolling. onCreate must run before any update, because it attaches the adapter and creates the
 * layout manager the scroll listener depends on.
 */
package com.welvedex.ui.ui.vu.media

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.adapter.VideosAdapter
import com.welvedex.ui.ui.view.InfiniteLinearScrollListener
import com.welvedex.ui.ui.vu.BaseVu
import com.welvedex.ui.utils.NetUtils
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.core.model.CosmosVideoData
import com.galravan.sdk.ui.model.CosmosUiConfig
import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.kodein.di.generic.instance
import timber.log.Timber

class VideosListVu(inflater: LayoutInflater,
                   activity: Activity,
                   fragmentWrapper: FragmentWrapper?,
                   parentView: ViewGroup?
): BaseVu(inflater, activity, fragmentWrapper, parentView){

    override val rootViewLayoutId = R.layout.fragment_videos

    ///////////////////////////////////
    ///////////////////////////////////
    /// MEMBERS
    //
    private val kodein = App.kodein
    /**
     * Resolved lazily from the app-wide Kodein container; supplies the colors and fonts for the
     * adapter and the empty-state texts.
     */
    private val theme : CosmosUiConfig by kodein.instance()
    /**
     * Assigned only in setScrollListener, so reading it before onCreate throws.
     */
    private lateinit var layoutManager: RecyclerView.LayoutManager

    ///////////////////////////////////
    ///////////////////////////////////
    /// PUBLISHERS
    //
    private val videoSelectPublisher by lazy {
        // PublishSubject delivers only to current subscribers, so events emitted before anyone
        // subscribes are dropped.
        PublishSubject.create<CosmosVideoData>()
    }

    /**
     * Both select publishers are handed to VideosAdapter, so item events are emitted from there
     * rather than from this class.
     */
    private val articleSelectPublisher by lazy {
        PublishSubject.create<CosmosVideoData>()
    }

    /**
     * Emits true on each swipe; the payload carries no meaning beyond the event itself.
     */
    private val pullToRefreshPublisher by lazy {
        PublishSubject.create<Any>()
    }

    /**
     * Carries the first visible item position at the moment the scroll listener reports the list
     * end.
     */
    private val scrollEndPublisher by lazy {
        PublishSubject.create<Int>()
    }


    ///////////////////////////////////
    ///////////////////////////////////
    /// OBSERVABLES
    //
    val videoSelectObservable : Observable<CosmosVideoData>
        get() = videoSelectPublisher.hide()

    /**
     * hide() stops subscribers from casting back to the subject and injecting events of their own.
     */
    val articleSelectObservable : Observable<CosmosVideoData>
        get() = articleSelectPublisher.hide()

    /**
     * Private; callers reach this stream through setPullToRefreshListener, which wires the refresh
     * callback before handing it out.
     */
    private val pullToRefreshObserver : Observable<Any>
        get() = pullToRefreshPublisher.hide()

    val scrollEndObservable : Observable<Int>
        get() = scrollEndPublisher.hide()

    ///////////////////////////////////
    ///////////////////////////////////
    /// VIEW HOLDERS
    //
    private val refreshLayout by lazy { rootView.findViewById<SwipeRefreshLayout>(R.id.video_pull_to_refresh)}

    private val adapter by lazy { VideosAdapter(theme, activity.resources, videoSelectPublisher, articleSelectPublisher) }

    private val videoListView by lazy { rootView.findViewById<RecyclerView>(R.id.videos_list) }

    private val emptyHolder by lazy { rootView.findViewById<LinearLayout>(R.id.empty_state_root) }
    /**
     * Because of lazy, the theme styling is applied once, on first access.
     */
    private val emptyTitleView by lazy { emptyHolder.findViewById<TextView>(R.id.empty_title).apply {
        setTextColor(theme.colorText)
        typeface = theme.fontTitle
    }}

    private val emptyIconView by lazy { emptyHolder.findViewById<AppCompatImageView>(R.id.empty_icon) }

    private val emptyMsgView by lazy { emptyHolder.findViewById<TextView>(R.id.empty_msg).apply {
        setTextColor(theme.colorText)
        typeface = theme.fontRegular
    }}

    /**
     * Signed running scroll distance in the current direction, reset on each reversal by
     * onScrolled.
     */
    private var totalScroll = 0


    ///////////////////////////////////
    ///////////////////////////////////
    /// LIFECYCLE
    //
    override fun onCreate(){
        super.onCreate()

        initAdapter()

        // Runs after initAdapter and replaces its layout manager with a new vertical one.
        setScrollListener()

        // Being offline at creation shows the no-internet state at once, without waiting for data.
        if(!NetUtils.isOnline(rootView.context)) updateForEmpty(null)
    }


    private fun initAdapter(){
        videoListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        videoListView.adapter = adapter
    }

    ///////////////////////////////////
    ///////////////////////////////////
    /// PUBLIC API
    //
    fun updateVideos(nuVideos: List<CosmosVideoData>, errorMsg: String? = null, isScrolling: Boolean){
        if(NetUtils.isOnline(rootView.context)) {
            videoListView.visibility = View.VISIBLE
            emptyHolder.visibility = View.GONE

            // Starts true while the adapter lacks valid data, so the first update rebinds fully
            // even if the list itself is unchanged.
            var requestLayout = !adapter.hasValidData

            Timber.d("updateEditions, hasValidData = " + adapter.hasValidData)

            //Only if first page or valid new data
            if (adapter.videos != nuVideos && !isScrolling) {
                adapter.videos = nuVideos
                requestLayout = true
            } else if (isScrolling) {
                // Append path: with 20 existing items and 10 new ones, the list grows to 30 and
                // only range 20..29 is announced. If the adapter is still empty, the page is not
                // added and requestLayout keeps its earlier value.
                val listData = adapter.videos.toMutableList()
                if (listData.size > 0) {
                    listData.addAll(listData.size, nuVideos)
                    adapter.videos = listData
                    adapter.notifyItemRangeInserted(listData.size - nuVideos.size, nuVideos.size)
                    requestLayout = false
                }
            }


            // Runs on both paths, so a changed error message forces a full rebind even after an
            // append.
            if (adapter.errorMessage != errorMsg) {
                adapter.errorMessage = errorMsg
                //Force a request layout if the error message has changed.
                requestLayout = true
            }

            if (requestLayout) {
                Timber.d("notifyDataSetChaned")
                adapter.notifyDataSetChanged()
            }
        }else{
            // When offline, the current list is left untouched and hidden behind the empty state.
            updateForEmpty(null)
        }
    }

    fun updateForEmpty(errorMsg: String?) {
        hideLoading()
        videoListView.visibility = View.GONE
        emptyHolder.visibility = View.VISIBLE
        emptyTitleView.visibility = View.GONE
        val res = rootView.resources
        val isConnected = NetUtils.isOnline(rootView.context)
        UiUtils.setBDLogoForNightMode(rootView.context, emptyIconView)
        // Checked in order. Online with errorMsg "Timeout" shows "Timeout", and online with null
        // or "" shows the no-past-videos text. Offline always shows the no-internet text, whatever
        // errorMsg holds.
        emptyMsgView.text = when{
            isConnected && !errorMsg.isNullOrEmpty() -> errorMsg
            isConnected -> res.getString(R.string.no_past_videos_msg)
            else -> res.getString(R.string.empty_state_no_internet_msg)
        }
    }

    fun getVideosCount() : Int{
        return adapter.videos.size
    }

    ///////////////////////////////////
    ///////////////////////////////////
    /// PRIVATE HELPERS
    ///
    private fun setScrollListener(pageSize: Int? = null, preemptThresholdCount: Int = 0) {
        layoutManager = LinearLayoutManager(rootView.context)
        videoListView.layoutManager = layoutManager
        // Clearing first stops repeated calls from stacking several listeners that would each emit
        // scroll-end events.
        videoListView.clearOnScrollListeners()
        videoListView.addOnScrollListener(object : InfiniteLinearScrollListener(videoListView.layoutManager as LinearLayoutManager, pageSize, preemptThresholdCount) {
            override fun onScrolledToEnd(firstVisibleItemPosition: Int) {
                scrollEndPublisher.onNext(firstVisibleItemPosition)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: at 30, dy -5 resets it to -5, and a further dy -10 makes it -15. From
                // 0, any dy simply adds.
                if (totalScroll < 0 && dy > 0){
                    //User has scrolled down, record that...
                    totalScroll = dy
                } else if (totalScroll > 0 && dy < 0){
                    //User has scrolled up, record that...
                    totalScroll = dy
                } else {
                    //user has just scrolled in same direction, keep bumping the total
                    totalScroll += dy
                }
            }
        })
    }

    ///////////////////////////////////
    ///////////////////////////////////
    // PULL TO REFRESH
    ///
    fun setPullToRefreshListener() : Observable<Any> {
        // Each call replaces the previous refresh callback, but every call returns a view of the
        // same stream.
        refreshLayout.setOnRefreshListener { pullToRefreshPublisher.onNext(true) }
        return pullToRefreshObserver
    }

    fun hideRefreshLoading(){
        // The refresh spinner keeps showing until this clears the refreshing flag.
        refreshLayout.isRefreshing = false
    }

    ///////////////////////////////////
    ///////////////////////////////////
    // NAVIGATION
    ///
    fun gotoArticle(params : Bundle){
        val intent = CoreFragmentContainerActivity.gotoArticle(activity)
        // The caller's bundle is copied onto the intent that CoreFragmentContainerActivity builds,
        // and the intent is started from the host activity.
        intent.putExtras(params)
        activity.startActivity(intent)
    }
}
