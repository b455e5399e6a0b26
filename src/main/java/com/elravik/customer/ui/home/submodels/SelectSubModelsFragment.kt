/*
 * Shows the brand's products in a single-choice list with the first one preselected, and on Next
 * writes the chosen product into the ServiceRequestModel taken from HomeActivity. For bookings
 * other than transfers it also recomputes final_charge from the matching category in
 * HomeActivity's serviceDetails. It then opens either the passenger details or the booking
 * confirmation. The fragment must be hosted by HomeActivity. selectedPosition lives as long as the
 * fragment, while the product list is parsed again on every new view.
 */
package com.elravik.customer.ui.home.submodels

import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.comfirmbooking.ConfirmBookingFragment
import com.elravik.customer.ui.home.customerdetail.CustomerInformationFragment
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.homeapi.Category
import com.elravik.customer.webservices.models.homeapi.Product
import com.elravik.utilities.showSnack
import kotlinx.android.synthetic.main.fragment_select_sub_models.*
import kotlinx.android.synthetic.main.item_sub_model.view.*
import kotlin.math.roundToLong

/**
 * Lists the products ("submodels", a JSON list of Product) of the chosen brand. Next books the
 * selected one and opens the booking confirmation.
 */
class SelectSubModelsFragment : Fragment() {

    /**
     * Taken from HomeActivity in onCreate; onNext writes the product id, product name and fare
     * into it.
     */
    private lateinit var serviceRequest: ServiceRequestModel
    private var products: List<Product> = emptyList()
    /**
     * Index into products of the checked row; it outlives the view and is pulled back to 0 when a
     * new list is shorter.
     */
    private var selectedPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        // Explode transitions exist only from Lollipop on; older devices keep the default
        // transitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_sub_models, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The argument is "null" when the brand had no products, which parses to null.
        products = Gson().fromJson<List<Product>>(
            arguments?.getString("submodels"),
            object : TypeToken<List<Product>>() {}.type
        ) ?: emptyList()
        // Example: row 3 was checked and the new list has 2 items, so the selection returns to row
        // 0; with an empty list it stays 0 and onNext refuses to go on.
        if (selectedPosition >= products.size) selectedPosition = 0

        tvTitle.text = serviceRequest.brandName
        rvSubModels.layoutManager = LinearLayoutManager(activity)
        rvSubModels.adapter = SubModelsAdapter()

        ivBack.setOnClickListener { activity?.onBackPressed() }
        tvNext.setOnClickListener { onNext() }
    }

    private fun onNext() {
        if (products.isEmpty()) {
            showSnack(rootView, R.string.no_vehicles_available)
            return
        }
        val product = products[selectedPosition]
        serviceRequest.category_brand_product_id = product.category_brand_product_id
        serviceRequest.productName = product.name
        // A transfer keeps the city price that the company vehicle screen set for the brand.
        if (serviceRequest.booking_type != ServiceRequestModel.TRANSFER_TYPE) {
            // Matched on category_brand_id; with no match the category is null, and getFinalCharge
            // then returns 0.0.
            val category = (activity as HomeActivity).serviceDetails?.categories
                ?.firstOrNull { it.category_brand_id == serviceRequest.category_brand_id }
            serviceRequest.final_charge = getFinalCharge(category)
        }
        // The company screens fill a transfer's passenger from the profile only on their own
        // path to the booking; from here the passenger's details are asked for first.
        val next = if (serviceRequest.booking_type == ServiceRequestModel.TRANSFER_TYPE)
            CustomerInformationFragment() else ConfirmBookingFragment()
        // Named "backstack", so Back returns to this list with the same row still checked.
        fragmentManager?.beginTransaction()
            ?.replace(R.id.container, next)
            ?.addToBackStack("backstack")
            ?.commit()
    }

    /**
     * Same fare as SelectVehicleTypeFragment.getFinalCharge: the brand's price_per_hr times
     * order_distance plus its alpha_price; below 5 it becomes 5, otherwise the brand's
     * buraq_percentage is added. Rounded to a whole number; 0.0 when price_per_hr is missing.
     */
    private fun getFinalCharge(category: Category?): Double {
        // Example: price_per_hr 2 and order_distance 10 give 20, plus alpha_price 3 gives 23; with
        // buraq_percentage 10 that becomes 25.3.
        val categoryTotalCharges = category?.price_per_hr?.let {
            it.toDouble() * (serviceRequest.order_distance?.toDouble() ?: 0.0)
        }
        val baseFareTotal = categoryTotalCharges?.let { it + (category?.alpha_price?.toDouble() ?: 0.0) }
        var finalCharges = baseFareTotal
        if (baseFareTotal != null) {
            // Example: price_per_hr 0.2 over distance 10 plus alpha_price 1 gives 3, which is
            // raised to 5 with no percentage added.
            finalCharges = if (baseFareTotal < 5) {
                5.0
            } else {
                baseFareTotal + (baseFareTotal * ((category?.buraq_percentage ?: 0.0f) / 100))
            }
        }
        // roundToLong rounds halves up, so 25.3 becomes 25 and 25.5 becomes 26.
        return (finalCharges ?: 0.0).roundToLong().toDouble()
    }

    /**
     * Reads the fragment's products and selectedPosition directly, so each bind shows the current
     * list and choice.
     */
    private inner class SubModelsAdapter : RecyclerView.Adapter<SubModelsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sub_model, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = products.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val isSelected = position == selectedPosition
            holder.itemView.tvSubModelName.text = products[position].name
            // INVISIBLE rather than GONE keeps every row the same size whether or not it is
            // selected.
            holder.itemView.viewSelector.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            init {
                itemView.setOnClickListener {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // The whole list is rebound so the previous row loses its marker, which
                        // keeps exactly one row marked.
                        selectedPosition = adapterPosition
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
