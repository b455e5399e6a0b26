/*
 * Receives socket order events, logs them, restarts the fragment's idle check and posts the
 * handling to the UI thread.
 */
package com.elravik.customer.ui.home.deliverystarts

import com.elravik.utilities.Logger
import io.socket.emitter.Emitter

class OrderEventListener(val fragment: DeliveryStartsFragment) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Logger.e("orderEventListener", args[0].toString())

        // Passes 10000L, while SocketConnectedRunnable passes 0L.
        fragment.restartCheckIdleTimer(10000L)

        fragment.activity
            ?.runOnUiThread(OrderEventRunnable(this, args))
    }
}
