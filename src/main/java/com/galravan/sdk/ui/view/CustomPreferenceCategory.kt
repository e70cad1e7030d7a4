/*
 * Category header for a preference screen that restyles its title TextView on every bind, using
 * the font and optional title color of a CosmosUiConfig. The theme is kept in a field set by
 * setPreferenceTheme, so it has to be set before binding, and until then the title keeps its
 * default look.
 */
package com.galravan.sdk.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import com.galravan.sdk.ui.model.CosmosUiConfig

class CustomPreferenceCategory : PreferenceCategory {

    private var theme: CosmosUiConfig? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        setPreferenceFont(holder)
    }

    private fun setPreferenceFont(holder: PreferenceViewHolder?) {
        holder?.let { preferenceHolder ->
            this.theme?.let { theme ->
                val titleTextView = preferenceHolder.findViewById(android.R.id.title) as TextView
                titleTextView.setTypeface(theme.fontSettingsTitle)
                // A null colorOverTitle keeps the title's current color, though the font is still
                // applied.
                theme.colorOverTitle?.let { colorOverTitle ->
                    titleTextView.setTextColor(colorOverTitle)
                }
            }
        }
    }

    // fun for set theme for this preference
    fun setPreferenceTheme(theme: CosmosUiConfig?) {
        this.theme = theme
    }

}
