package com.elravik.customer.webservices.models.homeapi

/**
 * Versions the server asks for, per platform ("ANDROID") and app ("user").
 */
data class Versioning(val ANDROID: AppVersions?)

data class AppVersions(val user: VersionInfo?)

/**
 * force: oldest version name still allowed; normal: latest version name; versionCode: latest code.
 */
data class VersionInfo(
    val force: String?,
    val normal: String?,
    val versionCode: Int?
)
