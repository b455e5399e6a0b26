/*
 * Lets the customer set a pickup point, a main drop-off point and up to two extra stops on the map
 * that HomeActivity owns, then writes them into the activity's service request and opens the next
 * screen. Four flags pick the active field, and tapping a field sets its own flag and clears the
 * other three. A pan start clears the active field, and a pan end reads the map centre and
 * reverse-geocodes it through one of four address listeners. Picking a suggestion or a Places
 * Autocomplete result sets coordinates and text directly. Each main field keeps a copy of its last
 * resolved text, and Next accepts a point only while the field still shows that text.
 */
package com.elravik.customer.ui.home.dropofflocation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.widget.Autocomplete
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.ViewObject
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapGesture
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.orderdetails.supplies.EnterOrderDetailsFragment
import com.elravik.customer.ui.home.vehicles.SelectVehicleTypeFragment
import com.elravik.customer.utils.PlaceAutocompleteAdapter
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.StopsModel
import com.elravik.utilities.CategoryId
import com.elravik.utilities.MapUtils
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.Utils
import com.elravik.utilities.constants.PREF_MAP_VIEW
import com.elravik.utilities.constants.ZOOM_LEVEL
import com.elravik.utilities.location.LocationProvider
import com.elravik.utilities.hideKeyboard
import com.elravik.utilities.showSnack
import kotlinx.android.synthetic.main.fragment_drop_off_location.*
import java.io.IOException

/**
 * Implements the gesture listener for onPanStart and onPanEnd; the other gesture callbacks do
 * nothing or return false.
 */
class DropOffLocationFragment : Fragment(), View.OnClickListener, MapGesture.OnGestureListener {

    //Location Providers
    private var currentLocation: Location? = null

    //map
    private var m_map: Map? = null
    private var m_mapFragment: AndroidXMapFragment? = null
    private var cameraMoveReason: Int = 0

    //latitude-longitude
    private var pLat: Double = 0.0
    /**
     * With pLat, the pickup point. 0.0 on both axes means no point: Next needs at least one axis
     * to be nonzero, while recentring on a field tap needs both axes to be nonzero.
     */
    private var pLng: Double = 0.0
    /**
     * With dLng, the main drop-off point, under the same 0.0 rule as the pickup.
     */
    private var dLat: Double = 0.0
    private var dLng: Double = 0.0

    /**
     * Coordinates of extra stop one, stored in stopsList under priority 1.
     */
    private var dLat_one: Double = 0.0
    private var dLng_one: Double = 0.0

    /**
     * Coordinates of extra stop two, stored in stopsList under priority 2.
     */
    private var dLat_two: Double = 0.0
    private var dLng_two: Double = 0.0

    /**
     * True when the last pan ended at a distance below 1 from currentLocation, as MapUtils
     * measures it. It picks the my-location icon and is saved into the request at Next.
     */
    private var isCurrentLocation: Boolean = false

    //address
    private var pAddress = ""
    /**
     * Pickup text at the moment it was last set from a resolved point. Next compares the trimmed
     * field text to it, so a typed edit after that fails the check.
     */
    private var pTempAddress = ""
    private var dAddress = ""
    private var dAddress_one = ""
    private var dAddress_two = ""
    /**
     * Drop-off counterpart of pTempAddress, used the same way by Next.
     */
    private var dTempAddress = ""

    /**
     * Extra stops with at most one entry per priority, because each resolve for a stop removes
     * that priority's entry before it appends a new one. Example: setting stop two and then stop
     * one gives [2, 1], and Next sorts that to [1, 2].
     */
    var stopsList: ArrayList<StopsModel> = ArrayList()

    /**
     * When true, Next refuses to continue without a valid pickup. It is set for freight and tow
     * categories, and set again whenever the pickup is cleared.
     */
    private var isPickupAddressRequired: Boolean = false

    //geocode address
    var addresses: List<Address>? = null
    var geocoder: Geocoder? = null

    /**
     * Whether the stop fields are shown. The iv_dropoff_del button reveals stop one, then stop
     * two, and on a third press it shows a snack instead.
     */
    private var isFirstStopVisible : Boolean = false
    private var isSecondStopVisible : Boolean = false

    /**
     * Along with isPickupSelected and isDropAddress, these choose the field that pans and the
     * my-location button edit. clearAddressOnCameraMove and onPanEnd test the flags in the order
     * pickup, stop one, stop two, drop, so only the first true flag acts.
     */
    private var isFirstStopClicked: Boolean = false
    private var isSecondStopClicked : Boolean = false
    /**
     * Starts true, so before any field is tapped a pan edits the pickup. onViewCreated turns it
     * off for the GAS, MINERAL_WATER and WATER_TANKER categories.
     */
    private var isPickupSelected: Boolean = true
    private var isDropAddress : Boolean = false

    /**
     * One suggestion adapter per field. Each item click listener reads the chosen item from its
     * own adapter by position, so a field must keep the adapter it was given.
     */
    private lateinit var adapterPickUp: PlaceAutocompleteAdapter
    private lateinit var adapterDropOff: PlaceAutocompleteAdapter
    private lateinit var adapterDropOff_one: PlaceAutocompleteAdapter
    private lateinit var adapterDropOff_two: PlaceAutocompleteAdapter

    private var serviceRequest: ServiceRequestModel? = null

    /**
     * Legacy Places client passed to every suggestion adapter for its queries.
     */
    private var mGeoDataClient: GeoDataClient? = null

    //google autocomplete
    val AUTOCOMPLETE_REQUEST_CODE_FROM = 1213
    /**
     * With AUTOCOMPLETE_REQUEST_CODE_FROM, these codes tell onActivityResult whether a Places
     * Autocomplete result is meant for the pickup or for the drop-off.
     */
    val AUTOCOMPLETE_REQUEST_CODE_TO = 1214

    /**
     * Country code of the first reverse-geocoding result for the pickup in onViewCreated. It stays
     * empty when that lookup returns nothing.
     */
    var ISO_CODE:String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment instance, so the client survives view re-creation when the
        // user comes back from the next screen.
        mGeoDataClient = com.google.android.gms.location.places.Places.getGeoDataClient(activity as HomeActivity)
        // Explode transitions need API 21, so older devices show the fragment without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_drop_off_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The map and its fragment belong to HomeActivity and are only borrowed here. The centre
        // pin is shown while picking, and Next hides it again.
        m_map = (activity as HomeActivity).m_map
        m_mapFragment = (activity as HomeActivity).m_mapFragment
        (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker).visibility = View.VISIBLE

        (activity as HomeActivity).serviceRequestModel.category_brand_id = -1
        // The fragment can outlive its view, so each new view starts with an empty stop list,
        // empty stop fields and both stop fields hidden.
        stopsList.clear()
        isFirstStopClicked = false
        isSecondStopClicked = false
        isFirstStopVisible = false
        isSecondStopVisible = false
        acDropOffAddressone.setText("")
        acDropOffAddresstwo.setText("")

        // Reverse geocoder used for the initial pickup address below.
        geocoder = Geocoder(context)

        (activity as HomeActivity).getMapAsync()

        // Map View changes
        val mapViewType = SharedPrefs.with(activity as Context).getInt(PREF_MAP_VIEW, 1)
        tvMapNormal.isSelected = mapViewType == 1
        tvSatellite.isSelected = mapViewType == 2

        // Missing values from the request fall back to 0.0, which the rest of the code reads as no
        // point.
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        pLat = serviceRequest?.pickup_latitude ?: 0.0
        pLng = serviceRequest?.pickup_longitude ?: 0.0
        dLat = serviceRequest?.dropoff_latitude ?: 0.0
        dLng = serviceRequest?.dropoff_longitude ?: 0.0

        // The blue icon shows the request was last placed at the device location.
        isCurrentLocation = serviceRequest?.isCurrentLocation ?: false
        if (isCurrentLocation) {
            fabMyLocation.setImageResource(R.drawable.ic_my_location_blue)
        } else {
            fabMyLocation.setImageResource(R.drawable.ic_my_location)
        }

        // Registers this fragment for map gestures; onDestroyView removes it again.
        m_mapFragment?.mapGesture?.addOnGestureListener(this, 0, false)

        try {

            // Asks for up to 10 matches but uses only the first. Its address lines are joined with
            // commas, so lines "A" and "B" become "A,B". The lookup still runs when the pickup is
            // 0.0, 0.0.
            addresses = geocoder?.getFromLocation(pLat, pLng, 10)
            if (!addresses.isNullOrEmpty()) {
                ISO_CODE = addresses!![0]?.countryCode
                val builder = StringBuilder()
                for (i in 0..addresses!![0].maxAddressLineIndex) {
                    builder.append(addresses!![0].getAddressLine(i))
                    if (i != addresses!![0].maxAddressLineIndex) {
                        builder.append(",")
                    }
                }
                pAddress = builder.toString()
                serviceRequest?.pickup_address = pAddress
            }
        } catch (e: IOException) {
            // Geocoder throws IOException when the lookup fails, and the pickup text then comes
            // from the request unchanged.
            e.printStackTrace()
        }

        // Read back from the request, so a successful lookup above and a previously saved address
        // reach the field by the same route.
        pAddress = serviceRequest?.pickup_address ?: ""
        dAddress = serviceRequest?.dropoff_address ?: ""

        val builder = LatLngBounds.builder()
        // Delivery categories hide the pickup and work only on the drop-off. Freight and tow
        // categories edit both points. For any other category no branch runs and the bounds
        // builder stays empty.
        when (serviceRequest?.category_id) {
            CategoryId.GAS, CategoryId.MINERAL_WATER, CategoryId.WATER_TANKER -> {
                isPickupSelected = false
                isDropAddress = true
                isPickupAddressRequired = false
                acPickupAddress?.visibility = View.GONE
                // Suggestion bounds span one degree each way around the pickup. Example: a pickup
                // at 24.8, 67.0 gives a box from 23.8, 66.0 to 25.8, 68.0.
                builder.include(LatLng(pLat + 1, pLng + 1))
                builder.include(LatLng(pLat - 1, pLng - 1))
            }

            CategoryId.FREIGHT, CategoryId.TOW, CategoryId.FREIGHT_2 -> {
                isPickupSelected = true
                isPickupAddressRequired = true
                // Not focusable in touch mode, so a tap reaches the click listeners below, and
                // each listener then makes only the tapped field focusable.
                acPickupAddress?.isFocusable = false
                acPickupAddress?.isFocusableInTouchMode = false
                acDropOffAddress?.isFocusable = false
                acDropOffAddress?.isFocusableInTouchMode = false
                (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)
                // Recentres only when both pickup axes are nonzero.
                if (pLat != 0.0 && pLng != 0.0) {
                    m_map?.setCenter(GeoCoordinate(pLat, pLng), Map.Animation.BOW)
                }
                // Here the bounds box sits one degree each way around the drop-off point instead
                // of the pickup.
                builder.include(LatLng(dLat + 1, dLng + 1))
                builder.include(LatLng(dLat - 1, dLng - 1))

                acPickupAddress.visibility = View.VISIBLE
                // Biased to the bounds and to the current map centre, which may be null if the map
                // is not ready.
                adapterPickUp = PlaceAutocompleteAdapter(activity as Context, mGeoDataClient, builder.build(), null, m_map?.getCenter())

                acPickupAddress?.setAdapter(adapterPickUp)
                acPickupAddress?.onItemClickListener = onPickupItemClickListener

                // Makes the pickup the active field, gives it the only focus and moves the map to
                // the stored pickup so a later pan starts from there.
                acPickupAddress?.setOnClickListener {
                    isPickupSelected = true
                    isFirstStopClicked = false
                    isSecondStopClicked = false
                    isDropAddress = false
                    acPickupAddress?.isFocusable = true
                    acPickupAddress?.isFocusableInTouchMode = true
                    acDropOffAddress?.isFocusable = false
                    acDropOffAddress?.isFocusableInTouchMode = false
                    acDropOffAddressone?.isFocusable = false
                    acDropOffAddressone?.isFocusableInTouchMode = false
                    acDropOffAddresstwo?.isFocusable = false
                    acDropOffAddresstwo?.isFocusableInTouchMode = false
                    acPickupAddress.requestFocus()
                    (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)

                    if (pLat != 0.0 && pLng != 0.0) {
                        m_map?.setCenter(GeoCoordinate(pLat, pLng), Map.Animation.BOW)
                    }
                }

                // Same switch as the pickup listener, but for the main drop-off field and its
                // stored point.
                acDropOffAddress.setOnClickListener {
                    isPickupSelected = false
                    isFirstStopClicked = false
                    isSecondStopClicked = false
                    isDropAddress = true
                    acPickupAddress?.isFocusable = false
                    acPickupAddress?.isFocusableInTouchMode = false
                    acDropOffAddress?.isFocusable = true
                    acDropOffAddress?.isFocusableInTouchMode = true
                    acDropOffAddressone?.isFocusable = false
                    acDropOffAddressone?.isFocusableInTouchMode = false
                    acDropOffAddresstwo?.isFocusable = false
                    acDropOffAddresstwo?.isFocusableInTouchMode = false
                    acDropOffAddress.requestFocus()
                    (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)
                    if (dLat != 0.0 && dLng != 0.0) {
                        m_map?.setCenter(GeoCoordinate(dLat, dLng), Map.Animation.BOW)
                    }
                }

                // The field is filled first and its trimmed text is then captured as pTempAddress,
                // so Next accepts the untouched field.
                acPickupAddress.setText(pAddress)
                pTempAddress = acPickupAddress.text.toString().trim()
            }
        }

        // With no point included, LatLngBounds.Builder.build() throws IllegalStateException. The
        // catch then skips the rest of this block.
        try {

            // All three drop-off adapters share the bounds built for the category above.
            adapterDropOff = PlaceAutocompleteAdapter(activity as Context, mGeoDataClient, builder.build(), null, m_map?.getCenter())
            acDropOffAddress.setAdapter(adapterDropOff)

            adapterDropOff_one = PlaceAutocompleteAdapter(activity as Context, mGeoDataClient, builder.build(), null, m_map?.getCenter())
            acDropOffAddressone.setAdapter(adapterDropOff_one)

            adapterDropOff_two = PlaceAutocompleteAdapter(activity as Context, mGeoDataClient, builder.build(), null, m_map?.getCenter())
            acDropOffAddresstwo.setAdapter(adapterDropOff_two)

            // Makes stop one the active field, and only it focusable. The map recentres only if
            // stop one already has both axes nonzero.
            acDropOffAddressone.setOnClickListener {
                isFirstStopClicked = true
                isSecondStopClicked = false
                isPickupSelected = false
                isDropAddress = false
                acPickupAddress?.isFocusable = false
                acPickupAddress?.isFocusableInTouchMode = false
                acDropOffAddress?.isFocusable = false
                acDropOffAddress?.isFocusableInTouchMode = false
                acDropOffAddressone?.isFocusable = true
                acDropOffAddressone?.isFocusableInTouchMode = true
                acDropOffAddresstwo?.isFocusable = false
                acDropOffAddresstwo?.isFocusableInTouchMode = false
                acDropOffAddressone.requestFocus()
                (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)
                if (dLat_one != 0.0 && dLng_one != 0.0) {
                    m_map?.setCenter(GeoCoordinate(dLat_one, dLng_one), Map.Animation.BOW)
                }
            }

            // Same as the stop one listener, but for stop two.
            acDropOffAddresstwo.setOnClickListener {
                isFirstStopClicked = false
                isSecondStopClicked = true
                isPickupSelected = false
                isDropAddress = false
                acPickupAddress?.isFocusable = false
                acPickupAddress?.isFocusableInTouchMode = false
                acDropOffAddress?.isFocusable = false
                acDropOffAddress?.isFocusableInTouchMode = false
                acDropOffAddressone?.isFocusable = false
                acDropOffAddressone?.isFocusableInTouchMode = false
                acDropOffAddresstwo?.isFocusable = true
                acDropOffAddresstwo?.isFocusableInTouchMode = true
                acDropOffAddresstwo.requestFocus()
                (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker)?.setImageResource(R.drawable.ic_drop_location_mrkr)
                if (dLat_two != 0.0 && dLng_two != 0.0) {
                    m_map?.setCenter(GeoCoordinate(dLat_two, dLng_two), Map.Animation.BOW)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Suggestion picks for each drop-off field go to its own listener, which reads from that
        // field's adapter.
        acDropOffAddress.onItemClickListener = onDropOffItemClickListener
        acDropOffAddressone.onItemClickListener = onDropOffItemClickListener_one
        acDropOffAddresstwo.onItemClickListener = onDropOffItemClickListener_two

        acDropOffAddress.setText(dAddress)

        setListeners()

        // Captured after setListeners so the check at Next sees the drop-off text as loaded from
        // the request.
        dTempAddress = acDropOffAddress.text.toString().trim()
    }

    private fun setListeners() {
        ivNext.setOnClickListener(this)
        tvBack.setOnClickListener(this)
        iv_pickup_del.setOnClickListener(this)
        iv_dropoff_del.setOnClickListener(this)
        tvBack.setOnClickListener(this)
        fabMyLocation.setOnClickListener(this)
        tvMapNormal.setOnClickListener(this)
        tvSatellite.setOnClickListener(this)
        iv_dropoff_del_one.setOnClickListener(this)
        iv_dropoff_del_two.setOnClickListener(this)
    }

    /**
     * Handles Next, my location, the field clear and stop buttons, Back and the map type tabs.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivNext -> {
                Utils.hideKeyboard(activity as Activity)
                // A pickup is valid when either axis is nonzero, the field is not empty, and its
                // trimmed text still equals pTempAddress. An invalid pickup stops Next only when
                // isPickupAddressRequired is set; otherwise it is passed on as it stands.
                if ((pLat != 0.0 || pLng != 0.0) && !acPickupAddress.text.isNullOrEmpty() && pTempAddress == acPickupAddress.text.toString().trim()) {

                } else if (isPickupAddressRequired) {
                    rootView.showSnack(getString(R.string.pickup_address_validation_message))
                    return
                }

                // Same three-part check for the drop-off, which every category requires.
                if ((dLat != 0.0 || dLng != 0.0) && !acDropOffAddress.text.isNullOrEmpty() && dTempAddress == acDropOffAddress.text.toString().trim()) {
                    rootView.hideKeyboard()

                    // The request receives the values only after both checks pass, so a failed
                    // Next leaves the request as it was.
                    serviceRequest?.pickup_latitude = pLat
                    serviceRequest?.pickup_longitude = pLng
                    serviceRequest?.pickup_address = pAddress
                    serviceRequest?.dropoff_latitude = dLat
                    serviceRequest?.dropoff_longitude = dLng
                    serviceRequest?.dropoff_address = dAddress
                    serviceRequest?.isCurrentLocation = isCurrentLocation
                    // Stops go in their order, whichever field was filled first.
                    stopsList.sortBy { it.priority }
                    serviceRequest?.stops = stopsList
                    (activity as HomeActivity).showMarker(LatLng(pLat, pLng), LatLng(dLat, dLng))


                    (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker).visibility = View.GONE

                    // Delivery categories go to order details and freight and tow go to vehicle
                    // type. Any other category opens nothing, although the pin is already hidden.
                    when (serviceRequest?.category_id) {
                        CategoryId.GAS,
                        CategoryId.MINERAL_WATER,
                        CategoryId.WATER_TANKER -> {
                            // Kept on the back stack, so Back returns here and onViewCreated runs
                            // again with the saved request.
                            fragmentManager?.beginTransaction()
                                ?.replace(R.id.container, EnterOrderDetailsFragment())
                                ?.addToBackStack("backstack")
                                ?.commit()
                        }
                        CategoryId.FREIGHT,
                        CategoryId.TOW,
                        CategoryId.FREIGHT_2 -> {
                            fragmentManager?.beginTransaction()
                                ?.replace(R.id.container, SelectVehicleTypeFragment())
                                ?.addToBackStack("backstack")
                                ?.commit()
                        }
                    }
                } else {
                    rootView.showSnack(getString(R.string.dropoff_address_validation_message))
                }
            }

            R.id.fabMyLocation -> {
                // Uses the last known fix when there is one. Otherwise it waits for a fresh one
                // through startLocationUpdates.
                LocationProvider.CurrentLocationBuilder(activity as Activity).build()
                    .getLastKnownLocation(OnSuccessListener { location ->
                        currentLocation = location
                        if (location != null) {
                            focusOnLocation(location.latitude, location.longitude)
                        } else {
                            startLocationUpdates()
                        }
                    })
            }

            // Makes the pickup active and clears it. The field stays empty until the next pan or
            // pick.
            R.id.iv_pickup_del -> {
                isPickupSelected = true
                isFirstStopClicked = false
                isSecondStopClicked = false
                isDropAddress = false
                clearAddressOnCameraMove()
            }

            // Reveals the next hidden stop field, one per press, up to two.
            R.id.iv_dropoff_del -> {
                if (!isFirstStopVisible){
                    isFirstStopVisible = true
                    acDropOffAddressone.visibility = View.VISIBLE
                    iv_dropoff_del_one.visibility = View.VISIBLE
                }else{
                    if (isSecondStopVisible){
                        rootView.showSnack(getString(R.string.no_allowed_to_add_more_location))
                    }else{
                        isSecondStopVisible = true
                        acDropOffAddresstwo.visibility = View.VISIBLE
                        iv_dropoff_del_two.visibility = View.VISIBLE
                    }
                }
            }

            R.id.iv_dropoff_del_one -> {
                isFirstStopVisible = false
                // The stop leaves the list that Next books, whether or not this field was the
                // active one. Its text and field are hidden, and the add button is shown again.
                for (i in 0 until stopsList.size) {
                    // The break is required: the range was fixed before the loop, and removing an
                    // item shifts the later ones down.
                    if (stopsList[i].priority == 1) {
                        stopsList.removeAt(i)
                        break
                    }
                }
                isFirstStopClicked = false
                acDropOffAddressone.setText("")
                acDropOffAddressone.visibility = View.GONE
                iv_dropoff_del_one.visibility = View.GONE
                iv_dropoff_del.visibility = View.VISIBLE
            }

            R.id.iv_dropoff_del_two -> {
                isSecondStopVisible = false
                // Removes only the priority 2 entry; the break guards the index the same way as
                // for stop one.
                for (i in 0 until stopsList.size) {
                    if (stopsList[i].priority == 2) {
                        stopsList.removeAt(i)
                        break
                    }
                }
                isSecondStopClicked = false
                acDropOffAddresstwo.setText("")
                acDropOffAddresstwo.visibility = View.GONE
                iv_dropoff_del_two.visibility = View.GONE
                iv_dropoff_del.visibility = View.VISIBLE
            }

            // Defers to the activity's back handling, which pops this fragment from the back
            // stack.
            R.id.tvBack -> {
                activity?.onBackPressed()
            }

            //Map Type
            R.id.tvMapNormal -> {
                // Switches the shared map to the day scheme and saves 1, the value onViewCreated
                // reads for this tab.
                tvMapNormal?.isSelected = true
                tvSatellite?.isSelected = false
                m_map?.setMapScheme(Map.Scheme.NORMAL_DAY)
                SharedPrefs.with(activity as Context).save(PREF_MAP_VIEW, 1)
            }

            // Switches to the hybrid day scheme, satellite with labels, and saves 2.
            R.id.tvSatellite -> {
                tvMapNormal?.isSelected = false
                tvSatellite?.isSelected = true
                m_map?.setMapScheme(Map.Scheme.HYBRID_DAY)
                SharedPrefs.with(activity as Context).save(PREF_MAP_VIEW, 2)
            }
        }
    }

    /**
     * Null coordinates fall back to 0.0. The active field is cleared before recentring and, as a
     * recentre ends no pan, re-filled from the new centre by onPanEnd.
     */
    private fun focusOnLocation(lat: Double?, lng: Double?) {

        val targetLocation = LatLng(lat ?: 0.0, lng ?: 0.0)
        val builder = CameraPosition.Builder()
        builder.zoom(ZOOM_LEVEL)
        builder.target(targetLocation)
        // Clearing first empties the active field, and onPanEnd then fills it from the new centre.
        clearAddressOnCameraMove()
        cameraMoveReason = 1
        (activity as HomeActivity).m_map?.setCenter(GeoCoordinate(targetLocation.latitude, targetLocation.longitude), Map.Animation.BOW)
        onPanEnd()
    }

    // The pending one-shot update, stopped in onDestroyView if no fix has come.
    private var locationProvider: LocationProvider? = null
    private var locationCallback: LocationCallback? = null

    /**
     * Waits for one fresh fix, then stops. Any earlier pending callback is stopped first, so at
     * most one is waiting.
     */
    private fun startLocationUpdates() {
        locationCallback?.let { this.locationProvider?.stopLocationUpdates(it) }
        val builder = LocationProvider.LocationUpdatesBuilder(activity as Activity)
        // Asks for updates every second, although the callback stops after the first result.
        builder.setInterval(1000L)
        builder.setFastestInterval(1000L)
        val locationProvider = builder.build()
        this.locationProvider = locationProvider
        // The callback is stored through also before it is passed in, so onDestroyView can stop it
        // even if no fix ever arrives.
        locationProvider.startLocationUpdates(object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                currentLocation = locationResult?.lastLocation
                focusOnLocation(locationResult?.lastLocation?.latitude, locationResult?.lastLocation?.longitude)
                // Stops on the same provider instance that started the updates, which the callback
                // captures from the local value.
                locationProvider.stopLocationUpdates(this)
                (activity as HomeActivity).getMapAsync()
            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                super.onLocationAvailability(locationAvailability)
            }
        }.also { locationCallback = it })
    }

    /**
     * Receives the reverse-geocoded pickup text. The text is set while the field is not focusable,
     * and focus is then allowed again. pTempAddress takes the same text, so Next accepts it.
     */
    private val pickupAddressListener = object : LocationProvider.OnAddressListener {
        override fun getAddress(address: String, result: List<Address>) {
            pAddress = address
            acPickupAddress?.isFocusable = false
            acPickupAddress?.isFocusableInTouchMode = false
            acPickupAddress?.setText(address)
            acPickupAddress?.requestFocus()
            acPickupAddress?.isFocusable = true
            acPickupAddress?.isFocusableInTouchMode = true
            pTempAddress = address
        }
    }

    /**
     * Drop-off counterpart of pickupAddressListener; it also updates dTempAddress so Next accepts
     * the result.
     */
    private val dropOffAddressListener = object : LocationProvider.OnAddressListener {
        override fun getAddress(address: String, result: List<Address>) {
            dAddress = address
            acDropOffAddress?.isFocusable = false
            acDropOffAddress?.isFocusableInTouchMode = false
            acDropOffAddress?.setText(address)
            acDropOffAddress?.requestFocus()
            acDropOffAddress?.isFocusable = true
            acDropOffAddress?.isFocusableInTouchMode = true
            dTempAddress = address
        }
    }

    /**
     * Shows the text in stop one and replaces the priority 1 entry. It uses dLat_one and dLng_one
     * as they are when the reply arrives.
     */
    private val dropOffAddressListener_one = object : LocationProvider.OnAddressListener {
        override fun getAddress(address: String, result: List<Address>) {
            dAddress_one = address
            acDropOffAddressone?.isFocusable = false
            acDropOffAddressone?.isFocusableInTouchMode = false
            acDropOffAddressone?.setText(address)
            acDropOffAddressone?.requestFocus()
            acDropOffAddressone?.isFocusable = true
            acDropOffAddressone?.isFocusableInTouchMode = true

            for (i in 0 until stopsList.size) {
                if (stopsList[i].priority == 1) {
                    stopsList.removeAt(i)
                    break
                }
            }
            stopsList.add(StopsModel(dLat_one, dLng_one, 1, address, "1"))
        }
    }

    /**
     * Stop two counterpart; it replaces the priority 2 entry.
     */
    private val dropOffAddressListener_two = object : LocationProvider.OnAddressListener {
        override fun getAddress(address: String, result: List<Address>) {
            dAddress_two = address
            acDropOffAddresstwo?.isFocusable = false
            acDropOffAddresstwo?.isFocusableInTouchMode = false
            acDropOffAddresstwo?.setText(address)
            acDropOffAddresstwo?.requestFocus()
            acDropOffAddresstwo?.isFocusable = true
            acDropOffAddresstwo?.isFocusableInTouchMode = true

            for (i in 0 until stopsList.size) {
                if (stopsList[i].priority == 2) {
                    stopsList.removeAt(i)
                    break
                }
            }
            stopsList.add(StopsModel(dLat_two, dLng_two, 2, address, "1"))
        }
    }

    /**
     * The position list holds latitude at index 0 and longitude at index 1. A list with only one
     * element updates the latitude and leaves the old longitude in place.
     */
    private val onPickupItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
        val item = adapterPickUp.getItem(i)
        acPickupAddress.setText(item?.title)

        val location = item?.position
        if ((location?.size ?: 0) > 0) pLat = location?.get(0) ?: 0.0
        if ((location?.size ?: 0) > 1) pLng = location?.get(1) ?: 0.0
        pAddress = item?.title.toString()
        m_map?.setCenter(GeoCoordinate(pLat, pLng), Map.Animation.BOW)

        pTempAddress = acPickupAddress.text.toString().trim()

    }

    /**
     * Sets the drop-off from a suggestion, recentres on it and captures dTempAddress so Next
     * accepts it.
     */
    private val onDropOffItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
        val item = adapterDropOff.getItem(i)
        acDropOffAddress.setText(item?.title)
        val location = item?.position
        if ((location?.size ?: 0) > 0) dLat = location?.get(0) ?: 0.0
        if ((location?.size ?: 0) > 1) dLng = location?.get(1) ?: 0.0
        dAddress = item?.title.toString()
        m_map?.setCenter(GeoCoordinate(dLat, dLng), Map.Animation.BOW)

        dTempAddress = acDropOffAddress.text.toString().trim()
    }

    /**
     * Sets stop one from a suggestion, replaces its priority 1 entry in stopsList and recentres on
     * it.
     */
    private val onDropOffItemClickListener_one = AdapterView.OnItemClickListener { _, _, i, _ ->
        val item = adapterDropOff_one.getItem(i)
        acDropOffAddressone.setText(item?.title)
        val location = item?.position
        if ((location?.size ?: 0) > 0) dLat_one = location?.get(0) ?: 0.0
        if ((location?.size ?: 0) > 1) dLng_one = location?.get(1) ?: 0.0
        dAddress_one = item?.title.toString()

        for (i in 0 until stopsList.size) {
            if (stopsList[i].priority == 1) {
                stopsList.removeAt(i)
                break
            }
        }
        stopsList.add(StopsModel(dLat_one, dLng_one, 1, dAddress_one, "1"))

        m_map?.setCenter(GeoCoordinate(dLat_one, dLng_one), Map.Animation.BOW)
    }

    /**
     * Stop two counterpart; it replaces the priority 2 entry.
     */
    private val onDropOffItemClickListener_two = AdapterView.OnItemClickListener { _, _, i, _ ->
        val item = adapterDropOff_two.getItem(i)
        acDropOffAddresstwo.setText(item?.title)
        val location = item?.position
        if ((location?.size ?: 0) > 0) dLat_two = location?.get(0) ?: 0.0
        if ((location?.size ?: 0) > 1) dLng_two = location?.get(1) ?: 0.0
        dAddress_two = item?.title.toString()

        for (i in 0 until stopsList.size) {
            if (stopsList[i].priority == 2) {
                stopsList.removeAt(i)
                break
            }
        }
        stopsList.add(StopsModel(dLat_two, dLng_two, 2, dAddress_two, "1"))

        m_map?.setCenter(GeoCoordinate(dLat_two, dLng_two), Map.Animation.BOW)
    }

    /**
     * Empties the coordinates and text of the first active field, in the order pickup, stop one,
     * stop two, drop. When no flag is set, nothing happens.
     */
    private fun clearAddressOnCameraMove() {
        when {
            isPickupSelected -> {
                pLat = 0.0
                pLng = 0.0
                pAddress = ""

                // Once the pickup has been cleared, Next insists on a new one, whatever the
                // category set earlier.
                isPickupAddressRequired = true
                acPickupAddress?.setText(pAddress)
                acPickupAddress?.hideKeyboard()
            }

            // A cleared stop keeps its old entry in stopsList until a new address for it arrives
            // or its remove button is pressed.
            isFirstStopClicked -> {
                dLat_one = 0.0
                dLng_one = 0.0
                dAddress_one = ""
                acDropOffAddressone?.setText(dAddress_one)
                acDropOffAddressone?.hideKeyboard()
            }

            isSecondStopClicked -> {
                dLat_two = 0.0
                dLng_two = 0.0
                dAddress_two = ""
                acDropOffAddresstwo?.setText(dAddress_two)
                acDropOffAddresstwo?.hideKeyboard()
            }

            isDropAddress -> {
                dLat = 0.0
                dLng = 0.0
                dAddress = ""
                acDropOffAddress?.setText(dAddress)
                acDropOffAddress?.hideKeyboard()
            }
        }
    }

    /**
     * The keyboard is hidden while the activity and view still exist. The map gestures and a
     * pending location update are let go; onViewCreated registers the gestures again.
     */
    override fun onDestroyView() {
        Utils.hideKeyboard(activity as Activity)
        m_mapFragment?.mapGesture?.removeOnGestureListener(this)
        locationCallback?.let { locationProvider?.stopLocationUpdates(it) }
        super.onDestroyView()
    }

    /**
     * Only successful results are read. The FROM code fills the pickup and marks it satisfied; the
     * TO code fills the drop-off. Each sets its temp text so Next accepts it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AUTOCOMPLETE_REQUEST_CODE_FROM) {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                val placeLatLng = place.latLng
                pLat = placeLatLng!!.latitude
                pLng = placeLatLng.longitude
                pAddress = place.address.toString()
                pTempAddress = pAddress
                // A place chosen this way meets the pickup requirement even after an earlier
                // clear.
                isPickupAddressRequired = false
                acPickupAddress.setText(pAddress)
                m_map?.setCenter(GeoCoordinate(pLat, pLng), Map.Animation.BOW)
            } else if (requestCode == AUTOCOMPLETE_REQUEST_CODE_TO) {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                val placeLatLng = place.latLng
                dLat = placeLatLng!!.latitude
                dLng = placeLatLng.longitude
                dAddress = place.address.toString()
                dTempAddress = dAddress
                acDropOffAddress.setText(dAddress)
                m_map?.setCenter(GeoCoordinate(dLat, dLng), Map.Animation.BOW)
            }
        }
    }

    override fun onPinchLocked() {

    }

    /**
     * The unused gesture callbacks return false or do nothing, leaving map handling unchanged.
     */
    override fun onTapEvent(point: PointF): Boolean {
        return false
    }

    override fun onDoubleTapEvent(point: PointF): Boolean {
        return false
    }

    override fun onMultiFingerManipulationStart() {
    }

    /**
     * Runs after a user pan and directly from focusOnLocation. It reads the map centre into the
     * active field's coordinates and asks the activity's provider for an address, whose listener
     * fills the text later.
     */
    override fun onPanEnd() {
        try {
            if (isPickupSelected) {
                pLat = m_map?.getCenter()?.latitude ?: 0.0
                pLng = m_map?.getCenter()?.longitude ?: 0.0
                // The text stays empty until the listener replies, so Next cannot pass with the
                // old address in between.
                pAddress = ""
                (activity as HomeActivity).locationProvider.getAddressFromLatLng(pLat, pLng, pickupAddressListener)
            } else if (isFirstStopClicked) {
                dLat_one = m_map?.getCenter()?.latitude ?: 0.0
                dLng_one = m_map?.getCenter()?.longitude ?: 0.0
                dAddress_one = ""
                (activity as HomeActivity).locationProvider.getAddressFromLatLng(dLat_one, dLng_one, dropOffAddressListener_one)
            } else if (isSecondStopClicked) {
                dLat_two = m_map?.getCenter()?.latitude ?: 0.0
                dLng_two = m_map?.getCenter()?.longitude ?: 0.0
                dAddress_two = ""
                (activity as HomeActivity).locationProvider.getAddressFromLatLng(dLat_two, dLng_two, dropOffAddressListener_two)
            } else if (isDropAddress) {
                dLat = m_map?.getCenter()?.latitude ?: 0.0
                dLng = m_map?.getCenter()?.longitude ?: 0.0
                dAddress = ""
                (activity as HomeActivity).locationProvider.getAddressFromLatLng(dLat, dLng, dropOffAddressListener)
            }

            // Measures from the new centre to currentLocation, or to 0.0, 0.0 when there is no fix
            // yet.
            val distance = MapUtils.getDistanceBetweenTwoPoints(LatLng(m_map?.getCenter()?.latitude ?: 0.0, m_map?.getCenter()?.longitude
                    ?: 0.0), LatLng(currentLocation?.latitude ?: 0.0, currentLocation?.longitude ?: 0.0))
            // A distance below 1 counts as the device location and turns the icon blue.
            isCurrentLocation = if (distance < 1) {
                fabMyLocation?.setImageResource(R.drawable.ic_my_location_blue)
                true
            } else {
                fabMyLocation?.setImageResource(R.drawable.ic_my_location)
                false
            }
        } catch (e: Exception) {
        }
    }

    override fun onMultiFingerManipulationEnd() {

    }

    override fun onLongPressEvent(point: PointF): Boolean {
        return false
    }

    override fun onLongPressRelease() {
    }

    override fun onTwoFingerTapEvent(point: PointF): Boolean {
        return false
    }

    override fun onPinchZoomEvent(scaleFactor: Float, point: PointF): Boolean {
        return false
    }

    override fun onRotateLocked() {

    }

    override fun onRotateEvent(rotateAngle: Float): Boolean {
        return false
    }

    override fun onTiltEvent(angle: Float): Boolean {
        return false
    }

    /**
     * A pan start empties the active field and drops the current location mark; onPanEnd fills
     * both from where the pan stops.
     */
    override fun onPanStart() {
        clearAddressOnCameraMove()
        isCurrentLocation = false
    }

    /**
     * Map object taps are not handled here.
     */
    override fun onMapObjectsSelected(objects: List<ViewObject>): Boolean {
        return false
    }
}
