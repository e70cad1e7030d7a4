/*
 * Shows a RecyclerView empty-state row made of an icon, a title and a message, and switches to
 * offline versions when update is called with isOnline false. The constructor paints the
 * background views with the theme background color and sets the container height: wrap content
 * when fullScreen is false, match parent when it is true. The child views are found and styled
 * lazily the first time update touches them. In update, the icon and title fall back to offline
 * defaults only when showCustomNoInternet is false, but the message depends on isOnline alone.
 * newInstance inflates the layout and passes its showDivider argument as fullScreen.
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
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig

class EmptyStateHolder(
    itemView: View,
    private val emptyTitle: String,
    private val emptyMsg: String,
    @DrawableRes private val iconRes: Int?,
    private val tintEmptyStateIcon : Boolean,
    private val emptyStateNoInternetMsg : String?,
    private val showCustomNoInternet: Boolean,
    private val fullScreen: Boolean,
    private val theme: CosmosUiConfig
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Public and lazy, so the text color and the typeface (fontEmptyTitle, else fontTitle) are
     * applied on the first access from any caller.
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
            // The single state_enabled entry maps to colorAccent, so the accent tint applies while
            // the view is enabled. Without tintEmptyStateIcon, the drawable keeps its own colors.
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

    /**
     * The nullable casts let a layout without these ids leave the fields null, and the init block
     * then skips them.
     */
    private val emptyBackground: LinearLayout? by lazy { itemView.findViewById(R.id.bg_epmty_state) as LinearLayout? }
    private val emptyContainer: ConstraintLayout? by lazy { itemView.findViewById(R.id.empty_container) as ConstraintLayout? }

    init {
        emptyBackground?.run { setBackgroundColor(theme.colorBackground) }
        emptyContainer?.run { setBackgroundColor(theme.colorBackground) }
        // Unlike the two lookups above, this one has no null check, so the inflated layout must
        // contain empty_container.
        val container = itemView.findViewById<ConstraintLayout>(R.id.empty_container)
        if(!fullScreen)  {
            container.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        }
        else {
            container.layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        }
    }

    fun update(isOnline : Boolean,errorMsg : String?){
        // When offline and showCustomNoInternet is false, the wifi-off drawable replaces iconRes.
        // In every other case iconRes is used, and a null iconRes hides the icon.
        val imageResource = if(isOnline || showCustomNoInternet) iconRes else R.drawable.ic_signal_wifi_off_black_24dp
        if (imageResource != null) {
            iconView.setImageResource(imageResource)
            iconView.visibility = View.VISIBLE
        }
        else {
            iconView.visibility = View.GONE
        }

        val title = if(isOnline || showCustomNoInternet) emptyTitle else itemView.resources.getString(R.string.empty_state_no_internet_title)
        // An empty title hides the view instead of leaving a blank line. For example, emptyTitle
        // "" while online gives GONE.
        if(title.isNotEmpty()) {
            titleView.text = title
            titleView.visibility = View.VISIBLE
        }
        else {
            titleView.visibility = View.GONE
        }
        // Online: a non-empty errorMsg wins, and a null or "" errorMsg gives emptyMsg. Offline:
        // emptyStateNoInternetMsg, or the no-internet string resource if it is null. For example,
        // isOnline true with errorMsg "" shows emptyMsg.
        val msg = if(isOnline) errorMsg.takeUnless{ it?.isEmpty() == true } ?: emptyMsg else emptyStateNoInternetMsg ?: itemView.resources.getString(R.string.empty_state_no_internet_msg)
        msgView.text = msg
    }

    companion object {
        /**
         * With attachToRoot false, the parent only supplies layout params, and the RecyclerView
         * attaches the view itself.
         */
        fun createView(parentView: ViewGroup): View = LayoutInflater.from(parentView.context)
                .inflate(R.layout.holder_empty_state, parentView, false)

        fun newInstance(
            parentView: ViewGroup,
            label: String,
            message: String,
            @DrawableRes icon: Int?,
            tintIcon : Boolean,
            noInternetMsg : String?,
            showCustomNoInternet: Boolean,
            showDivider: Boolean,
            cosmosUiConfig: CosmosUiConfig
        ) = EmptyStateHolder(createView(parentView),label,message,icon,tintIcon,noInternetMsg,showCustomNoInternet,showDivider,cosmosUiConfig)
    }
}
