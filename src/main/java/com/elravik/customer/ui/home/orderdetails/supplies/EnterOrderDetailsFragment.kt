/*
 * Collects the brand, product capacity and quantity for a supply order and writes each choice into
 * the request model held by HomeActivity, then opens either booking confirmation or scheduling.
 * When the view is created, the categories are copied from the activity and a brand position is
 * chosen. setCategoriesData then fills the capacity spinner and calls setQuantityAdapter, which
 * fills the quantity spinner from that product's min/max range plus a final "Other" entry. The
 * spinner listeners write the product id, name, price and quantity into the model. The Next and
 * Schedule buttons validate the quantity, compute the final charge from the product prices and a
 * stored percentage, and then replace the container.
 */
package com.elravik.customer.ui.home.orderdetails.supplies

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.ScheduleFragment
import com.elravik.customer.ui.home.comfirmbooking.ConfirmBookingFragment
import com.elravik.customer.ui.home.etokens.ETokensActivity
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.homeapi.Category
import com.elravik.utilities.CategoryId
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.hideKeyboard
import com.elravik.utilities.showSnack
import com.elravik.utilities.constants.SERVICES
import com.elravik.utilities.webservices.models.Service
import kotlinx.android.synthetic.main.fragment_enter_order_details.*

class EnterOrderDetailsFragment : Fragment(), EnterOrderDetailsAdapter.ItemSelectedListener {

    // References to the activity's Category objects, indexed by selectedPosition; onViewCreated
    // refills it each time the view is built.
    private var categoriesList: ArrayList<Category>? = ArrayList()
    // Product names of the selected category in product order, so a capacity spinner position is
    // also an index into that category's products.
    private val capacityNames = ArrayList<String>()
    private var adapter: EnterOrderDetailsAdapter? = null
    private lateinit var serviceRequest: ServiceRequestModel
    private lateinit var capacityAdapter: ArrayAdapter<String>
    // Index of the chosen brand in categoriesList; subCategoryPosition is the index of the chosen
    // product within that brand's products.
    private var selectedPosition: Int = 0
    private var subCategoryPosition: Int = 0
    private var quantityAdapter: ArrayAdapter<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Choices are written straight into the activity's model rather than into a copy held by
        // this fragment.
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        // Resetting to -1 makes the lookup in onViewCreated fall back to position 0 unless some
        // category has id -1. When the fragment returns from the back stack, onCreate is not
        // called again, so the id set by setCategoriesData survives and that brand is restored.
        serviceRequest.category_brand_id = -1
        serviceRequest.category_brand_product_id = -1
        // Explode transitions exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enter_order_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);
        categoriesList?.clear()
        categoriesList?.addAll((activity as HomeActivity).serviceDetails?.categories as ArrayList<Category>)
        if (categoriesList != null && categoriesList!!.isNotEmpty()) {
            selectedPosition = getSelectedPosition(serviceRequest.category_brand_id ?: 0)
            setCategoriesData(selectedPosition)
            // Only the first category's id picks the layout mode: gas and water tanker hide the
            // brand picker and e-tokens, and mineral water shows e-tokens.
            if (categoriesList?.get(0)?.category_id == CategoryId.GAS || categoriesList?.get(0)?.category_id == CategoryId.WATER_TANKER) {
                rvBrands.visibility = GONE
                tvSelectBrand.visibility = GONE
                groupEtokens.visibility = GONE
            } else {
                groupEtokens.visibility = if (categoriesList?.get(0)?.category_id == CategoryId.MINERAL_WATER) VISIBLE else GONE
                rvBrands.visibility = VISIBLE
                tvSelectBrand.visibility = VISIBLE
                rvBrands.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                adapter = EnterOrderDetailsAdapter(activity, categoriesList, selectedPosition)
                rvBrands.adapter = adapter
                adapter?.setItemSelectedListener(this)
                if (categoriesList != null && categoriesList!!.isNotEmpty()) {
                    // The defaults come from the first category's first product even when
                    // selectedPosition points at another brand.
                    serviceRequest.category_brand_product_id = categoriesList?.get(0)?.products?.get(0)?.category_brand_product_id
                    serviceRequest.product_quantity = categoriesList?.get(0)?.products?.get(0)?.min_quantity

                }
            }
        } else {
            // With no categories, only Next is disabled; Schedule keeps its listener.
            tvNext?.isEnabled = false
        }
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        // Clears any free-typed quantity each time the screen resumes.
        etQuantity.setText("")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (categoriesList != null && categoriesList!!.isNotEmpty()) {
            // The Category objects are shared with the activity's serviceDetails, so the selected
            // flag is cleared there.
            categoriesList?.get(selectedPosition)?.setSelected(false)
        }
    }

    // Linear search that returns the first index whose category_brand_id matches, else 0. Example:
    // ids [5, 8] with 8 gives 1, and with -1 gives 0.
    private fun getSelectedPosition(categoryBrandId: Int): Int {
        for (i in 0 until (categoriesList?.size ?: 0)) {
            if (categoriesList?.get(i)?.category_brand_id != null && categoriesList?.get(i)?.category_brand_id == categoryBrandId) {
                return i
            }
        }
        return 0
    }

    private fun setListeners() {
        tvNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard(tvNext)
                if (checkValidations()) {
                    // A quantity of 0 means "Other" mode, so the typed value is used;
                    // checkValidations has already rejected an empty or zero entry.
                    if (serviceRequest.product_quantity == 0) {
                        serviceRequest.product_quantity = etQuantity.text.toString().toInt()
                    }
                    serviceRequest.final_charge = getFinalCharge()
                    // The future flag is the only difference between the two buttons apart from
                    // the target screen; both add to the back stack so Back returns here.
                    serviceRequest.future = ServiceRequestModel.BOOK_NOW
                    fragmentManager?.beginTransaction()?.replace(R.id.container, ConfirmBookingFragment())?.addToBackStack("backstack")?.commit()
                }
            }
        })

        tvSchedule.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard(tvNext)
                if (checkValidations()) {
                    if (serviceRequest.product_quantity == 0) {
                        serviceRequest.product_quantity = etQuantity.text.toString().toInt()
                    }
                    serviceRequest.final_charge = getFinalCharge()
                    serviceRequest.future = ServiceRequestModel.SCHEDULE
                    fragmentManager?.beginTransaction()?.replace(R.id.container, ScheduleFragment())?.addToBackStack("backstack")?.commit()
                }
            }
        })

        spinnerCapacity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A new capacity drops the chosen quantity and rebuilds the quantity spinner for
                // that product's range.
                subCategoryPosition = position
                serviceRequest.product_quantity = 0

                serviceRequest.category_brand_product_id = categoriesList?.get(
                        selectedPosition
                )?.products?.get(
                        position
                )?.category_brand_product_id
                serviceRequest.productName = capacityNames[position]
                // A missing price is stored as 0.
                serviceRequest.price_per_item = categoriesList?.get(
                        selectedPosition
                )?.products?.get(
                        position
                )?.price_per_quantity ?: 0.0f
                setQuantityAdapter()
            }
        }

        spinnerQuantity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The last entry is "Other", which switches to free quantity input
                if (position < (spinnerQuantity?.adapter?.count?.minus(1) ?: 0)) {
                    // Example: min 2 and max 4 give "2","3","4","Other", a count of 4; positions
                    // 0–2 parse to a quantity, and position 3 switches to the text field with
                    // quantity 0.
                    serviceRequest.product_quantity = parent?.getItemAtPosition(position)?.toString()?.toInt()
                } else {
                    serviceRequest.product_quantity = 0
                    etQuantity.visibility = VISIBLE
                    spinnerQuantity.visibility = GONE
                }
            }
        }

        // SINGLE_TOP reuses an ETokensActivity that is already on top instead of stacking another.
        viewBuyEtokens.setOnClickListener { startActivity(Intent(activity, ETokensActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
    }

    // The typed quantity is checked only in "Other" mode, where the quantity is 0 or null; a
    // spinner choice always passes. Example: min 5 with 3 typed shows the message ending in 5 and
    // returns false.
    private fun checkValidations(): Boolean {
        val minQuantity =
                categoriesList?.get(selectedPosition)?.products?.get(subCategoryPosition)?.min_quantity
                        ?: 0
        if (serviceRequest.product_quantity != null && serviceRequest.product_quantity == 0) {
            if ((etQuantity.text.isEmpty() || etQuantity.text.toString().toInt() == 0) && etQuantity != null) {
                showSnack(etQuantity, R.string.please_enter_quantity)
                return false
            }
        }
        // A null quantity counts as 0 here, so the minimum check also applies then.
        if (serviceRequest.product_quantity ?: 0 == 0 && etQuantity.text.toString()
                        .toInt() < minQuantity && etQuantity != null
        ) {
            showSnack(etQuantity, getString(R.string.min_quantity_validation_msg) + " " + minQuantity)
            return false
        }
        return true
    }

    // Called by EnterOrderDetailsAdapter when a brand is tapped.
    override fun onItemSelected(position: Int) {
        setCategoriesData(position)
    }

    // Records the brand name and id, rebuilds the capacity list and adapter, then resets to the
    // first product and rebuilds the quantities.
    private fun setCategoriesData(position: Int) {
        selectedPosition = position
        serviceRequest.brandName = categoriesList?.get(position)?.name
        serviceRequest.category_brand_id = categoriesList?.get(position)?.category_brand_id
        capacityNames.clear()
        if (categoriesList != null && categoriesList!!.isNotEmpty()) {
            for (product in categoriesList?.get(position)?.products ?: arrayListOf()) {
                capacityNames.add(product.name ?: "")
            }
        }
        capacityAdapter = ArrayAdapter(
                requireActivity(),
                R.layout.layout_spinner_capacity,
                capacityNames
        )
        capacityAdapter.setDropDownViewResource(R.layout.item_capacity)
        spinnerCapacity.adapter = capacityAdapter
        subCategoryPosition = 0
        setQuantityAdapter()
    }

    private fun setQuantityAdapter() {
        val quantityCount: Int
        var product = categoriesList?.get(selectedPosition)?.products?.get(subCategoryPosition)
        // Range size is max − min + 1. Example: min 1 and max 3 give 3 entries "1","2","3"; with
        // both missing, one entry "0".
        quantityCount = (product?.max_quantity ?: 0) - (product?.min_quantity ?: 0) + 1
        val quantities: Array<String> = Array(quantityCount ?: 1) { "" }
        for (i in quantities!!.indices) {
            quantities[i] = ((product?.min_quantity ?: 0) + i).toString()
        }

        val quantityList = quantities.toMutableList()
        // "Other" must stay last, because the quantity listener treats the last position as free
        // input.
        quantityList.add(getString(R.string.other))

        quantityAdapter = activity?.let {
            ArrayAdapter(
                    it,
                    R.layout.layout_spinner_capacity,
                    quantityList
            )
        }
        quantityAdapter?.setDropDownViewResource(R.layout.item_capacity)
        spinnerQuantity.adapter = quantityAdapter
        // A rebuilt list always leaves "Other" mode, showing the spinner and hiding the text
        // field.
        spinnerQuantity.visibility = VISIBLE
        etQuantity.visibility = GONE
    }


    private fun getFinalCharge(): Double? {
        // Services are read as a JSON list from shared preferences under the SERVICES key.
        val services: List<Service> = Gson().fromJson<List<Service>>(
                SharedPrefs.with(activity).getString(
                        SERVICES,
                        ""
                ), object :
                    TypeToken<List<Service?>?>() {}.type
        )
        var finalCharge: Double? = null
        var product = categoriesList?.get(selectedPosition)?.products?.get(subCategoryPosition)
        if (product != null && product.price_per_quantity != null) {
            // The charge is price_per_quantity × quantity (1 if null) + alpha_price +
            // price_per_distance × order_distance, with missing parts as 0. Example: 20×3 + 10 +
            // 2×5 = 80.
            finalCharge =
                    (product.price_per_quantity!! * (serviceRequest.product_quantity ?: 1) + (product?.alpha_price?.toDouble() ?: 0.0) + (product?.price_per_distance?.toDouble()
                            ?: 0.0) * (serviceRequest.order_distance?.toDouble() ?: 0.0))
        }

        // Percentage added on top for the request's category
        var buraqPercentage = 0.0f
        // If several services match the request's category_id, the last one's percentage wins;
        // with no match it stays 0.
        services.forEach { item ->
            if (item.category_id == serviceRequest.category_id) buraqPercentage = item.buraq_percentage ?: 0.0f
        }

        return if (finalCharge != null) {
            // Adds the percentage of the charge, e.g. 80 with 5 gives 80 + 0.8×5 = 84. The result
            // is null when the product or its price is missing.
            finalCharge + ((finalCharge / 100) * buraqPercentage)
        } else {
            finalCharge
        }
    }
}
