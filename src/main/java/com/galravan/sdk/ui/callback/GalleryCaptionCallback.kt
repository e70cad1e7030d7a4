package com.galravan.sdk.ui.callback

/**
 * Told when the caption of a gallery image is shown or hidden, so that every page of the gallery
 * can follow.
 */
fun interface GalleryCaptionCallback {
    fun onCaptionVisibilityChanged(isVisible: Boolean)
}
