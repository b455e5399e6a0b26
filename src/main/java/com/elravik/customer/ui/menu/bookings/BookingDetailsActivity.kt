/*
 * Parses the Order from the "data" extra once in onCreate and fills the detail views from it,
 * keeping the raw JSON so tracking can forward it unchanged. Missing fields fall back to empty
 * text or zero. The driver block is hidden when no driver is attached, and the track button is
 * shown only for confirmed, reached or ongoing orders. Status labels come from getStatusStringId,
 * and the context LocaleManager returns in attachBaseContext is in place before any view is
 * inflated.
 */
package com.elravik.customer.ui.menu.bookings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.ui.menu.bookings.upcoming.track.TrackActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.DateUtils
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.OrderStatus
import java.util.Locale

/**
 * One booking (extra "data" = Order JSON). An order a driver has taken and not finished can be
 * tracked from here.
 */
class BookingDetailsActivity : AppCompatActivity() {

    /**
     * Kept exactly as received, so TrackActivity gets the same text rather than a re-serialised
     * Order.
     */
    private var orderJson: String? = null
    private var order: Order? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_details)
        orderJson = intent.getStringExtra("data")
        // Gson returns null for a missing extra; every read below is null-safe, so the screen then
        // shows empty fields and no Track button.
        order = Gson().fromJson(orderJson, Order::class.java)
        setData()
        setListeners()
    }

    private fun setListeners() {
        findViewById<View>(R.id.ivBack)?.setOnClickListener { onBackPressed() }
        // TrackActivity reads the same Order JSON, under "order".
        findViewById<View>(R.id.tvTrack)?.setOnClickListener {
            startActivity(Intent(this, TrackActivity::class.java).putExtra("order", orderJson))
        }
    }

    private fun setData() {
        // String concatenation turns a missing token into the text "null" after the prefix.
        findViewById<TextView>(R.id.tvBookingId)?.text = "Id:" + order?.order_token
        findViewById<TextView>(R.id.tvDateTime)?.text =
            DateUtils.getFormattedTimeForBookingDetail(order?.order_timings ?: "")
        findViewById<TextView>(R.id.tvStatus)?.text = getString(getStatusStringId(order?.order_status))
        findViewById<TextView>(R.id.tvService)?.text = String.format(
            "%s (%s) x %s",
            order?.brand?.brand_name ?: "",
            order?.brand?.name ?: "",
            order?.payment?.product_quantity ?: ""
        )
        findViewById<TextView>(R.id.tvPickupAddress)?.text = order?.pickup_address
        findViewById<TextView>(R.id.tvDropOffAddress)?.text = order?.dropoff_address

        // Without a driver the whole driver block is removed, not just the name.
        if (order?.driver != null) {
            findViewById<TextView>(R.id.tvDriverName)?.text = order?.driver?.name
        } else {
            findViewById<View>(R.id.llDriver)?.visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvPayment)?.text =
            getString(AppUtils.getPaymentStringId(order?.payment?.payment_type ?: ""))
        // Locale.US keeps a dot as the decimal separator in every app language; a charge that is
        // missing or not a number shows 0.00.
        findViewById<TextView>(R.id.tvTotal)?.text = String.format(
            Locale.US, "%.2f %s",
            order?.payment?.final_charge?.toDoubleOrNull() ?: 0.0,
            getString(R.string.currency)
        )

        // Example: ONGOING shows Track, while SEARCHING, SERVICE_COMPLETE or a null order hide it.
        val trackable = order?.order_status == OrderStatus.CONFIRMED
                || order?.order_status == OrderStatus.REACHED
                || order?.order_status == OrderStatus.ONGOING
        findViewById<View>(R.id.tvTrack)?.visibility = if (trackable) View.VISIBLE else View.GONE
    }

    /**
     * The same labels as the bookings list; any other status, including null, reads cancelled.
     */
    private fun getStatusStringId(status: String?): Int {
        // Several statuses share one label; for example, DRIVER_PENDING and DRIVER_APPROVED both
        // read scheduled.
        return when (status) {
            OrderStatus.SERVICE_COMPLETE, OrderStatus.CUSTOMER_CONFIRM_ETOKEN -> R.string.s3_status_completed
            OrderStatus.SCHEDULED, OrderStatus.DRIVER_PENDING, OrderStatus.DRIVER_APPROVED -> R.string.s3_status_scheduled
            OrderStatus.CUSTOMER_CONFIRMATION_PENDING_ETOKEN, OrderStatus.ONGOING -> R.string.s3_status_ongoing
            OrderStatus.CONFIRMED -> R.string.s3_status_confirmed
            OrderStatus.REACHED -> R.string.s3_status_reached
            OrderStatus.SEARCHING -> R.string.s3_status_waiting
            OrderStatus.C_TIMEOUT_ETOKEN -> R.string.s3_status_timeout
            else -> R.string.s3_status_cancelled
        }
    }

    /**
     * Resources in this activity are read through the context LocaleManager.setLocale returns, not
     * through newBase itself.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
