package com.galravan.sdk.ui.viewholder

import android.content.res.ColorStateList
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.google.android.material.button.MaterialButton

// The views that a widget layout may share with widget_html: its launcher button, container and
// root, and the special-report mark of a section row.

/** The launcher of a full-screen HTML widget, in the accent colour. */
internal fun createButton(itemView: View, theme: CosmosUiConfig): MaterialButton? =
    itemView.findViewById<MaterialButton>(R.id.html_launcher)?.apply {
        supportBackgroundTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(theme.colorAccent)
        )
        text = itemView.resources.getText(R.string.holder_play_puzzle)
    }

internal fun createHtmlContainer(itemView: View): ConstraintLayout? =
    itemView.findViewById(R.id.html_container)

internal fun createHtmlRoot(itemView: View): FrameLayout? =
    itemView.findViewById(R.id.html_layout_root)

/**
 * The mark of a special-report section, in the accent colour. A custom row layout without one gets
 * a detached view, so nothing shows.
 */
internal fun createSpecialReportRootView(itemView: View, theme: CosmosUiConfig): ConstraintLayout =
    (itemView.findViewById(R.id.special_report_root) ?: ConstraintLayout(itemView.context)).apply {
        setBackgroundColor(theme.colorAccent)
    }
