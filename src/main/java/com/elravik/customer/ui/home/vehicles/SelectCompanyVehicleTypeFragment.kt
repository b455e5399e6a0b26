/*
 * Lists the vehicle categories offered in the user's city for the current booking and writes the
 * chosen one into the service request shared with HomeActivity. onCreate clears the brand and
 * product ids on that request, and onViewCreated filters the activity's categories by the city's
 * brand ids before handing them to the adapter. Each list tap (onItemSelected) and the Next button
 * copy the adapter's selection, city price, estimated time and city detail id into the request,
 * then replace the container with the next booking screen. Freight-2 requests take the category's
 * first product and go straight to a detail or confirmation screen; all other requests go to the
 * sub-model list. getFinalCharge derives a rounded fare from a product's distance pricing and a
 * category percentage.
 */
package com.elravik.customer.ui.home.vehicles

import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.android.mpa.mapping.Map
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.comfirmbooking.ConfirmBookingFragment
import com.elravik.customer.ui.home.submodels.SelectSubModelsFragment
import com.elravik.customer.utils.MaxHeightRecyclerView
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.homeapi.Category
import com.elravik.customer.webservices.models.homeapi.Product
import com.elravik.utilities.CategoryId
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.showSnack
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.constants.SERVICES
import com.elravik.utilities.webservices.models.AppDetail
import com.elravik.utilities.webservices.models.CityDetail
import com.elravik.utilities.webservices.models.Service
import kotlin.math.roundToLong

/**
 * Registers itself with its own adapter, so list taps arrive in onItemSelected; the adapter exists
 * only when at least one category matches the city.
 */
class SelectCompanyVehicleTypeFragment : Fragment(), SelectCompanyAdapterVehicleTypeAdapter.ItemSelectedListener {


    /**
     * Same object as HomeActivity.serviceRequestModel, so every field set here is seen by the
     * following fragments; it is assigned in onCreate, which must run before any other member uses
     * it.
     */
    private lateinit var serviceRequest: ServiceRequestModel
    private var categoriesList: ArrayList<Category>? = ArrayList()
    private var adapter: SelectCompanyAdapterVehicleTypeAdapter? = null
    /**
     * Unfiltered categories copied from the activity; categoriesList holds only the subset that is
     * shown.
     */
    private var categoriesvehicleList: ArrayList<Category>? = ArrayList()
    private var isMinimized = false
    private var city_details: ArrayList<CityDetail>? = ArrayList()
    private var map: Map? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setting both ids to -1 drops any brand or product picked earlier, so getSelectedPosition
        // later falls back to row 0 unless a category carries brand id -1.
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        serviceRequest.category_brand_id = -1
        serviceRequest.category_brand_product_id = -1
        Log.e("Test", "future: ${serviceRequest?.future}")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_select_company_vehicle_type,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        map = (activity as HomeActivity).m_map
        // onViewCreated runs again when Back returns to this fragment, so every list is cleared
        // before it is refilled; without this the rows would be duplicated.
        categoriesvehicleList?.clear()
        Log.e("Test", "category: ${(activity as HomeActivity).serviceDetails?.categories}")

        // The as? cast gives null when categories is null or not an ArrayList, and then an empty
        // list is added.
        categoriesvehicleList?.addAll((activity as HomeActivity).serviceDetails?.categories as? ArrayList<Category> ?: arrayListOf())
        city_details?.clear()
        categoriesList?.clear()
        city_details?.addAll(serviceRequest?.city_details ?: arrayListOf())

        // Keep only the vehicle categories offered in the selected city
        city_details?.let {
            // The outer loop runs over city details, so order follows city_details: city brand ids
            // [3, 1] with categories of brand ids 1, 2, 3 give the rows [3, 1].
            for (cityDetail in it) {
                categoriesvehicleList?.let {
                    for (category in it) {
                        if (cityDetail.brand_id == category.category_brand_id) {
                            categoriesList?.add(category)
                        }
                    }
                }
            }
        }

        if (!categoriesList.isNullOrEmpty()) {
            // A null brand id is searched as 0; the returned index is the row the adapter starts
            // with.
            val position = getSelectedPosition(serviceRequest.category_brand_id ?: 0)

            view.findViewById<MaxHeightRecyclerView>(R.id.rvCompanies)?.layoutManager =
                LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            adapter = SelectCompanyAdapterVehicleTypeAdapter(
                categoriesList,
                position
            )
            view.findViewById<MaxHeightRecyclerView>(R.id.rvCompanies)?.adapter = adapter
            adapter?.setItemSelectedListener(this)
        }

        setListeners()
    }

    /**
     * The Category objects come from the activity and outlive this view, so the selected row's
     * isSelected flag is cleared here; otherwise it would still be set when the list is rebuilt.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (categoriesList.isNullOrEmpty().not()) {
            // With no adapter the flag on row 0 is cleared.
            categoriesList?.get(adapter?.selectedPosition ?: 0)?.isSelected = false
        }
    }

    private fun setListeners() {
        requireView().findViewById<TextView>(R.id.tvNext).setOnClickListener {
            // An empty list means no adapter was created, so the snack and early return keep the
            // request fields below from being filled with nulls.
            if (categoriesList?.isEmpty() == true) {
                showSnack(
                    requireView().findViewById<CardView>(R.id.rootView),
                    R.string.no_vehicles_available
                )
                return@setOnClickListener
            }

            serviceRequest.category_brand_id = adapter?.selectedCategoryBrandId



            serviceRequest.brandName=adapter?.selectedCategoryBrandName
            serviceRequest.brandPic=adapter?.selectedCategoryBrandpic


            // The loop does not stop at the first match, so when several city details share the
            // brand id the last one sets time, charge and city_detail_id.
            city_details?.let {
                for (cityDetail in it) {
                    if (adapter?.selectedCategoryBrandId == cityDetail.brand_id) {
                        serviceRequest.estimatedTime=cityDetail.estimated_time.toString()
                        serviceRequest.final_charge=cityDetail.price.toDouble()
                        serviceRequest.city_detail_id=cityDetail.city_detail_id

                    }
                }
            }


            // Category 7 skips the sub-model step and goes straight to booking confirmation
            if (serviceRequest.category_id == CategoryId.FREIGHT_2) {
                // The list is non-empty here, which means onViewCreated created the adapter, so
                // selectedPosition is not null.
                val selectedPosition = adapter?.selectedPosition
                if (categoriesList?.get(selectedPosition!!)?.products.isNullOrEmpty()
                    .not()
                ) {
                    // Only the first product of the chosen category is used; with no products the
                    // product id keeps the -1 set in onCreate.
                    serviceRequest.category_brand_product_id =
                        categoriesList?.get(selectedPosition!!)?.products!![0].category_brand_product_id
                    serviceRequest.productName =
                        categoriesList?.get(selectedPosition!!)?.products!![0].name

                }
                // Freight-2 skips the screens that would fill these fields, so they are reset to
                // empty values.
                serviceRequest.images=arrayListOf()
                serviceRequest.product_weight=0
                serviceRequest.material_details=""
                serviceRequest.details=""


                // The profile is read from shared preferences; when it or its user is null, each
                // customer field below is set to null.
                val appDetail = SharedPrefs.with(requireContext()).getObject(PROFILE, AppDetail::class.java)

                serviceRequest?.apply {
                    customer_name = appDetail?.user?.firstName
                    customer_last_name = appDetail?.user?.lastName
                    customer_phone_number = appDetail?.user?.phone_number
                    customer_phone_code = appDetail?.user?.phone_code
                    customer_passport=appDetail?.user?.nationalId


                    customer_email = appDetail?.user?.email



                }




                // addToBackStack lets Back return here, which rebuilds the view and runs
                // onViewCreated again.
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.container, ConfirmBookingFragment())
                    ?.addToBackStack("backstack")
                    ?.commit()
            } else {


                // The products of the chosen category are passed as JSON under the "submodels"
                // key.
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.container, SelectSubModelsFragment().apply {
                        arguments = Bundle().apply {
                            putString(
                                "submodels",
                                Gson().toJson(adapter?.selectedCategoryProducts)
                            )
                        }
                    })
                    ?.addToBackStack("backstack")
                    ?.commit()
            }
        }

        // Toggles the list between hidden and shown; the arrow rotates 180 degrees while hidden,
        // and isMinimized tracks the state across taps.
        requireView().findViewById<ImageView>(R.id.imghide).setOnClickListener {
            if (!isMinimized) {
                requireView().findViewById<MaxHeightRecyclerView>(R.id.rvCompanies).visibility =
                    View.GONE
                isMinimized = true
                requireView().findViewById<ImageView>(R.id.imghide).rotation = 180F
            } else {
                requireView().findViewById<MaxHeightRecyclerView>(R.id.rvCompanies).visibility =
                    View.VISIBLE
                isMinimized = false
                requireView().findViewById<ImageView>(R.id.imghide).rotation = 0F
            }
        }

    }


    /**
     * Called by the adapter after a row is tapped, so the adapter's selected fields already point
     * at that row.
     */
    override fun onItemSelected(position: Int) {


        // Unlike Next, this check does not return, so the steps below still run after the snack.
        if (categoriesList?.isEmpty() == true) {
            showSnack(
                requireView().findViewById<CardView>(R.id.rootView),
                R.string.no_vehicles_available
            )
        }
        // This runs on each tap in the list and fills the same request fields as Next, with
        // city_detail_id. It also copies seating capacity and luggage count.
        serviceRequest.category_brand_id = adapter?.selectedCategoryBrandId
        serviceRequest.brandName=adapter?.selectedCategoryBrandName
        serviceRequest.brandPic=adapter?.selectedCategoryBrandpic
        serviceRequest.sitting_cap=adapter?.selectSittingcap
        serviceRequest.numof_luggages=adapter?.selectluggage

        city_details?.let {
            for (cityDetail in it) {
                if (adapter?.selectedCategoryBrandId == cityDetail.brand_id) {
                    serviceRequest.estimatedTime=cityDetail.estimated_time.toString()
                    serviceRequest.final_charge=cityDetail.price.toDouble()
                    serviceRequest?.city_detail_id=cityDetail.city_detail_id

                }
            }
        }

        // On this path freight-2 opens VehicleDetailFragment and does not copy the customer
        // profile into the request.
        if (serviceRequest.category_id == CategoryId.FREIGHT_2) {
            val selectedPosition = adapter?.selectedPosition
            if (categoriesList?.get(selectedPosition!!)?.products.isNullOrEmpty().not()) {
                serviceRequest.category_brand_product_id =
                    categoriesList?.get(selectedPosition!!)?.products!![0].category_brand_product_id
                serviceRequest.productName =
                    categoriesList?.get(selectedPosition!!)?.products!![0].name

            }

            serviceRequest.images= arrayListOf()
            serviceRequest.product_weight=0
            serviceRequest.material_details=""
            serviceRequest.details=""

            fragmentManager?.beginTransaction()
                ?.replace(R.id.container, VehicleDetailFragment())
                ?.addToBackStack("backstack")
                ?.commit()
        } else {
            fragmentManager?.beginTransaction()
                ?.replace(R.id.container, SelectSubModelsFragment().apply {
                    arguments = Bundle().apply {
                        putString(
                            "submodels",
                            Gson().toJson(adapter?.selectedCategoryProducts)
                        )
                    }
                })
                ?.addToBackStack("backstack")
                ?.commit()
        }
    }

    /**
     * Linear search for the first row with the given brand id; when none matches, or the list is
     * empty, it returns 0. E.g. brand ids [3, 1] searched for 1 give 1.
     */
    private fun getSelectedPosition(categoryBrandId: Int): Int {
        for (index in 0 until (categoriesList?.size ?: 0)) {
            if (categoriesList?.get(index)?.category_brand_id?.equals(categoryBrandId) == true) {
                return index
            }
        }
        return 0
    }

    /**
     * Reads the saved services JSON, then prices the product by distance; a product without
     * price_per_distance yields 0.
     */
    private fun getFinalCharge(selectedProduct: Product?, selectedCategory: Category?): Double {
        val finalCharge: Double?
        val services = Gson().fromJson<List<Service>>(
            SharedPrefs.with(activity).getString(SERVICES, ""),
            object : TypeToken<List<Service>>() {}.type
        )
        var serviceCategoryPercentage: Float? = null
        if (selectedProduct?.price_per_quantity != null) {
            val basicCharge: Double? =
                selectedProduct.price_per_quantity?.times(
                    serviceRequest.product_quantity ?: 1
                )?.toDouble()
            val startingRate: Double? =
                selectedProduct.alpha_price?.toDouble() ?: 0.0
            val distanceRate: Double? =
                serviceRequest?.order_distance?.let {
                    selectedProduct?.price_per_distance?.times(
                        it
                    )?.toDouble()
                }
            val total = basicCharge?.plus(startingRate ?: 0.0)?.plus(distanceRate ?: 0.0)
        }

        // Each service whose category matches the request overwrites the percentage, so the last
        // match is the one kept.
        for (eachService in services) {
            if (eachService.category_id == serviceRequest?.category_id) {
                serviceCategoryPercentage = eachService.buraq_percentage?.toFloat()
            }
        }

        // Price is price_per_distance × order_distance + alpha_price, with a missing distance
        // counted as 0; e.g. 2 × 10 + 3 = 23.
        finalCharge = if (selectedProduct?.price_per_distance != null) {
            var finalPrice = selectedProduct.price_per_distance?.toDouble()
                ?.times((serviceRequest.order_distance ?: 0F).toDouble())
                ?.plus(selectedProduct.alpha_price?.toDouble() ?: 0.0)

            if (finalPrice != null) {
                // Minimum fare of 5, otherwise add the category's percentage
                if (finalPrice < 5.0) {
                    finalPrice = 5.0
                } else {
                    // The category's percentage is added on top: with 10, 23 becomes 23 + 2.3 =
                    // 25.3; a base of 1 × 2 + 1 = 3 is raised to 5 instead.
                    finalPrice = finalPrice.plus(finalPrice.times((selectedCategory?.buraq_percentage?.div(100) ?: 0F).toDouble()))
                }
            }
            finalPrice
        } else {
            null
        }
        // A null charge becomes 0; roundToLong rounds to the nearest whole number with halves
        // going up, so 25.3 gives 25 and 25.5 gives 26, returned as a Double.
        return (finalCharge ?: 0.0).roundToLong().toDouble()
    }
    }
