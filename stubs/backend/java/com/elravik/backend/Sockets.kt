// Backend stand-in for the app server's socket.io side (socket.io 2.x / engine.io 3 protocol): answers
// COMMON_EVENT requests with an ack and sends ORDER_EVENT to the customer of a changed order.
package com.elravik.backend

import com.google.gson.Gson
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoSocket
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletRequestWrapper
import javax.servlet.http.HttpServletResponse

class Sockets(private val store: Store, private val gson: Gson) {
    val engine = EngineIoServer()
    private val request = ThreadLocal<HttpServletRequest>()
    /** engine.io session id (= socket id on "/") -> the access_token it connected or last spoke with. */
    private val tokens = ConcurrentHashMap<String, String>()
    private val sockets = ConcurrentHashMap<String, SocketIoSocket>()

    init {
        // Registered before SocketIoServer's own listener: the handshake request is still current here.
        engine.on("connection") { args ->
            val id = (args[0] as EngineIoSocket).id
            request.get()?.getParameter("access_token")?.let { tokens[id] = it }
        }
        SocketIoServer(engine).namespace("/").on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            sockets[socket.id] = socket
            socket.on("disconnect") { sockets.remove(socket.id); tokens.remove(socket.id) }
            socket.on(COMMON_EVENT) { a -> commonEvent(socket, a) }
        }
    }

    /** Serves /socket.io/ requests (long polling). */
    fun handle(req: HttpServletRequest, resp: HttpServletResponse) {
        request.set(req)
        try {
            engine.handleRequest(object : HttpServletRequestWrapper(req) {
                override fun isAsyncSupported() = false
            }, resp)
        } finally {
            request.remove()
        }
    }

    private fun commonEvent(socket: SocketIoSocket, args: Array<Any?>) {
        val ack = args.lastOrNull() as? SocketIoSocket.ReceivedByLocalAcknowledgementCallback
        val data = args.firstOrNull() as? JSONObject ?: JSONObject()
        val token = data.optString("access_token").takeIf { it.isNotEmpty() } ?: tokens[socket.id]
        if (token != null && store.userIdOf(token) != null) tokens[socket.id] = token
        val reply: Any = when (data.optString("type")) {
            HOME_MAP_DRIVERS -> JSONArray(gson.toJson(
                if (store.userIdOf(token) == null) emptyList()
                else store.drivers(data.optString("latitude"), data.optString("longitude"),
                    data.optString("category_id").toIntOrNull(), data.optString("distance"))
            ))
            CUSTOMER_SINGLE_ORDER -> JSONObject(gson.toJson(
                try {
                    mapOf("statusCode" to 200, "msg" to "Success", "result" to store.orderByToken(token, data.optString("order_token")))
                } catch (e: ApiException) {
                    mapOf("statusCode" to e.status, "msg" to e.message)
                }
            ))
            else -> JSONObject(mapOf("statusCode" to 400, "msg" to "Unknown type"))
        }
        ack?.sendAcknowledgement(reply)
    }

    /**
     * ORDER_EVENT to every socket of the order's customer: the order's fields at top level, "type",
     * "order": [order], and for CurrentOrders the driver's latitude/longitude/bearing/my_turn.
     */
    fun orderEvent(order: Order, type: String) {
        val payload = JSONObject(gson.toJson(order))
        // As text too: JSONObject.getString("order_id") on a number fails with some org.json versions.
        payload.put("order_id", order.order_id.toString())
        payload.put("type", type)
        payload.put("order", JSONArray().put(JSONObject(gson.toJson(order))))
        if (type == CURRENT_ORDERS) {
            payload.put("latitude", order.driver?.latitude ?: 0.0)
            payload.put("longitude", order.driver?.longitude ?: 0.0)
            payload.put("bearing", order.bearing)
            payload.put("my_turn", order.my_turn)
        }
        sockets.values.filter { store.userIdOf(tokens[it.id]) == order.customer_id }
            .forEach { it.send(ORDER_EVENT, payload) }
    }

    companion object {
        const val COMMON_EVENT = "CommonEvent"
        const val ORDER_EVENT = "OrderEvent"
        const val HOME_MAP_DRIVERS = "HomeMapDrivers"
        const val CUSTOMER_SINGLE_ORDER = "CustSingleOrder"
        const val CURRENT_ORDERS = "CurrentOrders"
    }
}
