package com.elravik.customer.webservices.models.etokens

/**
 * E-tokens the user bought for a brand; selected is UI state.
 */
@Suppress("PropertyName")
data class History(
    val organisation_coupon_user_id: Int?,
    val category_brand_id: Int?,
    val name: String?,
    val quantity: Int?,
    val image_url: String?
) {
    var selected: Boolean = false
}
