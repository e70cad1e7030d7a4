/*
 * Binds one article's header (section label, titles, dates, authors, author photo, read time, list
 * position, header image, intro, sponsor mark and an optional ad below the image) into an inflated
 * header layout. The companion inflates the view and builds the holder, `init` paints the
 * backgrounds, and `update` then sets the text and visibility of each part. Each call to `update`
 * sets every part on its own, so a recycled holder shows no leftovers from the article it held
 * before. `displayAd` is reached only from `update`, and it keeps the current ad view in `adView`
 * so the next call can destroy it.
 */
package com.galravan.sdk.ui.viewholder

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.ArticleUtils
import com.galravan.sdk.ui.utils.UiUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

/**
 * `articleType` decides which parts appear: static articles hide the section, dates, author and
 * author photo, live articles get a full date-time and no position line, and only edition articles
 * show read time. The layout flags and ad settings are fixed for the life of the holder.
 */
class ArticleHeaderHolder(itemView: View, private val articleType: ArticleType, theme: CosmosUiConfig,
                          private val authorPrefix: Boolean, private val authorPrefixText: String?, private val adUnitId: String?,
                          private val isArticleDefaultDisplay: Boolean, private val language: String?,
                          private val dateFormatString: String? = null, private val datePrefix: String? = null,
                          private val showUpdatedTime: Boolean,
                          private vararg val adSizes: AdSize)
    : ArticleHolder(itemView, theme) {

    /**
     * Holds the ad view placed by the last `displayAd` call, so the next call can destroy it
     * before putting in a new one.
     */
    var adView: PublisherAdView? = null

    private val sectionView by lazy { itemView.findViewById<TextView>(R.id.header_section) }
    /**
     * Each lazy view gets its theme colour and font the first time it is read, so the styling is
     * applied once per holder and not on every `update`.
     */
    private val titleView by lazy {
        itemView.findViewById<TextView>(R.id.header_title).apply {
            // The main title uses the over-title colour when one is set, and falls back to the
            // plain text colour otherwise.
            this.setTextColor(theme.colorOverTitle ?: theme.colorText)
            this.typeface = theme.fontArticleTitle
        }
    }
    private val overTitleView by lazy {
        itemView.findViewById<TextView>(R.id.header_over_title).apply {
            this.setTextColor(theme.colorOverTitle ?: theme.colorText)
            this.typeface = theme.fontSubTitle
        }
    }
    private val subTitleView by lazy {
        itemView.findViewById<TextView>(R.id.header_sub_title).apply {
            this.setTextColor(theme.colorSubTitle ?: theme.colorText)
            this.typeface = theme.fontThirdTitle
        }
    }
    private val publishedView by lazy {
        itemView.findViewById<TextView>(R.id.header_published).apply {
            this.setTextColor(theme.colorPublishedTime ?: theme.colorMeta)
            this.typeface = theme.fontMeta
        }
    }
    private val updatedView by lazy {
        itemView.findViewById<TextView>(R.id.header_updated).apply {
            this.setTextColor(theme.colorDuration ?: theme.colorMeta)
            this.typeface = theme.fontMeta
        }
    }
    val authorView by lazy {
        itemView.findViewById<TextView>(R.id.header_author).apply {
            this.setTextColor(theme.colorAuthor ?: theme.colorMeta)
            this.typeface = theme.fontAuthor
        }
    }
    private val readDurationView by lazy {
        itemView.findViewById<TextView>(R.id.header_duration).apply {
            this.setTextColor(theme.colorDuration ?: theme.colorMeta)
            this.typeface = theme.fontMeta
        }
    }
    private val numberView by lazy {
        // The safe call lets layouts without a number view work, and `numberView` is then null.
        itemView.findViewById<TextView>(R.id.header_number)?.apply {
            this.setTextColor(theme.colorMeta)
            this.typeface = theme.fontMeta
        }
    }
    val authorImageview by lazy {
        itemView.findViewById<CircleImageView>(R.id.header_author_image)
    }
    private val introView by lazy {
        itemView.findViewById<TextView>(R.id.header_intro).apply {
            this.setTextColor(theme.colorText)
            this.typeface = theme.fontIntro
        }
    }
    private val sponsorView by lazy { itemView.findViewById<ImageView>(R.id.sponsored_label) }
    private val bottomAdContainer by lazy {
        itemView.findViewById<FrameLayout>(R.id.bottom_ad_container)
    }
    private val headerBackground by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.bg_header)
    }
    private val headerLayout by lazy { itemView.findViewById<LinearLayout>(R.id.header_layout) }

    companion object {
        /**
         * Lazy, so the class name is only looked up the first time the tag is used.
         */
        val LOG_TAG: String by lazy { ArticleHeaderHolder::class.java.simpleName }

        /**
         * With no layout given, the default header layout is used. Passing `false` inflates with
         * the parent's layout params but leaves the view unattached.
         */
        fun createView(parentView: ViewGroup, @LayoutRes layoutRes: Int? = null): View = LayoutInflater.from(parentView.context)
                .inflate(layoutRes ?: R.layout.holder_article_header, parentView, false)

        /**
         * Inflates through `createView` and spreads `adSizes` into the constructor's vararg, so
         * the sizes reach `displayAd` unchanged.
         */
        fun newInstance(parentView: ViewGroup, articleType: ArticleType, theme: CosmosUiConfig,
                        @LayoutRes layoutRes: Int? = null, authorPrefix: Boolean, authorPrefixText: String? = null,
                        adUnitId: String? = null,
                        isArticleDefaultDisplay: Boolean,
                        language: String?, dateFormatString: String?, datePrefix: String?,
                        showUpdatedTime: Boolean,
                        vararg adSizes: AdSize
        ) = ArticleHeaderHolder(
                createView(parentView, layoutRes),
                articleType,
                theme,
                authorPrefix,
                authorPrefixText,
                adUnitId,
                isArticleDefaultDisplay,
                language,
                dateFormatString,
                datePrefix,
                showUpdatedTime,
                *adSizes
        )
    }

    init {
        // Both backgrounds use safe calls, so a layout may leave out either one.
        headerBackground?.setBackgroundColor(theme.colorBackground)
        headerLayout?.setBackgroundColor(theme.colorBackground)
    }

    override fun update(article: CosmosArticle?, listInfo: CosmosArticleListInfo?) {
        val isStatic = articleType is ArticleType.StaticArticle
        val isLive = articleType is ArticleType.LiveArticle
        val isEdition = articleType is ArticleType.EditionArticle
        val sectionName = article?.section?.name
        val subsectionName = article?.subsection?.name
        // The subsection wins over the section. For a subsection "tech" and a section "news" the
        // label reads "TECH". Static articles always take the hidden branch.
        if (!isStatic && !subsectionName.isNullOrEmpty()) {
            sectionView?.text = subsectionName.uppercase()
            sectionView?.visibility = View.VISIBLE
        } else if (!isStatic && !sectionName.isNullOrEmpty()) {
            sectionView?.text = sectionName.uppercase()
            sectionView?.visibility = View.VISIBLE
        } else {
            sectionView?.text = ""
            sectionView?.visibility = View.GONE
        }

        titleView.text = article?.title_text ?: ""

        if (theme.customLineSpacing) {
            val titleLineSpaceHeight = theme.titleLineSpaceHeight
            val titleSpacingMultiplier = theme.titleSpacingMultiplier
            // On API 28 and above a fixed line height is used when the theme gives one. Otherwise
            // the multiplier is used, with 1.0f as the added spacing. For example, with height
            // null and multiplier 1.2 the call is setLineSpacing(1.0f, 1.2f).
            if (titleLineSpaceHeight != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                titleView.setLineHeight(titleLineSpaceHeight)
            } else if (titleSpacingMultiplier != null) {
                titleView.setLineSpacing(1.0f, titleSpacingMultiplier);
            }
        }

        if (!article?.title2.isNullOrEmpty()) {
            overTitleView.text = UiUtils.fromHtml(overTitleView, article?.title2)
            overTitleView.visibility = View.VISIBLE
        } else {
            overTitleView.text = ""
            overTitleView.visibility = View.GONE
        }

        if (!article?.title3Text.isNullOrEmpty()) {
            subTitleView.text = UiUtils.fromHtml(subTitleView, article?.title3Text)
            subTitleView.visibility = View.VISIBLE
        } else {
            subTitleView.text = ""
            subTitleView.visibility = View.GONE
        }

        val published = article?.published
        if (!isStatic && published != null) {
            // Live articles show the full date and time, and other kinds show the date without
            // time.
            var publishedText = if (isLive) {
                ArticleUtils.getFullDateTimeString(published, language, dateFormatString)
            } else {
                ArticleUtils.getNoTimeDateTimeString(published, language, dateFormatString)
            }
            // The prefix is joined with a single space. For example, the prefix "Published" gives
            // "Published " followed by the date.
            if (!datePrefix.isNullOrEmpty()) {
                publishedText = "$datePrefix $publishedText"
            }
            publishedView?.text = publishedText
            publishedView?.visibility = View.VISIBLE
        } else {
            publishedView?.text = ""
            publishedView?.visibility = View.GONE
        }

        val updated = article?.updated
        // Updated time shows only when the constructor flag allows it, the article is not static
        // and it has an `updated` value. It is always formatted without the time, whatever the
        // article type.
        if (!isStatic && showUpdatedTime && updated != null) {
            updatedView?.text = "Updated ${ArticleUtils.getNoTimeDateTimeString(updated, language, dateFormatString)}"
            updatedView?.visibility = View.VISIBLE
        } else {
            updatedView?.visibility = View.GONE
        }

        val author = article?.author
        val authorImage = author?.image
        val url = authorImage?.url
        authorImageview?.apply {
            // The photo needs both an image object and a non-empty URL. The placeholder is built
            // from the image's `blur` value, with a fixed inline string and an animation drawable
            // also passed to `UiUtils.drawableFromBase64`.
            if (!isStatic && authorImage != null && !url.isNullOrEmpty()) {
                this.visibility = View.VISIBLE
                Picasso.with(itemView.context).load(url)
                        .placeholder(UiUtils.drawableFromBase64(authorImage.blur,
                                "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7",
                                itemView.context,
                                R.drawable.placeholder_animation))
                        .into(this)
            } else {
                this.visibility = View.GONE
            }
        }

        val authorsString = article?.authorsString
        if (!isStatic && !authorsString.isNullOrEmpty()) {
            // The prefix is joined directly to the names with no separator, then trimmed. With the
            // prefix "By " and authors "Ann" the result is "By Ann". When the prefix is off, only
            // outer whitespace is removed from the names.
            authorView.text = (getAuthorPrefixString(authorPrefix, authorPrefixText) + authorsString)
                    .trim()
            authorView.visibility = View.VISIBLE
        } else {
            authorView.text = ""
            authorView.visibility = View.GONE
        }

        if (isEdition) {
            // A missing duration counts as 0. The text is the minute value from
            // `ArticleUtils.readDurationMinutes` followed by the localized "minute read" string.
            val readDuration = article?.read_duration ?: 0
            val readDurationText = String.format("%s %s",
                    ArticleUtils.readDurationMinutes(readDuration), itemView.context.getString(R.string.minute_read))
            readDurationView.text = readDurationText
            readDurationView.visibility = View.VISIBLE
        } else {
            readDurationView.visibility = View.GONE
        }

        numberView?.apply {
            if (listInfo != null && !isLive) {
                // The position and count are printed exactly as `listInfo` gives them, for example
                // "Article 3 of 10".
                this.text = "Article ${listInfo.position} of ${listInfo.articleCount}"
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        // This view is looked up on every call rather than cached lazily, and it is used without a
        // null check.
        val headerWidgetImageView = itemView.findViewById<View>(R.id.header_widget_image)
        val imageHeader = article?.image_header
        // The header image shows only when its URL is present. The bottom ad container follows the
        // image: it is hidden whenever the image is hidden.
        if (imageHeader?.url != null) {
            ArticleImageHolder.applyTheme(headerWidgetImageView, theme)
            ArticleImageHolder.update(headerWidgetImageView, imageHeader)
            headerWidgetImageView.visibility = View.VISIBLE
            // In the default article display the ad slot stays hidden, so no ad is requested.
            if (!isArticleDefaultDisplay) {
                bottomAdContainer?.visibility = View.VISIBLE
                bottomAdContainer?.setBackgroundColor(theme.colorBackground)
                displayAd(bottomAdContainer, *adSizes)
            } else {
                bottomAdContainer?.visibility = View.GONE
            }
        } else {
            headerWidgetImageView.visibility = View.GONE
            bottomAdContainer?.visibility = View.GONE
        }

        if (!article?.introText.isNullOrEmpty()) {
            introView.text = UiUtils.fromHtml(introView, article?.introText)
            introView.visibility = View.VISIBLE
        } else {
            introView.text = ""
            introView.visibility = View.GONE
        }

        if (sponsorView != null) {
            sponsorView?.visibility = if (article?.sponsor != null) View.VISIBLE else View.GONE
        }
    }

    private fun getAuthorPrefixString(authorPrefix: Boolean,
                                      authorPrefixText: String?) = if (authorPrefix && !authorPrefixText.isNullOrEmpty()) {
        authorPrefixText
    } else {
        ""
    }

    private fun displayAd(adContainer: FrameLayout?, vararg adSize: AdSize) {
        // With no ad unit id nothing happens: the container stays empty and the old `adView` is
        // kept.
        if (adUnitId != null) {
            val publisherAdView = PublisherAdView(itemView.context).apply {
                this.setAdSizes(*adSize)
                this.setAdUnitId(adUnitId)
            }
            // The previous ad view is destroyed before its reference is replaced, because the old
            // reference is lost after this line.
            adView?.destroy()
            adView = publisherAdView

            // Clearing the container first keeps repeated `update` calls from stacking ad views
            // inside it.
            adContainer?.removeAllViews()
            adContainer?.addView(publisherAdView)

            // Each call builds a new request with default settings, so every `update` that reaches
            // here loads a new ad.
            val adRequest = PublisherAdRequest.Builder().build()
            publisherAdView.loadAd(adRequest)
        }
    }
}
