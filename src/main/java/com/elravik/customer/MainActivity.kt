package com.elravik.customer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.signup.SignupActivity
import com.elravik.customer.ui.tutorial.TutorialActivity
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.IS_FIRST_LAUNCH
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.webservices.models.AppDetail

/**
 * Launcher. Restores the session token, opens home for a signed-in user or signup otherwise,
 * shows the tutorial on top on the first launch, then finishes.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The in-memory token is lost when the process restarts, so it is read back from prefs.
        ACCESS_TOKEN = SharedPrefs.with(this).getString(ACCESS_TOKEN_KEY, "")

        // The profile is saved only once signup is complete; the token alone is saved earlier,
        // right after the code is requested.
        val appDetail: AppDetail? = SharedPrefs.with(this).getObject(PROFILE, AppDetail::class.java)
        if (appDetail?.user != null && ACCESS_TOKEN.isNotEmpty()) {
            startActivity(Intent(this, HomeActivity::class.java))
        } else {
            startActivity(Intent(this, SignupActivity::class.java))
        }

        // TutorialActivity saves IS_FIRST_LAUNCH false when it opens.
        if (SharedPrefs.with(this).getBoolean(IS_FIRST_LAUNCH, true)) {
            TutorialActivity.start(this)
        }
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
