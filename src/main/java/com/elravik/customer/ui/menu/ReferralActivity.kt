/*
 * Opens the invite screen in the language LocaleManager sets; Back closes it, and Share hands the
 * invite string to a chooser of apps that accept plain text.
 */
package com.elravik.customer.ui.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elravik.customer.R
import com.elravik.utilities.LocaleManager
import kotlinx.android.synthetic.main.activity_referral.*

/**
 * Invite friends: shows the invite text and shares it through the apps the user picks.
 */
class ReferralActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)
        ivBack.setOnClickListener { onBackPressed() }
        tvShare.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.s1_referral_share_text))
            // createChooser shows the picker every time, even when the user has set a default app
            // for sharing.
            startActivity(Intent.createChooser(intent, getString(R.string.s1_referral_share_with)))
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
