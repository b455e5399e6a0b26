/*
 * Checks the rules the sign-in and home screens enforce: phone and profile validation shown as
 * snackbars, the offline refusal, where the launcher sends a user, the update decision and Home's
 * double Back. Each test drives real activities and fragments under Robolectric, then reads the
 * outcome from views, SharedPrefs or the test backend's /control/state. Snackbar checks go through
 * snackAfterClick, which must idle before each click so an older message has gone. One test starts
 * its own backend from an edited seed and points SERVER_URL at it until it stops.
 */
package com.elravik.customer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elravik.backend.Backend
import com.elravik.customer.TestApp.app
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.snack
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.signup.SignupActivity
import com.elravik.customer.ui.signup.entername.CustomerDetailFragment
import com.elravik.customer.ui.signup.verifytop.OtpFragment
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.SERVER_URL
import com.elravik.utilities.showForcedUpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The rules the account jobs rest on: input checks, the offline path, launcher routing, the update gate. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * Runs before every test, so each one starts from whatever state TestApp.reset restores.
     */
    @Before
    fun setUp() = TestApp.reset()

    /**
     * Read afresh on each use; the shadow application queues the activities the app starts, and
     * each nextStartedActivity call takes one off that queue.
     */
    private val launched get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Lets earlier snackbars time out, then clicks and gives the snackbar shown. */
    private fun Activity.snackAfterClick(button: View): String? {
        // Five seconds of main-looper time let an earlier snackbar expire, so the text read after
        // the click comes from this click. Both refused numbers below give the same message, which
        // a leftover snackbar would match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        button.click()
        return snack()
    }

    /** LoginFragment: empty and short numbers are refused; offline, no code is requested. */
    @Test
    fun phoneIsCheckedAndNeedsTheNetwork() {
        val signIn = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        val phone = signIn.findViewById<EditText>(R.id.etPhone)
        val next = signIn.findViewById<View>(R.id.fabNext)
        // The empty field and the four-digit "1234" must both give the validation message, so
        // "1234" shows that length is checked and not only emptiness.
        for (number in listOf("", "1234")) {
            phone.setText(number)
            assertEquals(signIn.getString(R.string.phone_validation_message), signIn.snackAfterClick(next))
        }
        // Clearing the active network makes the app see no connection; the number set next is long
        // enough to pass validation, so only the network check can refuse it.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        phone.setText("55123460")
        assertEquals(signIn.getString(R.string.network_error), signIn.snackAfterClick(next))
        // Refusal means the OTP step is never pushed and the test backend holds no code under the
        // number's "+216-" key.
        assertTrue(signIn.supportFragmentManager.fragments.none { it is OtpFragment })
        assertFalse(control("/control/state", post = false).getAsJsonObject("otps").has("+216-55123460"))
    }

    /** CustomerDetailFragment: first name, last name, email, then the email's form, in that order. */
    @Test
    fun profileFieldsAreCheckedInOrder() {
        val signIn = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        // The profile step is placed directly with the phone_number argument it reads; commitNow
        // makes its view exist before requireView.
        val step = CustomerDetailFragment().apply { arguments = Bundle().apply { putString("phone_number", "+216-55123461") } }
        signIn.supportFragmentManager.beginTransaction().replace(R.id.container, step).commitNow()
        val view = step.requireView()
        val next = view.findViewById<View>(R.id.tvnext)
        // Each click with the next field still empty names that field, so the four messages prove
        // the order: first name, last name, email, then the email's form.
        assertEquals(signIn.getString(R.string.first_name_empty_validation_message), signIn.snackAfterClick(next))
        view.findViewById<EditText>(R.id.edtFirstName).setText("Ana")
        assertEquals(signIn.getString(R.string.last_name_empty_validation_message), signIn.snackAfterClick(next))
        view.findViewById<EditText>(R.id.edtLastName).setText("Lee")
        assertEquals(signIn.getString(R.string.email_empty_validation_message), signIn.snackAfterClick(next))
        // "ana@example" is not empty, so it passes the third check and fails only the form check.
        view.findViewById<EditText>(R.id.edemail).setText("ana@example")
        assertEquals(signIn.getString(R.string.email_valid_validation_message), signIn.snackAfterClick(next))
    }

    /** MainActivity: a requested but unconfirmed code leads to sign-in; a signed-in user goes home with the token restored. */
    @Test
    fun launcherRoutesBySession() {
        // A stored token alone, here the value kept while a code is still unconfirmed, sends the
        // launcher to sign-in rather than home.
        SharedPrefs.with(app).save(ACCESS_TOKEN_KEY, "code-requested")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(SignupActivity::class.java.name, launched.nextStartedActivity.component?.className)

        TestApp.signIn("Returning User")
        // ACCESS_TOKEN is the in-memory copy; blanking it leaves only SharedPrefs, so the final
        // check proves MainActivity reloaded the token.
        val token = ACCESS_TOKEN
        ACCESS_TOKEN = "" // a new process
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(HomeActivity::class.java.name, launched.nextStartedActivity.component?.className)
        // Home is the only screen started for a returning user.
        assertNull(launched.nextStartedActivity)
        assertEquals(token, ACCESS_TOKEN)
    }

    /** showForcedUpdateDialog: below `force` blocks; a newer name or code only offers; equal or "null" says nothing. */
    @Test
    fun updateDecision() {
        val screen = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        fun decide(force: String, normal: String, code: Int?): Pair<Boolean, Dialog?> {
            ShadowDialog.getLatestDialog()?.dismiss()
            ShadowDialog.reset()
            return screen.showForcedUpdateDialog(force, normal, code, "1.1.0.3", 18) to ShadowDialog.getLatestDialog()
        }
        decide("1.1.0.10", "1.1.0.10", 19).let { (forced, dialog) -> assertTrue(forced); assertFalse(shadowOf(dialog).isCancelable) }
        decide("1.0.0", "1.1.1", 18).let { (forced, dialog) -> assertFalse(forced); assertTrue(shadowOf(dialog).isCancelable) }
        // With the same version name, build code 19 over 18 still brings the offer.
        decide("1.0.0", "1.1.0.3", 19).let { (forced, dialog) -> assertFalse(forced); assertTrue(shadowOf(dialog).isCancelable) }
        // An equal name and code, or the literal "null" strings with no code, show no dialog and
        // return false.
        assertEquals(false to null, decide("1.0.0", "1.1.0.3", 18))
        assertEquals(false to null, decide("null", "null", null))
    }

    /** ServicesFragment: a server that requires a newer app gets a blocking dialog and home goes no further. */
    @Test
    fun forcedUpdateStopsHome() {
        // The temporary seed copies seed.json with the force version raised from 1.0.0 to 9.0,
        // above the app's version. If the file's spacing differs, replace changes nothing and the
        // wait for the dialog fails.
        val seed = File.createTempFile("seed", ".json").apply { deleteOnExit() }
        seed.writeText(File("stubs/backend/seed.json").readText().replace("\"force\": \"1.0.0\"", "\"force\": \"9.0\""))
        // The property is set only around Backend.start and cleared in finally, so it does not
        // reach later backends.
        System.setProperty("elravik.backend.seed", seed.path)
        val server = try { Backend.start(0) } finally { System.clearProperty("elravik.backend.seed") }
        try {
            // Everything after this talks to the edited server, which finally stops even when an
            // assertion fails.
            SERVER_URL = server.url
            TestApp.signIn("Old App User")
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            val required = home.getString(R.string.update_required_message)
            // Only a dialog that is still showing the update message counts, so an earlier or
            // dismissed dialog cannot satisfy the wait.
            val update = { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .firstOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == required } }
            waitFor("the update dialog") { update() != null }
            assertFalse(shadowOf(update()).isCancelable)
            // Home never kept the service details, so the gate stopped it before that step.
            assertNull(home.serviceDetails)
        } finally {
            server.stop()
        }
    }

    /** HomeActivity Back: on home the first press only warns; a second press within 2 s leaves. */
    @Test
    fun homeBack() {
        TestApp.signIn("Back User")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.onBackPressed()
        assertEquals(home.getString(R.string.press_back_again_to_exit), TestApp.toastText())
        // Three seconds pass the two-second window, so the next press counts as a first press
        // again and only warns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        home.onBackPressed()
        assertFalse(home.isFinishing)
        // This press comes straight after the previous one, inside the window, so Home finishes.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
