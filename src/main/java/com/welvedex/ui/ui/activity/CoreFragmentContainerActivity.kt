/*
 * Hosts one fragment in a shared container and picks it from the launch intent: developer
 * settings, an article list, a single article, a profile, or a comments screen. The display type
 * comes from the intent's action, an explicit extra, or a slug found in a link. An article link is
 * first looked up asynchronously, and the screen falls back to the list if the lookup fails. For
 * visible articles, each presented summary arrives on a subject and triggers a comment thread
 * lookup whose count is posted back to the toolbar badge. Back and up navigation read a preference
 * flag that is cleared on every pause.
 */
package com.welvedex.ui.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.fragment.app.Fragment

import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.CosmosService
import com.welvedex.ui.data.model.NullableWrapper
import com.welvedex.ui.ui.fragment.ArticleFragment
import com.welvedex.ui.ui.fragment.ArticleListFragment
import com.welvedex.ui.ui.fragment.CoreFragmentContainerFragment
import com.welvedex.ui.ui.fragment.DevSettingsFragment
import com.welvedex.ui.utils.ArticleUtils
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.client.ArticlePersistService
import com.galravan.sdk.core.getAccessToken
import com.galravan.sdk.core.getArticleWithSlug
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.getDisqusCommentAuth
import com.galravan.sdk.core.getDisqusThreadInfo
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosCommentsMeta
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosDisqusThreadMeta
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.utils.PubUtils
import com.galravan.sdk.ui.createCommentsFragment as createUiCommentsFragment
import com.galravan.sdk.ui.fragment.EmptyStateFragment
import com.galravan.sdk.ui.model.CosmosUiConfig

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_container.*
import kotlinx.coroutines.Dispatchers

import org.kodein.di.generic.instance

import timber.log.Timber

open class CoreFragmentContainerActivity : BaseActivity(), ArticlePresenterActivity {

    /**
     * Holds only the "key_swap_deeplink_pub" flag here: back and up read it, and onPause and
     * backHandleForDeeplinkedArticle reset it to false.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        getSharedPreferences("business_day_prefs", MODE_PRIVATE)
    }

    /**
     * Injected from App.kodein; used only when building the empty comments screen.
     */
    val uiConfig: CosmosUiConfig by App.kodein.instance()

    /**
     * Basic display type.  Eg, show dev settings, an article, user profile.
     */
    val displayType: Int by lazy {

        // Precedence is search action first, then DISPLAY_KEY, then a slug from the link. For
        // example, a search intent that also carries DISPLAY_KEY = 3 still resolves to
        // DISPLAY_ARTICLE_LIST.
        val action = intent.action
        val displayType = intent.getIntExtra(DISPLAY_KEY, -1)

        if (Intent.ACTION_SEARCH == action) {
            // Search intent
            DISPLAY_ARTICLE_LIST
        } else if (displayType != -1) {
            // Explicitly defined display type
            displayType
        } else {
            // Check if action is a url to article
            var display = -1

            // The slug is written into the intent under "slug_key", a different key from
            // KEY_ARTICLE_SLUG. If no slug is found, the value stays -1, so setFragment adds no
            // fragment and logScreenView logs a warning.
            val slug = ArticleUtils.getSlugFromLastSectionOfUrlPath(action, intent.data)
            Timber.d("display: slug = $slug")
            if (slug?.isNotEmpty() == true) {
                intent.putExtra("slug_key", slug)
                display = DISPLAY_ARTICLE
            }
            display
        }

    }

    /**
     * Whether this activity shows a visible article; evaluated once.
     */
    private val isArticleActivity: Boolean by lazy {
        // Read from the intent: with a slug, setFragment runs only after the lookup returns,
        // later than the first read in onResume.
        displayType == CoreFragmentContainerActivity.DISPLAY_ARTICLE && !intent.getBooleanExtra(HIDE_ARTICLE_KEY, false)
    }

    /**
     * Starts false and is set only in setFragment for DISPLAY_ARTICLE, from HIDE_ARTICLE_KEY.
     */
    private var hideArticle: Boolean = false

    @Volatile
    override var currentArticleSummary: CosmosArticleSummary? = null

    /**
     * Created on first access. onResume subscribes to it only for visible articles, and each
     * non-null wrapped summary starts a comment count lookup.
     */
    override val articlePresentedPublisher: PublishSubject<NullableWrapper<CosmosArticleSummary>> by lazy {
        PublishSubject.create<NullableWrapper<CosmosArticleSummary>>()
    }


    override val coreConfig: CosmosCoreConfig by App.kodein.instance()

    /**
     * Stays null until onCreate. Handler() binds to the looper of the thread that creates it, and
     * comment results are posted through it.
     */
    var handler: Handler? = null

    companion object {

        /**
         * Display codes stored under DISPLAY_KEY; -1 means no type could be derived.
         */
        const val DISPLAY_DEV_SETTINGS = 0

        const val DISPLAY_ARTICLE_LIST = 1

        const val DISPLAY_ARTICLE = 2

        const val DISPLAY_PROFILE = 3

        const val DISPLAY_COMMENTS = 4

        const val DISPLAY_KEY = "display_key"

        const val HIDE_ARTICLE_KEY = "hide_article_key"

        const val KEY_ARTICLE_PUB_URL = "key_article_pub_url"

        const val KEY_ARTICLE_SLUG = "key_article_slug"

        /**
         * Always sets DISPLAY_DEV_SETTINGS. The other builders overwrite it, because putExtra with
         * the same key replaces the earlier value.
         */
        fun gotoInstance(activity: Activity, destinationActivityClass: Class<out Activity>):Intent {
            return Intent(activity, destinationActivityClass).apply {
                putExtra(DISPLAY_KEY, DISPLAY_DEV_SETTINGS)
            }
        }

        fun gotoDevSettings(activity: Activity):Intent {
            return gotoInstance(activity, CoreFragmentContainerActivity::class.java).apply {
                putExtra(DISPLAY_KEY, DISPLAY_DEV_SETTINGS)
            }
        }

        fun gotoArticle(activity: Activity):Intent {
            return gotoInstance(activity, CoreFragmentContainerActivity::class.java).apply {
                putExtra(DISPLAY_KEY, DISPLAY_ARTICLE)
            }
        }

        /**
         * Null URL or slug values are stored as they are, and setFragment reads them back
         * unchanged.
         */
        fun gotoComments(activity: Activity, articlePubUrl: String?, articleSlug: String?):Intent {
            return gotoInstance(activity, CoreFragmentContainerActivity::class.java).apply {
                putExtra(DISPLAY_KEY, DISPLAY_COMMENTS)
                putExtra(KEY_ARTICLE_PUB_URL, articlePubUrl)
                putExtra(KEY_ARTICLE_SLUG, articleSlug)
            }
        }

        /**
         * Shows an article while making isArticleActivity false, so no article menu is built and
         * onResume does not subscribe to the publisher.
         */
        fun gotoHiddenArticle(activity: Activity): Intent {
            return gotoArticle(activity).apply{
                putExtra(HIDE_ARTICLE_KEY, true)
            }
        }

    }

    /**
     * Evaluated on every access, so each call goes through getCore again.
     */
    override val articlePersistService: ArticlePersistService
        get() = getCore(cosmos).articlePersistService

    /**
     * Coroutines launched from this activity run on Dispatchers.Default, not on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // Must exist before any comment lookup returns, or commentsResponse has nowhere to post
        // its result.
        handler = Handler()

        UiUtils.initLogoToolbar(this, toolbar)
        toolbar.setBackgroundColor(resources.getColor(R.color.color_toolbar))


        // Load the deep-linked article first; fall back to the article list if it can't be fetched.
        // displayType is read first, as for an article link it is what stores the link's slug.
        val slug = if (displayType == DISPLAY_ARTICLE) intent?.getStringExtra("slug_key") else null
        if (!slug.isNullOrEmpty()) {
            // The fetched article itself is discarded. Success or failure only chooses which
            // fragment to add, and both paths pass the same savedInstanceState.
            getArticleWithSlug(
                cosmosService.cosmos,
                slug,
                object : AsyncResponse<CosmosArticle> {

                    override fun onSuccess(result: CosmosArticle) {
                        setFragment(savedInstanceState, displayType)
                    }

                    override fun onFail(error: CosmosError) {
                        setFragment(savedInstanceState, DISPLAY_ARTICLE_LIST)
                    }
                }
            )
        } else {
            setFragment(savedInstanceState, displayType)
        }
    }

    /**
     * Setup view fragments.
     */
    private fun setFragment(savedInstanceState: Bundle?, displayType: Int) {

        val fragment = when (displayType) {

            DISPLAY_DEV_SETTINGS -> {
                DevSettingsFragment.newInstance()
            }

            DISPLAY_ARTICLE_LIST -> {
                ArticleListFragment.newInstance()
            }

            DISPLAY_ARTICLE -> {
                // If the intent is null, the current field value is kept.
                this.hideArticle = intent?.getBooleanExtra(HIDE_ARTICLE_KEY, hideArticle) ?: hideArticle

                // An empty Bundle is passed on first launch, so the fragment always receives a
                // non-null argument.
                ArticleFragment.newInstance(savedInstanceState ?: Bundle())
            }

            DISPLAY_PROFILE -> {
                CoreFragmentContainerFragment.newInstance(CoreFragmentContainerFragment.DISPLAY_PROFILE)
            }

            DISPLAY_COMMENTS -> {

                val articlePubUrl = intent.getStringExtra(KEY_ARTICLE_PUB_URL)
                val articleSlug = intent.getStringExtra(KEY_ARTICLE_SLUG)

                createCommentsFragment(
                    cosmosService,
                    resources,
                    articlePubUrl,
                    articleSlug
                )
            }

            else -> {
                null
            }
        }

        // Unknown codes such as -1 give null, which leaves the container empty.
        if (fragment != null) {
            Timber.d("Set fragment manager called")
            // commitAllowingStateLoss lets the replace go through even if the async slug lookup
            // finishes after the activity state has been saved.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Builds the comments metadata from string resources, the article URL and a comment auth
     * token. It returns the live comments fragment only when online and authenticated, and an
     * empty-state fragment otherwise.
     */
    private fun createCommentsFragment(
        cosmosService: CosmosService,
        resources: Resources,
        articlePubUrl: String,
        articleSlug: String
    ):Fragment {

        // The source name depends on coreConfig.publicationDefault: it uses
        // disqus_publication_name when that matches publication_default_business_day, and
        // base_url_staging_default otherwise.
        val bdPubUrl = if (coreConfig.publicationDefault == resources.getString(R.string.publication_default_business_day)) {
            resources.getString(R.string.disqus_publication_name)
        } else {
            resources.getString(R.string.base_url_staging_default)
        }
        val newArticleUrl = PubUtils.getArticleUrl(resources.getString(R.string.base_url_default), articlePubUrl)
        val disqusApiKey = resources.getString(R.string.disqus_api_key)

        // The auth value is requested synchronously on the calling thread, using the current
        // access token.
        val disqusAuth = getDisqusCommentAuth(
                cosmosService.cosmos,
                getAccessToken(cosmosService.cosmos)
        )

        val cosmosCommentsMeta = CosmosCommentsMeta(
                bdPubUrl,
                newArticleUrl,
                articleSlug,
                disqusAuth,
                disqusApiKey
        )

        Timber.d("Disqus comment auth present: ${!cosmosCommentsMeta.commentAuth.isNullOrEmpty()}")

        // Both conditions must hold. Offline, or with null or empty auth, the empty-state screen
        // is shown and no comments screen event is sent.
        return if (getCore(cosmos).connectionService.hasNetworkConnection && !cosmosCommentsMeta.commentAuth.isNullOrEmpty()) {
            analyticsService.evtScreenComments()
            createUiCommentsFragment(cosmosService.cosmos, cosmosCommentsMeta)
        } else {
            EmptyStateFragment.newInstance(
                    objectId = null,
                    title = getString(R.string.no_comment_title),
                    info = getString(R.string.no_comment_msg),
                    imageResId = R.drawable.ic_comments,
                    showBackground = true,
                    uiConfig = uiConfig)
        }
    }

    /**
     * Article menu items are added only for visible articles, and returning true always displays
     * the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (isArticleActivity) {
            onArticleMenuCreate(menu, this, cosmosService)
        }
        return true
    }

    /**
     * Unlike creation, this runs for every display type.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        onArticleMenuPrepare(menu, this)
        return true
    }

    /**
     * Article handling gets the item first. Home and the default handling run only when it
     * declines or this is not an article activity, and true is returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        Timber.d("onOptionsItemSelected")
        if (!isArticleActivity || !onArticleMenuClicked(item, this)) {
            when (item?.itemId) {
                android.R.id.home -> {
                    onSupportNavigateUp()
                }
                else -> {
                    super.onOptionsItemSelected(item)
                }
            }
        }
        return true
    }

    override fun onResume() {
        if (isArticleActivity) {
            // Added before super.onResume. Each emission updates the presenter on the main thread,
            // and a non-null summary also refreshes the comment count.
            rxSubs.add(
                    articlePresentedPublisher
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                onPresenterPublishedNext(it, this)
                                it.wrapped?.let {
                                    updateCommentsCount(it)
                                }
                            }, {
                                Timber.e(it, "articlePresentedPublisher failed")
                            })
            )
        }
        super.onResume()

        logScreenView()
    }

    /**
     * DISPLAY_COMMENTS and -1 have no title, so for those only a warning is logged and no screen
     * event is published.
     */
    private fun logScreenView() {
        val title = when (displayType) {

            CoreFragmentContainerActivity.DISPLAY_DEV_SETTINGS -> {
                getString(R.string.dev_settings_screen_title)
            }

            CoreFragmentContainerActivity.DISPLAY_ARTICLE_LIST -> {
                getString(R.string.article_results_screen_title)

            }

            CoreFragmentContainerActivity.DISPLAY_ARTICLE -> {
                getString(R.string.article_screen_title)

            }

            CoreFragmentContainerActivity.DISPLAY_PROFILE -> {
                getString(R.string.settings_profile)
            }
            else -> {
                null
            }
        }
        if (title != null) {
            evtScreenPublisher.onNext(title)
        } else {
            Timber.w("logScreenView: display $displayType is not supported")
        }
    }

    override fun onSupportNavigateUp(): Boolean {

        // When the flag is set, the whole affinity is finished instead of popping a fragment.
        if (sharedPrefs.getBoolean("key_swap_deeplink_pub", false) == true) {

            backHandleForDeeplinkedArticle()

        } else {

            val supportFragmentMgr = supportFragmentManager
            if (supportFragmentMgr.backStackEntryCount > 0) {
                // If fragment back funtionality is needed.
                supportFragmentMgr.popBackStack()
            } else {
                onBackPressed()
            }
        }

        return true
    }

    /**
     * Acts only when this activity is the root of its task and a parent intent is declared. It
     * finishes this activity and starts the parent with its synthesized back stack, returning true
     * so the caller skips normal back handling.
     */
    private fun launchedNewParentTask(): Boolean {
        if (this.isTaskRoot) {
            val upIntent = NavUtils.getParentActivityIntent(this)
            if (null != upIntent) {
                finish()
                val tsb = TaskStackBuilder.create(this)
                tsb.addNextIntentWithParentStack(upIntent)
                tsb.startActivities()
                return true
            }
        }
        return false
    }

    /**
     * Order: the deep-link flag first, then rebuilding the parent task, then popping a fragment,
     * and only then the default back behaviour.
     */
    override fun onBackPressed() {

        if (sharedPrefs.getBoolean("key_swap_deeplink_pub", false)) {
            backHandleForDeeplinkedArticle()
        } else if (!launchedNewParentTask()) {
            val supportFragmentMgr = supportFragmentManager
            if (supportFragmentMgr.backStackEntryCount > 0) {
                // If fragment back funtionality is needed.
                supportFragmentMgr.popBackStack()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onPause() {
        // The flag is reset on every pause, so any value set for it lasts only until this activity
        // leaves the foreground.
        sharedPrefs.edit().putBoolean("key_swap_deeplink_pub", false).apply()
        super.onPause()
    }

    private fun backHandleForDeeplinkedArticle() {
        sharedPrefs.edit().putBoolean("key_swap_deeplink_pub", false).apply()
        // finishAffinity finishes this activity and every activity below it in the task that
        // shares its affinity.
        finishAffinity()
    }

    /**
     * One callback instance, created on first use, is shared by every comment thread lookup.
     */
    private val commentsResponse by lazy {
        object : AsyncResponse<CosmosDisqusThreadMeta> {

            override fun onSuccess(result: CosmosDisqusThreadMeta?) {
                // Reads posts from the first response entry only. A count of 0 or a missing entry
                // leaves the badge as it was.
                val comments = result?.response?.getOrNull(0)?.posts
                // The view update is posted to the main-thread handler because the callback's
                // thread is not guaranteed; if handler is null, nothing is posted.
                handler?.post { comments?.takeIf { it > 0 }?.let { setComments(it) } }
                Timber.d("Success getting comment thread info:  ${result}")
            }

            override fun onFail(error: CosmosError) {
                Timber.d("Failure getting comment thread info:  ${error}")
            }
        }
    }

    /**
     * Returns early when pub_url or comments_enabled is null, when comments are disabled, or when
     * the API key or source resource is empty.
     */
    private fun updateCommentsCount(summary: CosmosArticleSummary) {
        val pubUrl = summary.pub_url ?: return
        val commentsEnabled = summary.comments_enabled ?: return
        if (!commentsEnabled) return
        val newArticleUrl = PubUtils.getArticleUrl(resources.getString(R.string.base_url_default), pubUrl)
        // The lookup uses the article URL with a trailing slash: a built URL ending in "/a/b" is
        // sent as "/a/b/".
        val newArticleUrlPath = newArticleUrl + "/"
        val articleSlug = summary.slug
        val disqusApiKey = resources.getString(R.string.disqus_api_key)
        val disqusSource = resources.getString(R.string.disqus_publication_name)
        if (disqusApiKey.isNullOrEmpty() ||
                disqusSource.isNullOrEmpty()) return
        getDisqusThreadInfo(cosmos, disqusApiKey, disqusSource, newArticleUrlPath, articleSlug, commentsResponse)
    }

    fun setComments(numComments: Int?) {
        // Show the comment count on the toolbar's comments badge
        val comments = toolbar?.menu?.findItem(R.id.menu_article_comments)?.actionView
        val badge = comments?.findViewById<TextView>(R.id.textview_comments_count)
        // Counts up to 99 are shown as they are. 150 or null both show "99+", for example 5 gives
        // "5" and 100 gives "99+".
        badge?.text = if (numComments != null && numComments <= 99) numComments.toString() else "99+"
        Timber.d("Comment: ${comments}")
    }

}
