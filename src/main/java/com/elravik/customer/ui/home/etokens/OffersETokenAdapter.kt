/*
 * Binds each Brand offer into an item_etoken_offer card and sends its Buy tap back to the owning
 * ETokensActivity through buyEToken. The holders are inner, so they reach the activity both for
 * string resources and for that callback.
 */
package com.elravik.customer.ui.home.etokens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.elravik.customer.webservices.models.etokens.Brand
import com.elravik.utilities.setImageUrl
import java.util.Locale

/**
 * E-token offers on sale; Buy hands the offer's organisation coupon id to the activity, which
 * confirms and buys.
 */
class OffersETokenAdapter(private val activity: ETokensActivity, private val list: ArrayList<Brand>) :
    RecyclerView.Adapter<OffersETokenAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_etoken_offer, parent, false))
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up by id on every bind, and the safe calls skip any view the layout
         * lacks instead of throwing.
         */
        fun bind(offer: Brand) {
            itemView.findViewById<ImageView>(R.id.ivBrand)?.setImageUrl(offer.image_url)
            itemView.findViewById<TextView>(R.id.tvBrandName)?.text = offer.name
            itemView.findViewById<TextView>(R.id.tvQuantity)?.text =
                activity.getString(R.string.s3_etokens_count, offer.quantity ?: 0)
            // The price is stored as text and parsed to a double, so empty or unparsable text
            // shows 0.00. Locale.US fixes the decimal point: "12.5" is shown as "12.50" followed
            // by the currency.
            itemView.findViewById<TextView>(R.id.tvPrice)?.text = String.format(
                Locale.US, "%.2f %s", offer.price?.toDoubleOrNull() ?: 0.0, activity.getString(R.string.currency)
            )
            // The listener is set again on each bind, so a recycled card buys the offer it now
            // shows.
            itemView.findViewById<TextView>(R.id.tvBuy)?.setOnClickListener {
                activity.buyEToken(offer.organisation_coupon_id)
            }
        }
    }
}
