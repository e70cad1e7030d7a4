// Stand-in for com.ablanco.zoomy.Zoomy (no registry serves the library): a registered view
// follows a pinch with its scale and springs back to its normal size when the fingers lift.
package com.ablanco.zoomy

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

object Zoomy {

    class Builder(private val activity: Activity?) {
        private var target: View? = null
        private var animateZooming = true
        private var immersiveMode = true

        fun target(target: View): Builder = apply { this.target = target }

        fun animateZooming(animate: Boolean): Builder = apply { animateZooming = animate }

        fun enableImmersiveMode(enable: Boolean): Builder = apply { immersiveMode = enable }

        @SuppressLint("ClickableViewAccessibility")
        fun register() {
            val view = target ?: return
            val decor = activity?.window?.decorView
            var savedUiFlags = 0
            var zooming = false
            val detector = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    zooming = true
                    if (immersiveMode && decor != null) {
                        savedUiFlags = decor.systemUiVisibility
                        @Suppress("DEPRECATION")
                        decor.systemUiVisibility = savedUiFlags or View.SYSTEM_UI_FLAG_FULLSCREEN
                    }
                    return true
                }

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val scale = (view.scaleX * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
                    view.scaleX = scale
                    view.scaleY = scale
                    return true
                }
            })
            view.setOnTouchListener { v, event ->
                detector.onTouchEvent(event)
                val action = event.actionMasked
                if (zooming && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    zooming = false
                    if (animateZooming) v.animate().scaleX(1f).scaleY(1f).start() else { v.scaleX = 1f; v.scaleY = 1f }
                    @Suppress("DEPRECATION")
                    if (immersiveMode && decor != null) decor.systemUiVisibility = savedUiFlags
                }
                zooming
            }
        }
    }

    private const val MAX_SCALE = 4f
}
