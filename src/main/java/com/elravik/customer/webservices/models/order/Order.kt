package com.elravik.customer.webservices.models.order

import com.elravik.customer.webservices.models.StopsModel

/**
 * An order as the server sends it (REST results, socket acks and ORDER_EVENT payloads).
 * order_status holds an OrderStatus value.
 */
@Suppress("PropertyName")
data class Order(
    val order_id: Long?,
    val order_token: String?,
    val order_status: String?,
    val category_id: Int?,
    val category_brand_id: Int?,
    val booking_type: String?,
    val my_turn: String?,
    val pickup_address: String?,
    val pickup_latitude: Double?,
    val pickup_longitude: Double?,
    val dropoff_address: String?,
    val dropoff_latitude: Double?,
    val dropoff_longitude: Double?,
    val order_timings: String?,
    val ride_stops: List<StopsModel>?,
    val driver: OrderDriver?,
    val brand: OrderBrand?,
    val payment: OrderPayment?
)
