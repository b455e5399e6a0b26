/*
 * Reports whether a connected active network exists and shows the shared network-error Snackbar; a
 * null context counts as offline and a null view shows nothing.
 */
package com.elravik.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.elravik.customer.R
import com.google.android.material.snackbar.Snackbar

object CheckNetworkConnection {

    fun isOnline(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // No active network gives null, which the comparison turns into false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun showNetworkError(view: View?) {
        if (view == null) return
        Snackbar.make(view, R.string.network_error, Snackbar.LENGTH_LONG).show()
    }
}
