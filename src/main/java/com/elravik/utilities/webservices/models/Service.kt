package com.elravik.utilities.webservices.models

/**
 * A service category as listed by the server.
 */
data class Service(
    val category_id: Int?,
    val name: String,
    val buraq_percentage: Float?
)
