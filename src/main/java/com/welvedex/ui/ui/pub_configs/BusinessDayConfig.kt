/*
 * Builds the UI configuration for the Business Day screens. It starts from the SDK's default
 * config and overrides the font size, colours, fonts and the latest-article limit. The font size
 * comes from a saved integer preference. Colours are resolved against the caller's resources and
 * theme, while fonts are passed as resource ids for the SDK to load. Nothing is cached, so each
 * call rereads the preference and resolves every colour again.
 */
package com.welvedex.ui.ui.pub_configs

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import com.welvedex.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils

object BusinessDayConfig {
    /**
     * Returns a copy of the default config in which only the named fields change, so any field not
     * passed to copy keeps its default value. Colours are resolved through ResourcesCompat with
     * the given theme, so theme-dependent colour resources follow the theme passed in.
     */
    fun getConfig(resources: Resources, theme: Resources.Theme, appContext: Context): CosmosUiConfig {
        val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("business_day_prefs", Context.MODE_PRIVATE)

        // The stored value is a position index, not a size. If the key was never written, position
        // 1 is used.
        val fontSizePosition = sharedPreferences.getInt("pref_font_size", 1)

        // This is the SDK's UiUtils, which turns the position into the bdlFontSize value. The
        // app's own UiUtils is used further down, for colorHighlight.
        val fontSizes = UiUtils.getFontSizeForInt(fontSizePosition)

        val cosmosUiConfig = UiUtils.getDefaultUiConfig()

        // Many fields share colorPrimary or colorPrimaryDark, so editing one of those colour
        // resources changes all of them together. colorHighlight is taken from the app's UiUtils
        // using appContext, not from the resources and theme arguments.
        return cosmosUiConfig.copy(bdlFontSize =   fontSizes,
            bdlOverviewError = ResourcesCompat.getColor(resources, R.color.colorAccent, theme),
            bdlOverviewPrimary = ResourcesCompat.getColor(resources, R.color.colorPrimary, theme),

            bdlFullDate = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme),

            bdlLatestTitle = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme),
            bdlLatestSeeAll = ResourcesCompat.getColor(resources, R.color.colorPrimary, theme),
            bdlLatestByLine = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme),
            bdlMorningTitle = ResourcesCompat.getColor(resources, R.color.colorPrimary, theme),
            bdlMorningBody = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme),
            bdlMorningDate = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme),
            bdlStopHeading = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme),
            bdlRelatedCategoryBg = ResourcesCompat.getColor(resources, R.color.colorPrimary, theme),
            bdlRelatedCategoryText = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme),

            bdlLiveGreyBasilMarketHeader = ResourcesCompat.getColor(resources, R.color.grey, theme),

            bdlLiveSocialFacebook = ResourcesCompat.getColor(resources, R.color.colorAccent, theme),
            menuSocialSectionBorder = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, theme),
            colorTextPrimary = ResourcesCompat.getColor(resources, R.color.black, theme),

            bdlLiveRelatedMostRead = ResourcesCompat.getColor(resources, R.color.related_article_bg, theme),
            fontLoraBold = R.font.lora_regular,
            fontCheltenhamBold = R.font.cheltenham_headline_bold,
            fontMontserratMedium = R.font.montserrat_regular,
            fontCheltenhamRegular = R.font.cheltenham_std_book,
            bizday_font_article = R.font.montserrat_regular,
            bizday_main_headline_font = R.font.montserrat_bold,
            home_highlight_secondary_title_font = R.font.montserrat_bold,
            latest_highlight_secondary_title_font = R.font.lora_regular,
            featured_series_accordion_title_font = R.font.montserrat_regular,
            subsection_highlight_title_font = R.font.lora_regular,
            videos_highlight_font = R.font.montserrat_regular,
            videos_highlight_desc_font = R.font.montserrat_regular,
            podcast_highlight_font = R.font.montserrat_bold,
            podcast_highlight_secondary_font = R.font.montserrat_bold,
            email_digest_section_font = R.font.montserrat_regular,
            email_digest_desc_font = R.font.montserrat_regular,
            font_email_digest_title = R.font.merriweather_regular,
            colorHighlight = com.welvedex.ui.utils.UiUtils.getWebLinkColour(appContext),
            maxLatestArticles = 6)

    }

}
