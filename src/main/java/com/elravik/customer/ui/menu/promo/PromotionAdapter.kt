/*
 * Shows one row per PromoCodes entry, with its code and a discount line, plus a copy control that
 * puts the code on the clipboard. The adapter stores the caller's list reference as it is, so rows
 * reflect whatever the owner writes into that list once the owner calls notifyDataSetChanged.
 */
package com.elravik.customer.ui.menu.promo

import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.elravik.customer.webservices.models.promo.PromoCodes
import com.elravik.utilities.showSnack
import kotlinx.android.synthetic.main.item_promo_codes.view.*
import java.util.Locale

class PromotionAdapter(private val context: Context,
                       private val listPromoCodes: ArrayList<PromoCodes>)
    : RecyclerView.Adapter<PromotionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_promo_codes, parent, false))

    override fun getItemCount(): Int = listPromoCodes.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.tvPromoCode.text = listPromoCodes[position].code
        // Only coupon_type "1" is treated as a percentage. The amount is joined directly to the
        // percentage string, so "10" becomes "10" + percentage + " " + off. Any other type,
        // including null, puts spaces around the currency string instead.
        if(listPromoCodes[position].coupon_type == "1") {
            holder.itemView.tvPromoDesc.text = String.format(Locale.US, "%s%s %s", listPromoCodes[position].amount_value, context.getString(R.string.percentage), context.getString(R.string.off))
        } else {
            holder.itemView.tvPromoDesc.text = String.format(Locale.US, "%s %s %s", listPromoCodes[position].amount_value, context.getString(R.string.currency), context.getString(R.string.off))
        }

        // The listener reads the code at the position captured when the row was bound. It then
        // replaces the system clipboard's contents with that code and shows a "Copied" snackbar on
        // the tapped view.
        holder.itemView.tvCopy.setOnClickListener {
            //get Clipboardmanager system

            val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            //Set copied data to clipboard
            cmb.text = listPromoCodes[position].code
            //Snackbar for success alert
            holder.itemView.tvCopy?.showSnack("Copied")
        }
    }

    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
            }
        }
    }

}
