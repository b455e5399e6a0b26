/*
 * Applies one order status to the delivery screen on the UI thread. A completed service opens the
 * invoice with the raw order JSON. Reached and ongoing update the driver status text. A driver or
 * customer cancel returns to the service screen with a long toast. Any other status is only
 * logged.
 */
package com.elravik.customer.ui.home.deliverystarts

import android.widget.TextView
import android.widget.Toast
import com.elravik.customer.R
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.Logger
import com.elravik.utilities.OrderStatus

class CheckOrderStatusRunnable(
    private val owner: CheckOrderStatusAck,
    private val orderModel: Order?,
    private val orderJson: String?
) : Runnable {
    override fun run() {
        // A null orderModel makes each safe-call comparison false, so it ends in the logging
        // branch.
        if (orderModel?.order_status == OrderStatus.SERVICE_COMPLETE) {
            owner.fragment.openInvoiceFragment(orderJson)
        } else if (orderModel?.order_status == OrderStatus.REACHED) {
            // A missing view or TextView skips the update through the safe calls, with no error.
            owner.fragment.view
                ?.findViewById<TextView>(R.id.tvDriverStatus)?.text =
                owner.fragment.getString(R.string.driver_reached)
        } else if (orderModel?.order_status == OrderStatus.ONGOING) {
            owner.fragment.view
                ?.findViewById<TextView>(R.id.tvDriverStatus)?.text =
                owner.fragment.getString(R.string.driver_is_on_the_way)
        } else if (orderModel?.order_status == OrderStatus.DRIVER_CANCELLED) {
            // Navigation runs before the toast, which uses the activity as its context.
            owner.fragment.openServiceFragment()
            Toast.makeText(
                owner.fragment.activity,
                owner.fragment.getString(R.string.ongoing_request_cancelled_by_driver),
                Toast.LENGTH_LONG
            ).show()
        } else if (orderModel?.order_status == OrderStatus.CUSTOMER_CANCEL) {
            owner.fragment.openServiceFragment()
            Toast.makeText(
                owner.fragment.activity,
                owner.fragment.getString(R.string.request_was_cancelled),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Also covers a null order, which logs the status as null.
            Logger.e(
                "CUSTOMER_SINGLE_ORDER", "This status not handeled :" +
                        orderModel?.order_status
            )
        }
    }
}
