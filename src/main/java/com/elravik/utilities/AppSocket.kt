package com.elravik.utilities

import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.SERVER_URL
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.net.URISyntaxException

/**
 * The app's one socket.io connection to SERVER_URL, authenticated by the query
 * "access_token=<ACCESS_TOKEN>". Every member is safe to call while there is no socket (before
 * init and after logout cleared it).
 */
class AppSocket private constructor() {

    @JvmField
    var socket: Socket? = null

    // The address and token the current socket was built with.
    private var socketUrl: String? = null
    private var socketToken: String? = null

    companion object {
        private val instance = AppSocket()

        @JvmStatic
        fun get(): AppSocket = instance
    }

    fun setSocket(s: Socket?) {
        socket = s
    }

    val isConnected: Boolean
        get() = socket?.connected() == true

    /**
     * Creates and connects the socket. Calling it again keeps the existing socket (reconnecting
     * it if needed) unless the server address or the token changed since it was built.
     */
    fun init() {
        val current = socket
        if (current != null && socketUrl == SERVER_URL && socketToken == ACCESS_TOKEN) {
            if (!current.connected()) current.connect()
            return
        }
        current?.off()
        current?.disconnect()
        socket = null
        try {
            val options = IO.Options()
            options.forceNew = true
            options.reconnection = true
            options.query = "access_token=$ACCESS_TOKEN"
            val created = IO.socket(SERVER_URL, options)
            socket = created
            socketUrl = SERVER_URL
            socketToken = ACCESS_TOKEN
            created.connect()
        } catch (e: URISyntaxException) {
            Logger.e("AppSocket", "Bad server address: $SERVER_URL")
        }
    }

    fun on(event: String, listener: Emitter.Listener) {
        socket?.on(event, listener)
    }

    fun off() {
        socket?.off()
    }

    fun off(event: String) {
        socket?.off(event)
    }

    fun off(event: String, listener: Emitter.Listener) {
        socket?.off(event, listener)
    }

    /**
     * The ack runs on the socket's thread; callers move to the UI thread themselves.
     */
    fun emit(event: String, data: JSONObject, ack: Ack) {
        socket?.emit(event, arrayOf<Any>(data), ack)
    }

    fun disconnect() {
        socket?.disconnect()
    }
}
