package com.elravik.customer

import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.snack
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.signup.SignupActivity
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

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    @Before
    fun setUp() = TestApp.reset()

    private fun requestCode(activity: FragmentActivity, phone: String) {
        activity.findViewById<EditText>(R.id.etPhone)!!.setText(phone)
        activity.findViewById<android.view.View>(R.id.fabNext)!!.click()
    }

    /** J2 + J3: a new phone number gets a code, the right code leads to the profile step. */
    @Test
    fun newUserRequestsAndEntersTheCode() {
        val activity = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        requestCode(activity, "55123456")
        waitFor("the code screen") { activity.supportFragmentManager.fragments.any { it is OtpFragment } }
        val code = control("/control/state", post = false).getAsJsonObject("otps").get("+216-55123456").asString

        activity.findViewById<EditText>(R.id.etOtp)!!.setText(code)
        activity.findViewById<android.view.View>(R.id.tvVerify)!!.click()
        waitFor("the profile step") { activity.supportFragmentManager.fragments.any { it is CustomerDetailFragment } }
        assertEquals("+216-55123456", activity.findViewById<EditText>(R.id.edph)!!.text.toString())
    }

    /** J3: a wrong code is refused with the server's message and the user stays on the code screen. */
    @Test
    fun wrongCodeIsRefused() {
        val activity = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        requestCode(activity, "55123457")
        waitFor("the code screen") { activity.supportFragmentManager.fragments.any { it is OtpFragment } }
        activity.findViewById<EditText>(R.id.etOtp)!!.setText("0000")
        activity.findViewById<android.view.View>(R.id.tvVerify)!!.click()
        waitFor("the error") { activity.snack() != null }
        assertEquals("Invalid code", activity.snack())
        assertTrue(activity.supportFragmentManager.fragments.none { it is CustomerDetailFragment })
    }

    /** J3: a known user who enters the right code is signed in and lands on home. */
    @Test
    fun knownUserGoesHome() {
        TestApp.signIn("Known User")
        val phone = control("/control/state", post = false).getAsJsonArray("users").last().asJsonObject.get("phone_number").asString
        val activity = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        requestCode(activity, phone)
        waitFor("the code screen") { activity.supportFragmentManager.fragments.any { it is OtpFragment } }
        val code = control("/control/state", post = false).getAsJsonObject("otps").get("+216-$phone").asString
        activity.findViewById<EditText>(R.id.etOtp)!!.setText(code)
        activity.findViewById<android.view.View>(R.id.tvVerify)!!.click()
        waitFor("home") { shadowOf(activity).nextStartedActivity?.component?.className == HomeActivity::class.java.name }
    }
}
