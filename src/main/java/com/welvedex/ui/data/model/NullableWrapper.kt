package com.welvedex.ui.data.model

/**
 * Carries a value that may be null through Rx, which cannot emit null.
 */
data class NullableWrapper<T>(val wrapped: T?)
