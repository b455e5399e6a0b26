/*
 * Shows the customer a live view of a delivery whose driver is on the way. The driver pin, the
 * destination pin, any stop pins and a driving route are drawn on the HERE map owned by
 * HomeActivity, and the panel shows driver, vehicle, price and status. The order starts as JSON in
 * the fragment arguments, and the presenter's ongoing-order request then refreshes it through
 * onApiSuccess. While the screen is resumed and the socket is connected, a timer asks the server
 * for the order state every 20 s, and socket order events come in through listener objects.
 * Tracking updates reach snappedPoints, which reroutes, slides the driver pin and turns the map.
 * Whichever way the screen leaves (invoice, services or view destruction), the route and pins are
 * taken off the shared map.
 */
package com.elravik.customer.ui.home.deliverystarts

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.Image
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapObject
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.routing.Route
import com.here.android.mpa.routing.RouteOptions
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.RouteWaypoint
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.invoice.InvoiceFragment
import com.elravik.customer.ui.home.services.ServicesFragment
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.nearestroad.RoadItem
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.AppSocket
import com.elravik.utilities.BaseFragment
import com.elravik.utilities.CategoryId
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.Events
import com.elravik.utilities.OrderEventType
import com.elravik.utilities.OrderStatus
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.StatusCode
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.PREF_MAP_VIEW
import com.elravik.utilities.setRoundProfileUrl
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class DeliveryStartsFragment : BaseFragment(), DeliveryStartsContract.View {

    /**
     * Attached to this view in onViewCreated, before the first request is made, and detached in
     * onDestroyView.
     */
    internal val presenter = DeliveryStartsPresenter()
    /**
     * Starts as the JSON from the "order" argument and is replaced by the first entry of each
     * non-empty onApiSuccess. The cancel sheets send its order_id and checkOrderStatus sends its
     * order_token.
     */
    internal var order: Order? = null
    /**
     * Belongs to HomeActivity, so every route and pin this screen adds must be removed again
     * before the screen goes away.
     */
    private var mMap: Map? = null
    /**
     * The route currently on the map, or null. polyLine always removes the previous route through
     * hidepoly before adding a new one.
     */
    private var m_mapRoute: MapRoute? = null
    /**
     * 1 selects the normal scheme and a blue route. Any other stored value (2 from the tab, 4 from
     * the button) selects the hybrid scheme and a white route.
     */
    private var mapType: Int? = null
    var destMarker: Marker? = null
    private var line: Polyline? = null
    /**
     * Driver position. It is set from the order in setupMap and moved to each first snapped point
     * in snappedPoints; reFocusMapCamera centres the map here.
     */
    internal var sourceLatLong: LatLng? = null
    /**
     * End of the route: the pickup or the drop-off, chosen in setupMap and switched to the
     * drop-off in snappedPoints once a heavy-load order is ONGOING.
     */
    private var destLatLong: LatLng? = null
    internal var isPaused = false
    /**
     * True for freight, tow and freight-2 orders, the only categories that route to a pickup
     * before the drop-off.
     */
    private var isHeavyLoadsVehicle = false
    private var pathArray = ArrayList<String>()
    private var list = ArrayList<LatLng>()
    /**
     * Replaced by a new Timer on every restart, because a cancelled java.util.Timer cannot
     * schedule tasks again.
     */
    private var checkIdleTimer = Timer()
    private var startRotation = 0.0f
    private var dialog: Dialog? = null
    /**
     * Holds whichever cancel sheet was opened last, so onDestroyView dismisses the one that is
     * actually on screen.
     */
    private var dialogBottom: Dialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_delivery_starts1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached before onGoingOrderApi is requested, so the reply has a view to
        // reach.
        presenter.attachView(this)
        requireView().findViewById<ImageView>(R.id.ivSupport)?.isEnabled = false
        presenter.onGoingOrderApi()
        // setupMap runs before setListeners. It reads the order and the stored scheme, and the
        // listeners then change the scheme.
        setupMap()
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false

        // With no connection yet, the first status check waits until onSocketConnected restarts
        // the timer.
        if (AppSocket.get().isConnected) {
            restartCheckIdleTimer(0)
        }

        // Each listener added here is removed again in onPause, so socket events only reach a
        // resumed screen.
        AppSocket.get().on(Events.ORDER_EVENT, orderEventListener)
        AppSocket.get().on(Socket.EVENT_CONNECT, onSocketConnected)
        AppSocket.get().on(Socket.EVENT_DISCONNECT, onSocketDisconnected)
    }

    override fun onPause() {
        super.onPause()
        // Under restartCheckIdleTimer's lock, so a timer task running now cannot schedule a new
        // timer after this cancel.
        synchronized(this) {
            isPaused = true
            checkIdleTimer.cancel()
        }

        AppSocket.get().off(Events.ORDER_EVENT, orderEventListener)
        AppSocket.get().off(Socket.EVENT_CONNECT, onSocketConnected)
        AppSocket.get().off(Socket.EVENT_DISCONNECT, onSocketDisconnected)
    }

    override fun onDestroyView() {
        dialog?.cancel()
        dialogBottom?.dismiss()
        // The route and pins on the shared map go with the view, however the screen is left; a
        // route that arrived after the screen cleared the map on its way out goes too.
        hidepoly()
        if (m_mapObjectList.isNotEmpty()) {
            mMap?.removeMapObjects(m_mapObjectList)
            m_mapObjectList.clear()
        }
        AppSocket.get().off(Events.ORDER_EVENT)
        AppSocket.get().off(Events.COMMON_EVENT)
        presenter.detachView()
        super.onDestroyView()
    }

    private fun setupMap() {
        // The map is the activity's map, so the scheme set here and the objects added later are
        // visible on it after this fragment is gone unless they are removed.
        mMap = (activity as HomeActivity).m_map
        fragmentManager?.findFragmentById(R.id.map)
        // Falls back to 1 (normal scheme) when nothing has been stored yet.
        mapType = SharedPrefs.with(activity).getInt(PREF_MAP_VIEW, 1)
        requireView().findViewById<TextView>(R.id.tvMapNormal).isSelected = (mapType == 1)
        requireView().findViewById<TextView>(R.id.tvSatellite).isSelected = (mapType == 2)

        mMap?.setMapScheme(if (mapType == 1) Map.Scheme.NORMAL_DAY else Map.Scheme.HYBRID_DAY)

        // A missing "order" argument makes Gson return null, and every coordinate below then falls
        // back to 0.0.
        order = Gson().fromJson(arguments?.getString("order"), Order::class.java)

        (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker).visibility = View.GONE
        sourceLatLong = LatLng(order?.driver?.latitude ?: 0.0, order?.driver?.longitude ?: 0.0)
        // Freight, tow and freight-2 orders go to the pickup while still CONFIRMED and to the
        // drop-off afterwards. Gas and water orders always go to the drop-off. Any other category
        // leaves destLatLong null, so showMarker draws no route.
        when (order?.category_id) {
            CategoryId.GAS, CategoryId.MINERAL_WATER, CategoryId.WATER_TANKER -> {
                isHeavyLoadsVehicle = false
                destLatLong = LatLng(order?.dropoff_latitude ?: 0.0, order?.dropoff_longitude ?: 0.0)
            }
            CategoryId.FREIGHT, CategoryId.TOW, CategoryId.FREIGHT_2 -> {
                isHeavyLoadsVehicle = true
                if (order?.order_status == OrderStatus.CONFIRMED) {
                    destLatLong = LatLng(order?.pickup_latitude ?: 0.0, order?.pickup_longitude ?: 0.0)
                } else {
                    destLatLong = LatLng(order?.dropoff_latitude ?: 0.0, order?.dropoff_longitude ?: 0.0)
                }
            }
        }

        // Cancelling is offered only while the order is not yet ONGOING.
        requireView().findViewById<TextView>(R.id.tvCancel).visibility = if (order?.order_status == OrderStatus.ONGOING) View.GONE else View.VISIBLE

        // Draws the pins and requests the first route, then centres the camera on the driver.
        showMarker(sourceLatLong, destLatLong)
        reFocusMapCamera()
    }

    private fun setListeners() {
        // The normal tab turns the route blue and the satellite tab turns it white, so the route
        // stays visible on imagery. Each tab saves its choice as 1 or 2.
        requireView().findViewById<TextView>(R.id.tvMapNormal).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tvMapNormal).isSelected = true
            requireView().findViewById<TextView>(R.id.tvSatellite).isSelected = false
            line?.color = activity?.let { ContextCompat.getColor(it, R.color.blueC95) } ?: Color.BLACK
            mMap?.setMapScheme(Map.Scheme.NORMAL_DAY)
            mapType = 1
            m_mapRoute?.color = resources.getColor(R.color.blueC95)
            SharedPrefs.with(activity).save(PREF_MAP_VIEW, 1)

        }

        requireView().findViewById<TextView>(R.id.tvSatellite).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tvMapNormal).isSelected = false
            requireView().findViewById<TextView>(R.id.tvSatellite).isSelected = true
            mMap?.setMapScheme(Map.Scheme.HYBRID_DAY)
            m_mapRoute?.color = resources.getColor(R.color.white)
            mapType = 2
            line?.color = activity?.let { ContextCompat.getColor(it, R.color.white) } ?: Color.WHITE
            SharedPrefs.with(activity).save(PREF_MAP_VIEW, 2)
        }

        requireView().findViewById<FloatingActionButton>(R.id.fabMyLocation).setOnClickListener {
            reFocusMapCamera()
        }

        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            showCancellationDialogWithFixReason()
        }

        requireView().findViewById<ImageView>(R.id.ivProfile).setOnClickListener {
            activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(Gravity.START)
        }

        requireView().findViewById<ImageView>(R.id.ivSupport).setOnClickListener {
            activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(Gravity.END)
        }

        // Toggles between 1 and 4 and swaps its icon. It does not recolour the route; polyLine
        // takes the colour from the saved value the next time a route is drawn.
        requireView().findViewById<FloatingActionButton>(R.id.fabSatellite).setOnClickListener {
            if (mapType != 1) {
                mapType = 1
                mMap?.setMapScheme(Map.Scheme.NORMAL_DAY)
                SharedPrefs.with(activity).save(PREF_MAP_VIEW, 1)
                requireView().findViewById<FloatingActionButton>(R.id.fabSatellite).setImageResource(R.drawable.ic_satellite)
            } else {
                mapType = 4
                mMap?.setMapScheme(Map.Scheme.HYBRID_DAY)
                SharedPrefs.with(activity).save(PREF_MAP_VIEW, 4)
                requireView().findViewById<FloatingActionButton>(R.id.fabSatellite).setImageResource(R.drawable.ic_satellite_blue)
            }
        }

        requireView().findViewById<ImageView>(R.id.tvCall).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", order?.driver?.car_phone_number.toString(), null))
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }

    // Restarts polling on the UI thread, and not once the fragment is paused.
    internal val onSocketConnected = SocketConnectedListener(this)

    /**
     * Stops polling while the socket is down; onSocketConnected starts it again.
     */
    internal val onSocketDisconnected = Emitter.Listener {
        checkIdleTimer.cancel()
    }

    /**
     * Order events go through OrderEventListener, which handles them on the UI thread: completion
     * opens the invoice, CURRENT_ORDERS updates the driver and status, a driver cancel goes home.
     */
    internal val orderEventListener = OrderEventListener(this)

    /**
     * Indexed by the truncated average rating minus one, so ic_1 is an average in [1, 2).
     */
    private val ratingDrawables = listOf(
        R.drawable.ic_1,
        R.drawable.ic_2,
        R.drawable.ic_3,
        R.drawable.ic_4,
        R.drawable.ic_5
    )

    override fun onApiSuccess(response: List<Order>?) {
        // An empty list means there is no ongoing order. The back stack is popped to "backstack"
        // inclusive, a fresh ServicesFragment with a new request model replaces this screen, and
        // the cancelled notice is shown.
        if (response.isNullOrEmpty()) {
            fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val fragment = ServicesFragment()
            (activity as HomeActivity).serviceRequestModel = ServiceRequestModel()
            (activity as HomeActivity).servicesFragment = fragment
            fragmentManager?.beginTransaction()?.add(R.id.container, fragment)?.addToBackStack("backstack")?.commit()
            Toast.makeText(activity, getString(R.string.order_cancelled), Toast.LENGTH_LONG).show()

        } else {

            requireView().findViewById<TextView>(R.id.tvDriverName)?.text = response?.get(0)?.driver?.name

            val ratingCount = response?.get(0)?.driver?.rating_count ?: 0

            // Ratings appear only when the driver has ratings and the average truncates to a
            // non-zero value. For example, 3.7 becomes 3 and shows ratingDrawables[2]; 7.2 becomes
            // 7 and is capped at 5.
            if (ratingCount > 0 && (response?.get(0)?.driver?.rating_avg?.toInt() ?: 0) != 0) {
                val truncatedRating = response?.get(0)?.driver?.rating_avg?.toInt() ?: 0
                val ratingIndex = if (truncatedRating <= 5) truncatedRating else 5
                requireView().findViewById<ImageView>(R.id.ivRating).setImageResource(ratingDrawables[ratingIndex - 1])
                requireView().findViewById<TextView>(R.id.tvRating).text = " \u00b7 ${response?.get(0)?.driver?.rating_count}"
            } else {
                requireView().findViewById<ImageView>(R.id.ivRating).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvRating).visibility = View.GONE
            }
            // From here on the field holds the server's order, so the status text below reflects
            // the fresh state rather than the arguments.
            order = response!![0]
            requireView().findViewById<ImageView>(R.id.ivDriverImage).setRoundProfileUrl(response?.get(0)?.driver?.profile_pic_url)
            requireView().findViewById<TextView>(R.id.tv_price).text = "${getFormattedPrice(response?.get(0)?.payment?.final_charge)} ${getString(R.string.currency)}"
            requireView().findViewById<TextView>(R.id.tv_vehicleType).text = String.format("%s (%s)", response?.get(0)?.brand?.brand_name, response?.get(0)?.brand?.name)

            // For transfer bookings, category_brand_id 2 or 4 replaces the brand name with a fixed
            // string resource while keeping the model name.
            if (response?.get(0)?.booking_type == ServiceRequestModel.TRANSFER_TYPE) {
                if (response?.get(0)?.category_brand_id == 2) {
                    requireView().findViewById<TextView>(R.id.tv_vehicleType).text = String.format("%s (%s)", getString(R.string.luxary_passat), response?.get(0)?.brand?.name)
                }
                if (response?.get(0)?.category_brand_id == 4) {
                    requireView().findViewById<TextView>(R.id.tv_vehicleType).text = String.format("%s (%s)", getString(R.string.luxary_mercedies), response?.get(0)?.brand?.name)
                }
            }

            requireView().findViewById<TextView>(R.id.tv_total_person).text = response?.get(0)?.brand?.name
            requireView().findViewById<TextView>(R.id.tvColor).text = response?.get(0)?.brand?.vehicle_color

            // CONFIRMED and REACHED each get their own text. ONGOING shows the on-the-way text
            // when my_turn is "1" and the nearby-order text otherwise. Any other status leaves the
            // text as it was.
            if (order?.order_status == OrderStatus.CONFIRMED) {
                requireView().findViewById<TextView>(R.id.tvDriverStatus).text = getString(R.string.driver_accepted_request)
            } else if (order?.order_status == OrderStatus.ONGOING) {
                if (order?.my_turn == "1") {
                    requireView().findViewById<TextView>(R.id.tvDriverStatus).text = getString(R.string.driver_is_on_the_way)
                } else {
                    requireView().findViewById<TextView>(R.id.tvDriverStatus).text = getString(R.string.driver_completing_nearby_order)
                }
            } else if (order?.order_status == OrderStatus.REACHED) {
                requireView().findViewById<TextView>(R.id.tvDriverStatus).text = getString(R.string.driver_reached)
            }
        }
    }

    private fun getFormattedPrice(price: String?): String {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so "12.5"
        // becomes "12.50".
        return String.format(Locale.US, "%.2f", price?.toDouble())
    }

    override fun showLoader(isLoading: Boolean) {

    }

    override fun onNetworkConnected() {

    }

    override fun onNetworkDisconnected() {

    }

    override fun apiFailure() {
        showSWWerror(requireView().findViewById(R.id.rootView))
    }

    /**
     * UNAUTHORIZED logs the user out. Any other code shows the error text in a snackbar on the
     * root view.
     */
    override fun handleApiError(code: Int?, error: String?) {
        if (code != StatusCode.UNAUTHORIZED) {
            showSnack(requireView().findViewById(R.id.rootView), error.toString())
        } else {
            AppUtils.logout(activity as Activity)
        }
    }

    override fun onCancelApiSuccess() {
        // A successful cancel clears the route and pins and returns to the services screen.
        openServiceFragment()
    }

    override fun polyLine(routeResults: List<RouteResult>) {
        // The current route is removed first, so when several route requests are in flight, the
        // one that answers last is what stays on screen. Only the first result is used; an empty
        // list or a null route leaves the map with no route.
        hidepoly()
        if (routeResults.isNotEmpty()) {
            val route = routeResults[0].route
            if (route != null) {
                m_mapRoute = MapRoute(route)
                val startPoint: GeoCoordinate = route.start
                val destination: GeoCoordinate = route.destination
                val duration = route.getTtaIncludingTraffic(Route.WHOLE_ROUTE)
                // The travel time including traffic is in seconds and divided by 60 as an integer,
                // so 150 s shows as 2 mins.
                val time = duration.getDuration() / 60
                requireView().findViewById<TextView>(R.id.tvTime).text = String.format("%s %s", time, getString(R.string.mins))
                m_mapRoute?.setManeuverNumberVisible(true)
                // The scheme is read back from preferences, so a route drawn after the user
                // switched schemes gets the matching colour.
                mapType = SharedPrefs.with(activity).getInt(PREF_MAP_VIEW, 1)
                if (mapType != 1) {
                    m_mapRoute!!.color = resources.getColor(R.color.white)
                } else {
                    m_mapRoute!!.color = resources.getColor(R.color.blueC95)
                }
                mMap?.addMapObject(m_mapRoute)
                val geoBox = route.boundingBox
                // Zooms so the whole route's bounding box is visible.
                mMap?.zoomTo(geoBox, Map.Animation.BOW, -1.0f)
            }
        }
    }

    private fun reFocusMapCamera() {
        // A null driver position centres the map on (0, 0).
        mMap?.setCenter(GeoCoordinate(sourceLatLong?.latitude ?: 0.0, sourceLatLong?.longitude ?: 0.0), Map.Animation.BOW)
    }

    /**
     * Removes and forgets the current route. With no route or no map it does nothing, so the
     * several exit paths can each call it safely.
     */
    fun hidepoly() {
        if (mMap != null && m_mapRoute != null) {
            mMap?.removeMapObject(m_mapRoute)
            m_mapRoute = null
        }
    }

    private fun decodePoly(encoded: String): ArrayList<LatLng> {
        val poly = ArrayList<LatLng>()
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
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlat = (if (result and 1 != 0) (result shr 1).inv() else result shr 1)
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = (if (result and 1 != 0) (result shr 1).inv() else result shr 1)
            lng += dlng

            val p = LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5)
            poly.add(p)
        }
        return poly
    }

    override fun snappedPoints(response: MutableList<RoadItem>?, trackingModel: TrackingModel?) {

        // Once a heavy-load order is ONGOING, the target moves from the pickup to the drop-off.
        // The destination marker already on the map is given the drop-off icon and moved in place.
        if (isHeavyLoadsVehicle && trackingModel?.order_status == OrderStatus.ONGOING) {
            destLatLong = LatLng(order?.dropoff_latitude ?: 0.0, order?.dropoff_longitude ?: 0.0)
            val mapImage = Image()
            try {
                mapImage.setImageResource(R.drawable.ic_drop_location_mrkr)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            destmapMarker.icon = mapImage
            destmapMarker.coordinate = GeoCoordinate(destLatLong?.latitude ?: 0.0, destLatLong?.longitude ?: 0.0)
        }

        // This route runs from the reported driver position straight to destLatLong. Ride stops are
        // not included, unlike the first route built in showMarker.
        if (mMap != null) {

            val myRoutePlan = RoutePlan()
            val routeOptions = RouteOptions()
            routeOptions.setTransportMode(RouteOptions.TransportMode.CAR)
            routeOptions.setHighwaysAllowed(false)
            routeOptions.setRouteType(RouteOptions.Type.SHORTEST)
            routeOptions.setRouteCount(1)

            myRoutePlan.routeOptions = routeOptions

            val driverWaypoint = RouteWaypoint(GeoCoordinate(trackingModel?.latitude ?: 0.0, trackingModel?.longitude ?: 0.0))
            val destinationWaypoint = RouteWaypoint(GeoCoordinate(destLatLong?.latitude ?: 0.0, destLatLong?.longitude ?: 0.0))

            myRoutePlan.addWaypoint(driverWaypoint)
            myRoutePlan.addWaypoint(destinationWaypoint)
            presenter.drawPolyLine(myRoutePlan)
        }

        // The driver pin slides to the first road-snapped point, which also becomes sourceLatLong,
        // so the camera recentres there. The tracking bearing turns the car marker and the map.
        if ((response?.size ?: 0) > 0) {
            sourceLatLong = LatLng(response?.get(0)?.location?.latitude ?: 0.0, response?.get(0)?.location?.longitude ?: 0.0)
            sourceLatLong?.let { animateMarker(it, trackingModel?.bearing?.toFloat()) }
        } else {
            // With no snapped points, the route built by showMarker is drawn again. routePlan is
            // set only when both endpoints were known in setupMap; otherwise no route is drawn.
            if (::routePlan.isInitialized) presenter.drawPolyLine(routePlan)
            // The pin is animated towards the unchanged position, which completes a move cut short
            // by an earlier animation. In this branch both the direct route and the stored plan
            // are requested, and polyLine keeps whichever answers last.
            sourceLatLong?.let { animateMarker(it, trackingModel?.bearing?.toFloat()) }
        }
    }

    /**
     * Single instances created with the fragment. showMarker adds them to the map once, and later
     * updates change their icon and coordinate in place.
     */
    val srcmapMarker = MapMarker()
    val destmapMarker = MapMarker()
    /**
     * Every pin added to the map, removed as a group when the screen leaves. The route is tracked
     * separately in m_mapRoute.
     */
    private var m_mapObjectList: ArrayList<MapObject> = ArrayList()

    private fun showMarker(sourceLatLong: LatLng?, destLatLong: LatLng?) {

        val mapImage = Image()
        var resourceId: Int? = null

        // The category picks the driver icon. Any other category leaves carMarker's icon unchanged
        // and gives the HERE pin the carpin image.
        when (order?.category_id) {
            CategoryId.GAS -> resourceId = R.drawable.ic_mini_truck_m_gas
            CategoryId.MINERAL_WATER -> resourceId = R.drawable.ic_mini_truck_water_m
            CategoryId.WATER_TANKER -> resourceId = R.drawable.ic_truck_water_tank_m
            CategoryId.FREIGHT, CategoryId.FREIGHT_2 -> resourceId = R.drawable.carpin
            CategoryId.TOW -> resourceId = R.drawable.ic_mini_truck_water_m
        }

        if (resourceId != null) {
            carMarker?.setIcon(BitmapDescriptorFactory.fromResource(resourceId))
        } else {
            resourceId = R.drawable.carpin
        }

        carMarker?.setFlat(true)
        carMarker?.setAnchor(0.5f, 0.5f)

        try {
            mapImage.setImageResource(resourceId)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        srcmapMarker.icon = mapImage
        srcmapMarker.coordinate = GeoCoordinate(sourceLatLong?.latitude ?: 0.0, sourceLatLong?.longitude ?: 0.0)
        mMap?.addMapObject(srcmapMarker)
        m_mapObjectList.add(srcmapMarker)

        // The drop-off pin is the default. A heavy-load order still CONFIRMED is heading to the
        // pickup, so it gets the pickup pin instead.
        var markerImg = R.drawable.ic_drop_location_mrkr
        if (isHeavyLoadsVehicle && order?.order_status == OrderStatus.CONFIRMED) {
            markerImg = R.drawable.ic_pickup_location_mrkr
        }

        val destMapImage = Image()
        try {
            destMapImage.setImageResource(markerImg)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        destmapMarker.icon = destMapImage
        destmapMarker.coordinate = GeoCoordinate(destLatLong?.latitude ?: 0.0, destLatLong?.longitude ?: 0.0)

        // Only a list of exactly one or two stops adds stop pins (and, below, waypoints). A null
        // list, an empty one or one with three or more stops adds none.
        var stops = order?.ride_stops
        if (stops != null && stops.size == 1) {

            val dropMapImage = Image()
            dropMapImage.setImageResource(R.drawable.ic_drop_location_mrkr)
            val dropMapMarker = MapMarker()
            dropMapMarker.icon = dropMapImage
            dropMapMarker.coordinate = GeoCoordinate(stops[0].latitude ?: 0.0, stops[0].longitude ?: 0.0)
            mMap?.addMapObject(dropMapMarker)
            m_mapObjectList.add(dropMapMarker)

        } else if (stops != null && stops.size == 2) {

            val dropMapImage = Image()
            dropMapImage.setImageResource(R.drawable.ic_drop_location_mrkr)
            val dropMapMarker = MapMarker()
            dropMapMarker.icon = dropMapImage
            dropMapMarker.coordinate = GeoCoordinate(stops[0].latitude ?: 0.0, stops[0].longitude ?: 0.0)
            mMap?.addMapObject(dropMapMarker)
            m_mapObjectList.add(dropMapMarker)

            val dropMapImage1 = Image()
            dropMapImage1.setImageResource(R.drawable.ic_drop_location_mrkr)
            val dropMapMarker1 = MapMarker()
            dropMapMarker1.icon = dropMapImage1
            dropMapMarker1.coordinate = GeoCoordinate(stops[1].latitude ?: 0.0, stops[1].longitude ?: 0.0)
            mMap?.addMapObject(dropMapMarker1)
            m_mapObjectList.add(dropMapMarker1)

        }

        mMap?.addMapObject(destmapMarker)
        m_mapObjectList.add(destmapMarker)

        // The fields are read instead of the parameters. routePlan is assigned only when both
        // points are known, and snappedPoints reuses it later. Waypoints run driver, stops in list
        // order, then destination, so two stops give a four-waypoint plan.
        val source = this.sourceLatLong
        val dest = this.destLatLong
        if (source != null && dest != null) {
            routePlan = RoutePlan()
            val routeOptions = RouteOptions()
            routeOptions.setTransportMode(RouteOptions.TransportMode.CAR)
            routeOptions.setHighwaysAllowed(false)
            routeOptions.setRouteType(RouteOptions.Type.SHORTEST)
            routeOptions.setRouteCount(1)
            routePlan.setRouteOptions(routeOptions)

            val driverWaypoint = RouteWaypoint(GeoCoordinate(source.latitude, source.longitude))
            val destinationWaypoint = RouteWaypoint(GeoCoordinate(dest.latitude, dest.longitude))
            routePlan.addWaypoint(driverWaypoint)
            if (stops != null && stops.size == 1) {
                routePlan.addWaypoint(RouteWaypoint(GeoCoordinate(stops[0].latitude ?: 0.0, stops[0].longitude ?: 0.0)))
            } else if (stops != null && stops.size == 2) {
                routePlan.addWaypoint(RouteWaypoint(GeoCoordinate(stops[0].latitude ?: 0.0, stops[0].longitude ?: 0.0)))
                routePlan.addWaypoint(RouteWaypoint(GeoCoordinate(stops[1].latitude ?: 0.0, stops[1].longitude ?: 0.0)))
            }
            routePlan.addWaypoint(destinationWaypoint)
            presenter.drawPolyLine(routePlan)
        }
    }

    /**
     * Kept so each new move cancels the previous one instead of two animations setting the pin at
     * once.
     */
    var valueAnimatorMove: ValueAnimator? = null
    lateinit var routePlan: RoutePlan

    /**
     * Slides the pin linearly over 10 s from wherever it is now to latLng, with null falling back
     * to (0, 0). It then starts the turn towards bearing.
     */
    fun animateMarker(latLng: LatLng?, bearing: Float?) {

        val startPosition = srcmapMarker.coordinate
        val endPosition = LatLng(latLng?.latitude ?: 0.0, latLng?.longitude ?: 0.0)
        val startRotation = srcmapMarker.anchorPoint.x
        val latLngInterpolator: LatLngInterpolator = LatLngInterpolator.LinearFixed()

        valueAnimatorMove?.cancel()
        valueAnimatorMove = ValueAnimator.ofFloat(0.0f, 1.0f)
        valueAnimatorMove?.duration = 10000
        valueAnimatorMove?.interpolator = LinearInterpolator()

        valueAnimatorMove?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {

                try {
                    val v = valueAnimator.animatedFraction
                    val newPosition = latLngInterpolator.interpolate(v, LatLng(startPosition.latitude, startPosition.longitude), endPosition)
                    if (valueAnimator.currentPlayTime > 9900) {
                        // Near the end, snap the marker to the start of the current route, or to the
                        // target when no route is shown.
                        srcmapMarker.coordinate = GeoCoordinate(m_mapRoute?.route?.start?.latitude ?: endPosition.latitude, m_mapRoute?.route?.start?.longitude ?: endPosition.longitude)
                    } else {
                        srcmapMarker.coordinate = GeoCoordinate(newPosition.latitude, newPosition.longitude)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })
        valueAnimatorMove?.start()
        rotateMarker(latLng, bearing)
    }

    /**
     * Kept so each new turn cancels the running one.
     */
    var valueAnimatorRotate: ValueAnimator? = null
    var rt = 90.0f

    /**
     * Turns the car marker and the map towards the given bearing.
     */
    private fun rotateMarker(latLng: LatLng?, bearing: Float?) {

        val startPosition = LatLng(latLng?.latitude ?: 0.0, latLng?.longitude ?: 0.0)
        val latLngInterpolator: LatLngInterpolator = LatLngInterpolator.LinearFixed()
        valueAnimatorRotate?.cancel()
        // The turn starts from the heading the map shows now.
        val startRotation = mMap?.orientation ?: 0.0f
        // Runs for 5 s. Each frame takes the heading from computeRotation, applies it to carMarker
        // and to the map orientation, and recentres on sourceLatLong, so the camera stays on the
        // driver while the view turns. A null bearing turns towards 0.
        valueAnimatorRotate = ValueAnimator.ofFloat(0.0f, 1.0f)
        valueAnimatorRotate?.duration = 5000
        valueAnimatorRotate?.interpolator = LinearInterpolator()
        valueAnimatorRotate?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(value: ValueAnimator) {

                try {
                    val v = value.animatedFraction
                    carMarker?.setRotation(computeRotation(v, startRotation, bearing ?: 0.0f))
                    Log.e("TESTT", "Orientation: ${mMap?.orientation})")
                    mMap?.setOrientation(computeRotation(v, startRotation, bearing ?: 0.0f))
                    reFocusMapCamera()

                    val transformCenter = PointF(
                        mMap?.getTransformCenter()?.x ?: 0.0f,
                        mMap?.getTransformCenter()?.y ?: 0.0f
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })
        rt += 90.0f
        valueAnimatorRotate?.start()
        // The tilt is applied once when the turn starts, not per frame.
        mMap?.tilt = 10.0F
    }

    private fun animateMarker(marker: Marker?, toPosition: LatLng, hideMarker: Boolean) {
    }

    /**
     * Returns the heading at the given fraction of a turn from start to end, taking the shorter
     * direction, in [0, 360) for inputs in that range. For example, start 350 and end 10 give
     * normalizeEnd -340, which becomes 20 (clockwise), and fraction 1 gives 370 % 360 = 10. Start
     * 10 and end 350 give 340, over 180, so the turn is -20, and fraction 0.5 gives 0. A
     * difference of exactly 180 turns clockwise.
     */
    private fun computeRotation(fraction: Float, start: Float, end: Float): Float {
        val normalizeEnd = end - start // rotate start to 0
        val normalizedEndAbs = (normalizeEnd + 360) % 360
        val direction = (if (normalizedEndAbs > 180) -1 else 1).toFloat() // -1 = anticlockwise, 1 = clockwise
        val rotation: Float
        if (direction > 0) {
            rotation = normalizedEndAbs
        } else {
            rotation = normalizedEndAbs - 360
        }
        val result = fraction * rotation + start
        return (result + 360) % 360
    }

    /**
     * Blends two coordinates linearly: fraction 0 gives a and 1 gives b. animateMarker uses it to
     * place the pin on each frame.
     */
    private interface LatLngInterpolator {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

        class LinearFixed : LatLngInterpolator {
            override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                // For example, a.longitude 179 and b.longitude -179 give a delta of -358, which
                // becomes 2, so halfway lies at 180 rather than at 0.
                var lngDelta = b.longitude - a.longitude
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360.0
                }
                val lng = lngDelta * fraction + a.longitude
                return LatLng(lat, lng)
            }
        }
    }

    /**
     * A Google Maps marker that showMarker and rotateMarker style and turn. Each use goes through
     * ?., so while it is null those steps are skipped.
     */
    var carMarker: Marker? = null

    private fun rotateMarker(marker: Marker, toRotation: Float, st: Float) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val startRotation = marker.rotation
        val duration: Long = 1555

        val interpolator = LinearInterpolator()

        handler.post(object : Runnable {
            override fun run() {
                val elapsed = android.os.SystemClock.uptimeMillis() - start
                val t = interpolator.getInterpolation(elapsed.toFloat() / duration)

                val rot = t * toRotation + (1 - t) * startRotation

                marker.rotation = if ((-rot > 180)) (rot / 2) else rot
                st?.let {
                    this@DeliveryStartsFragment.startRotation = if ((-rot > 180)) (rot / 2) else rot
                }
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16)
                }
            }
        })
    }

    private fun showCancellationDialog() {
        dialog = activity?.let { BottomSheetDialog(it, R.style.Dialog) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.setContentView(R.layout.dialog_cancel_reason)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val etMessage = dialog?.findViewById<EditText>(R.id.etMessage) as EditText
        val tvOk = dialog?.findViewById<TextView>(R.id.tvSkip) as TextView
        tvOk.setOnClickListener {
            if (etMessage.text.toString().trim().isNotEmpty()) {
                val cancelOrderParams = HashMap<String, String>()
                cancelOrderParams["order_id"] = order?.order_id.toString()
                cancelOrderParams["cancel_reason"] = etMessage.text.toString().trim()
                if (CheckNetworkConnection.isOnline(activity)) {
                    presenter.requestCancelApiCall(cancelOrderParams)
                    dialog?.dismiss()
                } else {
                    CheckNetworkConnection.showNetworkError(requireView().findViewById(R.id.rootView))
                }
            } else {
                if (activity != null) {
                    Toast.makeText(activity!!, getString(R.string.cancellation_reason_validation_text), Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog?.show()

        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Opened from the cancel button. It offers fixed reasons; "other" leads on to a free-text
     * sheet, and any other reason is sent straight away.
     */
    private fun showCancellationDialogWithFixReason() {
        dialogBottom = activity?.let { BottomSheetDialog(it, R.style.Dialog) }
        dialogBottom?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBottom?.setCancelable(true)
        dialogBottom?.setCanceledOnTouchOutside(true)
        dialogBottom?.setContentView(R.layout.cancel_option_layout)
        val tvSend = dialogBottom?.findViewById<TextView>(R.id.tvSkip) as TextView
        val tvCancel = dialogBottom?.findViewById<TextView>(R.id.textView10) as TextView
        val checkboxDriverLate = dialogBottom?.findViewById<CheckBox>(R.id.checkboxDriverLate) as CheckBox
        val checkboxChangePlan = dialogBottom?.findViewById<CheckBox>(R.id.checkboxChangePlan) as CheckBox
        val checkboxE_TimeLong = dialogBottom?.findViewById<CheckBox>(R.id.checkboxE_TimeLong) as CheckBox
        val checkboxOther = dialogBottom?.findViewById<CheckBox>(R.id.checkboxOther) as CheckBox

        // Only one reason can be checked at a time; its text becomes the cancel reason.
        var cancelReason: String? = null
        // Each listener first unchecks the other boxes, whose own listeners set cancelReason to
        // null, and only then stores its own text. The checked box's text is therefore the last
        // write. Unchecking the current box leaves no reason.
        checkboxDriverLate.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkboxChangePlan.isChecked = false
                checkboxE_TimeLong.isChecked = false
                checkboxOther.isChecked = false
                cancelReason = checkboxDriverLate.text.toString()
            } else {
                cancelReason = null
            }
        }
        checkboxChangePlan.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkboxDriverLate.isChecked = false
                checkboxE_TimeLong.isChecked = false
                checkboxOther.isChecked = false
                cancelReason = checkboxChangePlan.text.toString()
            } else {
                cancelReason = null
            }
        }
        checkboxE_TimeLong.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkboxChangePlan.isChecked = false
                checkboxDriverLate.isChecked = false
                checkboxOther.isChecked = false
                cancelReason = checkboxE_TimeLong.text.toString()
            } else {
                cancelReason = null
            }
        }
        checkboxOther.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkboxChangePlan.isChecked = false
                checkboxDriverLate.isChecked = false
                checkboxE_TimeLong.isChecked = false
                cancelReason = checkboxOther.text.toString()
            } else {
                cancelReason = null
            }
        }

        // "Other" starts checked, which fires its listener and sets a non-empty reason.
        checkboxOther.isChecked = true
        // With no box checked, a toast asks for a reason. "Other" swaps to the free-text sheet.
        // Any other box sends its text as the reason. When offline, the sheet stays open and a
        // network error is shown.
        tvSend.setOnClickListener {
            if (cancelReason.isNullOrEmpty()) {
                if (activity != null) {
                    Toast.makeText(activity!!, getString(R.string.cancellation_reason_validation_text), Toast.LENGTH_SHORT).show()
                }
            } else if (checkboxOther.isChecked) {
                dialogBottom?.dismiss()
                showCancellationDialogWithFixReasonNext()
            } else {
                val cancelOrderParams = HashMap<String, String>()
                cancelOrderParams["order_id"] = order?.order_id.toString()
                cancelOrderParams["cancel_reason"] = cancelReason ?: ""
                if (CheckNetworkConnection.isOnline(activity)) {
                    presenter.requestCancelApiCall(cancelOrderParams)
                    dialogBottom?.dismiss()
                } else {
                    CheckNetworkConnection.showNetworkError(requireView().findViewById(R.id.rootView))
                }
            }
        }

        tvCancel.setOnClickListener {
            dialogBottom?.dismiss()
        }

        dialogBottom?.show()
        dialogBottom?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun showCancellationDialogWithFixReasonNext() {
        // Reuses dialogBottom for the free-text sheet, so onDestroyView dismisses this one.
        dialogBottom = activity?.let { BottomSheetDialog(it, R.style.Dialog) }
        dialogBottom?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBottom?.setCancelable(true)
        dialogBottom?.setCanceledOnTouchOutside(true)
        dialogBottom?.setContentView(R.layout.dialog_cancel_with_fix_reason)
        val etMessage = dialogBottom?.findViewById<EditText>(R.id.etMessage) as EditText
        val tvOk = dialogBottom?.findViewById<TextView>(R.id.tvSkip) as TextView
        val tvCancel = dialogBottom?.findViewById<TextView>(R.id.textView10) as TextView

        tvOk.setOnClickListener {
            // Blank or whitespace-only text is refused with a toast; otherwise the trimmed text is
            // sent as the reason, with the same offline handling as the fixed reasons.
            if (etMessage.text.toString().trim().isNotEmpty()) {
                val cancelOrderParams = HashMap<String, String>()
                cancelOrderParams["order_id"] = order?.order_id.toString()
                cancelOrderParams["cancel_reason"] = etMessage.text.toString().trim()
                if (CheckNetworkConnection.isOnline(activity)) {
                    presenter.requestCancelApiCall(cancelOrderParams)
                    dialogBottom?.dismiss()
                } else {
                    CheckNetworkConnection.showNetworkError(requireView().findViewById(R.id.rootView))
                }
            } else {
                if (activity != null) {
                    Toast.makeText(activity!!, getString(R.string.cancellation_reason_validation_text), Toast.LENGTH_SHORT).show()
                }
            }
        }

        tvCancel.setOnClickListener {
            dialogBottom?.dismiss()
        }

        dialogBottom?.show()
        dialogBottom?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The first check runs after the given delay in ms. Each run then schedules the next one 20 s
     * later, so the chain continues until the timer is cancelled in onPause or on socket
     * disconnect. Once paused, nothing is scheduled until onResume restarts it.
     */
    @Synchronized
    internal fun restartCheckIdleTimer(checkIdleTimeInterval: Long) {
        // Cancelling first keeps at most one chain running. When this is called from inside the
        // running task, that task still finishes before the new Timer takes over.
        checkIdleTimer.cancel()
        if (isPaused) return

        checkIdleTimer = Timer()

        // Runs on the Timer's own thread. An offline tick skips the request but still schedules
        // the next one, so polling carries on once the network returns.
        checkIdleTimer.schedule(object : TimerTask() {
            override fun run() {
                if (CheckNetworkConnection.isOnline(activity)) {
                    checkOrderStatus()
                }
                restartCheckIdleTimer(20000)
            }
        }, checkIdleTimeInterval)
    }

    /**
     * Asks the server over the socket for this order's state; CheckOrderStatusAck applies the
     * reply (invoice, status text, or home when cancelled).
     */
    private fun checkOrderStatus() {
        val data = JSONObject()

        data.put("type", OrderEventType.CUSTOMER_SINGLE_ORDER)
        data.put("access_token", ACCESS_TOKEN)
        // With a null order, put with a null value removes "order_token", so the request goes out
        // without it.
        data.put("order_token", order?.order_token)

        AppSocket.get().emit(Events.COMMON_EVENT, data, CheckOrderStatusAck(this))
    }

    internal fun openInvoiceFragment(orderJson: String?) {
        // The route and pins are cleared from the shared map first, because the map stays on
        // screen after this fragment leaves.
        hidepoly()
        if (m_mapObjectList.isNotEmpty()) {
            mMap?.removeMapObjects(m_mapObjectList)
            m_mapObjectList.clear()
        }
        val fragment = InvoiceFragment()
        val bundle = Bundle()
        // The order JSON is passed on under the same "order" key that setupMap reads from its own
        // arguments.
        bundle.putString("order", orderJson)
        fragment.arguments = bundle
        // Popping to "backstack" inclusive removes this screen's entry and any entries above it
        // before the new screen is added under the same name.
        fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager?.beginTransaction()?.add(R.id.container, fragment)?.addToBackStack("backstack")?.commit()
    }

    internal fun openServiceFragment() {
        // Does the same map cleanup as the invoice path. Unlike the empty-list path in
        // onApiSuccess, it leaves the activity's serviceRequestModel as it is.
        hidepoly()
        if (m_mapObjectList.isNotEmpty()) {
            mMap?.removeMapObjects(m_mapObjectList)
            m_mapObjectList.clear()
        }
        fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val fragment = ServicesFragment()

        (activity as? HomeActivity)?.servicesFragment = fragment
        fragmentManager?.beginTransaction()?.add(R.id.container, fragment)?.addToBackStack("backstack")?.commit()
    }
}
