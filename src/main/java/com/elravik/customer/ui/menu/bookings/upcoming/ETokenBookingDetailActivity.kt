package com.elravik.customer.ui.menu.bookings.upcoming

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.ui.home.invoice.InvoiceFragment
import com.elravik.customer.ui.menu.bookings.upcoming.confirmorder.OrderConfirmationFragment
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.OrderStatus

/**
 * An e-token booking (extra "data" = Order JSON). An order awaiting the customer's confirmation
 * opens on the confirmation screen, any other on its invoice; those screens lead on by
 * themselves (confirmation, invoice, rating) in R.id.container.
 */
class ETokenBookingDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etoken_booking_detail)

        // After a re-creation the fragment manager restores the screen that was showing.
        if (savedInstanceState == null) {
            val orderJson = intent.getStringExtra("data")
            val order = Gson().fromJson(orderJson, Order::class.java)
            val fragment: Fragment =
                if (order?.order_status == OrderStatus.CUSTOMER_CONFIRMATION_PENDING_ETOKEN) {
                    OrderConfirmationFragment()
                } else {
                    InvoiceFragment()
                }
            fragment.arguments = Bundle().apply { putString("order", orderJson) }
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
