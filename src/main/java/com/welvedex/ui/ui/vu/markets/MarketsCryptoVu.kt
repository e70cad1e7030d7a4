/*
 * Shows the crypto markets screen as a RecyclerView driven by MarketsWidgetAdapter, which is fed a
 * single URL read from string resources. In onCreate the list is wired up and the adapter is given
 * its URL first; an offline check may then swap the list for the empty-state panel. The adapter
 * receives the failure subject and a callback to hideLoading, and other code reads failures
 * through marketsAPILoadFailedObservable. Swipe events reach subscribers only after
 * setPullToRefreshListener has attached the listener, and the spinner stays until
 * hideRefreshLoading is called.
 */
package com.welvedex.ui.ui.vu.markets

import android.app.Activity
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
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

class MarketsCryptoVu(inflater: LayoutInflater,
                    activity: Activity,
                    fragmentWrapper: FragmentWrapper?,
                    parentView: ViewGroup?)

    : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    /**
     * hide() exposes the subject as a plain Observable, so subscribers can read failures but
     * cannot emit them.
     */
    val marketsAPILoadFailedObservable
        get() = marketsAPILoadFailedPublisher.hide()

    private val pullToRefreshPublisher by lazy {
        PublishSubject.create<Any>()
    }
    private val refreshLayout by lazy {
        rootView.findViewById<SwipeRefreshLayout>(R.id.markets_crypto_pull_to_refresh)
    }

    private val marketsCryptoList by lazy {
        rootView.findViewById<RecyclerView>(R.id.markets_crypto_list)
    }
    /**
     * This is lazy, so the delegate of marketsAPILoadFailedPublisher, declared further down,
     * already exists when the adapter is first built.
     */
    private val adapter by lazy {
        MarketsWidgetAdapter(marketsAPILoadFailedPublisher  , {hideLoading()})
    }
    private val marketsCryptoUrl = listOf(rootView.context.getString(R.string.markets_crypto_url))
    private val marketsAPILoadFailedPublisher by lazy { PublishSubject.create<String>() }

    private val emptyState by lazy {
        rootView.findViewById<ConstraintLayout>(R.id.empty_state_container)
    }

    override fun onCreate() {
        super.onCreate()
        setUpCryptoWebView()
    }



    fun setUpCryptoWebView() {

        emptyState.visibility = GONE;
        marketsCryptoList.visibility = VISIBLE;
        marketsCryptoList.layoutManager = LinearLayoutManager(rootView.context)
        marketsCryptoList.adapter = adapter
        adapter.setMarketsUrls(marketsCryptoUrl)
        adapter.notifyDataSetChanged()

        // When offline, the adapter already holds the URL, but the list is hidden and the
        // no-internet message is shown instead.
        if (!NetUtils.isOnline(rootView.context)) {
            val emptyMsg = rootView.context.getString(R.string.empty_state_no_internet_msg)
            setEmptyState(emptyMsg)
        }

    }

    fun setEmptyState(emptyMsg: String) {
        hideLoading()
        marketsCryptoList.visibility = GONE
        emptyState.visibility = VISIBLE

        emptyState.findViewById<TextView>(R.id.details).text = emptyMsg
    }

    private val pullToRefreshObserver
        get() = pullToRefreshPublisher.hide()

    /**
     * Each call replaces the swipe listener and returns a view of the same PublishSubject, which
     * does not replay, so only swipes made after subscribing arrive.
     */
    fun setPullToRefreshListener(): Observable<Any> {
        refreshLayout.setOnRefreshListener {
            pullToRefreshPublisher.onNext(true)
        }
        return pullToRefreshObserver
    }

    fun hideRefreshLoading() {
        refreshLayout.isRefreshing = false
    }

    override val rootViewLayoutId get() = R.layout.fragment_markets_crypto
}
