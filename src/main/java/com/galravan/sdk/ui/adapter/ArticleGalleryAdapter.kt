package com.galravan.sdk.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosImage
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.callback.GalleryCaptionCallback
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.viewholder.ArticleImageHolder

/**
 * The pages of the full-screen gallery, one image each. A caption opened or closed on one page
 * is opened or closed on every page.
 */
class ArticleGalleryAdapter(
    private val images: List<CosmosImage>,
    private val theme: CosmosUiConfig
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), GalleryCaptionCallback {

    var isCaptionVisible = false
        private set

    companion object {
        /**
         * Computed once, on first use, from the class's simple name.
         */
        val LOG_TAG by lazy { ArticleGalleryAdapter::class.java.simpleName }

    }

    override fun getItemCount() = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A page must fill the pager, and the image widget sets its own layout params, so it sits
        // in a frame.
        val page = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(theme.colorBackground)
        }
        LayoutInflater.from(parent.context).inflate(R.layout.widget_image, page, true)
        ArticleImageHolder.applyTheme(page, theme)
        return object : RecyclerView.ViewHolder(page) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        ArticleImageHolder.update(holder.itemView, images[position], this, isCaptionVisible, true)
    }

    override fun onCaptionVisibilityChanged(isVisible: Boolean) {
        isCaptionVisible = isVisible
        notifyDataSetChanged()
    }
}
