package com.elravik.customer.webservices.models.etokens

/**
 * An e-token offer: quantity tokens of a brand for price.
 */
@Suppress("PropertyName")
data class Brand(
    val organisation_coupon_id: Int?,
    val category_brand_id: Int?,
    val name: String?,
    val quantity: Int?,
    val price: String?,
    val image_url: String?
)
