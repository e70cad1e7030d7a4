package com.welvedex.ui.ui.presenter

import com.welvedex.ui.ui.vu.BaseVu
import com.welvedex.ui.ui.vu.ListFocusableVu

/**
 * Keeps one pending request to focus the list on an article until the list can show it.
 */
abstract class ListFocusablePresenter<V> : BasePresenter<V>() where V : BaseVu, V : ListFocusableVu {

    private var pendingFocusKey: Long? = null

    fun requestFocusOnArticle(key: Long) {
        pendingFocusKey = key
    }

    /** Focuses the Vu on the pending article once, then forgets the request. */
    fun resolveFocusOnArticleRequest() {
        val key = pendingFocusKey ?: return
        val v = vu ?: return
        pendingFocusKey = null
        v.focusOnArticle(key)
    }
}
