/*
 * Robolectric tests that drive HomeActivity's booking steps the way a user would and check the
 * fares, refusals and gates each step applies. Every test begins with home(), which signs in,
 * gives the activity a location, runs its lifecycle and waits for the home answer; the test then
 * either pushes a step directly with open() or follows the screens with the TestApp helpers
 * goesTo, route and pick. Work posted to the main looper only runs when the looper is idled, so
 * checks on the screen go through waitFor, and snackAfterClick first idles long enough for any
 * earlier snackbar to time out. setUp and tearDown run around every test, so no test relies on
 * state left by another.
 */
package com.elravik.customer

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.goesTo
import com.elravik.customer.TestApp.invoiceOfLastOrder
import com.elravik.customer.TestApp.lastOrder
import com.elravik.customer.TestApp.pick
import com.elravik.customer.TestApp.route
import com.elravik.customer.TestApp.shows
import com.elravik.customer.TestApp.snack
import com.elravik.customer.TestApp.text
import com.elravik.customer.TestApp.transferList
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.comfirmbooking.ConfirmBookingFragment
import com.elravik.customer.ui.home.customerdetail.CustomerInformationFragment
import com.elravik.customer.ui.home.dropofflocation.DropOffLocationFragment
import com.elravik.customer.ui.home.orderdetails.supplies.EnterOrderDetailsFragment
import com.elravik.customer.ui.home.processingrequest.ProcessingRequestFragment
import com.elravik.customer.ui.home.services.ServicesFragment
import com.elravik.customer.ui.home.vehicles.SelectVehicleTypeFragment
import com.elravik.customer.ui.home.vehicles.VehicleDetailFragment
import com.elravik.customer.ui.menu.payments.PaymentsActivity
import com.elravik.customer.ui.signup.SignupActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.utils.CustomDialogClass
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.CategoryId
import com.google.gson.Gson
import com.yarolegovich.discretescrollview.DiscreteScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Locale

/** The rules the booking jobs rest on: fares, input checks, the confirmation's refusals, home's gates. */
@RunWith(RobolectricTestRunner::class)
class BookingRulesTest {
    /**
     * Runs before each test, so every test starts from the state TestApp.reset() sets up rather
     * than from what the previous test booked or changed.
     */
    @Before
    fun setUp() = TestApp.reset()

    /** Lets the last snackbar time out, so that Material's snackbar queue (kept across tests) is empty. */
    @After
    fun tearDown() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /**
     * Order matters: signIn comes before the activity exists, and locate is handed the created but
     * not yet set-up activity, so both are in place before setup() runs onCreate through onResume.
     */
    private fun home(): HomeActivity {
        TestApp.signIn()
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        TestApp.locate(controller.get())
        val activity = controller.setup().get()
        // The home answer arrives later than setup() returns; the safe calls make a null
        // serviceDetails or null categories count as not ready, and tests read serviceDetails as
        // soon as this returns.
        waitFor("the home answer") { activity.serviceDetails?.categories?.isNotEmpty() == true }
        return activity
    }

    /** Opens a booking step in the booking container as the step before it does. */
    private fun HomeActivity.open(fragment: Fragment) {
        // replace plus addToBackStack lets the tests' onBackPressed calls return to the previous
        // step; commit only runs on a later looper pass, so the wait on isResumed is what makes
        // the fragment usable.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("backstack").commit()
        waitFor(fragment.javaClass.simpleName) { fragment.isResumed }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. 27.5 becomes
     * "27.50" followed by a space and the currency string.
     */
    private fun HomeActivity.money(value: Double) = String.format(Locale.US, "%.2f %s", value, getString(R.string.currency))

    /** Lets earlier snackbars time out, then clicks and gives the snackbar shown once it appears. */
    private fun Activity.snackAfterClick(id: Int): String? {
        // Without this idle a snackbar from an earlier click could still be showing, and the wait
        // below would return that old text instead of the one this click produces.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        findViewById<View>(id).click()
        waitFor("a snackbar") { snack() != null }
        return snack()
    }

    /** The list's row at this position, once it is laid out. */
    private fun HomeActivity.row(position: Int): View {
        // A view holder exists only for a laid-out row, so the list is scrolled to the position
        // first and then polled until the holder appears.
        val list = findViewById<RecyclerView>(R.id.rvCompanies)
        list.scrollToPosition(position)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun HomeActivity.tapRow(position: Int) = row(position).click()

    /**
     * The vehicle fare: below 5 it is 5, otherwise plus the brand's 10 %, rounded; a static price is
     * kept, booked and invoiced as it is; AppUtils.getFinalCharge.
     */
    @Test
    fun faresAreSummedAsTheAppShowsThem() {
        val activity = home()
        // Each fare sets the distance before the vehicle step opens, so the fare is computed from
        // this km value; the total is read only once the confirmation step shows.
        fun fareOf(row: Int, km: Float): String {
            activity.serviceRequestModel.order_distance = km
            activity.open(SelectVehicleTypeFragment())
            activity.tapRow(row)
            waitFor("the confirmation") { activity.shows<ConfirmBookingFragment>() }
            return activity.text(R.id.tvTotal)
        }
        // Rows once the taxi sits in the middle: Sedan, Van (static price), Taxi, Limousine.
        assertEquals(activity.money(5.0), fareOf(2, 1f))      // taxi 1.2 × 1 + 2 = 3.2
        assertEquals(activity.money(28.0), fareOf(0, 10f))    // sedan (2 × 10 + 5) × 1.1 = 27.5
        // The Van row has a static price, so tapping it shows a price dialog instead of going
        // straight on; the 10 km set here does not change the 30.0 the dialog shows.
        activity.serviceRequestModel.order_distance = 10f
        activity.open(SelectVehicleTypeFragment())
        activity.tapRow(1)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Van within the city: 30.0", dialog.findViewById<TextView>(R.id.tvsubPrice).text.toString())
        dialog.findViewById<View>(R.id.tvDismissPriceDialog).click()
        waitFor("the confirmation") { activity.shows<ConfirmBookingFragment>() }
        // The static price reaches the confirmation unchanged, 30.00, with no 5 minimum and no
        // brand surcharge applied.
        assertEquals(activity.money(30.0), activity.text(R.id.tvTotal))
        activity.findViewById<View>(R.id.tvBook).click()
        // The booking counts as done once the latest dialog is an AlertDialog.
        waitFor("the booking") { ShadowDialog.getLatestDialog() is AlertDialog }
        // Both amounts on the last order's invoice must equal the 30.00 that was shown.
        assertEquals(listOf(activity.money(30.0), activity.money(30.0)), activity.invoiceOfLastOrder())

        // Payment fields arrive as strings in the JSON; the expected "24.50" matches 2 × 10 + 1.5
        // × 3 with the alpha charge 0.
        val order = Gson().fromJson("""{"category_id":4,"payment":{"product_quantity":"2","product_per_quantity_charge":"10",
            "product_per_distance_charge":"1.5","order_distance":"3","product_alpha_charge":"0"}}""", Order::class.java)
        assertEquals("24.50", AppUtils.getFinalCharge(order))
        // A null order does not fail but gives "1.00".
        assertEquals("1.00", AppUtils.getFinalCharge(null))
    }

    /** "Other" quantity: empty or 0 asks for a quantity, below the product's minimum (2) says so; 3 is ordered and charged. */
    @Test
    fun otherQuantityIsCheckedAgainstTheMinimum() {
        val activity = home()
        // Fetches the gas home data synchronously; the two !! make the test fail at once if the
        // body or its result is missing.
        val gas = RestClient.get().homeApi(hashMapOf("category_id" to "1", "latitude" to "36.8065",
            "longitude" to "10.1815", "distance" to "50000")).execute().body()!!.result!!
        // The gas data replaces the home answer and the category is set to GAS by hand, so the
        // order details step builds its spinners from these products; distance 2 feeds the 0.2 × 2
        // part of the total below.
        activity.serviceDetails = gas
        activity.serviceRequestModel.category_id = CategoryId.GAS
        activity.serviceRequestModel.order_distance = 2f
        activity.open(EnterOrderDetailsFragment())
        activity.findViewById<Spinner>(R.id.spinnerCapacity).setSelection(1)
        // The capacity listener writes the product id on a later looper pass, so the test waits
        // for id 9 (the 35 kg entry) before choosing a quantity.
        waitFor("35 kg") { activity.serviceRequestModel.category_brand_product_id == 9 }
        val quantity = activity.findViewById<Spinner>(R.id.spinnerQuantity)
        // The last quantity entry is the free-entry choice, which makes etQuantity visible.
        quantity.setSelection(quantity.adapter.count - 1)
        waitFor("free entry") { activity.findViewById<View>(R.id.etQuantity).visibility == View.VISIBLE }

        val typed = activity.findViewById<EditText>(R.id.etQuantity)
        // The same message covers an empty field and 0, and a value under the minimum names the
        // minimum, 2, after the message.
        assertEquals(activity.getString(R.string.please_enter_quantity), activity.snackAfterClick(R.id.tvNext))
        typed.setText("0")
        assertEquals(activity.getString(R.string.please_enter_quantity), activity.snackAfterClick(R.id.tvNext))
        typed.setText("1")
        assertEquals(activity.getString(R.string.min_quantity_validation_msg) + " 2", activity.snackAfterClick(R.id.tvNext))
        typed.setText("3")
        activity.findViewById<View>(R.id.tvNext).click()
        waitFor("the confirmation") { activity.shows<ConfirmBookingFragment>() }
        assertEquals("35 kg × 3", activity.text(R.id.tvQuantity))
        // Worked total: 21 × 3 + 1 + 0.2 × 2 = 64.4, times 1.05 = 67.62, formatted by money().
        assertEquals(activity.money((21.0 * 3 + 1.0 + 0.2 * 2) * 1.05), activity.text(R.id.tvTotal))
    }

    /** The location step: freight needs a pickup, and a drop-off typed but never picked is refused. */
    @Test
    fun locationStepNeedsPickupAndAResolvedDropOff() {
        val activity = home()
        activity.findViewById<View>(R.id.tv_whereTo).click()
        waitFor("the location step") { activity.shows<DropOffLocationFragment>() }
        // At home the category is freight, which needs a pickup, so Next with nothing filled is
        // refused before anything else is checked.
        assertEquals(activity.getString(R.string.pickup_address_validation_message), activity.snackAfterClick(R.id.ivNext))

        val pickup = activity.findViewById<AutoCompleteTextView>(R.id.acPickupAddress)
        pickup.setText("Bourguiba")
        waitFor("places") { pickup.adapter.count > 0 }
        // Calls the suggestion listener directly for row 0, with no parent or view, as a tap on
        // the first suggestion would.
        pickup.onItemClickListener.onItemClick(null, null, 0, 0)
        // The drop-off gets text but no suggestion is picked, so it has no resolved place and Next
        // must refuse it.
        activity.findViewById<EditText>(R.id.acDropOffAddress).setText("Somewhere I typed")
        assertEquals(activity.getString(R.string.dropoff_address_validation_message), activity.snackAfterClick(R.id.ivNext))
        // The refusal keeps the user on the location step.
        assertFalse(activity.shows<SelectVehicleTypeFragment>())
    }

    /** A stop removed on a second visit to the location step, the active one, is not booked. */
    @Test
    fun stopRemovedOnASecondVisitIsNotBooked() {
        val activity = home()
        activity.goesTo<DropOffLocationFragment>(R.id.tv_whereTo)
        activity.route<SelectVehicleTypeFragment>("Bourguiba", "Airport")
        // Back from the vehicle step returns to the same location step, so the stops edited below
        // belong to the second visit.
        activity.onBackPressed()
        waitFor("the location step again") { activity.shows<DropOffLocationFragment>() }
        activity.findViewById<View>(R.id.iv_dropoff_del).click()
        activity.pick(R.id.acDropOffAddressone, "Medina")
        activity.findViewById<View>(R.id.iv_dropoff_del).click()
        activity.pick(R.id.acDropOffAddresstwo, "Ariana")
        // Clicking the first stop's field makes it the active stop, so the remove control clicked
        // next applies to it.
        activity.findViewById<View>(R.id.acDropOffAddressone).click()
        activity.findViewById<View>(R.id.iv_dropoff_del_one).click()
        activity.goesTo<SelectVehicleTypeFragment>(R.id.ivNext)
        // Only the Ariana stop remains; its booked address is the picked suggestion's full
        // address, not the typed text.
        assertEquals(listOf("Ariana Centre"), activity.serviceRequestModel.stops!!.map { it.address })
    }

    /** Drags the map a little, as a finger does. */
    private fun HomeActivity.pan() {
        val map = m_mapFragment!!.requireView()
        // All three events share the same down and event time; only x moves, from 100 to 300, at y
        // = 100, a horizontal drag.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
            .forEach { (action, x) -> map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100f, 0)) }
        // Idling runs the map's reactions to the drag before the test checks the drop-off field.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The location step: on a delivery a pan gives up the drop-off picked for the map's point (which
     * has no address here); a my-location fix that comes after the step is left changes nothing.
     */
    @Test
    fun deliveryDropOffFollowsThePanAndALateFixIsIgnored() {
        val activity = home()
        activity.serviceRequestModel.category_id = CategoryId.GAS
        activity.goesTo<DropOffLocationFragment>(R.id.tv_whereTo)
        activity.pick(R.id.acDropOffAddress, "Marine")
        activity.pan()
        // The drop-off picked before the pan is dropped; the panned point has no address here, so
        // the field ends empty.
        assertEquals("", activity.text(R.id.acDropOffAddress))

        val gps = activity.getSystemService(LocationManager::class.java)
        // With no last known location, the my-location click cannot answer at once and has to wait
        // for a new fix.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        activity.findViewById<View>(R.id.fabMyLocation).click()
        activity.onBackPressed()
        waitFor("home") { activity.shows<ServicesFragment>() }
        // The fix arrives only after the step has been left for home; idling delivers it.
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.81; longitude = 10.18; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
        // The late fix must not reopen the location step or change the screen.
        assertTrue(activity.shows<ServicesFragment>())
    }

    /** Stops go on the booking in their order, whichever was filled first. */
    @Test
    fun stopsAreBookedInTheirOrder() {
        val activity = home()
        activity.goesTo<DropOffLocationFragment>(R.id.tv_whereTo)
        // Two clicks give the two stop fields filled below.
        repeat(2) { activity.findViewById<View>(R.id.iv_dropoff_del).click() }
        // The second stop is filled before the first, so the assertion shows the booked order
        // follows the fields, not the order of filling.
        activity.pick(R.id.acDropOffAddresstwo, "Ariana")
        activity.pick(R.id.acDropOffAddressone, "Medina")
        activity.route<SelectVehicleTypeFragment>("Bourguiba", "Airport")
        assertEquals(listOf("Medina of Tunis", "Ariana Centre"), activity.serviceRequestModel.stops.map { it.address })
    }

    /** A transfer's city price goes on the transfer alone: one looked at and left prices no book-now order. */
    @Test
    fun transferLeftGivesItsCityPriceToNoOtherOrder() {
        val activity = home()
        activity.transferList()
        activity.goesTo<ConfirmBookingFragment>(R.id.tvNext)
        // The transfer is priced at its city price, 40.00.
        assertEquals(activity.money(40.0), activity.text(R.id.tvTotal))
        // Three back presses unwind the steps pushed since home.
        repeat(3) { activity.onBackPressed() }
        waitFor("home") { activity.shows<ServicesFragment>() }

        activity.goesTo<DropOffLocationFragment>(R.id.tv_whereTo)
        activity.route<SelectVehicleTypeFragment>("Bourguiba", "Airport")
        activity.tapRow(0)
        waitFor("the confirmation") { activity.shows<ConfirmBookingFragment>() }
        val shown = activity.text(R.id.tvTotal)
        activity.goesTo<ProcessingRequestFragment>(R.id.tvBook)
        // The book-now order is invoiced at what its confirmation showed, so the transfer's 40.00
        // has not carried over.
        assertEquals(listOf(shown, shown), activity.invoiceOfLastOrder())
    }

    /** Back from the confirmation, a transfer's vehicle keeps its two cars, and a third costs the one-car price. */
    @Test
    fun vehicleKeepsItsCarsAndCarPriceOnBack() {
        val activity = home()
        activity.transferList()
        activity.tapRow(1)
        waitFor("the vehicle detail") { activity.shows<VehicleDetailFragment>() }
        // One increment takes the vehicle from one car to two before the confirmation.
        activity.findViewById<View>(R.id.tvInc).click()
        activity.goesTo<ConfirmBookingFragment>(R.id.tvBook)
        activity.onBackPressed()
        waitFor("the vehicle detail again") { activity.shows<VehicleDetailFragment>() }
        assertEquals("2", activity.text(R.id.tvnumOfCars))
        activity.findViewById<View>(R.id.tvInc).click()
        // The third car is charged at the one-car price: 210.00 here is 3 × 70.00.
        assertEquals(activity.money(210.0), activity.text(R.id.tv_price))
    }

    /** A second quick tap on a vehicle row, before the list is laid out again, is let go: transfer and vehicle lists. */
    @Test
    fun quickSecondTapOnAVehicleRowIsLetGo() {
        val activity = home()
        // Both clicks run before the looper is idled, so the second lands before the list is laid
        // out again; the test passes if the next step still opens once.
        fun doubleTap(position: Int) = activity.row(position).apply { performClick(); performClick() }
        activity.transferList()
        doubleTap(1)
        waitFor("the vehicle detail") { activity.shows<VehicleDetailFragment>() }
        activity.serviceRequestModel.order_distance = 10f
        activity.open(SelectVehicleTypeFragment())
        doubleTap(0)
        waitFor("the confirmation") { activity.shows<ConfirmBookingFragment>() }
    }

    /** Customer details are checked in order: names, phone (empty, short), ID card (empty, short), email (empty, format). */
    @Test
    fun customerDetailsAreCheckedInOrder() {
        val activity = home()
        activity.open(CustomerInformationFragment())
        // Each pair is the field to fill (null fills nothing) and the message expected next;
        // fields are never cleared, so each step fixes only the previous failure, e.g. "5512" is a
        // phone too short and "1234567" an ID card too short.
        listOf(null to R.string.first_name_empty_validation_message,
            (R.id.edtFirstName to "Sara") to R.string.last_name_empty_validation_message,
            (R.id.edtLastName to "Ben Ali") to R.string.phone_validation_message,
            (R.id.edph to "5512") to R.string.phone_validation_message,
            (R.id.edph to "55123456") to R.string.idcard_empty_validation_message,
            (R.id.edtIdCard to "1234567") to R.string.idcard_valid_validation_message,
            (R.id.edtIdCard to "12345678") to R.string.email_empty_validation_message,
            (R.id.edemail to "sara@example") to R.string.email_valid_validation_message
        ).forEach { (input, message) ->
            input?.let { (id, value) -> activity.findViewById<EditText>(id).setText(value) }
            assertEquals(activity.getString(message), activity.snackAfterClick(R.id.tvBook))
        }
        // After every refusal the step stays put; the confirmation never opens.
        assertFalse(activity.shows<ConfirmBookingFragment>())
    }

    /**
     * The confirmation refuses: an invalid promo code (the server's message), a card without a card id
     * (a payments screen then cancelled falls back to cash, not opened again), a category not bookable yet.
     */
    @Test
    fun confirmationRefusesBadPromoCardWithoutIdAndUnbookableCategory() {
        val activity = home()
        // A product id and a final charge are set so that the confirmation has an order to show
        // and book.
        activity.serviceRequestModel.apply { category_brand_product_id = 1; final_charge = 12.0 }
        activity.open(ConfirmBookingFragment())
        activity.findViewById<EditText>(R.id.edtPromo).setText("NOSUCHCODE")
        // The refusal text for the promo code comes from the server, not from the app's strings.
        assertEquals("Invalid promo code", activity.snackAfterClick(R.id.btnApprove))

        activity.findViewById<View>(R.id.tvPaymentMethod).click()
        val request = shadowOf(activity).nextStartedActivityForResult
        // PaymentsActivity is built from the very intent the confirmation started, so its result
        // can be handed back to the request below.
        val payments = Robolectric.buildActivity(PaymentsActivity::class.java, request.intent).setup().get()
        payments.findViewById<View>(R.id.rbCard).click()
        payments.onBackPressed()
        shadowOf(activity).receiveResult(request.intent, shadowOf(payments).resultCode, shadowOf(payments).resultIntent)
        // Card is chosen on the payments screen, but leaving with back gives no card id, and
        // booking is refused.
        assertEquals(activity.getString(R.string.error_in_card_selection), activity.snackAfterClick(R.id.tvBook))
        activity.findViewById<View>(R.id.tvPaymentMethod).click()
        // The second payments request is cancelled; the confirmation must not start the payments
        // screen again.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // After the cancel, cash is shown as the payment method.
        assertEquals(activity.getString(R.string.cash), activity.text(R.id.tvPaymentMethod))

        // With the tow category, Book shows CustomDialogClass instead of booking.
        activity.serviceRequestModel.category_id = CategoryId.TOW
        activity.findViewById<View>(R.id.tvBook).click()
        waitFor("the not-yet dialog") { (ShadowDialog.getLatestDialog() as? CustomDialogClass)?.isShowing == true }
    }

    /** Home: "where to" does nothing offline, coming back online refetches; a rejected session signs the user out. */
    @Test
    fun homeIgnoresWhereToOfflineAndSignsOutOnARejectedSession() {
        val activity = home()
        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val online = activity.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // A null active network makes the app treat itself as offline, so "where to" opens
        // nothing.
        network.setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.tv_whereTo).click()
        assertFalse(activity.shows<DropOffLocationFragment>())
        network.setActiveNetworkInfo(online)
        // Back online, the connectivity change refetches the home data.
        activity.serviceDetails = null
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the home answer again") { activity.serviceDetails != null }

        // Ends the session so the server rejects the app's next request.
        RestClient.get().logout().execute()
        activity.findViewById<DiscreteScrollView>(R.id.rvCompanies).scrollToPosition(1073741826)
        val launched = shadowOf(RuntimeEnvironment.getApplication())
        // The sign-in screen is started from the application context, so the application's shadow
        // is polled, not the activity's.
        waitFor("the sign-in screen") { launched.nextStartedActivity?.component?.className == SignupActivity::class.java.name }
        // Besides the sign-in screen, the user sees the session-expired message as a toast.
        assertEquals(activity.getString(R.string.session_expired_please_login_again), TestApp.toastText())
    }
}
