/*
 * Handles a socket acknowledgement for an order-status request. The first argument is parsed with
 * Gson into ApiResponse<Order>. On the success code, the order and its raw "result" JSON go to
 * CheckOrderStatusRunnable on the UI thread; an unauthorized code logs the user out.
 */
package com.elravik.customer.ui.home.deliverystarts

import com.google.gson.Gson
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.StatusCode
import com.elravik.utilities.constants.SUCCESS_CODE
import io.socket.client.Ack
import org.json.JSONObject

class CheckOrderStatusAck(val fragment: DeliveryStartsFragment) :
    Ack {
    override fun call(vararg args: Any?) {
        val response: ApiResponse<Order>? =
            Gson().fromJson(args[0].toString(), OrderResponseType().type)
        if (response?.statusCode == SUCCESS_CODE) {
            val orderModel: Order? = response.result

            // Reads the payload a second time with org.json so that the server's own result text
            // reaches the invoice screen.
            val orderJson = JSONObject(args[0].toString()).getString("result")

            // If the fragment has no activity, nothing is posted and the result is dropped.
            fragment.activity
                ?.runOnUiThread(CheckOrderStatusRunnable(this, orderModel, orderJson))

        } else {
            if (response!!.statusCode == StatusCode.UNAUTHORIZED) {
                AppUtils.logout(fragment.activity)
            }
        }
    }
}
