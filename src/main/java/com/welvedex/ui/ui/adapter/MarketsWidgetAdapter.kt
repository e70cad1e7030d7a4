/*
 * Displays a list of URL strings in a RecyclerView, one MarketsWidgetViewHolder per URL. Every
 * holder is built with the same failure publisher and optional page-finished callback that were
 * given to the adapter, and binding hands each holder the URL at its position.
 */
package com.welvedex.ui.ui.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welvedex.ui.ui.viewholder.MarketsWidgetViewHolder

import io.reactivex.subjects.PublishSubject

/**
 * [RecyclerView.Adapter] implementation that shows a [marketsUrls] using a [MarketsWidgetViewHolder]
 */
class MarketsWidgetAdapter(
        private val marketsAPILoadFailedPublisher: PublishSubject<String>,
        private val onPageFinished: (() -> Unit)? = null
): RecyclerView.Adapter<MarketsWidgetViewHolder>() {

    private var marketsUrls: List<String> = listOf()
    /**
     * Keeps the caller's list as it is, without copying it.
     */
    fun setMarketsUrls(urls: List<String>) { marketsUrls = urls }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketsWidgetViewHolder =
            MarketsWidgetViewHolder.newInstance(parent, marketsAPILoadFailedPublisher, onPageFinished)

    override fun onBindViewHolder(holder: MarketsWidgetViewHolder, position: Int) =
            holder.update(marketsUrls[position])

    override fun getItemCount() = marketsUrls.size
}
