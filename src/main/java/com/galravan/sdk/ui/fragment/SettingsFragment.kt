/*
 * Shows the settings screen from the settings_user preference resource and configures it from the
 * arguments that newInstance packs. onCreatePreferences reads the login flag, settings config and
 * theme, looks up the preference rows, fills in the version row and attaches a click handler to
 * each row. onResume then refreshes the sign-in title and the notification switch. Info rows
 * (terms, privacy, contact, about) build an Intent through gotoInstance, gotoArticle and
 * gotoHiddenArticle, each adding extras to the one before. The host must call
 * setOpenBookmarksFragment and setOpenFontSettings before onCreatePreferences runs, because the
 * callbacks are checked only then.
 */
package com.galravan.sdk.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosSettingsConfig
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.AuthUtils
import com.galravan.sdk.ui.utils.UiUtils
import com.galravan.sdk.ui.view.CustomPreferenceCategory

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Read once from arguments and never changed here, so it alone picks between the sign-in and
     * profile behaviour.
     */
    private var isLoggedIn = false
    private var settingsConfig: CosmosSettingsConfig? = null
    private var theme: CosmosUiConfig? = null
    private var appVersion: Preference? = null
    private var contactUs: Preference? = null
    private var aboutUs: Preference? = null
    private var bookmarks: Preference? = null
    private var privacyBtn: Preference? = null
    private var fontSettings: Preference? = null
    private var signInBtn: Preference? = null

    /**
     * Host-supplied callbacks; a null value at creation time hides the matching row for the
     * fragment's life.
     */
    private var openBookmarksFragment: (() -> Unit)? = null
    private var openFontSettings: (() -> Unit)? = null

    fun setOpenBookmarksFragment(open: () -> Unit) {
        openBookmarksFragment = open
    }

    fun setOpenFontSettings(open: () -> Unit) {
        openFontSettings = open
    }

    /**
     * The lazy lookups first resolve inside onCreatePreferences, after the resource is inflated.
     * Touching them earlier would cache a null for good.
     */
    private val reviewBtn: Preference? by lazy {
        findPreference(getString(R.string.pref_review_app))
    }

    private val termsBtn: Preference? by lazy {
        findPreference(getString(R.string.pref_app_terms))
    }

    /**
     * The resource must define this key as a SwitchPreference, because the non-null cast throws on
     * first access if the row is missing or of another type.
     */
    private val showNotificationsBtn: SwitchPreference? by lazy {
        findPreference<Preference>(getString(R.string.pref_show_notifications)) as SwitchPreference
    }

    private val clearAllPastEditions: Preference? by lazy {
        findPreference(getString(R.string.pref_clear_past_editions))
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before inflating so that values the rows persist go to this named shared-preferences
        // file.
        preferenceManager.sharedPreferencesName = getString(R.string.pref_name)
        // A null root key inflates the whole resource rather than a nested screen.
        setPreferencesFromResource(R.xml.settings_user, null)

        arguments?.let {
            isLoggedIn = it.getBoolean(KEY_IS_LOGGED_IN)

            // Assigned only when present, so a missing config leaves the field null and every
            // later lookup through it short-circuits.
            if (it.getParcelable<CosmosSettingsConfig>(TARGET_KEY) != null)
                settingsConfig = it.getParcelable(TARGET_KEY)

            if (it.getParcelable<CosmosUiConfig>(THEME_KEY) != null)
                theme = it.getParcelable(THEME_KEY)
        }

        signInBtn = findPreference(getString(R.string.pref_sign_in))
        privacyBtn = findPreference(getString(R.string.pref_app_privacy_policy))
        appVersion = findPreference(getString(R.string.pref_app_version))
        contactUs = findPreference(getString(R.string.pref_contact_us))
        aboutUs = findPreference(getString(R.string.pref_about_us))

        bookmarks = findPreference(getString(R.string.pref_bookmarks))
        fontSettings = findPreference(getString(R.string.pref_font_settings))

        // With name "2.1" and code 45 the summary becomes "2.1 (45)". Without a config both parts
        // are null, giving "null (null)".
        val versionName = settingsConfig?.appVersionName
        val versionCode = settingsConfig?.appVersionCode
        appVersion?.let { pref ->
            pref.summary = "$versionName ($versionCode)"
        }
        appVersion?.let { pref ->
            pref.title = getString(R.string.settings_app_version)
        }

        // Bookmarks and font rows are shown or hidden here based on whether their callbacks are
        // already set.
        setBookmarksPreference()
        setFontSettingsPreference()
        setSettingsFont()
        updateShowNotificationsState()
        setSignInPreference()
        setReviewPreference()
        setTermsPreference()
        setPrivacyPreference()
        setContactUsPreference()
        setAboutUsPreference()
        setNotificationBtnPreference()
        // The cast requires arguments to exist, as newInstance guarantees. A fragment with no
        // arguments gets null here and the cast throws.
        setClearPastEditionsPreference(arguments?.getBoolean(SHOW_CLEAR_ALL_PAST_EDITIONS_KEY, false) as Boolean)
    }

    /**
     * Re-reads the state on every return, so a change made in system notification settings shows
     * when the user comes back.
     */
    override fun onResume() {
        super.onResume()

        updateLoginTitle()
        updateShowNotificationsState()
    }

    private fun updateLoginTitle() {
        if (isLoggedIn)
            signInBtn?.title = getString(R.string.settings_profile)
        else
            signInBtn?.title = getString(R.string.settings_sign_in)
    }

    /**
     * Mirrors the operating system's notification setting rather than any stored preference value.
     * Nothing happens while the fragment is detached.
     */
    private fun updateShowNotificationsState() {
        context?.let {
            showNotificationsBtn?.isChecked = NotificationManagerCompat.from(it).areNotificationsEnabled()
        }
    }

    /**
     * Opens the configured target activity as a static article identified by the slug, with the
     * hide flag set by gotoHiddenArticle.
     */
    private fun gotoTimesInfoScreenWithSlug(infoArticleSlug: String) {
        val intent = gotoHiddenArticle(getActivity() as Activity)
        val extras = Bundle()
        extras.putString(SLUG_KEY, infoArticleSlug)
        extras.putInt(TYPE_KEY, ArticleType.StaticArticle.code)
        intent.putExtras(extras)

        activity?.startActivity(intent)
    }

    /**
     * @return Intent to go to an Article with the flag that hides the Article contents.
     */
    private fun gotoHiddenArticle(activity: Activity): Intent {
        val intent = gotoArticle(activity)
        intent.putExtra(HIDE_ARTICLE_KEY, true)
        return intent
    }

    /**
     * Replaces the DISPLAY_KEY value that gotoInstance put, so the final intent carries
     * DISPLAY_ARTICLE. It throws if the config or its intentTargetClass is null.
     */
    private fun gotoArticle(activity: Activity): Intent {
        val intent = gotoInstance(activity, settingsConfig?.intentTargetClass!!)
        intent.putExtra(DISPLAY_KEY, DISPLAY_ARTICLE)
        return intent
    }

    /**
     * Same chain as gotoArticle, but the last DISPLAY_KEY value written is DISPLAY_PROFILE.
     */
    private fun gotoProfile(activity: Activity): Intent {
        val intent = gotoInstance(activity, settingsConfig?.intentTargetClass!!)
        intent.putExtra(DISPLAY_KEY, DISPLAY_PROFILE)
        return intent
    }

    /**
     * Sets a default display mode that each caller overwrites under the same key.
     */
    private fun gotoInstance(activity: Activity, destinationActivityClass: Class<out Activity>): Intent {
        val intent = Intent(activity, destinationActivityClass)
        intent.putExtra(DISPLAY_KEY, DISPLAY_DEV_SETTINGS)
        return intent
    }

    /**
     * A row without a parent is skipped. A parent of any type other than CustomPreferenceCategory
     * makes the cast throw.
     */
    private fun setSettingsFont() {
        (signInBtn?.parent as CustomPreferenceCategory?)?.setPreferenceTheme(theme)
        (reviewBtn?.parent as CustomPreferenceCategory?)?.setPreferenceTheme(theme)
        (termsBtn?.parent as CustomPreferenceCategory?)?.setPreferenceTheme(theme)
    }

    /**
     * Returning true from the listener marks the click as handled.
     */
    private fun setBookmarksPreference() {
        bookmarks?.let {
            if (openBookmarksFragment != null) {
                it.isVisible = true
                bookmarks?.setOnPreferenceClickListener {
                    openBookmarksFragment?.invoke()
                    true
                }
            } else {
                it.isVisible = false
            }
        }
    }

    private fun setFontSettingsPreference() {
        fontSettings?.let {
            if (openFontSettings != null) {
                it.isVisible = true
                fontSettings?.setOnPreferenceClickListener {
                    openFontSettings?.invoke()
                    true
                }
            } else {
                it.isVisible = false
            }
        }
    }

    /**
     * When signed out, it starts the auth flow only if the config names a login target and does
     * nothing otherwise. When signed in, it opens the profile through the shared target class.
     */
    private fun setSignInPreference() {
        signInBtn?.setOnPreferenceClickListener {
            if (!isLoggedIn) {
                activity?.let { fragmentActivity ->
                    settingsConfig?.let {
                        val loginIntentTargetClass = it.loginIntentTargetClass
                        if (loginIntentTargetClass != null)
                            AuthUtils.gotoAuth(
                                fragmentActivity, loginIntentTargetClass
                            )
                    }
                }
            } else {
                updateLoginTitle()
                activity?.let {
                    it.startActivity(gotoProfile(it))
                }
            }
            true
        }
    }

    /**
     * The store name may be null when no config was supplied. It is passed through unchanged.
     */
    private fun setReviewPreference() {
        reviewBtn?.setOnPreferenceClickListener {
            UiUtils.gotoPlayStore(activity, settingsConfig?.appPlayStoreName)
            true
        }
    }

    /**
     * Does nothing when the config or slug is absent, but the click is still reported as handled.
     */
    private fun setTermsPreference() {
        termsBtn?.setOnPreferenceClickListener {
            settingsConfig?.let {
                settingsConfig?.termsSlug?.let {
                    gotoTimesInfoScreenWithSlug(it)
                }
            }
            true
        }
    }

    private fun setPrivacyPreference() {
        privacyBtn?.setOnPreferenceClickListener {
            settingsConfig?.let {
                settingsConfig?.privacySlug?.let {
                    gotoTimesInfoScreenWithSlug(it)
                }
            }
            true
        }
    }

    private fun setContactUsPreference() {
        contactUs?.setOnPreferenceClickListener {
            settingsConfig?.let {
                settingsConfig?.contactSlug?.let {
                    gotoTimesInfoScreenWithSlug(it)
                }
            }
            true
        }
    }

    private fun setAboutUsPreference() {
        aboutUs?.setOnPreferenceClickListener {
            settingsConfig?.let {
                settingsConfig?.aboutSlug?.let {
                    gotoTimesInfoScreenWithSlug(it)
                }
            }
            true
        }
    }

    /**
     * Reads the live system state at click time and hands the switch to the dialog. The config's
     * btnColour must be non-null or the assertion throws.
     */
    private fun setNotificationBtnPreference() {
        showNotificationsBtn?.setOnPreferenceClickListener {
            val isNotificationsEnabled = NotificationManagerCompat.from(it.context).areNotificationsEnabled()
            UiUtils.showNotificationDialogBox(isNotificationsEnabled, it.context, it as SwitchPreference, settingsConfig?.btnColour!!)
            true
        }
    }

    /**
     * Visibility comes from the newInstance flag, which defaults to false. The listener only
     * consumes the click.
     */
    private fun setClearPastEditionsPreference(showClearAllPastEditions: Boolean) {
        clearAllPastEditions?.isVisible = showClearAllPastEditions
        clearAllPastEditions?.setOnPreferenceClickListener {
            true
        }
    }

    companion object {
        /**
         * Create a new instance of Settings Fragment
         * @return Fragment
         * @param showClearAllPastEditions show clear all past editions
         */
        fun newInstance(
            isLoggedIn: Boolean,
            settingsConfig: CosmosSettingsConfig,
            theme: CosmosUiConfig,
            showClearAllPastEditions: Boolean
        ): SettingsFragment {
            val settingsFragment = SettingsFragment()

            // Each key written here is read back in onCreatePreferences, so renaming one side
            // alone silently drops that value.
            val bundle = Bundle()
            bundle.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn)
            bundle.putParcelable(TARGET_KEY, settingsConfig)
            bundle.putParcelable(THEME_KEY, theme)
            bundle.putBoolean(SHOW_CLEAR_ALL_PAST_EDITIONS_KEY, showClearAllPastEditions)
            settingsFragment.arguments = bundle

            return settingsFragment
        }

        /**
         * Computed on first use from the class's simple name.
         */
        val TAG: String by lazy {
            SettingsFragment::class.java.simpleName
        }
        const val KEY_IS_LOGGED_IN = "is_logged_in_key"
        const val DISPLAY_KEY = "display_key"
        const val TYPE_KEY = "type_key"
        const val SLUG_KEY = "slug_key"
        const val HIDE_ARTICLE_KEY = "hide_article_key"
        const val TARGET_KEY = "target"
        const val THEME_KEY = "theme"
        const val SHOW_CLEAR_ALL_PAST_EDITIONS_KEY = "show_clear_all_past_editions_key"

        /**
         * Values written under DISPLAY_KEY. The receiving activity sees only the last one put for
         * an intent.
         */
        const val DISPLAY_DEV_SETTINGS = 0
        const val DISPLAY_ARTICLE = 2

        const val DISPLAY_PROFILE = 3
    }

}
