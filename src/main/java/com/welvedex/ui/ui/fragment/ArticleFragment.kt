/*
 * Shows one article through an MVP dispatcher that pairs a lazily built ArticlePresenter, wrapped
 * in PresenterCacheLazy, with an ArticleVu. The presenter cache is removed on destroy, and the
 * view's focus is cleared on pause.
 */
package com.welvedex.ui.ui.fragment

import android.os.Bundle

import com.welvedex.ui.ui.presenter.ArticlePresenter
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.vu.ArticleVu

import io.chthonic.mythos.mvp.MVPDispatcher

/**
 * Fragment that shows an article.
 */
class ArticleFragment : MVPFragment<ArticlePresenter, ArticleVu>() {

    override fun createMVPDispatcher() =
        MVPDispatcher(MVP_UID,
            PresenterCacheLazy { ArticlePresenter() },
            ::ArticleVu)

    override fun onDestroy() {
        (mvpDispatcher.presenterCache as? PresenterCacheLazy<*>)?.remove()
        super.onDestroy()
    }

    override fun onPause() {
        mvpDispatcher.vu?.clearFocus()
        super.onPause()
    }


    companion object {
        fun newInstance(args: Bundle): ArticleFragment {
            return ArticleFragment().apply {
                arguments = args
            }
        }

        /**
         * The hashCode here is the companion object's, computed once on first use, so every
         * ArticleFragment shares the same id.
         */
        private val MVP_UID by lazy { hashCode() }
    }
}
