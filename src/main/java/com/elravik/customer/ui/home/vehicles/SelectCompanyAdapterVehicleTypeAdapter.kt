/*
 * Shows vehicle categories as a single-selection list. prevSelectedPosition holds the selected
 * index, and each Category's isSelected flag mirrors it for drawing. A tap clears the old item's
 * flag, sets the new one, moves the index, tells the listener and redraws every row. The selected
 * getters read the category at that index, and the seating and luggage getters read its first
 * product, falling back to 0 or an empty string.
 */
package com.elravik.customer.ui.home.vehicles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.elravik.customer.webservices.models.homeapi.Category
import com.elravik.customer.webservices.models.homeapi.Product
import com.elravik.utilities.setImageUrl
import kotlinx.android.synthetic.main.item_company_vehicle_type.view.*

class SelectCompanyAdapterVehicleTypeAdapter(
    val categoriesList: ArrayList<Category>?,
    private var prevSelectedPosition: Int
    ) : RecyclerView.Adapter<SelectCompanyAdapterVehicleTypeAdapter.ViewHolder>() {

    // Optional, and when it is null a tap still changes the selection but nobody is told.
    private var itemSelectedListener: ItemSelectedListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_company_vehicle_type, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int = categoriesList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(categoriesList?.get(position), position)

    }
    // All getters below index categoriesList with prevSelectedPosition, so that position must lie
    // inside a non-null list; a null list yields the fallback value.
    val selectedPosition: Int get() {
        return prevSelectedPosition
    }

    val selectedCategoryBrandId: Int get() {
        return categoriesList?.get(prevSelectedPosition)?.category_brand_id ?: 0
    }
    val selectSittingcap: Int get() {
        var seatingCapacity = 0
        // Example: an empty products list returns 0, while a list starting with product p returns
        // p.seating_capacity, or 0 if that is null.
        if (categoriesList?.get(prevSelectedPosition)?.products?.size ?: 0 > 0)
            seatingCapacity= categoriesList?.get(prevSelectedPosition)?.products?.get(0)?.seating_capacity ?: 0
        return seatingCapacity
    }
    val selectluggage: Int get() {
        var maxLuggage = 0
        if (categoriesList?.get(prevSelectedPosition)?.products?.size ?: 0 > 0)
            maxLuggage = categoriesList?.get(prevSelectedPosition)?.products?.get(0)?.max_luggage ?: 0
        return maxLuggage
    }

    val selectedCategoryBrandName: String get() {
        return categoriesList?.get(prevSelectedPosition)?.name ?:""
    }

    val selectedCategoryBrandpic: String get() {
        return categoriesList?.get(prevSelectedPosition)?.image_url ?:""
    }
    val selectedCategoryProducts: List<Product>? get() {
        return categoriesList?.get(prevSelectedPosition)?.products
    }

    fun setItemSelectedListener(listener: ItemSelectedListener?) {
        itemSelectedListener = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //marks the previously selected item as selected
        init {
            // Runs for every holder created, not once, so the flag at prevSelectedPosition is set
            // again each time a new holder is inflated.
            categoriesList?.get(prevSelectedPosition)?.isSelected = true
            itemView.setOnClickListener {
                // A tap after notifyDataSetChanged and before the next layout has no position yet.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                //reverse the state again to false
                categoriesList?.get(prevSelectedPosition)?.isSelected = false
                // The old flag is cleared before the new one is set, so tapping the already
                // selected row leaves it selected.
                categoriesList?.get(adapterPosition)?.isSelected = true

                prevSelectedPosition = adapterPosition
                itemSelectedListener?.onItemSelected(adapterPosition)
                // A full refresh rebinds both the old and the new row, so their highlight changes
                // together after the listener has run.
                notifyDataSetChanged()
            }
        }

        fun onBind(category: Category?, position: Int) {
            itemView.tvVehicleName.text = category?.name
            // For category_brand_id 2 or 4 the category name is replaced by a fixed string
            // resource.
            if (category?.category_brand_id == 2) {
                itemView.tvVehicleName.text = itemView.context.getString(R.string.luxary_passat)
            }
            if (category?.category_brand_id == 4) {
                itemView.tvVehicleName.text = itemView.context.getString(R.string.luxary_mercedies)
            }
            category?.let {
                // Counts come from the first product only, and with no products both fields are
                // blanked so a recycled row keeps no old numbers.
                if (!it.products.isNullOrEmpty()) {
                    itemView.tvnumofluggages.text = it.products[0].max_luggage.toString()
                    itemView.tvnumofperson.text = it.products[0].seating_capacity.toString()
                } else {
                    itemView.tvnumofluggages.text = ""
                    itemView.tvnumofperson.text = ""
                }
            }
            itemView.ivVehicleImage.setImageUrl(category?.image_url)

            // The isSelected flag drives the name's selected state, the selector's visibility and
            // the name's colour together.
            itemView.tvVehicleName.isSelected = category?.isSelected ?: false
            itemView.viewSelector.visibility = if (category?.isSelected == true) View.VISIBLE
                else View.GONE
            itemView.tvVehicleName.setTextColor(
                if (category?.isSelected == true)
                    itemView.resources.getColor(R.color.blueC95)
                else itemView.resources.getColor(R.color.text_dark_1)
            )
        }
    }

    interface ItemSelectedListener {
        fun onItemSelected(position: Int)
    }
}
