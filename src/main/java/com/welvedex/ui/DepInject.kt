/*
 * Builds the app's Kodein container, where each binding is a singleton created on first request
 * and resolved by type. The core config reads keys and hosts from string resources and its base
 * URL from baseUrl. Cosmos is built from both configs. CosmosService is exposed both as itself and
 * as PublicationUi, so the two resolve to one instance within a container.
 */
package com.welvedex.ui

import android.app.Application
import android.content.Context
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.business.CosmosAdService
import com.welvedex.ui.business.CosmosService
import com.welvedex.ui.business.DevService
import com.welvedex.ui.business.FirebasePushNotificationService
import com.welvedex.ui.business.PublicationUi
import com.welvedex.ui.business.UserService
import com.welvedex.ui.ui.pub_configs.BusinessDayConfig
import com.welvedex.ui.utils.AppUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.ui.model.CosmosUiConfig
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

/**
 * The app's object graph, all singletons. Called again after a font size change, it builds a new
 * graph (and so a CosmosUiConfig with the new size).
 */
fun depInject(app: Application): Kodein = Kodein {
    bind<AnalyticsService>() with singleton { AnalyticsService() }
    bind<CosmosCoreConfig>() with singleton {
        // The analytics client is the container's AnalyticsService singleton, shared with any
        // other user of that binding.
        CosmosCoreConfig(
            consumerKey = app.getString(R.string.cosmos_consumer_key),
            baseUrl = baseUrl(app),
            publicationDefault = app.getString(R.string.publication_default_business_day),
            baseM3U8FileUrl = app.getString(R.string.base_m3u8_file_url),
            analyticsClient = instance<AnalyticsService>(),
            narratiiveHost = app.getString(R.string.narratiive_host),
            narratiiveHostKey = app.getString(R.string.narratiive_host_key),
            disqusApiUrl = app.getString(R.string.disqus_api_url))
    }
    // Built from the app's resources, theme and context, so the UI config reflects them at the
    // time the graph is first asked for it.
    bind<CosmosUiConfig>() with singleton { BusinessDayConfig.getConfig(app.resources, app.theme, app.applicationContext) }
    // The untyped instance() resolves CosmosCoreConfig from the constructor's parameter type.
    bind<Cosmos>() with singleton { Cosmos(app, instance(), instance<CosmosUiConfig>()) }
    // Both arguments are inferred by parameter type, here Cosmos and CosmosUiConfig.
    bind<CosmosService>() with singleton { CosmosService(instance(), instance()) }
    // Returns the CosmosService singleton rather than a new object, so state such as businessPub
    // is shared.
    bind<PublicationUi>() with singleton { instance<CosmosService>() }
    bind<CosmosAdService>() with singleton { CosmosAdService(app.resources, instance()) }
    bind<UserService>() with singleton { UserService(instance()) }
    bind<DevService>() with singleton { DevService(app) }
    bind<FirebasePushNotificationService>() with singleton { FirebasePushNotificationService() }
}

/** The dev setting base_url_key when set, else the flavor's default base URL. */
private fun baseUrl(app: Application): String =
    app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE)
        .getString(app.getString(R.string.base_url_key), null)
        ?.takeIf { it.isNotBlank() }
        ?: app.getString(AppUtils.defaultBaseUrlRes)
