package com.elravik.customer.ui.home.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.yarolegovich.discretescrollview.DiscreteScrollView
import kotlinx.android.synthetic.main.item_service.view.*

/**
 * Endless service carousel. The fragment reduces every position modulo its list of service names
 * and shows the selected name itself, so each page here is the same plain service icon.
 */
class ServiceAdapter(
    private val context: Context,
    private val scrollView: DiscreteScrollView
) : RecyclerView.Adapter<ServiceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_service, parent, false)
        return ViewHolder(view)
    }

    // The carousel starts near the middle of this range, so it can be scrolled either way.
    override fun getItemCount(): Int = Int.MAX_VALUE

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position == scrollView.getCurrentItem()) holder.setSelected(position) else holder.setUnSelected(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // A tap on a side item brings it to the centre, which selects it.
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    scrollView.smoothScrollToPosition(adapterPosition)
                }
            }
        }

        fun setSelected(position: Int) {
            itemView.ivService.isSelected = true
            itemView.alpha = 1f
        }

        fun setUnSelected(position: Int) {
            itemView.ivService.isSelected = false
            itemView.alpha = 0.5f
        }
    }
}
