// Backend stand-in for the app server's HTTP side: the REST API the app's RestClient calls, the place
// search and nearest-road lookups, images, static maps, web pages, and the driver control for runs/tests.
package com.elravik.backend

import com.google.gson.Gson
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class Rest(private val store: Store, private val sockets: Sockets, private val gson: Gson) {

    /** Query, form and multipart text fields by name, and multipart files. */
    private class Form(req: HttpServletRequest) {
        val params = HashMap<String, String>()
        val files = ArrayList<Pair<String, Upload>>()

        init {
            req.parameterMap.forEach { (k, v) -> if (v.isNotEmpty()) params[k] = v[0] }
            if (req.contentType?.startsWith("multipart/form-data") == true) {
                for (part in req.parts) {
                    val bytes = part.inputStream.use { it.readBytes() }
                    // A Retrofit @PartMap key like `profile_pic"; filename="x.png" ` leaves `" ` after the name.
                    val fileName = part.submittedFileName?.trim()?.trimEnd('"', ' ')?.substringAfterLast('/')?.substringAfterLast('\\')
                    if (fileName == null) params[part.name] = String(bytes, Charsets.UTF_8)
                    else files.add(part.name to Upload(fileName, part.contentType ?: "application/octet-stream", bytes))
                }
            }
        }

        operator fun get(key: String) = params[key]
        fun file(name: String) = files.firstOrNull { it.first == name }?.second
        fun files(name: String) = files.filter { it.first == name }.map { it.second }
    }

    fun handle(req: HttpServletRequest, resp: HttpServletResponse) {
        val path = req.requestURI
        try {
            when {
                path.startsWith("/api/") -> api(req, resp, path)
                path.startsWith("/control/") -> control(req, resp, path)
                path.startsWith("/images/") -> {
                    val image = store.image(path.removePrefix("/images/")) ?: return resp.sendError(404)
                    send(resp, 200, image.contentType, image.bytes)
                }
                path == "/staticmap" -> send(resp, 200, "image/png", Images.staticMap(
                    req.getParameter("latitude")?.toDoubleOrNull() ?: 0.0, req.getParameter("longitude")?.toDoubleOrNull() ?: 0.0))
                path == "/places/v1/autosuggest" -> json(resp, 200, mapOf("results" to store.places(req.getParameter("q"))))
                // The snapped points are the input points unchanged, each at its own
                // originalIndex, unlike a real nearest-roads lookup, which moves each point onto
                // the closest road and also gives that road's place id.
                path == "/roads/v1/nearestRoads" -> json(resp, 200, mapOf("snappedPoints" to roadPoints(req.getParameter("points"))))
                else -> Pages.html(path)?.let { send(resp, 200, "text/html; charset=utf-8", it.toByteArray()) } ?: resp.sendError(404)
            }
        } catch (e: ApiException) {
            json(resp, e.status, mapOf("statusCode" to e.status, "msg" to e.message))
        }
    }

    private fun api(req: HttpServletRequest, resp: HttpServletResponse, path: String) {
        val form = Form(req)
        val token = req.getHeader("access_token")
        val p = form.params
        val result: Any? = when ("${req.method} $path") {
            "POST /api/user/sendOtp" -> store.sendOtp(p)
            "POST /api/user/verifyOtp" -> store.verifyOtp(token, p["otp"])
            "POST /api/user/addName" -> store.setProfile(token, p, form.file("profile_pic"), needName = true)
            "POST /api/user/acceptTermCondition" ->
                store.setProfile(token, mapOf("termsAccepted" to (p["termsAccepted"] ?: "1")), null, needName = false)
            "POST /api/user/updateProfile" -> store.setProfile(token, p - "termsAccepted", form.file("profile_pic"), needName = true)
            "POST /api/user/updateData" -> store.updateData(token, p)
            "POST /api/user/updateSettings" -> store.updateSettings(token, p)
            "GET /api/user/supportList" -> store.user(token).let { store.supportList() }
            "POST /api/user/logout" -> store.logout(token)
            "GET /api/service/home" -> store.home(token, p)
            "POST /api/service/request" -> store.requestService(token, p, form.files("order_images"))
            "POST /api/service/validatePromoCode" -> store.validatePromoCode(token, p)
            "GET /api/service/promoCodes" -> store.promoCodes(token)
            "GET /api/service/onGoingOrders" -> store.onGoingOrders(token)
            "POST /api/service/cancel" -> store.cancelOrder(token, p)
            "GET /api/service/bookings" ->
                store.bookings(token, p["type"], p["skip"]?.toIntOrNull() ?: 0, p["take"]?.toIntOrNull() ?: 10)
            "POST /api/service/rate" -> store.rateOrder(token, p)
            "GET /api/service/transferCities" -> store.user(token).let { store.transferCities() }
            "GET /api/etokens/list" -> store.eTokens(token, p)
            "POST /api/etokens/buy" -> store.buyETokens(token, p["organisation_coupon_id"])
            "GET /api/etokens/paymentDetails" -> store.paymentDetails(token, p["category_brand_id"])
            "POST /api/etokens/confirmOrder" -> store.confirmETokenOrder(token, p)
            else -> fail("Not found", 404)
        }
        json(resp, 200, mapOf("statusCode" to 200, "msg" to "Success", "result" to result?.takeIf { it != Unit }))
    }

    /** The driver's side: POST /control/driver/<action>?order_id=N[&latitude&longitude]; GET /control/state. */
    private fun control(req: HttpServletRequest, resp: HttpServletResponse, path: String) {
        if (req.method == "GET" && path == "/control/state") return json(resp, 200, store.state())
        if (req.method != "POST" || !path.startsWith("/control/driver/")) fail("Not found", 404)
        val (order, type) = store.driverAction(path.removePrefix("/control/driver/"), Form(req).params)
        sockets.orderEvent(order, type)
        json(resp, 200, mapOf("statusCode" to 200, "msg" to type, "result" to order))
    }

    /** Each "lat,lng" point (separated by "|") snapped to itself; points that do not parse are left out. */
    private fun roadPoints(points: String?) = points.orEmpty().split('|').mapIndexedNotNull { i, point ->
        val ll = point.split(',').map { it.trim().toDoubleOrNull() }
        if (ll.size != 2 || ll[0] == null || ll[1] == null) null
        else mapOf("location" to mapOf("latitude" to ll[0], "longitude" to ll[1]), "originalIndex" to i)
    }

    private fun json(resp: HttpServletResponse, status: Int, body: Any?) =
        send(resp, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(resp: HttpServletResponse, status: Int, type: String, bytes: ByteArray) {
        resp.status = status
        resp.contentType = type
        resp.setContentLength(bytes.size)
        resp.outputStream.write(bytes)
    }
}
