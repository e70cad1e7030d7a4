/*
 * Binds a single image, with optional title, description and author caption, into an inflated item
 * view, both in article lists and in a full-screen gallery. The companion object holds the logic
 * as functions of a View, so callers can inflate with createView, style with applyTheme and fill
 * with update without a holder instance. The holder itself only runs applyTheme in init and
 * forwards its calls to the companion. update sizes the root and the image, sets caption
 * visibility and click listeners, and fills the text views. It then loads the picture with Picasso
 * and registers Zoomy on it, while updateCaptionVisibility later switches the caption holder
 * against the caption and close buttons.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.ablanco.zoomy.Zoomy
import com.galravan.sdk.core.model.CosmosImage
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.callback.GalleryCaptionCallback
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.UiUtils
import com.squareup.picasso.Picasso
import timber.log.Timber
import java.util.Locale

class ArticleImageHolder(itemView: View, theme: CosmosUiConfig) : ArticleWidgetHolder(itemView, theme) {

    companion object {
        val LOG_TAG by lazy { ArticleImageHolder::class.java.simpleName }

        /**
         * Inflates a fresh view through createView and wraps it; the theme is applied by the
         * holder's init.
         */
        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig) =
            ArticleImageHolder(createView(parentView), theme)

        fun createView(parentView: ViewGroup): View {
            val inflater = LayoutInflater.from(parentView.context)
            // Passing parentView with attachToRoot false lets the layout's root params resolve
            // against the parent without attaching the view now.
            return inflater.inflate(R.layout.widget_image, parentView, false)
        }

        /**
         * All three caption text views get the same white colour; only the typeface differs, the
         * title font for the title and the regular font for description and author.
         */
        fun applyTheme(itemView: View, theme: CosmosUiConfig) {

            itemView.findViewById<TextView>(R.id.image_widget_title).apply {
                setTextColor(itemView.resources.getColor(R.color.cosmos_white))
                typeface = theme.fontTitle
            }

            itemView.findViewById<TextView>(R.id.image_widget_descript).apply {
                setTextColor(itemView.resources.getColor(R.color.cosmos_white))
                typeface = theme.fontRegular
            }

            itemView.findViewById<TextView>(R.id.image_widget_author).apply {
                setTextColor(itemView.resources.getColor(R.color.cosmos_white))
                typeface = theme.fontRegular
            }
        }

        fun update(
            itemView: View,
            image: CosmosImage?,
            galleryCallback: GalleryCaptionCallback? = null,
            isCaptionVisible: Boolean = false,
            fromGalleryFragment: Boolean = false
        ) {
            // A gallery callback marks the gallery context: it makes the root fill its parent's
            // height and is passed on to the image sizing below. For example, an article list
            // calls update without a callback, so the root wraps its content.
            val toAdaptLayout = galleryCallback != null
            val imageWidget = itemView.findViewById<ConstraintLayout>(R.id.image_widget_root)
            val imageView = itemView.findViewById<ImageView>(R.id.image_widget_image)
            val titleView = itemView.findViewById<TextView>(R.id.image_widget_title)
            val descriptionView = itemView.findViewById<TextView>(R.id.image_widget_descript)
            val authorView = itemView.findViewById<TextView>(R.id.image_widget_author)
            val captionBtn = itemView.findViewById<AppCompatImageButton>(R.id.image_widget_caption_btn)
            val captionHolder = itemView.findViewById<ConstraintLayout>(R.id.image_widget_caption_holder)
            val closeBtn = itemView.findViewById<AppCompatImageView>(R.id.image_holder_close)
            // Only the root lookup is null-checked, so a layout without image_widget_root skips
            // the resize while the other views are still bound.
            if (imageWidget != null) {
                if (toAdaptLayout) {
                    imageWidget.layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                } else {
                    imageWidget.layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                }
            }
            // Height is set only when both dimensions are known, otherwise the inflated layout's
            // height stays; the value comes from UiUtils.getMaxHeightForMaxWidth given width,
            // height and toAdaptLayout.
            if (image?.height != null && image.width != null) {
                imageView.layoutParams.height = UiUtils.getMaxHeightForMaxWidth(
                    itemView.context, image.width, image.height, toAdaptLayout
                )
            }
            // If image mode is in the full screen adapt the layout
            if (fromGalleryFragment) {
                // Moving the guidelines to 0 and 1 widens the area they bound to the full width;
                // the params are reassigned so the change requests a new layout.
                itemView.findViewById<Guideline>(R.id.left_guideline).apply {
                    val params = layoutParams as ConstraintLayout.LayoutParams
                    params.guidePercent = 0f
                    layoutParams = params
                }
                itemView.findViewById<Guideline>(R.id.right_guideline).apply {
                    val params = layoutParams as ConstraintLayout.LayoutParams
                    params.guidePercent = 1f
                    layoutParams = params
                }
            }
            // Caption button and caption holder are set as opposites; the close button's
            // visibility is left to updateCaptionVisibility.
            captionBtn.visibility = if (!isCaptionVisible) View.VISIBLE else View.GONE
            captionHolder.visibility = if (isCaptionVisible) View.VISIBLE else View.GONE
            // Listeners are replaced on every bind, so a recycled view refers only to the current
            // call's views and callback.
            captionBtn.setOnClickListener(CaptionClickListener(itemView, captionHolder, captionBtn, closeBtn, galleryCallback))
            closeBtn.setOnClickListener(CloseClickListener(itemView, captionHolder, captionBtn, galleryCallback))
            val description = image?.description
            // The description also serves as the image's accessibility content description; when
            // it is empty the content description is not changed.
            if (!description.isNullOrEmpty()) {
                imageView.contentDescription = description
                descriptionView.text = description
                descriptionView.visibility = View.VISIBLE
            } else {
                descriptionView.visibility = View.GONE
            }
            val title = image?.title
            if (!title.isNullOrEmpty()) {
                titleView.text = title
                titleView.visibility = View.VISIBLE
            } else {
                titleView.visibility = View.GONE
            }

            val author = image?.author
            if (!author.isNullOrEmpty()) {
                // The author is upper-cased with the default locale and prefixed by a bold label,
                // so "ray" shows as bold "Image:" followed by "RAY".
                authorView.text = UiUtils.fromBasicHtml("<b>Image:</b> ${author.uppercase(Locale.getDefault())}")
                authorView.visibility = View.VISIBLE
            } else {
                authorView.visibility = View.GONE
            }
            // With no caption text at all the caption button is hidden even when isCaptionVisible
            // is false, overriding the choice made above.
            if (author.isNullOrEmpty() && title.isNullOrEmpty() && description.isNullOrEmpty()) {
                captionBtn.visibility = View.GONE
            }
            val url = image?.url
            // With a null image the text views are hidden, but the image view is neither loaded
            // nor cleared and no zoom is registered.
            if (image != null) {
                // The placeholder comes from UiUtils.drawableFromBase64, given image.blur, a
                // fallback encoded string and an animated drawable resource; which one is used is
                // decided inside that helper.
                Picasso.with(itemView.context)
                    .load(url)
                    .placeholder(
                        UiUtils.drawableFromBase64(
                            image.blur,
                            "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7",
                            itemView.context,
                            R.drawable.placeholder_animation
                        )
                    ).into(imageView)
                // Zoomy needs the hosting Activity, which scanForActivity finds from the view's
                // context; registration repeats on each bind of a non-null image.
                Zoomy.Builder(UiUtils.scanForActivity(itemView.context))
                    .target(imageView)
                    .animateZooming(true)
                    .enableImmersiveMode(false)
                    .register()
            }
        }

        /**
         * Unlike update, this also sets the close button, which is shown only while the caption is
         * open.
         */
        fun updateCaptionVisibility(itemView: View, isVisible: Boolean) {
            val captionBtn = itemView.findViewById<AppCompatImageButton>(R.id.image_widget_caption_btn)
            val captionHolder = itemView.findViewById<ConstraintLayout>(R.id.image_widget_caption_holder)
            val closeBtn = itemView.findViewById<AppCompatImageView>(R.id.image_holder_close)
            captionHolder.visibility = if (isVisible) View.VISIBLE else View.GONE
            captionBtn.visibility = if (!isVisible) View.VISIBLE else View.GONE
            closeBtn.visibility = if (!isVisible) View.GONE else View.VISIBLE
        }
    }

    init {
        // Styling happens once per holder, at construction; update only fills content.
        applyTheme(itemView, theme)
    }

    /**
     * Only the widget's image is bound; callback, caption state and gallery flag take their
     * defaults, so the root wraps its content and the caption starts closed.
     */
    override fun update(widget: ProcessedWidget<*>) {

        val data = widget.data
        Timber.d("createImageWidget: data = $data")

        update(itemView, data?.image)
    }

    fun updateCaptionVisibility(isCaptionVisible: Boolean) {
        updateCaptionVisibility(itemView, isCaptionVisible)
    }
}
