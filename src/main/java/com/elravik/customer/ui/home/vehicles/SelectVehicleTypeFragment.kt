/*
 * Shows a horizontal list of vehicle categories taken from the hosting HomeActivity and writes the
 * chosen one into the activity's ServiceRequestModel before navigating on. The adapter's item
 * callback and the Next button make the same decision. When the request's category_id equals
 * CategoryId.FREIGHT_2, the first product of the chosen category is filled in, a charge is set and
 * ConfirmBookingFragment replaces the container. Otherwise the category's products go as JSON to
 * SelectSubModelsFragment. onCreate must run before any selection, because it binds serviceRequest
 * and resets its brand and product ids to -1.
 */
package com.elravik.customer.ui.home.vehicles

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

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
import com.elravik.utilities.constants.SERVICES
import com.elravik.utilities.webservices.models.Service

import kotlin.math.roundToLong

/**
 * Registers itself as the adapter's listener in onViewCreated, so taps on list rows arrive in
 * onItemSelected.
 */
class SelectVehicleTypeFragment : Fragment(), SelectVehicleTypeAdapter.ItemSelectedListener {

    /**
     * Stays null until onViewCreated finds at least one category, so with an empty list every
     * selection value read through it is null.
     */
    private var adapter: SelectVehicleTypeAdapter? = null
    /**
     * Bound in onCreate; because it is lateinit, touching it before onCreate throws.
     */
    private lateinit var serviceRequest: ServiceRequestModel
    /**
     * Refilled from the activity on every onViewCreated, and this same list instance is handed to
     * the adapter.
     */
    private var categoriesList: ArrayList<Category>? = arrayListOf()
    private var map: Map? = null


    /**
     * Brand id and name come from the adapter's selection fields, while the static-price check and
     * the dialog texts use the tapped position.
     */
    override fun onItemSelected(position: Int) {
        if (categoriesList?.isEmpty() == true) {
            requireView().findViewById<RelativeLayout>(R.id.rootView).showSnack(R.string.no_vehicles_available)
        }

        serviceRequest.category_brand_id = adapter?.selectedCategoryBrandId
        serviceRequest.brandName = adapter?.selectedCategoryBrandName

        // Category 7 skips the sub-model screen and goes straight to booking confirmation
        if (serviceRequest.category_id == CategoryId.FREIGHT_2) {
            try {
                // is_static == 1 means a fixed price: a dialog shows it, and booking only proceeds
                // from the dialog's dismiss button, so cancelling by back or an outside tap leaves
                // the user on this list.
                if (categoriesList?.get(position)?.is_static == 1) {
                    val dialog = Dialog(requireActivity())
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                    dialog.setContentView(R.layout.dialog_static_price)
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    val tvsubPrice = dialog.findViewById<View>(R.id.tvsubPrice) as TextView
                    val textView10 = dialog.findViewById<View>(R.id.textView10) as TextView

                    if (tvsubPrice != null) {
                        // Formats as "description: total_charges", e.g. description Truck with
                        // charge 40.0 gives "Truck: 40.0".
                        tvsubPrice.text = String.format("%s: %s", categoriesList?.get(position)?.description, categoriesList?.get(position)?.total_charges)
                    }
                    if (textView10 != null) {
                        textView10.text = String.format("%s", categoriesList?.get(position)?.title)
                    }

                    val tvDismissPriceDialog = dialog.findViewById<View>(R.id.tvDismissPriceDialog) as TextView
                    tvDismissPriceDialog.setOnClickListener {
                        dialog.dismiss()

                        // Only the first product of the category is booked; a category with null
                        // or empty products leaves the product id and charge as set by onCreate or
                        // an earlier selection.
                        val pos = adapter?.selectedPosition
                        if (categoriesList != null && categoriesList?.get(pos!!)?.products != null && categoriesList?.get(pos!!)?.products?.isEmpty() == false) {
                            serviceRequest.category_brand_product_id = categoriesList?.get(pos!!)?.products!![0].category_brand_product_id
                            serviceRequest.productName = categoriesList?.get(pos!!)?.products!![0].name
                            serviceRequest.final_charge = categoriesList?.get(position)?.total_charges

                        }
                        // Images, weight and text details are reset so that values from an earlier
                        // pass through the booking flow do not reach the confirmation screen.
                        serviceRequest.images = ArrayList()
                        serviceRequest.product_weight = 0

                        serviceRequest.material_details = ""
                        serviceRequest.details = ""
                        // The back-stack entry lets the back button return to this list.
                        fragmentManager?.beginTransaction()?.replace(R.id.container, ConfirmBookingFragment())
                            ?.addToBackStack("backstack")
                            ?.commit()
                    }

                    dialog.show()
                    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                } else {


                    // Non-static categories take their charge from getFinalCharge instead of a
                    // fixed total.
                    val pos = adapter?.selectedPosition
                    if (categoriesList != null && categoriesList?.get(pos!!)?.products != null && categoriesList?.get(pos!!)?.products?.isEmpty() == false) {
                        serviceRequest.category_brand_product_id = categoriesList?.get(pos!!)?.products!![0].category_brand_product_id
                        serviceRequest.productName = categoriesList?.get(pos!!)?.products!![0].name
                        serviceRequest.final_charge = getFinalCharge(categoriesList?.get(pos!!)?.products!![0], categoriesList?.get(pos!!))
                    }
                    serviceRequest.images = ArrayList()
                    serviceRequest.product_weight = 0

                    serviceRequest.material_details = ""
                    serviceRequest.details = ""
                    fragmentManager?.beginTransaction()?.replace(R.id.container, ConfirmBookingFragment())
                        ?.addToBackStack("backstack")
                        ?.commit()

                }
            } catch (e: Exception) {
                // Any exception in this branch, such as an index out of range or a failed cast, is
                // only printed, and the user stays on this screen.
                e.printStackTrace()
            }
        } else {
            val fragment = SelectSubModelsFragment()
            val bundle = Bundle()
            // The selected category's products travel as a JSON string under the key "submodels";
            // Gson writes a null list as the text null.
            bundle.putString("submodels", Gson().toJson(adapter?.selectedCategoryProducts))
            fragment.arguments = bundle

            fragmentManager?.beginTransaction()?.replace(R.id.container, fragment)
                ?.addToBackStack("backstack")
                ?.commit()
        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the host activity is a HomeActivity.
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        // With the brand id at -1, getSelectedPosition finds no match on a fresh fragment, so row
        // 0 starts selected.
        serviceRequest.category_brand_id = -1
        serviceRequest.category_brand_product_id = -1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android.transition.Explode exists only from Lollipop on, hence the version check.
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_vehicle_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        map = (activity as HomeActivity).m_map

        // Cleared before refilling because a view recreated from the back stack reuses this
        // fragment and its list, which would otherwise double up.
        categoriesList?.clear()
        Log.e("Test", "category: ${(activity as HomeActivity).serviceDetails?.categories}")
        // A null categories value or one that is not an ArrayList yields an empty list.
        categoriesList?.addAll((activity as HomeActivity).serviceDetails?.categories as? ArrayList<Category> ?: arrayListOf())
        // Reordering happens before the adapter is built, so row indices and getSelectedPosition
        // refer to the reordered list.
        setTaxiBrandtoCenter()



        if (categoriesList != null && categoriesList!!.isNotEmpty()) {
            // After returning from a later screen, category_brand_id still holds the last choice,
            // so that row is selected again.
            val selectedPos = getSelectedPosition(serviceRequest.category_brand_id ?: 0)
            requireView().findViewById<MaxHeightRecyclerView?>(R.id.rvCompanies)?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            adapter = SelectVehicleTypeAdapter(categoriesList, selectedPos)
            requireView().findViewById<MaxHeightRecyclerView?>(R.id.rvCompanies)?.adapter = adapter
            adapter?.setItemSelectedListener(this)
        }

        setListeners()
    }


    /**
     * Moves the category named exactly "Taxi" (the last one if several match) to the middle. mid
     * is computed before removal: with 5 categories and Taxi at index 4, mid is 2, removal leaves
     * 4 items, and Taxi is inserted at index 2. With no match, no insert happens.
     */
    private fun setTaxiBrandtoCenter() {

        var taxiBrandItem: Category? = null
        categoriesList?.forEach {

            if (it?.name == "Taxi") {
                taxiBrandItem = it
            }
        }

        val mid = (categoriesList?.size ?: 0) / 2

        categoriesList?.remove(taxiBrandItem)

        if (taxiBrandItem != null) {
            categoriesList?.add(mid, taxiBrandItem!!)
        }
    }

    /**
     * The Category objects belong to the activity's service details and outlive this view, so the
     * selected flag is cleared on the chosen one to stop it from carrying over to the next time
     * the list is built.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if (categoriesList != null && categoriesList!!.isNotEmpty()) {
            categoriesList?.get(adapter?.selectedPosition ?: 0)?.selected = false

        }
    }

    private fun setListeners() {

        // Follows the same routing as onItemSelected, without the static-price dialog. An empty
        // list stops here with a snackbar, and the freight path also sets future to BOOK_NOW.
        requireView().findViewById<TextView>(R.id.tvNext).setOnClickListener {

            if (categoriesList?.isEmpty() == true) {
                requireView().findViewById<RelativeLayout>(R.id.rootView).showSnack(R.string.no_vehicles_available)
                return@setOnClickListener
            }

            serviceRequest.category_brand_id = adapter?.selectedCategoryBrandId
            serviceRequest.brandName = adapter?.selectedCategoryBrandName

            if (serviceRequest.category_id == CategoryId.FREIGHT_2) {

                val pos = adapter?.selectedPosition
                if (categoriesList != null && categoriesList?.get(pos!!)?.products != null && categoriesList?.get(pos!!)?.products?.isEmpty() == false) {
                    serviceRequest.category_brand_product_id = categoriesList?.get(pos!!)?.products!![0].category_brand_product_id
                    serviceRequest.productName = categoriesList?.get(pos!!)?.products!![0].name
                    serviceRequest.final_charge = getFinalCharge(categoriesList?.get(pos!!)?.products!![0], categoriesList?.get(pos!!))
                }
                serviceRequest.images = ArrayList()
                serviceRequest.product_weight = 0

                serviceRequest.material_details = ""
                serviceRequest.details = ""
                serviceRequest.future = ServiceRequestModel.BOOK_NOW
                fragmentManager?.beginTransaction()?.replace(R.id.container, ConfirmBookingFragment())
                    ?.addToBackStack("backstack")
                    ?.commit()

            } else {
                val fragment = SelectSubModelsFragment()
                val bundle = Bundle()
                bundle.putString("submodels", Gson().toJson(adapter?.selectedCategoryProducts))
                fragment.arguments = bundle

                fragmentManager?.beginTransaction()?.replace(R.id.container, fragment)
                    ?.addToBackStack("backstack")
                    ?.commit()
            }

        }
    }

    /**
     * The returned charge is price_per_hr times order_distance plus alpha_price, raised by the
     * category's buraq_percentage and rounded to a whole number. Example: price 2, distance 10 and
     * alpha 3 give 23; at 10 percent that becomes 25.3, which rounds to 25.0. A category without
     * price_per_hr yields 0.0.
     */
    private fun getFinalCharge(product: Product?, category: Category?): Double {
        val services = Gson().fromJson<List<Service>>(SharedPrefs.with(activity).getString(SERVICES, "")
            , object : TypeToken<List<Service>>() {}.type)

        product?.price_per_quantity?.let { pricePerQuantity ->
            val baseFareTotal = pricePerQuantity * (serviceRequest.product_quantity
                ?: 1) + (product.alpha_price?.toDouble() ?: 0.0)

            val distanceCharges = (product.price_per_distance?.toDouble() ?: 0.0) * (serviceRequest.order_distance?.toDouble()
                ?: 0.0)
            baseFareTotal + distanceCharges
        }

        var buraqPercentage = 0.0f
        services.forEach {
            if (it.category_id == serviceRequest.category_id) {
                buraqPercentage = it.buraq_percentage?.toFloat() ?: 0.0f
            }
        }

        val categoryTotalCharges = category?.price_per_hr?.let { it.toDouble() * (serviceRequest.order_distance?.toDouble()
            ?: 0.0) }
        val baseFareTotal = categoryTotalCharges?.let { it + (category?.alpha_price?.toDouble() ?: 0.0) }
        var finalCharges = baseFareTotal

        if (baseFareTotal != null) {
            // Charges below 5 are raised to 5; otherwise the category percentage is added
            if (baseFareTotal < 5) {
                // Example: price 2, distance 1 and alpha 1 give 3, so the charge becomes 5.0 with
                // no percentage added.
                finalCharges = 5.0
            } else {
                finalCharges = baseFareTotal + (baseFareTotal * ((category?.buraq_percentage ?: 0.0f) / 100))
            }
        }
        // roundToLong rounds ties upward, so 24.5 becomes 25.0.
        return (finalCharges ?: 0.0).roundToLong().toDouble()
    }

    /**
     * Linear search in which the first matching category_brand_id wins; with no match it returns
     * 0, so the first row is the default.
     */
    private fun getSelectedPosition(categoryBrandId: Int): Int {
        for (i in 0 until (categoriesList ?: emptyList<Category>()).size) {
            val category = categoriesList?.get(i)
            if (category?.category_brand_id == categoryBrandId) {
                return i
            }
        }

        return 0
    }
}
