/*
 * Holds a user's name, contact, birth date and national id fields as nullable Strings that default
 * to null, so a User can be built with none of them set; AppDetail nests one.
 */
package com.elravik.utilities.webservices.models

data class User(
    val name: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val address: String? = null,
    val dob: String? = null,
    val phone_code: String? = null,
    val phone_number: String? = null,
    val nationalId: String? = null,
    // "1" once the terms are accepted
    val termsAccepted: String? = null
)
