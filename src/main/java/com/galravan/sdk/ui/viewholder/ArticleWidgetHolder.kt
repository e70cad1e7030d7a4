package com.galravan.sdk.ui.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget

/** A row of the article view that shows one widget. */
abstract class ArticleWidgetHolder(itemView: View, protected val theme: CosmosUiConfig) :
    RecyclerView.ViewHolder(itemView) {

    abstract fun update(widget: ProcessedWidget<*>)

    /** Called when the list recycles the row; a holder frees here what its widget holds. */
    open fun onViewRecycled() = Unit
}
