/*
 * Shows one child screen at a time in R.id.container, under an optional header, and picks settings
 * or profile from the display key in its arguments. onResume chooses the child and subscribes to
 * the two BookmarksFragmentPopEvent streams: one rebuilds the settings screen and the other shows
 * bookmarks. The settings child built here calls back into this container to open bookmarks or
 * font settings. The font screen publishes the pop event from its toolbar arrow and from back.
 * Every child swap goes through setFragment, which records fragmentTag for onResume and
 * setUserVisibleHint to read.
 */
package com.welvedex.ui.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.CosmosService
import com.welvedex.ui.business.UserService
import com.welvedex.ui.data.broadcastReceiver.BookmarksFragmentPopEvent
import com.welvedex.ui.depInject
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.LoginActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.vu.HomeVu
import com.galravan.sdk.ui.fragment.FontSettingsFragment
import com.galravan.sdk.ui.fragment.SettingsFragment
import com.galravan.sdk.ui.getSettingsFragment
import com.galravan.sdk.ui.getUi
import com.galravan.sdk.ui.model.CosmosSettingsConfig
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import org.kodein.di.generic.instance

import timber.log.Timber

class CoreFragmentContainerFragment : BaseFragment() {

    /**
     * DISPLAY_SETTINGS and DISPLAY_PROFILE are the only keys onResume acts on; any other value
     * leaves the container empty.
     */
    companion object {
        const val DISPLAY_SETTINGS = 0
        const val DISPLAY_PROFILE = 1
        private const val DISPLAY_KEY = "display_key"

        /**
         * The key goes into the arguments Bundle, so it is still there after the fragment is
         * recreated; onResume reads it back with -1 as the default.
         */
        fun newInstance(
            displayKey: Int
        ): CoreFragmentContainerFragment {
            val args = Bundle()
            args.putInt(DISPLAY_KEY, displayKey)
            val fragment = CoreFragmentContainerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val cosmosService: CosmosService by App.kodein.instance()
    private val userService: UserService by App.kodein.instance()
    private val theme: CosmosUiConfig by App.kodein.instance()
    /**
     * If no context is attached on first access, this stays null for the fragment's lifetime
     * because lazy caches the result, and the font screen then falls back to size 1.
     */
    private val sharedPrefs by lazy {
        context?.getSharedPreferences("business_day_prefs", Context.MODE_PRIVATE)
    }
    /**
     * Holds the tag of the child last passed to setFragment, or null before any child is set.
     */
    var fragmentTag: String? = null
    private var headerLayout: LinearLayout? = null
    private var headerTitle: TextView? = null

    /**
     * Forwards the hint to the current child, if any. With no child yet, nothing is forwarded, and
     * setFragment copies the hint across later instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        fragmentTag ?: return

        if (childFragmentManager.findFragmentByTag(fragmentTag)
                ?.also { it.userVisibleHint = isVisibleToUser } != null
        ) {
            Timber.d("setUserVisibleHint: SUCCESS propagate $isVisibleToUser to $fragmentTag")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = if (container != null) {
        // With a parent the root's layout params resolve against it; attachToRoot false leaves
        // adding the view to the framework.
        inflater.inflate(R.layout.fragment_container, container, false);
    } else {
        inflater.inflate(R.layout.fragment_container, null)
    }

    override fun onResume() {
        super.onResume()
        // A missing key gives -1, which matches neither branch, so no child is set. With the view
        // kept (headerTitle is set), a screen opened from the settings (bookmarks, text size) stays
        // with its header, as on a return from another activity; the settings list is built anew.
        val displayKey = arguments?.getInt(DISPLAY_KEY, -1)
            ?.takeUnless { it == DISPLAY_SETTINGS && headerTitle != null && fragmentTag != SettingsFragment.TAG }

        // These lookups come after the check above, so that check sees the header from the
        // previous resume. On the first resume after a view is created it sees null, because
        // onDestroyView cleared it, and the child is built again.
        headerTitle = view?.findViewById<TextView>(R.id.container_header_title)
        headerLayout = view?.findViewById<LinearLayout>(R.id.container_header)
        headerTitle?.visibility = View.VISIBLE

        var fragment: Fragment? = null
        var tag: String? = null
        when (displayKey) {
            DISPLAY_SETTINGS -> {
                headerTitle?.text = resources.getString(R.string.title_settings)
                fragment = getSettingsFragment()
                tag = SettingsFragment.TAG
            }
            DISPLAY_PROFILE -> {
                // The title is upper-cased with the device's default locale.
                headerTitle?.text = getString(R.string.font_title).uppercase(Locale.getDefault())

                fragment = ProfileFragment.newInstance()
                tag = ProfileFragment.TAG
            }
        }

        // Both values are set only when displayKey matched a branch, so a skipped or unknown key
        // changes nothing.
        if (fragment != null && tag != null) {
            setFragment(fragment, tag)
        }

        // Both subscriptions are added on every resume, in place of those of the resume before.
        rxSubs.clear()
        // Hiding the up arrow and showing the header undoes what setFontSettingsFragment and
        // setBookmarksFragment changed before the settings screen returns.
        rxSubs.add(
            BookmarksFragmentPopEvent.listen()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    (activity as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    // A pop event (toolbar navigation, back from the font screen or a sign-out from
                    // the menu) returns to a freshly built settings screen under its header.
                    headerLayout?.visibility = View.VISIBLE
                    headerTitle?.text = resources.getString(R.string.title_settings)
                    setFragment(getSettingsFragment(), SettingsFragment.TAG)
                }, { Timber.e(it, "Could not pop bookmarks fragment") })
        )

        // Each emission here swaps in the bookmarks screen and hides the header.
        rxSubs.add(
            BookmarksFragmentPopEvent.listenFragmentPop()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    setBookmarksFragment()
                }, { Timber.e(it, "Could not pop bookmarks fragment") })
        )
    }

    /**
     * replace removes whatever child the container holds. Because commit() only schedules the
     * transaction, the new child gets this fragment's current hint directly rather than through
     * the tag lookup in setUserVisibleHint.
     */
    private fun setFragment(fragment: Fragment, tag: String) {
        with(childFragmentManager) {
            beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit()

            fragmentTag = tag

            fragment.setUserVisibleHint(userVisibleHint)
            Timber.d("setFragment: set userVisibleHint $userVisibleHint on fragment $fragmentTag")
        }
    }

    /**
     * A new settings fragment is built on every call, with login state read at that moment. A
     * missing context gives a fixed package name as applicationId.
     */
    private fun getSettingsFragment(): Fragment {
        val packageName = context?.applicationContext?.packageName ?: "com.welvedex.ui"

        val settingsConfig = CosmosSettingsConfig(
            signInActivity = LoginActivity::class.java,
            reloadActivity =  CoreFragmentContainerActivity::class.java,
            cosmosSettingsAppVersion = "3.0.2",
            cosmosSettingsAppVersionCode = 31,
            cosmosSettingsAccentColor = (cosmosService.cosmos.getUi().uiConfig.colorAccent),
            cosmosAppSettingsAboutPageId = "2020-09-28-about-business-day",
            cosmosAppSettingsContactPageId = "2020-09-28-contact-business-day",
            cosmosAppSettingsTermPageId = "terms",
            cosmosAppSettingsPrivacyPageId = "privacy-policy",
            applicationId = packageName
        )

        val theme: CosmosUiConfig by App.kodein.instance()

        val settingsFragment: SettingsFragment =
            cosmosService.cosmos.getSettingsFragment(userService.isLoggedIn(), settingsConfig, theme)

        // These callbacks capture this container, so the settings child can swap itself out for
        // bookmarks or font settings.
        settingsFragment.setOpenBookmarksFragment {
            setBookmarksFragment()
        }
        settingsFragment.setOpenFontSettings {
            setFontSettingsFragment()
        }

        return settingsFragment
    }

    private fun setBookmarksFragment() {
        // The bookmarks screen is shown without the container header. The pop event handled in
        // onResume makes it visible again.
        headerLayout?.visibility = View.GONE
        setFragment(BookmarksFragment.newInstance(), BookmarksFragment.TAG)
    }

    private fun setFontSettingsFragment() {
        headerLayout?.visibility = View.VISIBLE
        headerTitle?.text = getString(R.string.font_settings_title)
        (activity as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (requireActivity() as MainActivity).mvpDispatcher.getVu<HomeVu>()?.toolbar?.setNavigationOnClickListener {
            // The toolbar arrow publishes the same event that the first onResume subscription
            // turns back into the settings screen.
            BookmarksFragmentPopEvent.publish(true)
        }

        // The size is stored as an int under pref_font_size, defaulting to 1, and UiUtils converts
        // it to the value the font screen takes.
        val fontSize =
            UiUtils.getFontSizeForInt(sharedPrefs?.getInt("pref_font_size", 1) ?: 1)

        val fontSettingsFragment = FontSettingsFragment.newInstance(
                theme, fontSize
            ).apply {
                // Each change saves the new int and replaces App.kodein with a container built by
                // depInject. This fragment's own delegates read App.kodein when it was
                // constructed.
                setOnFontSettingsChanged { fontSize ->
                    this@CoreFragmentContainerFragment.sharedPrefs?.edit()?.putInt("pref_font_size", fontSize)?.apply()
                    App.kodein = depInject((this@CoreFragmentContainerFragment.activity as MainActivity).application)
                }
            }

        // Tied to the font screen, so back leaves the app again once it is gone.
        (requireActivity() as MainActivity).onBackPressedDispatcher.addCallback(fontSettingsFragment,
            object : OnBackPressedCallback(true) {
                // Back does what the toolbar arrow does, so both lead to the rebuilt settings
                // screen.
                override fun handleOnBackPressed() {
                    BookmarksFragmentPopEvent.publish(true)
                }
            }
        )

        setFragment(fontSettingsFragment, FontSettingsFragment.TAG)
    }

    /**
     * The header views belong to the destroyed view and are looked up again in the next onResume.
     * The null headerTitle also makes that resume rebuild the settings child.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        headerLayout = null
        headerTitle = null
    }
}
