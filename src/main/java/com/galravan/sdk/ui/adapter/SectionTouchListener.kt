package com.galravan.sdk.ui.adapter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.galravan.sdk.ui.viewholder.SectionHolder

/**
 * Shows the press bar of a section row while it is touched. It consumes nothing, so the click
 * still goes to the row.
 */
class SectionTouchListener(private val holder: SectionHolder) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> holder.clickStateBar?.visibility = View.VISIBLE
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                holder.clickStateBar?.visibility = View.GONE
        }
        return false
    }
}
