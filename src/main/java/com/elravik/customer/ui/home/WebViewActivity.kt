/*
 * Hosts one WebViewFragment in its container, copying the launching intent's TITLE and URL_TO_LOAD
 * extras into the fragment's arguments, and wraps its base context with the app locale.
 */
package com.elravik.customer.ui.home

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elravik.customer.R
import com.elravik.customer.ui.signup.WebViewFragment
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.constants.TITLE
import com.elravik.utilities.constants.URL_TO_LOAD

/**
 * Shows the page given by the TITLE and URL_TO_LOAD extras through WebViewFragment, whose back
 * button finishes this screen.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // Only on a fresh start: after a recreate the fragment manager restores the fragment with
        // its arguments, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = WebViewFragment()
            val bundle = Bundle()
            // A missing extra is stored as null, so the fragment gets both keys either way.
            bundle.putString(TITLE, intent.getStringExtra(TITLE))
            bundle.putString(URL_TO_LOAD, intent.getStringExtra(URL_TO_LOAD))
            fragment.arguments = bundle
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment, WebViewFragment::class.java.simpleName)
                .commit()
        }
    }

    /**
     * Setting the locale here, before any view is inflated, makes this screen's resources use the
     * app language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
