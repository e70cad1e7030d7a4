/*
 * Shows the sections list and turns taps on it into Rx events. setup must run first. It reuses a
 * sections_list RecyclerView already in rootView, or builds one through the SDK's
 * getSectionsListView and adds it to sections_container, and stores it in listView.
 * updateSectionsView and updateErrorView then rebind that same view with new data. Every click
 * listener, from setup or from an update, pushes into the same two subjects that callers observe.
 * The navigation methods start activities for an article list, a single article or a section's web
 * link.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.ResultsActivity
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.getSectionsListView
import com.galravan.sdk.ui.updateSectionsListView
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.SectionEmptyStateGroup
import com.galravan.sdk.ui.model.SectionHeaderGroup
import com.galravan.sdk.ui.view.HeaderItemDecoration

import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import kotlin.Pair

import org.kodein.di.generic.instance

class SectionsVu(
        inflater: LayoutInflater,
        activity: Activity,
        fragmentWrapper: FragmentWrapper?,
        parentView: ViewGroup?
) : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    /**
     * Resolved from the app-wide Kodein container and passed to both the initial build and every
     * update, so they share one look.
     */
    private val theme: CosmosUiConfig by App.kodein.instance()

    private val sectionSelectPublisher: PublishSubject<CosmosSection> by lazy { PublishSubject.create<CosmosSection>() }
    /**
     * hide() exposes only the Observable side, so subscribers cannot push their own sections into
     * the stream.
     */
    val sectionSelectObservable: Observable<CosmosSection> get() = sectionSelectPublisher.hide()

    private val subSectionSelectPublisher: PublishSubject<Pair<String, CosmosSection>> by lazy { PublishSubject.create<Pair<String, CosmosSection>>() }
    /**
     * Emits the pair from the SDK's sub-click listener; unlike sectionSelectObservable, the
     * subject itself is returned without hide().
     */
    val subSectionSelectObservable: Observable<Pair<String, CosmosSection>> get() = subSectionSelectPublisher

    /**
     * Built once and reused on every updateSectionsView call, so repeated updates hand the SDK the
     * same header and empty-state models.
     */
    private val headerGroup by lazy {
        SectionHeaderGroup(
                headerText = activity.resources.getString(R.string.nav_title_sections))
    }
    private val emptyStateGroup by lazy { SectionEmptyStateGroup() }

    /**
     * Set only in setup; calling updateSectionsView before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listView: RecyclerView

    override val rootViewLayoutId: Int get() {
        return R.layout.vu_sections
    }

    /**
     * Returns true only when this call had to create the list view, and false when the layout
     * already held sections_list.
     */
    fun setup(cosmos: Cosmos): Boolean {
        val container = rootView.findViewById<FrameLayout>(R.id.sections_container)
        var listVw = rootView.findViewById<RecyclerView>(R.id.sections_list)

        // anything other than night mode (including an unknown mode) uses the day logo
        val context: Context = rootView.context
        val isDayTime = (context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES)

        var setupViews = false
        if (listVw != null) {
            listView = listVw
        } else {
            // The container is emptied first so the newly built list is its only child.
            container.removeAllViews()
            setupViews = true
            // Built with an empty list; real sections arrive later through updateSectionsView on
            // this same view.
            listVw = getSectionsListView(
                    cosmos = cosmos,
                    sectionsList = emptyList(),
                    context = activity,
                    theme = theme,
                    onClickListener = object : OnClickListener<CosmosSection> {
                        override fun onClick(clicked: CosmosSection) {
                            sectionSelectPublisher.onNext(clicked)
                        }
                    },
                    onSubClickListener = object : OnClickListener<Pair<String, CosmosSection>> {
                        override fun onClick(clicked: Pair<String, CosmosSection>) {
                            subSectionSelectPublisher.onNext(clicked)
                        }
                    },
                    emptyTitle = activity.resources?.getString(R.string.no_sections_title) ?: "",
                    emptyMsg = activity.resources?.getString(R.string.no_sections_msg) ?: "",
                    placeholderImage =
                    if (isDayTime) R.drawable.ic_logo_bd_black_day else R.drawable.ic_logo_bd,
                    headerText = activity.resources.getString(R.string.empty_state_no_internet_msg),
                    isPremium = false,
                    itemDecorationDrawableId = R.drawable.item_decor,
                    layoutId = R.layout.holder_section
            ).apply {
                // listView must be assigned before the decoration is made, because
                // HeaderItemDecoration is given listView.
                listView = this
                val hasHeader = UiUtils.isHeader("Sections")
                addItemDecoration(HeaderItemDecoration(listView, false, hasHeader))
                container.addView(listView)
            }
        }

        return setupViews
    }
    override fun onDestroy() {
        // The guard covers a view destroyed before setup ran; otherwise the RecyclerView is
        // detached from its layout manager and adapter before BaseVu's teardown.
        if (::listView.isInitialized) {
            listView.apply {
                layoutManager = null
                adapter = null
            }
        }
        super.onDestroy()
    }


    /**
     * Shows the error state by passing an empty list, which makes hasSections false in
     * updateSectionsView.
     */
    fun updateErrorView(errorMsg: String?, cosmos: Cosmos) {
        updateSectionsView(cosmos, emptyList())
    }

    fun updateSectionsView(cosmos: Cosmos, nuSectionList: List<CosmosSection>?) {

        // Null and empty both give false; a list of three sections gives true.
        val hasSectionList: Boolean = (nuSectionList?.isEmpty() == false)

        // anything other than night mode (including an unknown mode) uses the day logo
        val context: Context = rootView.context
        val isDayTime = (context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES)

        // New listener objects are made on each call, but they feed the same publishers, so
        // existing subscribers keep receiving clicks.
        updateSectionsListView(
                cosmos = cosmos,
                listView = listView,
                context = activity,
                theme = theme,
                onClickListener = object : OnClickListener<CosmosSection> {
                    override fun onClick(clicked: CosmosSection) {
                        sectionSelectPublisher.onNext(clicked)
                    }
                },
                onSubClickListener = object : OnClickListener<Pair<String, CosmosSection>> {
                    override fun onClick(clicked: Pair<String, CosmosSection>) {
                        subSectionSelectPublisher.onNext(clicked)
                    }
                },
                headerText = "",
                emptyMsg = activity.resources?.getString(R.string.api_call_error) ?: "",
                placeholderImage =
                if (isDayTime) R.drawable.ic_logo_bd_black_day else R.drawable.ic_logo_bd,
                itemDecorationDrawableId = R.drawable.item_decor,
                isPremium = false,
                updateItemCount = true,
                layoutId = R.layout.holder_section,
                emptyStateTitle = activity.resources.getString(R.string.empty_state_no_internet_msg),
                sectionsList = nuSectionList,
                hasSections = hasSectionList,
                headerModel = headerGroup,
                emptyStateModel = emptyStateGroup
        )
    }

    fun gotoArticleList(bundle: Bundle) {
        // The caller's bundle is copied onto the intent that ResultsActivity.gotoArticleList
        // returns, so the article list gets its arguments as extras.
        val intent = ResultsActivity.gotoArticleList(activity)
        intent.putExtras(bundle)
        activity.startActivity(intent)
    }

    fun openSectionLinkInBrowser(section: CosmosSection) {
        // Uri.parse does not validate the link. If no installed app handles ACTION_VIEW for it,
        // startActivity throws ActivityNotFoundException.
        val uri = Uri.parse(section.link)
        val webLinkIntent = Intent(Intent.ACTION_VIEW, uri)
        ContextCompat.startActivity(activity, webLinkIntent, null)
    }

    fun gotoSectionArticle(params: Bundle) {
        // The params become extras on the intent built by
        // CoreFragmentContainerActivity.gotoArticle.
        val intent = CoreFragmentContainerActivity.gotoArticle(activity)
        intent.putExtras(params)
        activity.startActivity(intent)
    }
}
