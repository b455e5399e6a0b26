/*
 * Pairs an integer etoken_sum with a Brand, and either one may be null.
 */
package com.elravik.customer.webservices.models.paymentdetails

@Suppress("PropertyName")
data class PaymentDetail(var etoken_sum: Int? , var brand: Brand?)
