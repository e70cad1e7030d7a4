/*
 * Hosts a roadblock inside a list of article widgets by giving an empty full-width FrameLayout to
 * a callback supplied by the caller. newInstance builds the container and stores the content type
 * and the callback. Each update clears the container and calls the callback, which decides what to
 * add.
 */
package com.galravan.sdk.ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget

class RoadblockWidgetHolder(
    itemView: View,
    private val contentType: String?,
    private val addRoadBlockView: (String?, ViewGroup) -> Unit,
    theme: CosmosUiConfig
) : ArticleWidgetHolder(itemView, theme) {

    companion object {
        val LOG_TAG by lazy { RoadblockWidgetHolder::class.java.simpleName }

        /**
         * Only the parent's context is read; theme is not used here. The container stays empty
         * until update runs.
         */
        fun createView(parentView: ViewGroup, theme: CosmosUiConfig): View {
            return FrameLayout(parentView.context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }

        fun newInstance(
            parentView: ViewGroup,
            contentType: String?,
            addRoadBlockView: (String?, ViewGroup) -> Unit,
            theme: CosmosUiConfig
        ): RoadblockWidgetHolder {
            return RoadblockWidgetHolder(createView(parentView, theme), contentType, addRoadBlockView, theme)
        }
    }

    override fun update(widget: ProcessedWidget<*>) {
        // The container is cleared and re-populated with the roadblock view each time.
        (itemView as ViewGroup).run {
            removeAllViews()
            // The widget argument is never read, so what appears depends only on contentType and
            // the callback.
            addRoadBlockView(contentType, this)
        }
    }
}
