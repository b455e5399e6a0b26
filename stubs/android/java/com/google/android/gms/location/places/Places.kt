// Stand-in for Google Play services' legacy Places entry point: hands out a GeoDataClient.
package com.google.android.gms.location.places

import android.content.Context

object Places {

    @JvmStatic
    fun getGeoDataClient(context: Context): GeoDataClient = GeoDataClient()
}
