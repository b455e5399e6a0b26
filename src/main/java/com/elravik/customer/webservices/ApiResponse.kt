package com.elravik.customer.webservices

/**
 * Body of every server reply: success is statusCode 200, otherwise msg says why.
 */
data class ApiResponse<T>(
    val statusCode: Int?,
    val msg: String?,
    val result: T?
)
