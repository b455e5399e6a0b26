package com.elravik.utilities.webservices.models

/**
 * Every part is nullable; check before reading services or supports.
 */
data class LoginModel(
    var AppDetail:AppDetail?,
    var services:List<Service>?,
    var supports:List<Support>?
)
