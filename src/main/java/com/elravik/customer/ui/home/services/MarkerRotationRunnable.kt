package com.elravik.customer.ui.home.services

import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator

import com.google.android.gms.maps.model.Marker

class MarkerRotationRunnable(
    private val start: Long,
    private val interpolator: LinearInterpolator,
    private val duration: Long,
    private val toRotation: Float,
    private val startRotation: Float,
    private val marker: Marker,
    private val handler: Handler
) : Runnable {
    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        // t is the elapsed share of duration, e.g. 250 of 1000 ms gives 0.25, a quarter of the
        // turn; a frame after the end counts as 1, so the last one lands on the target.
        val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))
        val rot = t * toRotation + (1 - t) * startRotation
        marker.rotation = if (-rot > 180) rot / 2 else rot
        // Repeats every 16 ms until duration has passed.
        if (t < 1.0) {
            // Post again 16ms later.
            handler.postDelayed(this, 16)
        }
    }
}
