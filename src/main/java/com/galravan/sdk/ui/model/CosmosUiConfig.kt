/*
 * Carries the SDK view theme through a Bundle as a Parcelable; EmptyStateFragment and
 * HtmlWidgetFragment put it there under their theme keys. writeToParcel writes every constructor
 * value in declaration order, and Creator.createFromParcel reads them back in that same order as
 * positional constructor arguments. The two sequences must therefore change together: adding,
 * removing or reordering a property in only one of them makes every later read land on the wrong
 * slot. The getters fontSize and webLinkColour are derived and add nothing to the parcel; for
 * example, a colorHighlight of 0xFF1565C0 is masked to 0x1565C0 and formatted as "#1565C0".
 */
package com.galravan.sdk.ui.model

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.FontRes

/**
 * Colours, fonts and text settings of every SDK view. The defaults are a plain light theme, which
 * the app changes through copy(). The bdl*, colorTextPrimary, menuSocialSectionBorder and @FontRes
 * values are the app's own and the SDK only keeps them.
 */
data class CosmosUiConfig(
    val colorAccent: Int = 0xFF1565C0.toInt(),
    val colorBackground: Int = 0xFFFFFFFF.toInt(),
    val colorText: Int = 0xFF212121.toInt(),
    val colorMeta: Int = 0xFF757575.toInt(),
    val colorAuthor: Int? = null,
    val colorBlockQuote: Int? = null,
    val colorDuration: Int? = null,
    val colorOverTitle: Int? = null,
    val colorPrimary: Int? = null,
    val colorPrimaryDark: Int? = null,
    val colorPublishedTime: Int? = null,
    val colorQuote: Int? = null,
    val colorRelatedArticleBgColor: Int? = null,
    val colorRelatedArticleText: Int? = null,
    val colorSection: Int? = null,
    val colorSubTitle: Int? = null,
    val fontAccent: Typeface? = null,
    val fontArticleTitle: Typeface? = null,
    val fontAuthor: Typeface? = null,
    val fontEmptyMsg: Typeface? = null,
    val fontEmptyTitle: Typeface? = null,
    val fontHeader: Typeface? = null,
    val fontIntro: Typeface? = null,
    val fontMeta: Typeface? = null,
    val fontPublishedTime: Typeface? = null,
    val fontQuote: Typeface? = null,
    val fontRegular: Typeface? = null,
    val fontSections: Typeface? = null,
    val fontSettingsTitle: Typeface? = null,
    val fontSubTitle: Typeface? = null,
    val fontThirdTitle: Typeface? = null,
    val fontTitle: Typeface? = null,
    val bdlFontSize: FontSizes = FontSizes.MEDIUM,
    val customLineSpacing: Boolean = false,
    val titleLineSpaceHeight: Int? = null,
    val textLineSpaceHeight: Int? = null,
    val largeArticleListItemPosition: Int? = null,
    val titleSpacingMultiplier: Float? = null,
    val lineSpacingMultiplier: Float? = null,
    val colorHighlight: Int = 0xFF1565C0.toInt(),
    val bdlOverviewError: Int = 0,
    val bdlOverviewPrimary: Int = 0,
    val bdlFullDate: Int = 0,
    val bdlLatestTitle: Int = 0,
    val bdlLatestSeeAll: Int = 0,
    val bdlLatestByLine: Int = 0,
    val bdlMorningTitle: Int = 0,
    val bdlMorningBody: Int = 0,
    val bdlMorningDate: Int = 0,
    val bdlStopHeading: Int = 0,
    val bdlRelatedCategoryBg: Int = 0,
    val bdlRelatedCategoryText: Int = 0,
    val bdlLiveGreyBasilMarketHeader: Int = 0,
    val bdlLiveSocialFacebook: Int = 0,
    val menuSocialSectionBorder: Int = 0,
    val colorTextPrimary: Int = 0,
    val bdlLiveRelatedMostRead: Int = 0,
    @FontRes val fontLoraBold: Int = 0,
    @FontRes val fontCheltenhamBold: Int = 0,
    @FontRes val fontMontserratMedium: Int = 0,
    @FontRes val fontCheltenhamRegular: Int = 0,
    @FontRes val bizday_font_article: Int = 0,
    @FontRes val bizday_main_headline_font: Int = 0,
    @FontRes val home_highlight_secondary_title_font: Int = 0,
    @FontRes val latest_highlight_secondary_title_font: Int = 0,
    @FontRes val featured_series_accordion_title_font: Int = 0,
    @FontRes val subsection_highlight_title_font: Int = 0,
    @FontRes val videos_highlight_font: Int = 0,
    @FontRes val videos_highlight_desc_font: Int = 0,
    @FontRes val podcast_highlight_font: Int = 0,
    @FontRes val podcast_highlight_secondary_font: Int = 0,
    @FontRes val email_digest_section_font: Int = 0,
    @FontRes val email_digest_desc_font: Int = 0,
    @FontRes val font_email_digest_title: Int = 0,
    val maxLatestArticles: Int = 0
) : Parcelable {

    // Only the ordinal of this enum is parcelled. Reordering or inserting constants changes which
    // size a stored ordinal maps back to, and values()[ordinal] throws for an ordinal outside the
    // range.
    enum class FontSizes { SMALL, MEDIUM, LARGE }

    /** The article text size chosen by the user. */
    val fontSize: FontSizes get() = bdlFontSize

    /** colorHighlight as a CSS colour, for the links of web widgets. */
    val webLinkColour: String get() = String.format("#%06X", 0xFFFFFF and colorHighlight)

    // Android looks up a static field named CREATOR on every Parcelable class, which is why it
    // lives in the companion.
    companion object {
        // @JvmField exposes CREATOR as a real static field rather than a companion getter, which
        // the Parcelable lookup needs.
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosUiConfig> = Creator()

        // A Typeface can't be parcelled, so only its style travels.
        private fun Parcel.writeTypeface(typeface: Typeface?) = writeInt(typeface?.style ?: -1)

        // A negative value is the marker that writeTypeface writes for null. Any other value gives
        // back only the default family in the stored style. A custom bold font, for instance,
        // returns as the default bold Typeface (style 1), so the font family is lost after a round
        // trip.
        private fun Parcel.readTypeface(): Typeface? =
            readInt().let { if (it < 0) null else Typeface.defaultFromStyle(it) }
    }

    // Rebuilds the config from a parcel written by writeToParcel of this same class. It never sees
    // a parcel from anywhere else.
    class Creator : Parcelable.Creator<CosmosUiConfig> {
        /**
         * Each read consumes the next value from the parcel, so the order of these reads is the
         * whole contract with writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): CosmosUiConfig = with(parcel) {
            // The argument groups are: four plain colour ints, then the nullable colours, the
            // typefaces, the font size ordinal and the line-spacing flag. After those come the
            // nullable spacing values and finally the plain ints, all in the order they were
            // written.
            CosmosUiConfig(
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                readTypeface(),
                FontSizes.values()[readInt()],
                readInt() == 1,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Int?,
                readValue(null) as Float?,
                readValue(null) as Float?,
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt(),
                readInt()
            )
        }

        /**
         * Used when a parcel holds an array of configs; the returned slots are filled by
         * createFromParcel.
         */
        override fun newArray(size: Int): Array<CosmosUiConfig?> = arrayOfNulls(size)
    }

    // Zero, because the parcel holds no file descriptors.
    override fun describeContents(): Int = 0

    // Writes each property in constructor order. Any change here must be mirrored at the same
    // position in createFromParcel.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // These four colours are non-null, so plain ints are enough to carry them.
            writeInt(colorAccent)
            writeInt(colorBackground)
            writeInt(colorText)
            writeInt(colorMeta)
            // writeValue stores a type tag in front of the value. That is how a null Int? survives
            // the trip and comes back as null through readValue(null) as Int?.
            writeValue(colorAuthor)
            writeValue(colorBlockQuote)
            writeValue(colorDuration)
            writeValue(colorOverTitle)
            writeValue(colorPrimary)
            writeValue(colorPrimaryDark)
            writeValue(colorPublishedTime)
            writeValue(colorQuote)
            writeValue(colorRelatedArticleBgColor)
            writeValue(colorRelatedArticleText)
            writeValue(colorSection)
            writeValue(colorSubTitle)
            // Only the style travels, because a Typeface cannot be parcelled; a null font is
            // written as -1.
            writeTypeface(fontAccent)
            writeTypeface(fontArticleTitle)
            writeTypeface(fontAuthor)
            writeTypeface(fontEmptyMsg)
            writeTypeface(fontEmptyTitle)
            writeTypeface(fontHeader)
            writeTypeface(fontIntro)
            writeTypeface(fontMeta)
            writeTypeface(fontPublishedTime)
            writeTypeface(fontQuote)
            writeTypeface(fontRegular)
            writeTypeface(fontSections)
            writeTypeface(fontSettingsTitle)
            writeTypeface(fontSubTitle)
            writeTypeface(fontThirdTitle)
            writeTypeface(fontTitle)
            // The enum is written as its ordinal, for example MEDIUM becomes 1. It is read back
            // with FontSizes.values()[readInt()].
            writeInt(bdlFontSize.ordinal)
            // The boolean is stored as 1 or 0, and the reader turns it back with readInt() == 1.
            writeInt(if (customLineSpacing) 1 else 0)
            // These three line and position values are nullable Ints. They go through writeValue
            // so that null is kept as null.
            writeValue(titleLineSpaceHeight)
            writeValue(textLineSpaceHeight)
            writeValue(largeArticleListItemPosition)
            // The two spacing multipliers are nullable Floats written with a type tag. The reader
            // casts them back with as Float?.
            writeValue(titleSpacingMultiplier)
            writeValue(lineSpacingMultiplier)
            // From here to the end every value is a non-null Int, with 0 as the default when the
            // app sets nothing. Each one needs a matching plain readInt() in the same position.
            writeInt(colorHighlight)
            writeInt(bdlOverviewError)
            writeInt(bdlOverviewPrimary)
            writeInt(bdlFullDate)
            writeInt(bdlLatestTitle)
            writeInt(bdlLatestSeeAll)
            writeInt(bdlLatestByLine)
            writeInt(bdlMorningTitle)
            writeInt(bdlMorningBody)
            writeInt(bdlMorningDate)
            writeInt(bdlStopHeading)
            writeInt(bdlRelatedCategoryBg)
            writeInt(bdlRelatedCategoryText)
            writeInt(bdlLiveGreyBasilMarketHeader)
            writeInt(bdlLiveSocialFacebook)
            writeInt(menuSocialSectionBorder)
            writeInt(colorTextPrimary)
            writeInt(bdlLiveRelatedMostRead)
            // The @FontRes values are resource ids carried as raw ints. Unlike the Typeface fields
            // above, they arrive unchanged.
            writeInt(fontLoraBold)
            writeInt(fontCheltenhamBold)
            writeInt(fontMontserratMedium)
            writeInt(fontCheltenhamRegular)
            writeInt(bizday_font_article)
            writeInt(bizday_main_headline_font)
            writeInt(home_highlight_secondary_title_font)
            writeInt(latest_highlight_secondary_title_font)
            writeInt(featured_series_accordion_title_font)
            writeInt(subsection_highlight_title_font)
            writeInt(videos_highlight_font)
            writeInt(videos_highlight_desc_font)
            writeInt(podcast_highlight_font)
            writeInt(podcast_highlight_secondary_font)
            writeInt(email_digest_section_font)
            writeInt(email_digest_desc_font)
            writeInt(font_email_digest_title)
            // This is the last value written, so it must also be the last argument read in
            // createFromParcel.
            writeInt(maxLatestArticles)
        }
    }
}
