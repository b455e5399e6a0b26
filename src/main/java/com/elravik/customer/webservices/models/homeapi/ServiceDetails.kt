package com.elravik.customer.webservices.models.homeapi

import com.elravik.customer.webservices.models.order.Order

/**
 * Result of the home API: the brands of a category, the app versions, nearby drivers and the
 * user's current and last completed (unrated) orders.
 */
data class ServiceDetails(
    val categories: List<Category>?,
    val currentOrders: List<Order>?,
    val lastCompletedOrders: List<Order>?,
    val drivers: List<HomeDriver>?,
    val versioning: Versioning?
)
