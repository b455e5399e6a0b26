/*
 * Robolectric tests of the order lifecycle on HomeActivity. An order is created through the app's
 * RestClient, the waiting or delivery fragment is put on screen, and the test backend's driver
 * endpoints play the driver: accept, reach, start, complete, cancel and move. The app picks these
 * events up over AppSocket, or through its poll on reconnecting. The top-level helpers are
 * internal, so other tests in the package can create orders and read them back. The socket has to
 * be connected before a driver event is sent, which is why waitingForDriver waits for it, and the
 * controller field lets tearDown pause whichever HomeActivity a test built.
 */
package com.elravik.customer

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.text
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.deliverystarts.DeliveryStartsFragment
import com.elravik.customer.ui.home.invoice.InvoiceFragment
import com.elravik.customer.ui.home.processingrequest.ProcessingRequestFragment
import com.elravik.customer.ui.home.rating.RatingFragment
import com.elravik.customer.ui.home.services.ServicesFragment
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.AppSocket
import com.elravik.utilities.constants.ORDER
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.here.android.mpa.mapping.MapRoute
import okhttp3.MediaType
import okhttp3.RequestBody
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** An order requested through the app's REST client (gas, brand 7, by default), as ConfirmBooking sends it. */
internal fun requestOrder(brand: Int = 7, product: Int = 8, payment: String = "Cash", qty: Int = 2): Order {
    // Wraps each value as a text/plain request body, the form the multipart map expects.
    val t = { v: String -> RequestBody.create(MediaType.parse("text/plain"), v) }
    // With the defaults, the request is for brand 7, product 8, paid in cash, quantity 2, booked
    // as Instant, over a distance of 3, between two fixed points.
    val map = hashMapOf(
        "category_brand_id" to t("$brand"), "category_brand_product_id" to t("$product"), "payment_type" to t(payment),
        "product_quantity" to t("$qty"), "booking_type" to t("Instant"), "order_distance" to t("3"),
        "pickup_address" to t("Depot"), "pickup_latitude" to t("36.80"), "pickup_longitude" to t("10.18"),
        "dropoff_address" to t("Home street"), "dropoff_latitude" to t("36.81"), "dropoff_longitude" to t("10.19"))
    // execute() runs the call synchronously on the test thread; the !! make a missing body or
    // result fail right here.
    return RestClient.get().requestService(map, emptyList()).execute().body()!!.result!!
}

/** The server's record of an order. */
internal fun serverOrder(id: Long?): JsonObject = control("/control/state", post = false).getAsJsonArray("orders")
    .map { it.asJsonObject }.first { it["order_id"].asLong == id }

/**
 * Makes the backend act as the order's driver; unlike the state reads, it is called without post =
 * false.
 */
internal fun driver(action: String, order: Order) = control("/control/driver/$action?order_id=${order.order_id}")

@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    // Null unless a test built HomeActivity and stored its controller, in which case tearDown
    // pauses it.
    private var controller: ActivityController<HomeActivity>? = null

    @Before
    fun setUp() {
        TestApp.reset()
        // Every test in this class starts signed in as "Order User", so requestOrder has a session
        // to use.
        TestApp.signIn("Order User")
    }

    /** Pausing stops the screens' socket polling. */
    @After
    fun tearDown() {
        // The safe call skips tests that never stored a controller.
        controller?.pause()
    }

    /** HomeActivity showing ProcessingRequestFragment for [order], as ConfirmBookingFragment opens it. */
    private fun waitingForDriver(order: Order): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).also { controller = it }.setup().get()
        // The order travels as Gson JSON under ORDER, the same way the confirm screen hands it
        // over, and the transaction joins the "backstack" entry.
        home.supportFragmentManager.beginTransaction().replace(R.id.container, ProcessingRequestFragment()
            .apply { arguments = Bundle().apply { putString(ORDER, Gson().toJson(order)) } }).addToBackStack("backstack").commit()
        // Waiting for the socket as well ensures the driver events sent next are received live.
        waitFor("the waiting screen and the socket") { home.has<ProcessingRequestFragment>() && AppSocket.get().isConnected }
        return home
    }

    private fun offline() {
        AppSocket.get().disconnect()
        // disconnect may finish asynchronously, so the test waits until the socket reports it is
        // closed.
        waitFor("the socket to close") { !AppSocket.get().isConnected }
    }

    // Only a resumed fragment counts, so one that is still in the manager but paused or stopped
    // does not match.
    private inline fun <reified T> HomeActivity.has() = supportFragmentManager.fragments.any { it is T && it.isResumed }

    /** The delivery screen of an order a driver has just taken. */
    private fun delivering(order: Order): HomeActivity {
        val home = waitingForDriver(order)
        driver("accept", order)
        // "Nabil S." is the name of the backend's driver; seeing it means the accept event was
        // applied.
        waitFor("the driver's name") { home.has<DeliveryStartsFragment>() && home.text(R.id.tvDriverName) == "Nabil S." }
        return home
    }

    /** Back is ignored while waiting; the driver's accept over the socket opens the delivery screen. */
    @Test
    fun waitForADriver() {
        val order = requestOrder()
        val home = waitingForDriver(order)
        home.onBackPressed()
        // The back press leaves the waiting screen in place.
        assertTrue(home.has<ProcessingRequestFragment>())

        driver("accept", order)
        waitFor("the delivery screen") { home.has<DeliveryStartsFragment>() }
        waitFor("the driver") { home.text(R.id.tvDriverStatus) == home.getString(R.string.driver_accepted_request) }
        assertEquals("Nabil S.", home.text(R.id.tvDriverName))
    }

    /** The other way out: cancelling while waiting goes home and cancels the order on the server. */
    @Test
    fun cancelWhileWaiting() {
        val order = requestOrder()
        val home = waitingForDriver(order)
        home.findViewById<View>(R.id.tvCancel).click()
        waitFor("home") { home.has<ServicesFragment>() }
        // After cancelling, the backend records order_status "6".
        assertEquals("6", serverOrder(order.order_id)["order_status"].asString)
    }

    /** The status follows the driver, the call button dials the driver, a fixed reason cancels. */
    @Test
    fun followCallAndCancel() {
        val order = requestOrder()
        val home = delivering(order)
        driver("reach", order)
        waitFor("arrived") { home.text(R.id.tvDriverStatus) == home.getString(R.string.driver_reached) }

        home.findViewById<View>(R.id.tvCall).click()
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent's number is the driver's phone.
        assertEquals("+21620000505", dial.data!!.schemeSpecificPart)

        home.findViewById<View>(R.id.tvCancel).click()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<CheckBox>(R.id.checkboxDriverLate).click()
        // With the late-driver box ticked, tvSkip submits the cancellation, which is stored with
        // the text "Driver is late".
        sheet.findViewById<View>(R.id.tvSkip).click()
        waitFor("home") { home.has<ServicesFragment>() }
        val record = serverOrder(order.order_id)
        assertEquals("6", record["order_status"].asString)
        assertEquals("Driver is late", record["cancel_reason"].asString)
    }

    /** A started and completed delivery shows the invoice; the rating goes to the server and home. */
    @Test
    fun invoiceThenRating() {
        val order = requestOrder()
        val home = delivering(order)
        driver("start", order)
        waitFor("on the way") { home.text(R.id.tvDriverStatus) == home.getString(R.string.driver_is_on_the_way) }
        // Once the driver is on the way, the cancel button is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.tvCancel).visibility)

        driver("complete", order)
        waitFor("the invoice") { home.has<InvoiceFragment>() }
        // The total is the final_charge returned when the order was requested, followed by " TND".
        assertEquals("${order.payment!!.final_charge} TND", home.text(R.id.tvTotal))
        home.findViewById<View>(R.id.tvNext).click()
        waitFor("the rating screen") { home.has<RatingFragment>() }
        assertEquals("Nabil S.", home.text(R.id.tvDriverName))
        home.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        home.findViewById<EditText>(R.id.etComment).setText("Fast")
        home.findViewById<View>(R.id.tvSubmit).click()
        waitFor("home") { home.has<ServicesFragment>() }
        // The four stars set on the bar reach the backend as the integer 4.
        assertEquals(4, serverOrder(order.order_id)["rating"].asInt)
    }

    /** The cancel sheet: nothing ticked is refused; Other asks for a text, which becomes the reason. */
    @Test
    fun cancelSheetNeedsAReason() {
        val order = requestOrder()
        val home = delivering(order)
        home.findViewById<View>(R.id.tvCancel).click()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<CheckBox>(R.id.checkboxOther).click()   // unticks the pre-ticked Other
        sheet.findViewById<View>(R.id.tvSkip).click()
        // With no reason ticked, a toast refuses the cancellation and the sheet stays open.
        assertEquals(home.getString(R.string.cancellation_reason_validation_text), TestApp.toastText())

        sheet.findViewById<CheckBox>(R.id.checkboxOther).click()
        sheet.findViewById<View>(R.id.tvSkip).click()
        val second = ShadowDialog.getLatestDialog()
        // Ticking Other again and submitting opens a second dialog with a text box, instead of
        // cancelling straight away.
        assertTrue(second !== sheet && second.findViewById<EditText>(R.id.etMessage) != null)
        // Clearing the earlier toast means toastText can only report a toast raised by the next
        // click.
        ShadowToast.reset()
        second.findViewById<View>(R.id.tvSkip).click()
        assertEquals(home.getString(R.string.cancellation_reason_validation_text), TestApp.toastText())
        second.findViewById<EditText>(R.id.etMessage).setText("  Found another way  ")
        second.findViewById<View>(R.id.tvSkip).click()
        waitFor("home") { home.has<ServicesFragment>() }
        // The padded text reaches the server trimmed.
        assertEquals("Found another way", serverOrder(order.order_id)["cancel_reason"].asString)
    }

    /**
     * An order gone from the ongoing list (cancelled elsewhere while the socket was down) reads as cancelled: home,
     * with the delivery screen's pins and route gone from the shared map.
     */
    @Test
    fun goneOrderReadsAsCancelled() {
        val gone = requestOrder()
        driver("accept", gone)
        // The order is accepted and then cancelled on the backend before any screen exists, so no
        // socket event will tell the app.
        RestClient.get().cancelOrder(hashMapOf("order_id" to "${gone.order_id}", "cancel_reason" to "elsewhere")).execute()
        val home = Robolectric.buildActivity(HomeActivity::class.java).also { controller = it }.setup().get()
        waitFor("the socket") { AppSocket.get().isConnected }
        // Going offline means the delivery screen cannot be told over the socket and has to find
        // out on its own.
        offline()
        val screen = DeliveryStartsFragment().apply { arguments = Bundle().apply { putString("order", Gson().toJson(gone)) } }
        // add, unlike replace, keeps ServicesFragment underneath, and that is the screen the app
        // returns to.
        home.supportFragmentManager.beginTransaction().add(R.id.container, screen).addToBackStack("backstack").commit()
        waitFor("order cancelled") { TestApp.toastText() == home.getString(R.string.order_cancelled) }
        assertTrue(home.has<ServicesFragment>() && !home.has<DeliveryStartsFragment>())
        // The check compares identity: neither of the fragment's markers nor any route may remain
        // among the map's objects.
        assertTrue(home.m_map!!.mapObjects.none { it === screen.srcmapMarker || it === screen.destmapMarker || it is MapRoute })
    }

    /** The map turns to the driver's heading, each turn starting from the heading it shows. */
    @Test
    fun mapTurnsWithTheDriver() {
        val order = requestOrder()
        val home = delivering(order)
        val screen = home.supportFragmentManager.fragments.first { it is DeliveryStartsFragment } as DeliveryStartsFragment
        val map = home.m_map!!
        ShadowChoreographer.setPaused(true)   // animation frames run only as the clock is moved on
        val later = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        fun moveTo(lat: Double, lng: Double) {
            // The running animator is captured, so a new instance shows that the move event
            // started a new turn.
            val turn = screen.valueAnimatorRotate
            control("/control/driver/move?order_id=${order.order_id}&latitude=$lat&longitude=$lng")
            waitFor("the turn") { screen.valueAnimatorRotate !== turn }
        }
        moveTo(36.70, 10.10)   // south-west of town
        // Each loop step moves the clock on 100 ms until the first turn has finished.
        waitFor("the turn's end") { later(); screen.valueAnimatorRotate?.isRunning == false }
        val southWest = map.orientation
        // A heading toward the south-west lies between 180 and 270 degrees.
        assertTrue("$southWest", southWest in 180f..270f)
        moveTo(36.75, 10.10)   // due north: the map turns on clockwise from south-west, a little at a time
        waitFor("the map to turn") { later(); map.orientation != southWest }
        // The turn starts from the heading the map shows: if south-west ended at 225, after one
        // step the map must read between 225 and 245.
        assertTrue("${map.orientation}", map.orientation in southWest..southWest + 20f)
    }

    /** Offline path: what the driver did while the socket was down reaches the screen by the poll on reconnecting. */
    @Test
    fun missedEventsArriveOnReconnect() {
        val order = requestOrder()
        val home = delivering(order)
        offline()
        // The reach event is sent while the socket is down, so it cannot be delivered live.
        driver("reach", order)
        // Reconnecting triggers the poll that brings back the missed status.
        AppSocket.get().init()
        waitFor("arrived") { home.text(R.id.tvDriverStatus) == home.getString(R.string.driver_reached) }

        offline()
        driver("cancel", order)
        AppSocket.get().init()
        waitFor("home") { home.has<ServicesFragment>() }
        // A cancellation by the driver that was missed while offline also returns home, with its
        // own toast.
        assertEquals(home.getString(R.string.ongoing_request_cancelled_by_driver), TestApp.toastText())
    }
}
