package com.elravik.utilities.webservices.models

/**
 * The signed-in user's profile, stored as JSON under PROFILE.
 */
data class AppDetail(
    val user: User? = null,
    val ratings_avg: Int? = null,
    val rating_count: Int? = null,
    val profile_pic: String? = null,
    val profile_pic_url: String? = null,
    val nationalId: String? = null,
    // "1" when push notifications are on
    val notifications: String? = null,
    val access_token: String? = null
)
