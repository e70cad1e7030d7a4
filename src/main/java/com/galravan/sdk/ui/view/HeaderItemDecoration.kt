/*
 * Draws a copy of the list's first row over the top of the RecyclerView once that row is not the
 * topmost child. onDrawOver decides whether to pin it. headerView then binds, measures and lays
 * out a cached holder for position 0, and the copy is drawn, through a half-opacity layer when
 * fading is on.
 */
package com.galravan.sdk.ui.view

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the header row (the list's first row) pinned at the top once it has scrolled away, for a
 * list that has one (hasHeader). With shouldFadeOutHeader the pinned copy is drawn half faded.
 */
class HeaderItemDecoration(
    private val recyclerView: RecyclerView,
    private val shouldFadeOutHeader: Boolean,
    private val hasHeader: Boolean
) : RecyclerView.ItemDecoration() {

    /**
     * Reused only while headerAdapter is the same adapter instance. A different adapter gets a
     * freshly created holder.
     */
    private var headerHolder: RecyclerView.ViewHolder? = null
    private var headerAdapter: RecyclerView.Adapter<*>? = null

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        val adapter = recyclerView.adapter ?: return
        val topChild = parent.getChildAt(0) ?: return
        // Nothing is pinned for an empty list, or when the top child is the header itself or has
        // no adapter position.
        if (!hasHeader || adapter.itemCount == 0 ||
            parent.getChildAdapterPosition(topChild).let { it == RecyclerView.NO_POSITION || it == HEADER_POSITION }
        ) return
        val header = headerView(adapter, parent)
        canvas.save()
        if (shouldFadeOutHeader) {
            // 128 out of 255 is roughly half opacity.
            canvas.saveLayerAlpha(0f, 0f, header.width.toFloat(), header.height.toFloat(), FADED_ALPHA)
        }
        header.draw(canvas)
        canvas.restore()
    }

    @Suppress("UNCHECKED_CAST")
    private fun headerView(adapter: RecyclerView.Adapter<*>, parent: RecyclerView): View {
        // The adapter is swapped by some updates, so the copy follows the current one.
        val holder = headerHolder.takeIf { headerAdapter === adapter }
            ?: adapter.createViewHolder(parent, adapter.getItemViewType(HEADER_POSITION))
        // Rebinding on every draw keeps the copy in step with the current data at position 0.
        headerHolder = holder
        headerAdapter = adapter
        (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, HEADER_POSITION)
        val view = holder.itemView
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // Height comes from the header's own layout params against an unbounded spec, so
        // WRAP_CONTENT measures to its content.
        val heightSpec = ViewGroup.getChildMeasureSpec(
            View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED),
            parent.paddingTop + parent.paddingBottom,
            view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        )
        view.measure(widthSpec, heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return view
    }

    companion object {
        private const val HEADER_POSITION = 0
        private const val FADED_ALPHA = 128
    }
}
