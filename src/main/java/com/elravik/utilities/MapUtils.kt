package com.elravik.utilities

import android.content.Context
import android.location.Location
import com.elravik.utilities.constants.SERVER_URL
import com.google.android.gms.maps.model.LatLng
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object MapUtils {

    /**
     * Initial bearing from one point to the other, in degrees clockwise from north (0..360).
     */
    fun bearingBetweenLocations(from: LatLng, to: LatLng): Float {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val deltaLng = Math.toRadians(to.longitude - from.longitude)
        val y = sin(deltaLng) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(deltaLng)
        return ((Math.toDegrees(atan2(y, x)) + 360) % 360).toFloat()
    }

    /**
     * Distance in metres.
     */
    fun getDistanceBetweenTwoPoints(from: LatLng, to: LatLng): Float {
        val results = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results)
        return results[0]
    }

    /**
     * URL of a static map image with one marker, served by the app's server.
     */
    fun getStaticMapWithMarker(context: Context?, latitude: Double, longitude: Double): String =
        "$SERVER_URL/staticmap?latitude=$latitude&longitude=$longitude"
}
