/*
 * Drives the account screens under Robolectric against a backend that Launch.backend() starts
 * before each test and that is stopped after it. Each test builds its activities through
 * Robolectric controllers, types into TextInputLayout fields and clicks views by id. It then polls
 * with Launch.waitFor for a finishing activity, a message on screen or a menu title. Signed-in
 * state is read through the UserService in App.kodein, which is resolved again on every access, so
 * a test that replaces App.kodein sees the new graph's service. When one screen starts another,
 * the shadow records the Intent, and the test builds the next activity from it while pausing the
 * first and resuming it afterwards.
 */
package com.welvedex.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.Preference
import com.welvedex.ui.App
import com.welvedex.ui.Launch
import com.welvedex.ui.R
import com.welvedex.ui.depInject
import com.welvedex.ui.business.UserService
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.ForgotPasswordActivity
import com.welvedex.ui.ui.activity.LoginActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.activity.RegisterActivity
import com.welvedex.ui.ui.fragment.ProfileFragment
import com.welvedex.ui.ui.vu.HomeVu
import com.welvedex.ui.utils.AuthUtils
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosAccessToken
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.ui.fragment.EmptyStateFragment
import com.galravan.sdk.ui.fragment.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StubBackend
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The account jobs (sign in, sign out, register, forgot password, profile) against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private lateinit var backend: StubBackend
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value: each read resolves from the current App.kodein, and the
     * stopped-screen test rebuilds that graph partway through.
     */
    private val userService: UserService get() = App.kodein.direct.instance()

    @Before
    fun start() {
        backend = Launch.backend()
    }

    @After
    fun stop() = backend.stop()

    private fun signIn() {
        // The latch counts down on failure as well as success, so the wait ends as soon as the
        // login answers either way. The isLoggedIn check then tells the two outcomes apart, and a
        // 10 s timeout also fails the assertion.
        val latch = CountDownLatch(1)
        userService.login("reader@example.com", "reader-pass", object : AsyncResponse<CosmosAccessToken> {
            override fun onSuccess(result: CosmosAccessToken?) = latch.countDown()
            override fun onFail(error: CosmosError) = latch.countDown()
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS) && userService.isLoggedIn())
    }

    /**
     * setup() creates, starts and resumes the activity. A non-null email goes in as the
     * AuthUtils.EMAIL_KEY extra, which the register and forgot-password tests use instead of
     * typing an address.
     */
    private fun <A : Activity> open(type: Class<A>, email: String? = null): ActivityController<A> =
        Robolectric.buildActivity(type, Intent(app, type).apply { email?.let { putExtra(AuthUtils.EMAIL_KEY, it) } }).setup()

    /**
     * Sets the text through the layout's inner EditText; the !! throws if the layout has none.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    // The message's view is looked for anywhere on screen: a snackbar may still be sliding in.
    private fun Activity.shows(msg: Int) = Launch.waitFor { getString(msg) in texts(window.decorView) }
    /**
     * Walks the view tree depth first and collects the text of every TextView, so a message is
     * found wherever it sits under the decor view.
     */
    private fun texts(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Reads the title of the sign-in/sign-out item from the toolbar of the HomeVu that the
     * activity's dispatcher holds. The cast throws if that vu is of another type.
     */
    private fun MainActivity.loginTitle() = (mvpDispatcher.vu as HomeVu).toolbar!!.menu.findItem(R.id.login_setting).title.toString()

    @Test
    fun signInFromTheMenuSucceedsAndTheMenuThenOffersSignOut() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(app.getString(R.string.settings_sign_in), main.get().loginTitle())
        // Clicking the item should start LoginActivity. The shadow records the start instead of
        // launching it, so the test builds the activity itself from that Intent.
        shadowOf(main.get()).clickMenuItem(R.id.login_setting)
        val started = shadowOf(main.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component?.className)

        // Main is paused while login is in front and resumed afterwards, so its menu is checked on
        // the path a return from the login screen takes.
        main.pause()
        val login = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        login.type(R.id.auth_email_layout, "reader@example.com")
        login.type(R.id.auth_password_layout, "reader-pass")
        login.click(R.id.auth_submit)
        assertTrue("signed in", Launch.waitFor { login.isFinishing })
        // RESULT_OK is the result the login screen sets for its caller; it is only checked here,
        // not delivered to main.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(userService.isLoggedIn())

        main.resume()
        assertTrue("sign out offered", Launch.waitFor { main.get().loginTitle() == app.getString(R.string.settings_sign_out) })
    }

    @Test
    fun emptyEmailUnknownUserAndWrongPasswordShowTheirMessages() {
        val login = open(LoginActivity::class.java).get()
        login.type(R.id.auth_password_layout, "reader-pass")
        // The password is filled but the email is empty, so the layout shows the error "Required".
        // Each later submit reuses the fields as they were left and changes one or both of them.
        login.click(R.id.auth_submit)
        assertEquals("Required", login.findViewById<TextInputLayout>(R.id.auth_email_layout).error)

        login.type(R.id.auth_email_layout, "nobody@example.com")
        login.click(R.id.auth_submit)
        assertTrue("unknown user", login.shows(R.string.msg_user_not_exist))

        login.type(R.id.auth_email_layout, "reader@example.com")
        login.type(R.id.auth_password_layout, "wrong-pass")
        login.click(R.id.auth_submit)
        assertTrue("wrong password", login.shows(R.string.msg_password_invalid))
        // A failed sign-in neither stores a login nor closes the screen.
        assertFalse(userService.isLoggedIn() || login.isFinishing)
    }

    @Test
    fun registerCreatesTheUserOnceAndReportsBack() {
        // The email comes only from the extra; the send button is clicked without anything being
        // typed.
        val taken = open(RegisterActivity::class.java, "reader@example.com").get()
        taken.click(R.id.auth_send)
        assertTrue("user exists", taken.shows(R.string.msg_user_exists))

        val fresh = open(RegisterActivity::class.java, "new.reader@example.com").get()
        fresh.click(R.id.auth_send)
        assertTrue("registered", fresh.shows(R.string.msg_register_success))
        // Advances the main looper's clock by 3 s so that a delayed close after the success
        // message can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue("closes after the message", fresh.isFinishing)
    }

    @Test
    fun forgotPasswordReachesTheServerAndReportsBack() {
        val forgot = open(ForgotPasswordActivity::class.java, "reader@example.com").get()
        forgot.click(R.id.reset_btn)
        // The prefilled address is known to the backend. The second attempt overwrites the field
        // with an address the backend does not know.
        assertTrue("reset sent", forgot.shows(R.string.msg_reset_sent))

        forgot.type(R.id.forgot_password_auth_email_layout, "nobody@example.com")
        forgot.click(R.id.reset_btn)
        assertTrue("unknown user", forgot.shows(R.string.msg_user_not_exist))
    }

    @Test
    fun profileShowsTheSignedInUsersDetails() {
        signIn()
        val intent = Intent(app, CoreFragmentContainerActivity::class.java)
            .putExtra(CoreFragmentContainerActivity.DISPLAY_KEY, CoreFragmentContainerActivity.DISPLAY_PROFILE)
        val screen = Robolectric.buildActivity(CoreFragmentContainerActivity::class.java, intent).setup().get()
        // The ProfileFragment sits inside another fragment, so its preferences are found through
        // each top-level fragment's child manager. The result is null until the fragment is
        // attached and the preference exists.
        fun title(key: Int): String? = screen.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<ProfileFragment>().firstOrNull()?.findPreference<Preference>(screen.getString(key))?.title?.toString()
        assertTrue("profile: ${title(R.string.pref_app_profile_email_field)}",
            Launch.waitFor { title(R.string.pref_app_profile_email_field) == "reader@example.com" })
        // Name and surname are checked once, without waiting, because they arrive in the same
        // profile that filled the email.
        assertEquals("Ayanda", title(R.string.pref_app_profile_name_field))
        assertEquals("Dlamini", title(R.string.pref_app_profile_surname_field))
    }

    @Test
    fun profileRequestFailingWhileTheScreenIsStoppedShowsTheEmptyState() {
        signIn()
        // A server that holds each request until the screen is stopped, then drops it.
        val server = ServerSocket(0)
        val held = Collections.synchronizedList(mutableListOf<Socket>())
        // Accepts connections until the server socket is closed; accept then throws, and
        // runCatching ends the thread. The accepted sockets stay open, so requests get no reply.
        thread { runCatching { while (true) held.add(server.accept()) } }
        // commit writes synchronously, so the new base URL is already stored when the graph is
        // rebuilt from the app on the next line.
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.base_url_key), "http://127.0.0.1:${server.localPort}").commit()
        App.kodein = depInject(app)
        val intent = Intent(app, CoreFragmentContainerActivity::class.java)
            .putExtra(CoreFragmentContainerActivity.DISPLAY_KEY, CoreFragmentContainerActivity.DISPLAY_PROFILE)
        val screen = Robolectric.buildActivity(CoreFragmentContainerActivity::class.java, intent).setup()
        // The screen is stopped first and only then are the server and the held sockets closed, so
        // the profile request fails while the screen is stopped.
        screen.pause().stop()
        server.close()
        synchronized(held) { held.forEach { it.close() } }
        assertTrue(Launch.waitFor { screen.get().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is EmptyStateFragment } })
    }

    @Test
    fun signOutFromTheMenuReturnsToSignedOut() {
        signIn()
        // signIn has already logged in, so main is built signed in and its menu should offer
        // sign-out.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Launch.waitFor { main.loginTitle() == app.getString(R.string.settings_sign_out) })
        // Selecting the profile tab shows a SettingsFragment whose sign-in preference carries the
        // profile title while a user is signed in.
        main.findViewById<BottomNavigationView>(R.id.home_nav).selectedItemId = R.id.nav_profile
        fun firstSetting() = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<SettingsFragment>()
            .firstOrNull()?.findPreference<Preference>(main.getString(R.string.pref_sign_in))?.title?.toString()
        assertTrue("settings: ${firstSetting()}", Launch.waitFor { firstSetting() == app.getString(R.string.settings_profile) })
        // While signed in, clicking the same menu item signs out at once, without starting another
        // screen.
        shadowOf(main).clickMenuItem(R.id.login_setting)
        assertFalse(userService.isLoggedIn())
        assertTrue("signed out message", main.shows(R.string.msg_signed_out))
        assertTrue(Launch.waitFor { main.loginTitle() == app.getString(R.string.settings_sign_in) })
        // The settings on screen offer Sign in at once.
        assertTrue("settings: ${firstSetting()}", Launch.waitFor { firstSetting() == app.getString(R.string.settings_sign_in) })
    }
}
