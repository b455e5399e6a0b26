/*
 * Drives the booking flows end to end on HomeActivity under Robolectric. Each test signs in
 * through TestApp, builds Home with a location set and waits for the home answer, then moves
 * through the fragments by clicks. It reads results from views, serviceRequestModel and the orders
 * the test backend records. TestApp helpers navigate (goesTo, pick, route, transferList) and
 * inspect (shows, text, lastOrder, invoiceOfLastOrder), and money formats expected amounts the way
 * the screens print them. Orders move between states through the backend's /control/driver
 * endpoints, and a fresh Home is built to see each new state.
 */
package com.elravik.customer

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.goesTo
import com.elravik.customer.TestApp.invoiceOfLastOrder
import com.elravik.customer.TestApp.lastOrder
import com.elravik.customer.TestApp.pick
import com.elravik.customer.TestApp.route
import com.elravik.customer.TestApp.shows
import com.elravik.customer.TestApp.text
import com.elravik.customer.TestApp.transferList
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.ScheduleFragment
import com.elravik.customer.ui.home.comfirmbooking.ConfirmBookingFragment
import com.elravik.customer.ui.home.customerdetail.CustomerInformationFragment
import com.elravik.customer.ui.home.deliverystarts.DeliveryStartsFragment
import com.elravik.customer.ui.home.dropofflocation.DropOffLocationFragment
import com.elravik.customer.ui.home.invoice.InvoiceFragment
import com.elravik.customer.ui.home.orderdetails.supplies.EnterOrderDetailsFragment
import com.elravik.customer.ui.home.processingrequest.ProcessingRequestFragment
import com.elravik.customer.ui.home.services.ServicesFragment
import com.elravik.customer.ui.home.submodels.SelectSubModelsFragment
import com.elravik.customer.ui.home.vehicles.SelectVehicleTypeFragment
import com.elravik.customer.ui.home.vehicles.VehicleDetailFragment
import com.elravik.customer.ui.menu.payments.PaymentsActivity
import com.elravik.backend.Store
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.PREF_MAP_VIEW
import com.here.android.mpa.mapping.MapMarker
import com.yarolegovich.discretescrollview.DiscreteScrollView
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale
import kotlin.math.roundToLong

/** The booking jobs, from the home map to the order on the server. */
@RunWith(RobolectricTestRunner::class)
class BookingJobsTest {
    @Before
    fun setUp() = TestApp.reset()

    /** Home, once the home call has answered. */
    private fun home(): HomeActivity {
        // locate receives the activity before setup runs any lifecycle step, so the location is
        // already set when Home is created.
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        TestApp.locate(controller.get())
        val activity = controller.setup().get()
        // Returns only once categories have arrived, so later steps see a filled serviceDetails.
        waitFor("the home answer") { activity.serviceDetails?.categories?.isNotEmpty() == true }
        return activity
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the app language: 140.0 gives
     * "140.00 " followed by the currency string.
     */
    private fun HomeActivity.money(value: Double) = String.format(Locale.US, "%.2f %s", value, getString(R.string.currency))

    private fun HomeActivity.tapRow(position: Int) {
        val list = findViewById<RecyclerView>(R.id.rvCompanies)
        // Rows exist only after the list lays them out, so the holder is awaited before its item
        // view is clicked.
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.click()
    }

    /** An order the signed-in user booked earlier (a taxi, cash), placed through the app's REST client. */
    private fun placeOrder(): String {
        // Every field is sent as a form-encoded text part. The !! calls make a failed or empty
        // response end the test with an exception.
        val form = hashMapOf("category_brand_id" to "1", "category_brand_product_id" to "1", "payment_type" to "Cash",
            "booking_type" to "Instant", "dropoff_latitude" to "36.8008", "dropoff_longitude" to "10.1962", "order_distance" to "1.5")
            .mapValuesTo(HashMap()) { RequestBody.create(MultipartBody.FORM, it.value) }
        return RestClient.get().requestService(form, emptyList()).execute().body()!!.result!!.order_id.toString()
    }

    /**
     * The gas order's start: the carousel offers only categories 4 and 7, so a delivery category reaches the
     * booking model only when the home answer is for it. Here the app holds the server's answer for
     * gas (category 1) as ServicesFragment.onApiSuccess stores it; the user then taps "where to",
     * picks the drop-off and orders two 13 kg cylinders.
     */
    private fun HomeActivity.orderTwoGasCylinders() {
        val gas = RestClient.get().homeApi(hashMapOf("category_id" to "1", "latitude" to "36.8065",
            "longitude" to "10.1815", "distance" to "50000")).execute().body()!!.result!!
        // Setting the answer and both category ids by hand puts gas on the booking model, because
        // the carousel cannot select it.
        serviceDetails = gas
        serviceRequestModel.category_id = gas.categories!![0].category_id
        serviceRequestModel.category_brand_id = gas.categories!![0].category_brand_id
        goesTo<DropOffLocationFragment>(R.id.tv_whereTo)
        pick(R.id.acDropOffAddress, "Marine")
        goesTo<EnterOrderDetailsFragment>(R.id.ivNext)
        // Opening the order details selects product 8 without a tap; index 1 of the quantity
        // spinner then gives a quantity of 2.
        waitFor("the capacity") { serviceRequestModel.category_brand_product_id == 8 }
        findViewById<Spinner>(R.id.spinnerQuantity).setSelection(1)
        waitFor("the quantity") { serviceRequestModel.product_quantity == 2 }
        goesTo<ConfirmBookingFragment>(R.id.tvNext)
    }

    /** Turns the carousel to Freight (category 4) and waits for its home answer. */
    private fun HomeActivity.freight() {
        // Scrolling to this position lands the carousel on Freight, which the wait confirms
        // through category id 4 in the new answer.
        findViewById<DiscreteScrollView>(R.id.rvCompanies).scrollToPosition(1073741826)
        waitFor("the freight brands") { serviceDetails?.categories?.firstOrNull()?.category_id == 4 }
        assertEquals(4, serviceRequestModel.category_id)
    }

    /** Home loads the services, puts nearby drivers on the map and switches the map style. */
    @Test
    fun homeShowsServicesDriversAndMapStyle() {
        TestApp.signIn()
        val activity = home()
        assertTrue(activity.shows<ServicesFragment>())
        // The map starts centred at latitude 36.8065, and the carousel starts on category 7.
        assertEquals(36.8065, activity.m_map!!.center.latitude, 1e-6)
        assertEquals(7, activity.serviceRequestModel.category_id)
        // The default category shows three driver markers, and Freight later shows one.
        waitFor("the drivers on the map") { activity.m_map!!.mapObjects.count { it is MapMarker } == 3 }

        activity.findViewById<View>(R.id.tvSatellite).click()
        // The default passed to getInt differs from the expected value each time, so a missing key
        // fails the check. Satellite saves 2 with hybrid.day, and normal saves 1 with normal.day.
        assertEquals(2, SharedPrefs.with(activity).getInt(PREF_MAP_VIEW, 1))
        assertEquals("hybrid.day", activity.m_map!!.mapScheme)
        activity.findViewById<View>(R.id.tvMapNormal).click()
        assertEquals(1, SharedPrefs.with(activity).getInt(PREF_MAP_VIEW, 2))
        assertEquals("normal.day", activity.m_map!!.mapScheme)

        activity.freight()
        // After turning to Freight, the label shows the first entry of services_list.
        assertEquals(activity.resources.getStringArray(R.array.services_list)[0], activity.text(R.id.tvSelectedService))
        waitFor("the freight drivers") { activity.m_map!!.mapObjects.count { it is MapMarker } == 1 }
    }

    /** A searching order resumes on the processing screen, a taken one on the delivery screen; once completed, home shows its invoice. */
    @Test
    fun activeOrderResumesAndCompletedOrderShowsInvoice() {
        TestApp.signIn()
        // Placing the order before Home opens lets the first home answer find it still searching.
        val orderId = placeOrder()
        val searching = home()
        waitFor("the processing screen") { searching.shows<ProcessingRequestFragment>() }
        // The backend moves the order along, and each new Home is built to see the state that the
        // next answer reports.
        control("/control/driver/accept?order_id=$orderId")
        val first = home()
        waitFor("the delivery screen") { first.shows<DeliveryStartsFragment>() }

        control("/control/driver/complete?order_id=$orderId")
        val second = home()
        waitFor("the invoice") { second.shows<InvoiceFragment>() }
    }

    /** An order taken while the app is in the background, found by a home answer that lands there, shows on return. */
    @Test
    fun activeOrderAnsweredInTheBackgroundShowsOnReturn() {
        TestApp.signIn()
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        TestApp.locate(controller.get())
        val activity = controller.setup().get()
        waitFor("the home answer") { activity.serviceDetails?.categories?.isNotEmpty() == true }
        control("/control/driver/accept?order_id=${placeOrder()}")
        // Pausing, saving state and stopping puts Home in the background. Clearing serviceDetails
        // means the next wait passes only on a fresh answer.
        controller.pause().saveInstanceState(Bundle()).stop()
        activity.serviceDetails = null
        // Turning the carousel makes Home ask again while stopped; that answer reports the
        // accepted order, and the delivery screen is expected once Home restarts and resumes.
        activity.findViewById<DiscreteScrollView>(R.id.rvCompanies).scrollToPosition(1073741826)
        waitFor("the home answer in the background") { activity.serviceDetails != null }
        controller.restart().resume()
        waitFor("the delivery screen") { activity.shows<DeliveryStartsFragment>() }
    }

    /** A gas order: drop-off, capacity and quantity, then the confirmation with its fare. */
    @Test
    fun gasOrderReachesConfirmationWithItsFare() {
        TestApp.signIn()
        val activity = home()
        activity.orderTwoGasCylinders()
        // order_distance holds the route length as text, and a value above 1 shows that a route
        // was measured.
        val km = activity.serviceRequestModel.order_distance!!.toDouble()
        assertTrue("route distance $km", km > 1)
        assertEquals(activity.getString(R.string.gas), activity.text(R.id.tvProductName))
        assertEquals("13 kg × 2", activity.text(R.id.tvQuantity))
        // Worked example: km = 2 gives (17 + 1.0 + 0.4) × 1.05 = 19.32, shown as "19.32 " plus the
        // currency.
        assertEquals(activity.money((8.5 * 2 + 1.0 + 0.2 * km) * 1.05), activity.text(R.id.tvTotal))
    }

    /**
     * Freight: pickup, two stops (one removed) and the drop-off, the first vehicle and its
     * sub-model, its fare on the confirmation; the order keeps only the stop left, and its invoice's
     * Price line comes to the fare.
     */
    @Test
    fun freightGetsAVehicleAndItsFare() {
        TestApp.signIn()
        val activity = home()
        activity.freight()
        activity.goesTo<DropOffLocationFragment>(R.id.tv_whereTo)
        // Each pick fills a field from a search term; clicking the pickup field again re-centres
        // the map on the pickup at latitude 36.8.
        activity.pick(R.id.acPickupAddress, "Bourguiba")
        activity.pick(R.id.acDropOffAddress, "Airport")
        activity.findViewById<View>(R.id.acPickupAddress).click()
        assertEquals(36.8, activity.m_map!!.center.latitude, 1e-6)
        // The first two clicks on iv_dropoff_del each bring up a stop field that the next pick
        // fills; iv_dropoff_del_two then drops Ariana, so the order keeps only Medina of Tunis.
        activity.findViewById<View>(R.id.iv_dropoff_del).click()
        activity.pick(R.id.acDropOffAddressone, "Medina")
        activity.findViewById<View>(R.id.iv_dropoff_del).click()
        activity.pick(R.id.acDropOffAddresstwo, "Ariana")
        activity.findViewById<View>(R.id.iv_dropoff_del_two).click()
        activity.goesTo<SelectVehicleTypeFragment>(R.id.ivNext)
        activity.goesTo<SelectSubModelsFragment>(R.id.tvNext)
        activity.goesTo<ConfirmBookingFragment>(R.id.tvNext)
        val km = activity.serviceRequestModel.order_distance!!.toDouble()
        // The fare is rounded to a whole number before formatting: km = 10 gives (15 + 8.0) × 1.1
        // = 25.3, which rounds to 25 and shows as "25.00".
        val fare = activity.money(((1.5 * km + 8.0) * 1.1).roundToLong().toDouble())
        assertEquals("Pickup truck", activity.text(R.id.tvProductName))
        assertEquals(fare, activity.text(R.id.tvTotal))

        // Booking stores the order on the backend, and lastOrder reads it back with its stops.
        activity.goesTo<ProcessingRequestFragment>(R.id.tvBook)
        val order = lastOrder()
        assertEquals(listOf("Medina of Tunis"), order.getAsJsonArray("ride_stops").map { it.asJsonObject["address"].asString })
        control("/control/driver/accept?order_id=${order["order_id"]}")
        control("/control/driver/complete?order_id=${order["order_id"]}")
        // After completion a fresh Home shows the invoice, and its Price line must equal the
        // confirmed fare.
        val invoice = home()
        waitFor("the invoice") { invoice.shows<InvoiceFragment>() }
        assertEquals(fare, invoice.text(R.id.tvPrice))
    }

    /** A transfer: city and addresses, a company vehicle, two cars, confirmed and booked. */
    @Test
    fun transferBooksCompanyVehicles() {
        TestApp.signIn()
        val activity = home()
        activity.transferList()
        // Row 1 is the second vehicle in the company list, and its detail shows that vehicle's
        // name and time.
        activity.tapRow(1)
        waitFor("the vehicle detail") { activity.shows<VehicleDetailFragment>() }
        assertEquals(activity.getString(R.string.luxary_mercedies), activity.text(R.id.tvVehicleName))
        assertEquals("25 ${activity.getString(R.string.mins)}", activity.text(R.id.tvTime))
        // One tap on tvInc raises the car count, so the order records numOfcars 2 and its invoice
        // gives two entries of 140.00.
        activity.findViewById<View>(R.id.tvInc).click()
        assertEquals(activity.money(140.0), activity.text(R.id.tv_price))
        activity.goesTo<ConfirmBookingFragment>(R.id.tvBook)
        assertEquals(activity.money(140.0), activity.text(R.id.tvTotal))

        activity.findViewById<View>(R.id.tvBook).click()
        // The booking is complete once an AlertDialog is the latest dialog shown.
        waitFor("the booking") { ShadowDialog.getLatestDialog() is AlertDialog }
        val order = lastOrder()
        assertEquals("Transfer", order["booking_type"].asString)
        assertEquals(4, order["category_brand_id"].asInt)
        assertEquals(2, order["numOfcars"].asInt)
        assertEquals(listOf(activity.money(140.0), activity.money(140.0)), activity.invoiceOfLastOrder())
    }

    /** Book in advance: the time, the route and a vehicle; the order waits on the server as scheduled, at the total shown. */
    @Test
    fun bookInAdvanceIsScheduled() {
        TestApp.signIn()
        val activity = home()
        activity.goesTo<ScheduleFragment>(R.id.tvbookAdvance)
        activity.goesTo<DropOffLocationFragment>(R.id.tvNext)
        val model = activity.serviceRequestModel
        activity.route<SelectVehicleTypeFragment>("Bourguiba", "Airport")
        activity.tapRow(0)
        waitFor("the confirmation") { activity.shows<ConfirmBookingFragment>() }
        // The schedule step must have set a future time and its text; the Book button then reads
        // the schedule label, a line break and that text.
        assertTrue(model.order_timings_text!!.isNotEmpty() && model.order_timings!! > Store.now())
        assertEquals(activity.getString(R.string.schedule) + "\n" + model.order_timings_text, activity.text(R.id.tvBook))
        val shown = activity.text(R.id.tvTotal)

        activity.findViewById<View>(R.id.tvBook).click()
        waitFor("the booking") { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.service_requested_successfully),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val order = lastOrder()
        // The backend keeps the order with the same order_timings the model held. Closing the
        // success dialog then returns Home to the services screen.
        assertEquals("7", order["order_status"].asString)
        assertEquals(model.order_timings, order["order_timings"].asString)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).click()
        waitFor("home again") { activity.shows<ServicesFragment>() }
        // Both invoice entries equal the total shown before booking.
        assertEquals(listOf(shown, shown), activity.invoiceOfLastOrder())
    }

    /**
     * A freight transfer's sub-model step (by Next, no row tapped) asks for the passenger with
     * the product, total and payment shown; the passenger goes on the booking, at the city price.
     */
    @Test
    fun customerDetailsGoOnTheBooking() {
        TestApp.signIn()
        val activity = home()
        activity.freight()
        activity.transferList()
        // Next is pressed without tapping a sub-model row, and the following Next opens the
        // passenger form.
        activity.goesTo<SelectSubModelsFragment>(R.id.tvNext)
        activity.goesTo<CustomerInformationFragment>(R.id.tvNext)
        assertEquals(listOf("Pickup truck", "1 ton", activity.money(60.0), activity.getString(R.string.cash)),
            listOf(R.id.tvProductName, R.id.tvQuantity, R.id.tvTotal, R.id.tvPaymentMethod).map { activity.text(it) })
        // The promo field and the discount total are hidden on this form.
        assertFalse(listOf(R.id.edtPromo, R.id.tvTotalDiscount).any { activity.findViewById<View>(it).isShown })
        val passenger = listOf("Sara", "Ben Ali", "55123456", "09876543", "sara@example.com")
        // Field ids and values are zipped in order, so the same passenger list later checks the
        // five recorded fields.
        listOf(R.id.edtFirstName, R.id.edtLastName, R.id.edph, R.id.edtIdCard, R.id.edemail)
            .zip(passenger).forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }
        activity.goesTo<ConfirmBookingFragment>(R.id.tvBook)
        activity.findViewById<View>(R.id.tvBook).click()
        waitFor("the booking") { ShadowDialog.getLatestDialog() is AlertDialog }
        // final_charge is compared after money formatting, so a double such as 60.0 matches the
        // two-decimal text.
        assertEquals(activity.money(60.0), activity.money(lastOrder().getAsJsonObject("payment")["final_charge"].asDouble))
        val recorded = lastOrder().getAsJsonObject("passenger")
        assertEquals(passenger, listOf("customer_name", "customer_last_name", "customer_phone_number",
            "customer_passport", "customer_email").map { recorded[it].asString })
    }

    /** Payment method from the payments screen, a promo code, then the order goes to the server. */
    @Test
    fun confirmedOrderCarriesPaymentAndPromo() {
        TestApp.signIn()
        val activity = home()
        activity.orderTwoGasCylinders()
        activity.findViewById<View>(R.id.tvPaymentMethod).click()
        // The payment choice runs through a started-for-result activity. The test builds
        // PaymentsActivity from the captured intent and hands its result back with receiveResult.
        val request = shadowOf(activity).nextStartedActivityForResult
        val payments = Robolectric.buildActivity(PaymentsActivity::class.java, request.intent).setup().get()
        payments.findViewById<View>(R.id.rbCash).click()
        // Back finishes the payments screen, and its result code and intent are what receiveResult
        // passes on to Home.
        payments.onBackPressed()
        shadowOf(activity).receiveResult(request.intent, shadowOf(payments).resultCode, shadowOf(payments).resultIntent)
        assertEquals(activity.getString(R.string.cash), activity.text(R.id.tvPaymentMethod))

        activity.findViewById<EditText>(R.id.edtPromo).setText("WELCOME10")
        activity.findViewById<View>(R.id.btnApprove).click()
        // The expected total is 90% of the model's final_charge, formatted like the screen; the
        // wait ends when the discount line shows it.
        val discounted = activity.money(activity.serviceRequestModel.final_charge!! * 0.9)
        waitFor("the discount") { activity.text(R.id.tvTotalDiscount) == discounted }
        activity.goesTo<ProcessingRequestFragment>(R.id.tvBook)

        val payment = lastOrder().getAsJsonObject("payment")
        assertEquals("Cash", payment["payment_type"].asString)
        // Cash and coupon 1 travel with the order, and its final_charge formats to the discounted
        // total.
        assertEquals(1, payment["coupon_id"].asInt)
        assertEquals(discounted, activity.money(payment["final_charge"].asDouble))
    }
}
