/*
 * Builds the RecyclerView screens of a publication UI (single article, sections, authors list,
 * article summary list and author page) and later pushes new data into the adapters those screens
 * carry. Each builder inflates a layout, gives it a LinearLayoutManager and a newly built adapter,
 * and returns the RecyclerView. The matching update, append and prepend methods take that view
 * back, look the list up by id and cast its adapter to the expected type. They then compare the
 * new data, online flag or error message with what the adapter holds. Only on a difference do they
 * write the adapter fields and fire either a full notifyDataSetChanged or ranged item
 * notifications shifted by the adapter's articlesOffset, so a view must come from the matching
 * builder before it is updated.
 */
package com.galravan.sdk.ui.client

import android.app.Activity
import android.os.Build
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.CosmosCore
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.core.model.CosmosCommentsMeta
import com.galravan.sdk.core.model.CosmosHuaweiAdConfig
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.adapter.ArticleAdapter
import com.galravan.sdk.ui.adapter.ArticleSummaryAdapter
import com.galravan.sdk.ui.adapter.AuthorPageAdapter
import com.galravan.sdk.ui.adapter.AuthorsListAdapter
import com.galravan.sdk.ui.adapter.SectionsAdapter
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.fragment.CommentsFragment
import com.galravan.sdk.ui.fragment.SettingsFragment
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.model.CosmosSettingsConfig
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.SectionEmptyStateGroup
import com.galravan.sdk.ui.model.SectionExpandableGroup
import com.galravan.sdk.ui.model.SectionHeaderGroup
import com.galravan.sdk.ui.utils.ArticleUtils
import com.galravan.sdk.ui.utils.ArticleWidgetUtils
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.gms.ads.AdSize
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import timber.log.Timber

/** UI provider for publications
 */
@Suppress("UNUSED")
class PubUi(val uiConfig: CosmosUiConfig, private val core: CosmosCore) {

    // CODE FOR ARTICLE BELOW
    fun getArticleView(
        articleType: ArticleType,
        listInfo: CosmosArticleListInfo?,
        onArticleClickListener: OnClickListener<CosmosArticleStub>,
        addRoadBlockView: (ArticleWidgetUtils.RoadblockType, ViewGroup) -> Unit,
        offlineClickListener: OnClickListener<Boolean>,
        activity: AppCompatActivity,
        emptyStateNoInternetMsg: String?,
        emptyStateIcon: Int?,
        tintEmptyStateIcon: Boolean,
        staticMapApiKey: String?,
        endOfArticleBehaviour: (() -> Unit)?,
        publicationToHeaderLayoutResource: Map<String, Int>? = null,
        publicationToRelatedArticleLayoutResource: Map<String, Int>? = null,
        articleSummaryImagePlaceHolderRes: Int? = null,
        smallAdLayoutResource: Int? = null,
        adUnitId: String? = null,
        authorPrefix: Boolean,
        authorPrefixText: String? = null,
        onAuthorClickListener: OnClickListener<CosmosAuthor>? = null,
        isArticleDefaultDisplay: Boolean,
        exoPlayer: ExoPlayer,
        articleListBigLayoutResource: Map<String, Int>? = null,
        articleListSmallLayoutResource: Map<String, Int>? = null,
        dateLanguage: String?,
        huaweiAdConfig: CosmosHuaweiAdConfig? = null,
        hasBigSummaryCaptionView: Boolean,
        dateFormatString: String? = null,
        datePrefix: String? = null,
        removePubsFromRelatedWidgets: List<String>? = null,
        showUpdatedTime: Boolean,
        showCustomNoInternet: Boolean
    ): RecyclerView {
        // inflate view
        val articleView = LayoutInflater.from(activity).inflate(R.layout.layout_article, null)
            .apply {
                // The result of inflate is cast straight to RecyclerView, so the layout root
                // itself is the list. Its background takes the background colour from this class's
                // uiConfig before any adapter is attached.
                setBackgroundColor(uiConfig.colorBackground)
            } as RecyclerView
        // attach adapter
        val articleListView: RecyclerView =
            articleView.findViewById(R.id.article_component_list)
        // A plain vertical linear layout manager; unlike the sections list, no divider decoration
        // is added to the article list.
        articleListView.layoutManager = LinearLayoutManager(activity)
        // The adapter receives every styling, layout and listener argument as given. The roadblock
        // lambda built here takes a slug and a container from the adapter, asks ArticleWidgetUtils
        // for the roadblock type using the core's current login state, then hands both to the
        // caller's addRoadBlockView.
        val articleAdapter = ArticleAdapter(
            articleType,
            onArticleClickListener,
            activity,
            uiConfig,
            listInfo,
            { slug, parentView ->
                addRoadBlockView.invoke(
                    ArticleWidgetUtils.getRoadblockType(core.isLoggedIn(), slug),
                    parentView
                )
            },
            offlineClickListener,
            emptyStateNoInternetMsg,
            emptyStateIcon,
            tintEmptyStateIcon,
            staticMapApiKey,
            endOfArticleBehaviour,
            publicationToHeaderLayoutResource,
            publicationToRelatedArticleLayoutResource,
            articleSummaryImagePlaceHolderRes,
            smallAdLayoutResource,
            adUnitId,
            authorPrefix,
            authorPrefixText,
            onAuthorClickListener,
            isArticleDefaultDisplay,
            exoPlayer,
            articleListBigLayoutResource,
            articleListSmallLayoutResource,
            dateLanguage,
            huaweiAdConfig,
            hasBigSummaryCaptionView,
            dateFormatString,
            datePrefix,
            removePubsFromRelatedWidgets,
            showUpdatedTime,
            showCustomNoInternet
        )

        articleListView.adapter = articleAdapter
        // The first notifyDataSetChanged renders whatever state the new adapter starts with. The
        // returned view is what every updateArticleView overload expects to receive back.
        articleAdapter.notifyDataSetChanged()
        return articleView
    }

    /**
     * Pushes a loaded article into the adapter built by getArticleView. The article first goes
     * through ArticleUtils.prepareArticleForUi with the ads flag and whether its slug is the
     * advert slug. The adapter is redrawn when the prepared article differs from the stored one,
     * when the adapter reports no valid data, or when the view comes back online. Going offline
     * only records the flag. Example: the same article with isOnline going from true to false
     * gives no redraw, while false to true gives one full redraw.
     */
    @SuppressWarnings("MagicNumber")
    fun updateArticleView(
        articleView: View,
        article: CosmosArticle?,
        isOnline: Boolean,
        enableAds: Boolean = false,
        m3u8File: String?
    ) {

        // The comparison is case-sensitive because ignoreCase is false. A null article gives a
        // null slug, and the nullable equals then yields false for any non-null advert slug.
        val hasAdvertArticle = article?.slug.equals(
            ArticleUtils.ADVERT_ARTICLE_SLUG,
            false
        )

        // The prepared result, not the raw article, is what gets compared with the adapter's
        // article by equals and stored.
        val newArticle = ArticleUtils.prepareArticleForUi(article, enableAds, hasAdvertArticle)

        // findViewById checks the given view and its children, so both the returned RecyclerView
        // and a parent holding it work, provided the list carries this id.
        val listView: RecyclerView? =
            articleView.findViewById(R.id.article_component_list)
        Timber.d(LOG_TAG, "updateArticleView: listView = $listView")
        // When no list with this id is found, the call does nothing.
        if (listView != null) {
            // The cast expects the ArticleAdapter installed by getArticleView; a different adapter
            // makes it throw.
            val articleAdapter = listView.adapter as ArticleAdapter
            var shouldNotify = false
            // The article and the m3u8 file are written together, so the file is only replaced
            // when the article changes or the adapter holds no valid data.
            if (newArticle != articleAdapter.article || !articleAdapter.hasValidData) {
                articleAdapter.article = newArticle
                articleAdapter.m3u8File = m3u8File
                shouldNotify = true
            }

            // Only the offline-to-online switch forces a redraw so content can show again. The
            // online-to-offline switch is stored silently and takes effect on the next redraw.
            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                if (isOnline) {
                    shouldNotify = true
                }
            }
            // One notifyDataSetChanged covers both the article swap and the reconnect case.
            if (shouldNotify) {
                articleAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleView: ignore update since same")
            }
        }
    }

    /**
     * Error variant for the article view. It records the error message and the online flag, and
     * compares the message with the adapter's current one by equals, so repeating the same
     * message, or null after null, changes nothing. Example: connectivity unchanged plus a new
     * message gives exactly one full redraw.
     */
    fun updateArticleView(
        articleView: View,
        errorMessage: String?,
        isOnline: Boolean
    ) {
        val listView: RecyclerView? =
            articleView.findViewById(R.id.article_component_list)
        Timber.d(LOG_TAG, "updateArticleView: listView = $listView")
        if (listView != null) {
            val articleAdapter = listView.adapter as ArticleAdapter
            var shouldNotify = false
            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                // shouldNotify follows the new flag, so it becomes true here only when the view
                // comes back online; the error check below can still raise it.
                shouldNotify = isOnline
            }
            if (errorMessage != articleAdapter.errorMessage) {
                articleAdapter.errorMessage = errorMessage
                shouldNotify = true
            }
            if (shouldNotify) {
                articleAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleView: ignore update since same")
            }
        }
    }

    /**
     * Connectivity-only variant. A full redraw happens only on the switch from offline to online,
     * and the adapter's article and error message are left as they are.
     */
    fun updateArticleView(articleView: View, isOnline: Boolean) {
        val listView: RecyclerView? =
            articleView.findViewById(R.id.article_component_list)
        Timber.d(LOG_TAG, "updateArticleView: listView = $listView")
        if (listView != null) {
            val articleAdapter = listView.adapter as ArticleAdapter
            var shouldNotify = false
            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                shouldNotify = isOnline
            }
            if (shouldNotify) {
                articleAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleView: ignore update since same")
            }
        }
    }

    // CODE FOR SECTION VIEW BELOW
    fun getSectionsListView(
        expandableSectionGroups: List<ExpandableGroup<out Parcelable>>,
        activity: Activity,
        theme: CosmosUiConfig,
        sectionClickListener: OnClickListener<CosmosSection>,
        subSectionClickListener: OnClickListener<Pair<String, CosmosSection>>,
        emptySectionsTitle: String,
        emptySectionsMsg: String,
        emptySectionIcon: Int,
        emptyStateNoInternetMsg: String,
        tintEmptyStateIcon: Boolean,
        listItemDecor: Int,
        layoutRes: Int?
    ): RecyclerView {
        // Builds the sections list from ready-made expandable groups. The background colour comes
        // from this class's uiConfig, while the theme argument goes to the adapter together with
        // both click listeners and the empty-state texts and icon.
        val sectionView =
            LayoutInflater.from(activity).inflate(R.layout.layout_section_view, null)
                .apply {
                    setBackgroundColor(uiConfig.colorBackground)
                } as RecyclerView
        val sectionsAdapter = SectionsAdapter(
            expandableSectionGroups, theme, sectionClickListener, subSectionClickListener,
            emptySectionsTitle, emptySectionsMsg,
            emptySectionIcon,
            emptyStateNoInternetMsg, tintEmptyStateIcon
        )
        sectionView.adapter = sectionsAdapter
        // getSectionsListLayoutManager also installs the divider drawn from listItemDecor on this
        // same list, so the view passed to it must be this RecyclerView.
        sectionView.layoutManager = getSectionsListLayoutManager(
            activity, sectionView,
            listItemDecor
        )
        sectionsAdapter.notifyDataSetChanged()
        return sectionView
    }

    // CODE FOR AUTHOR SECTION BELOW
    fun getAuthorListView(
        activity: Activity,
        theme: CosmosUiConfig,
        authorClickListener: OnClickListener<CosmosAuthor>,
        emptyAuthorsTitle: String,
        emptyAuthorsMsg: String,
        emptyAuthorsIcon: Int,
        emptyStateNoInternetMsg: String,
        showCustomNoInternet: Boolean
    ): RecyclerView {
        // Builds the authors list with the theme, the click listener and the empty-state texts.
        // Authors are supplied later through updateAuthorsListView, and errors through
        // updateAuthorsListViewForError.
        val authorsListView =
            LayoutInflater.from(activity).inflate(R.layout.layout_authors_list, null)
                .apply {
                    setBackgroundColor(uiConfig.colorBackground)
                } as RecyclerView
        val authorsListAdapter = AuthorsListAdapter(
            theme,
            authorClickListener, emptyAuthorsTitle, emptyAuthorsMsg,
            emptyAuthorsIcon, emptyStateNoInternetMsg, showCustomNoInternet
        )
        authorsListView.adapter = authorsListAdapter
        authorsListView.layoutManager = LinearLayoutManager(activity)
        authorsListAdapter.notifyDataSetChanged()
        return authorsListView
    }

    /**
     * Replaces or extends the authors shown. A null list counts as empty. When the adapter's list
     * is empty and differs from the new one, or no valid data is held yet, the new list replaces
     * it with a full redraw. Otherwise, when the old list is non-empty and differs, the new
     * authors are appended after the old ones as an inserted range. Example: 10 authors held and 5
     * arrive, so the list becomes 15 and an insert of 5 from position 10 is reported.
     */
    fun updateAuthorsListView(
        authorsListView: View,
        nuAuthorsList: List<CosmosAuthor>?
    ) {
        val listView: RecyclerView? =
            authorsListView.findViewById(R.id.authors_list)
        if (listView != null) {
            val listAdapter = listView.adapter as AuthorsListAdapter
            val oldAuthorsList = listAdapter.authorsList
            val newAuthorsList = nuAuthorsList ?: emptyList()
            // hasValidData is only ever set to true here and never cleared, so a later empty reply
            // does not undo it.
            if (!nuAuthorsList.isNullOrEmpty()) {
                listAdapter.hasValidData = true
            }
            var shouldNotify = false
            // An empty adapter list compared with a null reply counts as different, so a null
            // reply before any valid data still stores an empty list and redraws.
            if ((listAdapter.authorsList.isEmpty() && listAdapter.authorsList != nuAuthorsList) ||
                !listAdapter.hasValidData
            ) {
                listAdapter.authorsList = newAuthorsList
                shouldNotify = true
            } else if (oldAuthorsList.isNotEmpty() && oldAuthorsList != newAuthorsList) {
                val startAppendIndex = oldAuthorsList.size
                listAdapter.authorsList = (ArrayList(oldAuthorsList).apply {
                    addAll(newAuthorsList)
                })
                // The inserted range starts at the old size and spans the new page. shouldNotify
                // stays false on this path, so the log line below also runs after an append.
                listAdapter.notifyItemRangeInserted(startAppendIndex, newAuthorsList.size)
            }
            if (shouldNotify) {
                listAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleListView: ignore update since same")
            }
        }
    }

    /**
     * Error variant for the authors list, with the same rules as the other error variants. There
     * is one full redraw on a changed message or on coming back online, and nothing otherwise.
     */
    fun updateAuthorsListViewForError(
        authorsListView: View,
        errorMessage: String?,
        isOnline: Boolean
    ) {
        val listView: RecyclerView? =
            authorsListView.findViewById(R.id.authors_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val listAdapter = listView.adapter as AuthorsListAdapter
            var shouldNotify = false
            if (isOnline != listAdapter.isOnline) {
                listAdapter.isOnline = isOnline
                shouldNotify = isOnline
            }
            if (errorMessage != listAdapter.errorMessage) {
                listAdapter.errorMessage = errorMessage
                shouldNotify = true
            }
            if (shouldNotify) {
                listAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleListView: ignore update since same")
            }
        }
    }

    // CODE FOR SECTIONS LIST VIEW BELOW
    private fun getSectionsListLayoutManager(
        activity: Activity,
        sectionsListView: View,
        listItemDrawableResource: Int
    ): RecyclerView.LayoutManager {
        // Returns a vertical LinearLayoutManager and, as a side effect, sets the divider of the
        // given list to the drawable resource, so the view passed in must be a RecyclerView. The
        // divider takes the manager's orientation.
        val manager = LinearLayoutManager(activity)
        val itemDecor =
            DividerItemDecoration(sectionsListView.context, manager.orientation)
        // From API 21 the drawable is resolved against the activity theme, so themed attributes
        // inside it apply; older versions use the unthemed lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemDecor.setDrawable(
                activity.resources
                    .getDrawable(listItemDrawableResource, activity.theme)
            )
        } else {
            @Suppress("DEPRECATION")
            itemDecor.setDrawable(activity.resources.getDrawable(listItemDrawableResource))
        }
        // The list keeps one divider decoration, also when an update calls this again.
        val list = sectionsListView as RecyclerView
        (0 until list.itemDecorationCount).map(list::getItemDecorationAt)
            .filterIsInstance<DividerItemDecoration>().forEach(list::removeItemDecoration)
        list.addItemDecoration(itemDecor)
        return manager
    }

    // CODE FOR SECTIONS UTILS BELOW
    fun updateSectionsListView(
        sectionListView: View,
        activity: Activity,
        nuSectionList: List<CosmosSection>?,
        hasValidData: Boolean,
        headerGroup: SectionHeaderGroup,
        emptyStateGroup: SectionEmptyStateGroup,
        listItemDecor: Int,
        sectionClickListener: OnClickListener<CosmosSection>,
        subSectionClickListener: OnClickListener<Pair<String, CosmosSection>>,
        theme: CosmosUiConfig,
        emptySectionsTitle: String,
        emptySectionsMsg: String,
        emptySectionIcon: Int,
        emptyStateNoInternetMsg: String,
        tintEmptyStateIcon: Boolean,
        showCustomNoInternet: Boolean,
        layoutRes: Int?
    ) {
        // clean up the sections list
        val cleanNuSectionsList = nuSectionList ?: emptyList()
        // Rebuilds the sections list when the section data changes. The new sections are compared
        // as plain sections with those stored on the adapter. When they differ, or no valid data
        // is held, a header group goes first, followed either by one expandable group per section
        // or by the empty-state group. A new SectionsAdapter built from that list then replaces
        // the old one.
        val listView: RecyclerView? =
            sectionListView.findViewById(R.id.sections_list)
        if (listView != null) {
            val listAdapter = listView.adapter as SectionsAdapter
            // A non-empty reply marks the current adapter as holding valid data; that same
            // adapter's flag is read in the check below.
            if (!nuSectionList.isNullOrEmpty()) {
                listAdapter.hasValidData = true
            }

            val nuSectionsGroupList = cleanNuSectionsList.map {
                SectionExpandableGroup(it)
            }
            // Equal section lists with valid data skip the whole rebuild.
            if (listAdapter.sections != cleanNuSectionsList || !listAdapter.hasValidData) {
                val finalList = mutableListOf<ExpandableGroup<*>>(headerGroup).apply {
                    // Section groups are added only when there are at least two sections. The
                    // empty-state choice reads the hasValidData parameter, not the adapter's flag.
                    // Example: one section with hasValidData true yields a list holding only the
                    // header group.
                    if (nuSectionsGroupList.size > 1) {
                        addAll(nuSectionsGroupList)
                    } else if (!hasValidData) {
                        add(emptyStateGroup)
                    }
                }

                listAdapter.sections = cleanNuSectionsList
                // Swap in a new adapter built from the new groups
                listView.adapter = SectionsAdapter(
                    finalList.toList(), theme, sectionClickListener, subSectionClickListener,
                    emptySectionsTitle, emptySectionsMsg,
                    emptySectionIcon,
                    emptyStateNoInternetMsg, tintEmptyStateIcon,
                    showCustomNoInternet,
                    layoutRes
                )
                // The layout manager and divider are recreated for the swapped-in adapter.
                listView.layoutManager = getSectionsListLayoutManager(
                    activity, listView,
                    listItemDecor
                )
                listAdapter.notifyDataSetChanged()
            }
        }
    }

    // CODE FOR ARTICLE LIST BELOW
    @Suppress("LongMethod")
    fun getArticleListView(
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
        getTreatment: ((CosmosArticleSummary) -> Int?)? = null,
        getArticleSummaryBackground: ((CosmosArticleSummary) -> Boolean)? = null,
        publisherToSmallSummaryLayoutResource: Map<String, Int>? = null,
        publisherToBigLayoutLayoutResource: Map<String, Int>? = null,
        everyNthArticleToBeFeaturedArticle: Int? = null,
        onlyShowSmallArticleView: Boolean,
        articleSummaryImagePlaceHolderRes: Int? = null,
        adUnitId: String? = null,
        linkUrlPrefix: String? = null,
        linkPackageName: String? = null,
        onAuthorClickListener: OnClickListener<CosmosAuthor>? = null,
        enableFreelabel: Boolean,
        adSizeMap: List<Pair<String, List<AdSize>>> = ArrayList(),
        huaweiAdConfig: CosmosHuaweiAdConfig? = null,
        hasBigSummaryCaptionView: Boolean,
        showUpdatedTime: Boolean,
        showCustomNoInternet: Boolean
    ): RecyclerView {
        // Builds the article summary list. No background colour is set here; the adapter receives
        // uiConfig together with the header, empty-state, layout, ad, link and listener settings.
        // Articles arrive later through updateArticleListView, appendArticleListView or
        // prependArticleListView.
        val articleListView =
            LayoutInflater.from(activity).inflate(R.layout.layout_article_summary, null) as
                RecyclerView
        val listAdapter = ArticleSummaryAdapter(
            articleClickListener,
            interScrollerClickListener,
            interScrollerImpressionListener,
            bigFirstArticle,
            headerTitle,
            headerBackgroundColour,
            headerTextColour,
            emptyStateTitle,
            emptyStateMessage,
            emptyStateIcon,
            emptyStateNoInternetMsg,
            tintEmptyStateIcon,
            uiConfig,
            getTreatment,
            getArticleSummaryBackground,
            publisherToSmallSummaryLayoutResource,
            publisherToBigLayoutLayoutResource,
            everyNthArticleToBeFeaturedArticle,
            onlyShowSmallArticleView,
            articleSummaryImagePlaceHolderRes,
            adUnitId,
            activity,
            linkUrlPrefix,
            linkPackageName,
            onAuthorClickListener,
            enableFreelabel,
            adSizeMap,
            huaweiAdConfig,
            hasBigSummaryCaptionView,
            showUpdatedTime,
            showCustomNoInternet
        )
        articleListView.adapter = listAdapter
        articleListView.layoutManager = LinearLayoutManager(activity)
        listAdapter.notifyDataSetChanged()
        return articleListView
    }

    /**
     * Adds a page of summaries after the current ones. The combined list passes through
     * filterHiddenArticlesFromList before it is stored, so hidden items are dropped and the stored
     * size can be less than old size plus page size. If the adapter showed its empty state and
     * more than one article arrives, the empty-state row at articlesOffset is changed into the
     * first article and the rest are inserted after it. Otherwise the page is reported as inserted
     * from appendStart plus one. Example: empty state at offset 1 and 3 new articles, so row 1 is
     * changed and rows 2 and 3 are inserted.
     */
    fun appendArticleListView(
        articleListView: View,
        nuArticles: List<CosmosArticleSummary>
    ) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as ArticleSummaryAdapter
            // Read before the articles are replaced, so it reflects what the list showed before
            // the append.
            val hadEmptyState = articleAdapter.hasEmptyState
            val appendStart = articleAdapter.articles.size
            val newList = (ArrayList(articleAdapter.articles).apply {
                addAll(nuArticles)
            })
            articleAdapter.articles =
                ArticleUtils.filterHiddenArticlesFromList(newList).toMutableList()
            val articlesOffset = articleAdapter.articlesOffset
            Timber.d(
                LOG_TAG,
                "appendArticlesView: appendStart = $appendStart, newSize = ${nuArticles.size}" +
                    ", articlesOffset = $articlesOffset"
            )
            // A single new article arriving on an empty state falls to the else branch.
            if (hadEmptyState && nuArticles.size > 1) {
                articleAdapter.notifyItemRangeChanged(articlesOffset, 1)
                articleAdapter.notifyItemRangeInserted(
                    articlesOffset + 1,
                    nuArticles.size - 1
                )
            } else {
                articleAdapter.notifyItemRangeInserted(appendStart + 1, nuArticles.size)
            }
        }
    }

    /**
     * Inserts new summaries at articlesOffset, ahead of the current ones. The work is skipped only
     * when the incoming list equals the adapter's list and the adapter holds valid data. The
     * merged list is filtered for hidden items and then de-duplicated keeping the first
     * occurrence, so a newly prepended copy wins over an older copy further down.
     */
    @Suppress("NestedBlockDepth")
    fun prependArticleListView(
        articleListView: View,
        nuArticles: List<CosmosArticleSummary>
    ) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as ArticleSummaryAdapter
            val oldSize = articleAdapter.articles.size
            // Same as nuArticles != articles || !hasValidData.
            val shouldNotify = (!(nuArticles != articleAdapter.articles) &&
                articleAdapter.hasValidData).not()
            if (shouldNotify) {
                val articlesOffset = articleAdapter.articlesOffset
                val newArticlesList = ArrayList(articleAdapter.articles)
                // addAll at this index places the new items before the article at articlesOffset
                // in the list.
                newArticlesList.addAll(articlesOffset, nuArticles)
                val compactList =
                    ArticleUtils.filterHiddenArticlesFromList(newArticlesList).toMutableList()
                // drop duplicates, keyed by slug or, without one, by pub_url
                val seen = mutableSetOf<String?>()
                val goodNuArticles = compactList.filter {
                    val key = if (it.slug.isNotEmpty()) it.slug else it.pub_url
                    // Set.add returns false for a key already seen, so filter keeps only the first
                    // article per key. Articles with an empty slug and a null pub_url all share
                    // the null key, so only the first of them survives.
                    seen.add(key)
                }
                articleAdapter.articles = goodNuArticles
                // The changed range starts at articlesOffset and counts the net growth. Example:
                // 10 articles held and 4 prepended, one of which duplicates an older one, leaves
                // 13 articles, and 3 rows from articlesOffset are reported as changed.
                articleAdapter.notifyItemRangeChanged(articlesOffset, goodNuArticles.size - oldSize)
            }
        }
    }

    /**
     * Replaces the summary list with one that is filtered and interleaved with ads, then picks
     * ranged notifications from the old and new sizes. Hidden articles are removed first, then
     * placeAdsWithListItems merges ads using listAdConfig, bigArticlePositionMultiple and
     * hideForPosition, so newSize counts ad items too. The list is written only when it differs or
     * no valid data is held, while a switch to online forces notifications even for equal data.
     */
    @Suppress("LongMethod", "ComplexMethod")
    fun updateArticleListView(
        articleListView: View,
        articleList: List<CosmosArticleSummary>,
        isOnline: Boolean,
        enableAds: Boolean?,
        listAdConfig: List<CosmosAdTypeConfig>,
        bigArticlePositionMultiple: Int,
        hideForPosition: Int? = null,
    ) {
        val filteredArticles = ArticleUtils.filterHiddenArticlesFromList(articleList)
        val newArticles = ArticleUtils.placeAdsWithListItems(
            listAdConfig,
            filteredArticles,
            bigArticlePositionMultiple,
            hideForPosition
        )

        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as ArticleSummaryAdapter
            val oldSize = articleAdapter.articles.size
            val newSize = newArticles.size
            val shouldNotify = (!(newArticles != articleAdapter.articles) &&
                articleAdapter.hasValidData)
                .not()
            // shouldRefresh starts from the data check and can be raised by connectivity below;
            // only a data change writes the articles.
            var shouldRefresh = shouldNotify

            // Captured before the articles are replaced, so the oldSize == 0 branch knows whether
            // a placeholder row was showing.
            val hadEmptyState = articleAdapter.hasEmptyState
            if (shouldRefresh) {
                articleAdapter.articles = newArticles
            }

            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                if (isOnline) {
                    shouldRefresh = true
                }
            }
            // When the refresh comes only from going online, the lists are equal, so either both
            // are empty or the equal-size branch redraws every article row.
            if (shouldRefresh) {
                val articlesOffset = articleAdapter.articlesOffset
                Timber.d(
                    LOG_TAG, "updateArticlesView: oldSize = $oldSize, newSize = $newSize, " +
                        "articlesOffset = $articlesOffset"
                )
                // Both empty: every row from position 0, header and empty state included, is
                // refreshed.
                if (oldSize == 0 && newSize == 0) {
                    articleAdapter.notifyItemRangeChanged(0, articleAdapter.itemCount)
                } else if (oldSize == 0) {
                    // Example: empty state at offset 1 and 5 new articles, so row 1 turns into the
                    // first article and rows 2 to 5 are inserted.
                    if (hadEmptyState) {
                        articleAdapter.notifyItemRangeChanged(articlesOffset, 1)
                        articleAdapter.notifyItemRangeInserted(
                            articlesOffset + 1,
                            newSize - 1
                        )
                    } else {
                        articleAdapter.notifyItemRangeInserted(articlesOffset, newSize)
                    }
                } else if (newSize == 0) {
                    // The empty-state row reuses the first article's position. Example: with 4
                    // articles at offset 1, rows 2 to 4 are removed and row 1 becomes the empty
                    // state. Whether it shows is read after the new list is assigned.
                    if (articleAdapter.hasEmptyState) {
                        if (oldSize > 1) {
                            articleAdapter.notifyItemRangeRemoved(articlesOffset + 1, oldSize - 1)
                        }
                        // change first article to empty state item
                        articleAdapter.notifyItemRangeChanged(articlesOffset, 1)
                    } else {
                        articleAdapter.notifyItemRangeRemoved(articlesOffset, oldSize)
                    }
                } else if (oldSize == newSize) {
                    // update all since size is same
                    articleAdapter.notifyItemRangeChanged(articlesOffset, newSize)
                } else if (oldSize < newSize) {
                    // Growth: old rows are refreshed in place and the extra ones are inserted
                    // after them. Example: offset 1, 4 old and 6 new gives rows 1 to 4 changed and
                    // rows 5 and 6 inserted.
                    articleAdapter.notifyItemRangeChanged(articlesOffset, oldSize)
                    articleAdapter.notifyItemRangeInserted(
                        articlesOffset +
                            oldSize,
                        newSize - oldSize
                    )
                } else if (oldSize > newSize) {
                    // Shrink: offset 1, 6 old and 4 new gives rows 1 to 4 changed and rows 5 and 6
                    // removed.
                    articleAdapter.notifyItemRangeChanged(articlesOffset, newSize)
                    articleAdapter.notifyItemRangeRemoved(
                        articlesOffset +
                            newSize,
                        oldSize - newSize
                    )
                }
            } else {
                Timber.d(LOG_TAG, "updateArticleListView: ignore update since same")
            }
        }
    }

    /**
     * Error variant for the summary list. A changed message, compared by equals, or coming back
     * online gives one full redraw, and the articles stay untouched.
     */
    fun updateArticleListView(
        articleListView: View,
        errorMessage: String?,
        isOnline: Boolean
    ) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as ArticleSummaryAdapter
            var shouldNotify = false
            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                shouldNotify = isOnline
            }
            if (errorMessage != articleAdapter.errorMessage) {
                articleAdapter.errorMessage = errorMessage
                shouldNotify = true
            }
            if (shouldNotify) {
                articleAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleListView: ignore update since same")
            }
        }
    }

    /**
     * Connectivity-only variant for the summary list; it redraws only on the switch from offline
     * to online.
     */
    fun updateArticleListView(articleListView: View, isOnline: Boolean) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as ArticleSummaryAdapter
            var shouldNotify = false
            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                shouldNotify = isOnline
            }
            if (shouldNotify) {
                articleAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleListView: ignore update since same")
            }
        }
    }

    /**
     * Marks the ad at one position of the summary list as hidden. The item at hideForPosition is
     * rebuilt as a new summary that carries only the key, slug, section text, images, section,
     * author and the ad config copied with forceHide set; every other field takes its constructor
     * default. With an empty list or an index at or beyond the size, nothing changes.
     */
    fun updateArticleListViewForEmptyInterScroller(
        articleListView: View,
        hideForPosition: Int
    ) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        val listAdapter = listView?.adapter as ArticleSummaryAdapter

        val articlesList = listAdapter.articles.toMutableList()

        if (articlesList.isNotEmpty() && hideForPosition < articlesList.size) {
            val prevAdConfig = articlesList[hideForPosition].adConfig
            // An item without an ad config stays without one.
            val newAdConfig = if (prevAdConfig != null) {
                prevAdConfig.copy(forceHide = true)
            } else {
                null
            }

            val prevArticle = articlesList[hideForPosition].run {
                CosmosArticleSummary(
                    key = key,
                    slug = slug,
                    title_section_text = title_section_text,
                    image_header = image_header,
                    image = image,
                    section = section,
                    author = author,
                    adConfig = newAdConfig
                )
            }

            // The edited copy replaces the adapter's list, followed by a full redraw.
            articlesList[hideForPosition] = prevArticle
            listAdapter.articles = articlesList
            listAdapter.notifyDataSetChanged()
        }
    }

    // CODE FOR COMMENTS VIEW BELOW
    fun createCommentsFragment(commentsMeta: CosmosCommentsMeta): Fragment {
        // Returns the fragment from CommentsFragment.newInstance for the given comments metadata;
        // attaching it is left to the caller.
        return CommentsFragment.newInstance(commentsMeta)
    }

    // CODE FOR SETTINGS VIEW BELOW
    fun getSettingsFragment(
        isLoggedIn: Boolean,
        settingsConfig: CosmosSettingsConfig,
        theme: CosmosUiConfig,
        showClearAllPastEditions: Boolean
    ): SettingsFragment {
        // Settings come back as a fragment built from the login state, the settings config, the
        // passed theme and the past-editions flag.
        return SettingsFragment.newInstance(isLoggedIn, settingsConfig, theme, showClearAllPastEditions)
    }

    // CODE FOR AUTHOR PAGE ARTICLE LIST BELOW
    fun getAuthorPageListView(
        articleClickListener: OnClickListener<CosmosArticleSummary>,
        author: CosmosAuthor?,
        emptyStateTitle: String,
        emptyStateMessage: String,
        emptyStateIcon: Int?,
        emptyStateNoInternetMsg: String?,
        activity: Activity,
        getTreatment: ((CosmosArticleSummary) -> Int?)? = null,
        getArticleSummaryBackground: ((CosmosArticleSummary) -> Boolean)? = null,
        publisherToSmallSummaryLayoutResource: Map<String, Int>? = null,
        articleSummaryImagePlaceHolderRes: Int? = null,
        bigAdLayoutResource: Int? = null,
        smallAdLayoutResource: Int? = null,
        adUnitId: String? = null,
        linkUrlPrefix: String? = null,
        linkPackageName: String? = null,
        enableFreelabel: Boolean,
        huaweiAdConfig: CosmosHuaweiAdConfig? = null,
        hasBigSummaryCaptionView: Boolean,
        showCustomNoInternet: Boolean
    ): RecyclerView {
        // Builds the author page list on the same layout as the summary list, so the author page
        // methods below find it by the article_summary_list id but cast it to AuthorPageAdapter.
        // The adapter receives the author, which may be null, along with the empty-state, layout,
        // ad and link settings.
        val articleListView =
            LayoutInflater.from(activity).inflate(R.layout.layout_article_summary, null)
                .apply {
                    setBackgroundColor(uiConfig.colorBackground)
                } as RecyclerView
        val listAdapter = AuthorPageAdapter(
            articleClickListener,
            author,
            emptyStateTitle,
            emptyStateMessage,
            emptyStateIcon,
            emptyStateNoInternetMsg,
            uiConfig,
            getTreatment,
            getArticleSummaryBackground,
            publisherToSmallSummaryLayoutResource,
            articleSummaryImagePlaceHolderRes,
            bigAdLayoutResource,
            smallAdLayoutResource,
            adUnitId,
            activity,
            linkUrlPrefix,
            linkPackageName,
            enableFreelabel,
            huaweiAdConfig,
            hasBigSummaryCaptionView,
            showCustomNoInternet
        )
        articleListView.adapter = listAdapter
        articleListView.layoutManager = LinearLayoutManager(activity)
        listAdapter.notifyDataSetChanged()
        return articleListView
    }

    /**
     * Works like appendArticleListView for the author page, except the combined list is stored
     * without filtering hidden articles, so the stored size is always old size plus page size.
     */
    fun appendAuthorPageListView(
        articleListView: View,
        nuArticles: List<CosmosArticleSummary>
    ) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as AuthorPageAdapter
            val hadEmptyState = articleAdapter.hasEmptyState
            val appendStart = articleAdapter.articles.size
            val newList = (ArrayList(articleAdapter.articles).apply {
                addAll(nuArticles)
            })
            articleAdapter.articles = newList
            val articlesOffset = articleAdapter.articlesOffset
            Timber.d(
                LOG_TAG,
                "appendArticlesView: appendStart = $appendStart, newSize = ${nuArticles.size}" +
                    ", articlesOffset = $articlesOffset"
            )
            if (hadEmptyState && nuArticles.size > 1) {
                articleAdapter.notifyItemRangeChanged(articlesOffset, 1)
                articleAdapter.notifyItemRangeInserted(
                    articlesOffset + 1,
                    nuArticles.size - 1
                )
            } else {
                articleAdapter.notifyItemRangeInserted(appendStart + 1, nuArticles.size)
            }
        }
    }

    /**
     * Works like prependArticleListView, but there is no hidden-article filter before
     * de-duplication, so hidden items in either list are kept.
     */
    @Suppress("NestedBlockDepth")
    fun prependAuthorPageListView(
        articleListView: View,
        nuArticles: List<CosmosArticleSummary>
    ) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as AuthorPageAdapter
            val oldSize = articleAdapter.articles.size
            val shouldNotify = (!(nuArticles != articleAdapter.articles) &&
                articleAdapter.hasValidData).not()
            if (shouldNotify) {
                val articlesOffset = articleAdapter.articlesOffset
                val newArticlesList = ArrayList(articleAdapter.articles)
                // The new items go in before the article at articlesOffset.
                newArticlesList.addAll(articlesOffset, nuArticles)
                // drop duplicates, keyed by slug or, without one, by pub_url
                val seen = mutableSetOf<String?>()
                val goodNuArticles = newArticlesList.filter {
                    val key = if (it.slug.isNotEmpty()) it.slug else it.pub_url
                    seen.add(key)
                }
                articleAdapter.articles = goodNuArticles
                articleAdapter.notifyItemRangeChanged(articlesOffset, goodNuArticles.size - oldSize)
            }
        }
    }

    /**
     * Uses the same size-driven notification rules as updateArticleListView. The list here comes
     * from ArticleUtils.prepareArticleListForUiWithAds with the enableAds flag, rather than from
     * hidden-item filtering and config-based ad placement.
     */
    @Suppress("LongMethod", "ComplexMethod")
    fun updateAuthorPageListView(
        articleListView: View,
        articleList: List<CosmosArticleSummary>,
        isOnline: Boolean,
        enableAds: Boolean?
    ) {
        // prepare articles
        val newArticles: List<CosmosArticleSummary> =
            ArticleUtils.prepareArticleListForUiWithAds(articleList, enableAds)
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as AuthorPageAdapter
            val oldSize = articleAdapter.articles.size
            val newSize = newArticles.size
            val shouldNotify = (!(newArticles != articleAdapter.articles) &&
                articleAdapter.hasValidData
                ).not()
            var shouldRefresh = shouldNotify

            // Read before assignment so the oldSize == 0 branch knows whether the placeholder row
            // was showing.
            val hadEmptyState = articleAdapter.hasEmptyState
            if (shouldRefresh) {
                articleAdapter.articles = newArticles
            }

            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                if (isOnline) {
                    shouldRefresh = true
                }
            }
            if (shouldRefresh) {
                val articlesOffset = articleAdapter.articlesOffset
                Timber.d(
                    LOG_TAG, "updateArticlesView: oldSize = $oldSize, newSize = $newSize, " +
                        "articlesOffset = $articlesOffset"
                )
                if (oldSize == 0 && newSize == 0) {
                    articleAdapter.notifyItemRangeChanged(0, articleAdapter.itemCount)
                } else if (oldSize == 0) {
                    // Example: empty state at offset 2 and 3 new articles gives row 2 changed and
                    // rows 3 and 4 inserted.
                    if (hadEmptyState) {
                        articleAdapter.notifyItemRangeChanged(articlesOffset, 1)
                        articleAdapter.notifyItemRangeInserted(
                            articlesOffset + 1,
                            newSize - 1
                        )
                    } else {
                        articleAdapter.notifyItemRangeInserted(articlesOffset, newSize)
                    }
                } else if (newSize == 0) {
                    if (articleAdapter.hasEmptyState) {
                        if (oldSize > 1) {
                            articleAdapter.notifyItemRangeRemoved(articlesOffset + 1, oldSize - 1)
                        }
                        // change first article to empty state item
                        articleAdapter.notifyItemRangeChanged(articlesOffset, 1)
                    } else {
                        articleAdapter.notifyItemRangeRemoved(articlesOffset, oldSize)
                    }
                } else if (oldSize == newSize) {
                    // update all since size is same
                    articleAdapter.notifyItemRangeChanged(articlesOffset, newSize)
                } else if (oldSize < newSize) {
                    articleAdapter.notifyItemRangeChanged(articlesOffset, oldSize)
                    articleAdapter.notifyItemRangeInserted(
                        articlesOffset +
                            oldSize,
                        newSize - oldSize
                    )
                } else if (oldSize > newSize) {
                    articleAdapter.notifyItemRangeChanged(articlesOffset, newSize)
                    articleAdapter.notifyItemRangeRemoved(
                        articlesOffset +
                            newSize,
                        oldSize - newSize
                    )
                }
            } else {
                Timber.d(LOG_TAG, "updateArticleListView: ignore update since same")
            }
        }
    }

    /**
     * Error variant for the author page, with the same rules as the other error variants: a full
     * redraw on a changed message or on coming back online.
     */
    fun updateAuthorPageListView(
        articleListView: View,
        errorMessage: String?,
        isOnline: Boolean
    ) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as AuthorPageAdapter
            var shouldNotify = false
            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                shouldNotify = isOnline
            }
            if (errorMessage != articleAdapter.errorMessage) {
                articleAdapter.errorMessage = errorMessage
                shouldNotify = true
            }
            if (shouldNotify) {
                articleAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleListView: ignore update since same")
            }
        }
    }

    /**
     * Connectivity-only variant for the author page; it redraws only on the switch from offline to
     * online.
     */
    fun updateAuthorPageListView(articleListView: View, isOnline: Boolean) {
        val listView: RecyclerView? =
            articleListView.findViewById(R.id.article_summary_list)
        Timber.d(LOG_TAG, "updateArticleListView")
        if (listView != null) {
            val articleAdapter = listView.adapter as AuthorPageAdapter
            var shouldNotify = false
            if (isOnline != articleAdapter.isOnline) {
                articleAdapter.isOnline = isOnline
                shouldNotify = isOnline
            }
            if (shouldNotify) {
                articleAdapter.notifyDataSetChanged()
            } else {
                Timber.d(LOG_TAG, "updateArticleListView: ignore update since same")
            }
        }
    }

    companion object {
        /**
         * Built lazily from the class's simple name on first use and shared by every log call in
         * this class.
         */
        val LOG_TAG: String by lazy { PubUi::class.java.simpleName }
    }
}
