package com.elravik.customer.webservices.models

/**
 * Result of sendOtp: the session token for the phone and the code sent to it.
 */
@Suppress("PropertyName")
data class SendOtp(
    val access_token: String?,
    val otp: String?
)
