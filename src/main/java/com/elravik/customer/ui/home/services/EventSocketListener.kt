/*
 * Listens for order events on a socket. When the payload's type is the service-accept event, it
 * opens the booking-confirmed screen with the first order as a raw JSON string. That call is
 * posted to the main looper so that the fragment runs it on the main thread.
 */
package com.elravik.customer.ui.home.services

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.Events
import com.elravik.utilities.Logger
import com.elravik.utilities.OrderEventType

import io.socket.emitter.Emitter

import org.json.JSONObject

class EventSocketListener(private val fragment: ServicesFragment) : Emitter.Listener {
    override fun call(vararg args: Any?) {

        Log.e("TESTTT", " OrderEventType.SERVICE_ACCEPT : ")
        if (JSONObject(args[0].toString()).has("type")) {
            if (JSONObject(args[0].toString()).getString("type") == OrderEventType.SERVICE_ACCEPT) {
                try {
                    // Only the first element of the order array is forwarded, and an empty array
                    // throws and is caught below.
                    val orderDetail =
                        JSONObject(args[0].toString())
                            .getJSONArray("order").get(0).toString()
                    // If that element does not parse as an Order, Gson throws and the screen is
                    // not opened.
                    val order = Gson().fromJson(orderDetail, Order::class.java)
                    Logger.e(Events.ORDER_EVENT, args[0].toString())
                    Handler(Looper.getMainLooper()).post {
                        fragment.openBookingConfirmedFragment(orderDetail)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
