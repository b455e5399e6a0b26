/*
 * After a socket connection, restarts the fragment's idle check with 0L unless the fragment is
 * paused.
 */
package com.elravik.customer.ui.home.deliverystarts

class SocketConnectedRunnable(private val owner: SocketConnectedListener) : Runnable {
    override fun run() {
        if (!owner.fragment.isPaused) {
            owner.fragment.restartCheckIdleTimer(0L)
        }
    }
}
