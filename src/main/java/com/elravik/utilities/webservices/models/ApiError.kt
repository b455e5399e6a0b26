package com.elravik.utilities.webservices.models

/**
 * The {statusCode, msg} body of a failed request.
 */
data class ApiError(
    val statusCode: Int? = null,
    val msg: String? = null
)
