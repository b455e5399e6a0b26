package com.elravik.customer.ui.signup

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elravik.customer.R
import com.elravik.customer.ui.signup.login.LoginFragment
import com.elravik.utilities.LocaleManager

/**
 * Hosts the signup steps in R.id.container, starting with the phone number screen.
 */
class SignupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        // After a recreation the fragment manager restores the steps itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, LoginFragment(), LoginFragment::class.java.simpleName)
                .commit()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
