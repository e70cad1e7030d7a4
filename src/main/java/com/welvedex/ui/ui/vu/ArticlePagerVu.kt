/*
 * Shows a list of article summaries as swipeable pages in a ViewPager under a toolbar, with pages
 * served by ArticlePagerAdapter on the activity's support fragment manager. onCreate must run
 * first: it attaches the adapter and a page listener. While paging, the listener clears focus in
 * the ArticleFragment being scrolled. On selection it pushes the focused article and the screen
 * title to the activity's publishers. updateArticles swaps the adapter's list, and
 * navToArticlePosition jumps to a given article. Both code paths assume the hosting activity is an
 * AppCompatActivity and an ArticlePresenterActivity, so the casts fail otherwise.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.welvedex.ui.R
import com.welvedex.ui.data.model.NullableWrapper
import com.welvedex.ui.ui.activity.ArticlePresenterActivity
import com.welvedex.ui.ui.adapter.ArticlePagerAdapter
import com.welvedex.ui.ui.fragment.ArticleFragment
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.ui.model.CosmosArticleListInfo

import io.chthonic.mythos.mvp.FragmentWrapper

import timber.log.Timber

class ArticlePagerVu(
    inflater: LayoutInflater,
    activity: Activity,
    fragmentWrapper: FragmentWrapper?,
    parentView: ViewGroup?
) : ToolbarVu(inflater, activity, fragmentWrapper, parentView) {

    private val viewpager: ViewPager by lazy { rootView.findViewById<ViewPager>(R.id.viewpager_articles) }
    /**
     * Built lazily from the root view's context, so the first access fails if that context is not
     * an AppCompatActivity.
     */
    private val articlePagerAdapter: ArticlePagerAdapter by lazy {
        val supportFragmentManager = (rootView.context as AppCompatActivity).supportFragmentManager
        ArticlePagerAdapter(supportFragmentManager)
    }

    fun getCurrentArticlePosition(): Int {
        return viewpager.currentItem
    }

    /**
     * Returns null when the current item lies outside the list. For example, with an empty list
     * the position is 0, which is not in 0 until 0, so the result is null.
     */
    fun getFocusedArticle(): CosmosArticleSummary? {
        val position = viewpager.currentItem
        val articles = adapterArticles
        return if (position in 0 until articles.size) articles[position] else null
    }

    override val toolbar: Toolbar? get() {
        return rootView.findViewById(R.id.toolbar) as Toolbar?
    }

    override val rootViewLayoutId: Int get() {
        return R.layout.activity_article_pager
    }

    override fun onCreate() {
        viewpager.adapter = articlePagerAdapter
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                //Clear focus when swiping to other fragments
                val supportFragmentManager = (rootView.context as AppCompatActivity).supportFragmentManager
                // The page at this position is the fragment whose list info (one-based) holds it.
                val fragments = supportFragmentManager.fragments.filter {
                    it.arguments?.getParcelable<CosmosArticleListInfo>("list_info_key")?.position == position + 1
                }
                // Only the first matching fragment is used, and only if it is an ArticleFragment.
                if (fragments.isNotEmpty()) {
                    val fragment = fragments[0]
                    if (fragment is ArticleFragment) {
                        Timber.d("Current Fragment: $fragment")
                        val presenter = fragment.mvpDispatcher.presenter
                        presenter?.clearFocus()
                    }
                }
            }

            // The article is wrapped in NullableWrapper so that a null focus (position outside the
            // list) can still be published.
            override fun onPageSelected(position: Int) {
                val article = getFocusedArticle()

                (activity as ArticlePresenterActivity).articlePresentedPublisher.onNext(NullableWrapper(article))
                baseActivity.evtScreenPublisher.onNext(activity.getString(R.string.article_screen_title))
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the adapter from the pager once the view is torn down.
        viewpager.adapter = null
        Timber.d("onDestroy: Pager destroyed")
    }

    fun updateArticles(
        newArticles: List<CosmosArticleSummary>,
        interstitialAdConfig: CosmosAdTypeConfig,
        selectedPosition: Int
    ) {

        // Lists are compared by equals, so a list with the same content leaves the pager
        // untouched. Otherwise notifyDataSetChanged tells the pager to rebuild its pages.
        if (newArticles != articlePagerAdapter.articles) {
            articlePagerAdapter.articles = newArticles
            articlePagerAdapter.notifyDataSetChanged()
        }
    }

    fun navToArticlePosition(article: CosmosArticleSummary) {
        val idx = adapterArticles.indexOf(article)
        Timber.d("navToArticlePosition $idx, childCount = ${articlePagerAdapter.count}")

        // indexOf gives -1 for an article not in the list, so nothing happens. For example, an
        // article at index 2 of 5 passes, and the jump is made without animation.
        if (idx in 0 until articlePagerAdapter.count) {
            // Captured before setCurrentItem, because afterwards currentItem always equals idx.
            // Selecting the page already shown does not raise onPageSelected, so the publishing is
            // repeated below.
            val isCurrent = idx == viewpager.currentItem
            viewpager.setCurrentItem(idx, false)
            if (isCurrent) {
                // notify listeners directly for the page already on screen
                val focusedArticle = getFocusedArticle()
                (activity as ArticlePresenterActivity).articlePresentedPublisher.onNext(NullableWrapper(focusedArticle))
                baseActivity.evtScreenPublisher.onNext(activity.getString(R.string.article_screen_title))
            }
        }
    }

    /**
     * A null adapter list is treated as empty, so indexing and size checks need no null handling.
     */
    private val adapterArticles: List<CosmosArticleSummary>
        get() = articlePagerAdapter.articles ?: emptyList()
}
