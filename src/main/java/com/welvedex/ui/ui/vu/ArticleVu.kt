/*
 * Hosts an article screen inside an MVP view by embedding the RecyclerView that the Cosmos SDK
 * builds, then feeding it articles or error messages. setup must run first: it either reuses a
 * list from the layout or builds one through the SDK and attaches it, and later calls read that
 * stored list. User actions surface through the SDK callbacks: article taps, plus premium, login
 * and register taps on roadblock views. Each is pushed onto a private PublishSubject and exposed
 * read-only for a presenter to subscribe to. onDestroy frees the adapter's ad and video views and
 * the shared ExoPlayer.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvedex.ui.R
import com.welvedex.ui.data.model.NullableWrapper
import com.welvedex.ui.ui.activity.ArticlePagerActivity
import com.welvedex.ui.ui.activity.ArticlePresenterActivity
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.LoginActivity
import com.welvedex.ui.ui.activity.RegisterActivity
import com.welvedex.ui.utils.ArticleListUtils
import com.welvedex.ui.utils.AppUtils
import com.welvedex.ui.utils.AuthUtils
import com.welvedex.ui.utils.NetUtils
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.isLoggedIn
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.ui.getArticleView
import com.galravan.sdk.ui.getArticleViewForList
import com.galravan.sdk.ui.updateArticleView
import com.galravan.sdk.ui.adapter.ArticleAdapter
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.utils.ArticleWidgetUtils
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.material.appbar.AppBarLayout
import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ArticleVu(
    inflater: LayoutInflater,
    activity: Activity,
    fragmentWrapper: FragmentWrapper?,
    parentView: ViewGroup?
) : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    /**
     * Makes setup idempotent: once true, later setup calls skip building or locating the list and
     * only re-disable pull-to-refresh.
     */
    private var setupComplete = false

    override val rootViewLayoutId: Int
        get() = R.layout.vu_sdk_content

    private val articleSelectPublisher by lazy { PublishSubject.create<CosmosArticleStub>() }
    /**
     * Borrowed from the hosting activity only when it is an ArticlePresenterActivity that is not
     * an ArticlePagerActivity; otherwise null. Being lazy, the check runs once on first access.
     */
    val articlePresentedPublisher: PublishSubject<NullableWrapper<CosmosArticleSummary>>? by lazy {
        if (activity is ArticlePresenterActivity && activity !is ArticlePagerActivity) {
            activity.articlePresentedPublisher
        } else null
    }
    /**
     * Carries true for a login request and false for a register request, which matches the
     * requestLogin flag of gotoAuth.
     */
    private val authRequestPublisher by lazy { PublishSubject.create<Boolean>() }
    private val premiumRequestPublisher by lazy { PublishSubject.create<Boolean>() }

    /**
     * lateinit, so showArticle, showError, clearFocus and showCurrentArticleWithNoWidgets throw
     * UninitializedPropertyAccessException if they run before setup.
     */
    private lateinit var articleWidgetsView: RecyclerView
    /**
     * Lazily created and handed to the SDK builders, so one player instance serves every video
     * widget in this list.
     */
    val exoPlayer: ExoPlayer by lazy { ExoPlayerFactory.newSimpleInstance(activity) }

    /**
     * hide() exposes these subjects as plain Observables, so subscribers can listen but cannot
     * emit into them.
     */
    val articleSelectObservable: Observable<CosmosArticleStub>
        get() = articleSelectPublisher.hide()
    val authRequestObservable: Observable<Boolean>
        get() = authRequestPublisher.hide()
    val premiumRequestObservable: Observable<Boolean>
        get() = premiumRequestPublisher.hide()

    /**
     * Builds the article list through the SDK. A non-null listInfo selects getArticleViewForList,
     * and a null one selects getArticleView. Both variants get the same callbacks, empty-state
     * message and logo, video placeholder and ad settings.
     */
    private fun createArticleWidgetsView(cosmos: Cosmos, type: ArticleType?, listInfo: CosmosArticleListInfo?,
                                         customHeaderLayoutMap:Map<String,Int>?, customRelatedLayoutMap:Map<String,Int>?,
                                         adUnitRes: Int, customWidgetLayoutMap:Map<String,Int>?, removePubsFromRelatedWidgets:List<String>?): RecyclerView {
        // A null type falls back to LiveArticle. Because only StaticArticle suppresses adUnitId,
        // the default still loads the ad unit from adUnitRes.
        val articleType = type ?: ArticleType.LiveArticle
        // Decoded on every call from a fixed Base64 literal and passed positionally to both SDK
        // builders.
        val decodedString = String(Base64.decode("QUl6YVN5RG1CSGhZb2F4aGhGLTlfYUNRQ05UdWlGX1ZFMmhnSGNn", Base64.DEFAULT))
        // Null when any link in the resources chain is null; it then fails the UI_MODE_NIGHT_YES
        // test, so the day logo is used.
        val nightModeFlags = rootView.context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        return listInfo?.let {
            cosmos.getArticleViewForList(
                articleType, it, {
                    // Each article the SDK reports as selected is forwarded to
                    // articleSelectObservable subscribers.
                    articleSelectPublisher.onNext(it)
                }, ::genRoadblockView, {

                },
                baseActivity as AppCompatActivity,
                emptyStateNoConnectionMsg = activity.getString(R.string.empty_state_no_internet_msg),
                emptyStateNoConnectionLogoDrawable =
                if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) R.drawable.ic_logo_bd else R.drawable.ic_logo_bd_black_day,
                false,
                decodedString,
                onToolbarCollapse = {
                    expandToolbar()
                },
                videoThumbnailPlaceholderImageRes = R.drawable.ic_video_placeholder,
                adUnitId = if (articleType is ArticleType.StaticArticle) null else activity.resources.getString(
                    adUnitRes),
                enableDfp = true,
                bylineWithTemplatePrefix = "By ",
                byLineLinkSource = null,
                enableNotificationHandling = false,
                exoPlayer = exoPlayer,
                adLanguageCode = activity.resources.getString(R.string.app_language),
                huaweiAdConfig = if(AppUtils.isHuawei()) ArticleListUtils.getHuaweiAdConfig(rootView.context) else null,
                scrollToCommentSection = false,
                dateFormat = activity.resources.getString(com.welvedex.ui.R.string.article_date_format),
                articleHeaderHolderLayoutMap = customHeaderLayoutMap,
                articleRelatedCardTypeMap = customRelatedLayoutMap,
                removePubsFromRelatedWidgets = removePubsFromRelatedWidgets,
                enforceUniqueAdIdInSession = true,
                enforceUniquePublisherAdId = true
            )
        } ?: cosmos.getArticleView(
            articleType, {
                articleSelectPublisher.onNext(it)
            }, ::genRoadblockView, {

            },
            baseActivity as AppCompatActivity,
            emptyStateNoConnectionMsg = activity.getString(R.string.empty_state_no_internet_msg),
            emptyStateNoConnectionLogoDrawable =
            if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) R.drawable.ic_logo_bd else R.drawable.ic_logo_bd_black_day,
            false,
            decodedString,
            onToolbarCollapse = {
                expandToolbar()
            },
            customHeaderLayoutMap,
            customRelatedLayoutMap,
            videoThumbnailPlaceholderImageRes = R.drawable.ic_video_placeholder,
            adUnitId = if (articleType is ArticleType.StaticArticle) null else activity.resources.getString(
                adUnitRes),
            enableDfp = true,
            bylineWithTemplatePrefix = "By ",
            byLineLinkSource = null,
            enableNotificationHandling = false,
            exoPlayer = exoPlayer,
            customWidgetLayoutMap = customWidgetLayoutMap,
            customHeaderLayoutMap = null,
            customRelatedLayoutMap = customRelatedLayoutMap,
            huaweiAdConfig = if(AppUtils.isHuawei()) ArticleListUtils.getHuaweiAdConfig(rootView.context) else null,
            scrollToCommentSection = false,
            dateFormat = activity.resources.getString(com.welvedex.ui.R.string.article_date_format),
            removePubsFromRelatedWidgets = removePubsFromRelatedWidgets,
            enforceUniqueAdIdInSession = true,
            enforceUniquePublisherAdId = true
        )
    }

    /**
     * The first call either adopts an article_component_list RecyclerView already in the inflated
     * layout or builds one through the SDK and adds it to sdk_container. Later calls ignore their
     * arguments.
     */
    fun setup(cosmos: Cosmos, articleType: ArticleType?, listInfo: CosmosArticleListInfo?,
              articleHeaderHolderLayoutMap:Map<String,Int>?, relatedArticleLayoutMap:Map<String,Int>?,
              adUnitIdRes: Int, articleListWidgetMap:Map<String,Int>?, removePubsFromRelatedWidgets:List<String>?) {
        if (!setupComplete) {
            val articleWidgetsView = rootView.findViewById<RecyclerView>(R.id.article_component_list)
            // True only when findViewById returned a non-null view.
            if (articleWidgetsView?.let { true } ?: false) {
                this.articleWidgetsView = articleWidgetsView
            } else {
                this.articleWidgetsView =
                    createArticleWidgetsView(cosmos, articleType, listInfo, articleHeaderHolderLayoutMap, relatedArticleLayoutMap, adUnitIdRes, articleListWidgetMap, removePubsFromRelatedWidgets).also {
                        val container: FrameLayout = rootView.findViewById(R.id.sdk_container)
                        container.addView(it)
                    }
            }
            setupComplete = true
        }
        // Runs on every call, not only the first, so the layout must contain pull_to_refresh.
        disablePullToRefresh()
    }

    fun showArticle(cosmos: Cosmos, article: CosmosArticle?, m3u8File:String? = null) {
        if(!guaranteeUiIsActive()) {
            return
        }
        // When article is null, a null content_type is passed together with the current login
        // state.
        val roadBlockedArticle = ArticleWidgetUtils.isRoadBlockedArticle(cosmos.isLoggedIn(), article?.content_type)
        // Ads stay off for advert placeholder articles and roadblocked articles
        val pubsEnabled = !article?.slug.equals("00-00-00_advert_article") && !roadBlockedArticle
        // For a null article, the null-safe equals on slug returns false, so ads stay on unless
        // the article is roadblocked. The current connectivity is also passed so the SDK can
        // choose its offline empty state.
        cosmos.updateArticleView(articleWidgetsView, article, NetUtils.isOnline(rootView.context), pubsEnabled, m3u8File)
    }

    fun showError(cosmos: Cosmos, errorMsg: String) {
        if(!guaranteeUiIsActive()) {
            return
        }
        // Renders the error message into the same list that showArticle uses, together with the
        // current connectivity.
        cosmos.updateArticleView(articleWidgetsView, errorMsg, NetUtils.isOnline(rootView.context))
    }

    fun gotoArticle(params: Bundle) {
        val gotoArticle = CoreFragmentContainerActivity.gotoArticle(activity)
        // Copies every entry of params into the intent returned by
        // CoreFragmentContainerActivity.gotoArticle before starting it.
        gotoArticle.putExtras(params)
        activity.startActivity(gotoArticle)
    }

    /**
     * Passed to the SDK as the roadblock factory. Because inflate is called with attachToRoot
     * true, it returns parentView itself, so the button lookups below search the whole parent and
     * not just the new layout.
     */
    private fun genRoadblockView(roadblockType: ArticleWidgetUtils.RoadblockType, parentView: ViewGroup) {
        val viewRoot = when (roadblockType) {
            is ArticleWidgetUtils.RoadblockType.PremiumRoadblock -> LayoutInflater.from(activity)
                .inflate(R.layout.widget_roadblock_premium, parentView, true)?.also {
                    val businessdayLogo: ImageView = it.findViewById(R.id.business_day_logo)
                    UiUtils.setBDLogoForNightMode(it.context, businessdayLogo)
                }
            is ArticleWidgetUtils.RoadblockType.AuthPremiumRoadblock -> LayoutInflater.from(activity)
                .inflate(R.layout.widget_roadblock_auth_premium, parentView, true)?.also {
                    val businessdayLogo: ImageView = it.findViewById(R.id.business_day_logo)
                    UiUtils.setBDLogoForNightMode(it.context, businessdayLogo)
                }
            is ArticleWidgetUtils.RoadblockType.AuthRoadblock -> LayoutInflater.from(activity)
                .inflate(R.layout.widget_roadblock_auth, parentView, true)?.also {
                    val businessdayLogo: ImageView = it.findViewById(R.id.business_day_logo)
                    UiUtils.setBDLogoForNightMode(it.context, businessdayLogo)
                }
        }
        // Missing buttons are skipped through the safe calls, so each of the three layouts wires
        // only the buttons it contains.
        viewRoot?.findViewById<View?>(R.id.rb_premium)?.setOnClickListener {
            premiumRequestPublisher.onNext(true)
        }
        viewRoot?.findViewById<View?>(R.id.rb_login)?.setOnClickListener {
            authRequestPublisher.onNext(true)
        }
        viewRoot?.findViewById<View?>(R.id.rb_register)?.setOnClickListener {
            authRequestPublisher.onNext(false)
        }
    }

    /**
     * Re-renders the adapter's current article with an empty widgetsPayload by way of showArticle.
     * It assumes the adapter is an ArticleAdapter, and does nothing when the adapter holds no
     * article.
     */
    fun showCurrentArticleWithNoWidgets(
        cosmos: Cosmos,
        listInfo: CosmosArticleListInfo?,
        ) {
        (articleWidgetsView.adapter as ArticleAdapter).article?.let {
            showArticle(cosmos, it.copy(
                widgetsPayload = listOf()
            ), null)
        }
    }

    fun gotoAuth(requestLogin: Boolean, publication:String?) {
        if(!guaranteeUiIsActive()) {
            return
        }
        // The flag picks LoginActivity when true and RegisterActivity when false; publication is
        // forwarded as given.
        AuthUtils.gotoAuth(activity, if(requestLogin) LoginActivity::class.java else RegisterActivity::class.java,
            publication = publication)
    }

    private fun disablePullToRefresh() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).isEnabled = false
    }

    fun clearFocus() {
        if(!guaranteeUiIsActive()) {
            return
        }
        // getChildAt returns null for any index without a child, and the safe call skips those
        // indexes.
        for (i in 0..articleWidgetsView.childCount) {
            articleWidgetsView.getChildAt(i)?.let {
                articleWidgetsView.clearChildFocus(it)
            }
        }
    }

    /**
     * Used as the SDK's onToolbarCollapse callback. It acts only when the grandparent of the root
     * view is a CoordinatorLayout whose first child is an AppBarLayout, and otherwise does
     * nothing.
     */
    private fun expandToolbar() {
        (rootView.parent?.parent as? CoordinatorLayout)?.let { coordinatorLayout->
            (coordinatorLayout.getChildAt(0) as? AppBarLayout)?.let {
                // The second argument, false, expands the bar without animation.
                it.setExpanded(true, false);
            }
        }
    }

    override fun onDestroy() {
        // Guards against destruction before setup assigned the list.
        if(this::articleWidgetsView.isInitialized) {
            val articleAdapter = articleWidgetsView.adapter as ArticleAdapter
            // A null set also passes this check, but the safe-call forEach then does nothing.
            if(articleAdapter.adViewSet?.isNullOrEmpty() != true) {
                articleAdapter.adViewSet?.forEach { it.destroy() }
            }
            if(articleAdapter.youtubeSet?.isNullOrEmpty() != true) {
                articleAdapter.youtubeSet?.forEach { it.release() }
            }
            // Detaching the adapter after the ad and YouTube views have been freed leaves the
            // RecyclerView holding no reference to them.
            articleWidgetsView.adapter = null
        }
        // Released after the adapter cleanup and before the base class finishes its own
        // destruction.
        exoPlayer.release()
        super.onDestroy()
    }
}
