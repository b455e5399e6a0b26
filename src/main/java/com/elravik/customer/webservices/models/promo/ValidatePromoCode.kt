/*
 * Mutable record pairing a code and final charge with user and coupon fields, each typed as
 * String.
 */
package com.elravik.customer.webservices.models.promo

data class ValidatePromoCode(
    var code : String,
    var final_charge : String,
    var access_token : String,
    var user_id : String,
    var user_detail_id : String,
    var user_type_id : String,
    var user_organisation_id : String,
    var app_language_id : String,
    var created_at : String,
    var coupon_id : String,
    var coupon_value : String,
    var coupon_type : String,
    var expires_at : String
)
