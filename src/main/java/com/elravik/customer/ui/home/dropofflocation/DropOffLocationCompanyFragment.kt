/*
 * Collects a transfer's pickup, destination city and drop-off, then writes them into the
 * ServiceRequestModel it shares with the other booking steps through HomeActivity. Both address
 * fields use place autocomplete. Picking a suggestion stores its coordinates and title and
 * remembers the field text, so onNext can tell a resolved address from edited text. The city list
 * is fetched once through the presenter and mirrored into a names list for the spinner, whose
 * position indexes back into it. onNext checks pickup, city and drop-off in that order, then marks
 * the route on the map and replaces the container with the vehicle-type step.
 */
package com.elravik.customer.ui.home.dropofflocation

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.mapping.Map
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.vehicles.SelectCompanyVehicleTypeFragment
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.utils.PlaceAutocompleteAdapter
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.Constants
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.StatusCode
import com.elravik.utilities.Utils
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import com.elravik.utilities.webservices.models.DropOffLocationDetail
import kotlinx.android.synthetic.main.fragment_drop_off_location_company.*

/**
 * Transfer booking: pickup address, destination city and drop-off address. The chosen city's
 * details (brand prices) go into the request for SelectCompanyVehicleTypeFragment.
 */
class DropOffLocationCompanyFragment : Fragment(), DropOffLocationCompanyContract.View {

    // The presenter is attached to this fragment in onViewCreated and detached in onDestroyView,
    // matching the view's lifetime rather than the fragment's.
    private val presenter = DropOffLocationCompanyPresenter()
    private lateinit var serviceRequest: ServiceRequestModel
    private var mGeoDataClient: GeoDataClient? = null
    // This is the activity's map, recentred on each picked address.
    private var m_map: Map? = null
    private var dialogIndeterminate: DialogIndeterminate? = null

    // Latitude and longitude both at 0.0 mark a point not yet resolved, and onNext rejects exactly
    // that pair.
    private var pLat = 0.0
    private var pLng = 0.0
    private var pAddress = ""
    private var dLat = 0.0
    private var dLng = 0.0
    private var dAddress = ""

    /**
     * The text a picked or prefilled address put in its field. Next rejects typed text that was
     * never resolved to coordinates.
     */
    private var pTempAddress = ""
    // This is the drop-off counterpart of pTempAddress. It stays empty until a suggestion is
    // picked, so onNext rejects the drop-off until then.
    private var dTempAddress = ""

    // cities and cityNames stay index-aligned: onCitiesApiSuccess rebuilds the names from cities,
    // so a spinner position is also an index into cities.
    private val cities = ArrayList<DropOffLocationDetail>()
    private val cityNames = ArrayList<String>()
    // This field outlives the view, so coming back re-selects the same city. With no cities
    // loaded, its value of 0 fails the indices check in onNext.
    private var selectedCityPosition = 0

    private lateinit var adapterPickUp: PlaceAutocompleteAdapter
    private lateinit var adapterDropOff: PlaceAutocompleteAdapter
    private lateinit var cityAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host is not HomeActivity; the client backs
        // both autocomplete adapters.
        mGeoDataClient = com.google.android.gms.location.places.Places.getGeoDataClient(activity as HomeActivity)
        // The pickup starts as the map centre chosen on the home screen; kept when coming back.
        pLat = arguments?.getDouble(Constants.LATITUDE) ?: 0.0
        // Bundle.getDouble returns 0.0 for a missing key, so without coordinates the pickup stays
        // at 0,0 and onNext asks for one.
        pLng = arguments?.getDouble(Constants.LONGITUDE) ?: 0.0
        pAddress = arguments?.getString(Constants.ADDRESS) ?: ""
        // Treating the prefilled address as a resolved pick lets onNext accept it untouched. A
        // missing ADDRESS gives empty text, which fails the empty check.
        pTempAddress = pAddress.trim()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_drop_off_location_company, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        // The request and the map are read again on each view creation, because the fragment
        // instance can outlive its view on the back stack.
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        m_map = (activity as HomeActivity).m_map
        dialogIndeterminate = DialogIndeterminate(requireActivity())
        // Addresses come from the search here, not from the map centre.
        (activity as HomeActivity).findViewById<ImageView>(R.id.ivMarker)?.visibility = View.GONE

        // Suggestions are biased to ±1 degree around the pickup.
        val bounds = LatLngBounds.builder()
            .include(LatLng(pLat + 1, pLng + 1))
            .include(LatLng(pLat - 1, pLng - 1))
            .build()
        // Both adapters share one bounds. A pickup of 24.7, 46.7 gives a box from 23.7, 45.7 to
        // 25.7, 47.7, and with no pickup the box centres on 0,0.
        adapterPickUp = PlaceAutocompleteAdapter(activity as Context, mGeoDataClient, bounds, null, m_map?.getCenter())
        adapterDropOff = PlaceAutocompleteAdapter(activity as Context, mGeoDataClient, bounds, null, m_map?.getCenter())
        acPickupAddress.setAdapter(adapterPickUp)
        acDropOffAddress.setAdapter(adapterDropOff)
        // Passing false fills the field without opening the suggestion list. On return it restores
        // the addresses kept in this fragment's fields.
        acPickupAddress.setText(pAddress, false)
        acDropOffAddress.setText(dAddress, false)

        acPickupAddress.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val item = adapterPickUp.getItem(i)
            val location = item?.position
            // Coordinates are taken only when position has at least two entries; otherwise the
            // earlier coordinates stay while the title still replaces the address.
            if ((location?.size ?: 0) > 1) {
                pLat = location?.get(0) ?: 0.0
                pLng = location?.get(1) ?: 0.0
            }
            // pAddress is the value that gets saved. pTempAddress records the field text just
            // after the pick, and any later edit makes the two differ, so onNext refuses.
            pAddress = item?.title.toString()
            pTempAddress = acPickupAddress.text.toString().trim()
            m_map?.setCenter(GeoCoordinate(pLat, pLng), Map.Animation.BOW)
        }
        // The drop-off field works the same way as the pickup, writing the d-prefixed fields.
        acDropOffAddress.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val item = adapterDropOff.getItem(i)
            val location = item?.position
            if ((location?.size ?: 0) > 1) {
                dLat = location?.get(0) ?: 0.0
                dLng = location?.get(1) ?: 0.0
            }
            dAddress = item?.title.toString()
            dTempAddress = acDropOffAddress.text.toString().trim()
            m_map?.setCenter(GeoCoordinate(dLat, dLng), Map.Animation.BOW)
        }

        // ArrayAdapter wraps cityNames itself, so refilling that list and calling
        // notifyDataSetChanged is enough to refresh the spinner.
        cityAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, cityNames)
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCity.adapter = cityAdapter
        spinnerCity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // This fires for both user and programmatic selections; onNothingSelected keeps
                // the old position.
                selectedCityPosition = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // The cities are loaded once and kept when the user comes back to this screen.
        if (cities.isEmpty()) {
            // Offline with no cities leaves the spinner empty, and onNext fails the city check
            // until the view is created again while online.
            if (CheckNetworkConnection.isOnline(activity)) {
                presenter.transferCities()
            } else {
                CheckNetworkConnection.showNetworkError(rootView)
            }
        } else {
            // The spinner and its adapter are new with each view, but they wrap the same
            // cityNames, so only the kept position needs setting again.
            spinnerCity.setSelection(selectedCityPosition)
        }

        ivBack.setOnClickListener { activity?.onBackPressed() }
        tvNext.setOnClickListener { onNext() }
    }

    private fun onNext() {
        // Both texts are trimmed the same way as the temp addresses, so surrounding spaces alone
        // never fail the comparison.
        val pickupText = acPickupAddress.text.toString().trim()
        val dropOffText = acDropOffAddress.text.toString().trim()
        Utils.hideKeyboard(activity as Activity)

        // Suppose the user picks "Main St" and then types an x. pickupText becomes "Main Stx",
        // which differs from pTempAddress, so the snack asks for a pickup even though pLat and
        // pLng are set.
        if ((pLat == 0.0 && pLng == 0.0) || pickupText.isEmpty() || pickupText != pTempAddress) {
            showSnack(rootView, R.string.pickup_address_validation_message)
            return
        }
        // The city is checked before the drop-off, so with both missing the city message shows
        // first. An empty list has no indices, so position 0 fails.
        if (selectedCityPosition !in cities.indices) {
            showSnack(rootView, R.string.s2_city_validation_message)
            return
        }
        if ((dLat == 0.0 && dLng == 0.0) || dropOffText.isEmpty() || dropOffText != dTempAddress) {
            showSnack(rootView, R.string.dropoff_address_validation_message)
            return
        }

        // ArrayList(...) gives the request its own list holding the same elements, so changing
        // that list later leaves the cached city's list alone.
        val city = cities[selectedCityPosition]
        serviceRequest.pickup_latitude = pLat
        serviceRequest.pickup_longitude = pLng
        serviceRequest.pickup_address = pAddress
        serviceRequest.dropoff_latitude = dLat
        serviceRequest.dropoff_longitude = dLng
        serviceRequest.dropoff_address = dAddress
        serviceRequest.city_id = city.city_id
        serviceRequest.city_details = ArrayList(city.city_details)
        // The route sets order_distance when it arrives.
        (activity as HomeActivity).showMarker(LatLng(pLat, pLng), LatLng(dLat, dLng))

        // The transaction is added to the back stack, so back returns to this fragment with its
        // fields intact. If fragmentManager is null, nothing happens.
        fragmentManager?.beginTransaction()
            ?.replace(R.id.container, SelectCompanyVehicleTypeFragment())
            ?.addToBackStack("backstack")
            ?.commit()
    }

    override fun onCitiesApiSuccess(cities: List<DropOffLocationDetail>?) {
        // The list is replaced rather than appended, so a repeated fetch does not duplicate
        // cities; a null result leaves it empty.
        this.cities.clear()
        this.cities.addAll(cities ?: emptyList())
        cityNames.clear()
        this.cities.forEach { cityNames.add(it.city_name) }
        cityAdapter.notifyDataSetChanged()
        // The selection resets to the first city, because the old position may not exist in the
        // new list.
        selectedCityPosition = 0
        spinnerCity.setSelection(0)
    }

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate?.show(isLoading)
    }

    override fun apiFailure() {
        showSWWerror(rootView)
    }

    override fun handleApiError(code: Int?, error: String?) {
        // An UNAUTHORIZED code logs the user out through AppUtils; any other code shows the server
        // message in a snack.
        if (code == StatusCode.UNAUTHORIZED) AppUtils.logout(activity as Activity)
        else showSnack(rootView, error.toString())
    }

    override fun onDestroyView() {
        presenter.detachView()
        // The loader is closed here in case a cities request is still running when the view goes.
        dialogIndeterminate?.show(false)
        Utils.hideKeyboard(activity as Activity)
        super.onDestroyView()
    }
}
