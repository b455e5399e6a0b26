package com.elravik.customer.webservices.models.order

/**
 * The driver who took an order.
 */
@Suppress("PropertyName")
data class OrderDriver(
    val name: String?,
    val latitude: Double?,
    val longitude: Double?,
    val rating_avg: Double?,
    val rating_count: Int?,
    val profile_pic_url: String?,
    val car_phone_number: String?
)
