/*
 * Binds one article summary into a list row whose views are looked up lazily and may be absent, so
 * each bind step skips a missing view. The lazy lookups apply theme fonts and colours once. update
 * then sets the per-summary text, colours, visibility and clicks, and hands image loading to
 * bindImage and the set-or-hide logic to show. newInstance inflates the row from a custom layout
 * or the default one.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.core.utils.DateTimeUtils
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.squareup.picasso.Picasso
import java.util.Calendar

/**
 * One article of a list: title, section, image, author, time and the app's treatment icon. Every
 * view but summary_click is optional, so a publication's own layout may hold any of them. A big
 * row shows the header image and, with hasCaptionView, the image's caption.
 */
class ArticleSummaryHolder(
    itemView: View,
    private val isBig: Boolean,
    private val theme: CosmosUiConfig,
    private val showAuthor: Boolean,
    private val hasCaptionView: Boolean,
    private val showUpdatedTime: Boolean
) : RecyclerView.ViewHolder(itemView) {

    /** Where a tap opens the article. */
    val clickView: View by lazy { itemView.findViewById(R.id.summary_click) }

    /** The ad of the row, if it shows one; the adapter frees it when the row is recycled. */
    var adView: PublisherAdView? = null

    /**
     * Each lookup runs at most once per holder, and a missing id is cached as null.
     */
    private val backgroundView: View? by lazy {
        itemView.findViewById<View>(R.id.article_summary_background_view)
    }
    private val titleView: TextView? by lazy {
        itemView.findViewById<TextView>(R.id.summary_title)?.apply { typeface = theme.fontTitle }
    }
    /**
     * Colours and fonts that depend only on the theme are set here once, not on every bind.
     */
    private val sectionView: TextView? by lazy {
        itemView.findViewById<TextView>(R.id.summary_section)?.apply {
            setTextColor(theme.colorSection ?: theme.colorAccent)
            typeface = theme.fontAccent
        }
    }
    private val captionView: TextView? by lazy {
        itemView.findViewById<TextView>(R.id.summary_synopsis)?.apply { typeface = theme.fontRegular }
    }
    private val authorView: TextView? by lazy {
        itemView.findViewById<TextView>(R.id.summary_author)?.apply {
            setTextColor(theme.colorAuthor ?: theme.colorMeta)
            typeface = theme.fontAuthor
        }
    }
    private val publishedView: TextView? by lazy {
        itemView.findViewById<TextView>(R.id.published_time)?.apply {
            setTextColor(theme.colorPublishedTime ?: theme.colorMeta)
            typeface = theme.fontPublishedTime
        }
    }
    private val imageView: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.summary_image) }
    private val treatmentView: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.summary_treatment) }

    /**
     * getTreatment gives the icon laid over the image (none for null); getArticleSummaryBackground
     * marks the summaries drawn on a dark background. captionMaxLines 0 shows what fits. A
     * summary carries no access level, so enableFreelabel has nothing to mark.
     */
    fun update(
        summary: CosmosArticleSummary,
        getTreatment: ((CosmosArticleSummary) -> Int?)?,
        getArticleSummaryBackground: ((CosmosArticleSummary) -> Boolean)?,
        imagePlaceHolderRes: Int?,
        position: Int,
        onAuthorClickListener: OnClickListener<CosmosAuthor>?,
        captionMaxLines: Int,
        enableFreelabel: Boolean
    ) {
        // Only an explicit true makes the row dark. A null callback or false gives the light
        // style.
        val dark = getArticleSummaryBackground?.invoke(summary) == true
        // On a dark row, text takes the background colour so it contrasts with the dark fill.
        val textColour = if (dark) theme.colorBackground else theme.colorText
        // Without a primary-dark colour, a dark row is filled with the text colour.
        backgroundView?.setBackgroundColor(
            if (dark) theme.colorPrimaryDark ?: theme.colorText else theme.colorBackground
        )
        titleView?.apply {
            setTextColor(textColour)
            text = UiUtils.fromBasicHtml(summary.title_section_text ?: "")
        }
        show(sectionView, summary.section?.name)
        // Big rows prefer image_header and small rows prefer image, each falling back to the
        // other. For example, a summary with only image_header still shows it in a small row.
        val image = if (isBig) summary.image_header ?: summary.image else summary.image ?: summary.image_header
        captionView?.let { view ->
            view.setTextColor(textColour)
            // The caption is set only on big rows with hasCaptionView. Otherwise it is null, which
            // show hides.
            show(view, image?.description.takeIf { isBig && hasCaptionView })
            // A value of 0 or less leaves the current maxLines untouched.
            if (captionMaxLines > 0) view.maxLines = captionMaxLines
        }
        val author = summary.author
        show(authorView, author?.name.takeIf { showAuthor })
        // The listener is cleared when there is no author or callback, so a recycled row does not
        // keep an earlier author's click.
        authorView?.setOnClickListener(
            if (author != null && onAuthorClickListener != null) {
                View.OnClickListener { onAuthorClickListener.onClick(author) }
            } else null
        )
        // A null published time hides the view. Otherwise the time is formatted against the
        // current time in milliseconds.
        show(publishedView, summary.published?.let { published ->
            val time = UiUtils.getReadableTime(published, Calendar.getInstance().timeInMillis)
            // The "Updated" prefix appears only with showUpdatedTime on and
            // DateTimeUtils.isLessThan12Hours true for published and updated.
            if (showUpdatedTime && DateTimeUtils.isLessThan12Hours(published, summary.updated)) {
                "Updated $time"
            } else time
        })
        bindImage(image, imagePlaceHolderRes)
        treatmentView?.let { view ->
            val treatment = getTreatment?.invoke(summary)
            if (treatment != null) view.setImageResource(treatment)
            // Without a treatment the icon is hidden, and its resource is left unchanged.
            view.visibility = if (treatment != null) View.VISIBLE else View.GONE
        }
        // Accessibility label with a 1-based index. For example, position 4 reads "5: " followed
        // by the title.
        itemView.contentDescription = "${position + 1}: ${summary.title_section_text ?: ""}"
    }

    /**
     * With a URL, Picasso loads the image over a placeholder that UiUtils.drawableFromBase64
     * builds from the image's blur value. With no URL, placeHolderRes is shown if given. Otherwise
     * the view is hidden.
     */
    private fun bindImage(image: com.galravan.sdk.core.model.CosmosImage?, placeHolderRes: Int?) {
        val view = imageView ?: return
        if (image?.url != null) {
            Picasso.with(itemView.context).load(image.url).placeholder(
                UiUtils.drawableFromBase64(
                    image.blur, "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7",
                    itemView.context, R.drawable.placeholder_animation
                )
            ).into(view)
            view.visibility = View.VISIBLE
        } else if (placeHolderRes != null) {
            view.setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, placeHolderRes, null))
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * Null and empty both hide the view. The text is still cleared so a recycled row shows nothing
     * stale.
     */
    private fun show(view: TextView?, text: CharSequence?) {
        view ?: return
        view.text = text ?: ""
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * A null layoutRes falls back to holder_article_summary. Inflating with attachToRoot false
         * leaves attaching to the RecyclerView.
         */
        fun newInstance(
            parentView: ViewGroup,
            isBig: Boolean,
            theme: CosmosUiConfig,
            layoutRes: Int?,
            showAuthor: Boolean,
            hasCaptionView: Boolean,
            showUpdatedTime: Boolean
        ) = ArticleSummaryHolder(
            LayoutInflater.from(parentView.context)
                .inflate(layoutRes ?: R.layout.holder_article_summary, parentView, false),
            isBig, theme, showAuthor, hasCaptionView, showUpdatedTime
        )
    }
}
