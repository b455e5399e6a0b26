package com.elravik.customer.webservices.models.nearestroad

/**
 * A point snapped to the road.
 */
data class RoadItem(val location: RoadLocation?)

data class RoadLocation(
    val latitude: Double?,
    val longitude: Double?
)
