/*
 * Turns one article into a RecyclerView list: a header row plus one row per processed widget, or a
 * single advert row, or one or two empty-state rows. Assigning article filters its widgets and
 * refreshes the whole list. getItemViewType maps each position to one of three kinds of type: a
 * negative special type, an index into WIDGETS, or a per-publication related-article type.
 * onCreateViewHolder turns that type back into a holder. getItemViewType also stores the header's
 * publication in headerViewTypePublication, which onCreateViewHolder reads later, so the two
 * depend on RecyclerView calling them in that order. Binding collects ad and video player views
 * into shared sets and shows or hides offline overlays based on isOnline.
 */
package com.galravan.sdk.ui.adapter

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.core.model.CosmosHuaweiAdConfig
import com.galravan.sdk.core.utils.PubUtils
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.ArticleUtils
import com.galravan.sdk.ui.utils.ArticleWidgetUtils
import com.galravan.sdk.ui.viewholder.AdHolder
import com.galravan.sdk.ui.viewholder.AdHolderInterstitial
import com.galravan.sdk.ui.viewholder.ArticleAccordionHeaderHolder
import com.galravan.sdk.ui.viewholder.ArticleAccordionHolder
import com.galravan.sdk.ui.viewholder.ArticleGalleryHolder
import com.galravan.sdk.ui.viewholder.ArticleGifHolder
import com.galravan.sdk.ui.viewholder.ArticleGoogleMapHolder
import com.galravan.sdk.ui.viewholder.ArticleHeaderHolder
import com.galravan.sdk.ui.viewholder.ArticleHolder
import com.galravan.sdk.ui.viewholder.ArticleHorizontalRuleHolder
import com.galravan.sdk.ui.viewholder.ArticleImageHolder
import com.galravan.sdk.ui.viewholder.ArticleInfoBlockHolder
import com.galravan.sdk.ui.viewholder.ArticleMarketsHolder
import com.galravan.sdk.ui.viewholder.ArticleQuoteHolder
import com.galravan.sdk.ui.viewholder.ArticleStubWidgetHolder
import com.galravan.sdk.ui.viewholder.ArticleSummaryHolder
import com.galravan.sdk.ui.viewholder.ArticleTextHolder
import com.galravan.sdk.ui.viewholder.ArticleTwitterHolder
import com.galravan.sdk.ui.viewholder.ArticleWidgetHolder
import com.galravan.sdk.ui.viewholder.ArticleYoutubeHolder
import com.galravan.sdk.ui.viewholder.BiblioDamHolder
import com.galravan.sdk.ui.viewholder.EmptyStateHolder
import com.galravan.sdk.ui.viewholder.HtmlWidgetHolder
import com.galravan.sdk.ui.viewholder.IssuHolder
import com.galravan.sdk.ui.viewholder.OnlineSensitiveViewHolder
import com.galravan.sdk.ui.viewholder.RoadblockWidgetHolder
import com.galravan.sdk.ui.viewholder.SoundCloudHolder
import com.galravan.sdk.ui.viewholder.TitleWidgetHolder
import com.galravan.sdk.ui.viewholder.WebWrapperHolder
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlin.properties.Delegates
import timber.log.Timber

/**
 * The layout maps keyed by publication id are looked up with the article's or stub's publication
 * id. When an id has no entry, "default" or no resource at all is used. Optional behaviours are
 * nullable or defaulted, so callers pass only what they need.
 */
class ArticleAdapter(
    private val articleType: ArticleType,
    private val onClickListener: OnClickListener<CosmosArticleStub>,
    private val activity: AppCompatActivity,
    private val theme: CosmosUiConfig,
    private val listInfo: CosmosArticleListInfo?,
    private val addRoadBlockView: (String?, ViewGroup) -> Unit,
    private val offlineClickListener: OnClickListener<Boolean>,
    private val emptyStateNoInternetMsg: String? = null,
    private val emptyStateIcon: Int? = null,
    private val tintEmptyStateIcon: Boolean = true,
    private val staticMapApiKey: String?,
    private val endOfArticleBehaviour: (() -> Unit)? = null,
    private val publicationToHeaderLayoutResource: Map<String, Int>? = null,
    private val publicationToRelatedArticleLayoutResource: Map<String, Int>? = null,
    private val articleSummaryImagePlaceHolderRes: Int? = null,
    private val adLayoutResource: Int? = null,
    private val adUnitId: String? = null,
    private val authorPrefix: Boolean,
    private val authorPrefixText: String? = null,
    private val onAuthorClickListener: OnClickListener<CosmosAuthor>? = null,
    private val isArticleDefaultDisplay: Boolean,
    private val exoPlayer: ExoPlayer,
    private val articleListBigLayoutResource: Map<String, Int>? = null,
    private val articleListSmallLayoutResource: Map<String, Int>? = null,
    private val dateLanguage: String?,
    private val huaweiAdConfig: CosmosHuaweiAdConfig? = null,
    private val hasCaptionView: Boolean? = null,
    private val dateFormatString: String?,
    private val datePrefix: String?,
    private val removePubsFromRelatedWidgets: List<String>?,
    private val showUpdatedTime: Boolean,
    private val showCustomNoInternet: Boolean? = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The special view types are negative, so they can never clash with the widget types, which
    // run from 0 to WIDGETS.size - 1.
    companion object {
        private const val TYPE_HEADER = -1
        private const val TYPE_EMPTY_FULL = -2
        private const val TYPE_EMPTY = -3
        private const val TYPE_AD_FULL = -4
        /**
         * A widget's position in this list is its view type, so "banner-1" is 0 and
         * "related_article_widget" is 32 out of 33 entries. Appending keeps the existing types,
         * but inserting or reordering entries shifts every later type.
         */
        val WIDGETS: List<String> by lazy {
            listOf(
                "banner-1",
                "banner-2",
                "banner-3",
                "hr",
                "image",
                "text",
                "gallery",
                "facebook_video",
                "no-access",
                "facebook_post",
                "crossword_html",
                "html",
                "iono",
                "markets",
                "issuu",
                "article_list_big_item",
                "related_header_widget",
                "tweet",
                "jwplayer",
                "youtube",
                "accordion_header",
                "article_list_small_item",
                "soundcloud",
                "quote",
                "bibliodam_video",
                "giphy",
                "infogram",
                "instagram",
                "iframely",
                "accordion_item",
                "google_map",
                "infoblock",
                "related_article_widget"
            )
        }

        /**
         * This is the inverse of WIDGETS, built from the same indices, for example "hr" to 3,
         * "article_list_small_item" to 21 and "related_article_widget" to 32.
         */
        val widgetToViewType: Map<String, Int> by lazy {
            val map = HashMap<String, Int>()
            WIDGETS.forEachIndexed { index, s ->
                map[s] = index
            }
            map
        }

        /**
         * The header sits at POSITION_HEADER_AD instead of POSITION_HEADER when
         * getArticleWithAdDisplayType moves it below a leading image widget.
         */
        private const val POSITION_HEADER_AD = 1
        private const val POSITION_HEADER = 0
        private const val DEFAULT_PUB = "default"
        private const val FIRST_WIDGET = 0

        val LOG_TAG: String by lazy { ArticleAdapter::class.java.simpleName }
        /**
         * The related-article index is offset by a layout resource id. For example, a resource of
         * 100 gives 32 + 100 = 132. For any positive resource the result lies outside 0 until
         * WIDGETS.size, so onCreateViewHolder resolves it through relatedArticleTypeToPublication
         * rather than through WIDGETS.
         */
        fun calcRelatedArticleViewType(resource: Int): Int {
            return widgetToViewType["related_article_widget"] as Int + resource
        }
    }

    // Filled while binding ad holders and the interstitial. The set is nullable, so once it is set
    // to null the adds in onBindViewHolder are silently skipped.
    var adViewSet: MutableSet<PublisherAdView>? = mutableSetOf()

    // Filled while binding YouTube holders. As with adViewSet, setting it to null turns the adds
    // into no-ops.
    var youtubeSet: MutableSet<YouTubePlayerView>? = mutableSetOf()

    //used only for bibliodam widget
    var m3u8File: String? = null

    // every list starts with the view type of the default publication
    private var relatedArticleTypeToPublication =
        mutableMapOf(widgetToViewType["related_article_widget"] as Int to DEFAULT_PUB)

    // In this class the small and big list maps only ever hold their default entry. Lookups by
    // types 21 and 15 therefore always give "default", and the layout comes from the "default" key
    // of the matching resource map.
    private var smallArticleListTypeToPublication =
        mutableMapOf(widgetToViewType["article_list_small_item"] as Int to DEFAULT_PUB)
    private var bigArticleListTypeToPublication =
        mutableMapOf(widgetToViewType["article_list_big_item"] as Int to DEFAULT_PUB)

    // Replaced only by the article observer, which resets it to an empty list when the article is
    // null.
    private var widgets: List<ProcessedWidget<*>> = listOf()

    // Written by getItemViewType and getDisplayType when they return TYPE_HEADER, and read by
    // onCreateViewHolder to pick the header layout. Its value is the one from the most recent
    // header type lookup.
    private var headerViewTypePublication: String = DEFAULT_PUB

    // Stays false until errorMessage is assigned, even if it is assigned null. Only that setter
    // changes it, and it never returns to false, so no empty state can show before the first
    // assignment.
    var hasValidData = false
        private set

    //set in the setter after updating the member errorMessage
    var errorMessage: String? = null
        set(nuErrorMessage) {
            field = nuErrorMessage
            hasValidData = true
        }

    // True only when the article's slug equals ArticleUtils.ADVERT_ARTICLE_SLUG. It then overrides
    // every other case in getItemCount and getItemViewType.
    val isAdvertArticle: Boolean
        get() = article?.slug.equals(ArticleUtils.ADVERT_ARTICLE_SLUG)

    // && binds tighter than ||. So the result is true when data is valid and either there is no
    // article, or the article is incomplete and also either offline or carrying a non-empty error.
    // An incomplete article that is online with no error shows its widgets.
    val hasEmptyState
        get() = hasValidData && (article == null || !PubUtils.isArticleComplete(article!!) &&
                (!isOnline || !errorMessage.isNullOrEmpty()))

    // Processes the article's widgets and drops related-article widgets whose publication id is
    // listed in removePubsFromRelatedWidgets. A null article yields an empty list.
    private fun getFilteredArticleWidgets(
        nuArticle: CosmosArticle?,
        removePubsFromRelatedWidgets: List<String>?
    ): List<ProcessedWidget<*>> {
        // A theme with no largeArticleListItemPosition passes -1. The result is copied into a
        // mutable list so the loop below can remove entries in place.
        val widgetList = ArticleWidgetUtils.filterAndProcessWidgetList(
            nuArticle?.widgets ?: emptyList(),
            supportedServerTypes = ArticleWidgetUtils.supportedServerTypes,
            processMap = ArticleWidgetUtils.processMap,
            theme.largeArticleListItemPosition ?: -1
        ).toMutableList()

        //remove pubs that are present in the removePubsFromRelatedWidgets list
        if (!removePubsFromRelatedWidgets.isNullOrEmpty()) {
            // Removing through the iterator deletes entries while looping, without a concurrent
            // modification error.
            val iterator = widgetList.iterator()
            while (iterator.hasNext()) {
                val widget = iterator.next()

                if (widget.type == "related_article_widget") {
                    // Related-article widgets are cast directly to CosmosArticleStub, so their
                    // processed data must be a stub or this throws.
                    val data = (widget.processedData as CosmosArticleStub)
                    val pub = data.publication

                    // A stub without a publication has a null id, is not found in the list, and is
                    // kept.
                    if (removePubsFromRelatedWidgets.contains(pub?.id)) {
                        iterator.remove()
                    }
                }
            }

        }

        return widgetList
    }


    // Volatile, so a write from another thread is visible when binding reads it on the main
    // thread.
    @Volatile
    var isOnline = true

    // A publication with its own layout resource gets calcRelatedArticleViewType(resource), for
    // example 132 for resource 100. A null publication, a missing map, or an unmapped publication
    // falls back to 32, which onCreateViewHolder handles in its WIDGETS branch.
    private fun getPubRelatedArticleViewType(pub: String?): Int {
        return if (pub != null && publicationToRelatedArticleLayoutResource != null) {
            val layoutResource = publicationToRelatedArticleLayoutResource[pub]
            if (layoutResource != null) calcRelatedArticleViewType(layoutResource) else widgetToViewType["related_article_widget"] as Int
        } else {
            //the returned value from getPubRelatedArticleViewType
            //has to match the key of the viewtype for the newInstance in onCreateViewHolder
            widgetToViewType["related_article_widget"] as Int
        }
    }

    // Only a change by equality recomputes widgets and refreshes the list, so assigning an equal
    // article does nothing. Setting null clears the widgets before the refresh.
    var article: CosmosArticle? by Delegates.observable(null)
    { _, oldArticle, newArticle ->
        if (oldArticle != newArticle) {
            if (newArticle != null) {
                widgets = getFilteredArticleWidgets(newArticle, removePubsFromRelatedWidgets)
            } else {
                widgets = emptyList<ProcessedWidget<*>>()
            }
            notifyDataSetChanged()
        }
    }

    // If two publications share one layout resource, they get the same view type, and the one
    // iterated last owns that key.
    init {
        // each publication specific layout gets its own related article view type
        publicationToRelatedArticleLayoutResource?.forEach { (pub, layoutResource) ->
            relatedArticleTypeToPublication[calcRelatedArticleViewType(layoutResource)] = pub
        }
    }

    /**
     * An advert article shows a single item. An empty state shows the empty view,
     * preceded by the header when an article is present.
     */
    override fun getItemCount(): Int {
        // Advert articles show one interstitial row. An empty state shows one empty row, plus a
        // header at position 0 when an article exists. Otherwise ArticleUtils.getHolderCount
        // decides the count from the article and its widgets.
        return if (isAdvertArticle) {
            1
        } else if (hasEmptyState) {
            1 + (if (article != null) 1 else 0)

        } else ArticleUtils.getHolderCount(article, widgets)
    }

    // The order of the checks matters. The advert check comes first, then the empty state, then
    // the normal widget layout.
    override fun getItemViewType(position: Int): Int {
        Timber.d("widgets size from itemViewType: ${widgets.size} & hasEmptyState: ${hasEmptyState}")
        return when {
            isAdvertArticle -> TYPE_AD_FULL
            hasEmptyState -> {
                when {
                    // In the empty state a count above 1 only happens when an article is present,
                    // so position 0 is the header and position 1 is the empty view.
                    itemCount > 1 -> {
                        when (position) {
                            POSITION_HEADER -> {
                                Timber.d("publication layout resource: " + publicationToHeaderLayoutResource)
                                // Uses the article's publication id only if the header map
                                // contains it. Otherwise it uses DEFAULT_PUB. For example, an id
                                // missing from a non-empty map still gets DEFAULT_PUB.
                                headerViewTypePublication = article?.publication?.id?.takeUnless {
                                    publicationToHeaderLayoutResource.isNullOrEmpty() ||
                                            !publicationToHeaderLayoutResource.containsKey(it)
                                } ?: run {
                                    Timber.d("Default pub viewtype")
                                    DEFAULT_PUB
                                }
                                Timber.d("Header viewtype")
                                TYPE_HEADER
                            }
                            else -> {
                                Timber.d("Empty viewtype")
                                TYPE_EMPTY
                            }
                        }
                    }
                    else -> {
                        Timber.d("empty full viewtype")
                        // Without an article, the single row is the full empty state, which is
                        // created with a divider.
                        TYPE_EMPTY_FULL
                    }
                }
            }

            else -> {
                when {
                    // In default display the header is always at position 0 and widget i is at
                    // position i + 1.
                    isArticleDefaultDisplay -> {
                        getDisplayType(position, POSITION_HEADER)
                    }
                    else ->
                        // the header may move below a leading image widget
                        getArticleWithAdDisplayType(position)

                }
            }

        }
    }

    // Resolves the view types produced by getItemViewType. Values from 0 until WIDGETS.size are
    // widget types, and everything else is a special type or a per-publication related-article
    // type.
    override fun onCreateViewHolder(parentView: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Timber.d(
            "onCreateViewHolder: WIDGETS = ${WIDGETS},"
                    + " count = ${itemCount}"
                    + " widgets = ${widgets}"
        )
        // Advert articles only ever produce TYPE_AD_FULL, so the advert check here only keeps them
        // out of the widget holders.
        if (viewType in 0 until WIDGETS.size && !isAdvertArticle) {
            // The widget holders receive this id as it is, even when it is null. Only the header
            // falls back to adUnitId.
            val adId = ArticleUtils.getAdUnitId(
                adUnitId,
                article
            )
            Timber.d("article ad unit id: $adId & article subsection: ${article?.subsection}")

            val widgetType = WIDGETS[viewType]
            Timber.d("onCreateViewHolder: widgetType = $widgetType, viewType = $viewType")

            return when (widgetType) {
                "banner-1" -> {
                    // The first banner uses compact units only when the article has a header image
                    // and is not in default display. The other two banners never use them.
                    val useCompactUnits = article?.image_header != null && !isArticleDefaultDisplay
                    val sizes =
                        arrayOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE)
                    AdHolder.newInstance(
                        parentView,
                        theme,
                        adLayoutResource,
                        adId,
                        useCompactUnits,
                        sizes,
                        article?.ad_tag_custom

                    )
                }

                "banner-2" -> {
                    val sizes =
                        arrayOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE)
                    AdHolder.newInstance(
                        parentView,
                        theme,
                        adLayoutResource,
                        adId,
                        false,
                        sizes,
                        article?.ad_tag_custom
                    )
                }

                "banner-3" -> {
                    val sizes =
                        arrayOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE)
                    AdHolder.newInstance(
                        parentView,
                        theme,
                        adLayoutResource,
                        adId,
                        false,
                        sizes,
                        article?.ad_tag_custom

                    )
                }

                "google_map" ->
                    ArticleGoogleMapHolder.newInstance(parentView, staticMapApiKey, theme)

                "related_article_widget" -> {
                    // Only the base type 32 reaches this branch, and it maps to DEFAULT_PUB. The
                    // layout is therefore the "default" entry, or null when there is none.
                    val pub = relatedArticleTypeToPublication[viewType]
                    val layoutResource =
                        publicationToRelatedArticleLayoutResource?.get(pub)
                    ArticleStubWidgetHolder.newInstance(
                        parentView,
                        layoutResource,
                        articleSummaryImagePlaceHolderRes,
                        theme,
                        showUpdatedTime
                    )
                }

                "related_header_widget" -> TitleWidgetHolder.newInstance(parentView, theme)
                "facebook_video" -> {
                    // For a Boolean?, == true and ?: false give the same result, so every web
                    // wrapper gets the same flag.
                    WebWrapperHolder.newInstance(parentView, theme, showCustomNoInternet == true)
                }

                "no-access" -> RoadblockWidgetHolder.newInstance(
                    parentView,
                    article?.content_type,
                    addRoadBlockView,
                    theme
                )

                "crossword_html" -> {
                    HtmlWidgetHolder.newInstance(
                        parentView,
                        theme,
                        false,
                        emptyStateNoInternetMsg,
                        showCustomNoInternet ?: false
                    )
                }

                "youtube" -> ArticleYoutubeHolder.newInstance(
                    parentView, activity.lifecycle, theme,
                )

                "article_list_big_item" ->
                {
                    // The view type here is always 15, so the big list layout is looked up under
                    // "default". Caption views default to shown when hasCaptionView is null.
                    val pub = bigArticleListTypeToPublication[viewType]
                    val layoutResource = articleListBigLayoutResource?.get(pub)
                    ArticleSummaryHolder.newInstance(
                        parentView,
                        true,
                        theme,
                        layoutResource,
                        false,
                        hasCaptionView ?: true,
                        showUpdatedTime
                    )
                }

                "soundcloud" -> SoundCloudHolder.newInstance(parentView, theme)
                "gallery" -> ArticleGalleryHolder.newInstance(parentView, theme)
                "hr" -> ArticleHorizontalRuleHolder.newInstance(
                    parentView,
                    endOfArticleBehaviour,
                    theme
                )

                "html" -> {
                    WebWrapperHolder.newInstance(parentView, theme, showCustomNoInternet == true)
                }

                "iono" -> {
                    WebWrapperHolder.newInstance(
                        parentView, theme, showCustomNoInternet
                            ?: false
                    )
                }

                "text" -> ArticleTextHolder.newInstance(parentView, theme)
                "instagram" -> {
                    WebWrapperHolder.newInstance(
                        parentView, theme, showCustomNoInternet
                            ?: false
                    )
                }

                "giphy" -> ArticleGifHolder.newInstance(parentView, theme)
                "image" -> ArticleImageHolder.newInstance(parentView, theme)
                "issuu" -> IssuHolder.newInstance(parentView, theme)
                "quote" -> ArticleQuoteHolder.newInstance(parentView, theme)
                "tweet" -> ArticleTwitterHolder.newInstance(parentView, theme)
                "accordion_header" -> ArticleAccordionHeaderHolder.newInstance(
                    parentView,
                    theme
                )

                "bibliodam_video" -> BiblioDamHolder.newInstance(
                    parentView, m3u8File, exoPlayer
                )

                "infogram" -> {
                    WebWrapperHolder.newInstance(
                        parentView, theme, showCustomNoInternet
                            ?: false
                    )
                }

                "markets" -> ArticleMarketsHolder.newInstance(parentView, theme)
                "infoblock" -> ArticleInfoBlockHolder.newInstance(parentView, theme)
                "accordion_item" -> ArticleAccordionHolder.newInstance(parentView, theme)
                "jwplayer" -> {
                    WebWrapperHolder.newInstance(
                        parentView,
                        theme,
                        showCustomNoInternet == true
                    )
                }

                "facebook_post" -> {
                    WebWrapperHolder.newInstance(
                        parentView,
                        theme,
                        showCustomNoInternet == true
                    )
                }

                "article_list_small_item" ->
                {
                    val pub = smallArticleListTypeToPublication[viewType]
                    val layoutResource = articleListSmallLayoutResource?.get(pub)
                    ArticleStubWidgetHolder.newInstance(
                        parentView,
                        layoutResource,
                        articleSummaryImagePlaceHolderRes,
                        theme,
                        showUpdatedTime
                    )
                }

                "iframely" -> {
                    WebWrapperHolder.newInstance(parentView, theme, showCustomNoInternet == true)
                }

                else -> throw RuntimeException("Article widgetType $widgetType is not known")
            }
        } else {
            val resources = parentView.resources

            return if (viewType == TYPE_HEADER) {
                val adId = ArticleUtils.getAdUnitId(
                    adUnitId,
                    article
                )
                // Uses the resolved ad id when there is one. Otherwise it uses the configured
                // adUnitId, which may also be null.
                val headerAdId = if (adId != null) {
                    adId
                } else {
                    adUnitId
                }
                Timber.d("adId from articleAdapter: $headerAdId, $adUnitId & article: ${article?.articleSection}")

                // headerViewTypePublication was set by the preceding getItemViewType call for this
                // position. A null map or a missing key gives a null layout resource.
                val layoutResource = publicationToHeaderLayoutResource?.get(headerViewTypePublication)
                val sizes = arrayOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE)
                ArticleHeaderHolder.newInstance(
                    parentView,
                    articleType,
                    theme,
                    layoutResource,
                    authorPrefix,
                    authorPrefixText,
                    headerAdId,
                    isArticleDefaultDisplay,
                    dateLanguage,
                    dateFormatString,
                    datePrefix,
                    showUpdatedTime,
                    *sizes
                )
            } else if (viewType == TYPE_AD_FULL) {
                // An advert article shows one medium-rectangle ad using the configured unit id
                // rather than an article-specific one.
                AdHolderInterstitial.newInstance(
                    parentView,
                    theme,
                    adSize = AdSize.MEDIUM_RECTANGLE,
                    adUnitId = adUnitId
                )
            } else if (viewType == TYPE_EMPTY_FULL) {
                // The two empty states differ only in the divider. The full one, shown alone, has
                // a divider, and the one below a header does not.
                val titleResource = resources.getString(R.string.no_article_title)
                val messageResource = resources.getString(R.string.no_article_msg)
                EmptyStateHolder.newInstance(
                    parentView,
                    label = titleResource,
                    message = messageResource,
                    icon = emptyStateIcon,
                    tintIcon = tintEmptyStateIcon,
                    noInternetMsg = emptyStateNoInternetMsg,
                    showCustomNoInternet = showCustomNoInternet ?: false,
                    showDivider = true,
                    cosmosUiConfig = theme
                )
            } else if (viewType == TYPE_EMPTY) {
                val titleResource = resources.getString(R.string.no_article_title)
                val messageResource = resources.getString(R.string.no_article_msg)
                EmptyStateHolder.newInstance(
                    parentView,
                    label = titleResource,
                    message = messageResource,
                    icon = emptyStateIcon,
                    tintIcon = tintEmptyStateIcon,
                    noInternetMsg = emptyStateNoInternetMsg,
                    showCustomNoInternet = showCustomNoInternet ?: false,
                    showDivider = false,
                    cosmosUiConfig = theme
                )
            } else if (viewType in relatedArticleTypeToPublication.keys) {
                val pub = relatedArticleTypeToPublication[viewType]
                val layoutResource =
                    publicationToRelatedArticleLayoutResource?.get(pub)

                ArticleStubWidgetHolder.newInstance(
                    parentView,
                    layoutResource,
                    articleSummaryImagePlaceHolderRes,
                    theme,
                    showUpdatedTime
                )

            } else {
                // Any type that was neither special, nor a widget index, nor registered in init
                // ends here.
                throw RuntimeException("Article viewType $viewType is not known")
            }

        }

    }


    // The holder's class picks the binding. Widget-based holders find their widget by mapping the
    // adapter position back to an index in widgets.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Timber.d("onBindViewHolder: position = $position, holder = $holder, isOnline = $isOnline")
        when (holder) {
            is ArticleMarketsHolder -> {
                // Markets holders receive null list info instead of listInfo. Because when takes
                // the first match, this branch wins over any later one the holder might also
                // match.
                holder.update(article, null)
            }
            is ArticleHolder -> {
                holder.update(article, listInfo)
                // Both the author text and the optional author image forward the current article's
                // author. Nothing happens when there is no author or no author listener.
                if (holder is ArticleHeaderHolder) {
                    holder.authorView.setOnClickListener {
                        val articleAuthor = article?.author
                        if (articleAuthor != null && onAuthorClickListener != null) {
                            onAuthorClickListener.onClick(articleAuthor)
                        }
                    }
                    holder.authorImageview?.setOnClickListener {
                        val articleAuthor = article?.author
                        if (articleAuthor != null && onAuthorClickListener != null) {
                            onAuthorClickListener.onClick(articleAuthor)

                        }
                    }
                }
            }

            is ArticleWidgetHolder -> {
                // Position 0 maps to widget 0 and every other position p maps to p - 1, matching
                // getDisplayWidgetPosition. With the header at 0, position 3 shows widgets[2].
                val widgetPosition = if (position != POSITION_HEADER) {
                    getWidgetPosition(position)
                } else {
                    position
                }
                val widget = widgets[widgetPosition]
                // Uses meta.html first, then html. It is true only when that markup contains one
                // of two embed hosts, and such widgets skip the offline overlay.
                val isFullScreenHtml =
                    (widget.data?.meta?.html ?: widget.data?.html).takeIf { !it.isNullOrEmpty() }
                        ?.let {
                            it.contains("amuselabs.com") || it.contains("v.24liveblog.com")
                        }
                        ?: false
                holder.update(widget)
                // The click listener is set only when the processed data is a stub, so other stub
                // widgets keep whatever listener they had.
                if (holder is ArticleStubWidgetHolder) {
                    val article = widget.processedData as? CosmosArticleStub
                    if (article != null) {
                        holder.clickView.setOnClickListener {
                            onClickListener.onClick(article)
                        }
                    }
                }

                // Collects each bound ad view. Since this is a set, rebinding the same holder does
                // not add its view twice.
                if (holder is AdHolder) {
                    if (holder.adView != null) {
                        adViewSet?.add(holder.adView!!)
                    }
                }

                if (holder is ArticleYoutubeHolder) {

                    if (holder.youTubePlayerView != null) {
                        youtubeSet?.add(holder.youTubePlayerView!!)
                    }
                }
                // Hides or shows the offline overlay based on isOnline at bind time. A later
                // change to isOnline takes effect only when the item is bound again.
                if (holder is OnlineSensitiveViewHolder) {
                    setViewForNetworkConnection(
                        holder,
                        holder.itemView,
                        position,
                        isFullScreenHtml
                    )
                }

            }
            is EmptyStateHolder -> holder.update(isOnline, errorMessage)
            is AdHolderInterstitial -> {
                // The interstitial's ad view goes into the same set as the widget banners.
                holder.update()
                if (holder.adView != null) {
                    adViewSet?.add(holder.adView!!)
                }
            }
            is BiblioDamHolder -> {
                //position == 0 => HEADER
                val widgetPosition = if (position != POSITION_HEADER) {
                    getWidgetPosition(position)
                } else {
                    position
                }
                val widget = widgets[widgetPosition]
                holder.update(widget)
                if (holder is OnlineSensitiveViewHolder) {
                    setViewForNetworkConnection(holder, holder.itemView, position)
                }
            }

            is ArticleSummaryHolder -> {
                // Big list items are bound from a summary built from the widget's stub, and the
                // stub must be a CosmosArticleStub or the cast throws.
                val widgetPosition = if (position != POSITION_HEADER) {
                    getWidgetPosition(position)
                } else {
                    position
                }
                val widget = widgets[widgetPosition]
                val articleStub = (widget.processedData as CosmosArticleStub)
                val summary = PubUtils.summaryFromStub(articleStub)
                // The adapter position is passed in. The other optional arguments are null, zero
                // or false.
                holder.update(summary, null, null, null, position, null, 0, false)
                holder.clickView.setOnClickListener {
                    onClickListener.onClick(articleStub)
                }

            }
            else -> throw RuntimeException("holder $holder has unknown type")
        }

    }

    // Widget holders get their own recycle hook. Header and summary holders have their ad view
    // detached from its listener, emptied, destroyed and cleared, so a recycled holder does not
    // keep the old ad.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? ArticleWidgetHolder)?.onViewRecycled()
        if (holder is ArticleHeaderHolder) {
            holder.adView?.apply {
                adListener = null
                removeAllViews()
                destroy()
            }
            holder.adView = null
        }
        if (holder is ArticleSummaryHolder) {
            holder.adView?.apply {
                adListener = null
                removeAllViews()
                destroy()
            }
            holder.adView = null
        }

    }
    // Ads are paused while off screen. The pause happens before the superclass call.
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is AdHolder) {
            holder.adView?.pause()
        }
        super.onViewDetachedFromWindow(holder)
    }

    // Ads resume when the view is attached again. The resume happens after the superclass call.
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is AdHolder) {
            holder.adView?.resume()
        }
    }


    // Shows or hides the offline overlay for one widget row, with a retry label built from the
    // widget type. The click goes to offlineClickListener.
    private fun setViewForNetworkConnection(
        holder: OnlineSensitiveViewHolder,
        itemView: View,
        position: Int,
        isFullScreenHtml: Boolean = false
    ) {
        val widgetPosition = if (position != POSITION_HEADER) {
            getWidgetPosition(position)
        } else {
            position
        }
        val type = widgets[widgetPosition].type
        // Underscores become spaces and the first letter is uppercased. For example,
        // "accordion_item" becomes "Accordion item" and is appended after the offline_load string.
        val widgetLabel = type.replace("_", " ").capitalize()
        // for full screen iframe
        // no need to show any overlay even in offline mode
        if (isFullScreenHtml)
            return
        if (isOnline) {
            holder.hideOfflineView(itemView)
        } else {
            holder.showOfflineView(
                itemView,
                activity.resources.getString(R.string.offline_load) +
                        " " + widgetLabel,
                offlineClickListener
            )
        }
    }

    /**
     * handle special case for header (pos = 0) and
     * adjust the index for the widgets
     * => getDisplayWidgetPosition = position if position == POSITION_HEADER
     * => getDisplayWidgetPosition = position-1 if position != POSITION_HEADER
     */

    private fun getDisplayType(position: Int, headerPosition: Int): Int {
        // Besides returning TYPE_HEADER, this records the header publication that
        // onCreateViewHolder will read. It uses the same fallback to DEFAULT_PUB as the
        // empty-state path.
        return if (position == headerPosition) {
            headerViewTypePublication = article?.publication?.id?.takeUnless {
                publicationToHeaderLayoutResource.isNullOrEmpty() ||
                        !publicationToHeaderLayoutResource.containsKey(it)
            } ?: DEFAULT_PUB
            TYPE_HEADER
        } else {
            // With the header moved to position 1, position 0 still maps to widgets[0] and
            // position 2 to widgets[1], so the leading image appears above the header.
            val widgetPosition = getDisplayWidgetPosition(position)
            val type = widgets[widgetPosition].type
            when (type) {

                "related_article_widget" -> {
                    // A related-article stub without a publication yields a null id, which gives
                    // the base type 32.
                    val pub =
                        (widgets[widgetPosition].processedData as CosmosArticleStub)
                            .publication
                            ?.id

                    getPubRelatedArticleViewType(pub)
                }

                "article_list_small_item" -> widgetToViewType[type] as Int

                else -> widgetToViewType[type]
                    ?: throw RuntimeException("Article widget type $type in position $position is not known")
            }
        }
    }

    /**
     * Without a header image, an article that starts with an image widget
     * shows its header at POSITION_HEADER_AD instead of POSITION_HEADER.
     */
    private fun getArticleWithAdDisplayType(
        position: Int
    ): Int {
        // The header moves below the first widget only when there is no header image and
        // widgets[0] is an image. An empty widget list keeps the header at 0.
        return if (article?.image_header == null && widgets.isNotEmpty()) {
            when (widgets[0].type) {
                "image" -> getDisplayType(position, POSITION_HEADER_AD)
                else -> getDisplayType(position, POSITION_HEADER)
            }
        } else {
            getDisplayType(position, POSITION_HEADER)
        }
    }

    // Position 0 is kept as index 0 rather than becoming -1, so a leading widget shown above a
    // moved header is still found.
    private fun getDisplayWidgetPosition(position: Int): Int {
        return if (position != POSITION_HEADER) {
            getWidgetPosition(position)
        } else {
            position
        }
    }

    // Every non-zero position is shifted back by one, because one header row comes before the
    // widget rows.
    private fun getWidgetPosition(position: Int): Int {
        return position - 1
    }

}
