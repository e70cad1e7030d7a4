/*
 * Shows the first image of an article widget's image list as a preview, with an icon button that
 * opens a full gallery fragment over the activity's content. The instance `update` passes the
 * widget's image list to the companion's `update`, so the same binding can run with or without a
 * holder instance. A null or empty list hides both the preview and the icon. `applyTheme` does
 * nothing here; `init` still calls it.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import com.galravan.sdk.core.model.CosmosImage
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.fragment.ArticleGalleryFragment
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import timber.log.Timber

class ArticleGalleryHolder(itemView: View, theme: CosmosUiConfig) : ArticleWidgetHolder(itemView, theme) {
    companion object {
        val LOG_TAG by lazy { ArticleGalleryHolder::class.java.simpleName }

        fun createView(parentView: ViewGroup): View {
            return LayoutInflater.from(parentView.context)
                    .inflate(R.layout.widget_image_gallery, parentView, false)
        }

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): ArticleGalleryHolder {
            return ArticleGalleryHolder(createView(parentView), theme)
        }

        /**
         * Returns before any click listener is set, so with no images only visibility changes.
         */
        fun update(itemView: View, images: List<CosmosImage>?, theme: CosmosUiConfig) {
            if (images == null || images.isEmpty()) {
                itemView.findViewById<View>(R.id.gallery_widget_image).visibility = View.GONE
                itemView.findViewById<View>(R.id.gallery_widget_icon).visibility = View.GONE
                return
            }

            // Only the first image is previewed; the whole list goes to the fragment on click,
            // e.g. three images show images[0] here and all three in the gallery.
            val galleryItem = images[0]
            itemView.findViewById<AppCompatImageButton>(R.id.gallery_widget_icon).visibility = View.VISIBLE

            // The preview view is themed and bound through ArticleImageHolder's companion helpers,
            // then made visible.
            ArticleImageHolder.applyTheme(itemView.findViewById(R.id.gallery_widget_image), theme)
            ArticleImageHolder.update(itemView.findViewById(R.id.gallery_widget_image), galleryItem)
            itemView.findViewById<View>(R.id.gallery_widget_image).visibility = View.VISIBLE

            // The listener captures this call's list and theme, so rebinding replaces it with the
            // new data.
            itemView.findViewById<AppCompatImageButton>(R.id.gallery_widget_icon).setOnClickListener {
                Timber.d("Gallery item clicked")
                val fragment = ArticleGalleryFragment.newInstance(images, theme)
                // The cast requires the item view's context to be an AppCompatActivity; any other
                // context type throws ClassCastException.
                val fragManager = (itemView.context as AppCompatActivity).supportFragmentManager
                if (fragment != null && fragManager != null) {
                    // Adds the fragment on top of android.R.id.content under its tag and records
                    // it on the back stack, so Back removes it and returns to the article.
                    fragManager.beginTransaction()
                            .add(android.R.id.content, fragment, ArticleGalleryFragment.TAG)
                            .addToBackStack(null).commit()
                }
            }
        }

        fun applyTheme(itemView: View, theme: CosmosUiConfig) = Unit // empty
    }

    init {
        applyTheme(itemView, theme)
    }

    override fun update(widget: ProcessedWidget<*>) {
        update(itemView, widget.data?.images, theme)
    }
}
