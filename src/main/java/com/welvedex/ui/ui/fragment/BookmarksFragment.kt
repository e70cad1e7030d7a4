/*
 * Shows a list of articles through an MVP pairing of BookmarksPresenter and ArticleListVu, which
 * the dispatcher from createMVPDispatcher builds. In onCreate, both the system back press and the
 * activity toolbar's navigation button publish a BookmarksFragmentPopEvent with true instead of
 * popping the fragment themselves. When an activity result comes back OK for the request code from
 * UiUtils.genRequestCode, the article key it carries is handed to the presenter to focus that
 * article.
 */
package com.welvedex.ui.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.welvedex.ui.data.broadcastReceiver.BookmarksFragmentPopEvent
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.presenter.BookmarksPresenter
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.vu.ArticleListVu
import com.welvedex.ui.utils.UiUtils
import io.chthonic.mythos.mvp.MVPDispatcher
import io.chthonic.mythos.mvp.MVPFragment
import timber.log.Timber

class BookmarksFragment : MVPFragment<BookmarksPresenter, ArticleListVu>() {
    companion object {
        // Derived from the companion object's own hash code
        private val MVP_UID by lazy { hashCode() }

        val TAG: String by lazy {
            BookmarksFragment::class.java.simpleName
        }

        val IS_BOOKMARKS: String by lazy {
            "bookmarks"
        }

        val BOOKMARKS_REQUEST_CODE: Int by lazy {
            123456
        }

        fun newInstance(): BookmarksFragment {
            return BookmarksFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment, so back leaves the app again once bookmarks are gone.
        requireActivity().onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    BookmarksFragmentPopEvent.publish(true)
                }

            }
        )

        (requireActivity() as MainActivity).mvpDispatcher.vu?.let {
            // Only set when the activity's vu and its toolbar are both non-null.
            it.toolbar?.setNavigationOnClickListener {
                BookmarksFragmentPopEvent.publish(true)
            }
        }

    }

    override fun createMVPDispatcher(): MVPDispatcher<BookmarksPresenter, ArticleListVu> {
        // The presenter factory is wrapped in PresenterCacheLazy, and ArticleListVu's constructor
        // reference builds the view.
        return MVPDispatcher(MVP_UID, PresenterCacheLazy({ BookmarksPresenter() }), ::ArticleListVu)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult: requestCode = $requestCode, resultCode = $resultCode, data = $data")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UiUtils.genRequestCode() && resultCode == Activity.RESULT_OK) {
            // Null data and a missing extra both fall back to Long.MAX_VALUE, so that value means
            // no key was returned.
            val currentArticleKey: Long =
                data?.getLongExtra("current_article_key", Long.MAX_VALUE) ?: Long.MAX_VALUE

            Timber.d("onActivityResult: currentArticleKey = $currentArticleKey, max long = ${Long.MAX_VALUE}")
            // For example, data = null gives Long.MAX_VALUE here, so requestFocusOnArticle is
            // never called.
            if (currentArticleKey != Long.MAX_VALUE) {
                // If the presenter is null, the safe call means nothing happens.
                mvpDispatcher.presenter
                    ?.requestFocusOnArticle(currentArticleKey)
            }
        }
    }
}
