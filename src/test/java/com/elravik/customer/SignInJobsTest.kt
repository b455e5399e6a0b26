/*
 * Drives the sign-up screen through Robolectric against the test backend that TestApp.reset points
 * the app at. The tests cover a new number reaching the profile step, a full profile being saved,
 * a wrong code being refused, and a known user landing on home. Each test builds a fresh
 * SignupActivity, types into its fields and clicks, then polls with waitFor until the expected
 * fragment or started activity appears. The one-time code is never typed from a constant: it is
 * read back from the server's state, so requestCode must run and the code screen must appear
 * before that read. Each test uses its own phone number, so the users and codes held by the one
 * shared backend do not mix between tests.
 */
package com.elravik.customer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.snack
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.signup.SignupActivity
import com.elravik.customer.ui.signup.TermConditionFragment
import com.elravik.customer.ui.signup.entername.EnterNameFragment
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.webservices.models.AppDetail
import com.elravik.customer.ui.signup.entername.CustomerDetailFragment
import com.elravik.customer.ui.signup.verifytop.OtpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    /**
     * Runs before every test: points SERVER_URL at the backend, clears ACCESS_TOKEN, marks the
     * first launch as done and grants and sets the device location.
     */
    @Before
    fun setUp() = TestApp.reset()

    /**
     * Fills the phone field and taps next without waiting. The click idles the main looper once,
     * but the server answers on another thread, so callers must waitFor the OtpFragment
     * afterwards.
     */
    private fun requestCode(activity: FragmentActivity, phone: String) {
        activity.findViewById<EditText>(R.id.etPhone)!!.setText(phone)
        activity.findViewById<android.view.View>(R.id.fabNext)!!.click()
    }

    /** Requests a code for a new [phone] and enters it, up to the profile step. */
    private fun reachProfileStep(activity: FragmentActivity, phone: String) {
        requestCode(activity, phone)
        // The code screen is added only after the send-code request returns, which is why this
        // polls rather than checking once.
        waitFor("the code screen") { activity.supportFragmentManager.fragments.any { it is OtpFragment } }
        // A GET (post = false) of the server state, whose "otps" object is keyed by country code
        // and number joined by a hyphen, e.g. "+216-55123456".
        val code = control("/control/state", post = false).getAsJsonObject("otps").get("+216-$phone").asString
        activity.findViewById<EditText>(R.id.etOtp)!!.setText(code)
        activity.findViewById<android.view.View>(R.id.tvVerify)!!.click()
        // Verification is also asynchronous; CustomerDetailFragment appears only once the server
        // has accepted the code.
        waitFor("the profile step") { activity.supportFragmentManager.fragments.any { it is CustomerDetailFragment } }
    }

    /**
     * Takes the last fragment of type T, so if a step has been added more than once the newest is
     * used; requireView throws if that fragment has no view yet.
     */
    private inline fun <reified T : Fragment> FragmentActivity.step(): View =
        supportFragmentManager.fragments.last { it is T }.requireView()

    /** A new phone number gets a code, the right code leads to the profile step. */
    @Test
    fun newUserRequestsAndEntersTheCode() {
        // setup() runs create, start and resume, so the views looked up below already exist.
        val activity = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        reachProfileStep(activity, "55123456")
        // The profile step shows the verified number with its country code, in the same hyphenated
        // form as the server's code key.
        assertEquals("+216-55123456", activity.findViewById<EditText>(R.id.edph)!!.text.toString())
    }

    /** Name, email and a gallery photo, then birth date and address, then the terms: the server keeps the profile and home opens. */
    @Test
    fun newUserCreatesTheProfile() {
        val activity = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        reachProfileStep(activity, "55123458")
        val details = activity.step<CustomerDetailFragment>()
        details.findViewById<EditText>(R.id.edtFirstName).setText("Ana")
        details.findViewById<EditText>(R.id.edtLastName).setText("Lee")
        details.findViewById<EditText>(R.id.edemail).setText("ana@example.com")
        // Storage permission is granted on the application shadow up front, so the photo tap below
        // leads straight to the chooser dialog.
        shadowOf(TestApp.app as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = Uri.parse("content://media/external/images/media/7")
        // Registers bytes for the photo URI, so when the app reads the picked image through its
        // ContentResolver it gets "photo" as the content.
        shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream("photo".toByteArray()))
        details.findViewById<View>(R.id.imageView2).click()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L) // from the gallery
        // Replies to the intent the app started for a result with RESULT_OK and the photo URI as
        // data, as a gallery pick would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        details.findViewById<View>(R.id.tvnext).click()

        val birth = activity.step<EnterNameFragment>()
        birth.findViewById<EditText>(R.id.edaddress).setText("Main street 1")
        val wheels = birth.findViewById<ViewGroup>(R.id.ymdhPicker)
        // Sets the three wheels by child index: year 1990, month 3, day 15.
        listOf(1990, 3, 15).forEachIndexed { i, value -> (wheels.getChildAt(i) as NumberPicker).value = value }
        val day = wheels.getChildAt(2) as NumberPicker
        // Setting a NumberPicker's value in code does not notify its listener, so the change is
        // delivered by hand (old value 1, new value 15) for the screen to take up the date.
        shadowOf(day).onValueChangeListener.onValueChange(day, 1, 15) // the user turns the day wheel
        birth.findViewById<View>(R.id.tvnext).click()

        val terms = activity.step<TermConditionFragment>()
        // The terms must be ticked before agree-and-save is tapped.
        terms.findViewById<View>(R.id.chkAccept).click()
        terms.findViewById<View>(R.id.txtAgreeAndSave).click()
        // nextStartedActivity removes the intent it returns from the shadow's queue, so each poll
        // looks at the next started activity.
        waitFor("home") { shadowOf(activity).nextStartedActivity?.component?.className == HomeActivity::class.java.name }
        // Server users are matched by the bare number "55123458", without the "+216-" prefix used
        // for the code key.
        val user = control("/control/state", post = false).getAsJsonArray("users").map { it.asJsonObject }
            .first { it.get("phone_number").asString == "55123458" }
        // The server stores the name as first and last joined by a space, and the wheels 1990/3/15
        // as "15-Mar-1990"; termsAccepted is "1".
        assertEquals(listOf("Ana Lee", "ana@example.com", "15-Mar-1990", "Main street 1", "1"),
            listOf("name", "email", "dob", "address", "termsAccepted").map { user.get(it).asString })
        assertTrue(user.get("profile_pic").asString.endsWith(".png"))
        // The signed-up profile must also have been saved locally under PROFILE, where signIn in
        // TestApp saves it as well.
        assertEquals("Ana Lee", SharedPrefs.with(TestApp.app).getObject(PROFILE, AppDetail::class.java).user?.name)
    }

    /** A wrong code is refused with the server's message and the user stays on the code screen. */
    @Test
    fun wrongCodeIsRefused() {
        val activity = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        requestCode(activity, "55123457")
        waitFor("the code screen") { activity.supportFragmentManager.fragments.any { it is OtpFragment } }
        // "0000" is taken to differ from the server-issued code for this number.
        activity.findViewById<EditText>(R.id.etOtp)!!.setText("0000")
        activity.findViewById<android.view.View>(R.id.tvVerify)!!.click()
        // The refusal arrives asynchronously and is shown as a snackbar holding the server's
        // message.
        waitFor("the error") { activity.snack() != null }
        assertEquals("Invalid code", activity.snack())
        // No profile step may have been added after the refusal.
        assertTrue(activity.supportFragmentManager.fragments.none { it is CustomerDetailFragment })
    }

    /** A known user who enters the right code is signed in and lands on home. */
    @Test
    fun knownUserGoesHome() {
        // Creates and signs in a user through the REST client; that user is the newest entry in
        // the server's user list, which the next line reads.
        TestApp.signIn("Known User")
        val phone = control("/control/state", post = false).getAsJsonArray("users").last().asJsonObject.get("phone_number").asString
        val activity = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        requestCode(activity, phone)
        waitFor("the code screen") { activity.supportFragmentManager.fragments.any { it is OtpFragment } }
        // Same lookup as in reachProfileStep; a known user then skips the profile step and goes
        // directly to home.
        val code = control("/control/state", post = false).getAsJsonObject("otps").get("+216-$phone").asString
        activity.findViewById<EditText>(R.id.etOtp)!!.setText(code)
        activity.findViewById<android.view.View>(R.id.tvVerify)!!.click()
        waitFor("home") { shadowOf(activity).nextStartedActivity?.component?.className == HomeActivity::class.java.name }
    }
}
