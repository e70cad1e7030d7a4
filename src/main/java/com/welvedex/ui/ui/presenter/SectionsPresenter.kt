/*
 * Runs a sections screen: on link it restores a section list from saved state or arguments, shows
 * it, then asks the SDK for fresh sections and asks again on every connection change. Top-level
 * and sub-section taps from the view both go through handleSectionSelection, which opens a link, a
 * static article or an article list with a Bundle. getSections results are posted to handler
 * before the view is touched, and onSaveState stores the last list under SECTIONS_KEY for the next
 * link.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.ui.vu.SectionsVu
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.getSections
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosSection
import io.reactivex.android.schedulers.AndroidSchedulers
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

class SectionsPresenter(kodein: Kodein = App.kodein) : BasePresenter<SectionsVu>() {
    @Volatile
    var hasLatestSections = false
    var sectionList: List<CosmosSection>? = null

    val cosmos: Cosmos by kodein.instance()

    override fun onLink(vu: SectionsVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)

        vu.setup(cosmos)

        // Saved state wins over arguments; if neither holds a list, sectionList stays null and the
        // first fetch shows loading.
        sectionList = inState?.getParcelableArrayList(SECTIONS_KEY)
            ?: args.getParcelableArrayList(SECTIONS_KEY)
        // The fetch starts before the cached list is drawn below, so a cached list never gets a
        // loading indicator.
        updateSections()

        rxSubs.add(vu.sectionSelectObservable
            .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Timber.d("sectionSelectObservable $it")
                        handleSectionSelection(it, null, false)
                    },
                    {
                        Timber.e(it, "sectionSelectObservable fail")
                    }
                )
        )

        if (sectionList != null) {
            vu.updateSectionsView(cosmos, sectionList!!)
        }

        rxSubs.add(vu.subSectionSelectObservable
            .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Timber.d("subSectionSelectObservable $it")
                        handleSectionSelection(null, it, true)
                    },
                    {
                        Timber.e(it, "subSectionSelectObservable fail")
                    }
                )
        )

        // Every connection change fetches the sections again; a failure here is only logged and
        // ends this subscription.
        rxSubs.add(cosmos.getCore().connectionService.connectionChangedObserver
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    updateSections()
                },
                {
                    Timber.e(it, "Connection Changed Observer failed")
                }
            )
        )
    }

    // subSection pairs the parent section name with the selected sub-section
    private fun handleSectionSelection(section: CosmosSection?, subSection: Pair<String, CosmosSection>?, isSubSection: Boolean) {
        val bundle = Bundle()
        // Links are checked first on both paths; when section is null the link comes from the
        // sub-section.
        if (section?.isLink == true || subSection?.second?.isLink == true) {
            vu?.openSectionLinkInBrowser(section ?: subSection?.second!!)
        } else if (section != null && section.isArticleSection) {
            bundle.putInt("type_key", ArticleType.StaticArticle.code)
            bundle.putString("slug_key", section.cosmosArticleSlug)
            vu?.gotoSectionArticle(bundle)
        } else {
            // For example, a plain top-level section yields section_key, while a sub-section
            // yields sub_section_key plus its parent's name.
            if (section != null && !isSubSection) {
                bundle.putParcelable("section_key", section)
            } else if (isSubSection) {
                bundle.putParcelable("sub_section_key", subSection?.second)
                bundle.putString("sub_section_parent_key", subSection?.first)
            }
            vu?.gotoArticleList(bundle)
        }
    }

    private fun updateSections() {
        // With a cached list, or after any successful fetch, later refreshes update the view
        // without a loading indicator.
        if (!hasLatestSections && sectionList == null) {
            vu?.showLoading()
        }

        cosmos.getSections(object : AsyncResponse<List<CosmosSection>> {
            override fun onSuccess(result: List<CosmosSection>) {
                Timber.d("getSections: onSuccess: result = $result")
                hasLatestSections = true
                sectionList = result
                // View calls are posted through handler, and vu?. skips them if the view has been
                // unlinked by then.
                handler.post {
                    Timber.d("updateSectionsView")
                    vu?.updateSectionsView(cosmos, result)
                    vu?.hideLoading()
                }
            }

            override fun onFail(error: CosmosError) {
                Timber.w("getSections: onFail: error = $error")
                handler.post {
                    // The error text is read through the view's context, so it is null when no
                    // view is linked.
                    vu?.updateErrorView(vu?.rootView?.context?.getString(R.string.api_call_error), cosmos)
                    vu?.hideLoading()
                }
            }
        })
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)

        val nonNullSectionList = sectionList
        if (nonNullSectionList != null) {
            // The list is copied into an ArrayList because putParcelableArrayList takes an
            // ArrayList.
            outState.putParcelableArrayList(SECTIONS_KEY, ArrayList(nonNullSectionList))
        }
    }

    companion object {
        const val SECTIONS_KEY = "sections_key"
    }
}
