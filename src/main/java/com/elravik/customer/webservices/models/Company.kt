package com.elravik.customer.webservices.models

/**
 * A company's service days; "1" means it serves on that day.
 */
@Suppress("PropertyName")
data class Company(
    val sunday_service: String?,
    val monday_service: String?,
    val tuesday_service: String?,
    val wednesday_service: String?,
    val thursday_service: String?,
    val friday_service: String?,
    val saturday_service: String?
)
