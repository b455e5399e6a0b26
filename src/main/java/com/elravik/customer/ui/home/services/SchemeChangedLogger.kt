/*
 * Map scheme-change listener that only logs a fixed error-level line and ignores the scheme name.
 */
package com.elravik.customer.ui.home.services

import android.util.Log

import com.here.android.mpa.mapping.Map

object SchemeChangedLogger : Map.OnSchemeChangedListener {
    override fun onMapSchemeChanged(schemeName: String?) {
        Log.e("TESTT", "addSchemeChangedListener")
    }
}
