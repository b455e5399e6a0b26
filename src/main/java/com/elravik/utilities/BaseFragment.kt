/*
 * Reports network changes to subclasses only while resumed. onResume records the current state and
 * registers a connectivity receiver, which calls the hooks only when the state differs from the
 * last one seen. onPause unregisters the receiver.
 */
package com.elravik.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment

/**
 * Watches connectivity while resumed and reports each change through onNetworkConnected /
 * onNetworkDisconnected.
 */
open class BaseFragment : Fragment() {

    private var lastOnline: Boolean? = null

    // The context the receiver is registered with, while resumed.
    private var registeredContext: Context? = null

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val online = CheckNetworkConnection.isOnline(context)
            if (online == lastOnline) return
            lastOnline = online
            if (online) onNetworkConnected() else onNetworkDisconnected()
        }
    }

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        // Without a context nothing is registered and registeredContext stays null, so onPause
        // skips unregistering.
        val context = context ?: return
        // Priming with the current state turns the sticky broadcast delivered on registration into
        // a no-op. Changes that happened while paused are never reported.
        lastOnline = CheckNetworkConnection.isOnline(context)
        context.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        registeredContext = context
    }

    override fun onPause() {
        registeredContext?.unregisterReceiver(connectivityReceiver)
        registeredContext = null
        super.onPause()
    }

    open fun onNetworkConnected() {
    }

    open fun onNetworkDisconnected() {
    }
}
