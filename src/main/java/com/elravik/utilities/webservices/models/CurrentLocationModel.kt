/*
 * Holds a location as a nullable latitude, longitude and address.
 */
package com.elravik.utilities.webservices.models

data class CurrentLocationModel(
    val latitude: Double?,
    val longitude: Double?,
    val address: String?
)
