/*
 * Shows authors with no top row, so a list position is the index in authorsList. Once hasValidData
 * is set and the list is empty, a single empty-state row takes its place. Setting authorsList does
 * not set hasValidData; only assigning errorMessage or setting hasValidData directly does. None of
 * the setters notify the RecyclerView, so the caller must do so after changing them.
 */
package com.galravan.sdk.ui.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.viewholder.AuthorViewHolder
import com.galravan.sdk.ui.viewholder.EmptyStateHolder

/** The list of authors, or the empty state once data has arrived and there is none. */
class AuthorsListAdapter(
    private val theme: CosmosUiConfig,
    private val authorClickListener: OnClickListener<CosmosAuthor>,
    private val emptyAuthorsTitle: String,
    private val emptyAuthorsMsg: String,
    private val emptyAuthorsIcon: Int,
    private val emptyStateNoInternetMsg: String,
    private val showCustomNoInternet: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Unlike SummaryListAdapter.articles, assigning here does not mark data as arrived.
     */
    var authorsList: List<CosmosAuthor> = emptyList()

    var hasValidData = false

    /** Any assignment (null too) counts as data, so the empty state can show. */
    var errorMessage: String? = null
        set(nuErrorMessage) {
            field = nuErrorMessage
            hasValidData = true
        }

    /**
     * Handed to the empty-state row when it is bound.
     */
    var isOnline = true

    /**
     * Before any data has arrived, an empty list shows no rows at all, not the empty state.
     */
    private val hasEmptyState: Boolean get() = hasValidData && authorsList.isEmpty()

    /**
     * Example: valid data and no authors gives 1 row. Three authors give 3 rows, whatever
     * hasValidData is.
     */
    override fun getItemCount(): Int = if (hasEmptyState) 1 else authorsList.size

    /**
     * While the empty state shows, it is the only row, so every position gets the empty type.
     */
    override fun getItemViewType(position: Int): Int = if (hasEmptyState) TYPE_EMPTY else TYPE_AUTHOR

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_EMPTY) {
            EmptyStateHolder.newInstance(
                parent, emptyAuthorsTitle, emptyAuthorsMsg, emptyAuthorsIcon, true,
                emptyStateNoInternetMsg, showCustomNoInternet, true, theme
            )
        } else {
            AuthorViewHolder.newInstance(parent, theme)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EmptyStateHolder -> holder.update(isOnline, errorMessage)
            is AuthorViewHolder -> {
                // The position indexes authorsList directly, because there is no header row.
                val author = authorsList[position]
                holder.update(author)
                // Set again on every bind, so a recycled row reports the author it now shows.
                holder.itemView.setOnClickListener { authorClickListener.onClick(author) }
            }
        }
    }

    companion object {
        private const val TYPE_AUTHOR = 0
        private const val TYPE_EMPTY = 1
    }
}
