package com.welvedex.ui.ui.vu

/**
 * A view whose list can be focused on a given article.
 */
interface ListFocusableVu {
    /**
     * Implementations move their list to the article with this key.
     */
    fun focusOnArticle(articleKey: Long)

}
