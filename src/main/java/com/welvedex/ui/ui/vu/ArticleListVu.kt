/*
 * Presents a scrollable list of article summaries inside a fragment, with pull-to-refresh, endless
 * scrolling, a native ad in a separate interscroller container, and an empty or error state. setup
 * must run first. It either reuses a RecyclerView already in the layout or builds one through the
 * SDK's getArticleListView, and it starts the native ad load, so articleListView exists before
 * showArticles, showError or the scroll helpers touch it. User actions leave the view through
 * RxJava PublishSubjects, which are exposed only as hidden Observables. Incoming data is merged
 * into the adapter by appending, prepending or fully updating. onDestroy detaches the list and
 * frees the ad.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvedex.ui.R
import com.welvedex.ui.ui.activity.ArticlePagerActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.fragment.BookmarksFragment
import com.welvedex.ui.ui.view.InfiniteLinearScrollListener
import com.welvedex.ui.utils.AppUtils
import com.welvedex.ui.utils.ArticleListUtils
import com.welvedex.ui.utils.NetUtils
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosHuaweiAdConfig
import com.galravan.sdk.ui.adapter.ArticleSummaryAdapter
import com.galravan.sdk.ui.appendArticleListView
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.getArticleListView
import com.galravan.sdk.ui.prependArticleListView
import com.galravan.sdk.ui.updateArticleListView
import com.galravan.sdk.ui.updateArticleListViewForEmptyInterScroller
import com.galravan.sdk.ui.view.HeaderItemDecoration
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.formats.NativeCustomTemplateAd

import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import timber.log.Timber

/**
 * Works within BaseVu's lifecycle and also answers ListFocusableVu's request to scroll to an
 * article by its key.
 */
class ArticleListVu(
  inflater: LayoutInflater, activity: Activity, fragmentWrapper: FragmentWrapper?,
  parentView: ViewGroup?
) :
  BaseVu(inflater, activity, fragmentWrapper, parentView), ListFocusableVu {
    /**
     * Kept after loading so the list's image-click and impression callbacks can forward to it and
     * onDestroy can release it; stays null when no ad has loaded.
     */
    private var nativeAd:NativeCustomTemplateAd?=null
    /**
     * Holder for the native ad view, looked up in setup; it is null before setup, so every use
     * goes through a safe call.
     */
    private var interscrollerContainer: FrameLayout? = null
    /**
     * Emits each summary the user taps; lazy, so the subject is created only on first use.
     */
    private val articleSelectPublisher: PublishSubject<CosmosArticleSummary> by lazy {
        PublishSubject.create<CosmosArticleSummary>()
    }
    /**
     * Last list handed to showArticles, stored even when that call ends up changing nothing.
     */
    var newArticles:List<CosmosArticleSummary>? = null
    /**
     * Emits true when the native ad fails to load or the template callback receives no ad.
     */
    val failedToLoadInterscrollerPublisher: PublishSubject<Boolean> by lazy {
        PublishSubject.create<Boolean>()
    }
    /**
     * Carries the first visible item position each time the endless scroll listener reports
     * reaching the end of the list.
     */
    private val scrollEndPublisher: PublishSubject<Int> by lazy {
        PublishSubject.create<Int>()
    }
    /**
     * Emits true on every pull-to-refresh gesture; consumers see it typed as Any.
     */
    private val pullToRefreshPublisher: PublishSubject<Any> by lazy {
        PublishSubject.create<Any>()
    }
    /**
     * Lazy lookup, so the layout must already be inflated when setPullToRefreshListener runs.
     */
    private val refreshLayout by lazy {
        rootView.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh)
    }
    /**
     * Reused for every programmatic scroll; SNAP_TO_START lines the target item up with the top of
     * the list instead of only bringing it into view.
     */
    private val smoothScroller: RecyclerView.SmoothScroller by lazy {
        object : LinearSmoothScroller(activity) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
    }
    /**
     * Set to the Interscoller placement index from listAdConfig when the native ad fails; stays
     * null until a failure occurs or when no such entry exists. showArticles passes this field on
     * to updateArticleListView.
     */
    var hideForPosition:Int?=null

    /**
     * Assigned only in setup; reading it earlier throws UninitializedPropertyAccessException,
     * which is why onDestroy checks isInitialized.
     */
    lateinit var articleListView: RecyclerView

    override val rootViewLayoutId: Int get() {
        return R.layout.vu_sdk_content
    }

    /**
     * hide() wraps the subject so callers can subscribe but cannot push values into it.
     */
    val articleSelectObservable: Observable<CosmosArticleSummary> get() {
        return articleSelectPublisher.hide()
    }

    private fun getScrollEndObservable(): Observable<Int> {
        return scrollEndPublisher.hide()
    }

    private fun getPullToRefreshObserver(): Observable<Any> {
        return pullToRefreshPublisher.hide()
    }

    val failedToLoadInterscrollerObservable: Observable<Boolean> get() {
        return failedToLoadInterscrollerPublisher.hide()
    }

    /**
     * Replaces any earlier scroll listener with one that reports the end of the list, and returns
     * the same scroll-end stream each time, so earlier subscribers keep receiving events. pageSize
     * and preemptThresholdCount are handed to InfiniteLinearScrollListener unchanged.
     */
    fun setScrollListener(pageSize: Int? = null, preemptThresholdCount: Int = 0): Observable<Int> {
        articleListView.clearOnScrollListeners()

        // The cast assumes a LinearLayoutManager; any other layout manager throws
        // ClassCastException.
        val lm = articleListView.layoutManager as LinearLayoutManager
        articleListView.addOnScrollListener(object : InfiniteLinearScrollListener(lm, pageSize, preemptThresholdCount) {
            override fun onScrolledToEnd(firstVisibleItemPosition: Int) {
                scrollEndPublisher.onNext(firstVisibleItemPosition)
            }
        })

        return getScrollEndObservable()
    }

    /**
     * Each call replaces the refresh listener but returns the same stream.
     */
    fun setPullToRefreshListener(): Observable<Any> {
        refreshLayout.setOnRefreshListener {
            pullToRefreshPublisher.onNext(true)
        }

        return getPullToRefreshObserver()
    }

    /**
     * The adapter maps the key to a position; a negative or out-of-range result is only logged, so
     * an unknown key leaves the scroll position as it is.
     */
    override fun focusOnArticle(articleKey: Long) {
        val adapter = articleListView.adapter as ArticleSummaryAdapter
        val adjPos = adapter.getSummaryPositionFromKey(articleKey)

        if (adjPos >= 0 && adjPos < adapter.itemCount) {
            scrollToPositionInList(adjPos)
        } else {
            Timber.w("focusOnArticle fail. No such article with position $adjPos mathcing key in list")
        }
    }

    /**
     * Example: with 10 items, position 9 scrolls, while 10 and -1 do nothing.
     */
    fun scrollToPositionInList(position: Int) {
        val lm = articleListView.layoutManager as LinearLayoutManager
        val numArticles = articleListView.adapter?.itemCount

        // A position at or past the item count, or a list with no adapter, is ignored.
        if (position >= 0 && numArticles != null && position < numArticles) {
            smoothScroller.targetPosition = position
            if (smoothScroller.targetPosition != RecyclerView.NO_POSITION) {
                // Posting queues the scroll on the view's message queue, so it starts after work
                // already pending there, such as a layout that follows a fresh adapter update.
                articleListView.post {
                    lm.startSmoothScroll(smoothScroller)
                }
            }
        }
    }

    /**
     * Returns true only when it had to build a new list through the SDK, telling the caller the
     * adapter is new. It returns false when a RecyclerView with id article_summary_list is already
     * in the layout; that list is reused as is, and no listeners or decoration are added here.
     */
    fun setup(
      cosmos: Cosmos, smallSummaryLayoutMap: Map<String, Int>, bigSummaryLayoutMap: Map<String, Int>,
      bigFirstArticle: Boolean, headerTitle: String?, invertHeaderColours: Boolean,
      emptyTitle: String, emptyMessage: String, @DrawableRes emptyIcon: Int,
      @StringRes adUnitIdRes: Int? = null, adUnitIdPath: String? = null, nativeAdId:String? = null,templateId:String? = null,adSizeMap:MutableList<Pair<String, List<AdSize>>> = mutableListOf(), isBookmarks: Boolean, listAdConfig: List<CosmosAdTypeConfig>): Boolean {
        // Bookmarks mode assumes the host is MainActivity; any other activity throws
        // ClassCastException here.
        if (isBookmarks) {
            val actionBar = (activity as MainActivity).supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }

        val sdkContainer: FrameLayout = rootView.findViewById(R.id.sdk_container)
        val articleListView: RecyclerView? = rootView.findViewById(R.id.article_summary_list)
        interscrollerContainer = rootView.findViewById(R.id.interscoller_framelayout)
        // A search intent swaps the empty-state title and message for the no-results strings
        // further down.
        val launchedFromSearch = activity.intent.action == Intent.ACTION_SEARCH
        Timber.d("SEARCH IS : $launchedFromSearch")

        // The ad load starts only when nativeAdId is given and runs alongside the list setup
        // below, so its callbacks may fire after setup returns.
        nativeAdId?.let {
            AdLoader.Builder(rootView.context, it)
              .withAdListener(object : AdListener() {
                  override fun onAdFailedToLoad(errorCode: Int) {
                      super.onAdFailedToLoad(errorCode)
                      // Records where the interscroller slot sits so that later list updates can
                      // collapse it; find takes the first Interscoller entry, and with none the
                      // field becomes null.
                      hideForPosition = listAdConfig
                        .find { it.adType == CosmosAdTypeConfig.AdType.Interscoller }
                        ?.listPlacementIndex
                      Timber.d("Native Ad Failed to Load for error: $errorCode")
                      failedToLoadInterscrollerPublisher.onNext(true)
                  }

                  override fun onAdLoaded() {
                      super.onAdLoaded()
                      Timber.d("Native ads successfully loaded")
                  }
              })
              .forCustomTemplateAd(templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener { ad ->
                  Timber.d("Custom template loaded for $ad")
                  // On success the ad is kept for clicks, impressions and destruction, and is
                  // shown at once in the interscroller container.
                  if (ad != null) {
                      nativeAd = ad
                      displayNativeAd(ad) // display if ad available
                  } else {
                      failedToLoadInterscrollerPublisher.onNext(true)
                  }

              }, NativeCustomTemplateAd.OnCustomClickListener { _, _ -> Timber.d("custom clicked") })
              .build()
              .loadAd(AdRequest.Builder()
                .addTestDevice("D058E5CA894A957C50C5A6B81D6742AF")
                .build())
        }

        var initAdapter = false
        if (articleListView != null) {
            this.articleListView = articleListView
        } else {
            // Clears anything already in the container before the new list is added.
            sdkContainer.removeAllViews()

            // Night mode picks between the two logo drawables; a null configuration counts as day,
            // because the null comparison is false.
            val isNightMode = rootView.context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val articleSelectListener = object : OnClickListener<CosmosArticleSummary> {
                override fun onClick(clicked: CosmosArticleSummary) {
                    articleSelectPublisher.onNext(clicked)
                }
            }
            val imageClickListener = object : OnClickListener<Boolean> {
                override fun onClick(clicked: Boolean) {
                    Timber.d("On Advert clicked")
                    nativeAd?.performClick("Image")
                }
            }
            val impressionListener = object : OnClickListener<Boolean> {
                override fun onClick(clicked: Boolean) {
                    Timber.d("Impression recorded on list vu")
                    nativeAd?.recordImpression()
                }
            }
            val title = if (launchedFromSearch) {
                activity.resources.getString(R.string.no_results_title)
            } else {
                emptyTitle
            }
            val msg = if (launchedFromSearch) {
                activity.resources.getString(R.string.no_results_msg)
            } else {
                emptyMessage
            }
            val logoVectorRef = when (isNightMode) {
                true -> {
                    R.drawable.ic_logo_bd
                }
                else -> {
                    R.drawable.ic_logo_bd_black_day
                }
            }
            val offlineMsg = activity.getString(R.string.empty_state_no_internet_msg)
            // Passed as numArticlesToAutoHeader; showArticles passes the same 7 to
            // updateArticleListView.
            val numArticles=7
            initAdapter = true

            val vpId = R.drawable.ic_video_placeholder

            // Built as the ad unit string, a slash, then adUnitIdPath; without adUnitIdRes there
            // is no preroll tag.
            val preroll: String?
            if (adUnitIdRes != null) {
                preroll = (activity.resources.getString(adUnitIdRes)+"/"+adUnitIdPath)

            } else {
                preroll = null
            }
            val feedId = activity.resources.getString(R.string.business_day_url_prefix)
            val feedKey = activity.resources.getString(R.string.business_day_package_name)

            // Huawei devices get their own ad configuration; all other devices pass null.
            val huaweiAdConfig: CosmosHuaweiAdConfig? = if (AppUtils.isHuawei()) {
                ArticleListUtils.getHuaweiAdConfig(rootView.context)
            } else {
                null
            }

            // The two lambdas decide the play icon and the video flag per article, so only
            // summaries with hasVideo get the play drawable.
            val listView = getArticleListView(
              cosmos, articleSelectListener, imageClickListener, impressionListener,
              bigFirstArticle, headerTitle, R.color.colorAccent, R.color.white, title,
              msg, logoVectorRef, offlineMsg, false,
              activity,
              { article -> if (article.hasVideo) R.drawable.ic_play_circle_filled_sunday_24dp else null },
              { article -> article.hasVideo },
              smallLayoutMap = smallSummaryLayoutMap, bigLayoutMap = bigSummaryLayoutMap,
              numArticlesToAutoHeader = numArticles, loadVpWifiOnly = false,
              vpPlaceholderRef = vpId, preRollTag = preroll,feedId=feedId,
              feedKey = feedKey, null, false, adSizeMap, huaweiAdConfig, false, true, true)

            // getArticleListView returns the RecyclerView itself.
            this.articleListView = listView
            // isDarkBg comes from UiUtils.isHeader on the header title and is passed to
            // HeaderItemDecoration.
            val isDarkBg = UiUtils.isHeader(headerTitle)
            listView.addItemDecoration(HeaderItemDecoration(this.articleListView, false, isDarkBg))
            sdkContainer.addView(this.articleListView)
        }

        return initAdapter
    }

    /**
     * Ignores the call once the UI is no longer active. Otherwise it decides how to merge
     * articleList into the adapter's current articles.
     */
    fun showArticles(
        cosmos: Cosmos,
        articleList: List<CosmosArticleSummary>?,
        isBookmarks: Boolean,
        isRefresh: Boolean,
        isAppReOpening: Boolean, listAdConfig: List<CosmosAdTypeConfig>,
        hideForPosition: Int? = null
    ) {
        if (!guaranteeUiIsActive()) {
            return
        }
        newArticles = articleList
        val adapter = articleListView.adapter as ArticleSummaryAdapter
        val currentList = adapter.getArticles()
        // A refresh always counts as new data; otherwise the utility compares the two lists, so a
        // repeated delivery of the same page changes nothing.
        val alreadyLoaded = !isRefresh && ArticleListUtils.checkIfArticleListAlreadyLoaded(currentList, articleList, isBookmarks)

        // Traced cases: a non-empty current list that is not a refresh, not bookmarks and not a
        // reopening appends the next page. A refresh while reopening, outside bookmarks, prepends.
        // Any other change, such as a plain refresh or any bookmarks list, replaces the list
        // through update.
        if (articleList != null && articleList != currentList && !alreadyLoaded) {
            //if coming from pagination and there is already data and it's not refresh and it's not bookmarks
            //and it's not app coming from background then append list
            if (currentList.isNotEmpty() && !isRefresh && !isBookmarks && !isAppReOpening) {
                Timber.d("List type: Append")
                appendArticleListView(cosmos, articleListView, articleList)
            } else if (isRefresh && !isBookmarks && isAppReOpening) {
                Timber.d("List type: Prepend")
                prependArticleListView(cosmos, articleListView, articleList)
            } else {
                Timber.d("List type: Update")

                updateArticleListView(cosmos, articleListView, articleList, NetUtils.isOnline(activity), !isBookmarks, listAdConfig, 7, this.hideForPosition)
            }
        } else if (articleList != null && articleList.isEmpty()) {
            Timber.d("List type: Update for empty")
            updateArticleListView(cosmos, articleListView, articleList, NetUtils.isOnline(activity), !isBookmarks, listAdConfig, 7, this.hideForPosition)
            makeInterscrollerVisible(false)
        }
    }

    /**
     * Uses the updateArticleListView overload that takes a message string, together with the
     * current online state.
     */
    fun showError(cosmos: Cosmos,errorMsg: String) {
        updateArticleListView(cosmos, articleListView, errorMsg, NetUtils.isOnline(activity))
    }

    /**
     * Hands the interscroller slot index to the SDK's updateArticleListViewForEmptyInterScroller.
     */
    fun updateListToCollapseInterScroller(cosmos: Cosmos, hideForPosition: Int) {
        updateArticleListViewForEmptyInterScroller(cosmos, articleListView, hideForPosition)
    }

    /**
     * as? yields null for a missing adapter or one of another type, and that case returns an empty
     * list, so callers never receive null.
     */
    val articles: List<CosmosArticleSummary> get() {
        return (articleListView.adapter as? ArticleSummaryAdapter)?.getArticles() ?: listOf()
    }

    /**
     * The bookmarks flag is added only when true, so the pager finds it absent otherwise; the
     * result returns to the fragment under REQUEST_CODE, and nothing starts without a support
     * fragment.
     */
    fun gotoArticle(params: Bundle, isBookmarks: Boolean) {
        val intent = Intent(activity, ArticlePagerActivity::class.java)
        if (isBookmarks) intent.putExtra(BookmarksFragment.IS_BOOKMARKS, isBookmarks)
        intent.putExtras(params)

        fragmentWrapper?.support?.startActivityForResult(intent, ArticlePagerActivity.REQUEST_CODE)
    }

    override fun onDestroy() {
        // Detaching the layout manager and adapter lets the RecyclerView let go of its children
        // and adapter before the view is torn down; the ad is destroyed even if setup never ran.
        if (::articleListView.isInitialized) {
            articleListView.clearOnScrollListeners()
            articleListView.layoutManager = null
            articleListView.adapter = null
        }
        nativeAd?.destroy()
        super.onDestroy()
    }

    /**
     * Looks the view up again instead of using the lazy refreshLayout; both resolve the same id.
     */
    fun hideRefreshLoading() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).isRefreshing = false
    }

    fun setRefreshEnabled(isEnabled: Boolean) {
        rootView.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).isEnabled = isEnabled
    }

    /**
     * Assumes pages of 20 articles: 45 articles give 2 and 19 give 0, because integer division
     * drops a partial page.
     */
    val previousPageFromNumArticles: Int get() {
        val totalNumArticles = articles.size

        return totalNumArticles / 20
    }

    /**
     * Inflates ad_unified without a parent, fills its image and replaces whatever the
     * interscroller container held; it leaves the container's visibility unchanged.
     */
    fun displayNativeAd(ad: NativeCustomTemplateAd) {

        val inflater = rootView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adView: View = inflater.inflate(R.layout.ad_unified, null)

        val mainImageView: ImageView? = adView.findViewById(R.id.mainImage)

        // Prefers the MainImage asset and falls back to Image when MainImage is absent; if neither
        // has a drawable, the view keeps the image from its layout.
        val imageType = when {
            ad.getImage("MainImage") == null -> "Image"
            else -> "MainImage"
        }
        val image = ad.getImage(imageType)
        val imageDrawable = image?.drawable
        if (imageDrawable != null && mainImageView != null) {
            mainImageView.setImageDrawable(imageDrawable)
        }

        interscrollerContainer?.removeAllViews()
        interscrollerContainer?.addView(adView)
    }

    fun makeInterscrollerVisible(setVisible:Boolean){
        interscrollerContainer?.visibility = when (setVisible) {
            true -> View.VISIBLE
            else -> View.GONE
        }
        // Hiding also empties the container, so showing the ad again needs displayNativeAd to add
        // the ad view back.
        if(!setVisible){
            interscrollerContainer?.removeAllViews()
        }
    }
}
