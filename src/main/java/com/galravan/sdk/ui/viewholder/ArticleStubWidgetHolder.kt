package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.utils.DateTimeUtils
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosContentType
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.UiUtils
import com.squareup.picasso.Picasso

import java.util.Calendar

/**
 *  A view holder to hold the data to be displayed using an article stub widget.
 *
 *  Each such widget may contain a title, section, synopsis, image, published time and sponsor label.
 *  The layout may contain a subset of the above fields.
 */
class ArticleStubWidgetHolder(
    itemView: View,
    theme: CosmosUiConfig,
    private val articleSummaryImagePlaceHolderRes: Int? = null,
    private val showUpdatedTime: Boolean
) : ArticleWidgetHolder(itemView, theme) {

    companion object {

        val LOG_TAG by lazy {
            ArticleStubWidgetHolder::class.java.simpleName
        }

        /**
         * @param parentView the parent view for creating the view
         * @param relatedArticleslayoutResource the layout resource id for the particular layout
         *
         * @return a view of the required resource id.
         */
        fun createView(
            parentView: ViewGroup,
            relatedArticleslayoutResource: Int? = null
        ) = LayoutInflater.from(parentView.context).inflate(
            relatedArticleslayoutResource ?: R.layout.holder_article_summary,
            parentView, false
        )

        /**
         * Used to create different types of article stub widget holders.
         *
         * @param parentView the view which contains the view
         * @param relatedArticleslayoutResource layout resource of the view
         *
         * @return An instance of the view holder to be used.
         */
        fun newInstance(
            parentView: ViewGroup,
            relatedArticleslayoutResource: Int? = null,
            articleSummaryImagePlaceHolderRes: Int? = null,
            theme: CosmosUiConfig,
            showUpdatedTime: Boolean
        ) = ArticleStubWidgetHolder(
            itemView = createView(parentView, relatedArticleslayoutResource),
            theme = theme,
            articleSummaryImagePlaceHolderRes = articleSummaryImagePlaceHolderRes,
            showUpdatedTime = showUpdatedTime


        )
    }

    /**
     * Click view object for clicking some action for the article.
     */
    val clickView by lazy {
        itemView.findViewById<View>(R.id.summary_click)
    }

    /**
     * Background view of the stub, colored from the theme.
     */
    private val backgroundView by lazy {
        itemView.findViewById<View>(R.id.article_summary_background_view)
    }

    /**
     * Text view to contain the title.
     */
    private val titleView by lazy {
        // Each view is found once per holder. Theme colors and fonts are applied on that first
        // access, and any view missing from the layout stays null.
        itemView.findViewById<TextView>(R.id.summary_title)?.also {
            it.setTextColor(theme.colorText)
            it.typeface = theme.fontTitle
        }
    }

    /**
     * Text view to contain the section.
     */
    private val sectionView by lazy {
        itemView.findViewById<TextView>(R.id.summary_section)?.also {
            it.setTextColor(theme.colorAccent)
            it.typeface = theme.fontAccent
        }
    }

    /**
     * Text view to contain the synopsis.
     */
    private val synopsisView by lazy {
        itemView.findViewById<TextView>(R.id.summary_synopsis)?.also {
            it.setTextColor(theme.colorText)
            it.typeface = theme.fontRegular
            UiUtils.fixFixedSizeTextViewTextCutOffOnLayout(it)
        }
    }

    /**
     * Image view to contain the image.
     */
    private val imageView by lazy {
        itemView.findViewById<ImageView>(R.id.summary_image)
    }

    /**
     * Image view to show content type icon. This is for premium and registration articles.
     */
    private val premiumIcon by lazy {
        itemView.findViewById<ImageView>(R.id.content_type_icon)
    }

    /**
     * textView to show published time for related articles.
     */
    private val publishedTime by lazy {
        itemView.findViewById<TextView>(R.id.published_time)?.also {
            it.setTypeface(theme.fontPublishedTime)
            // Falls back to the meta color when no published-time color is configured.
            it.setTextColor(theme.colorPublishedTime ?: theme.colorMeta)
        }
    }

    /**
     * ImageView shown when the article has a sponsor.
     */
    private val sponsorView by lazy {
        itemView.findViewById<ImageView>(R.id.sponsored_label)
    }

    override fun update(widget: ProcessedWidget<*>) {
        // processedData must be a CosmosArticleStub; a null or any other type throws here before
        // anything is bound.
        val item = (widget.processedData as CosmosArticleStub)
        item.let { stub: CosmosArticleStub ->
            itemView.apply {
                visibility = View.VISIBLE
                theme.apply {
                    // Background view of the article stub coming over the image
                    if (theme.colorRelatedArticleBgColor != null) {
                        // The related-article background color wins over the primary color. If
                        // neither is set, the background is left as it is.
                        backgroundView.setBackgroundColor(theme.colorRelatedArticleBgColor)
                    } else if (theme.colorPrimary != null) {
                        backgroundView.setBackgroundColor(theme.colorPrimary)
                    }
                    // Overrides the text colors applied when the views were first looked up, so
                    // related-article text falls back to the normal text color.
                    titleView?.setTextColor(theme.colorRelatedArticleText
                        ?: theme.colorText)
                    synopsisView?.setTextColor(theme.colorRelatedArticleText
                        ?: theme.colorText)

                }

                // Set the title text if present.
                titleView?.text=stub.title

                // Set the color of the section text.
                sectionView?.setTextColor(theme.colorAccent)

                // Set the section text.
                sectionView?.apply {
                    // If section name is present, set the text and make the view visible.
                    if (!stub.section?.name.isNullOrEmpty()) {
                        // The text is set and cleared on each bind so that a reused holder never
                        // shows the previous stub's section.
                        this.text = stub.section?.name
                        this.visibility = View.VISIBLE
                    } else {
                        // Else, set the view as gone.
                        this.text = ""
                        this.visibility = View.GONE
                    }
                }

                // Set the synopsis text.
                synopsisView?.apply {
                    val synopsis = stub.synopsis
                    // If synopsis data is present, set it and make the view visible.
                    if (!synopsis.isNullOrEmpty()) {
                        // Synopsis is HTML and is converted before display.
                        val text = UiUtils.fromHtml(this, synopsis)
                        this.text = text
                        this.visibility = View.VISIBLE
                        // Posted so the calculation runs after layout, when height holds the
                        // measured size instead of 0.
                        this.post {
                            // Show only as many lines as fit in the laid out height.
                            if (lineHeight > 0) {
                                // Caps the synopsis at the number of whole lines that fit, e.g. a
                                // height of 130 px with a line height of 40 px gives 3 lines. The
                                // lineHeight check avoids dividing by zero.
                                maxLines = height / lineHeight
                            }
                        }
                    } else {
                        // Else, set it as gone.
                        this.text = ""
                        this.visibility = View.GONE
                    }
                }
                //Set Line Spacing
                if(theme.customLineSpacing){
                    // TextView.setLineHeight exists only from API 28 (P), so older devices, or
                    // themes without both heights, fall back to the spacing multiplier.
                    if(theme.textLineSpaceHeight!=null && theme.titleLineSpaceHeight!=null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ){
                        titleView?.lineHeight = theme.titleLineSpaceHeight
                        synopsisView?.lineHeight = theme.textLineSpaceHeight
                    }else if(theme.lineSpacingMultiplier!= null && theme.titleSpacingMultiplier != null){
                        // The title uses titleSpacingMultiplier and the synopsis
                        // lineSpacingMultiplier, with 1 px of extra spacing added per line.
                        titleView?.setLineSpacing(1f,theme.titleSpacingMultiplier)
                        synopsisView?.setLineSpacing(1f,theme.lineSpacingMultiplier)
                    }
                }

                // Set the image.
                imageView?.apply imageView@{
                    stub.image?.apply {
                        // If the image is present, load the original quality one for the image and use the base64 coded image as placeHolder.
                        Picasso.with(itemView.context).load(this@apply.url)
                            .placeholder(
                                UiUtils.drawableFromBase64(
                                    this@apply.blur,
                                    "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7",
                                    itemView.context,
                                    R.drawable.placeholder_animation
                                )
                            ).into(this@imageView)
                        // Shown right away, so the placeholder is visible while the full image
                        // loads.
                        this@imageView.visibility = View.VISIBLE
                    } ?: kotlin.run {
                        // Else, load the custom placeHolder image if that is present else do not show the image view.
                        articleSummaryImagePlaceHolderRes?.apply {
                            // With no image on the stub, the caller's placeholder resource is
                            // shown. Without one, the image view is removed from the layout.
                            this@imageView.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    itemView.resources,
                                    this,
                                    null
                                )
                            )
                            this@imageView.visibility = View.VISIBLE
                        } ?: kotlin.run {
                            this@imageView.visibility = View.GONE
                        }
                    }

                }

                // Show the lock icon for premium and registration content; hide the icon when there is no content type.
                val contentType = stub.content_type
                if (!contentType.isNullOrEmpty()) {
                    // setLockView is called on the CosmosContentType built from this value, but
                    // only for "premium" and "registration".
                    CosmosContentType.newInstance(contentType).apply {
                        if (contentType == CosmosContentType.PREMIUM || contentType == CosmosContentType.REGISTRATION) {
                            premiumIcon?.let { setLockView(it) }
                        } else {
                            premiumIcon?.visibility = View.GONE
                        }
                    }
                } else {
                    // With no content type, the icon is hidden.
                    premiumIcon?.visibility = View.GONE
                }

                stub.published?.apply {
                    var time = ""
                    // The "Updated " prefix needs both the showUpdatedTime flag and
                    // DateTimeUtils.isLessThan12Hours on published and updated. The readable time
                    // is always relative to the current clock.
                    if (DateTimeUtils.isLessThan12Hours(stub.published, stub.updated) && showUpdatedTime) {
                        time = "Updated " + UiUtils.getReadableTime(this, Calendar.getInstance().timeInMillis)
                    } else {
                        time = UiUtils.getReadableTime(this, Calendar.getInstance().timeInMillis)
                    }

                    // Nothing is written here when published is null.
                    publishedTime?.text = time
                }

                sponsorView?.apply {
                    // The sponsor label depends only on whether a sponsor object is present, not
                    // on its contents.
                    this.visibility = if(stub.sponsor!=null)  View.VISIBLE else View.GONE
                }
            }
        }
    }
}
