/*
 * Shows a summary of the service request held by HomeActivity and lets the user pick a payment
 * method, apply a promo code and submit the booking. Payment choice comes back from
 * PaymentsActivity through onActivityResult. The promo code and the booking both go through
 * CustomerDetailPresenter, which answers through the View callbacks in this class. The fields
 * selectedPaymentMethod, cardId, tokenId and couponId hold the user's choices, and they are
 * written into the activity's request model only when the booking is sent. On success, an
 * immediate booking opens ProcessingRequestFragment; any other booking shows a dialog and then
 * resets to a fresh ServicesFragment.
 */
package com.elravik.customer.ui.home.comfirmbooking

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.customerdetail.CustomerDetailContract
import com.elravik.customer.ui.home.customerdetail.CustomerDetailPresenter
import com.elravik.customer.ui.home.processingrequest.ProcessingRequestFragment
import com.elravik.customer.ui.home.services.ServicesFragment
import com.elravik.customer.ui.menu.payments.PaymentsActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.utils.CustomDialogClass
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.order.Order
import com.elravik.customer.webservices.models.promo.ValidatePromoCode
import com.elravik.utilities.AlertDialogUtil
import com.elravik.utilities.CategoryId
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.PaymentType
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.StatusCode
import com.elravik.utilities.basearc.BaseView
import com.elravik.utilities.constants.CARD_ID
import com.elravik.utilities.constants.CATEGORY_BRAND_ID
import com.elravik.utilities.constants.CATEGORY_ID
import com.elravik.utilities.constants.CATEGORY_PRODUCT_ID
import com.elravik.utilities.constants.ORDER
import com.elravik.utilities.constants.PAYMENT_TYPE
import com.elravik.utilities.constants.REQUEST_DISTANCE
import com.elravik.utilities.constants.TOKEN_ID
import com.elravik.utilities.getCurrentDateStringUtc
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import java.util.Locale
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Works only inside HomeActivity, because several methods cast activity to it and read or replace
 * its serviceRequestModel. The presenter must be attached, as done in onViewCreated, before any
 * click can reach it.
 */
class ConfirmBookingFragment : Fragment(), CustomerDetailContract.View, View.OnClickListener {

    /**
     * Lives as long as the fragment, but it is attached and detached with the view, so callbacks
     * are expected only between onViewCreated and onDestroyView.
     */
    private val presenter: CustomerDetailPresenter = CustomerDetailPresenter()
    /**
     * Read once in onViewCreated and used for charges, ids, future and booking_type in display
     * code and callbacks. setData and bookingApiCall read the activity's model again instead.
     */
    private var serviceRequest: ServiceRequestModel? = null

    /**
     * Request code matched in onActivityResult to tell the PaymentsActivity result apart from
     * others.
     */
    private val RQ_PAYMENT_TYPE = 400
    private var dialogIndeterminate: DialogIndeterminate? = null

    /**
     * Default is CASH. setData and onActivityResult overwrite it, and bookingApiCall copies it
     * into the model.
     */
    private var selectedPaymentMethod: String = PaymentType.CASH
    /**
     * An empty value means no card was chosen; bookingApiCall refuses a CARD booking in that case.
     */
    private var cardId = ""
    /**
     * Filled from the payment result and sent as organisation_coupon_user_id only when E_TOKEN is
     * selected.
     */
    private var tokenId: Int? = null
    /**
     * "0" is the no-coupon value. It is set from a validated code and put back to "0" after a
     * successful booking.
     */
    private var couponId: String? = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Explode transitions need API 21, so older devices keep the default transitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_booking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaching first lets presenter callbacks reach this view. setData must run before
        // setListeners, since the click handlers rely on the text and totals it fills in.
        presenter.attachView(this)
        // A host other than HomeActivity would throw a ClassCastException here.
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        dialogIndeterminate = DialogIndeterminate(requireActivity())
        setData()
        setListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onViewCreated.
        presenter.detachView()
    }

    private fun setData() {

        val serviceRequestModel = (activity as HomeActivity).serviceRequestModel
        // The model's payment type is reset to CASH each time the view is built. The user's real
        // choice reaches the model only in bookingApiCall.
        serviceRequestModel.payment_type = PaymentType.CASH
        // The when expression's value becomes the product name. Each branch also fills the
        // quantity line, the total label and the book text. For example, GAS with productName
        // "12kg" and quantity 2 shows "12kg × 2". A null name or quantity prints as "null".
        requireView().findViewById<TextView>(R.id.tvProductName).text = when (serviceRequestModel
                .category_id) {
            CategoryId.GAS -> {
                requireView().findViewById<TextView>(R.id.tvQuantity).text = String.format(
                        Locale.getDefault(), "%s × %s",
                        serviceRequestModel.productName.toString(), serviceRequestModel
                        .product_quantity.toString()
                )

                requireView().findViewById<TextView>(R.id.tvBook).text = getString(R.string.book_now)
                requireView().findViewById<TextView>(R.id.tvTotalLabel).text = getString(R.string.total)
                getString(R.string.gas)
            }
            CategoryId.MINERAL_WATER -> {
                requireView().findViewById<TextView>(R.id.tvQuantity).text = String.format(
                        Locale.getDefault(), "%s × %s",
                        serviceRequestModel.productName.toString(), serviceRequestModel
                        .product_quantity.toString()
                )
                requireView().findViewById<TextView>(R.id.tvTotalLabel).text = getString(R.string.total)
                requireView().findViewById<TextView>(R.id.tvBook).text = getString(R.string.order_now)
                serviceRequestModel.brandName
            }
            CategoryId.WATER_TANKER -> {
                requireView().findViewById<TextView>(R.id.tvQuantity).text = String.format(
                        Locale.getDefault(), "%s × %s",
                        serviceRequestModel.productName.toString(), serviceRequestModel
                        .product_quantity.toString()
                )
                // Only the water tanker labels the amount as a base price rather than a total.
                requireView().findViewById<TextView>(R.id.tvTotalLabel).text = getString(R.string.base_price)
                requireView().findViewById<TextView>(R.id.tvBook).text = getString(R.string.book_now)
                getString(R.string.water_tanker)
            }

            CategoryId.FREIGHT, CategoryId.FREIGHT_2 -> {
                // Freight shows the product name alone, with no quantity.
                requireView().findViewById<TextView>(R.id.tvQuantity).text = serviceRequestModel
                        .productName.toString()
                requireView().findViewById<TextView>(R.id.tvTotalLabel).text = getString(R.string.total)
                requireView().findViewById<TextView>(R.id.tvBook).text = getString(R.string.book_now)
                serviceRequestModel.brandName
            }
            else -> {
                // Unknown categories leave tvQuantity as inflated.
                requireView().findViewById<TextView>(R.id.tvTotalLabel).text = getString(R.string.total)
                requireView().findViewById<TextView>(R.id.tvBook).text = getString(R.string.book_now)
                getString(R.string.default_category_name)
            }
        }

        // An empty payment type falls back to the stored preference
        selectedPaymentMethod = if (serviceRequestModel.payment_type != null &&
                serviceRequestModel.payment_type!!.isEmpty()) {
            // Only this branch reads the stored preference. A null payment_type falls to CASH in
            // the other branch.
            SharedPrefs.with(requireActivity()).getString(PAYMENT_TYPE, PaymentType.CASH)
        } else {
            serviceRequestModel.payment_type ?: PaymentType.CASH
        }

        // The tvBook text set in every branch above is always replaced here. BOOK_NOW gets
        // take_salem; any other value gets schedule with the timing text on a second line.
        if (serviceRequestModel.future == ServiceRequestModel.BOOK_NOW) {
            requireView().findViewById<TextView>(R.id.tvBook).setText(R.string.take_salem)
        } else {
            requireView().findViewById<TextView>(R.id.tvBook).text = getString(R.string.schedule) + "\n" + serviceRequestModel.order_timings_text
        }


        // Fills the payment label and tvTotal from selectedPaymentMethod and serviceRequest.
        showSelectedPaymentMethod()
    }

    private fun setListeners() {
        requireView().findViewById<TextView>(R.id.tvBook).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPaymentMethod).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPromo).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnApprove).setOnClickListener(this)
    }

    /**
     * Routes the four clickable views registered in setListeners. The promo label only shows a
     * coming-soon toast.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnApprove -> {
                validatePromoCode()
            }
            R.id.tvPaymentMethod -> {
                selectPaymentMethod()
            }
            R.id.tvBook -> {
                bookingApiCall()
            }
            R.id.tvPromo -> {
                Toast.makeText(requireActivity(), R.string.coming_soon,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A blank or whitespace-only code is ignored with no message. The trimmed code, final charge
     * and brand id go to the presenter as strings, and the answer arrives in
     * onValidateCouponApiSuccess.
     */
    private fun validatePromoCode() {
        val coupon = requireView().findViewById<AppCompatEditText>(R.id.edtPromo).text.toString()
        if (coupon.trim().isNotEmpty()) {
            presenter.validatePromoCode(coupon.trim(), serviceRequest?.final_charge.toString(),
                    serviceRequest?.category_brand_id.toString())
        }
    }

    private fun bookingApiCall() {
        // When offline, nothing in the model changes and only the network error is shown.
        if (CheckNetworkConnection.isOnline(requireActivity())) {
            val serviceRequestModel = (activity as HomeActivity).serviceRequestModel
            when (serviceRequestModel.category_id) {
                // Only these five categories can be booked. Any other category shows
                // CustomDialogClass and returns before the model is touched or the API is called.
                CategoryId.GAS, CategoryId.FREIGHT, CategoryId.WATER_TANKER, CategoryId.MINERAL_WATER, CategoryId.FREIGHT_2 -> {
                    // Immediate bookings are stamped with the current UTC time; scheduled ones
                    // keep the order_timings already in the model.
                    if (serviceRequestModel.future == ServiceRequestModel.BOOK_NOW && serviceRequestModel.booking_type == ServiceRequestModel.BOOK_NOW_TYPE) {
                        serviceRequestModel.order_timings = getCurrentDateStringUtc()
                    }
                }
                else -> {
                    val customDialog = CustomDialogClass(
                            requireActivity(),
                            R.style.Custom_Dialog
                    )
                    customDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    customDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    customDialog.show()
                    return
                }
            }

            // This is where the user's payment choice first enters the request model.
            serviceRequestModel.payment_type = selectedPaymentMethod
            if (selectedPaymentMethod == PaymentType.CARD) {
                // A CARD booking without a card id stops here with a snack; the model keeps the
                // payment type just set.
                if (cardId.isNotEmpty()) {
                    serviceRequestModel.card_id = cardId
                } else {
                    showSnack(requireView().findViewById<ConstraintLayout>(R.id.rootView), getString(R.string.error_in_card_selection))
                    return
                }
            }

            serviceRequestModel.distance = REQUEST_DISTANCE
            // Any earlier token id is cleared unless E_TOKEN is the current method.
            serviceRequestModel.organisation_coupon_user_id = if (selectedPaymentMethod == PaymentType.E_TOKEN) tokenId else null
            val coupon = requireView().findViewById<AppCompatEditText>(R.id.edtPromo).text.toString()
            // couponId is sent only while the promo field has text. A typed but unvalidated code
            // sends whatever couponId holds, which starts as "0".
            if (coupon.trim().isNotEmpty()) {
                serviceRequestModel.couponId = couponId
            } else {
                serviceRequestModel.couponId = "0"
            }
            // The outcome comes back through onApiSuccess, apiFailure or handleApiError.
            presenter.requestServiceApiCall(serviceRequestModel)
        } else {
            CheckNetworkConnection.showNetworkError(requireView().findViewById<ConstraintLayout>(R.id.rootView))
        }
    }

    private fun selectPaymentMethod() {
        // Passes the category, brand and product ids plus the current method; onActivityResult
        // receives the answer under RQ_PAYMENT_TYPE.
        Intent(
                requireActivity(),
                PaymentsActivity::class.java
        ).let {
            it.putExtra(CATEGORY_ID, serviceRequest?.category_id)
            it.putExtra(CATEGORY_BRAND_ID, serviceRequest?.category_brand_id)
            it.putExtra(CATEGORY_PRODUCT_ID, serviceRequest?.category_brand_product_id)
            it.putExtra(PAYMENT_TYPE, selectedPaymentMethod)
            startActivityForResult(it, RQ_PAYMENT_TYPE)
        }
    }


    private fun showServiceRequesedConfirmationDialog() {
        // Both buttons lead to openHomeFragment, so closing the dialog either way resets the flow.
        AlertDialogUtil
                .getInstance()
                .createOkCancelDialog(requireActivity(), 0, R.string.service_requested_successfully,
                        R.string.okay, 0, false, object : AlertDialogUtil.OnOkCancelDialogListener {
                    override fun onOkButtonClicked() {
                        openHomeFragment()
                    }

                    override fun onCancelButtonClicked() {
                        openHomeFragment()
                    }
                })
                .show()
    }

    /**
     * Pops every entry down to and including the one named "backstack". It then puts a new empty
     * request model on the activity and adds a fresh ServicesFragment under the same name, so the
     * next reset pops back to it. A null fragmentManager makes both calls no-ops, but the
     * activity's model is still replaced.
     */
    private fun openHomeFragment() {
        val fm: FragmentManager? = fragmentManager
        fm?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val servicesFragment = ServicesFragment()
        (activity as HomeActivity).serviceRequestModel = ServiceRequestModel()
        (activity as HomeActivity).servicesFragment = servicesFragment;
        fm?.beginTransaction()?.add(R.id.container, servicesFragment)?.addToBackStack("backstack")
                ?.commit()
    }

    override fun onApiSuccess(response: Order?) {
        // Coupon state is cleared so a later booking does not reuse this coupon.
        couponId = "0"
        requireView().findViewById<AppCompatEditText>(R.id.edtPromo).setText("")
        //if booking now
        if (serviceRequest?.booking_type == ServiceRequestModel.BOOK_NOW_TYPE) {
            val processingRequestFragment = ProcessingRequestFragment()
            val bundle = Bundle()
            // The order is passed to ProcessingRequestFragment as a JSON string under ORDER.
            bundle.putString(ORDER, Gson().toJson(response))
            processingRequestFragment.arguments = bundle
            // commitAllowingStateLoss lets the replace go through even if the activity has already
            // saved its state.
            fragmentManager?.beginTransaction()
                    ?.replace(R.id.container, processingRequestFragment)
                    ?.addToBackStack("backstack")
                    ?.commitAllowingStateLoss();
        } else
            showServiceRequesedConfirmationDialog()
    }

    /**
     * Stores the coupon id and locks the promo field against edits. The discounted final_charge is
     * shown in tvTotalDiscount with two decimals, and tvTotal is struck through.
     */
    override fun onValidateCouponApiSuccess(response: ValidatePromoCode?) {
        couponId = response?.coupon_id
        requireView().findViewById<AppCompatEditText>(R.id.edtPromo).isEnabled = false
        requireView().findViewById<AppCompatEditText>(R.id.edtPromo).isFocusable = false
        requireView().findViewById<AppCompatEditText>(R.id.edtPromo).isFocusableInTouchMode = true
        requireView().findViewById<TextView>(R.id.tvTotalDiscount).text = String.format(
                Locale.US,
                "%.2f %s", response?.final_charge?.toFloat(), getString(R.string.currency)
        )
        requireView().findViewById<TextView>(R.id.tvTotal).paintFlags = requireView()
                .findViewById<TextView>(R.id.tvTotal).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // Rewrites tvTotal from serviceRequest, so the struck-through figure is the undiscounted
        // total.
        disPlaypayment()
    }

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate?.show(isLoading)
    }

    override fun apiFailure() {
        showSWWerror(requireView().findViewById<ConstraintLayout>(R.id.rootView))
    }

    override fun handleApiError(code: Int?, error: String?) {
        // An unauthorized code logs the user out; any other code shows the error text, which
        // prints "null" when missing.
        if (code == StatusCode.UNAUTHORIZED) AppUtils.logout(activity as Activity)
        else showSnack(requireView().findViewById<ConstraintLayout>(R.id.rootView),
                error.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Accepted only for the payment request code with data; a result without data changes
        // nothing.
        if (requestCode == RQ_PAYMENT_TYPE && resultCode == Activity.RESULT_OK && data != null) {
            selectedPaymentMethod = data.getStringExtra(PAYMENT_TYPE)
            cardId = data.getStringExtra(CARD_ID)
            // The safe cast leaves tokenId null when the extra is missing or not an Int.
            tokenId = data.getSerializableExtra(TOKEN_ID) as? Int
            showSelectedPaymentMethod()
        } else if (requestCode == RQ_PAYMENT_TYPE && resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the payment screen always falls back to CASH, whatever was chosen before.
            selectedPaymentMethod = PaymentType.CASH
            showSelectedPaymentMethod()
        }
    }

    /**
     * Each known method sets its label and icon and calls disPlaypayment, which sets tvTotal
     * again, so that value is what stays on screen. An unmatched method changes nothing.
     */
    private fun showSelectedPaymentMethod() {
        if (selectedPaymentMethod == PaymentType.CASH) {
            requireView().findViewById<TextView>(R.id.tvPaymentMethod).text = getString(R.string.cash)
            requireView().findViewById<TextView>(
                    R.id.tvPaymentMethod
            ).setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.ic_cash_book, R.drawable
                    .ic_arrow_down, 0
            )
            requireView().findViewById<TextView>(R.id.tvTotal).text = String.format(
                    Locale.US, "%.2f %s", serviceRequest?.final_charge,
                    getString(R.string.currency)
            )
            disPlaypayment()
        } else if (selectedPaymentMethod == PaymentType.CARD) {
            requireView().findViewById<TextView>(R.id.tvPaymentMethod).text = getString(R.string.card)
            requireView().findViewById<TextView>(
                    R.id.tvPaymentMethod
            ).setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.ic_card_book, R.drawable
                    .ic_arrow_down, 0
            )
            requireView().findViewById<TextView>(R.id.tvTotal).text = String.format(
                    Locale.US, "%.2f %s", serviceRequest?.final_charge,
                    getString(R.string.currency)
            )
            disPlaypayment()
        } else if (selectedPaymentMethod == PaymentType.E_TOKEN) {
            requireView().findViewById<TextView>(R.id.tvPaymentMethod).text = getString(R.string.e_tokens)
            requireView().findViewById<TextView>(
                    R.id.tvPaymentMethod
            ).setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.ic_cash_book, R.drawable
                    .ic_arrow_down, 0
            )
            // E_TOKEN shows no price here until disPlaypayment rewrites it.
            requireView().findViewById<TextView>(R.id.tvTotal).text = "0.0 " + getString(R.string.currency)
            disPlaypayment()
        }
    }

    /**
     * Shows final_charge as is for BOOK_NOW. For example, 20.0 becomes "20.00" plus the currency,
     * while a scheduled booking with the same charge shows "25.00".
     */
    private fun disPlaypayment() {
        if (serviceRequest?.future == ServiceRequestModel.BOOK_NOW) {
            requireView().findViewById<TextView>(R.id.tvTotal).text = String.format(
                    Locale.US, "%.2f %s", serviceRequest?.final_charge,
                    getString(R.string.currency)
            )
        } else {
            // Scheduled bookings add a fixed charge of 5 to the total
            val total = serviceRequest?.final_charge ?: 0.0
            val charges = 5.0
            requireView().findViewById<TextView>(R.id.tvTotal).text = String.format(
                    Locale.US, "%.2f %s", total + charges, getString(R.string.currency)
            )
        }
    }
}
