/*
 * Builds a developer settings screen from the dev_settings XML, stored in a named
 * shared-preferences file, and fills in diagnostic values each time its preferences are created.
 * It shows the SDK version, seeds the base URL with a default when none is stored, and shows the
 * access and push tokens. Cosmos and the push service come lazily from App.kodein.
 */
package com.welvedex.ui.ui.fragment

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.FirebasePushNotificationService
import com.welvedex.ui.utils.AppUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.getAccessToken
import com.galravan.sdk.core.isLoggedIn
import org.kodein.di.generic.instance

class DevSettingsFragment : PreferenceFragmentCompat() {
    private val cosmos: Cosmos by App.kodein.instance()
    private val firebaseService: FirebasePushNotificationService by App.kodein.instance()

    companion object {
        fun newInstance() = DevSettingsFragment()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must come before setPreferencesFromResource so the inflated preferences read and write
        // this file instead of the default one.
        preferenceManager.sharedPreferencesName = getString(R.string.pref_name)
        setPreferencesFromResource(R.xml.dev_settings, null)

        // Version
        findPreference<EditTextPreference>("version")!!.apply {
            summary = Cosmos.getVersion()
        }

        // Base URL
        findPreference<EditTextPreference>(getString(R.string.base_url_key))!!.apply {
            val current = text
            // A stored override is kept; only null or empty text gets the default.
            if (current.isNullOrEmpty()) {
                text = getString(AppUtils.defaultBaseUrlRes)
            }
        }

        // Access Token
        findPreference<EditTextPreference>("access_token")!!.apply {
            if (cosmos.isLoggedIn()) {
                title = "Access Token"
                dialogTitle = title
                text = cosmos.getAccessToken() ?: ""
                summary = cosmos.getAccessToken() ?: ""
                isEnabled = true
            } else {
                isEnabled = false
                title = "Logged Out"
                text = ""
                summary = ""
            }
        }

        // Firebase Token
        findPreference<EditTextPreference>("firebase_token")!!.apply {
            // A null token is shown as an empty string.
            text = firebaseService.token ?: ""
            summary = firebaseService.token ?: ""
        }

    }
}
