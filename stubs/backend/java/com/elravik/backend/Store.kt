// Backend stand-in for the app's REST + socket.io server: the in-memory data (seeded from
// stubs/backend/seed.json) and the rules that read and change it.
@file:Suppress("PropertyName")

package com.elravik.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** An error reply: HTTP status = statusCode, body {statusCode, msg}. */
class ApiException(val status: Int, message: String) : Exception(message)

fun fail(msg: String, status: Int = 400): Nothing = throw ApiException(status, msg)

/** Order statuses, the same literals as the app's OrderStatus. */
object St {
    const val SEARCHING = "0"; const val CONFIRMED = "1"; const val REACHED = "2"; const val ONGOING = "3"
    const val COMPLETE = "4"; const val DRIVER_CANCELLED = "5"; const val CUSTOMER_CANCEL = "6"; const val SCHEDULED = "7"
    const val DRIVER_PENDING = "8"; const val DRIVER_APPROVED = "9"; const val ETOKEN_PENDING = "10"
    const val ETOKEN_CONFIRMED = "11"; const val ETOKEN_TIMEOUT = "12"
    val ACTIVE = setOf(CONFIRMED, REACHED, ONGOING)
    val WAITING = setOf(SEARCHING, SCHEDULED, DRIVER_PENDING, DRIVER_APPROVED)
    val PAST = setOf(COMPLETE, DRIVER_CANCELLED, CUSTOMER_CANCEL, ETOKEN_CONFIRMED, ETOKEN_TIMEOUT)
}

class Product(
    val category_brand_product_id: Int?, val name: String?, val min_quantity: Int?, val max_quantity: Int?,
    val price_per_quantity: Double?, val price_per_distance: Double?, val alpha_price: Double?,
    val seating_capacity: Int?, val max_luggage: Int?
)

class Brand(
    val category_id: Int?, val category_brand_id: Int?, val name: String?, var image_url: String?,
    val products: List<Product>?, val is_static: Int?, val title: String?, val description: String?,
    val total_charges: Double?, val price_per_hr: Double?, val alpha_price: Double?, val buraq_percentage: Double?
)

class Driver(
    val user_detail_id: Int?, val category_id: Int?, val name: String?, var rating_avg: Double?, var rating_count: Int?,
    val car_phone_number: String?, val vehicle_color: String?, var latitude: Double?, var longitude: Double?,
    var profile_pic_url: String?
)

class PromoCode(
    val coupon_id: Int, val code: String, val amount_value: String, val rides_value: String, val coupon_type: String,
    val expiry_days: String, val price: Int, val blocked: String, val created_at: String, val updated_at: String,
    val expires_at: String
)

class Offer(
    val organisation_coupon_id: Int?, val category_brand_id: Int?, val name: String?, val quantity: Int?,
    val price: String?, var image_url: String?
)

class Place(val title: String, val vicinity: String, val latitude: Double, val longitude: Double, val category: String?)

class Seed(
    val versioning: JsonElement?, val services: JsonArray, val support_services: JsonArray,
    val brands: List<Brand>, val promo_codes: List<PromoCode>, val etoken_offers: List<Offer>,
    val transfer_cities: JsonElement?, val drivers: List<Driver>, val places: List<Place>
)

class User(val user_id: Int, val phone_code: String, val phone_number: String) {
    var name = ""; var firstName = ""; var lastName = ""; var email = ""; var address = ""; var dob = ""
    var nationalId = ""; var termsAccepted = "0"; var profile_pic = ""; var notifications = "1"; var language_id = "1"
    var fcm_id = ""; var timezone = ""; var latitude = 0.0; var longitude = 0.0
}

class Session(val access_token: String, val user_id: Int, val otp: String) {
    var verified = false
}

class TokenHolding(
    val organisation_coupon_user_id: Int, val user_id: Int, val organisation_coupon_id: Int?, val category_brand_id: Int?,
    val name: String?, var quantity: Int, val image_url: String?, val created_at: String
)

class OrderDriver(
    val user_detail_id: Int?, val name: String?, var latitude: Double?, var longitude: Double?, val rating_avg: Double?,
    val rating_count: Int?, val profile_pic_url: String?, val car_phone_number: String?
)

class OrderBrand(
    val category_id: Int?, val category_brand_id: Int?, val brand_name: String?, val name: String?, var vehicle_color: String?
)

class OrderPayment(
    val payment_type: String, var final_charge: String, val product_quantity: String, val admin_charge: String,
    val product_alpha_charge: String, val order_time: String, val product_per_hr_charge: String,
    val order_waiting_time: String, val product_waiting_charge: String, val product_per_quantity_charge: String,
    val product_per_distance_charge: String, val order_distance: String, val product_per_weight_charge: String,
    val product_weight: String, val coupon_id: Int?, val discount: String, val organisation_coupon_user_id: Int?
)

class Order(val order_id: Long, val order_token: String, val customer_id: Int) {
    var order_status = St.SEARCHING; var category_id: Int? = null; var category_brand_id: Int? = null
    var category_brand_product_id: Int? = null; var booking_type = ""; var future = "0"; var my_turn = "0"
    var pickup_address = ""; var pickup_latitude = 0.0; var pickup_longitude = 0.0
    var dropoff_address = ""; var dropoff_latitude = 0.0; var dropoff_longitude = 0.0
    var order_timings = ""; var created_at = ""; var details = ""; var material_details = ""
    var ride_stops = listOf<Any>(); var order_images = listOf<String>(); var bearing = 0.0
    var numOfcars = 1; var passenger = mapOf<String, String>()
    var driver: OrderDriver? = null; var brand: OrderBrand? = null; var payment: OrderPayment? = null
    var cancel_reason: String? = null; var rating: Int? = null; var comment: String? = null
}

/** An uploaded or generated file served at /images/<name>. */
class Upload(val name: String, val contentType: String, val bytes: ByteArray)

class Store(seedFile: File, private val baseUrl: String) {
    private val seed: Seed = Gson().fromJson(seedFile.readText(), Seed::class.java)
    private val random = SecureRandom()
    private val users = ArrayList<User>()
    private val sessions = LinkedHashMap<String, Session>()
    private val orders = ArrayList<Order>()
    private val holdings = ArrayList<TokenHolding>()
    val images = java.util.concurrent.ConcurrentHashMap<String, Upload>()

    init {
        seed.brands.forEach { it.image_url = imageUrl("brand_${it.category_brand_id}.png") }
        seed.drivers.forEach { it.profile_pic_url = imageUrl("driver_${it.user_detail_id}.png") }
        seed.etoken_offers.forEach { o -> o.image_url = brand(o.category_brand_id)?.image_url }
    }

    /** An uploaded file, or the generated picture of a seeded brand or driver. */
    fun image(name: String): Upload? = images[name] ?: Regex("(brand|driver)_(\\d+)\\.png").matchEntire(name)?.let {
        Upload(name, "image/png", Images.avatar(it.groupValues[2].toInt()))
    }

    private fun imageUrl(name: String) = "$baseUrl/images/$name"

    // ---- sign-in and profile ----

    @Synchronized
    fun sendOtp(p: Map<String, String>): Map<String, Any?> {
        val code = p["phone_code"].orEmpty().trim()
        val number = p["phone_number"].orEmpty().filter { it.isDigit() }
        if (code.isEmpty() || number.length < 5) fail("Invalid phone number")
        val user = users.firstOrNull { it.phone_code == code && it.phone_number == number }
            ?: User(users.size + 1, code, number).also { users.add(it) }
        user.timezone = p["timezone"] ?: user.timezone
        p["latitude"]?.toDoubleOrNull()?.let { user.latitude = it }
        p["longitude"]?.toDoubleOrNull()?.let { user.longitude = it }
        val otp = (1000 + random.nextInt(9000)).toString()
        val session = Session(newToken(), user.user_id, otp)
        sessions[session.access_token] = session
        return mapOf("access_token" to session.access_token, "otp" to otp)
    }

    @Synchronized
    fun verifyOtp(token: String?, otp: String?): Map<String, Any?> {
        val session = sessions[token] ?: fail("Session expired", 401)
        if (otp.isNullOrBlank() || otp.trim() != session.otp) fail("Invalid code")
        session.verified = true
        return appDetail(userOf(session), session.access_token)
    }

    /** The signed-in user of a token; a missing, unknown, unverified or logged-out token fails with 401. */
    @Synchronized
    fun user(token: String?): User {
        val session = sessions[token]
        if (session == null || !session.verified) fail("Session expired", 401)
        return userOf(session)
    }

    private fun userOf(session: Session) = users.first { it.user_id == session.user_id }

    @Synchronized
    fun logout(token: String?) {
        user(token)
        sessions.remove(token)
    }

    fun appDetail(u: User, token: String?): Map<String, Any?> {
        val user = linkedMapOf<String, Any?>(
            "user_id" to u.user_id, "name" to u.name, "firstName" to u.firstName, "lastName" to u.lastName,
            "email" to u.email, "address" to u.address, "dob" to u.dob, "phone_code" to u.phone_code,
            "phone_number" to u.phone_number, "nationalId" to u.nationalId, "termsAccepted" to u.termsAccepted
        )
        val rated = orders.filter { it.customer_id == u.user_id && it.rating != null }
        return linkedMapOf(
            "user" to user, "ratings_avg" to (if (rated.isEmpty()) 0 else rated.sumOf { it.rating!! } / rated.size),
            "rating_count" to rated.size, "profile_pic" to u.profile_pic,
            "profile_pic_url" to if (u.profile_pic.isEmpty()) "" else imageUrl(u.profile_pic),
            "nationalId" to u.nationalId, "notifications" to u.notifications, "access_token" to token
        )
    }

    /** addName / updateProfile / acceptTermCondition: sets the fields that were sent. */
    @Synchronized
    fun setProfile(token: String?, p: Map<String, String>, pic: Upload?, needName: Boolean): Map<String, Any?> {
        val u = user(token)
        if (needName && p["name"].isNullOrBlank() && p["firstName"].isNullOrBlank()) fail("Name is required")
        p["firstName"]?.let { u.firstName = it.trim() }
        p["lastName"]?.let { u.lastName = it.trim() }
        p["name"]?.let { u.name = it.trim() }
        if (u.name.isEmpty() && u.firstName.isNotEmpty()) u.name = "${u.firstName} ${u.lastName}".trim()
        p["email"]?.let { u.email = it.trim() }
        p["address"]?.let { u.address = it }
        p["dob"]?.let { u.dob = it }
        p["nationalId"]?.let { u.nationalId = it.trim() }
        p["termsAccepted"]?.let { u.termsAccepted = it }
        if (pic != null && pic.bytes.isNotEmpty()) {
            val ext = pic.name.substringAfterLast('.', "jpg").lowercase(Locale.US)
            val name = "profile_${u.user_id}_${System.nanoTime()}.$ext"
            images[name] = Upload(name, pic.contentType, pic.bytes)
            u.profile_pic = name
        }
        return appDetail(u, token)
    }

    @Synchronized
    fun updateData(token: String?, p: Map<String, String>): Map<String, Any?> {
        val u = user(token)
        p["fcm_id"]?.let { u.fcm_id = it }
        p["timezone"]?.let { u.timezone = it }
        p["language_id"]?.let { u.language_id = it }
        p["latitude"]?.toDoubleOrNull()?.let { u.latitude = it }
        p["longitude"]?.toDoubleOrNull()?.let { u.longitude = it }
        return linkedMapOf("AppDetail" to appDetail(u, token), "services" to seed.services, "supports" to seed.support_services)
    }

    @Synchronized
    fun updateSettings(token: String?, p: Map<String, String>) {
        val u = user(token)
        p["language_id"]?.takeIf { it in setOf("1", "2", "3") }?.let { u.language_id = it }
        p["notifications"]?.takeIf { it == "0" || it == "1" }?.let { u.notifications = it }
    }

    fun supportList() = seed.support_services

    // ---- home, drivers, catalogue ----

    @Synchronized
    fun home(token: String?, p: Map<String, String>): Map<String, Any?> {
        val u = user(token)
        val categoryId = p["category_id"]?.toIntOrNull()
        val mine = orders.filter { it.customer_id == u.user_id }.sortedByDescending { it.order_id }
        return linkedMapOf(
            "categories" to seed.brands.filter { it.category_id == categoryId },
            "versioning" to seed.versioning,
            "drivers" to drivers(p["latitude"], p["longitude"], categoryId, p["distance"]),
            "currentOrders" to mine.filter { it.order_status in St.ACTIVE || it.order_status == St.SEARCHING },
            "lastCompletedOrders" to mine.filter { it.order_status == St.COMPLETE && it.rating == null }.take(1)
        )
    }

    /** Seeded drivers of the category (any when null/0) within distance metres of the point. */
    @Synchronized
    fun drivers(lat: String?, lng: String?, categoryId: Int?, distance: String?): List<Map<String, Any?>> {
        val la = lat?.toDoubleOrNull() ?: return emptyList()
        val lo = lng?.toDoubleOrNull() ?: return emptyList()
        val max = distance?.toDoubleOrNull() ?: 50000.0
        return seed.drivers
            .filter { categoryId == null || categoryId <= 0 || it.category_id == categoryId }
            .filter { metres(la, lo, it.latitude ?: 0.0, it.longitude ?: 0.0) <= max }
            .map { mapOf("user_detail_id" to it.user_detail_id, "category_id" to it.category_id, "latitude" to it.latitude, "longitude" to it.longitude) }
    }

    fun transferCities() = seed.transfer_cities

    fun places(q: String?): List<Map<String, Any?>> {
        val text = q?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (text.isEmpty()) return emptyList()
        return seed.places.filter { text in it.title.lowercase(Locale.ROOT) || text in it.vicinity.lowercase(Locale.ROOT) }
            .map {
                linkedMapOf(
                    "title" to it.title, "highlightedTitle" to it.title, "vicinity" to it.vicinity,
                    "highlightedVicinity" to it.vicinity, "position" to listOf(it.latitude, it.longitude),
                    "category" to (it.category ?: ""), "categoryTitle" to (it.category ?: ""), "resultType" to "place",
                    "type" to "urn:nlp-types:place", "href" to "$baseUrl/places/v1/places/${it.title.hashCode()}"
                )
            }
    }

    // ---- promo codes ----

    private fun promo(code: String?): PromoCode {
        val c = seed.promo_codes.firstOrNull { it.code.equals(code?.trim(), ignoreCase = true) && it.blocked != "1" }
            ?: fail("Invalid promo code")
        if (c.expires_at < now()) fail("Promo code expired")
        return c
    }

    private fun discounted(c: PromoCode, charge: Double): Double {
        val value = c.amount_value.toDoubleOrNull() ?: 0.0
        val off = if (c.coupon_type == "1") charge * value / 100 else value
        return (charge - off).coerceAtLeast(0.0)
    }

    @Synchronized
    fun validatePromoCode(token: String?, p: Map<String, String>): Map<String, Any?> {
        val u = user(token)
        val c = promo(p["code"])
        val charge = p["final_charge"]?.toDoubleOrNull() ?: fail("Invalid charge")
        return linkedMapOf(
            "code" to c.code, "final_charge" to money(discounted(c, charge)), "access_token" to token,
            "user_id" to "${u.user_id}", "user_detail_id" to "${u.user_id}", "user_type_id" to "1",
            "user_organisation_id" to "0", "app_language_id" to u.language_id, "created_at" to now(),
            "coupon_id" to "${c.coupon_id}", "coupon_value" to c.amount_value, "coupon_type" to c.coupon_type,
            "expires_at" to c.expires_at
        )
    }

    @Synchronized
    fun promoCodes(token: String?): Map<String, Any?> {
        user(token)
        return mapOf("coupons" to seed.promo_codes.filter { it.blocked != "1" && it.expires_at >= now() })
    }

    // ---- orders ----

    @Synchronized
    fun requestService(token: String?, p: Map<String, String>, images: List<Upload>): Order {
        val u = user(token)
        val brand = brand(p["category_brand_id"]?.toIntOrNull()) ?: fail("Unknown brand")
        val product = brand.products?.firstOrNull { it.category_brand_product_id == p["category_brand_product_id"]?.toIntOrNull() }
            ?: fail("Unknown product")
        val paymentType = p["payment_type"].orEmpty()
        if (paymentType !in setOf("Cash", "Card", "eToken")) fail("Choose a payment method")
        if (paymentType == "Card" && p["card_id"].isNullOrBlank()) fail("Choose a card")
        val qty = p["product_quantity"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val holding = if (paymentType == "eToken") holdings.firstOrNull {
            it.user_id == u.user_id && it.category_brand_id == brand.category_brand_id && it.quantity >= qty &&
                (p["organisation_coupon_user_id"]?.toIntOrNull()?.equals(it.organisation_coupon_user_id) ?: true)
        } ?: fail("Not enough e-tokens") else null
        val km = p["order_distance"]?.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        val perQty = product.price_per_quantity ?: 0.0
        val perKm = product.price_per_distance ?: 0.0
        val alpha = product.alpha_price ?: 0.0
        // A transfer may name its city price (city_detail_id); a static brand has one fixed price.
        val cityPrice = p["city_detail_id"]?.takeIf { p["booking_type"] == "Transfer" }?.toIntOrNull()?.let { id ->
            seed.transfer_cities?.asJsonArray?.flatMap { it.asJsonObject["city_details"].asJsonArray }?.map { it.asJsonObject }
                ?.firstOrNull { it["city_detail_id"].asInt == id && it["brand_id"].asInt == brand.category_brand_id }?.get("price")?.asDouble
        }
        val percent = brand.buraq_percentage ?: seed.services.map { it.asJsonObject }
            .firstOrNull { it["category_id"]?.asInt == brand.category_id }?.get("buraq_percentage")?.asDouble ?: 0.0
        val perHr = brand.price_per_hr ?: 0.0
        val cars = p["numOfcars"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // Priced as the app shows it: a city price times the cars; a fixed price as it is; a vehicle
        // by its hour rate over the distance (at least 5, else plus the percentage, rounded);
        // supplies by quantity and distance plus the percentage.
        val base = cityPrice?.times(cars) ?: if (brand.is_static == 1) brand.total_charges ?: 0.0
            else if (perHr > 0) perHr * km + (brand.alpha_price ?: 0.0) else perQty * qty + perKm * km + alpha
        val fixed = cityPrice != null || brand.is_static == 1
        val charge = when {
            fixed -> base
            perHr > 0 -> if (base < 5) 5.0 else Math.round(base * (1 + percent / 100)).toDouble()
            else -> base * (1 + percent / 100)
        }
        val admin = charge - base
        val coupon = p["coupon_id"]?.toIntOrNull()?.takeIf { it > 0 }?.let { id ->
            promo(seed.promo_codes.firstOrNull { it.coupon_id == id }?.code ?: fail("Invalid promo code"))
        }
        // A scheduled order adds the confirmation's fixed 5.00 after any discount.
        val scheduled = if (p["future"] == "1") 5.0 else 0.0
        val total = (coupon?.let { discounted(it, base + admin) } ?: (base + admin)) + scheduled
        val future = p["booking_type"] == "BookInAdvance" || p["booking_type"] == "Transfer"
        val order = Order((orders.maxOfOrNull { it.order_id } ?: 0L) + 1, newOrderToken(), u.user_id).apply {
            order_status = if (future) St.SCHEDULED else St.SEARCHING
            category_id = brand.category_id; category_brand_id = brand.category_brand_id
            category_brand_product_id = product.category_brand_product_id
            booking_type = p["booking_type"]?.takeIf { it == "BookInAdvance" || it == "Transfer" } ?: "Instant"
            this.future = if (future) "1" else "0"
            pickup_address = text(p["pickup_address"]); dropoff_address = text(p["dropoff_address"])
            pickup_latitude = p["pickup_latitude"]?.toDoubleOrNull() ?: 0.0
            pickup_longitude = p["pickup_longitude"]?.toDoubleOrNull() ?: 0.0
            dropoff_latitude = p["dropoff_latitude"]?.toDoubleOrNull() ?: 0.0
            dropoff_longitude = p["dropoff_longitude"]?.toDoubleOrNull() ?: 0.0
            order_timings = text(p["order_timings"]).ifEmpty { now() }
            created_at = now(); details = text(p["details"]); material_details = text(p["material_details"])
            ride_stops = p["stops"]?.let { JsonParser.parseString(it).asJsonArray.toList() } ?: listOf()
            numOfcars = cars
            passenger = listOf("customer_name", "customer_last_name", "customer_phone_code", "customer_phone_number",
                "customer_passport", "customer_email").associateWith { text(p[it]) }
            order_images = images.map { img ->
                val name = "order_${order_token}_${img.name.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
                this@Store.images[name] = Upload(name, img.contentType, img.bytes)
                name
            }
            this.brand = OrderBrand(category_id, category_brand_id, brand.name, product.name, null)
            // The invoice's Price line is admin + alpha + order_time × hour rate: a fixed or city
            // price goes in as the alpha charge with no hour rate, the scheduled 5.00 with the admin.
            payment = OrderPayment(
                paymentType, money(total), "$qty", money(admin + scheduled), money(if (fixed) base else alpha),
                text(p["order_time"]).ifEmpty { "0" }, money(if (fixed) 0.0 else perHr), "0", money(0.0), money(perQty),
                money(perKm), money(km), money(0.0),
                text(p["product_weight"]).ifEmpty { "0" }, coupon?.coupon_id, money(base + admin + scheduled - total),
                holding?.organisation_coupon_user_id
            )
        }
        orders.add(order)
        return order
    }

    private fun brand(id: Int?) = seed.brands.firstOrNull { it.category_brand_id == id }

    private fun text(v: String?) = if (v == null || v == "null") "" else v

    private fun own(token: String?, orderId: String?): Order {
        val u = user(token)
        return orders.firstOrNull { it.order_id == orderId?.toLongOrNull() && it.customer_id == u.user_id }
            ?: fail("Order not found")
    }

    @Synchronized
    fun order(id: String?): Order = orders.firstOrNull { it.order_id == id?.toLongOrNull() } ?: fail("Order not found", 404)

    @Synchronized
    fun orderByToken(token: String?, orderToken: String?): Order {
        val u = user(token)
        return orders.firstOrNull { it.order_token == orderToken && it.customer_id == u.user_id } ?: fail("Order not found")
    }

    @Synchronized
    fun onGoingOrders(token: String?): List<Order> {
        val u = user(token)
        return orders.filter { it.customer_id == u.user_id && it.order_status in St.ACTIVE }
    }

    @Synchronized
    fun cancelOrder(token: String?, p: Map<String, String>) {
        val order = own(token, p["order_id"])
        if (order.order_status !in St.WAITING + St.CONFIRMED + St.REACHED) fail("This order can no longer be cancelled")
        order.order_status = St.CUSTOMER_CANCEL
        order.cancel_reason = p["cancel_reason"].orEmpty()
    }

    @Synchronized
    fun bookings(token: String?, type: String?, skip: Int, take: Int): List<Order> {
        val u = user(token)
        val mine = orders.filter { it.customer_id == u.user_id }.sortedByDescending { it.order_id }
        val list = when (type) {
            "PAST" -> mine.filter { it.order_status in St.PAST }
            "UPCOMING" -> mine.filter { it.order_status !in St.PAST }
            "TRANSFER" -> mine.filter { it.booking_type == "Transfer" }
            else -> fail("Unknown booking type")
        }
        return list.drop(skip.coerceAtLeast(0)).take(take.coerceAtLeast(0))
    }

    @Synchronized
    fun rateOrder(token: String?, p: Map<String, String>) {
        val order = own(token, p["order_id"])
        val rating = p["rating"]?.toDoubleOrNull()?.toInt()?.takeIf { it in 1..5 } ?: fail("Choose a rating")
        if (order.order_status != St.COMPLETE && order.order_status != St.ETOKEN_CONFIRMED) fail("Order is not completed")
        if (order.rating != null) fail("Order already rated")
        order.rating = rating
        order.comment = p["comment"].orEmpty()
        seed.drivers.firstOrNull { it.user_detail_id == order.driver?.user_detail_id }?.let { d ->
            val count = (d.rating_count ?: 0) + 1
            d.rating_avg = ((d.rating_avg ?: 0.0) * (count - 1) + rating) / count
            d.rating_count = count
        }
    }

    // ---- e-tokens ----

    @Synchronized
    fun eTokens(token: String?, p: Map<String, String>): Map<String, Any?> {
        val u = user(token)
        val categoryId = p["category_id"]?.toIntOrNull()
        val brandId = p["category_brand_id"]?.toIntOrNull()
        val take = p["take"]?.toIntOrNull() ?: Int.MAX_VALUE
        val history = holdings.filter { it.user_id == u.user_id && (brandId == null || it.category_brand_id == brandId) }
        val offers = seed.etoken_offers.filter {
            (categoryId == null || brand(it.category_brand_id)?.category_id == categoryId) &&
                (brandId == null || it.category_brand_id == brandId)
        }
        return mapOf("history" to history.reversed().take(take), "brands" to offers.take(take))
    }

    @Synchronized
    fun buyETokens(token: String?, offerId: String?) {
        val u = user(token)
        val offer = seed.etoken_offers.firstOrNull { it.organisation_coupon_id == offerId?.toIntOrNull() } ?: fail("Unknown offer")
        holdings.add(
            TokenHolding(
                (holdings.maxOfOrNull { it.organisation_coupon_user_id } ?: 0) + 1, u.user_id, offer.organisation_coupon_id,
                offer.category_brand_id, offer.name, offer.quantity ?: 0, offer.image_url, now()
            )
        )
    }

    @Synchronized
    fun paymentDetails(token: String?, brandId: String?): Map<String, Any?> {
        val u = user(token)
        val brand = brand(brandId?.toIntOrNull()) ?: fail("Unknown brand")
        val sum = holdings.filter { it.user_id == u.user_id && it.category_brand_id == brand.category_brand_id }.sumOf { it.quantity }
        return mapOf(
            "etoken_sum" to sum,
            "brand" to mapOf("category_brand_detail_id" to brand.category_brand_id, "name" to brand.name,
                "image" to "brand_${brand.category_brand_id}.png", "image_url" to brand.image_url)
        )
    }

    @Synchronized
    fun confirmETokenOrder(token: String?, p: Map<String, String>) {
        val order = own(token, p["order_id"])
        if (order.order_status != St.ETOKEN_PENDING) fail("Order is not waiting for confirmation")
        when (p["status"]) {
            "1" -> {
                var left = order.payment?.product_quantity?.toIntOrNull() ?: 0
                holdings.filter { it.user_id == order.customer_id && it.category_brand_id == order.category_brand_id }
                    .sortedBy { if (it.organisation_coupon_user_id == order.payment?.organisation_coupon_user_id) 0 else 1 }
                    .forEach { val used = minOf(left, it.quantity); it.quantity -= used; left -= used }
                order.order_status = St.ETOKEN_CONFIRMED
            }
            "0" -> order.order_status = St.CUSTOMER_CANCEL
            else -> fail("Invalid status")
        }
    }

    // ---- the driver's side (control endpoints) ----

    /** Moves an order as its driver would; returns the order and the ORDER_EVENT type to send. */
    @Synchronized
    fun driverAction(action: String, p: Map<String, String>): Pair<Order, String> {
        val order = order(p["order_id"])
        val s = order.order_status
        fun need(ok: Boolean) { if (!ok) fail("Order status $s does not allow $action") }
        return order to when (action) {
            "accept" -> {
                need(s in St.WAITING)
                val d = seed.drivers.filter { p["driver_id"] == null || "${it.user_detail_id}" == p["driver_id"] }
                    .sortedWith(compareBy({ if (it.category_id == order.category_id) 0 else 1 },
                        { metres(it.latitude ?: 0.0, it.longitude ?: 0.0, target(order).first, target(order).second) }))
                    .firstOrNull() ?: fail("Unknown driver")
                order.driver = OrderDriver(d.user_detail_id, d.name, d.latitude, d.longitude, d.rating_avg, d.rating_count,
                    d.profile_pic_url, d.car_phone_number)
                order.brand?.vehicle_color = d.vehicle_color
                order.order_status = St.CONFIRMED; order.my_turn = "1"
                "SerAccept"
            }
            "reach" -> {
                need(s == St.CONFIRMED)
                moveDriver(order, target(order).first, target(order).second)
                order.order_status = St.REACHED
                "CurrentOrders"
            }
            "start" -> {
                need(s == St.CONFIRMED || s == St.REACHED)
                order.order_status = St.ONGOING
                "CurrentOrders"
            }
            "move" -> {
                need(s in St.ACTIVE)
                moveDriver(order, p["latitude"]?.toDoubleOrNull() ?: fail("latitude needed"),
                    p["longitude"]?.toDoubleOrNull() ?: fail("longitude needed"))
                p["my_turn"]?.let { order.my_turn = it }
                "CurrentOrders"
            }
            "complete" -> {
                need(s in St.ACTIVE)
                if (order.dropoff_latitude != 0.0) moveDriver(order, order.dropoff_latitude, order.dropoff_longitude)
                if (order.payment?.payment_type == "eToken") {
                    order.order_status = St.ETOKEN_PENDING
                    "CustConfirmPendingEtoken"
                } else {
                    order.order_status = St.COMPLETE
                    "SerComplete"
                }
            }
            "cancel" -> {
                need(s in St.WAITING || s in St.ACTIVE)
                order.order_status = St.DRIVER_CANCELLED
                St.DRIVER_CANCELLED
            }
            else -> fail("Unknown action", 404)
        }
    }

    /** Where the driver heads: the pickup before the service starts (when there is one), then the drop-off. */
    private fun target(o: Order) =
        if (o.order_status != St.ONGOING && o.pickup_latitude != 0.0) o.pickup_latitude to o.pickup_longitude
        else o.dropoff_latitude to o.dropoff_longitude

    private fun moveDriver(o: Order, lat: Double, lng: Double) {
        val d = o.driver ?: return
        val fromLat = Math.toRadians(d.latitude ?: lat); val toLat = Math.toRadians(lat)
        val dLng = Math.toRadians(lng - (d.longitude ?: lng))
        if (d.latitude != lat || d.longitude != lng) {
            o.bearing = (Math.toDegrees(atan2(sin(dLng) * cos(toLat), cos(fromLat) * sin(toLat) - sin(fromLat) * cos(toLat) * cos(dLng))) + 360) % 360
        }
        d.latitude = lat; d.longitude = lng
        seed.drivers.firstOrNull { it.user_detail_id == d.user_detail_id }?.let { it.latitude = lat; it.longitude = lng }
    }

    /** The user id behind a verified token (null otherwise). */
    @Synchronized
    fun userIdOf(token: String?): Int? = sessions[token]?.takeIf { it.verified }?.user_id

    @Synchronized
    fun state(): Map<String, Any?> = linkedMapOf(
        "users" to users, "sessions" to sessions.values, "orders" to orders, "etokens" to holdings,
        "otps" to sessions.values.associate { s -> users.first { it.user_id == s.user_id }.let { "${it.phone_code}-${it.phone_number}" } to s.otp }
    )

    // ---- helpers ----

    private fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun newOrderToken(): String {
        while (true) {
            val t = "OR" + (100000 + random.nextInt(900000))
            if (orders.none { it.order_token == t }) return t
        }
    }

    companion object {
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

        fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

        fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            return 6371000 * 2 * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
