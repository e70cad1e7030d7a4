package com.galravan.sdk.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.NetUtils
import com.galravan.sdk.ui.utils.UiUtils
import com.galravan.sdk.ui.viewholder.EmptyStateHolder

/**
 * A whole screen telling that there is nothing to show, drawn like the empty-state row of the
 * lists. Offline it tells so, unless a custom no-internet state is asked for. Made without
 * arguments it is the plain offline screen.
 */
class EmptyStateFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments ?: Bundle()
        val holder = EmptyStateHolder.newInstance(
            container ?: android.widget.FrameLayout(inflater.context),
            args.getString(KEY_TITLE) ?: "",
            args.getString(KEY_MESSAGE) ?: "",
            args.getInt(KEY_ICON).takeIf { it != 0 },
            false,
            args.getString(KEY_NO_INTERNET_MSG),
            args.getBoolean(KEY_CUSTOM_NO_INTERNET),
            true,
            args.getParcelable(KEY_THEME) ?: UiUtils.getDefaultUiConfig()
        )
        holder.update(NetUtils.isOnline(inflater.context), args.getString(KEY_ERROR))
        // Shown over other content, so touches must not reach what lies below.
        return holder.itemView.apply { isClickable = true }
    }

    companion object {
        val TAG: String by lazy { EmptyStateFragment::class.java.simpleName }

        private const val KEY_TITLE = "empty_title"
        private const val KEY_MESSAGE = "empty_message"
        private const val KEY_ERROR = "empty_error"
        private const val KEY_ICON = "empty_icon"
        private const val KEY_NO_INTERNET_MSG = "empty_no_internet_msg"
        private const val KEY_CUSTOM_NO_INTERNET = "empty_custom_no_internet"
        private const val KEY_THEME = "empty_theme"

        /** Offline in place of a web widget: content is the no-internet message. */
        fun newInstance(content: String?, showBackgroundImage: Boolean, theme: CosmosUiConfig) =
            create(noInternetMsg = content, customNoInternet = showBackgroundImage, theme = theme)

        /** Offline in place of a web widget: emptyStateHeader is the no-internet message. */
        @JvmName("newInstanceWithHeader")
        fun newInstance(emptyStateHeader: String, customNoInternet: Boolean, theme: CosmosUiConfig) =
            create(noInternetMsg = emptyStateHeader, customNoInternet = customNoInternet, theme = theme)

        /**
         * Nothing to show: title and info with their icon (for an object, objectId, if any), or a
         * failed load: errorMsg (the server's, if any) or else errorMessage, under errorTitle.
         * showBackground / checkBoxEnable keep that state offline too.
         */
        fun newInstance(
            objectId: String? = null,
            title: String? = null,
            info: String? = null,
            imageResId: Int = 0,
            showBackground: Boolean = false,
            errorMsg: String? = null,
            errorTitle: String? = null,
            errorMessage: String? = null,
            noContentIcon: Int = 0,
            checkBoxEnable: Boolean = false,
            theme: CosmosUiConfig? = null,
            uiConfig: CosmosUiConfig? = null
        ) = create(
            title ?: errorTitle ?: "", info ?: errorMessage ?: "", errorMsg,
            imageResId.takeIf { it != 0 } ?: noContentIcon, null, showBackground || checkBoxEnable,
            theme ?: uiConfig ?: UiUtils.getDefaultUiConfig()
        )

        private fun create(
            title: String = "",
            message: String = "",
            error: String? = null,
            icon: Int = 0,
            noInternetMsg: String? = null,
            customNoInternet: Boolean,
            theme: CosmosUiConfig
        ) = EmptyStateFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_MESSAGE, message)
                putString(KEY_ERROR, error)
                putInt(KEY_ICON, icon)
                putString(KEY_NO_INTERNET_MSG, noInternetMsg)
                putBoolean(KEY_CUSTOM_NO_INTERNET, customNoInternet)
                putParcelable(KEY_THEME, theme)
            }
        }
    }
}
