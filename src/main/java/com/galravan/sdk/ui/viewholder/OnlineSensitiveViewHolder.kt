package com.galravan.sdk.ui.viewholder

import android.view.View
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.callback.OnClickListener
import com.google.android.material.button.MaterialButton
import timber.log.Timber

interface OnlineSensitiveViewHolder {

    /**
     * Get the view that's shown when the app goes offline
     */
    fun getOfflineView(itemView: View): View? {
        // Returns null when the inflated layout has no offline_widget, and every caller then skips
        // the offline UI.
        return itemView.findViewById(R.id.offline_widget)
    }

    /**
     * The normal content that's hidden upon entering the offline state.
     */
    val onlineView: View

    /**
     * Hide the offline view, e.g., when regaining connectivity.
     *
     * @param itemView
     */
    fun hideOfflineView(itemView: View) {
        onlineView.visibility = View.VISIBLE
        val offlineView = getOfflineView(itemView)
        offlineView?.apply {
            visibility = View.GONE
            findViewById<MaterialButton>(R.id.offline_widget_text)?.run {
                // Clears the listener so the hidden button no longer holds on to the last
                // offlineClickListener.
                setOnClickListener(null)
            }
        }
    }

    /**
     * Show offline view and hide the content when switching to be offline.
     *
     * @param itemView
     * @param text
     */
    fun showOfflineView(itemView: View, text: String, offlineClickListener: OnClickListener<Boolean>) {
        getOfflineView(itemView)?.apply {
            findViewById<MaterialButton>(R.id.offline_widget_text)?.run {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        offlineClickListener.onClick(true)
                        Timber.d("Offline clicked")
                    }
                })
                this.text = text
            }
        }?.apply {
            // Runs only when the offline view exists. Text and listener are skipped if the button
            // is missing, but the view still shows.
            visibility = View.VISIBLE
        }

        // Online content is hidden even when no offline view was found, so the item can end up
        // blank.
        onlineView.visibility = View.GONE
    }
}
