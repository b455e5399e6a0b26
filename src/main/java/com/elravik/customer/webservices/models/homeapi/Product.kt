package com.elravik.customer.webservices.models.homeapi

/**
 * A product (size, capacity or vehicle model) of a brand, with its prices.
 */
@Suppress("PropertyName")
data class Product(
    val category_brand_product_id: Int?,
    val name: String?,
    val min_quantity: Int?,
    val max_quantity: Int?,
    val price_per_quantity: Float?,
    val price_per_distance: Float?,
    val alpha_price: Float?,
    val seating_capacity: Int?,
    val max_luggage: Int?
)
