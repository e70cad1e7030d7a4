/*
 * Holds slugs, intent and preference keys and ad-position numbers shared across screens, plus
 * helpers that pull an article slug from a view intent's URL and tell whether an article can be
 * shared.
 */
package com.welvedex.ui.utils

import android.content.Intent
import android.net.Uri
import com.galravan.sdk.core.model.CosmosArticleSummary
import timber.log.Timber
import java.net.URI
import java.util.regex.Pattern

object ArticleUtils {
    const val ABOUT_US_ARTICLE_SLUG = "2020-09-28-about-business-day"
    const val TERMS_AND_CONDS_ARTICLE_SLUG = "terms"
    const val PRIVACY_POLICY_ARTICLE_SLUG = "privacy-policy"
    const val CONTACT_US_ARTICLE_SLUG = "2020-09-28-contact-business-day"

    const val NUM_ON_SHOW_BIG_ARTICLE = 7
    const val FIRST_INTERSTITIAL_AD = 2

    const val INTENT_ARTICLE_KEY = "article_key"

    const val BUSINESS_DAY_PREFS = "business_day_prefs"
    const val PREFS_FONT_SIZE = "pref_font_size"

    const val KEY_SWAP_DEEPLINK_PUB = "key_swap_deeplink_pub"

    /**
     * Matches an optional www prefix, a slash, then a date of four, two and two digits followed by
     * characters other than slash, pipe, caret or question mark.
     */
    val articleUrlRegexPattern: Pattern by lazy { "(www.)?\\/(\\d{4}-\\d{2}-\\d{2}[^\\/|^\\?]+)".toPattern() }

    fun getSlugFromLastSectionOfUrlPath(
        action: String?,
        data: Uri?,
    ): String? {
        return if (Intent.ACTION_VIEW == action) {
            data?.let {
                val url = URI(it.toString())
                // Rebuilding the URI without query and fragment keeps them out of the slug. For
                // example, path /a/slug/ with query ?x=1 yields slug once the trailing slash is
                // removed.
                val newURI = URI(url.scheme, url.authority, url.path, null, null).toString()
                val lastSection = newURI.removeSuffix("/")
                val slug = lastSection.substring(lastSection.lastIndexOf('/') + 1)
                Timber.d("Is valid slug: $slug")
                slug
            }
        } else null
    }

    fun supportsShare(article: CosmosArticleSummary): Boolean = article.pub_url.isNullOrEmpty().not()
}
