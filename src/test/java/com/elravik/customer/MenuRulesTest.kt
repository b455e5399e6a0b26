/*
 * Error-path tests for the menu screens: an unreachable server, a rejected session, client-side
 * profile validation that runs in a fixed order, and e-token loads that happen offline or without
 * a session. Failures are forced by changing the global SERVER_URL and ACCESS_TOKEN, or the active
 * network, partway through a test, and each assertion pairs the message shown with the saved
 * preferences or the backend's record, to show the failure left the data as it was. Each test
 * starts from TestApp.reset().
 */
package com.elravik.customer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ViewFlipper
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.snack
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.etokens.ETokensActivity
import com.elravik.customer.ui.menu.settings.SettingsActivity
import com.elravik.customer.ui.menu.settings.editprofile.EditProfileActivity
import com.elravik.customer.ui.signup.SignupActivity
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.PREFS_LANGUAGE_ID
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.constants.SERVER_URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/** Rules and error paths behind the menu screens. */
@RunWith(RobolectricTestRunner::class)
class MenuRulesTest {
    @Before
    fun setUp() = TestApp.reset()

    /** A language change the server does not take leaves the applied language; a rejected session signs out. */
    @Test
    fun languageRestoredOnFailureAndSignedOutOn401() {
        TestApp.signIn()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens there
        // and connections are refused.
        SERVER_URL = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }  // nothing listens there
        settings.findViewById<View>(R.id.tvfr).click()
        waitFor("the failure") { settings.snack() != null }
        assertEquals(settings.getString(R.string.sww_error), settings.snack())
        // The failed change leaves the saved language id at 1.
        assertEquals(1, SharedPrefs.with(settings).getInt(PREFS_LANGUAGE_ID, 0))

        SERVER_URL = TestApp.backend.url
        // The backend is reachable again, but the request carries a token it rejects, so it
        // answers with a session error.
        ACCESS_TOKEN = "expired"
        settings.findViewById<View>(R.id.tvAR).click()
        waitFor("the sign-out") { settings.isFinishing }
        assertEquals(settings.getString(R.string.session_expired_please_login_again), TestApp.toastText())
        assertEquals(SignupActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // Signing out clears the stored access token.
        assertEquals("", SharedPrefs.with(settings).getString(ACCESS_TOKEN_KEY, ""))
    }

    /** Profile fields are checked in order before any request; the national ID locks once the profile has one. */
    @Test
    fun profileValidationAndNationalIdLock() {
        val profile = TestApp.signIn("Test User")
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        // The signed-in profile already has a national ID, so the field starts disabled.
        assertFalse(edit.findViewById<EditText>(R.id.edtNationalId).isEnabled)
        edit.findViewById<View>(R.id.tvModifyButton).click()
        // Each case is (field to text) to expected message. Each case fills the field that failed
        // in the case before, so the next check is the one that fails: first name, then last name,
        // email present, email format, and finally date of birth.
        val cases = listOf(
            R.id.edtFirstName to "" to R.string.first_name_empty_validation_message,
            R.id.edtFirstName to "Amina" to R.string.last_name_empty_validation_message,
            R.id.edtLastName to "Ben" to R.string.email_empty_validation_message,
            R.id.edemail to "amina@" to R.string.email_valid_validation_message,
            R.id.edemail to "amina@example.com" to R.string.dob_valid_validation_message)
        // The other fields are emptied first, so each one stays blank until its own case fills it.
        edit.findViewById<EditText>(R.id.edtLastName).setText("")
        edit.findViewById<EditText>(R.id.edemail).setText("")
        edit.findViewById<EditText>(R.id.eddob).setText("")
        for ((field, message) in cases) {
            edit.findViewById<EditText>(field.first).setText(field.second)
            edit.findViewById<View>(R.id.tvSave).click()
            assertEquals(edit.getString(message), edit.snack())
            // Without this wait, snack() in the next case could still read the previous message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))  // the snackbar times out
        }
        assertFalse(edit.isFinishing)
        val user = control("/control/state", post = false).getAsJsonArray("users").map { it.asJsonObject }
            .first { it.get("phone_number").asString == profile.user!!.phone_number }
        // The screen never finished and the backend still has "Test", so none of the failed saves
        // reached the server.
        assertEquals("Test", user.get("firstName").asString)

        // With the saved profile's nationalId blanked, a fresh screen opens straight on the edit
        // page and leaves the national ID field editable.
        SharedPrefs.with(edit).save(PROFILE, profile.copy(nationalId = ""))
        val noId = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        assertEquals(1, noId.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        assertTrue(noId.findViewById<EditText>(R.id.edtNationalId).isEnabled)
    }

    /** E-tokens: offline shows the network error and, picking, no select button; the server's error message reaches the screen. */
    @Test
    fun eTokensOfflineAndServerError() {
        val cm = TestApp.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network info is kept so it can be put back; with a null active network, the
        // app treats the device as offline.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val picking = Intent(TestApp.app, ETokensActivity::class.java).putExtra("want_selection", true)
        val offline = Robolectric.buildActivity(ETokensActivity::class.java, picking).also { TestApp.locate(it.get()) }.setup().get()
        waitFor("the network error") { offline.snack() != null }
        assertEquals(offline.getString(R.string.network_error), offline.snack())
        // Even in selection mode, the select button stays hidden when the load fails.
        assertEquals(View.GONE, offline.findViewById<View>(R.id.tvSelectBrand).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))  // the snackbar times out

        // This test never signs in, so with the network back the request goes out without a
        // session, and the server's own message text is shown as it was sent.
        shadowOf(cm).setActiveNetworkInfo(network)
        val signedOut = Robolectric.buildActivity(ETokensActivity::class.java).also { TestApp.locate(it.get()) }.setup().get()
        waitFor("the server's error") { signedOut.snack() != null }
        assertEquals("Session expired", signedOut.snack())
    }
}
