/*
 * Handles the socket acknowledgement that carries nearby drivers. The JSON reply is parsed into an
 * ApiResponse of ServiceDetails, and its driver list is handed to the fragment's map on the main
 * thread.
 */
package com.elravik.customer.ui.home.services

import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.models.homeapi.ServiceDetails
import com.elravik.utilities.Logger
import com.elravik.utilities.constants.SUCCESS_CODE

import io.socket.client.Ack

class DriversAckListener(private val fragment: ServicesFragment) : Ack {
    override fun call(vararg args: Any?) {
        Logger.e("Drivers", args[0].toString())
        Handler(Looper.getMainLooper()).post {
            // Replies that arrive while the fragment is not visible are dropped, so the map is not
            // touched then.
            if (fragment.isVisible) {
                val type = object :
                    TypeToken<ApiResponse<ServiceDetails>>() {}.type
                val response: ApiResponse<ServiceDetails> =
                    Gson().fromJson<Any>(args[0].toString(), type) as ApiResponse<ServiceDetails>
                // Only a success status updates the map. The driver list is passed on whether it
                // is null, empty or filled.
                if (response.statusCode != null && response.statusCode == SUCCESS_CODE) {

                    val drivers = response.result?.drivers
                    if (!drivers.isNullOrEmpty()) {
                        fragment.setDriversOnMap(drivers)
                    } else {
                        fragment.setDriversOnMap(drivers)
                    }
                }
            }
        }
    }
}
