/*
 * Shows the invoice for one order, which arrives as a JSON string in the fragment arguments and is
 * decoded with Gson once the view exists. setData fills the service name, quantity and charge
 * labels from the order's brand and payment fields, treating every missing value as zero. The Next
 * button clears the named back stack and adds a rating screen that receives the same order
 * re-encoded as JSON.
 */
package com.elravik.customer.ui.home.invoice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.ui.home.rating.RatingFragment
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.CategoryId
import com.elravik.utilities.constants.ORDER
import kotlinx.android.synthetic.main.fragment_invoice.*
import java.util.Locale

class InvoiceFragment : Fragment() {
    /**
     * Set in setData and read again in openRatingFragment, so the rating screen only gets an order
     * after the view has been created.
     */
    private var order: Order? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_invoice, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setData()
        setListeners()
    }

    private fun setListeners() {
        tvNext.setOnClickListener { openRatingFragment() }
    }

    private fun setData() {
        // Gson yields null when the "order" argument is absent, and every label then shows zero
        // amounts and the default category name.
        order = Gson().fromJson(arguments?.getString("order"),
            Order::class.java)
        // Each branch also sets tvQuantity as a side effect, to "name × quantity" for gas, mineral
        // water and tanker, or just the brand name for freight; the else branch leaves tvQuantity
        // as the layout set it.
        tvServiceName.text = when (order?.brand?.category_id) {
            CategoryId.GAS -> {
                tvQuantity.text = "${order?.brand?.name} × ${order?.payment?.product_quantity}"
                getString(R.string.gas)
            }
            CategoryId.MINERAL_WATER -> {
                tvQuantity.text = "${order?.brand?.name} × ${order?.payment?.product_quantity}"
                order?.brand?.brand_name
            }
            CategoryId.WATER_TANKER -> {
                tvQuantity.text = "${order?.brand?.name} × ${order?.payment?.product_quantity}"
                getString(R.string.water_tanker)
            }
            CategoryId.FREIGHT, CategoryId.FREIGHT_2 -> {
                tvQuantity.text = order?.brand?.name
                order?.brand?.brand_name
            }
            else -> getString(R.string.default_category_name)
        }

        // For transfer bookings, brand ids 2 and 4 override the category name chosen above; other
        // ids keep it.
        if (order?.booking_type.equals(ServiceRequestModel.TRANSFER_TYPE)) {
            if (order?.brand?.category_brand_id==2)
                tvServiceName.text = String.format("%s", getString(R.string.luxary_passat))
            if (order?.brand?.category_brand_id==4)
                tvServiceName.text = String.format("%s", getString(R.string.luxary_mercedies))
        }

        // The first five minutes of waiting are not charged.
        val total =
            (order?.payment?.admin_charge?.toDouble() ?: 0.0)+(order?.payment?.product_alpha_charge?.toDouble() ?: 0.0)+
                    (order?.payment?.order_time?.toDouble() ?: 0.0) * (order?.payment?.product_per_hr_charge?.toDouble() ?: 0.0) +
                    (((order?.payment?.order_waiting_time?.toDouble() ?: 0.0)-5.0).let { if (it<0) 0.0 else it }) * (order?.payment?.product_waiting_charge?.toDouble() ?: 0.0)
        // Example: admin 1, alpha 2, order_time 0.5, per-hour 4 and waiting 8 at 0.5 give 1 + 2 +
        // 2 + 3 × 0.5 = 6.5. tvGst stays 0.00 unless that total is below 5.
        tvGst.text = "${getFormattedDecimal((0.0))} ${getString(R.string.currency)}"
        if (total<5.0)
            // With a total of 3.2 and final_charge 5, this shows 1.80.
            tvGst.text = "${getFormattedDecimal(order?.payment?.final_charge?.let { it.toDouble() - total } ?: 0.0)} ${getString(R.string.currency)}"
        // Excludes the waiting part, which tvPriceWaittime shows separately with the same
        // five-minute deduction.
        tvPrice.text = "${getFormattedDecimal((
                (order?.payment?.admin_charge?.toDouble() ?: 0.0)+(order?.payment?.product_alpha_charge?.toDouble() ?: 0.0)+
                (order?.payment?.order_time?.toDouble() ?: 0.0) * (order?.payment?.product_per_hr_charge?.toDouble() ?: 0.0)))} ${getString(R.string.currency)}"
        tvPriceWaittime.text = "${getFormattedDecimal(((order?.payment?.order_waiting_time?.toDouble() ?: 0.0)-5.0).let { if (it<0) 0.0 else it } * (order?.payment?.product_waiting_charge?.toDouble() ?: 0.0))} ${getString(R.string.currency)}"
        tvTax.text = "${getFormattedDecimal(0.0)} ${getString(R.string.currency)}"
        // The shown total is final_charge from the payment, not the sum computed above.
        tvTotal.text = "${getFormattedDecimal(order?.payment?.final_charge?.toDouble() ?: 0.0)} ${getString(R.string.currency)}"
    }

    private fun openRatingFragment() {
        // Pops the entry named "backstack" and everything above it before re-adding under that
        // name, so the rating screen replaces the earlier flow instead of stacking on it.
        fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager?.beginTransaction()
            ?.add(R.id.container, RatingFragment().apply { arguments = Bundle().apply { putString(
                ORDER, Gson().toJson(
                order
            )
            ) } })
            ?.addToBackStack("backstack")
            ?.commit()
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device language, for example 6.5
     * becomes "6.50".
     */
    private fun getFormattedDecimal(num: Double): String = String.format(Locale.US, "%.2f", num)
}
