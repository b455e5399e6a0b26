package com.elravik.utilities.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elravik.utilities.LocaleManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.OnSuccessListener
import java.io.IOException

/**
 * Location through the platform LocationManager (the device may have no Google Play services).
 * Results are handed on through the gms callback types the screens use, always on the main
 * thread.
 */
class LocationProvider private constructor(
    private val activity: Activity?,
    private val fragment: Fragment?,
    private val interval: Long
) {

    /**
     * For one-off reads of the last known location. Permission requests go through the fragment
     * when one is given.
     */
    class CurrentLocationBuilder(private val activity: Activity?, private val fragment: Fragment? = null) {
        fun build(): LocationProvider = LocationProvider(activity, fragment, DEFAULT_INTERVAL)
    }

    /**
     * For continuous updates, at most one per interval from each provider.
     */
    class LocationUpdatesBuilder(private val activity: Activity?) {
        private var interval = DEFAULT_INTERVAL
        private var fastestInterval = DEFAULT_INTERVAL

        fun setInterval(ms: Long): LocationUpdatesBuilder {
            interval = ms
            return this
        }

        fun setFastestInterval(ms: Long): LocationUpdatesBuilder {
            fastestInterval = ms
            return this
        }

        fun build(): LocationProvider = LocationProvider(activity, null, minOf(interval, fastestInterval))
    }

    interface OnAddressListener {
        fun getAddress(address: String, result: List<Address>)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val updateListeners = HashMap<LocationCallback, LocationListener>()

    private val locationManager: LocationManager?
        get() = activity?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    fun checkPermissions(): Boolean {
        val context = activity ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(requestCode: Int) {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode)
        } else if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    /**
     * Delivers the newest last-known fix of the enabled providers, or null when there is none or
     * no permission.
     */
    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(listener: OnSuccessListener<in Location>) {
        var newest: Location? = null
        val manager = locationManager
        if (manager != null && checkPermissions()) {
            for (provider in manager.getProviders(true)) {
                val location = try {
                    manager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                } ?: continue
                if (newest == null || location.time > newest.time) newest = location
            }
        }
        val result = newest
        mainHandler.post { listener.onSuccess(result) }
    }

    /**
     * Each fix from any enabled provider goes to callback.onLocationResult until
     * stopLocationUpdates(callback). Nothing happens without permission.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(callback: LocationCallback) {
        val manager = locationManager ?: return
        if (!checkPermissions() || updateListeners.containsKey(callback)) return
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Fixes already queued after stopLocationUpdates are dropped.
                if (updateListeners[callback] === this) {
                    callback.onLocationResult(LocationResult.create(listOf(location)))
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }
        updateListeners[callback] = listener
        for (provider in manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, interval, 0f, listener, Looper.getMainLooper())
        }
    }

    fun stopLocationUpdates(callback: LocationCallback) {
        val listener = updateListeners.remove(callback) ?: return
        locationManager?.removeUpdates(listener)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Reverse-geocodes on a background thread and calls the listener on the main thread with the
     * first address's lines joined by ", " ("" when nothing was found) and the addresses found.
     */
    fun getAddressFromLatLng(latitude: Double, longitude: Double, listener: OnAddressListener) {
        val context = activity ?: return
        val locale = LocaleManager.getLocale(context.resources)
        Thread {
            val addresses: List<Address> = try {
                Geocoder(context, locale).getFromLocation(latitude, longitude, 1) ?: emptyList()
            } catch (e: IOException) {
                emptyList()
            } catch (e: IllegalArgumentException) {
                emptyList()
            }
            val text = addresses.firstOrNull()?.let { address ->
                (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }.joinToString(", ")
            } ?: ""
            mainHandler.post { listener.getAddress(text, addresses) }
        }.start()
    }

    companion object {
        private const val DEFAULT_INTERVAL = 10_000L
    }
}
