/*
 * Drives the bookings screens against the test backend: the tabbed bookings list, accepting or
 * rejecting an e-token order, live tracking over the socket, the invoice arithmetic, booking row
 * labels and error paths. Each test starts signed in as a new user and sets up orders with
 * requestOrder and driver(...). It then opens a screen with the order as JSON in the extra "data",
 * the form the bookings list passes on. Results are checked both on screen and in the server's
 * record through serverOrder or control. The tracking controller is kept in a field so that
 * tearDown can pause it after the test.
 */
package com.elravik.customer

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.snack
import com.elravik.customer.TestApp.text
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.invoice.InvoiceFragment
import com.elravik.customer.ui.menu.bookings.BookingAdapter
import com.elravik.customer.ui.menu.bookings.BookingDetailsActivity
import com.elravik.customer.ui.menu.bookings.BookingsActivity
import com.elravik.customer.ui.menu.bookings.BookingsListFragment
import com.elravik.customer.ui.menu.bookings.upcoming.ETokenBookingDetailActivity
import com.elravik.customer.ui.menu.bookings.upcoming.confirmorder.OrderConfirmationFragment
import com.elravik.customer.ui.menu.bookings.upcoming.track.TrackActivity
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.AppSocket
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.google.gson.Gson
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TripJobsTest {
    /**
     * Set only by trackAnOrder; in every other test it stays null and tearDown's ?. skips the
     * pause.
     */
    private var track: ActivityController<TrackActivity>? = null

    @Before
    fun setUp() {
        // reset must come first: it sets SERVER_URL and clears ACCESS_TOKEN, and signIn then talks
        // to that server and sets a new token.
        TestApp.reset()
        TestApp.signIn("Booking User")
    }

    /** Pausing stops the tracking screen's socket polling. */
    @After
    fun tearDown() {
        track?.pause()
    }

    /** The order as the bookings list hands it on (extra "data"). */
    private fun listed(order: Order): String =
        Gson().toJson(RestClient.get().bookings("UPCOMING", 0, 50).execute().body()!!.result!!.first { it.order_id == order.order_id })

    /** An e-token order (Blue Spring, 2 items) that the driver completed: it awaits the customer's confirmation. */
    private fun pendingETokenOrder(): Order {
        // Buys e-tokens before ordering, because the order below is paid with them.
        RestClient.get().buyETokens("1").execute()
        // The driver accepts and then completes the order; completing it first would skip the
        // accepted state.
        return requestOrder(brand = 8, product = 10, payment = "eToken").also { driver("accept", it); driver("complete", it) }
    }

    /**
     * Starts cls with the JSON in [extra] and runs it through resume, so its views are ready when
     * this returns.
     */
    private fun <T : android.app.Activity> open(cls: Class<T>, extra: String, json: String): T =
        Robolectric.buildActivity(cls, Intent(TestApp.app, cls).putExtra(extra, json)).setup().get()

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out; the !! turns
     * that into an immediate failure.
     */
    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    /** The three tabs list the user's bookings; a row opens its details, an e-token row its own screen. */
    @Test
    fun browseBookings() {
        // The completed order belongs in the past list; the merely requested one and the pending
        // e-token order both belong in the upcoming list.
        val past = requestOrder().also { driver("accept", it); driver("complete", it) }
        val upcoming = requestOrder()
        val eToken = pendingETokenOrder()
        val activity = Robolectric.buildActivity(BookingsActivity::class.java).setup().get()
        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Past", "Upcoming", "Transfer"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Rebuilt on each call, so it picks up list fragments and views created after the tabs. It
        // maps each fragment's "type" argument to its RecyclerView.
        val lists = { activity.supportFragmentManager.fragments.filterIsInstance<BookingsListFragment>()
            .associate { it.arguments!!.getString("type") to it.requireView().findViewById<RecyclerView>(R.id.rvBookings) } }
        // Expected counts: PAST 1 (the completed order) and UPCOMING 2 (the requested order and
        // the pending e-token order). The Transfer tab is not checked.
        waitFor("both lists") { lists()["PAST"]?.adapter?.itemCount == 1 && lists()["UPCOMING"]?.adapter?.itemCount == 2 }
        val pastRow = lists().getValue("PAST").row(0)
        // The booking id label is "Id:" followed directly by the order token, with no space.
        assertEquals("Id:${past.order_token}", pastRow.findViewById<TextView>(R.id.tvBookingId).text.toString())
        assertEquals("Completed", pastRow.findViewById<TextView>(R.id.tvBookingStatus).text.toString())

        val rows = lists().getValue("UPCOMING")
        // Row 1 is the plain order and row 0 the e-token order, which was created after it, so the
        // newer order is listed first here.
        rows.row(1).click()
        // Reading the started intent takes it off the queue, so the second click's intent is read
        // fresh at 384.
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(BookingDetailsActivity::class.java.name, details.component!!.className)
        // The details screen receives the order as JSON in "data"; it is compared by order_id.
        assertEquals(upcoming.order_id, Gson().fromJson(details.getStringExtra("data"), Order::class.java).order_id)
        rows.row(0).click()
        val eTokenDetails = shadowOf(activity).nextStartedActivity
        assertEquals(ETokenBookingDetailActivity::class.java.name, eTokenDetails.component!!.className)
        assertEquals(eToken.order_id, Gson().fromJson(eTokenDetails.getStringExtra("data"), Order::class.java).order_id)
    }

    /** Accepting a pending e-token order shows its invoice; rejecting closes the screen; the server records both. */
    @Test
    fun acceptOrRejectETokenOrder() {
        val first = pendingETokenOrder()
        // Built the same way as pendingETokenOrder but without buying e-tokens again.
        val second = requestOrder(brand = 8, product = 10, payment = "eToken").also { driver("accept", it); driver("complete", it) }

        val accepting = open(ETokenBookingDetailActivity::class.java, "data", listed(first))
        // The accept screen shows the brand name of the order.
        assertEquals("Blue Spring", accepting.text(R.id.tvAcceptInvoice))
        accepting.findViewById<View>(R.id.tvAccept).click()
        waitFor("the invoice") { accepting.supportFragmentManager.fragments.any { it is InvoiceFragment } }
        // After acceptance the server's status is "11", which bookingRowLabels maps to Completed.
        assertEquals("11", serverOrder(first.order_id)["order_status"].asString)

        val rejecting = open(ETokenBookingDetailActivity::class.java, "data", listed(second))
        // A pending e-token order opens with its confirmation fragment already in place.
        assertTrue(rejecting.supportFragmentManager.fragments.any { it is OrderConfirmationFragment })
        rejecting.findViewById<View>(R.id.tvReject).click()
        waitFor("the screen to close") { rejecting.isFinishing }
        assertEquals(rejecting.getString(R.string.order_reject), TestApp.toastText())
        // After rejection the server's status is "6", labelled Cancelled.
        assertEquals("6", serverOrder(second.order_id)["order_status"].asString)
    }

    /**
     * Track on a taken freight order opens the tracking screen. After each driver move the
     * driver's pin and the one route start at the new position; the destination pin is the pickup,
     * then the drop-off once the trip starts. The driver's cancel is reported.
     */
    @Test
    fun trackAnOrder() {
        // The driver has accepted but not started, so the destination pin should still be the
        // pickup.
        val order = requestOrder(brand = 5, product = 5).also { driver("accept", it) }
        val details = open(BookingDetailsActivity::class.java, "data", listed(order))
        details.findViewById<View>(R.id.tvTrack).click()
        val trackIntent = shadowOf(details).nextStartedActivity
        assertEquals(TrackActivity::class.java.name, trackIntent.component!!.className)

        AppSocket.get().init()   // the socket HomeActivity keeps open underneath
        // Built from the exact intent the Track button started, so TrackActivity receives the same
        // extras.
        track = Robolectric.buildActivity(TrackActivity::class.java, trackIntent).setup()
        // Map updates come over the socket, so nothing below can be checked until it is connected.
        waitFor("the socket") { AppSocket.get().isConnected }
        val map = (track!!.get().supportFragmentManager.findFragmentById(R.id.mapfragment) as AndroidXMapFragment).map
        // Both lambdas read the map's objects again on each call, as the socket updates replace
        // routes and markers.
        val routes = { map.mapObjects.filterIsInstance<MapRoute>().map { it.route.start.latitude to it.route.start.longitude } }
        val pins = { map.mapObjects.filterIsInstance<MapMarker>().map { it.coordinate.latitude to it.coordinate.longitude } }
        // A POST to the control endpoint that moves the driver and pushes the new position to the
        // app.
        control("/control/driver/move?order_id=${order.order_id}&latitude=36.815&longitude=10.2")
        waitFor("the route from the driver's new position") { routes() == listOf(36.815 to 10.2) }
        // The pins are the driver first, then the pickup at 36.80, 10.18.
        assertEquals(listOf(36.815 to 10.2, 36.80 to 10.18), pins())
        driver("start", order)
        // Once the trip starts, the last pin moves to the drop-off at 36.81, 10.19.
        waitFor("the destination pin on the drop-off") { pins().lastOrNull() == (36.81 to 10.19) }
        control("/control/driver/move?order_id=${order.order_id}&latitude=36.83&longitude=10.22")
        waitFor("the route to the drop-off") { routes() == listOf(36.83 to 10.22) && pins() == listOf(36.83 to 10.22, 36.81 to 10.19) }
        driver("cancel", order)
        // The driver's cancel is shown as a toast; the string is read through the details screen's
        // resources.
        waitFor("the driver's cancel") { TestApp.toastText() == details.getString(R.string.ongoing_request_cancelled_by_driver) }
    }

    /** The invoice lines: price, waiting beyond 5 minutes, GST only below a computed 5, total = final charge. */
    @Test
    fun invoiceLines() {
        // Builds a minimal order with status "11", opens the e-token details screen on it and
        // returns five lines: price, waiting, GST, tax and total.
        fun invoice(admin: String, alpha: String, time: String, perHr: String, wait: String, final: String): List<String> {
            val payment = mapOf("payment_type" to "eToken", "final_charge" to final, "product_quantity" to "1",
                "admin_charge" to admin, "product_alpha_charge" to alpha, "order_time" to time, "product_per_hr_charge" to perHr,
                "order_waiting_time" to wait, "product_waiting_charge" to "0.50")
            val order = mapOf("order_id" to 1, "order_status" to "11", "payment" to payment,
                "brand" to mapOf("category_id" to 2, "brand_name" to "Blue Spring", "name" to "Bottle"))
            val a = open(ETokenBookingDetailActivity::class.java, "data", Gson().toJson(order))
            return listOf(R.id.tvPrice, R.id.tvPriceWaittime, R.id.tvGst, R.id.tvTax, R.id.tvTotal).map { a.text(it) }
        }
        // Price = admin + alpha + time × per-hour: 1.00 + 0.50 + 2 × 0.75 = 3.00. Waiting: 8
        // minutes is 3 beyond 5, and 3 × 0.50 = 1.50. GST: 5.00 − 3.00 − 1.50 = 0.50. The total is
        // final_charge.
        assertEquals(listOf("3.00 TND", "1.50 TND", "0.50 TND", "0.00 TND", "5.00 TND"), invoice("1.00", "0.50", "2", "0.75", "8", "5.00"))
        // Price: 2.00 + 1.00 + 3 × 1.00 = 6.00. Waiting is 0.00 because 3 minutes is not beyond 5.
        // GST is 0.00 and the total is final_charge, 6.60.
        assertEquals(listOf("6.00 TND", "0.00 TND", "0.00 TND", "0.00 TND", "6.60 TND"), invoice("2.00", "1.00", "3", "1.00", "3", "6.60"))
    }

    /** A booking row's status label for each order status, and its payment line (e-token: the quantity). */
    @Test
    fun bookingRowLabels() {
        // A plain activity serves only as the parent the row views are inflated into.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val parent = FrameLayout(host).also { host.setContentView(it) }
        // Binds one order straight through BookingAdapter, without a RecyclerView. The map goes
        // through JSON to become an Order, as the server's JSON would.
        fun row(status: String, payment: String = "Cash"): Pair<String, String> {
            val order = Gson().fromJson(Gson().toJson(mapOf("order_status" to status, "order_token" to "OR1",
                "payment" to mapOf("payment_type" to payment, "final_charge" to "12.5", "product_quantity" to "3"))), Order::class.java)
            val adapter = BookingAdapter(arrayListOf(order))
            val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0))
            adapter.onBindViewHolder(holder, 0)
            return holder.itemView.findViewById<TextView>(R.id.tvBookingStatus).text.toString() to
                holder.itemView.findViewById<TextView>(R.id.tvPaymentTypeAmount).text.toString()
        }
        // Several status codes share a label: 5 and 6 are Cancelled, 7 to 9 Scheduled, 3 and 10
        // Ongoing, 4 and 11 Completed.
        val labels = mapOf("0" to "Waiting", "1" to "Confirmed", "2" to "Reached", "3" to "Ongoing", "4" to "Completed",
            "5" to "Cancelled", "6" to "Cancelled", "7" to "Scheduled", "8" to "Scheduled", "9" to "Scheduled",
            "10" to "Ongoing", "11" to "Completed", "12" to "Timed out")
        assertEquals(labels, labels.keys.associateWith { row(it).first })
        // A cash amount is shown with two decimals: "12.5" becomes "12.50 TND".
        assertEquals("Cash · 12.50 TND", row("4").second)
        // An e-token row shows the product quantity instead of an amount.
        assertEquals("E-token · 3", row("4", "eToken").second)
    }

    /** Error paths: a confirmation the server refuses shows its message; an expired session logs out. */
    @Test
    fun bookingErrorPaths() {
        val order = pendingETokenOrder()
        // The order JSON is captured while the order is still pending, then confirmed through
        // REST. The screen therefore opens on an order the server no longer waits on.
        val stale = listed(order)
        RestClient.get().confirmETokenOrder(order.order_id!!, "1").execute()   // confirmed elsewhere
        val confirm = open(ETokenBookingDetailActivity::class.java, "data", stale)
        confirm.findViewById<View>(R.id.tvAccept).click()
        // The server's refusal text is shown in a snackbar.
        waitFor("the refusal") { confirm.snack() == "Order is not waiting for confirmation" }

        // An unknown token makes the bookings request fail; the app then sends the user back to
        // SignupActivity with a session-expired toast.
        ACCESS_TOKEN = "expired"
        val bookings = Robolectric.buildActivity(BookingsActivity::class.java).setup().get()
        // Matched by class-name suffix, since SignupActivity is not imported here.
        waitFor("sign-in") { shadowOf(bookings).nextStartedActivity?.component?.className?.endsWith("SignupActivity") == true }
        assertEquals(bookings.getString(R.string.session_expired_please_login_again), TestApp.toastText())
    }
}
