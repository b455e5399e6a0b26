/*
 * Drives the home screen where a customer picks a service from a looping carousel and sets a point
 * by moving a HERE map under a fixed centre marker. Each carousel change sends the selected
 * category and the map centre to the presenter's home call. Its answer fills the activity's
 * serviceDetails and serviceRequestModel, and may jump straight to a processing, delivery or
 * invoice screen for an open or recent order. The map centre is reverse-geocoded on a worker
 * thread, kept in lat, lng and address, and copied into serviceRequestModel when the user moves on
 * to drop-off or scheduling. While resumed, a Timer polls nearby drivers over the socket every ten
 * seconds, and an order-event listener opens the delivery screen once an order is confirmed;
 * onPause stops both, and apiInProgress blocks navigation while the home call is pending.
 */
package com.elravik.customer.ui.home.services

import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.Rect
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.transition.Explode
import android.transition.Transition
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.Image
import com.here.android.mpa.common.ViewObject
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapGesture
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapObject
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.ScheduleFragment
import com.elravik.customer.ui.home.deliverystarts.DeliveryStartsFragment
import com.elravik.customer.ui.home.dropofflocation.DropOffLocationCompanyFragment
import com.elravik.customer.ui.home.dropofflocation.DropOffLocationFragment
import com.elravik.customer.ui.home.invoice.InvoiceFragment
import com.elravik.customer.ui.home.processingrequest.ProcessingRequestFragment
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.HomeMarkers
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.homeapi.HomeDriver
import com.elravik.customer.webservices.models.homeapi.ServiceDetails
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.AlertDialogUtil
import com.elravik.utilities.AppSocket
import com.elravik.utilities.CategoryId
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.CommonEventTypes
import com.elravik.utilities.Constants
import com.elravik.utilities.Events
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.MapUtils
import com.elravik.utilities.OrderStatus
import com.elravik.utilities.Services
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.StatusCode
import com.elravik.utilities.Utils
import com.elravik.utilities.getVehicleResId
import com.elravik.utilities.showForcedUpdateDialog
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.PREF_MAP_VIEW
import com.elravik.utilities.constants.SERVICES
import com.elravik.utilities.constants.ORDER
import com.elravik.utilities.constants.REQUEST_DISTANCE
import com.elravik.utilities.constants.ZOOM_LEVEL
import com.elravik.utilities.location.LocationProvider
import com.elravik.utilities.webservices.models.Service
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import io.socket.client.Ack
import io.socket.emitter.Emitter

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class ServicesFragment : Fragment(), View.OnClickListener, ServiceContract.View, MapGesture.OnGestureListener {

    /**
     * True while the map is centred on the device fix set in onMapReady; a camera move clears it,
     * and its value travels to the next screen as serviceRequestModel.currentLocation.
     */
    private var isCurrentLocation: Boolean = false
    /**
     * Last map centre read by updateDropOffAddress, 0.0 before the map exists. It is used in the
     * home call, the driver poll and the next screen's arguments, and getAddressFromLatLng
     * compares against it to tell whether its answer is stale.
     */
    private var lat : Double = 0.0
    private var lng : Double = 0.0
    /**
     * Geocoded text for lat and lng. It is empty while a lookup is pending after a move or when
     * the lookup found nothing, and set to No address found when the first result has a blank
     * line.
     */
    internal var address : String = ""
    /**
     * Carousel index reduced modulo servicesNames.size by showSelectedText, or -1 between the
     * start and end of a scroll; the click handlers and getCategoryId derive the category from it.
     */
    private var selectedServicePosition: Int = 0
    /**
     * Names shown above the carousel, from the stored freight services or the resource array. It
     * must not be empty, since showSelectedText and getCategoryId take positions modulo its size
     * and a size of 0 throws ArithmeticException.
     */
    private lateinit var servicesNames: Array<out String>
    private val services = ArrayList<String>()
    /**
     * Talks to this fragment through the ServiceContract.View methods overridden here; it is
     * attached in onViewCreated and detached in onDestroyView.
     */
    private val presenter = ServicePresenter()
    private var homeActivity: HomeActivity? = null
    /**
     * HERE map adopted by onMapReady. While it is null, scheme changes and marker adds are skipped
     * and centre reads give 0.0.
     */
    private var map : Map? = null
    private var m_mapFragment: AndroidXMapFragment? = null



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_services, container, false)
    }

     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached first so the presenter has a view before any homeApiCall can run.
        presenter.attachView(this)

        // The centre pin belongs to the activity layout, not this fragment's view, so it is shown
        // here and later re-iconed through homeActivity.
        val ivMarker = (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker)
        ivMarker.visibility = View.VISIBLE



        homeActivity = activity as HomeActivity


        m_mapFragment = (activity as HomeActivity).m_mapFragment
        // A non-empty SERVICES string in SharedPrefs is parsed as a JSON list of Service;
        // otherwise the bundled services_list array supplies the names.
        val hasList = SharedPrefs.with(activity).getString(SERVICES,"").isNotEmpty()

        if (hasList) {
            val list = Gson().fromJson<List<Service>>(
                SharedPrefs.with(activity).getString(SERVICES,""),
                object : TypeToken<List<Service>>() {}.type
            )
            var filterList : List<Service>? = null
            if (list != null) {
                // Only categories FREIGHT and FREIGHT_2 are kept, so with stored data the carousel
                // names come from those services alone.
                filterList = list.filter { item -> item.category_id == CategoryId.FREIGHT || item.category_id == CategoryId.FREIGHT_2 }
            }

            // associateWith keys by the Service objects and keeps insertion order, so values lists
            // each kept service's name in list order. A null parse leaves filterList null, and the
            // NullPointerException then stops view creation.
            val servicesHash = filterList?.associateWith { it.name }
            servicesNames = servicesHash?.values?.toTypedArray() ?: throw NullPointerException()


        } else {
            servicesNames = resources.getStringArray(R.array.services_list)
        }






        // Disabled views do not deliver clicks, so the ivSupport branch in onClick stays idle
        // while this holds.
        requireView().findViewById<ImageView>(R.id.ivSupport)?.isEnabled = false

        services.clear()
        services.add(Services.GAS)
        services.add(Services.DRINKING_WATER)
        services.add(Services.WATER_TANKER)
        services.add(Services.FREIGHT)
        services.add(Services.TOW)

        // The adapter gets the scroll view itself; selection highlighting is driven from
        // itemChangeListener and scrollListener through ViewHolder.setSelected and setUnSelected.
        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies).adapter = context?.let { ServiceAdapter(it, requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies)) }

        // Neighbouring items shrink to 90 percent around their centre, while the current one is
        // drawn at full size.
        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies).setItemTransformer(
            ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(0.9f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build())
        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies).setSlideOnFling(true)
        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies).setSlideOnFlingThreshold(1000)

        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies)?.scrollToPosition(1073741825)

        homeActivity?.getMapAsync()
        setListeners()
        // The gesture listener is added with priority 0 and without consuming events.
        // onDestroyView removes it, so each onViewCreated leaves exactly one registered.
        m_mapFragment?.mapGesture?.addOnGestureListener(this, 0, false)
    }

    override fun onResume() {
        super.onResume()
        // The socket listener, driver polling and the connectivity receiver start here and are all
        // stopped in onPause, so none of them run while the screen is not in front.
        startEventSocket()
        startDriverTimer(0)
        activity?.registerReceiver(networkBroadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    override fun onPause() {
        super.onPause()
        // Cancelling under this fragment's monitor, the same lock that @Synchronized
        // startDriverTimer holds, means the cancel hits the Timer current at that moment rather
        // than one being swapped in mid-call from the timer thread.
        synchronized(this) { timerDrivers.cancel() }
        timerDrivers.purge()
        // Animators of tracked markers stop before the screen leaves; markers come back through
        // the poll that onResume starts.
        removeAllDriverMarkers()
        stopSocketEvent()
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        activity?.unregisterReceiver(networkBroadcastReceiver)
    }



    private fun setListeners() {
        requireView().findViewById<ImageView>(R.id.ivProfile).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivSupport).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvDropOffLocation).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_whereTo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivNext).setOnClickListener(this)
        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies).addOnItemChangedListener(itemChangeListener)
        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies).addScrollStateChangeListener(scrollListener)
        requireView().findViewById<FloatingActionButton>(R.id.fabMyLocation).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fabSatellite).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvMapNormal).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSatellite).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvbookAdvance).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTransfer).setOnClickListener(this)
    }

    /**
     * Order matters: showSelectedText sets selectedServicePosition before changeLocationIcons and
     * homeApiCall read it through getCategoryId.
     */
    private val itemChangeListener =
        DiscreteScrollView.OnItemChangedListener<ServiceAdapter.ViewHolder> { viewHolder, adapterPosition ->
            viewHolder?.setSelected(adapterPosition)
            showSelectedText(adapterPosition)
            changeLocationIcons()
           homeApiCall()
        }

    private val scrollListener =
        object : DiscreteScrollView.ScrollStateChangeListener<ServiceAdapter.ViewHolder> {

            override fun onScroll(
                scrollPosition: Float,
                currentPosition: Int,
                newPosition: Int,
                currentHolder: ServiceAdapter.ViewHolder?,
                newCurrent: ServiceAdapter.ViewHolder?
            ) {
            }

            // Restores the selectedServicePosition that onScrollStart set to -1, and fades the
            // name back in.
            override fun onScrollEnd(
                currentItemHolder: ServiceAdapter.ViewHolder,
                adapterPosition: Int
            ) {
                showSelectedText(adapterPosition)
            }

            // While a scroll is under way selectedServicePosition is -1, so a click in that window
            // computes categoryId 0, and getCategoryId also returns 0.
            override fun onScrollStart(
                currentItemHolder: ServiceAdapter.ViewHolder,
                adapterPosition: Int
            ) {
                currentItemHolder.setUnSelected(adapterPosition)
                hideSelectedText()
            }
        }

    private val onCameraMoveListener = object : GoogleMap.OnCameraMoveListener {
        override fun onCameraMove() {
            for (markers in markersList) {
            }
        }
    }
    /**
     * Any camera move drops the shown address, turns the location button grey and clears
     * isCurrentLocation, so a moved map is not reported as the device position.
     */
    private val onCameraMoveStarted = object : GoogleMap.OnCameraMoveStartedListener {
        override fun onCameraMoveStarted(p0: Int) {
            requireView().findViewById<TextView>(R.id.tvDropOffLocation)?.text = ""
            requireView().findViewById<FloatingActionButton>(R.id.fabMyLocation)?.setImageResource(R.drawable.ic_my_location)
            isCurrentLocation = false
        }

    }
    /**
     * When the camera settles, the new centre is read and geocoded.
     */
    private val onCameraMoveIdle = object : GoogleMap.OnCameraIdleListener {
        override fun onCameraIdle() {
            updateDropOffAddress()
        }

    }

    private var currentLocation : Location? = null
    /**
     * Stores the provider's text in address as well as in the field, so later navigation sends
     * what the user saw.
     */
    private val addressListener = object : LocationProvider.OnAddressListener {
        override fun getAddress(address: String, result: List<Address>) {
            this@ServicesFragment.address = address
            requireView().findViewById<TextView>(R.id.tvDropOffLocation)?.text = address
        }
    }

    /**
     * Every connectivity broadcast reruns homeApiCall, which also clears driver markers and
     * cancels the poll until the answer restarts it.
     */
    private val networkBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                homeApiCall()
            }
        }
    }

    /**
     * Only a visible fragment adopts the map and syncs its controls; the location lookup below
     * runs even when hidden. PREF_MAP_VIEW defaults to 1 and holds 1 after tvMapNormal or a fab
     * toggle back, 2 after tvSatellite, and 4 after a fab toggle to satellite.
     */
    fun onMapReady(map: Map?) {
        if (isVisible) {
            isCurrentLocation = true
            requireView().findViewById<FloatingActionButton>(R.id.fabMyLocation)?.setImageResource(R.drawable.ic_my_location_blue)
            this.map = map
            this.map?.addSchemeChangedListener { }
            // Example: value 4 lights the satellite fab but selects neither tab; value 2 selects
            // the satellite tab and leaves the fab grey.
            val mapView = SharedPrefs.with(activity).getInt(PREF_MAP_VIEW, 1)
            requireView().findViewById<FloatingActionButton>(R.id.fabSatellite).setImageResource(if (mapView == 4) R.drawable.ic_satellite_blue else R.drawable.ic_satellite)
            requireView().findViewById<TextView>(R.id.tvMapNormal).isSelected = mapView == 1
            requireView().findViewById<TextView>(R.id.tvSatellite).isSelected = mapView == 2
            updateDropOffAddress()
        }
        // A cached fix centres the map at once; with no cached fix, a one-shot live update is
        // started instead.
        LocationProvider.CurrentLocationBuilder(activity)
            .build()
            .getLastKnownLocation(object : OnSuccessListener<Location?> {
                override fun onSuccess(location: Location?) {
                    currentLocation = location
                    if (location != null) {
                        focusOnCurrentLocation(location.latitude, location.longitude)
                    } else {
                        startLocationUpdates()
                    }
                }
            })
    }

    // The pending one-shot update, stopped in onDestroyView if no fix has come.
    private var locationProvider: LocationProvider? = null
    private var locationCallback: LocationCallback? = null

    /**
     * Keeps at most one live request: a callback left from an earlier call is stopped on the
     * previous provider before a new provider and callback replace them.
     */
    private fun startLocationUpdates() {
        locationCallback?.let { this.locationProvider?.stopLocationUpdates(it) }
        val locationUpdateBuilder = LocationProvider.LocationUpdatesBuilder(activity)
        locationUpdateBuilder.setInterval(1000)
        locationUpdateBuilder.setFastestInterval(1000)
        val locationProvider = locationUpdateBuilder.build()
        this.locationProvider = locationProvider
        // also stores the callback before the request starts, so onDestroyView and the next call
        // can stop it.
        locationProvider.startLocationUpdates(object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                focusOnCurrentLocation(locationResult?.lastLocation?.latitude, locationResult?.lastLocation?.longitude)
                // The first result ends the request, which makes it one-shot; the map is then
                // requested again from the activity.
                locationProvider.stopLocationUpdates(this)
                homeActivity?.getMapAsync()
            }

            override fun onLocationAvailability(p0: LocationAvailability?) {
                super.onLocationAvailability(p0)
            }
        }.also { locationCallback = it })
    }

    /**
     * A missing coordinate falls back to 0.0. The activity's HERE map is centred without animation
     * and set to zoom 13.2.
     */
    private fun focusOnCurrentLocation(latitude : Double?, longitude : Double?) {
        val location = LatLng(latitude ?: 0.0, longitude ?: 0.0)
        val cameraPosition = CameraPosition.Builder()
        cameraPosition.zoom(ZOOM_LEVEL)
        cameraPosition.target(location)
        (activity as? HomeActivity)?.m_map?.setCenter(GeoCoordinate(location.latitude ,location.longitude), Map.Animation.NONE)
        (activity as? HomeActivity)?.m_map?.setZoomLevel(13.2)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivProfile -> {
                activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(GravityCompat.START)
            }

            // The end drawer opens only if ivSupport is enabled, and onViewCreated turns it off.
            R.id.ivSupport -> {
                activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(GravityCompat.END)
            }

            // Same lookup as in onMapReady, but without setting isCurrentLocation or the blue
            // icon.
            R.id.fabMyLocation -> {
                LocationProvider.CurrentLocationBuilder(activity)
                    .build()
                    .getLastKnownLocation(object : OnSuccessListener<Location?> {
                        override fun onSuccess(location: Location?) {
                            currentLocation = location
                            if (location != null) {
                                focusOnCurrentLocation(location.latitude, location.longitude)
                            } else {
                                startLocationUpdates()
                            }
                        }
                    })
            }

            // Toggles only the stored value and the fab icon, between 1 and 4; any value other
            // than 1, including 2 from tvSatellite, switches back to 1. The map scheme itself is
            // set only by tvMapNormal and tvSatellite.
            R.id.fabSatellite -> {
                val isNormal = SharedPrefs.with(activity).getInt(PREF_MAP_VIEW, 1) == 1
                if (isNormal) {
                    SharedPrefs.with(activity).save(PREF_MAP_VIEW, 4)
                    requireView().findViewById<FloatingActionButton>(R.id.fabSatellite).setImageResource(R.drawable.ic_satellite_blue)
                } else {
                    SharedPrefs.with(activity).save(PREF_MAP_VIEW, 1)
                    requireView().findViewById<FloatingActionButton>(R.id.fabSatellite).setImageResource(R.drawable.ic_satellite)
                }
            }

            // Applies the day scheme when the map exists, but stores 1 either way, so onMapReady
            // restores the tab state on the next map.
            R.id.tvMapNormal -> {
                requireView().findViewById<TextView>(R.id.tvMapNormal).isSelected = true
                requireView().findViewById<TextView>(R.id.tvSatellite).isSelected = false
                map?.setMapScheme(Map.Scheme.NORMAL_DAY)
                SharedPrefs.with(activity).save(PREF_MAP_VIEW, 1)
            }

            R.id.tvSatellite -> {
                requireView().findViewById<TextView>(R.id.tvMapNormal).isSelected = false
                requireView().findViewById<TextView>(R.id.tvSatellite).isSelected = true
                map?.setMapScheme(Map.Scheme.HYBRID_DAY)
                SharedPrefs.with(activity).save(PREF_MAP_VIEW, 2)
            }

            // Ignored offline or while the home call is pending, since until onApiSuccess runs,
            // category_id and category_brand_id from that call are not yet in serviceRequestModel.
            R.id.tvTransfer -> {
                if (!CheckNetworkConnection.isOnline(activity) || apiInProgress) {
                    return
                }
                // Carousel position 0 becomes FREIGHT and 1 becomes FREIGHT_2; any other position
                // is used as position plus one, so 2 gives 3 and -1 during a scroll gives 0.
                var categoryId = selectedServicePosition + 1
                if (categoryId == 1) {
                    categoryId = CategoryId.FREIGHT
                }else if (categoryId == 2){
                    categoryId = CategoryId.FREIGHT_2
                }

                // Categories outside this set show a coming soon toast and stop before any
                // transition or model change.
                if (categoryId == CategoryId.GAS || categoryId == CategoryId.MINERAL_WATER || categoryId == CategoryId.WATER_TANKER || categoryId == CategoryId.FREIGHT || categoryId == CategoryId.FREIGHT_2) {

                } else {
                    Toast.makeText(activity, R.string.coming_soon, Toast.LENGTH_SHORT).show()
                    return
                }

                // The exit transition explodes views away from a band across the top of the
                // screen, screen-wide and 90 dp high, while the carousel's children stay out of
                // the effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val explode = Explode()
                    explode.excludeChildren(requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies), true)
                    val epicentre = Rect()
                    epicentre.set(
                        0, 0, activity?.let { Utils.getScreenWidth(it) } ?: 0, Utils.dpToPx(90).toInt()
                    )
                    explode.epicenterCallback = object : Transition.EpicenterCallback() {
                        override fun onGetEpicenter(transition: Transition): Rect {
                            return epicentre
                        }
                    }

                    exitTransition = explode

                }
                // The next screen receives the current centre and address as arguments; address
                // may still be empty if the geocoder has not answered.
                val dropOffFragment = DropOffLocationCompanyFragment()
                val args = Bundle()
                args.putDouble(Constants.LATITUDE, lat)
                args.putDouble(Constants.LONGITUDE, lng)
                args.putString(Constants.ADDRESS, address)
                dropOffFragment.arguments = args


                val serviceRequest = (activity as? HomeActivity)?.serviceRequestModel
                // For the goods categories the map centre becomes the drop-off point and pickup is
                // blanked; for FREIGHT, TOW and FREIGHT_2 below, it becomes the pickup and
                // drop-off is blanked. Both write into the activity's shared serviceRequestModel.
                if(categoryId == CategoryId.GAS || categoryId == CategoryId.MINERAL_WATER || categoryId == CategoryId.WATER_TANKER){
                    homeActivity?.findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation)
                        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_drop_off_dot) },
                            null,
                            null,
                            null
                        )

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation).setHint(R.string.enter_drop_off_location)

                    serviceRequest?.pickup_latitude = 0.0
                    serviceRequest?.pickup_longitude = 0.0
                    serviceRequest?.pickup_address = ""

                    serviceRequest?.dropoff_latitude = lat
                    serviceRequest?.dropoff_longitude = lng
                    serviceRequest?.dropoff_address = address

                } else if (categoryId == CategoryId.FREIGHT || categoryId == CategoryId.TOW || categoryId == CategoryId.FREIGHT_2){


                    homeActivity?.findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)


                    requireView().findViewById<TextView>(R.id.tvDropOffLocation)
                        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_pick_up_dot) },
                            null,
                            null,
                            null
                        )

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation).setHint(R.string.enter_pickup_location)

                    serviceRequest?.pickup_latitude = lat
                    serviceRequest?.pickup_longitude = lng
                    serviceRequest?.pickup_address = address

                    serviceRequest?.dropoff_latitude = 0.0
                    serviceRequest?.dropoff_longitude = 0.0
                    serviceRequest?.dropoff_address = ""

                }
                // Marks the request as immediate and of transfer type before the company drop-off
                // screen opens.
                serviceRequest?.future = ServiceRequestModel.BOOK_NOW
                serviceRequest?.booking_type = ServiceRequestModel.TRANSFER_TYPE
                serviceRequest?.currentLocation = isCurrentLocation

                // replace swaps this fragment out under the back stack name backstack, the same
                // name the order screens pop inclusively.
                val transaction = fragmentManager?.beginTransaction()
                transaction?.replace(R.id.container, dropOffFragment)?.addToBackStack("backstack")?.commit()
            }

            // Unlike the other two booking paths, this one also runs offline and during a pending
            // home call, and has no category check. A category in neither branch below leaves the
            // previous pickup and drop-off values in the model.
            R.id.tvbookAdvance -> {

                var categoryId = selectedServicePosition + 1
                if (categoryId == 1) {
                    categoryId = CategoryId.FREIGHT
                }else if (categoryId == 2){
                    categoryId = CategoryId.FREIGHT_2
                }
                val schedulingFragment = ScheduleFragment()

                val args = Bundle()
                args.putDouble(Constants.LATITUDE, lat)
                args.putDouble(Constants.LONGITUDE, lng)
                args.putString(Constants.ADDRESS, address)
                schedulingFragment.arguments = args

                val serviceRequest = (activity as? HomeActivity)?.serviceRequestModel
                if(categoryId == CategoryId.GAS || categoryId == CategoryId.MINERAL_WATER || categoryId == CategoryId.WATER_TANKER){
                    homeActivity?.findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation)
                        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_drop_off_dot) },
                            null,
                            null,
                            null
                        )

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation).setHint(R.string.enter_drop_off_location)

                    serviceRequest?.pickup_latitude = 0.0
                    serviceRequest?.pickup_longitude = 0.0
                    serviceRequest?.pickup_address = ""

                    serviceRequest?.dropoff_latitude = lat
                    serviceRequest?.dropoff_longitude = lng
                    serviceRequest?.dropoff_address = address

                } else if (categoryId == CategoryId.FREIGHT || categoryId == CategoryId.TOW  || categoryId == CategoryId.FREIGHT_2){


                    homeActivity?.findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)


                    requireView().findViewById<TextView>(R.id.tvDropOffLocation)
                        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_pick_up_dot) },
                            null,
                            null,
                            null
                        )

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation).setHint(R.string.enter_pickup_location)

                    serviceRequest?.pickup_latitude = lat
                    serviceRequest?.pickup_longitude = lng
                    serviceRequest?.pickup_address = address

                    serviceRequest?.dropoff_latitude = 0.0
                    serviceRequest?.dropoff_longitude = 0.0
                    serviceRequest?.dropoff_address = ""

                }

                // Marks the request as scheduled before ScheduleFragment opens.
                serviceRequest?.future = ServiceRequestModel.SCHEDULE
                serviceRequest?.booking_type = ServiceRequestModel.SCHEDULE_TYPE
                serviceRequest?.currentLocation = isCurrentLocation

                val transaction = fragmentManager?.beginTransaction()
                transaction?.replace(R.id.container, schedulingFragment)?.addToBackStack(
                        "backstack"
                    )?.commit()
            }
            R.id.tv_whereTo, R.id.tvDropOffLocation, R.id.ivNext -> {

                // Reloads lat and lng from the map centre before they go into args. If the centre
                // has moved, address is reset to empty and refilled only when the geocoder thread
                // answers.
                updateDropOffAddress()
                if (!CheckNetworkConnection.isOnline(activity) || apiInProgress) {
                    return
                }
                var categoryId = selectedServicePosition + 1
                if (categoryId == 1) {
                    categoryId = CategoryId.FREIGHT
                }else if (categoryId == 2){
                    categoryId = CategoryId.FREIGHT_2
                }

                // Same allow-list and transition as tvTransfer; only the target screen and
                // booking_type differ.
                if (categoryId == CategoryId.GAS || categoryId == CategoryId.MINERAL_WATER || categoryId == CategoryId.WATER_TANKER || categoryId == CategoryId.FREIGHT || categoryId == CategoryId.FREIGHT_2) {

                } else {
                    Toast.makeText(activity, R.string.coming_soon, Toast.LENGTH_SHORT).show()
                    return
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val explode = Explode()
                    explode.excludeChildren(requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies), true)
                    val epicentre = Rect()
                    epicentre.set(
                        0, 0, activity?.let { Utils.getScreenWidth(it) } ?: 0, Utils.dpToPx(90).toInt()
                    )
                    explode.epicenterCallback = object : Transition.EpicenterCallback() {
                        override fun onGetEpicenter(transition: Transition): Rect {
                            return epicentre
                        }
                    }

                    exitTransition = explode

                }
                val dropOffFragment = DropOffLocationFragment()
                val args = Bundle()
                args.putDouble(Constants.LATITUDE, lat)
                args.putDouble(Constants.LONGITUDE, lng)
                args.putString(Constants.ADDRESS, address)
                dropOffFragment.arguments = args

                val serviceRequest = (activity as? HomeActivity)?.serviceRequestModel
                if(categoryId == CategoryId.GAS || categoryId == CategoryId.MINERAL_WATER || categoryId == CategoryId.WATER_TANKER){
                    homeActivity?.findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation)
                        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_drop_off_dot) },
                            null,
                            null,
                            null
                        )

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation).setHint(R.string.enter_drop_off_location)

                    serviceRequest?.pickup_latitude = 0.0
                    serviceRequest?.pickup_longitude = 0.0
                    serviceRequest?.pickup_address = ""

                    serviceRequest?.dropoff_latitude = lat
                    serviceRequest?.dropoff_longitude = lng
                    serviceRequest?.dropoff_address = address

                } else if (categoryId == CategoryId.FREIGHT || categoryId == CategoryId.TOW  || categoryId == CategoryId.FREIGHT_2){


                    homeActivity?.findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)


                    requireView().findViewById<TextView>(R.id.tvDropOffLocation)
                        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_pick_up_dot) },
                            null,
                            null,
                            null
                        )

                    requireView().findViewById<TextView>(R.id.tvDropOffLocation).setHint(R.string.enter_pickup_location)

                    serviceRequest?.pickup_latitude = lat
                    serviceRequest?.pickup_longitude = lng
                    serviceRequest?.pickup_address = address

                    serviceRequest?.dropoff_latitude = 0.0
                    serviceRequest?.dropoff_longitude = 0.0
                    serviceRequest?.dropoff_address = ""

                }

                (activity as? HomeActivity)?.serviceRequestModel?.future = ServiceRequestModel.BOOK_NOW
                serviceRequest?.future = ServiceRequestModel.BOOK_NOW
                // BOOK_NOW_TYPE sets this path apart from the transfer path, which uses
                // TRANSFER_TYPE with the same BOOK_NOW flag.
                serviceRequest?.booking_type = ServiceRequestModel.BOOK_NOW_TYPE
                serviceRequest?.currentLocation = isCurrentLocation

                val transaction = fragmentManager?.beginTransaction()
                transaction?.replace(R.id.container, dropOffFragment)?.addToBackStack(
                        "backstack"
                    )?.commit()
            }
        }
    }

    /**
     * Positions 0 and 1, the freight pair, show the pickup dot and hint; other positions keep
     * whatever icon and hint were last set.
     */
    private fun changeLocationIcons() {
        when(selectedServicePosition + 1) {
            1,2 -> {
                homeActivity?.findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)
                requireView().findViewById<TextView>(R.id.tvDropOffLocation)
                    ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_pick_up_dot) },
                        null,
                        null,
                        null
                    )

                requireView().findViewById<TextView>(R.id.tvDropOffLocation)
                    ?.setHint(R.string.enter_pickup_location)

            }
        }
    }

    /**
     * Starts a fresh home call: it clears tracked driver markers and stops polling, which resumes
     * from onApiSuccess once categories arrive.
     */
    private fun homeApiCall() {
        removeAllDriverMarkers()
        timerDrivers.cancel()
        val params = HashMap<String, String>()
        // Sends the selected service's category and a distance of 50000.
        params["category_id"] = getCategoryId().toString()
        params["latitude"] = lat.toString()
        params["longitude"] = lng.toString()
        params["distance"] = "$REQUEST_DISTANCE"
        Log.e("Testc", "cat id:"    +   getCategoryId() )
        if (CheckNetworkConnection.isOnline(activity)) {
            // Set only when a request actually goes out. It is cleared by onApiSuccess when no
            // forced update is shown, by apiFailure and by handleApiError.
            apiInProgress = true
            presenter.homeApi(params)
            timerDrivers.cancel()
        } else {
            // Offline, the network-error dialog offers Retry, which calls this method again.
            showErrorDialog(true)
        }
    }

    /**
     * Maps the reduced position to a category. With p = selectedServicePosition %
     * servicesNames.size, p 0 gives 4, p 1 gives 7, and anything else gives 0. Example: size 2 and
     * position 3 give p = 1 and return 7; position -1 during a scroll gives p + 1 = 0 and returns
     * 0.
     */
    fun getCategoryId(): Int {
        if((selectedServicePosition % servicesNames.size) + 1 == 1){
            return (selectedServicePosition % servicesNames.size) + 4
        } else if((selectedServicePosition % servicesNames.size) + 1 == 2){
            return (selectedServicePosition % servicesNames.size) + 6
        }
        return 0
    }


    /**
     * Google map markers with their running animators, one entry per driver from the last
     * setDriversOnMap; entries are matched to drivers through marker.tag.
     */
    private var markersList = ArrayList<HomeMarkers?>()

    /**
     * HERE markers added to map for new drivers; setDriversOnMap removes and clears them all at
     * the start of each round.
     */
    private var markersListMapObj = ArrayList<MapObject>()

    /**
     * Replaced on each reschedule, since a cancelled Timer cannot take new tasks.
     */
    private var timerDrivers  = Timer()

    private var currentZoomLevel = ZOOM_LEVEL

    /**
     * Base icon size in pixels, which scaleDownMarker multiplies by its scale.
     */
    internal val ICON_WIDTH = 60

    internal val ICON_HEIGHT = 90

    /**
     * Resizes the vehicle icon on a worker thread and sets it on the UI thread. Example: scale 0.5
     * gives 30 by 45 pixels, while scale 0.01 truncates the width to 0, so nothing happens.
     */
    private fun scaleDownMarker(marker: com.google.android.gms.maps.model.Marker, scale: Float) {
        if (((ICON_WIDTH * scale).toInt()) <= 0 ||
            ((ICON_HEIGHT * scale).toInt()) <= 0) {
            return
        }
        if (isAdded) {
            Thread(Runnable {
                try {
                    val bitmapResized =
                        Bitmap.createScaledBitmap(
                            getIconBitmap(),
                            (ICON_WIDTH * scale).toInt(), (ICON_HEIGHT * scale).toInt(), false
                        )
                    // Skips the icon update once the activity is finishing or gone.
                    if (activity?.isFinishing == false) {
                        activity?.runOnUiThread {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapResized))
                        }
                    }
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
            }).start()
        }
    }
    /**
     * requireContext throws IllegalStateException when the fragment is detached, before any
     * decoding. The icon is chosen by getVehicleResId for the carousel's current category.
     */
    internal fun getIconBitmap(): Bitmap {
        requireContext().resources
        return BitmapFactory.decodeResource(homeActivity?.resources,
            getVehicleResId(getCategoryId())
        )
    }

    private fun updateDropOffAddress() {
        // Before the map is ready the centre reads as 0,0. address is cleared when the centre has
        // moved, so that a name for the previous point is not kept.
        val latitude = map?.center?.latitude ?: 0.0
        val longitude = map?.center?.longitude ?: 0.0
        if (latitude != lat || longitude != lng) address = ""
        lat = latitude
        lng = longitude
        // runOnUiThread runs at once on the UI thread and posts otherwise; lat and lng are read
        // when it runs.
        activity?.runOnUiThread(object :Runnable {
            override fun run() {
                getAddressFromLatLng(lat, lng)
            }

        })

    }

    /**
     * The Geocoder uses the app's chosen locale, the blocking lookup runs on a new thread, and
     * results return through runOnUiThread. With no result or an IOException nothing is posted, so
     * address keeps its previous value, which is empty if the centre moved.
     */
    private fun getAddressFromLatLng(latitude: Double, longitude: Double) {
        val geocoder = Geocoder(activity, LocaleManager.getLocale(activity?.resources))
        Thread(Runnable {
            try {
                // At most one result is requested, and only its first address line is used.
                val addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1
                )
                if (addresses != null &&
                        addresses.size > 0
                    ) {
                    val address = addresses[0].getAddressLine(0)
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            // An answer for a point the map has since left is dropped, and with
                            // the view gone only the address is kept.
                            if (latitude != lat || longitude != lng) return
                            if (address != null && address.isNotEmpty()) {
                                this@ServicesFragment.address = address
                                view?.findViewById<TextView>(R.id.tvDropOffLocation)
                                    ?.setText(address)
                            } else {
                                // A blank first line is stored as this literal text, which then
                                // goes to the next screen like a real address.
                                this@ServicesFragment.address = "No address found"
                                view?.findViewById<TextView>(R.id.tvDropOffLocation)
                                    ?.setText("No address found")
                            }
                        }

                    })
                }
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }).start()
    }

    /**
     * Example: with three names, adapter position 7 stores and shows index 1; the text fades in
     * over 200 ms.
     */
    private fun showSelectedText(position: Int) {
        this.selectedServicePosition = position % servicesNames.size

        requireView().findViewById<TextView>(R.id.tvSelectedService)?.text =
            servicesNames[position % servicesNames.size]
        requireView().findViewById<TextView>(R.id.tvSelectedService)?.animate()?.alpha(1f)
            ?.setDuration(200)?.start()
    }

    /**
     * -1 marks that no item is settled; the fade-out takes 600 ms, longer than the 200 ms fade-in.
     */
    private fun hideSelectedText() {
        this.selectedServicePosition = -1
        requireView().findViewById<TextView>(R.id.tvSelectedService)?.animate()?.alpha(0f)
            ?.setDuration(600)?.start()
    }

    /**
     * Runs before super.onDestroyView, so requireView still returns the view while the carousel
     * listeners are removed.
     */
    override fun onDestroyView() {
        presenter.detachView()
        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies)?.removeItemChangedListener(itemChangeListener)
        requireView().findViewById<DiscreteScrollView>(R.id.rvCompanies)?.removeScrollStateChangeListener(scrollListener)
        // The map gestures and a pending one-shot location update are let go; onViewCreated
        // registers the gestures again.
        m_mapFragment?.mapGesture?.removeOnGestureListener(this)
        locationCallback?.let { locationProvider?.stopLocationUpdates(it) }
        super.onDestroyView()
    }

    private var apiInProgress: Boolean = false

    /**
     * The forced-update check gets the server's flags and version code, and only a false answer
     * lets the rest run. A true answer, or null when there is no activity, skips everything below,
     * including clearing apiInProgress.
     */
    override fun onApiSuccess(response: ServiceDetails?) {
        val forceUpdate = activity?.showForcedUpdateDialog(
            response?.versioning?.ANDROID?.user?.force.toString(),
            response?.versioning?.ANDROID?.user?.normal.toString(),
            response?.versioning?.ANDROID?.user?.versionCode,
            "1.1.0.3",
            18
        )
        if (forceUpdate == false) {
            homeActivity?.serviceDetails = response

            // The first category fills serviceRequestModel's category and brand, and getDrivers
            // sends that category_id; polling starts at once.
            if (response?.categories != null && response.categories.isNotEmpty()) {
                homeActivity?.serviceRequestModel?.category_id = response.categories[0].category_id
                homeActivity?.serviceRequestModel?.category_brand_id = response.categories[0].category_brand_id
                startDriverTimer(0)
            }

                // An open order is checked first, then the last completed order, whose JSON opens
                // the invoice.
                if (response?.currentOrders != null && response.currentOrders.isNotEmpty()) {
                    handleCurrentOrderStatus(response.currentOrders[0])
                } else if (response?.lastCompletedOrders != null && response.lastCompletedOrders.isNotEmpty()) {
                    openInvoiceFragment(Gson().toJson(response.lastCompletedOrders[0]))
                } else {
                    // A null response or categories list logs nothing here.
                    for (category in response?.categories.orEmpty()) {
                        Log.e("Test", "category: name:  " + category.name)
                    }

                    homeActivity?.serviceDetails = response

                    if (response?.categories != null && response.categories.isNotEmpty()) {
                        homeActivity?.serviceRequestModel?.category_id = response.categories[0].category_id
                        homeActivity?.serviceRequestModel?.category_brand_id = response.categories[0].category_brand_id
                        startDriverTimer(0)
                    }
                }
                apiInProgress = false

        }
    }

    /**
     * Driver lists arriving from the presenter are drawn the same way as socket answers.
     */
    override fun snappedDrivers(drivers: List<HomeDriver>?) {

        setDriversOnMap(drivers)

    }

    private fun handleCurrentOrderStatus(order: Order?) {

        // SEARCHING opens the processing screen; CONFIRMED, REACHED and ONGOING open the delivery
        // screen. Any other status stays on this screen.
        when (order?.order_status) {

            OrderStatus.SEARCHING -> {
                openProcessingFragment(order)
            }
            OrderStatus.CONFIRMED,OrderStatus.REACHED,OrderStatus.ONGOING -> {
                openDeliveryStartsFragment(order)
            }
        }
    }

    private fun openInvoiceFragment(orderJson: String) {
        val invoiceFragment = InvoiceFragment()
        val bundle = Bundle()
        // The order travels as Gson JSON under the key order.
        bundle.putString("order", orderJson)
        invoiceFragment.arguments = bundle
            // Pops everything up to and including "backstack", then adds the invoice. add keeps
            // this fragment's view underneath. The home answer can land after the state is saved,
            // where popBackStack and commit() would throw, so the pop is skipped then.
            if (!isStateSaved) fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fragmentManager?.beginTransaction()?.add(R.id.container, invoiceFragment)?.addToBackStack("backstack")
                ?.commitAllowingStateLoss()

    }

    /**
     * Uses replace with a normal back stack entry and pops nothing first, unlike the invoice and
     * delivery paths; changeTimeOut is passed as true.
     */
    private fun openProcessingFragment(order: Order) {
        val processingRequestFragment = ProcessingRequestFragment()
        val bundle = Bundle()
        bundle.putString(ORDER, Gson().toJson(order))
        bundle.putBoolean("changeTimeOut", true)
        processingRequestFragment.arguments = bundle
        val transaction = fragmentManager?.beginTransaction()
        transaction?.replace(R.id.container, processingRequestFragment)?.addToBackStack("backstack")
            ?.commitAllowingStateLoss()
    }

    private fun openDeliveryStartsFragment(order: Order?) {
        val deliveryStartsFragment = DeliveryStartsFragment()
        val bundle = Bundle()
        bundle.putString("order", Gson().toJson(order))
        deliveryStartsFragment.arguments = bundle
            // Pops like openInvoiceFragment, then adds through the activity's
            // supportFragmentManager; commitAllowingStateLoss lets the add go through after state
            // is saved.
            if (!isStateSaved) fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)

        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.container, deliveryStartsFragment)?.addToBackStack("backstack")
                ?.commitAllowingStateLoss()

    }


    /**
     * Clears the pending flag first, so Retry in the dialog can start a new call and the booking
     * clicks work again.
     */
    override fun apiFailure() {
        apiInProgress = false
        requireView().findViewById<RelativeLayout>(R.id.rootView).showSWWerror()
        showErrorDialog(false)
    }

    /**
     * UNAUTHORIZED logs out through AppUtils; any other code, including null, shows the generic
     * error dialog.
     */
    override fun handleApiError(code: Int?, error: String?) {
        apiInProgress = false

        when (code) {

            StatusCode.UNAUTHORIZED -> AppUtils.logout(activity as Activity)
            else -> showErrorDialog(false)
        }
    }

    /**
     * The Retry button reruns homeApiCall; cancel only closes the dialog.
     */
    private fun showErrorDialog(networkError: Boolean) {

        val message = if (networkError) {
            R.string.network_error
        } else {
            R.string.api_error_msg
        }

        AlertDialogUtil.getInstance().createOkCancelDialog(activity, R.string.error, message
            , R.string.retry, 0, false, object : AlertDialogUtil.OnOkCancelDialogListener {
            override fun onOkButtonClicked() {
                homeApiCall()
            }

            override fun onCancelButtonClicked() {

            }

        }).show()
    }

    @Synchronized
    private fun startDriverTimer(delay: Long) {
        // Only one poll is pending at a time, because the previous Timer is cancelled before a new
        // one is scheduled, and none while paused; onResume starts it again.
        timerDrivers.cancel()
        if (!isResumed) return
        // A cancelled Timer throws IllegalStateException on schedule, so each reschedule builds a
        // new one with its own thread. Example: onResume schedules at delay 0, each poll
        // reschedules at 10000 ms, and homeApiCall cancels until onApiSuccess calls this again.
        timerDrivers = Timer()
        timerDrivers.schedule(object : TimerTask() {
            override fun run() {
                getDrivers()
            }
        }, delay)
    }

    /**
     * Runs on the Timer's thread. The request carries the stored access token, the map centre,
     * serviceRequestModel's category_id and a fixed distance of 500000.
     */
    private fun getDrivers() {
        val jsonObject = JSONObject()
        jsonObject.put("type", CommonEventTypes.HOME_MAP_DRIVERS)
        jsonObject.put("access_token", SharedPrefs.get().getString(ACCESS_TOKEN_KEY, ""))
        jsonObject.put("latitude", lat)
        jsonObject.put("longitude", lng)
        jsonObject.put("category_id", homeActivity?.serviceRequestModel?.category_id)
        jsonObject.put("distance", 500000)
        // The acknowledgement's first argument is parsed as a driver list and drawn on the UI
        // thread. A parse failure is only logged, and polling goes on either way, because
        // rescheduling does not wait for the answer.
        AppSocket.get().emit(Events.COMMON_EVENT, jsonObject, Ack { args ->
            try {
                val drivers = Gson().fromJson<List<HomeDriver>>(
                    args[0].toString(),
                    object : TypeToken<List<HomeDriver>>() {}.type
                )
                activity?.runOnUiThread {
                    setDriversOnMap(drivers)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        // Poll the drivers again after ten seconds
        startDriverTimer(10000)
    }



    override fun showLoader(isLoading: Boolean) {

    }

    /**
     * Reconciles drivers with markers by user id. Example: with tracked tags 7 and 9 and incoming
     * drivers 7 and 12, entry 7 is kept and animated if it moved, 12 gets a new HERE marker and an
     * empty HomeMarkers entry, and the Google marker for 9 is removed. A null list removes every
     * tracked marker.
     */
    internal fun setDriversOnMap(drivers: List<HomeDriver>?) {

        val markersTmp = ArrayList<HomeMarkers?>()

        val oldMarkersList = ArrayList<HomeMarkers?>()
        oldMarkersList.addAll(markersList)

        // HERE markers are not reconciled: all from the previous round are removed, and markers
        // are rebuilt below for unmatched drivers.
        if (markersListMapObj.isNotEmpty()) {
            map?.removeMapObjects(markersListMapObj)
            markersListMapObj.clear()
        }



        for (driver in drivers ?: ArrayList()) {
            var isAdded = false

            for (markers in oldMarkersList) {
                // A matched entry leaves markersList, so anything still there after the loop
                // belongs to a driver no longer reported.
                if (driver.user_detail_id == (markers?.marker?.tag as? Int)) {
                    markersList.remove(markers)
                    markersTmp.add(markers)

                    // distanceBetween writes the distance in metres into results[0]; a move of 5
                    // metres or less leaves the marker where it is.
                    val results  = FloatArray(3)
                    Location.distanceBetween(
                        markers?.marker?.position?.latitude ?: 0.0, markers?.marker?.position?.longitude ?: 0.0,
                        driver.latitude ?: 0.0, driver.longitude ?: 0.0, results
                    )
                    val angle = MapUtils.bearingBetweenLocations(
                            LatLng(
                                markers?.marker?.position?.latitude ?: 0.0,
                                markers?.marker?.position?.longitude ?: 0.0
                            ),
                            LatLng(
                                driver.latitude ?: 0.0,
                                driver.longitude ?: 0.0
                            )
                        )

                    // Running animators are cancelled before new ones start from the marker's
                    // current, partly moved position, so each marker has at most one move and one
                    // rotation running.
                    if (results[0] > 5) {

                        val oldMarker = markers?.marker

                        if (markers != null) {
                            markers.moveValueAnimate?.cancel()
                        }
                        markers?.moveValueAnimate = animateMarker(
                            oldMarker, LatLng(
                                driver.latitude ?: 0.0,
                                driver.longitude ?: 0.0
                            )
                        )
                        if (markers != null) {
                            markers.rotateValueAnimator?.cancel()
                        }
                        markers?.rotateValueAnimator =
                                rotateMarker(
                                    oldMarker, LatLng(
                                        driver.latitude ?: 0.0,
                                        driver.longitude ?: 0.0
                                    ),
                                    angle
                                )
                    }

                    isAdded = true
                }
            }

            // The placeholder HomeMarkers entry is built with no arguments, so whether it matches
            // a driver next round depends on that class's defaults.
            if (!isAdded) {
                val marker = createDriverMarker(driver, getVehicleResId(driver.category_id))
                markersListMapObj.add(marker)

                markersTmp.add(HomeMarkers())
            }

        }

        // Entries left here are drivers missing from this answer; their Google markers are removed
        // from the map.
        for (marker in markersList) {
            marker?.marker?.remove()
        }

        markersList.clear()
        markersList.addAll(markersTmp)
    }

    /**
     * A failed image load is only logged, and the marker is still created. Missing coordinates
     * fall back to 0.0, and with no map the marker is returned without being placed.
     */
    private fun createDriverMarker(
        driver: HomeDriver?,
        iconResID: Int
    ): MapMarker {
        var image = Image()
        try {
            image.setImageResource(iconResID)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val marker = MapMarker()
        marker.setIcon(image)
        marker.setCoordinate(GeoCoordinate(driver?.latitude ?: 0.0, driver?.longitude ?: 0.0))
        map?.addMapObject(marker)
        return marker
    }

    private fun removeDriverMarker(marker: com.google.android.gms.maps.model.Marker?) {
        marker?.remove()
    }

    /**
     * Stops animations and forgets the tracked entries. Their Google markers and the HERE objects
     * in markersListMapObj are not removed here; the HERE ones go at the start of the next
     * setDriversOnMap.
     */
    private fun removeAllDriverMarkers() {
        map?.removeSchemeChangedListener { }

        for (markers in markersList) {
            markers?.moveValueAnimate?.cancel()
            markers?.rotateValueAnimator?.cancel()

        }

        markersList.clear()
    }

    /**
     * Linear blend between two positions; animateMarker uses it to place a marker at each
     * animation fraction.
     */
    private interface LatLngInterpolator {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

        class LinearFixed : LatLngInterpolator {
            override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
                var lngDelta = b.longitude - a.longitude
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360
                }
                // Example: longitude 179 to -179 gives a delta of -358, corrected to 2, so halfway
                // is 180 rather than 0; latitude is blended directly.
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                val lng = lngDelta * fraction + a.longitude
                return LatLng(lat, lng)
            }
        }
    }

    /**
     * Moves the marker linearly from where it stands now to finalPosition over 10000 ms, the same
     * span as the driver poll. A null marker returns null, and a null target means 0,0. The caller
     * keeps the animator so the next update can cancel it.
     */
    fun animateMarker(marker: com.google.android.gms.maps.model.Marker?, finalPosition: LatLng?): ValueAnimator? {
        var valueAnimator: ValueAnimator? = null
        if (marker != null) {
            val startPosition = marker.position
            val endPosition = LatLng(finalPosition?.latitude ?: 0.0, finalPosition?.longitude ?: 0.0)
            val latLngInterpolator = LatLngInterpolator.LinearFixed()
            valueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnimator?.duration = 10000
            valueAnimator?.interpolator = LinearInterpolator()
            valueAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    try {
                        val fraction = animation.animatedFraction
                        val newPosition =
                            latLngInterpolator.interpolate(
                                fraction,
                                startPosition ?: LatLng(0.0, 0.0),
                                endPosition
                            )
                        marker.setPosition(newPosition)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            })
            valueAnimator?.start()
        }
        return valueAnimator
    }

    /**
     * Turns the marker from its current rotation to the target bearing over 5000 ms, along the
     * shorter arc chosen by computeRotation; a null rotation targets 0.
     */
    private fun rotateMarker(marker: com.google.android.gms.maps.model.Marker?, finalPosition: LatLng?, rotation: Float?): ValueAnimator? {
        var valueAnimator: ValueAnimator? = null
        if (marker != null) {
            val startPosition = marker.position
            val endPosition = LatLng(finalPosition?.latitude ?: 0.0, finalPosition?.longitude ?: 0.0)
            val latLngInterpolator = LatLngInterpolator.LinearFixed()
            val startRotation = marker.rotation
            valueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnimator?.duration = 5000
            valueAnimator?.interpolator = LinearInterpolator()
            valueAnimator?.addUpdateListener { animation ->
                try {
                    val fraction = animation.animatedFraction


                    marker.rotation = computeRotation(fraction, startRotation, rotation ?: 0f)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            valueAnimator?.start()
        }
        return valueAnimator
    }

    /**
     * Handler-driven variant: steps every 16 ms on the Looper of the calling thread for 4000 ms,
     * setting the marker to the negated linear blend of its starting rotation and toRotation.
     */
    private fun rotateMarker(marker: Marker, toRotation: Float) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val startRotation = marker.rotation
        val duration: Long = 4000

        val interpolator = LinearInterpolator()

        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))

                // Example: startRotation 0 and toRotation 90 at t = 0.5 give rot 45 and a marker
                // rotation of -45.
                val rot = t * toRotation + (1 - t) * startRotation

                marker.rotation = (-rot)

                if (t < 1.0) {
                    handler.postDelayed(this, 16)
                }
            }
        })
    }

    /**
     * Picks the shorter turn. Example: start 350 and end 10 give 20, clockwise, and halfway gives
     * 360, returned as 0. Start 10 and end 350 give 340, which is over 180, so the turn is -20 and
     * halfway also returns 0.
     */
    private fun computeRotation(fraction: Float, start: Float, end: Float): Float {
        val normalizeEnd = end - start // rotate start to 0
        val normalizedEndAbs = (normalizeEnd + 360) % 360

        val direction = (if (normalizedEndAbs > 180) -1 else +1).toFloat() // -1 = anticlockwise, 1 = clockwise
        val rotation: Float
        if (direction > 0) {
            rotation = normalizedEndAbs
        } else {
            rotation = normalizedEndAbs - 360
        }

        val result = fraction * rotation + start
        // Adding 360 before % keeps results down to -360 within 0 to 360, since Kotlin's % keeps
        // the sign of the dividend.
        return (result + 360) % 360
    }

    /**
     * The HERE gesture callbacks below do nothing, and the boolean ones return false, leaving each
     * gesture to the map; only onPanEnd acts.
     */
    override fun onMultiFingerManipulationStart() {
        
    }

    override fun onPanStart() {
        
    }

    override fun onMultiFingerManipulationEnd() {
        
    }

    override fun onMapObjectsSelected(p0: MutableList<ViewObject>?): Boolean {
        return false
    }

    override fun onTapEvent(p0: PointF?): Boolean {
        return false
    }

    override fun onDoubleTapEvent(p0: PointF?): Boolean {
        return false
    }

    override fun onPinchLocked() {
        
    }

    override fun onPinchZoomEvent(p0: Float, p1: PointF?): Boolean {
        return false
    }

    override fun onRotateLocked() {
        
    }

    override fun onTwoFingerTapEvent(p0: PointF?): Boolean {
        return false
    }

    override fun onLongPressEvent(p0: PointF?): Boolean {
        return false
    }

    override fun onLongPressRelease() {
        
    }

    override fun onTiltEvent(p0: Float): Boolean {
        return false
    }

    override fun onRotateEvent(p0: Float): Boolean {
        return false
    }

    /**
     * After a pan ends, the new centre is read and geocoded, the same step as the camera idle
     * listener.
     */
    override fun onPanEnd() {
        updateDropOffAddress()
    }


    /**
     * Each order event is handled on the UI thread. Only an order whose status is CONFIRMED opens
     * the delivery screen, and unparseable payloads are logged.
     */
    private fun startEventSocket() {
        //Socket connection
        AppSocket.get().on(Events.ORDER_EVENT, Emitter.Listener { args ->
            activity?.runOnUiThread {
                try {
                    val orderJson = args[0].toString()
                    val order = Gson().fromJson(orderJson, Order::class.java)
                    if (order?.order_status == OrderStatus.CONFIRMED) {
                        openBookingConfirmedFragment(orderJson)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }



    /**
     * Hides the activity's route overlay, then opens the delivery screen with the raw order JSON,
     * added on top of this fragment.
     */
    internal fun openBookingConfirmedFragment(orderJson: String) {
        (activity as HomeActivity).hidepoly()
        val deliveryStartsFragment = DeliveryStartsFragment()
        val bundle = Bundle()
        bundle.putString("order", orderJson)
       deliveryStartsFragment.arguments = bundle
        // If the pop throws, for example IllegalStateException after state is saved, the add is
        // skipped too and the error is only logged.
        try {
            fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fragmentManager?.beginTransaction()?.add(R.id.container, deliveryStartsFragment)
                ?.addToBackStack("backstack")?.commitAllowingStateLoss()
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }


    /**
     * off with only the event name removes every listener on ORDER_EVENT from the shared socket,
     * not just the one added in startEventSocket.
     */
    private fun stopSocketEvent() {
        AppSocket.get().off(Events.ORDER_EVENT)
    }



}
