package com.galravan.sdk

import android.content.Context
import com.galravan.sdk.core.CosmosCore
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.ui.model.CosmosUiConfig

/**
 * The SDK's entry point: it holds the core (reached through com.galravan.sdk.core.core /
 * getCore) and the configuration of the UI layer, which the UI layer reads back.
 */
class Cosmos(context: Context, val coreConfig: CosmosCoreConfig, val uiConfig: CosmosUiConfig = CosmosUiConfig()) {

    companion object {
        const val VERSION = "1.0.0"

        fun getVersion(): String = VERSION
    }

    internal val cosmosCore = CosmosCore(context, coreConfig)
}
