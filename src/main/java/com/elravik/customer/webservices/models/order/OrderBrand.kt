package com.elravik.customer.webservices.models.order

/**
 * Brand and product of an order: brand_name is the brand, name the product.
 */
@Suppress("PropertyName")
data class OrderBrand(
    val category_id: Int?,
    val category_brand_id: Int?,
    val brand_name: String?,
    val name: String?,
    val vehicle_color: String?
)
