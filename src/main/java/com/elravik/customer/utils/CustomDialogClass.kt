package com.elravik.customer.utils

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.annotation.StyleRes
import com.elravik.customer.R

/**
 * Tells the user that the chosen service is not available yet. OK dismisses it.
 */
class CustomDialogClass(activity: Activity, @StyleRes theme: Int) : Dialog(activity, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom)
        findViewById<View>(R.id.tvOk)?.setOnClickListener { dismiss() }
    }
}
