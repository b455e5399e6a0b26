/*
 * Interprets one socket order event on the UI thread by its "type" field. Service-complete events
 * open the invoice for the fragment's current order. Current-orders events are read as a
 * TrackingModel, which moves the driver position, asks the presenter for road points and sets
 * status text and visibility. A driver-cancel type returns to the service screen. Events for other
 * orders are ignored while paused or mismatched.
 */
package com.elravik.customer.ui.home.deliverystarts

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.OrderEventType
import com.elravik.utilities.OrderStatus
import org.json.JSONObject

class OrderEventRunnable(private val owner: OrderEventListener, private val args: Array<out Any?>) :
    Runnable {
    override fun run() {
        val data: String = args[0].toString()
        // JSONObject.getString throws JSONException when "type" is missing, so every event must
        // carry it.
        val eventType = JSONObject(data).getString("type")
        if (eventType == OrderEventType.SERVICE_COMPLETE) {
            // Takes element 0 of the "order" array; an empty array makes get(0) throw
            // JSONException.
            val orderString = JSONObject(args[0].toString())
                .getJSONArray("order")[0]
                .toString()

            val order = Gson()
                .fromJson(orderString, Order::class.java)

            // Opens the invoice only for the order this fragment tracks, and only while it is not
            // paused. A null fragment order matches only an order with a null id.
            if (order.order_id == owner.fragment.order?.order_id &&
                !owner.fragment.isPaused
            ) {
                owner.fragment.openInvoiceFragment(orderString)
            }

        } else if (eventType == OrderEventType.CURRENT_ORDERS) {
            val trackingModel = Gson().fromJson(args[0].toString(), TrackingModel::class.java)

            if (trackingModel?.order_id == owner.fragment.order?.order_id &&
                !owner.fragment.isPaused
            ) {
                // Missing coordinates fall back to 0.0. For example, a null latitude with
                // longitude 55.3 gives LatLng(0.0, 55.3).
                owner.fragment.sourceLatLong =
                    LatLng(trackingModel?.latitude ?: 0.0, trackingModel?.longitude ?: 0.0)
                // The key lookup yields null when the fragment has no context.
                owner.fragment.presenter
                    .getRoadPoints(trackingModel, owner.fragment.context?.getString(R.string.google_maps_key))

                // Statuses other than confirmed, ongoing and reached change only the position and
                // route, not the text.
                if (trackingModel?.order_status == OrderStatus.CONFIRMED) {
                    owner.fragment.view!!
                        .findViewById<TextView>(R.id.tvDriverStatus).text =
                        owner.fragment.getString(R.string.driver_accepted_request)
                    owner.fragment.view!!
                        .findViewById<TextView>(R.id.tvTime).visibility = View.VISIBLE
                } else if (trackingModel?.order_status == OrderStatus.ONGOING) {
                    // my_turn is compared as the string "1". Any other value, null included, means
                    // the driver is finishing a nearby order first.
                    if (trackingModel?.my_turn == "1") {
                        owner.fragment.view!!
                            .findViewById<TextView>(R.id.tvDriverStatus).text =
                            owner.fragment.getString(R.string.driver_is_on_the_way)
                        owner.fragment.view!!
                            .findViewById<TextView>(R.id.tvTime).visibility = View.VISIBLE
                        // tvCancel is hidden only here; the else branch does not show it again.
                        owner.fragment.view!!
                            .findViewById<TextView>(R.id.tvCancel).visibility = View.GONE
                    } else {
                        owner.fragment.view!!
                            .findViewById<TextView>(R.id.tvDriverStatus).text =
                            owner.fragment.getString(R.string.driver_completing_nearby_order)
                        // INVISIBLE keeps tvTime's layout space, unlike the GONE used for
                        // tvCancel.
                        owner.fragment.view!!
                            .findViewById<TextView>(R.id.tvTime).visibility =
                            View.INVISIBLE
                    }
                } else if (trackingModel?.order_status == OrderStatus.REACHED) {
                    owner.fragment.view!!
                        .findViewById<TextView>(R.id.tvDriverStatus).text =
                        owner.fragment.getString(R.string.driver_reached)
                    owner.fragment.view!!
                        .findViewById<TextView>(R.id.tvTime).visibility = View.VISIBLE
                }
            }
        } else if (eventType == OrderStatus.DRIVER_CANCELLED) {
            // Unlike the branches above, this one checks neither the order id nor the paused
            // state.
            owner.fragment.openServiceFragment()
            Toast.makeText(
                owner.fragment.activity,
                owner.fragment.getString(R.string.ongoing_request_cancelled_by_driver),
                Toast.LENGTH_LONG
            ).show()
        }
    }

}
