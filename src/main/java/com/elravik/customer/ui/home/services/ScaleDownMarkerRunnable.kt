/*
 * Replaces a marker's icon with the fragment's icon bitmap scaled by a factor, e.g. 0.5 on a 100
 * by 80 icon gives 50 by 40. Scaling happens where run() is called, and only the icon change is
 * posted to the main looper.
 */
package com.elravik.customer.ui.home.services

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker

class ScaleDownMarkerRunnable(
    private val fragment: ServicesFragment,
    private val scale: Float,
    private val marker: Marker?
) :
    Runnable {
    override fun run() {
        val orgBitmap = fragment.getIconBitmap()
        val finalBitmap = orgBitmap?.let {
            Bitmap.createScaledBitmap(
                it,
                (fragment.ICON_WIDTH * scale).toInt(),
                (fragment.ICON_HEIGHT * scale).toInt(),
                false
            )
        }

        Handler(Looper.getMainLooper()).post {
            // Errors while setting the icon are only printed, so the marker keeps its old icon.
            try {
                marker?.setIcon(BitmapDescriptorFactory.fromBitmap(finalBitmap))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
