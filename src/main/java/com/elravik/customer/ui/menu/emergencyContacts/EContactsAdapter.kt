/*
 * Binds each EmergencyContact in the shared list to a row of name, phone and remove button. A
 * remove click reports the row's current position to the callback, which edits the list and
 * notifies this adapter.
 */
package com.elravik.customer.ui.menu.emergencyContacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import kotlinx.android.synthetic.main.item_econtact.view.*

/**
 * Rows of name and phone with a remove action; removal is handed back to EContactsActivity.
 */
class EContactsAdapter(
    private val contacts: List<EmergencyContact>,
    private val onRemove: (Int) -> Unit
) : RecyclerView.Adapter<EContactsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_econtact, parent, false)
        )
    }

    override fun getItemCount(): Int = contacts.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvName.text = contacts[position].name
        holder.tvPhone.text = contacts[position].phone
        holder.tvRemove.setOnClickListener {
            // adapterPosition is read at click time rather than the bound position, because
            // earlier removals shift the rows. NO_POSITION, meaning the row is being removed or is
            // not laid out, is ignored.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onRemove(holder.adapterPosition)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.tvContactName
        val tvPhone: TextView = itemView.tvContactPhone
        val tvRemove: TextView = itemView.tvRemove
    }
}
