/*
 * Shows the categories as a single-choice list. The chosen index lives in prevSelectedPosition,
 * and each Category's isSelected flag is kept in step with it. A tap moves the flag, records the
 * new index, tells the listener and rebinds every row. The selected getters then read the chosen
 * category straight from the list, whose Category objects are changed in place.
 */
package com.elravik.customer.ui.home.vehicles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.elravik.customer.webservices.models.homeapi.Category
import com.elravik.customer.webservices.models.homeapi.Product
import com.elravik.utilities.setImageUrlRound
import kotlinx.android.synthetic.main.item_vehicle_type.view.*

class SelectVehicleTypeAdapter(
    val categoriesList: ArrayList<Category>?
    , private var prevSelectedPosition: Int
) :
    RecyclerView.Adapter<SelectVehicleTypeAdapter.ViewHolder>() {

    // Optional; while null, taps still move the selection but nobody is told.
    private var itemSelectedListener: ItemSelectedListener? = null

    fun setItemSelectedListener(itemSelectedListener: ItemSelectedListener?) {
        this.itemSelectedListener = itemSelectedListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vehicle_type, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return categoriesList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(categoriesList?.get(position), position)
    }

    val selectedPosition: Int
        get() = prevSelectedPosition

    // Each getter indexes the list by the current selection; a null list gives 0, an empty name or
    // null products.
    val selectedCategoryBrandId: Int
        get() = categoriesList?.get(prevSelectedPosition)?.category_brand_id ?: 0

    val selectedCategoryBrandName: String
        get() = categoriesList?.get(prevSelectedPosition)?.name ?: ""

    val selectedCategoryProducts: List<Product>?
        get() = categoriesList?.get(prevSelectedPosition)?.products

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Drawing depends only on isSelected, so rows must be rebound after the flag moves.
         */
        fun onBind(category: Category?, position: Int) {

            itemView.tvVehicleName.text = category?.name
            itemView.ivVehicleImage.setImageUrlRound(category?.image_url)
            itemView.tvVehicleName.isSelected = category?.isSelected ?: false
            itemView.viewSelector.visibility = if (category?.isSelected == true) View.VISIBLE else View.GONE
        }

        init {
            // Runs for every new holder and re-marks the current selection, so its flag is set
            // before any bind.
            categoriesList?.get(prevSelectedPosition)?.isSelected = true
            itemView.setOnClickListener {
                // A tap after notifyDataSetChanged and before the next layout has no position yet.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // Clearing before setting leaves exactly one flag; tapping the already chosen row
                // clears it and then sets it again.
                categoriesList?.get(prevSelectedPosition)?.isSelected = false
                categoriesList?.get(adapterPosition)?.isSelected = true
                prevSelectedPosition = adapterPosition
                itemSelectedListener?.onItemSelected(adapterPosition)
                // Rebinding every row redraws both the old and the new selector.
                notifyDataSetChanged()
            }
        }
    }

    interface ItemSelectedListener {
        fun onItemSelected(position: Int)
    }
}
