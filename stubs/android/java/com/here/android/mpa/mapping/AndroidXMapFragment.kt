// Stand-in for the HERE SDK's AndroidXMapFragment: shows a plain map-coloured view instead of a
// rendered map, reports engine initialisation as successful, and turns a drag on the view into a
// pan of the Map's centre (reported to the MapGesture listeners as onPanStart / onPanEnd).
package com.here.android.mpa.mapping

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.OnEngineInitListener

class AndroidXMapFragment : Fragment() {

    val map: Map = Map()

    val mapGesture: MapGesture = MapGesture()

    fun init(listener: OnEngineInitListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(inflater.context)
        view.setBackgroundColor(MAP_BACKGROUND)
        view.setOnTouchListener(PanTouchListener(ViewConfiguration.get(inflater.context).scaledTouchSlop))
        return view
    }

    /**
     * Moves the centre with the finger: at zoom level z one density-independent pixel spans
     * 360 / (256 * 2^z) degrees of longitude (and that times cos(latitude) of latitude).
     */
    private inner class PanTouchListener(private val touchSlop: Int) : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        private var panning = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    lastX = event.x
                    lastY = event.y
                    panning = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!panning && Math.hypot((event.x - downX).toDouble(), (event.y - downY).toDouble()) > touchSlop) {
                        panning = true
                        mapGesture.firePanStart()
                    }
                    if (panning) {
                        moveCentre(v, event.x - lastX, event.y - lastY)
                        lastX = event.x
                        lastY = event.y
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (panning) {
                        panning = false
                        mapGesture.firePanEnd()
                    }
                }
            }
            return true
        }

        private fun moveCentre(v: View, dxPx: Float, dyPx: Float) {
            val density = v.resources.displayMetrics.density
            val degreesPerDp = 360.0 / (256.0 * Math.pow(2.0, map.zoomLevel))
            val centre = map.center
            val latitude = (centre.latitude + dyPx / density * degreesPerDp * Math.cos(Math.toRadians(centre.latitude)))
                .coerceIn(-85.0, 85.0)
            var longitude = centre.longitude - dxPx / density * degreesPerDp
            if (longitude > 180) longitude -= 360
            if (longitude < -180) longitude += 360
            map.setCenter(GeoCoordinate(latitude, longitude), Map.Animation.NONE)
        }
    }

    private companion object {
        /** A pale land colour, so that screenshots show where the map sits. */
        val MAP_BACKGROUND = Color.rgb(0xE8, 0xE6, 0xDF)
    }
}
