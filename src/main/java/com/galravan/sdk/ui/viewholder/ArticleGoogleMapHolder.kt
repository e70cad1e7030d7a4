/*
 * Shows a map widget as a static map picture and opens the full map when tapped. The holder picks
 * a destination from the widget data, builds a static map URL with a zoom level and the API key,
 * and loads it into map_image with Picasso. Tapping map_click sends a geo intent to the Google
 * Maps app, or opens a browser link if that app is missing. When there is no destination, the
 * image is hidden. The theme background is applied once, in init.
 */
package com.galravan.sdk.ui.viewholder

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.ArticleWidgetUtils
import com.galravan.sdk.ui.utils.UiUtils
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.widget_google_map.view.*
import timber.log.Timber

class ArticleGoogleMapHolder(
        itemView: View,
        private val staticMapApiKey: String?,
        theme: CosmosUiConfig
) : ArticleWidgetHolder(itemView, theme), OnlineSensitiveViewHolder {

    /**
     * This is the same view that update reaches as itemView.map_image. The cast is non-null, so a
     * layout without this view throws when the property is first read.
     */
    override val onlineView: ImageView by lazy { itemView.findViewById(R.id.map_image) as ImageView }
    /**
     * The nullable cast lets layouts without this view skip the colouring in init.
     */
    private val mapRoot: FrameLayout? by lazy { itemView.findViewById(R.id.map_click) as FrameLayout? }

    private val mapBackground: ConstraintLayout? by lazy { itemView.findViewById(R.id.bg_map) as ConstraintLayout? }


    init {
        mapBackground?.setBackgroundColor(theme.colorBackground)
        mapRoot?.setBackgroundColor(theme.colorBackground)
    }

    override fun update(widget: ProcessedWidget<*>) {
        val data = widget.data

        // Prefer the address; fall back to coordinates when no address is set
        val destination = if (data?.address.isNullOrEmpty()) data?.coordinates else data?.address

        if (!destination.isNullOrEmpty()) {

            // A zoom of 12 becomes "12". When there is no zoom, "16" is used.
            val zoom = data?.zoom?.toString() ?: FALLBACK_ZOOM
            val staticUrl = ArticleWidgetUtils.getStaticMapUrl(destination, zoom, staticMapApiKey)

            Timber.d("url = $staticUrl")

            Picasso.with(itemView.context)
                    .load(staticUrl)
                    .into(itemView.map_image)

            // The listener is set again on each bind, so the lambda uses this binding's
            // destination and replaces the one from the last binding.
            itemView.map_click.setOnClickListener {
                Timber.d("clicked")
                try {

                    // The geo:0,0?q= form asks for a search on the query text instead of a fixed
                    // point. Uri.encode escapes spaces and commas, so "Main St" becomes
                    // "Main%20St".
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(destination)}"))
                    // Because the intent is limited to this one package, it throws
                    // ActivityNotFoundException when that app is not installed, and the catch
                    // below handles it.
                    intent.setPackage("com.google.android.apps.maps")

                    ContextCompat.startActivity(itemView.context, intent, null)

                } catch (e: ActivityNotFoundException) {
                    // Google Maps is not installed: open the map in a browser instead
                    Timber.w(e, "geo intent failed ")
                    val webLink = ArticleWidgetUtils.getMapUri(destination)
                    UiUtils.gotoBrowser(webLink, itemView.context)
                }
            }

            // Visibility is set back here because a recycled holder may have hidden the image in
            // an earlier bind.
            itemView.map_image.visibility = View.VISIBLE

        } else {
            itemView.map_image.visibility = View.GONE
        }
    }

    companion object {
        const val FALLBACK_ZOOM = "16"

        val LOG_TAG by lazy { ArticleGoogleMapHolder::class.java.simpleName }


        /**
         * attachToRoot is false because the RecyclerView attaches the item view itself.
         */
        fun createView(parentView: ViewGroup): View {
            return LayoutInflater.from(parentView.context).inflate(R.layout.widget_google_map, parentView, false);
        }

        fun newInstance(parentView: ViewGroup, staticMapApiKey: String?, theme: CosmosUiConfig): ArticleGoogleMapHolder {
            return ArticleGoogleMapHolder(createView(parentView), staticMapApiKey, theme)
        }
    }
}
