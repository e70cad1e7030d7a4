/*
 * Shows a gallery full screen. newInstance packs the images and theme into the fragment's
 * arguments, and onCreateView reads them back to build a ViewPager2 backed by
 * ArticleGalleryAdapter. Because the data lives in arguments, a fragment the framework recreates
 * finds the same images.
 */
package com.galravan.sdk.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.galravan.sdk.core.model.CosmosImage
import com.galravan.sdk.ui.adapter.ArticleGalleryAdapter
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils

/** The images of a gallery widget, full screen, one page each. */
class ArticleGalleryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // Missing images give an empty pager, and a missing theme falls back to the default
        // config.
        val images = args.getParcelableArrayList<CosmosImage>(KEY_IMAGES) ?: arrayListOf()
        val theme = args.getParcelable(KEY_THEME) ?: UiUtils.getDefaultUiConfig()
        return ViewPager2(inflater.context).apply {
            setBackgroundColor(theme.colorBackground)
            // Shown over the article, so touches must not reach it.
            isClickable = true
            adapter = ArticleGalleryAdapter(images, theme)
        }
    }

    companion object {
        val TAG: String by lazy { ArticleGalleryFragment::class.java.simpleName }

        private const val KEY_IMAGES = "gallery_images"
        private const val KEY_THEME = "gallery_theme"

        /** Null when there is no image to show. */
        fun newInstance(images: List<CosmosImage>, theme: CosmosUiConfig): ArticleGalleryFragment? =
            if (images.isEmpty()) null else ArticleGalleryFragment().apply {
                arguments = Bundle().apply {
                    // Copied into an ArrayList because that is the type the Bundle method takes.
                    putParcelableArrayList(KEY_IMAGES, ArrayList(images))
                    putParcelable(KEY_THEME, theme)
                }
            }
    }
}
