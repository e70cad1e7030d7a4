package com.welvedex.ui.ui.view

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [onScrolledToEnd] on a downward scroll that brings the last item, less
 * [preemptThresholdCount], into view. With a [pageSize], only lists holding whole pages count.
 */
abstract class InfiniteLinearScrollListener(
    private val lm: LinearLayoutManager,
    private val pageSize: Int?,
    private val preemptThresholdCount: Int
) : RecyclerView.OnScrollListener() {

    abstract fun onScrolledToEnd(firstVisibleItemPosition: Int)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy <= 0) return
        val total = lm.itemCount
        val first = lm.findFirstVisibleItemPosition()
        val visible = lm.childCount
        val fullPages = pageSize == null || pageSize <= 0 || total % pageSize == 0
        if (fullPages && first + visible + preemptThresholdCount >= total) {
            onScrolledToEnd(first)
        }
    }
}
