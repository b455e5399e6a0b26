/*
 * Static helpers used across the customer app: ending a session, pricing an order, mapping a
 * payment type to a label and listing a company's service days. logout shuts down the shared
 * socket before it clears stored preferences and sends the user to sign-up. The pricing and
 * service-day helpers accept null and fall back to defaults instead of failing.
 */
package com.elravik.customer.utils

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.elravik.customer.R
import com.elravik.customer.ui.signup.SignupActivity
import com.elravik.customer.webservices.models.Company
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.AppSocket
import com.elravik.utilities.CategoryId
import com.elravik.utilities.PaymentType
import com.elravik.utilities.SharedPrefs
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

class AppUtils {
    companion object {
        val EMAIL_FORMAT =
            Pattern.compile("[a-zA-Z0-9_.-]+[@][a-zA-Z_-]+[.][a-z.]+\$")
        val KEY_UPDATE_REQUIRED =
            Pattern.compile("[a-zA-Z0-9_.-]+[@][a-zA-Z_-]+[.][a-z.]+\$")

        fun logout(activity: Activity?) {
            // The socket's listeners are removed and it is disconnected before the reference is
            // set to null, so the next session starts without a socket.
            AppSocket.get().off()
            AppSocket.get().disconnect()
            AppSocket.get().socket = null


            // With no activity there is nothing to show the toast on.
            if (activity != null) Toast.makeText(
                activity,
                activity.getString(R.string.session_expired_please_login_again),
                Toast.LENGTH_LONG
            ).show()
            // Change listeners are detached first, then every stored preference is removed, which
            // ends the stored session.
            SharedPrefs.with(activity).removeAllSharedPrefsChangeListeners()
            SharedPrefs.with(activity).removeAll()
            // When activity is null, the toast, finish and restart steps are skipped.
            activity?.finishAffinity()
            // finishAffinity closes this task's activities, so back from SignupActivity does not
            // return to the expired session's screens.
            activity?.startActivity(Intent(activity, SignupActivity::class.java))
        }

        fun getCategoryIcon(categoryId: Int?) {
        }

        fun getFinalCharge(
            orderDetail: Order?
        ): String? {
            with(orderDetail?.payment) {


                // Price is quantity × per-unit charge, plus distance × per-distance charge, plus
                // weight × per-weight charge, plus the flat alpha charge. A missing quantity or
                // unit charge counts as 1, and any other missing field counts as 0. Example:
                // quantity 2 at 10.0, distance 3 at 1.5, no weight and alpha 4 gives 20 + 4.5 + 0
                // + 4 = 28.5. With no payment at all the result is "1.00".
                var finalCharge =
                    (this?.product_quantity?.toDouble() ?: 1.0) * (this?.product_per_quantity_charge?.toDouble()
                        ?: 1.0)
                finalCharge += (this?.product_per_distance_charge?.toDouble()
                    ?: 0.0) * (this?.order_distance?.toDouble() ?: 0.0)
                finalCharge += (this?.product_per_weight_charge?.toDouble()
                    ?: 0.0) * (this?.product_weight?.toDouble() ?: 0.0)
                finalCharge += this?.product_alpha_charge?.toDouble() ?: 0.0

                // Formatted to two decimals in the default locale, so 28.5 becomes "28.50", or
                // "28,50" in locales that use a comma.
                return if (orderDetail?.category_id == CategoryId.GAS || orderDetail?.category_id == CategoryId.MINERAL_WATER || orderDetail?.category_id == null)
                    "%.2f".format(finalCharge)
                else "%.2f".format(finalCharge)
            }
        }

        fun getPaymentStringId(paymentType: String): Int {
            // Any type not matched below keeps the card label.
            var value = R.string.card

            when (paymentType) {
                PaymentType.CARD -> value = R.string.card
                PaymentType.CASH -> value = R.string.cash
                PaymentType.E_TOKEN -> value = R.string.e_token
            }

            return value
        }

        fun getServiceDaysString(company: Company?): String {
            val daysList =
                DateFormatSymbols.getInstance(Locale.getDefault()).shortWeekdays
            val serviceDaysString = StringBuilder()
            serviceDaysString.apply {
                append("")
                // Only the exact string "1" marks a day as served. Days are listed Sunday first,
                // and each one is followed by ", ".
                if (company?.sunday_service == "1") append(daysList[Calendar.SUNDAY] + ", ")
                if (company?.monday_service == "1") append(daysList[Calendar.MONDAY] + ", ")
                if (company?.tuesday_service == "1") append(daysList[Calendar.TUESDAY] + ", ")
                if (company?.wednesday_service == "1") append(daysList[Calendar.WEDNESDAY] + ", ")
                if (company?.thursday_service == "1") append(daysList[Calendar.THURSDAY] + ", ")
                if (company?.friday_service == "1") append(daysList[Calendar.FRIDAY] + ", ")
                if (company?.saturday_service == "1") append(daysList[Calendar.SATURDAY] + ", ")
            }

            // The trailing ", " is dropped, so Monday and Friday give "Mon, Fri" in English. A
            // null company or one with no served days gives an empty string.
            return serviceDaysString.removeSuffix(", ").toString()
        }
    }
}
