/*
 * Tracks the driver of one order. The order arrives as JSON; the HERE map gets a driver pin, a
 * target pin and a car route, and the car and target markers on the Google map, when present, are
 * moved, rotated and framed. Socket CURRENT_ORDERS events for this order go to the presenter for
 * road snapping and come back through snappedPoints, which moves the pins, asks for a new route
 * and animates the car. While the screen is resumed, a Timer polls the order's status over the
 * socket every 20 s, and each incoming order event pushes that poll back 20 s.
 */
package com.elravik.customer.ui.menu.bookings.upcoming.track

import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.Image
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapObject
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.routing.RouteOptions
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.RouteWaypoint
import com.elravik.customer.R
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.models.PolylineModel
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.nearestroad.RoadItem
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.AlertDialogUtil
import com.elravik.utilities.AppSocket
import com.elravik.utilities.CategoryId
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.Events
import com.elravik.utilities.Logger
import com.elravik.utilities.OrderEventType
import com.elravik.utilities.OrderStatus
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.StatusCode
import com.elravik.utilities.Utils
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.PREF_MAP_VIEW
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlinx.android.synthetic.main.activity_track.*
import org.json.JSONObject
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class TrackActivity : AppCompatActivity(), OnMapReadyCallback, TrackContract.View {

    /**
     * Filled only by drawPolylineFromDriver: first the driver position, then the decoded points,
     * then the target.
     */
    private var list = arrayListOf<LatLng>() // decoded polyline points
    /**
     * Target of the route. For water tanker, gas and mineral water it is the dropoff. For tow and
     * freight it is the pickup while CONFIRMED and the dropoff otherwise, and snappedPoints
     * switches it to the dropoff once an update reports ONGOING.
     */
    private var destLatLong: LatLng? = null
    private var mMap: Map? = null
    /**
     * The one HERE route on the map; each new route request or result removes it first, so routes
     * never stack.
     */
    private var m_mapRoute: MapRoute? = null
    /**
     * HERE pins from showMarker in a fixed order: index 0 is the driver pin and index 1 the target
     * pin. snappedPoints moves them by these indices.
     */
    private var m_mapObjectList = ArrayList<MapObject>()

    private var destMarker: Marker? = null
    private var carMarker: Marker? = null
    private var googleMap: GoogleMap? = null
    private var line: Polyline? = null

    private var presenter: TrackPresenter = TrackPresenter()

    private var order: Order? = null
    private var confirmationDialog: AlertDialog? = null
    /**
     * Set under the lock in onPause and cleared in onResume. The timer, the socket callbacks and
     * event handling check it, so no polling or snapping request starts while paused.
     */
    private var isPaused = false
    /**
     * Driver position: from the order at start, then from each CURRENT_ORDERS event, then replaced
     * by the snapped road point.
     */
    private var sourceLatLong: LatLng? = null
    /**
     * True for tow and freight, whose target moves from pickup to dropoff during the order.
     */
    private var isHeavyLoadsVehicle = false
    private var mapType: Int? = null

    /**
     * Each encoded string handed to drawPolylineFromDriver is appended here, "" for a null model.
     */
    private var pathArray = arrayListOf<String>()
    /**
     * Replaced by a new Timer on every restart, because a cancelled one cannot be rescheduled.
     */
    private var checkIdleTimer: Timer = Timer()

    override fun apiFailure() {
        rootView.showSWWerror()
    }

    override fun handleApiError(code: Int?, error: String?) {
        // UNAUTHORIZED logs the user out; any other code shows the error text in a snackbar,
        // "null" when no text is given.
        when (code) {
            StatusCode.UNAUTHORIZED -> AppUtils.logout(this)
            else -> {
                rootView.showSnack(error.toString())
            }
        }
    }

    /**
     * Only the first route is drawn, in place of the one before. A null or empty result does nothing.
     */
    override fun polyLine(routeResults: List<RouteResult>) {

        if (routeResults != null && routeResults.size > 0) {

            //Pick the first route from the response...
            val route = routeResults[0].route
            if (route != null) {
                // Tracking updates keep producing results, so the old route goes before the new
                // one is added.
                m_mapRoute?.let { mMap?.removeMapObject(it) }
                m_mapRoute = MapRoute(routeResults[0].route)
                val startPoint = routeResults[0].route.start
                val destination = routeResults[0].route.destination

                Log.e("TESTD", "Length:" + routeResults[0].route.length)

                m_mapRoute!!.isManeuverNumberVisible = true

                // Pref value 1 is the normal scheme saved by tvMapNormal. Any other value, such as
                // 4 for satellite, draws the route white against hybrid imagery.
                if (SharedPrefs.with(this).getInt(PREF_MAP_VIEW, 1) == 1)
                    m_mapRoute!!.color = resources.getColor(R.color.blueC95)
                else
                    m_mapRoute!!.color = resources.getColor(R.color.white)

                mMap?.addMapObject(m_mapRoute!!)

                // Frames the camera on the route's bounding box; the !! throws if the route has
                // none.
                mMap?.zoomTo(routeResults[0].route.boundingBox!!, Map.Animation.BOW, -1f)
            }
        }
    }

    /**
     * Decodes the encoded polyline format. Each character minus 63 carries 5 data bits, and 0x20
     * flags that another chunk follows. A set low bit marks a negative value, whose other bits are
     * inverted. Each value is a delta from the previous point in units of 1e-5 degrees. "??" gives
     * (0, 0) and "A?" gives (0.00001, 0), since 'A' is 65 − 63 = 2, an even value halved to 1. The
     * string must hold whole lat/lng pairs; a trailing continuation chunk or a lone latitude reads
     * past the end and throws.
     */
    private fun decodePoly(encoded: String): java.util.ArrayList<LatLng> {
        val poly = java.util.ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].toInt() - 63
                // Each chunk adds its low 5 bits at the next 5-bit position, least significant
                // chunk first.
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // Undoes the sign folding: 2 becomes 1, and 3 becomes inv(1) = −2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // Running integer sums are scaled only here, so rounding never builds up across
            // deltas.
            val p = LatLng((lat.toDouble() / 1E5), (lng.toDouble() / 1E5))
            poly.add(p)
        }

        return poly
    }

    /**
     * Kept so that each new position can cancel the running move or turn before starting another.
     */
    var valueAnimatorMove: ValueAnimator? = null
    var valueAnimatorRotate: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track)
        presenter.attachView(this)

        mapType = SharedPrefs.with(this).getInt(PREF_MAP_VIEW, 1)
        // Only the stored values 1 and 4 select a button; any other value leaves both unselected.
        tvMapNormal.isSelected = (mapType == 1)
        tvSatellite.isSelected = (mapType == 4)

        // With no "order" extra Gson returns null, so order stays null, the driver falls back to
        // (0, 0) and no branch below sets destLatLong.
        order = Gson().fromJson(intent?.getStringExtra("order"), Order::class.java)
        // Missing driver coordinates become 0.0, so the first pin can sit at (0, 0) until a
        // tracking update arrives.
        sourceLatLong = LatLng(order?.driver?.latitude ?: 0.0, order?.driver?.longitude ?: 0.0)

        // Only these categories set destLatLong. For any other category it stays null, and showMarker
        // requests no route.
        when (order?.category_id) {
            CategoryId.WATER_TANKER, CategoryId.GAS, CategoryId.MINERAL_WATER
            -> {
                isHeavyLoadsVehicle = false

                destLatLong = LatLng(order?.dropoff_latitude ?: 0.0, order?.dropoff_longitude ?: 0.0)
            }

            CategoryId.TOW, CategoryId.FREIGHT, CategoryId.FREIGHT_2
            -> {
                isHeavyLoadsVehicle = true

                // Before pickup the target is the pickup point; any later status points at the
                // dropoff.
                destLatLong = if (order?.order_status == OrderStatus.CONFIRMED) {
                    LatLng(order?.pickup_latitude ?: 0.0, order?.pickup_longitude ?: 0.0)
                } else {
                    LatLng(order?.dropoff_latitude ?: 0.0, order?.dropoff_longitude ?: 0.0)
                }
            }
        }

        mapType = SharedPrefs.with(this).getInt(PREF_MAP_VIEW, 1)

        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // googleMap is set later in onMapReady; until then camera moves on it do nothing.
        mapFragment.getMapAsync(this)

        val hereMapFragment =
            supportFragmentManager.findFragmentById(R.id.mapfragment) as AndroidXMapFragment
        // Pins and the first route wait for the HERE engine. If initialisation fails, mMap stays
        // null and every mMap?. call does nothing.
        hereMapFragment.init(object : OnEngineInitListener {
            override fun onEngineInitializationCompleted(error: OnEngineInitListener.Error) {
                if (error == OnEngineInitListener.Error.NONE) {
                    mMap = hereMapFragment.map
                    showMarker(sourceLatLong, destLatLong)
                }
            }
        })

        // Runs before either map is ready, so here it only acts if the Google markers already
        // exist.
        reFocusMapCamera()
        setListeners()
    }

    /**
     * Saves 1 or 4, the values onCreate and polyLine read back. The switch recolours only the
     * Google line; a HERE route already drawn keeps its colour, and the next route takes the new
     * one.
     */
    private fun setListeners() {
        tvMapNormal.setOnClickListener {
            tvMapNormal.isSelected = true
            tvSatellite.isSelected = false
            line?.color = ContextCompat.getColor(this, R.color.text_dark)
            mMap?.mapScheme = Map.Scheme.NORMAL_DAY
            SharedPrefs.with(this@TrackActivity).save(PREF_MAP_VIEW, 1)
        }

        tvSatellite.setOnClickListener {
            tvMapNormal.isSelected = false
            tvSatellite.isSelected = true
            mMap?.mapScheme = Map.Scheme.HYBRID_DAY
            line?.color = ContextCompat.getColor(this, R.color.white)
            SharedPrefs.with(this@TrackActivity).save(PREF_MAP_VIEW, 4)
        }

        fabMyLocation.setOnClickListener {
            reFocusMapCamera()
        }

        tvBack.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * If the socket is already connected, polling starts at once; otherwise onSocketConnected
     * starts it when the link comes up. Listeners added here are removed in onPause.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
        if (AppSocket.get().isConnected)
            restartCheckIdleTimer(0)

        AppSocket.get().on(Events.ORDER_EVENT, orderEventListener)
        AppSocket.get().on(Socket.EVENT_CONNECT, onSocketConnected)
        AppSocket.get().on(Socket.EVENT_DISCONNECT, onSocketDisconnected)
    }

    override fun onPause() {
        super.onPause()
        // Under restartCheckIdleTimer's lock, so a timer task or socket event running now cannot
        // schedule a new timer after this cancel.
        synchronized(this) {
            isPaused = true
            checkIdleTimer.cancel()
        }

        AppSocket.get().off(Events.ORDER_EVENT, orderEventListener)
        AppSocket.get().off(Socket.EVENT_CONNECT, onSocketConnected)
        AppSocket.get().off(Socket.EVENT_DISCONNECT, onSocketDisconnected)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Only stores the map; no markers are created here.
        this.googleMap = googleMap
    }

    /**
     * Runs once the HERE engine is ready. It sets the Google marker icons by category, replaces
     * the two HERE pins and hands a driver-to-target route plan to the presenter.
     */
    private fun showMarker(sourceLatLong: LatLng?, destLatLong: LatLng?) {

        // Categories outside these six leave the car icon as it is.
        when (order?.category_id) {
            CategoryId.WATER_TANKER -> {
                carMarker?.setIcon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_truck_water_tank_m
                    )
                )
            }
            CategoryId.GAS -> {
                carMarker?.setIcon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_mini_truck_m_gas
                    )
                )
            }
            CategoryId.MINERAL_WATER -> {
                carMarker?.setIcon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_mini_truck_water_m
                    )
                )
            }

            CategoryId.TOW -> {
                carMarker?.setIcon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_mini_truck_m_tow
                    )
                )
            }

            CategoryId.FREIGHT -> {
                carMarker?.setIcon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_truck_m_freights
                    )
                )
            }

            CategoryId.FREIGHT_2 -> {
                carMarker?.setIcon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_truck_m_freights
                    )
                )
            }
        }

        carMarker?.isFlat = true
        carMarker?.setAnchor(0.5f, 0.5f)

        // The pickup icon is used only for tow and freight orders still CONFIRMED, matching
        // onCreate's choice of the pickup as target.
        if (!isHeavyLoadsVehicle || order?.order_status != OrderStatus.CONFIRMED)
            destMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_location_mrkr))
        else
            destMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup_location_mrkr))

        // Clearing first keeps exactly two pins in the list, driver at 0 and target at 1, which
        // snappedPoints relies on.
        if (m_mapObjectList.isNotEmpty()) {
            mMap?.removeMapObjects(m_mapObjectList)
            m_mapObjectList.clear()
        }
        var image = Image()
        // If the image fails to load, the trace is printed and the pin is added with an empty
        // Image.
        try {
            image.setImageResource(R.drawable.ic_pickup_location_mrkr)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val sourceMapMarker = MapMarker()
        sourceMapMarker.icon = image
        sourceMapMarker.coordinate =
            GeoCoordinate(sourceLatLong?.latitude ?: 0.0, sourceLatLong?.longitude ?: 0.0)
        mMap?.addMapObject(sourceMapMarker)
        m_mapObjectList.add(sourceMapMarker)


        image = Image()
        try {
            image.setImageResource(R.drawable.ic_drop_location_mrkr)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val destMapMarker = MapMarker()
        destMapMarker.icon = image
        destMapMarker.coordinate =
            GeoCoordinate(destLatLong?.latitude ?: 0.0, destLatLong?.longitude ?: 0.0)
        mMap?.addMapObject(destMapMarker)
        m_mapObjectList.add(destMapMarker)


        // A route is requested only with both ends known: car, no highways, shortest, a single
        // route. polyLine is the View callback that draws route results.
        if (sourceLatLong != null && destLatLong != null) {
            val routePlan = RoutePlan()

            val m_routeOption = RouteOptions()
            m_routeOption.transportMode = RouteOptions.TransportMode.CAR
            m_routeOption.setHighwaysAllowed(false)
            m_routeOption.routeType = RouteOptions.Type.SHORTEST
            m_routeOption.setRouteCount(1)
            routePlan.routeOptions = m_routeOption

            val startPoint =
                GeoCoordinate(sourceLatLong.latitude, sourceLatLong.longitude)

            val destination = GeoCoordinate(destLatLong.latitude, destLatLong.longitude)

            val startRouteWayPoint = RouteWaypoint(startPoint)
            val endRouteWayPoint = RouteWaypoint(destination)

            routePlan.addWaypoint(startRouteWayPoint)
            routePlan.addWaypoint(endRouteWayPoint)

            // Dropping the old route now keeps a stale line from showing while the new one is
            // computed.
            if (mMap != null && m_mapRoute != null) {
                mMap!!.removeMapObject(m_mapRoute!!)
                m_mapRoute = null
            }
            presenter.drawPolyLine(routePlan)
        }
    }

    private fun reFocusMapCamera() {
        // The markers exist only once a map has drawn them; LatLngBounds needs real positions.
        if (carMarker == null || destMarker == null) return
        val builder = LatLngBounds.Builder()
        val markers: MutableList<Marker?> = ArrayList()
        markers.add(carMarker)
        markers.add(destMarker)

        for (marker in markers)
            builder.include(marker?.position)

        val bounds = builder.build()

        // Fits both markers into a box as wide as the screen and 24 dp less tall, with a 56 dp
        // inner padding.
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(
            bounds,
            Utils.getScreenWidth(this),
            Utils.getScreenWidth(this) - Utils.dpToPx(24).toInt(),
            Utils.dpToPx(56).toInt()
        ))
    }

    /**
     * Slides the car marker from its current spot to latLng, linearly over 10 s. Cancelling the
     * running move first makes a new update start from wherever the marker is mid-way instead of
     * jumping. A null latLng means (0, 0), and with no car marker nothing happens.
     */
    fun animateMarker(latLng: LatLng?, bearing: Float?) {

        if (carMarker != null) {

            val startPosition = carMarker!!.position
            val finalPosition = LatLng(latLng?.latitude ?: 0.0, latLng?.longitude ?: 0.0)
            val startRotation = carMarker!!.rotation
            val latLngInterpolator =
                LatLngInterpolator.LinearFixed()

            valueAnimatorMove?.cancel()

            valueAnimatorMove = ValueAnimator.ofFloat(0f, 1f)
            valueAnimatorMove?.duration = 10000
            valueAnimatorMove?.interpolator = LinearInterpolator()
            // Each frame places the marker at the interpolated point; an exception is printed and
            // the later frames still run.
            valueAnimatorMove?.addUpdateListener { animation ->
                try {
                    val fraction = animation.animatedFraction
                    val newPosition =
                        latLngInterpolator.interpolate(fraction, startPosition, finalPosition)
                    carMarker?.position = newPosition
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            valueAnimatorMove?.start()
            // The turn runs alongside the move but lasts only 5 s, so the heading settles before
            // the car arrives.
            rotateMarker(latLng, bearing)
        }
    }

    /**
     * Turns the car marker from its current rotation to bearing over 5 s; a null bearing turns it
     * to 0.
     */
    private fun rotateMarker(latLng: LatLng?, bearing: Float?) {
        if (carMarker != null) {

            val startPosition = carMarker!!.position
            val finalPosition = LatLng(latLng?.latitude ?: 0.0, latLng?.longitude ?: 0.0)
            val latLngInterpolator =
                LatLngInterpolator.LinearFixed()

            valueAnimatorRotate?.cancel()

            val startRotation = carMarker?.rotation

            valueAnimatorRotate = ValueAnimator.ofFloat(0f, 1f)
            valueAnimatorRotate?.duration = 5000
            valueAnimatorRotate?.interpolator = LinearInterpolator()
            valueAnimatorRotate?.addUpdateListener { animator ->
                try {
                    val fraction = animator.animatedFraction
                    val newPosition =
                        latLngInterpolator.interpolate(fraction, startPosition, finalPosition)
                    carMarker?.apply {
                        // computeRotation takes the shorter way round, so 350 to 10 turns through
                        // 0 instead of back through 180.
                        carMarker?.rotation =
                            computeRotation(fraction, startRotation ?: 0f, bearing ?: 0f)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            valueAnimatorRotate?.start()
        }
    }

    /**
     * The first snapped road point becomes the car's position, on the Google car marker and the
     * HERE driver pin. A null or empty response changes nothing.
     */
    override fun snappedPoints(response: List<RoadItem>, trackingModel: TrackingModel?) {
        if (response != null && response.size > 0) {

            sourceLatLong = LatLng(
                response[0].location?.latitude ?: 0.0,
                response[0].location?.longitude ?: 0.0
            )
            (m_mapObjectList.getOrNull(0) as? MapMarker)?.coordinate = GeoCoordinate(sourceLatLong!!.latitude, sourceLatLong!!.longitude)

            // Tow and freight: once tracking reports ONGOING, the target switches from pickup to
            // dropoff on both maps.
            if (isHeavyLoadsVehicle) {
                if (trackingModel?.order_status == OrderStatus.ONGOING) {
                    destLatLong = LatLng(order?.dropoff_latitude ?: 0.0, order?.dropoff_longitude ?: 0.0)
                    destMarker?.position =
                        LatLng(destLatLong?.latitude ?: 0.0, destLatLong?.longitude ?: 0.0)
                    destMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_location_mrkr))
                    (m_mapObjectList.getOrNull(1) as? MapMarker)?.coordinate = GeoCoordinate(destLatLong!!.latitude, destLatLong!!.longitude)
                }
            }

            val routePlan = RoutePlan()

            val m_routeOption = RouteOptions()
            m_routeOption.transportMode = RouteOptions.TransportMode.CAR
            m_routeOption.setHighwaysAllowed(false)
            m_routeOption.routeType = RouteOptions.Type.SHORTEST
            m_routeOption.setRouteCount(1)
            routePlan.routeOptions = m_routeOption

            // The route starts at the raw tracked position from the event, not at the snapped
            // point; a null model gives (0, 0).
            val startPoint =
                GeoCoordinate(trackingModel?.latitude ?: 0.0, trackingModel?.longitude ?: 0.0)
            val startRouteWayPoint = RouteWaypoint(startPoint)
            val destination = GeoCoordinate(destLatLong?.latitude ?: 0.0, destLatLong?.longitude ?: 0.0)
            val endRouteWayPoint = RouteWaypoint(destination)

            routePlan.addWaypoint(startRouteWayPoint)
            routePlan.addWaypoint(endRouteWayPoint)

            // As in showMarker, the old route is removed before the new request.
            if (mMap != null && m_mapRoute != null) {
                mMap!!.removeMapObject(m_mapRoute!!)
                m_mapRoute = null
            }


            presenter.drawPolyLine(routePlan)



            sourceLatLong?.apply {
                // The car marker moves to the snapped point and turns to the event's bearing.
                animateMarker(this, trackingModel?.bearing?.toFloat())
            }

        }
    }

    /**
     * Replaces the list with driver position, decoded points and target, in that order.
     */
    private fun drawPolylineFromDriver(model: PolylineModel?) {
        line?.remove()
        val points = model?.points ?: ""
        pathArray.add(points)
        list = decodePoly(points)
        var size = list.size
        sourceLatLong?.let { list.add(0, it) }
        destLatLong?.let {
            // size is bumped for the prepended driver point, so the target lands at the end: 3
            // decoded points give the driver at 0, the points at 1 to 3 and the target at 4.
            size++
            list.add(size, it)
        }
    }

    /**
     * Interpolates an angle along the shorter arc. From 350 to 10 the difference −340 wraps to 20,
     * under 180, so the turn is +20; at fraction 0.5 the result is 360, which gives 0. From 10 to
     * 350 it is 340, over 180, so the turn is −20, and halfway also gives 0. Angles are expected
     * in [0, 360); there the +360 before each % keeps results non-negative.
     */
    private fun computeRotation(fraction: Float, start: Float, end: Float): Float {
        val normalizeEnd = end - start  // rotate start to 0
        val normalizedEndAbs = (normalizeEnd + 360) % 360
        val direction = (if (normalizedEndAbs > 180) -1 else 1).toFloat()
        // -1 = anticlockwise, 1 = clockwise
        val rotation: Float
        if (direction > 0) {
            rotation = normalizedEndAbs
        } else {
            rotation = normalizedEndAbs - 360
        }
        val result = fraction * rotation + start
        return (result + 360) % 360
    }

    private interface LatLngInterpolator {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

        /**
         * Latitude moves linearly; longitude moves along the shorter way round the globe.
         */
        class LinearFixed : LatLngInterpolator {
            override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                var lngDelta = b.longitude - a.longitude
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // From 170 to −170 the delta −340 becomes 20, so halfway is 180 rather than 0.
                    lngDelta -= Math.signum(lngDelta) * 360.0
                }
                val lng = lngDelta * fraction + a.longitude
                return LatLng(
                    lat,
                    lng
                )
            }
        }
    }

    override fun showLoader(isLoading: Boolean) {
    }

    /**
     * After each connect or reconnect it polls at once on the UI thread, unless paused.
     */
    private val onSocketConnected = Emitter.Listener {
        runOnUiThread {
            if (!isPaused)
                restartCheckIdleTimer(0)
        }
    }

    private val onSocketDisconnected = Emitter.Listener {
        // Polling stops while the socket is down; the next connect restarts it.
        checkIdleTimer.cancel()
    }

    /**
     * Runs on the socket's thread. The timer restart happens there, and parsing and UI work move
     * to the UI thread. Any order event delays the next status poll by 20 s, so polling fills gaps
     * between events.
     */
    private val orderEventListener = Emitter.Listener { args ->

        Logger.e("orderEventListener", args[0].toString())
        restartCheckIdleTimer(1000 * 20)

        runOnUiThread {
            try {
                // args[0] is parsed again in each branch that needs more than the type.
                val type = JSONObject(args[0].toString()).getString("type")

                when {
                    type == OrderEventType.SERVICE_COMPLETE -> {
                        val order = JSONObject(args[0].toString()).getJSONArray("order")
                            .get(0).toString()
                            .run { Gson().fromJson(this, Order::class.java) }

                        if (this@TrackActivity.order?.order_id == order?.order_id && !isPaused) {
                        }
                    }

                    type == OrderEventType.CUSTOMER_CONFIRMATION_PENDING_ETOKEN -> {
                        showOrderConfirmationAlert()
                    }

                    type == OrderEventType.CURRENT_ORDERS -> {
                        val model = Gson().fromJson(
                            args[0].toString(),
                            TrackingModel::class.java
                        )

                        // Only updates for this screen's order, and only while resumed, go to
                        // presenter.getRoadPoints with the Maps key.
                        if (model?.order_id == this@TrackActivity.order?.order_id) {
                            if (!isPaused) {
                                sourceLatLong = LatLng(
                                    model?.latitude ?: 0.0,
                                    model?.longitude ?: 0.0
                                )
                                presenter.getRoadPoints(model, getString(R.string.google_maps_key))
                            }

                        }
                    }

                    // Shows a toast but keeps the screen open; a later poll in checkOrderStatus
                    // closes it.
                    type == OrderStatus.DRIVER_CANCELLED -> {
                        Toast.makeText(
                            this,
                            getString(R.string.ongoing_request_cancelled_by_driver),
                            Toast.LENGTH_LONG
                        ).show()

                    }

                    else -> {
                        // Any other event type closes the screen.
                        finish()
                    }
                }
            } catch (ex: Exception) {
                throw ex
            }
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so a fresh one is created on every restart.
     * Each run reschedules itself 20 s later, so polling keeps going until onPause or a disconnect
     * cancels it. An interval of 0 polls immediately. Once paused, nothing is scheduled until
     * onResume restarts it.
     */
    @Synchronized
    fun restartCheckIdleTimer(checkIdleTimeInterval: Long) {
        checkIdleTimer.cancel()
        // The cancel comes before the paused check, so a restart while paused still stops a
        // running timer.
        if (isPaused) return
        checkIdleTimer = Timer()
        checkIdleTimer.schedule(object : TimerTask() {
            override fun run() {
                // When offline the poll is skipped but still rescheduled, so polling resumes by
                // itself once online.
                if (CheckNetworkConnection.isOnline(this@TrackActivity))
                    checkOrderStatus()
                restartCheckIdleTimer(1000 * 20)
            }
        }, checkIdleTimeInterval)
    }

    /**
     * Asks the server over the socket for this order's state, sending CUSTOMER_SINGLE_ORDER with
     * its order_token; the reply arrives in the Ack on the socket's thread.
     */
    private fun checkOrderStatus() {

        val request = JSONObject()
        request.put("type", OrderEventType.CUSTOMER_SINGLE_ORDER)
        request.put("access_token", ACCESS_TOKEN)
        request.put("order_token", order?.order_token)

        AppSocket.get().emit(Events.COMMON_EVENT, request, Ack {
            val response =
                Gson().fromJson<ApiResponse<Order>>(
                    it[0].toString(),
                    object : TypeToken<ApiResponse<Order>>() {}.type
                )
            // On success, driver cancellation closes the screen with a toast and other statuses
            // are only logged. On failure, only UNAUTHORIZED acts, by logging out; other failures
            // are dropped.
            if (response?.statusCode == SUCCESS_CODE) {
                val order = response.result
                val resultJson = JSONObject(it[0].toString()).getString("result")

                runOnUiThread {

                    when (order?.order_status) {
                        OrderStatus.SERVICE_COMPLETE -> {
                        }

                        OrderStatus.DRIVER_CANCELLED -> {
                            finish()

                            Toast.makeText(
                                this,
                                getString(R.string.ongoing_request_cancelled_by_driver),
                                Toast.LENGTH_LONG
                            ).show()

                        }


                        else -> {
                            Logger.e(
                                "CUSTOMER_SINGLE_ORDER",
                                "This status not handeled :" + order?.order_status
                            )
                        }
                    }
                }
            } else {
                when (response?.statusCode) {
                    StatusCode.UNAUTHORIZED -> AppUtils.logout(this)
                }
            }

        })

    }

    /**
     * Builds the dialog once and reuses it. If it already exists it is dismissed and shown again,
     * so a repeat event brings up the same dialog instead of a second one. Okay closes the screen;
     * Cancel does nothing.
     */
    fun showOrderConfirmationAlert() {
        if (confirmationDialog == null) {
            confirmationDialog = AlertDialogUtil.getInstance()
                .createOkCancelDialog(this,
                    R.string.order_confirmation,
                    R.string.order_confirmation_pending,
                    R.string.okay,
                    0,
                    false,
                    object : AlertDialogUtil.OnOkCancelDialogListener {
                        override fun onOkButtonClicked() {
                            finish()
                        }

                        override fun onCancelButtonClicked() {}
                    })
        } else confirmationDialog!!.dismiss()
        confirmationDialog?.show()
    }
}
