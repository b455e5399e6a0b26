package com.elravik.customer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elravik.backend.Backend
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.dropofflocation.DropOffLocationCompanyFragment
import com.elravik.customer.ui.home.invoice.InvoiceFragment
import com.elravik.customer.ui.home.vehicles.SelectCompanyVehicleTypeFragment
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.IS_FIRST_LAUNCH
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.constants.SERVER_URL
import com.elravik.utilities.webservices.models.AppDetail
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Test helpers: one backend stand-in per test JVM, a signed-in user, waiting on the main looper. */
object TestApp {
    val backend: Backend by lazy { Backend.start(0) }
    private val http = OkHttpClient()
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Points the app at the backend stand-in, signed out, tutorial seen, at a known location. */
    fun reset() {
        SERVER_URL = backend.url
        ACCESS_TOKEN = ""
        SharedPrefs.with(app).save(IS_FIRST_LAUNCH, false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locate(app)
    }

    /**
     * Sets the known location on [context]'s LocationManager. Robolectric keeps one per context, so a
     * screen that reads its own needs this between buildActivity(...) and setup().
     */
    fun locate(context: Context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.8065; longitude = 10.1815; time = System.currentTimeMillis()
        })
    }

    /** A new user signed in through the app's own REST client, its session saved as the app saves it. */
    fun signIn(name: String = "Test User"): AppDetail {
        val phone = (10000000 + (Math.random() * 89999999).toInt()).toString()
        val otp = RestClient.get().sendOtp(hashMapOf("phone_code" to "+216", "phone_number" to phone,
            "timezone" to "UTC", "latitude" to "36.8065", "longitude" to "10.1815")).execute().body()!!.result!!
        ACCESS_TOKEN = otp.access_token!!
        RestClient.get().verifyOtp(hashMapOf("otp" to otp.otp.toString())).execute()
        val text = { v: String -> RequestBody.create(MediaType.parse("text/plain"), v) }
        val profile = RestClient.get().addName(hashMapOf("name" to text(name), "firstName" to text(name.substringBefore(' ')),
            "lastName" to text(name.substringAfter(' ')), "email" to text("test@example.com"), "address" to text("Main street"),
            "dob" to text("01-Jan-1990"), "nationalId" to text("12345678"), "termsAccepted" to text("1"))).execute().body()!!.result!!
        SharedPrefs.with(app).save(ACCESS_TOKEN_KEY, ACCESS_TOKEN)
        SharedPrefs.with(app).save(PROFILE, profile)
        return profile
    }

    /** Idles the main looper until [done] holds, letting the network and socket threads answer. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Acts as the driver (or reads the server's record) through the stand-in's control endpoints. */
    fun control(path: String, post: Boolean = true): JsonObject {
        val builder = Request.Builder().url(backend.url + path)
        if (post) builder.post(RequestBody.create(null, ByteArray(0)))
        http.newCall(builder.build()).execute().use { return JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    /** The order the server recorded last. */
    fun lastOrder(): JsonObject = control("/control/state", post = false).getAsJsonArray("orders").last().asJsonObject

    /** The Price and Total lines of the invoice for the order the server recorded last. */
    fun HomeActivity.invoiceOfLastOrder(): List<String> {
        val invoice = InvoiceFragment().apply { arguments = Bundle().apply { putString("order", lastOrder().toString()) } }
        supportFragmentManager.beginTransaction().add(R.id.container, invoice).commit()
        waitFor("the invoice") { invoice.isResumed }
        return listOf(R.id.tvPrice, R.id.tvTotal).map { invoice.requireView().findViewById<TextView>(it).text.toString() }
    }

    inline fun <reified T : Fragment> HomeActivity.shows() = supportFragmentManager.fragments.any { it is T && it.isResumed }

    /** Clicks [id] and waits for the booking step [T]. */
    inline fun <reified T : Fragment> HomeActivity.goesTo(id: Int) {
        findViewById<View>(id).click()
        waitFor(T::class.java.simpleName) { shows<T>() }
    }

    /** Types into a place field and picks the first suggestion the place search gives. */
    fun Activity.pick(id: Int, query: String) {
        val field = findViewById<AutoCompleteTextView>(id)
        field.setText(query)
        waitFor("places for $query") { field.adapter.count > 0 }
        field.onItemClickListener.onItemClick(null, null, 0, 0)
    }

    /** Picks the pickup and the drop-off on the location step and goes on. */
    inline fun <reified T : Fragment> HomeActivity.route(pickup: String, dropOff: String) {
        pick(R.id.acPickupAddress, pickup)
        pick(R.id.acDropOffAddress, dropOff)
        goesTo<T>(R.id.ivNext)
    }

    /** Opens a transfer from Bourguiba to Lac in the first city, up to its company vehicles. */
    fun HomeActivity.transferList() {
        goesTo<DropOffLocationCompanyFragment>(R.id.tvTransfer)
        waitFor("the cities") { findViewById<Spinner>(R.id.spinnerCity).adapter.count == 2 }
        pick(R.id.acPickupAddress, "Bourguiba")
        pick(R.id.acDropOffAddress, "Lac")
        goesTo<SelectCompanyVehicleTypeFragment>(R.id.tvNext)
    }

    /** The text of the snackbar the screen shows, if any. */
    fun Activity.snack(): String? =
        window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun toastText(): String? = ShadowToast.getTextOfLatestToast()

    fun Activity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    fun View.click() { performClick(); shadowOf(Looper.getMainLooper()).idle() }
}
