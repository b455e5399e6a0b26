// Stand-in for the Places SDK's Place: the picked place's position and address.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val latLng: LatLng?, val address: String?)
