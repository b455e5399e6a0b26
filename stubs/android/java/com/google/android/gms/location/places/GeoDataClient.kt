// Stand-in for Google Play services' legacy Places GeoDataClient: an opaque client handle. The app
// only hands it to its own PlaceAutocompleteAdapter; place search goes to the app's own server.
package com.google.android.gms.location.places

class GeoDataClient internal constructor()
