/*
 * Runs push messages and an article view under Robolectric and checks where their effects land. A
 * message goes into the Firebase messaging service. The notification it posts is read back from
 * the shadow NotificationManager, keyed by the hash of the message id. Its content intent is then
 * checked for the screen it opens. The analytics test starts a stub backend on the port of the
 * narratiive host string and opens the article pager over two summaries fetched from that backend.
 * It reads the backend's private per-session counters by reflection to see one traffic event
 * recorded against the session token the app stored.
 */
package com.welvedex.ui.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.welvedex.ui.Launch
import com.welvedex.ui.R
import com.welvedex.ui.business.FirebasePushNotificationService
import com.welvedex.ui.ui.activity.ArticleActivity
import com.welvedex.ui.ui.activity.ArticlePagerActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.galravan.sdk.core.utils.RestUtils
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubBackend
import java.net.URI
import java.net.URL

/** Push notifications and analytics: the services App starts, a received push, an article view's traffic event. */
@RunWith(RobolectricTestRunner::class)
class PushAnalyticsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the analytics test starts a backend; elsewhere this stays null, so stop() uses a safe
     * call.
     */
    private var backend: StubBackend? = null

    @After
    fun stop() { backend?.stop() }

    /**
     * Runs one message through a freshly set-up service and returns the intent its notification
     * would fire. The notification is looked up under messageId.hashCode(), so a message built
     * without an id throws on the !!.
     */
    private fun notified(message: RemoteMessage): Intent {
        Robolectric.setupService(FirebasePushNotificationService::class.java).onMessageReceived(message)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(message.messageId!!.hashCode())
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun aPushWithAnArticleKeyOpensThatArticleAndOtherwiseTheMainScreen() {
        val intent = notified(RemoteMessage.Builder("app@fcm").setMessageId("m1").addData("article_key", "1001").build())
        assertEquals(ArticleActivity::class.java.name, intent.component?.className)
        assertEquals(1001L, intent.getLongExtra("id_key", 0))
        assertTrue(intent.getBooleanExtra("is_notification", false))
        // A second article's push, while the first is still shown, opens its own article.
        val second = notified(RemoteMessage.Builder("app@fcm").setMessageId("m3").addData("article_key", "1002").build())
        assertEquals(1002L, second.getLongExtra("id_key", 0))

        // The third push carries no article_key, so its intent falls back to MainActivity; earlier
        // notifications are cancelled first so it is posted on its own.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        assertEquals(MainActivity::class.java.name, notified(RemoteMessage.Builder("app@fcm").setMessageId("m2").build()).component?.className)
    }

    @Test
    fun anArticleViewSendsItsTrafficEventToTheBackend() {
        // The narratiive host of the strings points at this machine; the backend serves it there.
        backend = Launch.backend(port = URI(app.getString(R.string.narratiive_host)).port)
        // buildActivity only creates the controller, so extras put on its intent before setup()
        // are what onCreate sees.
        val pager = Robolectric.buildActivity(ArticlePagerActivity::class.java, Intent(app, ArticlePagerActivity::class.java))
        // Takes the first page of publication bd from the stub and keeps its first two summaries;
        // the list info (1, 2) goes along as a separate extra.
        val summaries = com.galravan.sdk.core.client.createArticleSummaryListSerializer()
            .fromJson(URL("${backend!!.baseUrl}/apiv1/articles?page=1&page_size=20&publication=bd").readText())
        pager.get().intent.putParcelableArrayListExtra("article_list_key", ArrayList(summaries.take(2)))
            .putExtra("list_info_key", com.galravan.sdk.ui.model.CosmosArticleListInfo(1, 2))
        pager.setup()
        // The backend counts the traffic events of each narratiive session it handed out.
        @Suppress("UNCHECKED_CAST")
        val sessions = StubBackend::class.java.getDeclaredField("narratiiveSessions").apply { isAccessible = true }
            .get(backend) as Map<String, java.util.concurrent.atomic.AtomicInteger>
        // Waits until exactly one traffic event has been counted across all sessions. It then
        // checks that the event belongs to the token saved under
        // RestUtils.NARRATIIVE_SESSION_TOKEN in cosmos_value_store; a missing token looks up null
        // and fails.
        assertTrue(Launch.waitFor { sessions.values.sumOf { it.get() } == 1 })
        val token = app.getSharedPreferences("cosmos_value_store", Context.MODE_PRIVATE).getString(RestUtils.NARRATIIVE_SESSION_TOKEN, null)
        assertEquals(1, sessions[token]?.get())
    }
}
