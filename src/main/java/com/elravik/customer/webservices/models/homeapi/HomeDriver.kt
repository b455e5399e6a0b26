package com.elravik.customer.webservices.models.homeapi

/**
 * A driver shown on the home map.
 */
@Suppress("PropertyName")
data class HomeDriver(
    val user_detail_id: Int?,
    val category_id: Int?,
    val latitude: Double?,
    val longitude: Double?
)
