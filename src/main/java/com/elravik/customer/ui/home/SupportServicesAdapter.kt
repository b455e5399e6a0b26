/*
 * Binds each Service's name into a cell inflated from item_support_service, with no click handling
 * and no other view state.
 */
package com.elravik.customer.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.elravik.utilities.webservices.models.Service
import kotlinx.android.synthetic.main.item_support_service.view.*

/**
 * Support services grid. The list is kept by reference, so callers may fill it later and notify.
 */
class SupportServicesAdapter(private val list: List<Service>?) :
    RecyclerView.Adapter<SupportServicesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_support_service, parent, false)
        return ViewHolder(view)
    }

    // A null list gives a count of zero, so onBindViewHolder is never called for it.
    override fun getItemCount(): Int = list?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null entry leaves the text null, which a TextView shows as empty.
        holder.itemView.tvServiceName.text = list?.get(position)?.name
    }

    // The holder keeps no view fields; binding reaches tvServiceName through itemView.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
