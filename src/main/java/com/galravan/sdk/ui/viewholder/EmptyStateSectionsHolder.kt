/*
 * Shows the same icon, title and message empty state as a group row of an expandable RecyclerView,
 * through GroupViewHolder. The init block colors both background views and sets the container
 * height from fullScreen. update then picks each element by isOnline and showCustomNoInternet,
 * using the lazily styled views. Unlike the flat holder, the offline message is a non-null
 * constructor argument used as is, the background lookups are not null-checked, and the parent
 * view may be null.
 */
package com.galravan.sdk.ui.viewholder

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

class EmptyStateSectionsHolder(
    itemView: View,
    private val emptyTitle: String,
    private val emptyMsg: String,
    @DrawableRes private val iconRes: Int?,
    private val emptyStateNoInternetMsg : String,
    private val tintEmptyStateIcon : Boolean,
    private val showCustomNoInternet: Boolean,
    private val fullScreen: Boolean,
    private val theme: CosmosUiConfig
) : GroupViewHolder(itemView) {

    /**
     * The color and typeface are applied on first access, and a title font of fontEmptyTitle falls
     * back to fontTitle.
     */
    val titleView : TextView by lazy {
        val view : TextView = itemView.findViewById(R.id.empty_title)
        view.setTextColor(theme.colorText)
        view.typeface = theme.fontEmptyTitle ?: theme.fontTitle
        view
    }

    private val iconView : AppCompatImageView by lazy {
        val view : AppCompatImageView = itemView.findViewById(R.id.empty_icon)
        if(tintEmptyStateIcon) {
            // Tints with colorAccent only while the view is enabled, and only when
            // tintEmptyStateIcon is set.
            view.supportImageTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(theme.colorAccent))
        }
        view
    }

    private val msgView : TextView by lazy {
        val view : TextView = itemView.findViewById(R.id.empty_msg)
        view.setTextColor(theme.colorText)
        view.typeface = theme.fontEmptyMsg ?: theme.fontRegular
        view
    }

    init {
        val container = itemView.findViewById<ConstraintLayout>(R.id.empty_container)
        // Both views are used without null checks, so holder_empty_state must contain both ids.
        val bgEmptyState = itemView.findViewById<LinearLayout>(R.id.bg_epmty_state)
        container.setBackgroundColor(theme.colorBackground)
        bgEmptyState.setBackgroundColor(theme.colorBackground)
        if(!fullScreen)  {
            container.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        }
        else {
            container.layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        }
    }
    fun update(isOnline : Boolean,errorMsg : String?){
        // Shows the wifi-off drawable only when offline without a custom no-internet state. A null
        // iconRes in the other cases hides the icon.
        val imageResource = if(isOnline || showCustomNoInternet) iconRes else R.drawable.ic_signal_wifi_off_black_24dp
       if (imageResource != null) {
            iconView.setImageResource(imageResource)
            iconView.visibility = View.VISIBLE
        }
        else {
            iconView.visibility = View.GONE
        }

        val title = if(isOnline || showCustomNoInternet) emptyTitle else itemView.resources.getString(R.string.empty_state_no_internet_title)
        // An empty title string sets the title to GONE rather than showing empty text.
        if(title.isNotEmpty()) {
            titleView.text = title
            titleView.visibility = View.VISIBLE
        }
        else {
            titleView.visibility = View.GONE
        }
        // Offline, emptyStateNoInternetMsg is shown as given, with no string-resource fallback, so
        // "" shows a blank message. Online, a null or empty errorMsg falls back to emptyMsg.
        val msg = if(isOnline) errorMsg.takeUnless{ it?.isEmpty() == true } ?: emptyMsg else emptyStateNoInternetMsg
        msgView.text = msg
    }

    companion object {
        /**
         * Inflates the same layout as EmptyStateHolder without attaching it, which leaves
         * attachment to the list.
         */
        fun createView(parentView: ViewGroup?): View = LayoutInflater.from(parentView?.context)
                .inflate(R.layout.holder_empty_state, parentView, false)

        /**
         * The argument order differs from EmptyStateHolder.newInstance: the no-internet message
         * comes before the tint flag.
         */
        fun newInstance(
            parentView: ViewGroup?,
            emptyTitle: String,
            emptyMsg: String,
            @DrawableRes iconRes: Int?,
            emptyStateNoInternetMsg : String,
            tintEmptyStateIcon : Boolean,
            showCustomNoInternet: Boolean,
            fullScreen: Boolean,
            theme: CosmosUiConfig
        ) = EmptyStateSectionsHolder(createView(parentView),emptyTitle,emptyMsg,iconRes,emptyStateNoInternetMsg,tintEmptyStateIcon,showCustomNoInternet,fullScreen,theme)
    }
}
