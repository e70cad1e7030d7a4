package com.welvedex.ui.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.UserService
import com.welvedex.ui.ui.activity.ForgotPasswordActivity
import com.welvedex.ui.utils.AuthUtils
import com.welvedex.ui.utils.NetUtils
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosUserInfo
import com.galravan.sdk.ui.fragment.EmptyStateFragment
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.view.CustomPreferenceCategory
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * Fragment displaying Profile Screen.
 * It is built on the android preference pattern.
 */
class ProfileFragment : PreferenceFragmentCompat() {

    companion object {
        val TAG: String by lazy {
            ProfileFragment::class.java.simpleName
        }

        fun newInstance(): ProfileFragment =
            ProfileFragment()
    }

    private val userService: UserService by App.kodein.instance()
    internal val theme: CosmosUiConfig by App.kodein.instance()
    private lateinit var handler: Handler //Responsible for posting runnables to the main thread

    private val logOutBtn: Preference by lazy {
        findPreference(getString(R.string.pref_app_profile_logout_btn))!!
    }
    private val profileNameField: Preference by lazy {
        findPreference(getString(R.string.pref_app_profile_name_field))!!
    }
    private val profileSurnameField: Preference by lazy {
        findPreference(getString(R.string.pref_app_profile_surname_field))!!
    }
    private val profileEmailField: Preference by lazy {
        findPreference(getString(R.string.pref_app_profile_email_field))!!
    }
    private val profilePasswordField: Preference by lazy {
        findPreference(getString(R.string.pref_app_profile_password_field))!!
    }

    //object holding loader
    private val loadingIndicator: PopupWindow? by lazy {
        activity?.let {
            UiUtils.createLoadingIndicator(it)
        }
    }

    /**
     * Based on specific settings profile xml file it creates preference
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The shared preferences name is set before the resource is loaded so the preferences are
        // bound to this file.
        preferenceManager.sharedPreferencesName = getString(R.string.pref_app_profile)
        setPreferencesFromResource(R.xml.profile, null) //set preferences from a resource file
        // The lazy preference properties must first be read after setPreferencesFromResource,
        // because lazy keeps whatever the first findPreference call returns.
        setSettingsFont()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //set log out theme color
        val logOutTitle =
            SpannableString(logOutBtn.title.toString())
        // With no context the color is 0, which is fully transparent (0x00000000).
        val themeColor = context?.let { UiUtils.getThemeColor(R.attr.colorAccent, it) } ?: 0
        //log out title is drawn in the theme's accent color
        logOutTitle.setSpan(
            ForegroundColorSpan(themeColor),
            0,
            logOutTitle.length,
            0
        )

        logOutBtn.title = logOutTitle

        logOutBtn.setOnPreferenceClickListener {
            // Logs out before closing the activity so the session is ended whatever screen comes
            // next.
            userService.logout()

            activity?.finish()

            return@setOnPreferenceClickListener true
        }

        profilePasswordField.setOnPreferenceClickListener {
            activity?.let { ctx ->
                AuthUtils.gotoAuth(ctx, ForgotPasswordActivity::class.java, profileEmailField.title.toString() )
            }

            return@setOnPreferenceClickListener true
        }

        // Handler() binds to the looper of the thread running onCreateView, the main thread, so
        // the callbacks' posts run there. It must be set before onResume reads it, or the lateinit
        // access throws.
        handler = Handler()

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // The force-unwrap throws if no context is attached, so this relies on onResume running
        // while attached.
        if (NetUtils.isOnline(this.context!!)) {
            setProfileFieldWithUserInfo()
        } else {
            fragmentManager?.beginTransaction()
                ?.replace(R.id.container, EmptyStateFragment())
                ?.commit()

        }
    }

    override fun onPause() {
        // Hides the loader synchronously, unlike the other calls, which use the default async
        // hide.
        hideLoading(false)
        super.onPause()
    }

    /**
     * Gets user profile info from [UserService] and updates UI.
     */
    private fun setProfileFieldWithUserInfo() {
        // When logged out nothing is requested, no loader appears and the fields keep their XML
        // titles.
        if (userService.isLoggedIn()) {
            showLoading()

            //get user profile info
            userService.getUserInfo( object : AsyncResponse<CosmosUserInfo> {
                override fun onSuccess(result: CosmosUserInfo?) {
                    //update the UI with the result on the main thread
                    handler.post( Runnable {
                        // The callback can arrive after the fragment has left its activity, when
                        // getString and fragmentManager are no longer usable, so the UI is only
                        // touched while the fragment is still added.
                        if (isAdded && !isDetached) {
                            setProfileScreen(result)
                            hideLoading()
                        }
                    })
                }

                override fun onFail(error: CosmosError) {
                    Timber.w("getUserInfo failed: $error")

                    //in case the user info could not be loaded we update the UI on the main thread as well
                    handler.post( Runnable {
                        if (isAdded && !isDetached) {
                            //EmptyStateFragment is used when something not loads successfully to tell the user that
                            //something went wrong

                            val fragment = EmptyStateFragment.newInstance(
                                errorMsg = error.error,
                                errorTitle = getString(R.string.no_profile_title),
                                errorMessage = getString(R.string.no_profile_msg),
                                noContentIcon = R.drawable.ic_person_black_24dp,
                                checkBoxEnable = true,
                                theme = theme
                            )

                            // The answer can come after the app went to the background, when
                            // commit() would throw, so state loss is allowed here.
                            fragmentManager?.beginTransaction()
                                ?.replace(R.id.container, fragment)//start displaying EmptyStateFragment
                                ?.commitAllowingStateLoss()

                            hideLoading()
                        }
                    })
                }
            })
        }
    }

    /**
     * Fills profile fields with [CosmosUserInfo].
     *
     */
    private fun fillProfileFieldsWithUserInfo(result: CosmosUserInfo?) {
        // Missing fields become empty titles rather than "null".
        profileNameField.title = result?.first_name ?: ""
        profileSurnameField.title = result?.last_name ?: ""
        profileEmailField.title = result?.email ?: ""
        // Shows a fixed placeholder string, never the real password.
        profilePasswordField.title = getString(R.string.settings_profile_default_password)
    }

    /**
     * Displays profile screen with appropriate content.
     *
     * @param result user profile info, or null if none is available
     */
    internal fun setProfileScreen(result: CosmosUserInfo?) {
        // A null result shows the empty-state screen instead of blank fields.
        if (result != null) {
            fillProfileFieldsWithUserInfo(result)
        } else {
            //No user info, show the empty state screen

            val fragment = EmptyStateFragment.newInstance(
                errorMsg = null,
                errorTitle = getString(R.string.no_profile_title),
                errorMessage = getString(R.string.no_profile_msg),
                noContentIcon = R.drawable.ic_person_black_24dp,
                checkBoxEnable = true,
                theme = theme
            )

            fragmentManager?.beginTransaction()
                ?.replace(R.id.container, fragment) //present fragment above
                ?.commitAllowingStateLoss()
        }
    }

    private fun showLoading() {
        val v = view
        val ctx = activity
        // The loader needs both a view and an activity; without either the call does nothing.
        if (v != null && ctx != null) {
            UiUtils.showLoading(true, loadingIndicator, v, ctx, this)
        }
    }

    private fun hideLoading(async: Boolean = true) {
        activity?.let {
            UiUtils.hideLoading(loadingIndicator, async, it, this)
        }
    }

    private fun setSettingsFont() {
        (profileNameField.parent as CustomPreferenceCategory?)?.setPreferenceTheme(theme) //it's lazy property
        (profileSurnameField.parent as CustomPreferenceCategory?)?.setPreferenceTheme(theme)
        (profileEmailField.parent as CustomPreferenceCategory?)?.setPreferenceTheme(theme)
        (profilePasswordField.parent as CustomPreferenceCategory?)?.setPreferenceTheme(theme)
    }
}
