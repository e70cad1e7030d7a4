/*
 * Runs the home screen and sends the user on to an article when the activity is opened by an app
 * link or by a notification extra. An MVPDispatcher pairs a lazily created HomePresenter with a
 * HomeVu, and the toolbar comes from that vu. The options menu follows two service states: dev
 * mode picks the menu resource, and the login state sets the sign-in title. Any change to either
 * state calls invalidateOptionsMenu, which rebuilds or re-prepares the menu. A bookmarks result
 * that comes back OK is passed on as a pop event.
 */
package com.welvedex.ui.ui.activity

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import bolts.AppLinks
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.DevService
import com.welvedex.ui.business.UserService
import com.welvedex.ui.data.broadcastReceiver.BookmarksFragmentPopEvent
import com.welvedex.ui.ui.fragment.BookmarksFragment
import com.welvedex.ui.ui.presenter.HomePresenter
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.vu.HomeVu
import com.welvedex.ui.utils.ArticleUtils
import com.welvedex.ui.utils.AuthUtils
import com.welvedex.ui.utils.UiUtils
import io.chthonic.mythos.mvp.MVPDispatcher
import org.kodein.di.generic.instance
import timber.log.Timber

class MainActivity: ToolbarMVPActivity<HomePresenter, HomeVu>() {

    /**
     * Set in onCreateOptionsMenu and null until the menu exists; the submit listener passes it to
     * devService.
     */
    var searchView: SearchView? = null

    private val userService: UserService by App.kodein.instance()
    private val devService: DevService by App.kodein.instance()

    override fun createMVPDispatcher(): MVPDispatcher<HomePresenter, HomeVu> {
        // PresenterCacheLazy defers building HomePresenter until needed, while the lambda builds
        // the vu for each inflation.
        return MVPDispatcher(MVP_UID, PresenterCacheLazy { HomePresenter() },
                { inflater, activity, fragment, viewGroup -> HomeVu(inflater, activity, fragment, viewGroup) }
        )
    }

    //region LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no argument this checks the launch intent; it runs after super.onCreate so the
        // dispatcher is ready.
        checkForArticleIntentAndOpen()
        mvpDispatcher.vu?.toolbar?.let {
            UiUtils.initLogoToolbar(this, it, showIcon = false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        // Because toggling dev mode calls invalidateOptionsMenu, this reruns and swaps between the
        // two menu resources.
        inflater.inflate(if (devService.isDevMode()) R.menu.main_menu_dev else R.menu.main_menu, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        this.searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(this.componentName))
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                Timber.d("onQueryTextSubmit: $query")
                // Returning true marks the query handled; false lets SearchView run its default
                // search through the searchable info set above.
                val userHasSwitchedMode = devService.toggleDevModeIfRequested(query, searchView)
                if (userHasSwitchedMode) {invalidateOptionsMenu()}
                return userHasSwitchedMode
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                Timber.d("QUery text change")
                // Text changes are consumed here and only logged.
                return true
            }
        })
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only the first show.
        mvpDispatcher.vu?.logScreenView(0)
        // Back from the sign-in screen, the login_setting title follows the new login state.
        invalidateOptionsMenu()
    }
    //endregion

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent is passed explicitly because this.intent still holds the one the activity
        // started with.
        checkForArticleIntentAndOpen(intent)
    }

    /** Check if this activity was opened via a notification that launched a push.
     * Open the article if it was. */
    private fun checkForArticleIntentAndOpen(newIntent: Intent? = null) {
        var intent: Intent?
        if (newIntent != null) {intent = newIntent} else {intent = this.intent}
        val extras = intent?.extras

        // check for applink open article
        if (intent != null && AppLinks.getTargetUrlFromInboundIntent(this, intent) != null) {
            val url: Uri = AppLinks.getTargetUrlFromInboundIntent(this, intent)
            if (url != null) {
                Timber.i("Activity App Link Target URL: $url")

                //check if article slug is present in the last section
                val slug: String? =  ArticleUtils.getSlugFromLastSectionOfUrlPath(Intent.ACTION_VIEW, url)

                //got the article slug
                if (!slug.isNullOrEmpty()) {
                    val articleArgs = Bundle()
                    articleArgs.putString("slug_key", slug)
                    // Replacing the activity intent stops later reads of this.intent in this
                    // activity from reopening the same article.
                    this.intent = Intent()
                    gotoArticle(articleArgs)
                }
            }
            return
        }

        //check for notification intent
        val articleKey = extras?.get("article_key") as String?
        if (articleKey != null) {
            Timber.d("Main activity ON NEW INTENT article key from background is $articleKey")
            if (articleKey.isNotEmpty()) {
                val articleArgs = Bundle()
                // The key is parsed as a number, so "42" is stored as id_key 42L, together with
                // is_notification true.
                articleArgs.putLong("id_key", articleKey.toLong())
                articleArgs.putBoolean("is_notification", true)
                this.intent = Intent() //Create an empty intent to reset activity intent
                gotoArticle(articleArgs)
            }
        }
    }

    private fun gotoArticle(args: Bundle) {
        // The extras are copied onto the container's article intent, so the article screen reads
        // slug_key or id_key.
        startActivity(CoreFragmentContainerActivity.gotoArticle(this)
            .apply{putExtras(args)})
    }

    //region Menu
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        Timber.d("onPrepareOptionsMenu")
        menu?.findItem(R.id.login_setting)?.let {
            // Re-evaluated whenever the menu is invalidated, so the title always matches the
            // current login state.
            it.title = if (userService.isLoggedIn()) getString(R.string.settings_sign_out)
                else getString(R.string.settings_sign_in)
            it.isEnabled = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        Timber.d("onCreateOptionsMenu")
        val id = item?.itemId
        when {
            // switch_pub and home are consumed with no action; because the method always returns
            // true, the result of super is ignored.
            id == R.id.switch_pub -> {}
            id == R.id.nav_settings -> startActivity(CoreFragmentContainerActivity.gotoDevSettings(this))
            id == R.id.login_setting -> toggleLogin()
            id == android.R.id.home -> {}
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }
    //endregion

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // getIntExtra defaults to 0, and null data gives null; neither matches the request code,
        // so no event is published.
        val isBookmarks = data?.getIntExtra(BookmarksFragment.IS_BOOKMARKS, 0)
        if (resultCode == Activity.RESULT_OK && isBookmarks == BookmarksFragment.BOOKMARKS_REQUEST_CODE) {
            BookmarksFragmentPopEvent.publishFragmentPop(true)
        }
    }

    private fun toggleLogin() {
        // Signing out happens here at once, while signing in is left to the auth screen.
        if (userService.isLoggedIn()) {
            userService.logout()
            mvpDispatcher.vu?.showMessage(R.string.msg_signed_out)
            // The settings are rebuilt, so that they offer Sign in.
            BookmarksFragmentPopEvent.publish(true)
        } else {
            AuthUtils.gotoAuth(this, LoginActivity::class.java)
            invalidateOptionsMenu()
        }
        // Runs in both branches; after a sign-in, onResume invalidates the menu again to show the
        // new state.
        invalidateOptionsMenu()
    }

    companion object {
        /**
         * The companion object's hash, computed once, is shared by every MainActivity instance in
         * the process.
         */
        private val MVP_UID: Int by lazy {this.hashCode()}
    }
}
