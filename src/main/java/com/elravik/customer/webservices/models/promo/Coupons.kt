/*
 * Holds a nullable list of promo code entries, so null and empty are distinct cases.
 */
package com.elravik.customer.webservices.models.promo

data class Coupons(
    val coupons: List<PromoCodes>?
)
