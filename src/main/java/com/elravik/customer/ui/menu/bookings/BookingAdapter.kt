/*
 * Shows a paged list of booking orders with a trailing loading row, and opens a detail screen for
 * the tapped order. While more pages may come, the adapter reports one extra position past the
 * list, and getItemViewType turns that position into a footer. addBookings appends each new page
 * and redraws. setAllItemsLoaded drops the footer once the caller knows nothing is left. Each row
 * keeps its bound order so the click handler can pick the detail screen by payment type and pass
 * the order as JSON.
 */
package com.elravik.customer.ui.menu.bookings

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.ui.menu.bookings.upcoming.ETokenBookingDetailActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.DateUtils
import com.elravik.utilities.MapUtils
import com.elravik.utilities.OrderStatus
import com.elravik.utilities.PaymentType

import java.util.Locale

import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.item_booking.view.*

class BookingAdapter(private val listBookings: ArrayList<Order?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Boolean to check that all bookings are loaded or to show load more progress bar
     */
    private var allItemsLoaded: Boolean = false

    /**
     * Int to store the view type of the item (ItemView or ItemLoadingView)
     */
    private val LOADING = 1

    // Returned for every position inside listBookings. LOADING is returned only for the one
    // position after the last order.
    private var ITEM = 0

    /**
     * Here is the key method to apply the decision logic (Load More or Booking Detail)
     */
    override fun getItemViewType(position: Int): Int {
        // With 10 orders loaded and more expected, getItemCount is 11, so position 10 (equal to
        // size) gets the footer.
        return if (position >= listBookings.size) LOADING else ITEM
    }

    // The ITEM branch inflates a booking row. Any other type gets the footer layout in a
    // LoadViewHolder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            val viewItem = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_booking, parent, false)
            viewHolder = ViewHolder(viewItem)
        } else {
            val viewLoading = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_loading_footer, parent, false)
            viewHolder = LoadViewHolder(viewLoading)
        }

        return viewHolder

    }

    override fun getItemCount(): Int {
        // Adds one slot for the loading footer until setAllItemsLoaded(true) is called.
        return if (allItemsLoaded) listBookings.size else listBookings.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer positions are skipped, since listBookings has no entry at those positions.
        if (getItemViewType(position) == ITEM) {
            holder as ViewHolder
            holder.bind(listBookings[position])
        }
    }

    // Appends to the same list the adapter was built with, so the caller's list grows too.
    // notifyDataSetChanged rebinds every row and recounts the footer.
    fun addBookings(listBookings: ArrayList<Order?>) {
        this.listBookings.addAll(listBookings)
        notifyDataSetChanged()
    }

    // Only stores the flag. getItemCount reads it on the next notify or layout pass.
    fun setAllItemsLoaded(isAllItemsLoaded: Boolean) {
        allItemsLoaded = isAllItemsLoaded
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Written by bind and read by the click listener, so a recycled holder opens whichever
         * order it last displayed.
         */
        private var orderData: Order? = null

        init {

            // Installed once per holder rather than per bind, which is why the listener reads
            // orderData instead of capturing an order.
            itemView.setOnClickListener { view ->
                val intent: Intent =
                    if (orderData?.payment?.payment_type == PaymentType.E_TOKEN) {
                        // E_TOKEN payments open the e-token detail screen. Every other payment
                        // type, or a missing payment, opens BookingDetailsActivity.
                        Intent(itemView.context, ETokenBookingDetailActivity::class.java)
                    } else {
                        Intent(itemView.context, BookingDetailsActivity::class.java)
                    }
                view.context?.let {
                    // The whole order is serialized with Gson under the "data" extra. SINGLE_TOP
                    // avoids stacking a second copy if that activity is already on top.
                    it.startActivity(
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra(
                                "data",
                                Gson().toJson(orderData)
                            )
                    )
                }
            }


        }


        fun bind(orderData: Order?) {
            this.orderData = orderData

            with(itemView) {

                // Center-crops the map image, then rounds only the top corners with an 8-pixel
                // radius and no margin.
                val requestOption = RequestOptions().transforms(
                    CenterCrop(),
                    RoundedCornersTransformation(
                        8, 0,
                        RoundedCornersTransformation.CornerType.TOP
                    )
                )
                // Pickup coordinates are the default map point, and a missing order gives 0.0,
                // 0.0.
                var dropoffLatitude = orderData?.pickup_latitude ?: 0.0
                var dropoffLongitude = orderData?.pickup_longitude ?: 0.0

                // The drop-off point replaces pickup only when its latitude truncates to a nonzero
                // integer. For example, a drop-off latitude of 0.7 truncates to 0, so the pickup
                // point is kept.
                if (orderData?.dropoff_latitude?.toInt() != 0) {
                    dropoffLatitude = orderData?.dropoff_latitude ?: 0.0
                    dropoffLongitude = orderData?.dropoff_longitude ?: 0.0
                }


                // The cast requires the row's context to be an Activity.
                Glide.with(itemView.context as Activity)
                    .applyDefaultRequestOptions(requestOption)
                    .load(
                        MapUtils.getStaticMapWithMarker(
                            itemView.context,
                            dropoffLatitude, dropoffLongitude

                        )
                    )
                    .into(findViewById<ImageView>(R.id.ivMap))
                tvDateTime.text =
                    DateUtils.getFormattedTimeForBookingDetail(orderData?.order_timings ?: "")

                // The payment label resource is chosen from the payment type string, with an empty
                // string when the payment is absent.
                val paymentType: String? =
                    context?.getString(
                        AppUtils.getPaymentStringId(orderData?.payment?.payment_type ?: "")
                    )

                if (orderData?.payment?.payment_type == PaymentType.E_TOKEN) {
                    // E-token bookings show the product quantity instead of a money amount.
                    tvPaymentTypeAmount.text = "$paymentType · ${orderData?.payment?.product_quantity}"

                } else {
                    // Locale.US keeps a dot as the decimal separator. A final charge of 12.5
                    // prints as "12.50" followed by the currency string.
                    tvPaymentTypeAmount.text = "$paymentType · ${
                        String.format(
                            Locale.US, "%.2f %s", orderData?.payment?.final_charge?.toFloat(),
                            context.getString(R.string.currency)
                        )
                    }"
                }

                // Completed, scheduled, ongoing, confirmed and reached statuses get the blue
                // background.
                if (orderData?.order_status == OrderStatus.SERVICE_COMPLETE || orderData?.order_status == OrderStatus.CUSTOMER_CONFIRM_ETOKEN) {
                    tvBookingStatus.setBackgroundColor(resources.getColor(R.color.skyblue3FF))

                    tvBookingStatus.text =
                        itemView.context.getString(R.string.completed)
                } else if (orderData?.order_status == OrderStatus.SCHEDULED
                    || orderData?.order_status == OrderStatus.DRIVER_PENDING
                    || orderData?.order_status == OrderStatus.DRIVER_APPROVED
                ) {
                    tvBookingStatus.setBackgroundColor(resources.getColor(R.color.skyblue3FF))

                    tvBookingStatus.text =
                        itemView.context.getString(R.string.Scheduled)
                } else if (orderData?.order_status == OrderStatus.CUSTOMER_CONFIRMATION_PENDING_ETOKEN
                    || orderData?.order_status == OrderStatus.ONGOING
                ) {
                    tvBookingStatus.setBackgroundColor(resources.getColor(R.color.skyblue3FF))

                    tvBookingStatus.text =
                        itemView.context.getString(R.string.ongoing)
                } else if (orderData?.order_status == OrderStatus.CONFIRMED) {
                    tvBookingStatus.setBackgroundColor(resources.getColor(R.color.skyblue3FF))

                    tvBookingStatus.text =
                        itemView.context.getString(R.string.confirmed)
                } else if (orderData?.order_status == OrderStatus.REACHED
                ) {
                    tvBookingStatus.setBackgroundColor(resources.getColor(R.color.skyblue3FF))

                    tvBookingStatus.text =
                        itemView.context.getString(R.string.reached)
                } else if (orderData?.order_status == OrderStatus.SEARCHING) {
                    // A searching order reads as waiting and uses the red background.
                    tvBookingStatus.setBackgroundColor(resources.getColor(R.color.red3A))

                    tvBookingStatus.text =
                        itemView.context.getString(R.string.waiting)
                } else if (orderData?.order_status == OrderStatus.C_TIMEOUT_ETOKEN) {
                    tvBookingStatus.setBackgroundColor(resources.getColor(R.color.red3A))

                    tvBookingStatus.text =
                        itemView.context.getString(R.string.timeout)
                } else {
                    // Any status not matched above, including a null status, is shown as cancelled
                    // in red.
                    tvBookingStatus.setBackgroundColor(resources.getColor(R.color.red3A))
                    tvBookingStatus.text =
                        itemView.context.getString(R.string.cancelled)
                }
            }

            // Set outside the with block through itemView. A null order shows "Id:null".
            itemView.tvBookingId.text = "Id:" + orderData?.order_token

        }
    }

    inner class LoadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
