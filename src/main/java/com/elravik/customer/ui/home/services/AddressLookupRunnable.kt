/*
 * Looks up the street address for a latitude and longitude and shows it, comma-joined, in the
 * fragment's drop-off field. The geocoder call runs on whichever thread calls run(). Only the
 * fragment update is posted to the main looper, where Android views must be changed.
 */
package com.elravik.customer.ui.home.services

import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import com.elravik.customer.R

class AddressLookupRunnable(
    private val fragment: ServicesFragment,
    private val geocoder: Geocoder,
    private val latitude: Double,
    private val longitude: Double
) :
    Runnable {

    override fun run() {
        try {
            val addresses = geocoder.getFromLocation(
                latitude,
                longitude, 1
            ) // Here 1 represents the max number of location results to return
            val stringBuilder = StringBuilder()
            // With no result the string stays empty, and that empty address is still written to
            // the fragment.
            if (addresses.isNotEmpty()) {
                // Lines of the first result are joined with commas, e.g. lines "A" and "B" give
                // "A,B".
                for (index in 0..addresses[0].maxAddressLineIndex) {
                    stringBuilder.append(addresses[0].getAddressLine(index))
                    if (index != addresses[0].maxAddressLineIndex)
                        stringBuilder.append(",")
                }
            }
            Handler(Looper.getMainLooper()).post {
                fragment.address = stringBuilder.toString()
                fragment.view?.findViewById<TextView>(R.id.tvDropOffLocation)?.text =
                    fragment.address
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace() // getFromLocation() may sometimes fail
        }
    }
}
