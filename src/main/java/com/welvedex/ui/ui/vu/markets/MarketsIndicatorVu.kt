/*
 * Shows the markets indicator list and its empty state. setUpIndicatorList gives the adapter three
 * URLs from string resources and switches to an offline message when there is no connection. The
 * adapter hides loading through its callback and reports failures on a subject. Swipe refreshes go
 * out on a second subject, and the refresh spinner stays on until hideRefreshLoading is called.
 */
package com.welvedex.ui.ui.vu.markets

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvedex.ui.R
import com.welvedex.ui.ui.adapter.MarketsWidgetAdapter
import com.welvedex.ui.ui.vu.BaseVu
import com.welvedex.ui.utils.NetUtils
import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MarketsIndicatorVu(
        inflater: LayoutInflater,
        activity: Activity,
        fragmentWrapper: FragmentWrapper?,
        parentView: ViewGroup?
) : BaseVu(inflater, activity, fragmentWrapper, parentView) {
    override val rootViewLayoutId: Int
        get() = R.layout.fragment_markets_indicator

    private val pullToRefreshPublisher: PublishSubject<Any> by lazy { PublishSubject.create<Any>() }
    private val refreshLayout: SwipeRefreshLayout by lazy { rootView.findViewById(R.id.markets_indicator_pull_to_refresh) }
    /**
     * Built eagerly at construction, unlike the lazy fields around it, so rootView.context must
     * already be usable by then; the order of the three URLs is the order the adapter receives.
     */
    private val marketsIndicatorUrls: List<String> = listOf(rootView.context.getString(R.string.markets_indicators_url),
            rootView.context.getString(R.string.markets_performance_url), rootView.context.getString(R.string.markets_jse_indices_url))
    private val marketsWidgetList: RecyclerView by lazy {
        rootView.findViewById<RecyclerView>(R.id.markets_indicator_list)
    }
    internal val marketsAPILoadFailedPublisher: PublishSubject<String> by lazy { PublishSubject.create<String>() }
    /**
     * Shares marketsAPILoadFailedPublisher with the adapter, so failures it publishes reach
     * subscribers of getMarketsAPILoadFailedObservable; its callback ends the loading state.
     */
    private val adapter: MarketsWidgetAdapter by lazy {
        MarketsWidgetAdapter(marketsAPILoadFailedPublisher) {
            hideLoading()
        }
    }
    private val emptyState: ConstraintLayout by lazy {
        rootView.findViewById<ConstraintLayout>(R.id.empty_state_container)
    }

    private fun getPullToRefreshObserver(): Observable<Any> = pullToRefreshPublisher.hide()
    fun getMarketsAPILoadFailedObservable(): Observable<String> = marketsAPILoadFailedPublisher.hide()

    override fun onCreate() {
        super.onCreate()
        setUpIndicatorList()
    }

    /**
     * Runs from onCreate and again from the pager's tab selection, so it resets visibility every
     * time: the list is shown and the empty state hidden, unless the offline check below swaps
     * them back.
     */
    fun setUpIndicatorList() {
        showLoading()
        marketsWidgetList.visibility = View.VISIBLE
        emptyState.visibility = View.GONE
        marketsWidgetList.layoutManager = LinearLayoutManager(rootView.context)
        marketsWidgetList.adapter = adapter
        adapter.setMarketsUrls(marketsIndicatorUrls)
        adapter.notifyDataSetChanged()
        // Checked after the adapter is set, so an offline start still installs the list before the
        // empty message replaces it.
        if (!NetUtils.isOnline(rootView.context)) {
            setEmptyState(rootView.context.getString(R.string.empty_state_no_internet_msg))
        }
    }

    fun setEmptyState(emptyMsg: String) {
        hideLoading()
        marketsWidgetList.visibility = View.GONE
        emptyState.visibility = View.VISIBLE
        val textView = emptyState.findViewById<TextView>(R.id.empty_state_text)
        textView.text = emptyMsg
    }

    /**
     * Each swipe emits true on pullToRefreshPublisher; the returned stream is hidden, so callers
     * can subscribe but cannot push values.
     */
    fun setPullToRefreshListener(): Observable<Any> {
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                pullToRefreshPublisher.onNext(true)
            }
        })
        return getPullToRefreshObserver()
    }

    fun hideRefreshLoading() {
        refreshLayout.isRefreshing = false
    }
}
