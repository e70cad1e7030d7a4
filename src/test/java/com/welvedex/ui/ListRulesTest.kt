/*
 * Tests paging and focus rules by driving the list's scroll listener and focus presenter directly,
 * without a backend. The paging test builds a measured and laid-out RecyclerView and feeds one
 * synthetic scroll to an InfiniteLinearScrollListener, recording each onScrolledToEnd call. The
 * focus test queues a request on a ListFocusablePresenter before any view is linked, then checks
 * that it is delivered once, only after onLink.
 */
package com.welvedex.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvedex.ui.ui.presenter.ListFocusablePresenter
import com.welvedex.ui.ui.view.InfiniteLinearScrollListener
import com.welvedex.ui.ui.vu.BaseVu
import com.welvedex.ui.ui.vu.ListFocusableVu
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules that the article list's paging and focus rest on. */
@RunWith(RobolectricTestRunner::class)
class ListRulesTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A list of [count] rows, 10 of them visible. */
    private fun list(count: Int): RecyclerView = RecyclerView(activity).apply {
        // Every row is at least 100 px tall and the list is 1000 px, so exactly 10 rows fit.
        layoutManager = LinearLayoutManager(activity)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(FrameLayout(activity).apply { minimumHeight = 100 }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = count
        }
        // Measuring and laying out by hand makes the layout manager place rows, so visible
        // positions exist without attaching the list to a window.
        measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 100, 1000)
    }

    /**
     * Returns the first visible positions passed to onScrolledToEnd during one scroll, so an empty
     * list means it never fired.
     */
    private fun endsOn(rv: RecyclerView, preempt: Int, pageSize: Int? = null, dy: Int = 10): List<Int> {
        val ends = mutableListOf<Int>()
        val listener = object : InfiniteLinearScrollListener(rv.layoutManager as LinearLayoutManager, pageSize, preempt) {
            override fun onScrolledToEnd(firstVisibleItemPosition: Int) {
                ends.add(firstVisibleItemPosition)
            }
        }
        // onScrolled is called directly, with dx 0 and the given dy, so the listener runs
        // synchronously with no real scroll.
        listener.onScrolled(rv, 0, dy)
        return ends
    }

    @Test
    fun scrollEndFiresOnlyDownwardsWithinThresholdOfTheLastRow() {
        // With 15 rows the last visible one is 9, five short of the end, so preempt 5 fires and
        // preempt 0 does not; an upward dy, or 10 rows against pageSize 20, must not fire.
        assertEquals(listOf(0), endsOn(list(10), preempt = 0))
        assertEquals(emptyList<Int>(), endsOn(list(15), preempt = 0))
        assertEquals(listOf(0), endsOn(list(15), preempt = 5))
        assertEquals(emptyList<Int>(), endsOn(list(10), preempt = 0, dy = -10))
        assertEquals(emptyList<Int>(), endsOn(list(10), preempt = 0, pageSize = 20))
    }

    private class FocusVu(activity: Activity) :
        BaseVu(LayoutInflater.from(activity), activity, null, null), ListFocusableVu {
        override val rootViewLayoutId = 0
        /**
         * Records each key passed to focusOnArticle so the test can count deliveries.
         */
        val focused = mutableListOf<Long>()
        override fun focusOnArticle(articleKey: Long) {
            focused.add(articleKey)
        }
    }

    @Test
    fun focusRequestIsResolvedOnceAndWaitsForTheView() {
        val presenter = object : ListFocusablePresenter<FocusVu>() {}
        val vu = FocusVu(activity)
        presenter.requestFocusOnArticle(7)
        // Resolving before onLink has no view to focus, so the request must stay pending; the
        // second resolve after linking must not repeat it.
        presenter.resolveFocusOnArticleRequest()
        presenter.onLink(vu, null, Bundle())
        presenter.resolveFocusOnArticleRequest()
        presenter.resolveFocusOnArticleRequest()
        assertEquals(listOf(7L), vu.focused)
    }
}
