package com.galravan.sdk.ui.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.model.CosmosUiConfig

/** A row of the article view that shows the article itself rather than one of its widgets. */
abstract class ArticleHolder(itemView: View, protected val theme: CosmosUiConfig) :
    RecyclerView.ViewHolder(itemView) {

    abstract fun update(article: CosmosArticle?, listInfo: CosmosArticleListInfo?)
}
