/*
 * Lets the user pick one of three text sizes with a seek bar and shows sample text in regular,
 * bold and italic at that size. newInstance stores the theme and starting size in the arguments.
 * onCreateView inflates the layout, setUpViews finds and styles the views from the theme, and then
 * the seek bar is placed at the starting size. Every resize goes through setPreviewTextSize, which
 * reports the matching seek bar position (0, 1 or 2) to the callback given to
 * setOnFontSettingsChanged, so that callback only hears the initial size if it is set before the
 * view is created.
 */
package com.galravan.sdk.ui.fragment

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils

internal class FontSettingsFragment : Fragment() {

    // Kept in the arguments, so a fragment that the system recreates gets them back.
    private val theme: CosmosUiConfig by lazy { requireArguments().getParcelable(KEY_THEME) ?: UiUtils.getDefaultUiConfig() }
    /**
     * Unlike theme there is no fallback here: if the font size argument is missing, the cast to a
     * non-null FontSizes fails.
     */
    private val fontSize by lazy { requireArguments().getSerializable(KEY_FONT_SIZE) as CosmosUiConfig.FontSizes }

    /**
     * These views stay null until onCreateView runs setUpViews.
     */
    private var settingsFragmentBg: ConstraintLayout? = null
    private var seekbar: SeekBar? = null

    /**
     * Held only in this field and not in the arguments, so a fragment the system recreates has no
     * callback until it is set again.
     */
    private var onFontSettingsChanged: ((Int) -> Unit)? = null

    fun setOnFontSettingsChanged(onChanged: (Int) -> Unit) {
        onFontSettingsChanged = onChanged
    }

    private var fontSettingsFontTitle: TextView? = null
    private var fontSettingsASmall: TextView? = null
    private var fontSettingsPreviewTitle: TextView? = null
    private var fontSettingsALarge: TextView? = null

    private var previewTextNormal: TextView? = null
    private var previewTextBold: TextView? = null
    private var previewTextItalic: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_font_settings, container, false)
        setUpViews(view)

        //Set initially
        val intValue = UiUtils.getIntSizeForFontSize(fontSize)
        // The progress is set before the listener is attached, so this does not fire
        // onProgressChanged; the preview is sized by the direct call below instead.
        seekbar?.progress = intValue
        setPreviewTextSize(fontSize)

        seekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Runs for user drags and programmatic changes alike, since fromUser is not checked; a
            // position outside 0 to 2 changes nothing and reports nothing.
            override fun onProgressChanged(seekBar: SeekBar?, position: Int, fromUser: Boolean) {
                when (position) {
                    0 -> {
                        setPreviewTextSize(CosmosUiConfig.FontSizes.SMALL)
                    }
                    1 -> {
                        setPreviewTextSize(CosmosUiConfig.FontSizes.MEDIUM)
                    }
                    2 -> {
                        setPreviewTextSize(CosmosUiConfig.FontSizes.LARGE)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        return view
    }

    private fun setUpViews(view: View) {
        settingsFragmentBg = view.findViewById(R.id.font_settings_bg)
        // A null colorPrimary falls back to colorBackground.
        settingsFragmentBg?.setBackgroundColor(theme.colorPrimary ?: theme.colorBackground)

        seekbar = view.findViewById(R.id.font_seekbar)
        // MULTIPLY multiplies the drawable's own colors by the accent color, so it tints rather
        // than replaces them.
        seekbar?.progressDrawable?.setColorFilter(theme.colorAccent, PorterDuff.Mode.MULTIPLY)
        seekbar?.thumb?.setColorFilter(theme.colorAccent, PorterDuff.Mode.MULTIPLY)

        fontSettingsFontTitle = view.findViewById(R.id.text_size_title)
        fontSettingsFontTitle?.typeface = theme.fontRegular
        fontSettingsFontTitle?.setTextColor(theme.colorText)

        fontSettingsPreviewTitle = view.findViewById(R.id.preview_title)
        fontSettingsPreviewTitle?.typeface = theme.fontRegular
        fontSettingsPreviewTitle?.setTextColor(theme.colorText)

        fontSettingsASmall = view.findViewById(R.id.font_a_small)
        fontSettingsASmall?.typeface = theme.fontRegular
        fontSettingsASmall?.setTextColor(theme.colorText)

        fontSettingsALarge = view.findViewById(R.id.font_a_large)
        fontSettingsALarge?.typeface = theme.fontRegular
        fontSettingsALarge?.setTextColor(theme.colorText)

        previewTextNormal = view.findViewById(R.id.preview_text_normal)
        previewTextNormal?.typeface = theme.fontRegular
        previewTextNormal?.setTextColor(theme.colorText)

        previewTextBold = view.findViewById(R.id.preview_text_bold)
        // The bold style is applied on top of the theme's regular font; the italic view below does
        // the same with ITALIC.
        previewTextBold?.setTypeface(theme.fontRegular, Typeface.BOLD)
        previewTextBold?.setTextColor(theme.colorText)

        previewTextItalic = view.findViewById(R.id.preview_text_italic)
        previewTextItalic?.setTypeface(theme.fontRegular, Typeface.ITALIC)
        previewTextItalic?.setTextColor(theme.colorText)
    }

    private fun setPreviewTextSize(data: CosmosUiConfig.FontSizes) {
        // The result is the seek bar position for the size, so LARGE sets all three previews to
        // cosmos_label_large and reports 2.
        val value = when (data) {
            CosmosUiConfig.FontSizes.SMALL -> {
                // getDimension returns pixels, hence the PX unit; when the fragment has no context
                // the size falls back to 1 px (2 and 3 px in the other branches).
                previewTextNormal?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_small) ?: 1f)
                previewTextBold?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_small) ?: 1f)
                previewTextItalic?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_small) ?: 1f)
                0
            }
            CosmosUiConfig.FontSizes.MEDIUM -> {
                previewTextNormal?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_medium) ?: 2f)
                previewTextBold?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_medium) ?: 2f)
                previewTextItalic?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_medium) ?: 2f)
                1
            }
            CosmosUiConfig.FontSizes.LARGE -> {
                previewTextNormal?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_large) ?: 3f)
                previewTextBold?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_large) ?: 3f)
                previewTextItalic?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.cosmos_label_large) ?: 3f)
                2
            }
        }
        // Called on every resize, including the initial one from onCreateView.
        onFontSettingsChanged?.invoke(value)
    }

    companion object {
        /**
         * The class's simple name, computed on first use.
         */
        val TAG: String by lazy { FontSettingsFragment::class.java.simpleName }

        private const val KEY_THEME = "font_settings_theme"
        private const val KEY_FONT_SIZE = "font_settings_font_size"

        /**
         * The enum is stored with putSerializable and read back with getSerializable, and the
         * theme as a Parcelable, under the keys above.
         */
        fun newInstance(theme: CosmosUiConfig, fontSize: CosmosUiConfig.FontSizes) = FontSettingsFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_THEME, theme)
                putSerializable(KEY_FONT_SIZE, fontSize)
            }
        }
    }
}
