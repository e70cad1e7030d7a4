package com.galravan.sdk.ui.view

import android.content.Context
import android.text.Spannable
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

/**
 * Article text that the reader can select and copy, and whose links still open on a tap: link
 * movement would end the selection, so the view opens the tapped link itself.
 */
class SelectableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        setTextIsSelectable(true)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val spannable = text as? Spannable
        if (event.action == MotionEvent.ACTION_UP && spannable != null && !hasSelection() && layout != null) {
            val x = event.x.toInt() - totalPaddingLeft + scrollX
            val y = event.y.toInt() - totalPaddingTop + scrollY
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            val link = spannable.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
            if (link != null) {
                link.onClick(this)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
