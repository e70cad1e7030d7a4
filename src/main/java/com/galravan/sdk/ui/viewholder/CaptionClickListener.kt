package com.galravan.sdk.ui.viewholder

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galravan.sdk.ui.callback.GalleryCaptionCallback

/** Opens the caption of an image widget (and tells the gallery, if any). */
class CaptionClickListener(
    private val itemView: View,
    private val captionHolder: ConstraintLayout,
    private val captionBtn: AppCompatImageButton,
    private val closeBtn: AppCompatImageView,
    private val callback: GalleryCaptionCallback?
) : View.OnClickListener {
    override fun onClick(view: View?) {
        captionHolder.visibility = View.VISIBLE
        closeBtn.visibility = View.VISIBLE
        captionBtn.visibility = View.GONE
        callback?.onCaptionVisibilityChanged(true)
    }
}

/** Closes the caption of an image widget (and tells the gallery, if any). */
class CloseClickListener(
    private val itemView: View,
    private val captionHolder: ConstraintLayout,
    private val captionBtn: AppCompatImageButton,
    private val callback: GalleryCaptionCallback?
) : View.OnClickListener {
    override fun onClick(view: View?) {
        captionHolder.visibility = View.GONE
        captionBtn.visibility = View.VISIBLE
        callback?.onCaptionVisibilityChanged(false)
    }
}
