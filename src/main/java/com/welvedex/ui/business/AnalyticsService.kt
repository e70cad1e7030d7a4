/*
 * Sends app events to Firebase Analytics and App Center, records user ids and log lines in
 * Crashlytics, and forwards article traffic to the Cosmos SDK. start must run before the other
 * methods, because it creates the Firebase and Crashlytics handles that the event and log paths
 * use. Every public evt method except evtArticle builds a Payload holding a name and string
 * properties. It then hands that payload to the private evt, which drops it outside release builds
 * and otherwise sends it to both services.
 */
package com.welvedex.ui.business

import android.app.Application
import android.os.Bundle
import androidx.annotation.CallSuper
import com.welvedex.ui.App
import com.welvedex.ui.utils.AnalyticsUtils
import com.welvedex.ui.utils.AppUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.client.CosmosAnalyticsClient
import com.galravan.sdk.core.core
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import org.json.JSONException
import org.kodein.di.generic.instance
import timber.log.Timber

class AnalyticsService : CosmosAnalyticsClient {

    private val cosmos: Cosmos by App.kodein.instance()
    /**
     * This is null until start runs, so the safe calls make any earlier Firebase call a no-op.
     */
    private var firebase: FirebaseAnalytics? = null
    /**
     * This is set only in start. log and the login and logout helpers use it directly, so calling
     * them before start throws UninitializedPropertyAccessException.
     */
    private lateinit var crashLytics: FirebaseCrashlytics

    /**
     * The value is read once on first use and then cached. It gates App Center startup, Firebase
     * collection and every evt call.
     */
    private val doAnalytics by lazy { AppUtils.isRelease() }
    private val doEMAnalytics by lazy { doAnalytics && AppUtils.isProd() }

    fun start(app: Application) {
        if (doAnalytics)
            // evt checks the same flag, so after start has run, Analytics.trackEvent is reached
            // only when App Center was started here.
            AppCenter.start(app, "<APPCENTER_APP_SECRET>", Analytics::class.java, Crashes::class.java)

        cosmos.core.getNarratiiveSessionToken()

        // Firebase is initialized before its analytics and Crashlytics instances are fetched.
        FirebaseApp.initializeApp(app.applicationContext)
        firebase = FirebaseAnalytics.getInstance(app.applicationContext)
        crashLytics = FirebaseCrashlytics.getInstance()

        // Outside release builds collection is switched off, in addition to evt's own early
        // return.
        firebase?.setAnalyticsCollectionEnabled(doAnalytics)
    }

    /**
     * This is the single sending point. Each payload goes to Firebase as a Bundle and to App
     * Center as the property map.
     */
    private fun evt(payload: Payload) {
        if (!doAnalytics) return

        Timber.d("evt: $payload")

        firebase?.logEvent(
            when (payload.name) {
                EVT_USER_LOGIN -> "login"
                EVT_USER_REGISTER -> "sign_up"
                else -> payload.name
            }, payload.genBundle()
        )

        // App Center always receives the payload's own formatted name.
        Analytics.trackEvent(payload.name, payload.props)
    }

    fun evtScreen(name: String) {
        if (name.isEmpty()) return
        // For example, "videos" becomes "screen_videos". That name passes through formatEventName
        // here and again in the EventPayload constructor. An empty name was dropped above.
        evt(EventPayload(AnalyticsUtils.formatEventName("$EVT_SCREEN_PREFIX$name")))
    }

    @Throws(JSONException::class)
    fun evtArticle(articlePath: String) {
        // This call goes straight to the Cosmos core, not through evt, so it is sent whether or
        // not the build is a release.
        cosmos.core.postNarratiiveTrafficEvent(articlePath)
    }

    override fun evtError(message: String) {
        evt(EventPayload(EVT_ERROR).put(PROP_MESSAGE, message))
    }

    fun evtScreenVideos() {
        evtScreen(EVT_SCREEN_VIDEOS)
    }

    fun evtVideoPlay(articleKey: String?, videoUrl: String?) {
        // Both values must be non-null, otherwise nothing is sent.
        if (articleKey != null && videoUrl != null) {
            evt(
                EventPayload(EVT_VIDEO_PLAY)
                    .put(PROP_VIDEO_ARTICLE_KEY, articleKey)
                    .put(PROP_VIDEO_URL, videoUrl)
            )
        }
    }

    fun evtVideoArticleOpen(slug: String) {
        evt(
            EventPayload(EVT_VIDEO_ARTICLE_OPEN)
                .put(PROP_SLUG, slug)
        )
    }

    fun evtScreenMedia() {
        evtScreen(EVT_SCREEN_MEDIA)
    }

    fun evtScreenPodcasts() {
        evtScreen(EVT_SCREEN_AUDIO)
    }

    fun evtAudioPlay(articleKey: String?, audioUrl: String?) {
        if (articleKey != null && audioUrl != null) {
            evt(
                EventPayload(EVT_AUDIO_PLAY)
                    .put(PROP_AUDIO_ARTICLE_KEY, articleKey)
                    .put(PROP_AUDIO_URL, audioUrl)
            )
        }
    }

    fun evtAudioArticleOpen(slug: String) {
        evt(
            EventPayload(EVT_AUDIO_ARTICLE_OPEN)
                .put(PROP_SLUG, slug)
        )
    }

    fun evtScreenMarkets() {
        evtScreen(EVT_SCREEN_MARKETS)
    }

    fun evtScreenMarketsMarkets() {
        evtScreen(EVT_SCREEN_MARKETS_MARKETS)
    }

    fun evtScreenMarketsIndicators() {
        evtScreen(EVT_SCREEN_MARKETS_INDICATORS)
    }

    fun evtScreenMarketsCrypto() {
        evtScreen(EVT_SCREEN_MARKETS_CRYPTO)
    }

    fun evtScreenComments() {
        evtScreen(EVT_SCREEN_COMMENTS)
    }

    private fun evtRegisterUser(username: String) {
        evt(
            EventPayload(EVT_USER_REGISTER)
                .apply { if (!username.isNullOrEmpty()) put(PROP_USERNAME, username) }
        )
    }

    fun evtNotificationOpened(headline: String?, slug: String?) {
        // The headline and slug must both be non-empty for the event to be sent.
        if (!headline.isNullOrEmpty() && !slug.isNullOrEmpty()) {
            evt(
                EventPayload(EVT_NOTIFICATION_OPENED)
                    .put(PROP_HEADLINE, headline)
                    .put(PROP_SLUG, slug)
            )
        }
    }

    private fun evtLoginUser(userId: String, userName: String) {
        evt(
            EventPayload(EVT_USER_LOGIN)
                .apply {
                    // The apply block runs while the payload is built, before evt checks
                    // doAnalytics. Because of that, the Firebase and Crashlytics user identity is
                    // set even in non-release builds.
                    firebase?.setUserProperty(PROP_USERNAME, userName)
                    put(PROP_USERNAME, userName)
                    // This stores the id as its string form.
                    put(PROP_UUID, "" + userId)
                    loginUser(userId, userName)
                }
        )
    }

    fun evtRequestUserPassword(userName: String) {
        if (userName.isNullOrEmpty()) return
        evt(EventPayload(EVT_REQUEST_PASSWORD).put(PROP_USERNAME, userName))
    }

    /**
     * Every call writes the message to the Crashlytics log; a throwable is recorded only when one
     * is given.
     */
    fun log(priority: Int, tag: String, message: String, t: Throwable? = null) {
        if (t != null)
            crashLytics.recordException(t)

        crashLytics.log("e/$tag: $message")
    }

    private fun loginUser(userId: String, username: String) {
        firebase?.setUserId(userId)
        firebase?.setUserProperty(PROP_UUID, userId)
        // Crashlytics gets the same id that Firebase receives.
        crashLytics.setUserId(userId)
    }

    /**
     * This sets the same user identity as the login path but sends no event.
     */
    private fun passiveLoginUser(userId: String, userName: String) {
        Timber.d("passiveLoginUser, userId = $userId, userName = $userName")

        firebase?.setUserProperty(PROP_USERNAME, userName)

        loginUser(userId, userName)
    }

    private fun logoutUser() {
        firebase?.setUserId(null)
        firebase?.setUserProperty(PROP_UUID, null)
        firebase?.setUserProperty(PROP_USERNAME, null)
        crashLytics.setUserId("")
    }

    /**
     * Holds an event name and its string properties. Both senders in evt read these.
     */
    open class Payload(val name: String) {
        private val propsMap = mutableMapOf<String, String>()

        /**
         * This returns the backing map itself, so changes made through it change the payload.
         */
        val props get() = propsMap

        @CallSuper
        open fun put(key: String, value: String): Payload {
            propsMap[key] = value
            return this
        }

        /**
         * Each property is copied into the Bundle as a string extra under its own key.
         */
        fun genBundle(): Bundle =
            Bundle().apply {
                propsMap.forEach {
                    putString(it.key, it.value)
                }
            }
    }

    /**
     * The event name is formatted once here, at construction, so payload.name is always the
     * formatted form.
     */
    class EventPayload(eventName: String) : Payload(AnalyticsUtils.formatEventName(eventName)) {

        override fun toString(): String {
            return "EventPayload(name=$name, properties=$props)"
        }
    }

    companion object {
        private const val EVT_ERROR = "error"

        private const val EVT_SCREEN_PREFIX = "screen_"

        private const val EVT_SCREEN_VIDEOS = "videos"

        private const val EVT_VIDEO_PLAY = "video_play"

        private const val PROP_VIDEO_ARTICLE_KEY = "article_key"
        private const val PROP_VIDEO_URL = "video_url"

        private const val PROP_MESSAGE = "message"

        private const val EVT_AUDIO_PLAY = "audio_play"

        /**
         * This has the same key as PROP_VIDEO_ARTICLE_KEY, so video and audio events report the
         * article under one property name.
         */
        private const val PROP_AUDIO_ARTICLE_KEY = "article_key"
        private const val PROP_AUDIO_URL = "audio_url"

        private const val EVT_USER_LOGIN = "user_login"
        private const val EVT_USER_REGISTER = "user_register"
        private const val EVT_REQUEST_PASSWORD = "user_forgot_password"

        private const val EVT_VIDEO_ARTICLE_OPEN = "video_article_open"
        private const val EVT_AUDIO_ARTICLE_OPEN = "audio_article_open"

        private const val EVT_NOTIFICATION_OPENED = "notification_opened"

        private const val PROP_UUID = "uuid"
        private const val PROP_USERNAME = "username"
        private const val PROP_SLUG = "article_slug"
        private const val PROP_HEADLINE = "article_headline"

        private const val EVT_SCREEN_MEDIA = "media"
        private const val EVT_SCREEN_AUDIO = "audio"

        private const val EVT_SCREEN_MARKETS = "markets"
        private const val EVT_SCREEN_MARKETS_MARKETS = "markets_markets"
        private const val EVT_SCREEN_MARKETS_INDICATORS = "markets_indicators"
        private const val EVT_SCREEN_MARKETS_CRYPTO = "markets_crypto"

        private const val EVT_SCREEN_COMMENTS = "comments"
    }
}
