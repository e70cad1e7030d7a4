package com.welvedex.ui.data.broadcastReceiver

/**
 * Events sent over [ScrollToTopRxBus].
 */
sealed class RxEvent {
    data class EventScrollTop(val scrollTop: Boolean) : RxEvent()
}
