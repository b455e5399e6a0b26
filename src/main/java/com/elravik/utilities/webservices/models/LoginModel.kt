/*
 * Maps a JSON object whose AppDetail key fills appDetail, while services and supports are read
 * under their own property names; each may be null.
 */
package com.elravik.utilities.webservices.models

import com.google.gson.annotations.SerializedName

data class LoginModel(
    @SerializedName("AppDetail")
    var appDetail:AppDetail?,
    var services:List<Service>?,
    var supports:List<Support>?
)
