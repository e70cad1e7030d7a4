/*
 * Shows the article list through an MVP dispatcher built from ArticleListPresenter and
 * ArticleListVu. Each resume resets presenter state. When ArticlePagerActivity returns a key in
 * its result, the list is asked to focus that article.
 */
package com.welvedex.ui.ui.fragment

import android.app.Activity
import android.content.Intent

import com.welvedex.ui.ui.activity.ArticlePagerActivity
import com.welvedex.ui.ui.presenter.ArticleListPresenter
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.vu.ArticleListVu

import io.chthonic.mythos.mvp.MVPDispatcher

import timber.log.Timber

/**
 * Fragment that shows the list of articles.
 */
class ArticleListFragment : io.chthonic.mythos.mvp.MVPFragment<ArticleListPresenter, ArticleListVu>() {

    override fun createMVPDispatcher() =
        MVPDispatcher(MVP_UID,
            PresenterCacheLazy { ArticleListPresenter() },
            ::ArticleListVu)

    override fun onDestroy() {
        // This calls remove on the cache directly, with no cast, unlike ArticleFragment.
        mvpDispatcher.presenterCache.remove()
        super.onDestroy()
    }

    override fun onResume() {
        // The state is reset on every resume, not just the first one. If no presenter exists yet,
        // both writes are skipped.
        mvpDispatcher.presenter?.lastPage = -1
        mvpDispatcher.presenter?.isAppReopening = true
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult: requestCode = $requestCode, resultCode = $resultCode, data = $data")
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for the pager's request code is handled; cancelled or unrelated
        // results fall through.
        if (requestCode == ArticlePagerActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Long.MAX_VALUE marks a missing article key
            val currentArticleKey: Long = data?.getLongExtra(FOCUSED_ARTICLE_KEY, Long.MAX_VALUE) ?: Long.MAX_VALUE
            Timber.d("onActivityResult: currentArticleKey = $currentArticleKey, max long = ${Long.MAX_VALUE}")

            // A null Intent or a missing extra both give Long.MAX_VALUE, so nothing happens; a
            // returned key of 42 calls requestFocusOnArticle(42).
            if (currentArticleKey != Long.MAX_VALUE) {
                mvpDispatcher.presenter?.requestFocusOnArticle(currentArticleKey)
            }
        }
    }


    companion object {
        /**
         * This is the extra name that onActivityResult reads the article key from.
         */
        const val FOCUSED_ARTICLE_KEY = "current_article_key"

        fun newInstance(): ArticleListFragment {
            return ArticleListFragment()
        }

        private val MVP_UID by lazy { hashCode() }
    }
}
