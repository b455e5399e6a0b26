/*
 * Wraps the non-null list of Places results from a place search.
 */
package com.elravik.customer.webservices.models.placessearch

data class PlaceModel(
    val results: List<Places>
)
