/*
 * Mutable record for one coupon where only coupon_id and price are Ints, so callers must parse the
 * other values.
 */
package com.elravik.customer.webservices.models.promo

data class PromoCodes(
    var coupon_id: Int,
    var code: String,
    var amount_value: String,
    var rides_value: String,
    var coupon_type: String,
    var expiry_days: String,
    var price: Int,
    var blocked: String,
    var created_at: String,
    var updated_at: String,
    var expires_at: String
)
