/*
 * Lists purchased tokens by brand and keeps one selection by flipping History.selected on the
 * list's own items, so the choice survives rebinding and recycling. A tap clears the old flag,
 * sets the new one and redraws only those two rows. bind maps the flag onto the card's selected
 * state, and selectedPosition reads it back for callers.
 */
package com.elravik.customer.ui.home.etokens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.elravik.customer.webservices.models.etokens.History
import com.elravik.utilities.setImageUrl

/**
 * The e-tokens the user bought, one card per brand, with a single selection kept in
 * History.selected.
 */
class PurchasedETokensAdapter(private val activity: ETokensActivity, private val list: ArrayList<History>) :
    RecyclerView.Adapter<PurchasedETokensAdapter.ViewHolder>() {

    /**
     * Position of the selected item; 0 when none is selected.
     */
    val selectedPosition: Int
        get() = list.indexOfFirst { it.selected }.coerceAtLeast(0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_purchased_etoken, parent, false))
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // The listener is set once per holder and reads adapterPosition at tap time, so it
            // follows whichever item the holder currently shows.
            itemView.setOnClickListener {
                val position = adapterPosition
                // With no valid position, as happens during removal or before layout, the tap is
                // ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // Suppose item 2 is selected and the user taps item 4: item 2 is cleared, item 4
                // is set, and only those two rows are redrawn. Tapping the selected item clears it
                // and sets it again, so it stays selected.
                val previous = list.indexOfFirst { it.selected }
                if (previous != -1) {
                    list[previous].selected = false
                    notifyItemChanged(previous)
                }
                list[position].selected = true
                notifyItemChanged(position)
            }
        }

        fun bind(history: History) {
            itemView.findViewById<ImageView>(R.id.ivBrand)?.setImageUrl(history.image_url)
            itemView.findViewById<TextView>(R.id.tvBrandName)?.text = history.name
            itemView.findViewById<TextView>(R.id.tvQuantity)?.text =
                activity.getString(R.string.s3_etokens_count, history.quantity ?: 0)
            // The flag is applied on every bind, so a recycled card showing an unselected item
            // drops the selected state it had before.
            itemView.isSelected = history.selected
        }
    }
}
