package com.galravan.sdk.ui.callback

/**
 * Click callback of the SDK lists, handing the clicked item to the app. A fun interface, so the app
 * may pass a lambda or an object.
 */
fun interface OnClickListener<T> {
    fun onClick(clicked: T)
}
