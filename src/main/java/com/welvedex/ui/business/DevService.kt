package com.welvedex.ui.business

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import com.welvedex.ui.R
import com.welvedex.ui.utils.AppUtils

/**
 * Dev mode (the dev menu): always on in the dev flavor, else switched by a secret search query and
 * kept in the app prefs.
 */
class DevService(private val app: Application) {

    private val prefs get() = app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE)

    fun isDevMode(): Boolean = AppUtils.isDev || prefs.getBoolean(DEV_MODE_KEY, false)

    /**
     * Switches dev mode when [query] is the secret one, clearing the search; true when switched.
     */
    fun toggleDevModeIfRequested(query: String?, searchView: SearchView?): Boolean {
        if (query?.trim() != DEV_MODE_QUERY) return false
        val devMode = !prefs.getBoolean(DEV_MODE_KEY, false)
        prefs.edit().putBoolean(DEV_MODE_KEY, devMode).apply()
        searchView?.setQuery("", false)
        searchView?.isIconified = true
        Toast.makeText(app, if (devMode) "Dev mode on" else "Dev mode off", Toast.LENGTH_SHORT).show()
        return true
    }

    companion object {
        private const val DEV_MODE_KEY = "dev_mode_key"
        private const val DEV_MODE_QUERY = "#devmode"
    }
}
