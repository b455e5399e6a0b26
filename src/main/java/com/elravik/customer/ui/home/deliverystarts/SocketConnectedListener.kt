/*
 * On socket connection, posts SocketConnectedRunnable to the UI thread; nothing runs if the
 * fragment has no activity.
 */
package com.elravik.customer.ui.home.deliverystarts

import io.socket.emitter.Emitter

class SocketConnectedListener(val fragment: DeliveryStartsFragment) :
    Emitter.Listener {
    override fun call(vararg args: Any?) {
        fragment.activity?.runOnUiThread(SocketConnectedRunnable(this))
    }
}
