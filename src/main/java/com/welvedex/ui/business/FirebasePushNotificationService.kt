/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications and subscribes the
 * device to messaging topics. onMessageReceived reads the notification title and body and an
 * optional article id from the data. It builds a PendingIntent that opens either that article or
 * the main screen, makes sure the channel exists on Android O and later, and posts the
 * notification. start() is a separate entry point that caches the instance-id token and subscribes
 * to topics chosen by build checks in AppUtils.
 */
package com.welvedex.ui.business

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.welvedex.ui.R
import com.welvedex.ui.ui.activity.ArticleActivity
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.utils.AppUtils
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import timber.log.Timber

class FirebasePushNotificationService : FirebaseMessagingService() {


  private fun getNotificationManager() =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Null until the asynchronous token request started in start() succeeds; onNewToken only logs
   * and does not update it.
   */
  var token: String? = null

  /**
   * The two build checks are independent, so a build for which both return true joins debug, qa
   * and all, and every build joins all. Subscriptions only log on success and ignore failures.
   */
  fun start() {
    //Register callback with Firebase to get the token!
    FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
      override fun onSuccess(instanceIdResult: InstanceIdResult) {
        token = instanceIdResult.token
        Timber.d("New Token is: ${token}")
      }
    })

    if (AppUtils.isDebug()) {
      Timber.d("${AppUtils.isDebug()}")
      FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_DEBUG).addOnSuccessListener(OnSuccessListener {
        Timber.d("Subscribed successfully to debug")
      })
    }
    if (AppUtils.isBeta()) {
      FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_QA).addOnSuccessListener(OnSuccessListener {
        Timber.d("Subscribed successfully to qa topic")
      })
    }
    FirebaseMessaging.getInstance().subscribeToTopic(
      USER_TOPIC_ALL
    ).addOnSuccessListener(OnSuccessListener {
      Timber.d("Subscribed successfully")
    })
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    Timber.d("New Token $token")
  }


  override fun onMessageReceived(message: RemoteMessage) {

    val data = message.data

    // Article mode needs a present, non-empty value, which is then parsed as a decimal Long, so a
    // value of 42 opens article 42.
    val isFromArticle = data[ARTICLE_KEY] != null && data[ARTICLE_KEY].isNullOrEmpty().not()
    val cosmosArticleKey = if (isFromArticle) data[ARTICLE_KEY]?.toLong() else null

    val title = message.notification?.title
    val body = message.notification?.body

    // With no article id, the notification opens the main screen instead.
    val pendingIntent = if (cosmosArticleKey != null) buildArticleIntent(cosmosArticleKey) else buildArticleListIntent()

    // Channels exist only from API 26, so the channel is registered before posting for the
    // builder's channel id to resolve.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setUpChannels()
    }
    // API 19 and below use the launcher icon, and later versions use the dedicated drawable.
    val smallIcon = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      R.mipmap.ic_launcher
    } else {
      R.drawable.ic_ic_bd
    }

    val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val notificationBuilder = NotificationCompat.Builder(applicationContext, BUSINESS_DAY_CHANNEL_ID)
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setContentText(body)
      .setAutoCancel(true)
      .setSound(soundUri)
      .setContentIntent(pendingIntent)

    // The notification id is the hash of the message id, so a repeated message id replaces the
    // earlier notification, and a message without an id posts nothing.
    message.messageId?.hashCode()?.let {
      getNotificationManager().notify(it, notificationBuilder.build())
    }

  }

  /**
   * Builds a back stack from the activity's parent chain so that Back from the article leads into
   * the app. The extras tell the article screen which article to show and that it was opened from
   * a notification.
   */
  private fun buildArticleIntent(id: Long): PendingIntent? {
    val intent = Intent(this, ArticleActivity::class.java).apply {
      putExtra("display_key", CoreFragmentContainerActivity.DISPLAY_ARTICLE)
      putExtra("id_key", id)
      putExtra("is_notification", true)
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
    return TaskStackBuilder.create(applicationContext).run {
      addNextIntentWithParentStack(intent)
      // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_IMMUTABLE is required from API 31.
      // The request code is the article's, so each article's notification keeps its own extras.
      getPendingIntent(id.hashCode(), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
    }
  }

  /**
   * Every list notification uses request code 0 and the same intent, so they all resolve to one
   * PendingIntent.
   */
  private fun buildArticleListIntent(): PendingIntent? {
    val mainIntent = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    return TaskStackBuilder.create(applicationContext).run {
      addNextIntentWithParentStack(mainIntent)
      getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
    }
  }

  /**
   * Runs on every received message; re-creating a channel with an existing id keeps the settings
   * the user has changed.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private fun setUpChannels() {
    val channel = NotificationChannel(
      BUSINESS_DAY_CHANNEL_ID, BUSINESS_DAY_CHANNEL_NAME,
      NotificationManager.IMPORTANCE_DEFAULT
    )
    channel.description = CHANNEL_DESCR
    channel.enableLights(true)
    channel.lightColor = Color.BLUE
    channel.enableVibration(true)

    getNotificationManager().createNotificationChannel(channel)
  }

  companion object {
    private const val BUSINESS_DAY_CHANNEL_ID = "business_day_channel_id"
    private const val BUSINESS_DAY_CHANNEL_NAME = "business_day_channel"
    private const val CHANNEL_DESCR = "This is for business day notifications"

    private const val TOPIC_DEBUG = "debug"

    private const val TOPIC_QA = "qa"
    private const val USER_TOPIC_ALL = "all"

    private const val TITLE_KEY = "title"
    private const val BODY_KEY = "body"
    private const val SUB_TITLE_KEY = "sub_title"
    /**
     * Data key whose value carries the article id read by onMessageReceived.
     */
    private const val ARTICLE_KEY = "article_key"
  }
}
