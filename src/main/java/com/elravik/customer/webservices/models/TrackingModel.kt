package com.elravik.customer.webservices.models

/**
 * Driver position of an order, from an ORDER_EVENT of type CURRENT_ORDERS.
 */
@Suppress("PropertyName")
data class TrackingModel(
    val order_id: Long?,
    val latitude: Double?,
    val longitude: Double?,
    val order_status: String?,
    val my_turn: String?,
    val bearing: Double?
)
