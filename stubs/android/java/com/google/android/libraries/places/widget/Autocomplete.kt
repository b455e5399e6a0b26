// Stand-in for the Places SDK's Autocomplete widget: reads the picked Place back from a result
// Intent whose extras hold EXTRA_LAT_LNG (a LatLng) and EXTRA_ADDRESS (a String).
package com.google.android.libraries.places.widget

import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place

object Autocomplete {
    const val EXTRA_LAT_LNG = "places_lat_lng"
    const val EXTRA_ADDRESS = "places_address"

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place =
        Place(intent.getParcelableExtra<LatLng>(EXTRA_LAT_LNG), intent.getStringExtra(EXTRA_ADDRESS))
}
