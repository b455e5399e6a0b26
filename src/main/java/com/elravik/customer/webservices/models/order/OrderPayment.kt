package com.elravik.customer.webservices.models.order

/**
 * Charges of an order. Amounts are decimal text (read with toDouble()); final_charge has 2 decimals.
 */
@Suppress("PropertyName")
data class OrderPayment(
    val payment_type: String?,
    val final_charge: String?,
    val product_quantity: String?,
    val admin_charge: String?,
    val product_alpha_charge: String?,
    val order_time: String?,
    val product_per_hr_charge: String?,
    val order_waiting_time: String?,
    val product_waiting_charge: String?,
    val product_per_quantity_charge: String?,
    val product_per_distance_charge: String?,
    val order_distance: String?,
    val product_per_weight_charge: String?,
    val product_weight: String?
)
