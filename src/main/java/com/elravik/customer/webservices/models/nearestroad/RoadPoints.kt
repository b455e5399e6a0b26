package com.elravik.customer.webservices.models.nearestroad

/**
 * Reply of the nearest-road lookup.
 */
data class RoadPoints(val snappedPoints: List<RoadItem>?)
