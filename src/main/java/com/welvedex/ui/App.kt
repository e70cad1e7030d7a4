/*
 * Application entry point: it builds the Kodein container into the shared companion field, then
 * starts analytics, installs a Timber tree, starts push notifications and turns on AppCompat
 * vector resources.
 */
package com.welvedex.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.business.FirebasePushNotificationService
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

class App : MultiDexApplication() {

    companion object {
        lateinit var kodein: Kodein
    }

    override fun onCreate() {
        super.onCreate()

        // This must come first. AnalyticsService reads App.kodein to get its cosmos field, so
        // resolving it before this assignment would fail on the uninitialized lateinit.
        kodein = depInject(this)

        val analyticsService: AnalyticsService by kodein.instance()
        analyticsService.start(this)

        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                // Discards all log output.
            }
        })

        val pushService: FirebasePushNotificationService by kodein.instance()
        pushService.start()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
}
