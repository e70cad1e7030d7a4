/*
 * Exposes the SDK's views and fragments to the app as thin wrappers. Each function obtains a PubUi
 * through getUi(), which constructs a new PubUi from this Cosmos's uiConfig and getCore() on every
 * call, and then hands its arguments on; no state is kept in this file. Views come in get/update
 * pairs: a get function creates the RecyclerView, and the matching update function later fills
 * that same View with data or an error. Many arguments are passed to PubUi parameters with
 * different names. What a value does is therefore fixed by the pairing in each call, not by its
 * name here, so change both ends together.
 */
package com.galravan.sdk.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.core.model.CosmosCommentsMeta
import com.galravan.sdk.core.model.CosmosHuaweiAdConfig
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.client.PubUi
import com.galravan.sdk.ui.fragment.SettingsFragment
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.model.CosmosSettingsConfig
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.SectionEmptyStateGroup
import com.galravan.sdk.ui.model.SectionExpandableGroup
import com.galravan.sdk.ui.model.SectionHeaderGroup
import com.galravan.sdk.ui.utils.ArticleWidgetUtils
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.gms.ads.AdSize

// The app's entry points to the SDK views, each handing on to PubUi in the app's call forms.

/** The UI of this Cosmos: its UI config over its core. */
fun Cosmos.getUi(): PubUi = PubUi(uiConfig, getCore())

/** The view of one article; updateArticleView fills it. */
fun Cosmos.getArticleView(
    articleType: ArticleType,
    onArticleClickListener: OnClickListener<CosmosArticleStub>,
    addRoadBlockView: (ArticleWidgetUtils.RoadblockType, ViewGroup) -> Unit,
    offlineClickListener: OnClickListener<Boolean>,
    activity: AppCompatActivity,
    emptyStateNoConnectionMsg: String?,
    emptyStateNoConnectionLogoDrawable: Int?,
    tintEmptyStateIcon: Boolean,
    staticMapApiKey: String?,
    onToolbarCollapse: (() -> Unit)?,
    articleHeaderHolderLayoutMap: Map<String, Int>? = null,
    articleRelatedCardTypeMap: Map<String, Int>? = null,
    videoThumbnailPlaceholderImageRes: Int? = null,
    adUnitId: String? = null,
    enableDfp: Boolean,
    bylineWithTemplatePrefix: String? = null,
    byLineLinkSource: OnClickListener<CosmosAuthor>? = null,
    enableNotificationHandling: Boolean,
    exoPlayer: ExoPlayer,
    customWidgetLayoutMap: Map<String, Int>? = null,
    customHeaderLayoutMap: Map<String, Int>? = null,
    customRelatedLayoutMap: Map<String, Int>? = null,
    adLanguageCode: String? = null,
    huaweiAdConfig: CosmosHuaweiAdConfig? = null,
    scrollToCommentSection: Boolean,
    dateFormat: String? = null,
    removePubsFromRelatedWidgets: List<String>? = null,
    enforceUniqueAdIdInSession: Boolean,
    enforceUniquePublisherAdId: Boolean
): RecyclerView = getUi().getArticleView(
    articleType, null, onArticleClickListener, addRoadBlockView, offlineClickListener, activity,
    emptyStateNoConnectionMsg, emptyStateNoConnectionLogoDrawable, tintEmptyStateIcon,
    staticMapApiKey, onToolbarCollapse,
    publicationToHeaderLayoutResource = customHeaderLayoutMap ?: articleHeaderHolderLayoutMap,
    publicationToRelatedArticleLayoutResource = articleRelatedCardTypeMap,
    articleSummaryImagePlaceHolderRes = videoThumbnailPlaceholderImageRes,
    adUnitId = adUnitId,
    authorPrefix = enableDfp,
    authorPrefixText = bylineWithTemplatePrefix,
    onAuthorClickListener = byLineLinkSource,
    isArticleDefaultDisplay = enableNotificationHandling,
    exoPlayer = exoPlayer,
    articleListBigLayoutResource = customWidgetLayoutMap,
    articleListSmallLayoutResource = customRelatedLayoutMap,
    dateLanguage = adLanguageCode,
    huaweiAdConfig = huaweiAdConfig,
    hasBigSummaryCaptionView = scrollToCommentSection,
    dateFormatString = dateFormat,
    removePubsFromRelatedWidgets = removePubsFromRelatedWidgets,
    showUpdatedTime = enforceUniqueAdIdInSession,
    showCustomNoInternet = enforceUniquePublisherAdId
)

/** The view of an article that is one of a list (shown as "Article n of m"). */
fun Cosmos.getArticleViewForList(
    articleType: ArticleType,
    listInfo: CosmosArticleListInfo,
    onArticleClickListener: OnClickListener<CosmosArticleStub>,
    addRoadBlockView: (ArticleWidgetUtils.RoadblockType, ViewGroup) -> Unit,
    offlineClickListener: OnClickListener<Boolean>,
    activity: AppCompatActivity,
    emptyStateNoConnectionMsg: String?,
    emptyStateNoConnectionLogoDrawable: Int?,
    tintEmptyStateIcon: Boolean,
    staticMapApiKey: String?,
    onToolbarCollapse: (() -> Unit)?,
    articleHeaderHolderLayoutMap: Map<String, Int>? = null,
    articleRelatedCardTypeMap: Map<String, Int>? = null,
    videoThumbnailPlaceholderImageRes: Int? = null,
    adUnitId: String? = null,
    enableDfp: Boolean,
    bylineWithTemplatePrefix: String? = null,
    byLineLinkSource: OnClickListener<CosmosAuthor>? = null,
    enableNotificationHandling: Boolean,
    exoPlayer: ExoPlayer,
    adLanguageCode: String? = null,
    huaweiAdConfig: CosmosHuaweiAdConfig? = null,
    scrollToCommentSection: Boolean,
    dateFormat: String? = null,
    removePubsFromRelatedWidgets: List<String>? = null,
    enforceUniqueAdIdInSession: Boolean,
    enforceUniquePublisherAdId: Boolean
): RecyclerView = getUi().getArticleView(
    articleType, listInfo, onArticleClickListener, addRoadBlockView, offlineClickListener,
    activity, emptyStateNoConnectionMsg, emptyStateNoConnectionLogoDrawable, tintEmptyStateIcon,
    staticMapApiKey, onToolbarCollapse,
    publicationToHeaderLayoutResource = articleHeaderHolderLayoutMap,
    publicationToRelatedArticleLayoutResource = articleRelatedCardTypeMap,
    articleSummaryImagePlaceHolderRes = videoThumbnailPlaceholderImageRes,
    adUnitId = adUnitId,
    authorPrefix = enableDfp,
    authorPrefixText = bylineWithTemplatePrefix,
    onAuthorClickListener = byLineLinkSource,
    isArticleDefaultDisplay = enableNotificationHandling,
    exoPlayer = exoPlayer,
    articleListSmallLayoutResource = articleRelatedCardTypeMap,
    dateLanguage = adLanguageCode,
    huaweiAdConfig = huaweiAdConfig,
    hasBigSummaryCaptionView = scrollToCommentSection,
    dateFormatString = dateFormat,
    removePubsFromRelatedWidgets = removePubsFromRelatedWidgets,
    showUpdatedTime = enforceUniqueAdIdInSession,
    showCustomNoInternet = enforceUniquePublisherAdId
)

/**
 * Fills a view made by getArticleView or getArticleViewForList. Those two differ in what they hand
 * on. getArticleView passes null list info and uses customHeaderLayoutMap when it is not null,
 * else articleHeaderHolderLayoutMap; for example, a null custom map and an article map of {pub to
 * 5} hand on {pub to 5}. getArticleViewForList passes its listInfo and sends
 * articleRelatedCardTypeMap to two PubUi parameters. Because getUi() builds a new PubUi here, any
 * state the update needs must come from articleView or the core, not from the PubUi that built the
 * view.
 */
fun Cosmos.updateArticleView(
    articleView: View,
    article: CosmosArticle?,
    isOnline: Boolean,
    enableAds: Boolean,
    m3u8File: String?
) = getUi().updateArticleView(articleView, article, isOnline, enableAds, m3u8File)

/**
 * The error form of the call above. Instead of an article it passes an optional error message and
 * the online flag to the same view, and Kotlin picks this overload by its three arguments.
 */
fun Cosmos.updateArticleView(articleView: View, errorMessage: String?, isOnline: Boolean) =
    getUi().updateArticleView(articleView, errorMessage, isOnline)

/** The sections list; updateSectionsListView fills it. */
fun getSectionsListView(
    cosmos: Cosmos,
    sectionsList: List<CosmosSection>,
    context: Activity,
    theme: CosmosUiConfig,
    onClickListener: OnClickListener<CosmosSection>,
    onSubClickListener: OnClickListener<Pair<String, CosmosSection>>,
    emptyTitle: String,
    emptyMsg: String,
    placeholderImage: Int,
    headerText: String,
    isPremium: Boolean,
    itemDecorationDrawableId: Int,
    layoutId: Int?
): RecyclerView = cosmos.getUi().getSectionsListView(
    sectionsList.map { SectionExpandableGroup(it) }, context, theme, onClickListener,
    onSubClickListener, emptyTitle, emptyMsg, placeholderImage, headerText, isPremium,
    itemDecorationDrawableId, layoutId
)

/**
 * Refills a list made by getSectionsListView. getSectionsListView wraps each section in a
 * SectionExpandableGroup in list order, so an empty list gives an empty group list. This function
 * instead passes sectionsList as is (nullable and unwrapped), together with hasSections and
 * ready-made header and empty-state models. Its positional arguments are reordered for PubUi and
 * the rest go by name, so a new parameter must be placed at the matching position on both sides.
 */
fun updateSectionsListView(
    cosmos: Cosmos,
    listView: View,
    context: Activity,
    theme: CosmosUiConfig,
    onClickListener: OnClickListener<CosmosSection>,
    onSubClickListener: OnClickListener<Pair<String, CosmosSection>>,
    headerText: String,
    emptyMsg: String,
    placeholderImage: Int,
    itemDecorationDrawableId: Int,
    isPremium: Boolean,
    updateItemCount: Boolean,
    layoutId: Int?,
    emptyStateTitle: String,
    sectionsList: List<CosmosSection>?,
    hasSections: Boolean,
    headerModel: SectionHeaderGroup,
    emptyStateModel: SectionEmptyStateGroup
) = cosmos.getUi().updateSectionsListView(
    listView, context, sectionsList, hasSections, headerModel, emptyStateModel,
    itemDecorationDrawableId, onClickListener, onSubClickListener, theme,
    emptySectionsTitle = headerText,
    emptySectionsMsg = emptyMsg,
    emptySectionIcon = placeholderImage,
    emptyStateNoInternetMsg = emptyStateTitle,
    tintEmptyStateIcon = isPremium,
    showCustomNoInternet = updateItemCount,
    layoutRes = layoutId
)

/** The article list; updateArticleListView fills it. */
fun getArticleListView(
    cosmos: Cosmos,
    articleClickListener: OnClickListener<CosmosArticleSummary>,
    interScrollerClickListener: OnClickListener<Boolean>?,
    interScrollerImpressionListener: OnClickListener<Boolean>?,
    bigFirstArticle: Boolean,
    headerTitle: String?,
    headerBackgroundColour: Int,
    headerTextColour: Int,
    emptyStateTitle: String,
    emptyStateMessage: String,
    emptyStateIcon: Int?,
    emptyStateNoInternetMsg: String?,
    tintEmptyStateIcon: Boolean,
    activity: Activity,
    getTreatment: ((CosmosArticleSummary) -> Int?)?,
    getArticleSummaryBackground: ((CosmosArticleSummary) -> Boolean)?,
    smallLayoutMap: Map<String, Int>?,
    bigLayoutMap: Map<String, Int>?,
    numArticlesToAutoHeader: Int?,
    loadVpWifiOnly: Boolean,
    vpPlaceholderRef: Int?,
    preRollTag: String?,
    feedId: String?,
    feedKey: String?,
    onAuthorClickListener: OnClickListener<CosmosAuthor>?,
    enableFreelabel: Boolean,
    adSizeMap: List<Pair<String, List<AdSize>>>,
    huaweiAdConfig: CosmosHuaweiAdConfig?,
    hasBigSummaryCaptionView: Boolean,
    showUpdatedTime: Boolean,
    showCustomNoInternet: Boolean
): RecyclerView = cosmos.getUi().getArticleListView(
    articleClickListener, interScrollerClickListener, interScrollerImpressionListener,
    bigFirstArticle, headerTitle, headerBackgroundColour, headerTextColour, emptyStateTitle,
    emptyStateMessage, emptyStateIcon, emptyStateNoInternetMsg, tintEmptyStateIcon, activity,
    getTreatment, getArticleSummaryBackground,
    publisherToSmallSummaryLayoutResource = smallLayoutMap,
    publisherToBigLayoutLayoutResource = bigLayoutMap,
    everyNthArticleToBeFeaturedArticle = numArticlesToAutoHeader,
    onlyShowSmallArticleView = loadVpWifiOnly,
    articleSummaryImagePlaceHolderRes = vpPlaceholderRef,
    adUnitId = preRollTag,
    linkUrlPrefix = feedId,
    linkPackageName = feedKey,
    onAuthorClickListener = onAuthorClickListener,
    enableFreelabel = enableFreelabel,
    adSizeMap = adSizeMap,
    huaweiAdConfig = huaweiAdConfig,
    hasBigSummaryCaptionView = hasBigSummaryCaptionView,
    showUpdatedTime = showUpdatedTime,
    showCustomNoInternet = showCustomNoInternet
)

/**
 * Adds articles after the existing entries of a view made by getArticleListView; the list is
 * handed on unchanged.
 */
fun appendArticleListView(cosmos: Cosmos, view: View, articles: List<CosmosArticleSummary>) =
    cosmos.getUi().appendArticleListView(view, articles)

/**
 * Adds articles before the existing entries of a view made by getArticleListView; the list is
 * handed on unchanged.
 */
fun prependArticleListView(cosmos: Cosmos, view: View, articles: List<CosmosArticleSummary>) =
    cosmos.getUi().prependArticleListView(view, articles)

/**
 * Fills a view made by getArticleListView with articleList and the ad settings for this pass;
 * summaries whose adConfig is set are ad rows rather than articles. enableAds may be null and is
 * handed on as is. hideForPosition is optional and defaults to null, while
 * updateArticleListViewForEmptyInterScroller below requires a position.
 */
fun updateArticleListView(
    cosmos: Cosmos,
    view: View,
    articleList: List<CosmosArticleSummary>,
    isOnline: Boolean,
    enableAds: Boolean?,
    listAdConfig: List<CosmosAdTypeConfig>,
    bigArticlePositionMultiple: Int,
    hideForPosition: Int? = null
) = cosmos.getUi().updateArticleListView(
    view, articleList, isOnline, enableAds, listAdConfig, bigArticlePositionMultiple,
    hideForPosition
)

/**
 * The error form for the article list: it passes an optional message and the online flag instead
 * of articles.
 */
fun updateArticleListView(cosmos: Cosmos, view: View, errorMessage: String?, isOnline: Boolean) =
    cosmos.getUi().updateArticleListView(view, errorMessage, isOnline)

/**
 * Hands a required position and the list view to PubUi's empty inter-scroller update; the view is
 * expected to come from getArticleListView.
 */
fun updateArticleListViewForEmptyInterScroller(cosmos: Cosmos, view: View, hideForPosition: Int) =
    cosmos.getUi().updateArticleListViewForEmptyInterScroller(view, hideForPosition)

/**
 * Builds the comments fragment from a CosmosCommentsMeta. That object must carry publication name,
 * article URL, slug and Disqus key, while commentAuth may be null.
 */
fun createCommentsFragment(cosmos: Cosmos, commentsMeta: CosmosCommentsMeta): Fragment =
    cosmos.getUi().createCommentsFragment(commentsMeta)

/**
 * Always passes false as the fourth PubUi argument, so that value cannot be set through this entry
 * point.
 */
fun Cosmos.getSettingsFragment(
    isLoggedIn: Boolean,
    settingsConfig: CosmosSettingsConfig,
    theme: CosmosUiConfig
): SettingsFragment = getUi().getSettingsFragment(isLoggedIn, settingsConfig, theme, false)
