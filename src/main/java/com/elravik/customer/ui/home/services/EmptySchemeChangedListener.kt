/*
 * Map scheme-change listener that ignores every change it receives.
 */
package com.elravik.customer.ui.home.services

import com.here.android.mpa.mapping.Map

object EmptySchemeChangedListener : Map.OnSchemeChangedListener {
    override fun onMapSchemeChanged(schemeName: String?) {

    }
}
