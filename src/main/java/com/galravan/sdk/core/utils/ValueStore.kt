package com.galravan.sdk.core.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * String values kept on the device (SharedPreferences), so they outlive a new Cosmos.
 */
class ValueStore(context: Context, name: String = PREFS_NAME) {

    companion object {
        const val PREFS_NAME = "cosmos_value_store"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun get(key: String, default: String?): String? = prefs.getString(key, default)

    fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
