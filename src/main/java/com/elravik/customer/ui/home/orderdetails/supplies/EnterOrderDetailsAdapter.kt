/*
 * Shows categories as image-and-name cells and keeps one selected category. prevSelectedPosition
 * points at the flagged item. A tap moves the flag, reports the new position to the listener and
 * redraws every cell. The flag lives on the Category objects in the caller's list, so the
 * selection is visible outside the adapter.
 */
package com.elravik.customer.ui.home.orderdetails.supplies

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.elravik.customer.webservices.models.homeapi.Category
import com.elravik.utilities.setImageUrlRound
import kotlinx.android.synthetic.main.item_vehicle_type.view.*

/**
 * Horizontal brand list with a single selection, kept on Category.isSelected.
 */
class EnterOrderDetailsAdapter(
    private val context: Context?,
    private val categoriesList: ArrayList<Category>?,
    private var prevSelectedPosition: Int
) : RecyclerView.Adapter<EnterOrderDetailsAdapter.ViewHolder>() {

    // The listener is optional; with none set, taps still move the selection.
    private var itemSelectedListener: ItemSelectedListener? = null

    fun setItemSelectedListener(itemSelectedListener: ItemSelectedListener?) {
        this.itemSelectedListener = itemSelectedListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context ?: parent.context)
            .inflate(R.layout.item_vehicle_type, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = categoriesList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(categoriesList?.get(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // This runs for each holder created and sets the flag at prevSelectedPosition, which
            // by then is the latest selection. That is how the starting position shows as selected
            // on the first bind.
            categoriesList?.get(prevSelectedPosition)?.isSelected = true
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The old flag is cleared before the new one is set, so tapping the selected item
                // leaves it selected. With prev at 1 and a tap on 3, item 1 becomes false, item 3
                // becomes true, prev becomes 3, and the listener gets 3.
                categoriesList?.get(prevSelectedPosition)?.isSelected = false
                categoriesList?.get(adapterPosition)?.isSelected = true
                prevSelectedPosition = adapterPosition
                itemSelectedListener?.onItemSelected(adapterPosition)
                // Rebinding every cell refreshes both the cell that lost the selection and the one
                // that gained it.
                notifyDataSetChanged()
            }
        }

        fun onBind(category: Category?) {
            itemView.tvVehicleName.text = category?.name
            itemView.ivVehicleImage.setImageUrlRound(category?.image_url)
            // The name's selected state and the selector view both follow the flag, and a null
            // category is shown as unselected.
            itemView.tvVehicleName.isSelected = category?.isSelected ?: false
            itemView.viewSelector.visibility = if (category?.isSelected == true) View.VISIBLE else View.GONE
        }
    }

    interface ItemSelectedListener {
        fun onItemSelected(position: Int)
    }
}
