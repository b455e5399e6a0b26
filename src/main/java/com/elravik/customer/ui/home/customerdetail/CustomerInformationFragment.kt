/*
 * Collects and checks the customer's name, phone, ID card and email for a service booking, and
 * shows the order summary and chosen payment method. The booking data lives in a
 * ServiceRequestModel held by HomeActivity. On view creation the fragment caches that model,
 * attaches itself to CustomerDetailPresenter and fills the labels. A valid form writes the contact
 * fields into the model and moves on to ConfirmBookingFragment. Presenter callbacks handle the
 * order result, coupon validation, the loader and errors, and the payment screen's result updates
 * the chosen method shown on screen.
 */
package com.elravik.customer.ui.home.customerdetail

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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.comfirmbooking.ConfirmBookingFragment
import com.elravik.customer.ui.home.processingrequest.ProcessingRequestFragment
import com.elravik.customer.ui.menu.payments.PaymentsActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.utils.CustomDialogClass
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.order.Order
import com.elravik.customer.webservices.models.promo.ValidatePromoCode
import com.elravik.utilities.CategoryId
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.PaymentType
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.StatusCode
import com.elravik.utilities.constants.CARD_ID
import com.elravik.utilities.constants.CATEGORY_BRAND_ID
import com.elravik.utilities.constants.CATEGORY_ID
import com.elravik.utilities.constants.CATEGORY_PRODUCT_ID
import com.elravik.utilities.constants.ORDER
import com.elravik.utilities.constants.PAYMENT_TYPE
import com.elravik.utilities.constants.REQUEST_DISTANCE
import com.elravik.utilities.getCurrentDateStringUtc
import com.elravik.utilities.hideKeyboard
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import kotlinx.android.synthetic.main.fragment_customer_information.view.*
import java.util.Locale

/**
 * Acts as the presenter's view and as the click listener for the booking button, so presenter
 * results and taps both come back into this one object.
 */
class CustomerInformationFragment : Fragment(), CustomerDetailContract.View, View.OnClickListener {

    /**
     * Attached in onViewCreated and detached in onDestroyView, so presenter callbacks line up with
     * the lifetime of the inflated view.
     */
    private val presenter = CustomerDetailPresenter()
    private var dialogIndeterminate: DialogIndeterminate? = null
    /**
     * Cached from HomeActivity in onViewCreated and nullable, so reads before that point use ?.
     * and do nothing.
     */
    private var serviceRequest: ServiceRequestModel? = null

    /**
     * Request code that onActivityResult matches to pick out results from PaymentsActivity.
     */
    private val RQ_PAYMENT_TYPE = 400
    private var selectedPaymentMethod = PaymentType.CASH
    private var cardId = ""
    private var tokenId: Int? = null
    /**
     * "0" is the value sent when no promo code is entered; a successful coupon validation replaces
     * it with the returned coupon_id.
     */
    private var couponId: String? = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The android.transition classes exist only from API 21, so older devices get no explode
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_customer_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        // The form writes into this same model later, so the booking data carries over to the next
        // fragment.
        serviceRequest = (requireActivity() as HomeActivity).serviceRequestModel
        dialogIndeterminate = DialogIndeterminate(requireActivity())
        setListeners()
        // setData calls requireView(), so it must run here, after the view exists, and not in
        // onCreate.
        setData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    private fun setData() {
        val serviceRequest = (requireActivity() as HomeActivity).serviceRequestModel

        // Cash is set as the model's payment type before the summary is built.
        serviceRequest.payment_type = PaymentType.CASH
        // Each branch's last expression becomes the product-name text, while the branch also sets
        // the quantity, total label and button text. For example, GAS with productName "12kg" and
        // quantity 2 shows "12kg × 2" and the gas string as the name.
        requireView().tvProductName.text = when (serviceRequest.category_id) {

            CategoryId.GAS -> {
                requireView().tvQuantity.text = String.format(
                        Locale.getDefault()
                        , "%s × %s"
                        , serviceRequest.productName
                        , serviceRequest.product_quantity
                )
                requireView().tvBook.text = getString(R.string.book_now)
                requireView().tvTotalLabel.text = getString(R.string.total)
                getString(R.string.gas)
            }
            CategoryId.MINERAL_WATER -> {
                requireView().tvQuantity.text = String.format(
                        Locale.getDefault()
                        , "%s × %s"
                        , serviceRequest.productName
                        , serviceRequest.product_quantity
                )
                requireView().tvTotalLabel.text = getString(R.string.total)
                requireView().tvBook.text = getString(R.string.order_now)
                serviceRequest.brandName
            }
            CategoryId.WATER_TANKER -> {
                requireView().tvQuantity.text = String.format(
                        Locale.getDefault()
                        , "%s × %s"
                        , serviceRequest.productName
                        , serviceRequest.product_quantity
                )
                // Water tanker orders label the amount as a base price; every other category
                // labels it as the total.
                requireView().tvTotalLabel.text = getString(R.string.base_price)
                requireView().tvBook.text = getString(R.string.book_now)
                getString(R.string.water_tanker)
            }
            CategoryId.FREIGHT, CategoryId.FREIGHT_2 -> {
                requireView().tvQuantity.text = serviceRequest.productName.toString()
                requireView().tvTotalLabel.text = getString(R.string.total)
                requireView().tvBook.text = getString(R.string.book_now)

                serviceRequest.brandName

            }
            else -> {
                requireView().tvBook.text = getString(R.string.book_now)
                requireView().tvTotalLabel.text = getString(R.string.total)
                getString(R.string.default_category_name)
            }

        }

        selectedPaymentMethod = if (serviceRequest.payment_type?.isEmpty() == true) {
            SharedPrefs.with(requireActivity()).getString(PAYMENT_TYPE, PaymentType.CASH)!!
        } else {
            serviceRequest.payment_type ?: PaymentType.CASH
        }

        // This overwrites the button text set in the category branches. Immediate bookings get a
        // fixed label, and scheduled ones show the schedule word with the timing text on a second
        // line.
        if (serviceRequest.future == ServiceRequestModel.BOOK_NOW) {
            requireView().tvBook.setText(R.string.take_salem)
        } else {
            requireView().tvBook.text = "${getString(R.string.schedule)}\n${serviceRequest.order_timings_text}"
        }

        // Shows the payment label, icon and total for the method chosen just above.
        showSelectedPaymentMethod()
    }

    private fun setListeners() {
        requireView().tvBook.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Each of these ids runs the same form check. Only tvBook is registered in
            // setListeners.
            R.id.tvBook, R.id.llCard,R.id.llPayment -> {
                validateFields()
            }
        }
    }

    /**
     * Runs the checks in order, and the first one that fails shows its own snackbar message and
     * stops the rest. For example, phone "1234" fails the 5-character minimum, and ID card
     * "AB12345" fails the 8-character minimum. Email is checked last, against
     * AppUtils.EMAIL_FORMAT.
     */
    private fun validateFields() {
        requireView().tvBook.hideKeyboard()
        val firstName = requireView().edtFirstName.text.toString().trim()
        val phone = requireView().edph.text.toString().trim()
        val lastName = requireView().edtLastName.text.toString().trim()
        val email = requireView().edemail.text.toString().trim()
        val passport = requireView().edtIdCard.text.toString().trim()


        if (firstName.isEmpty()) {
            requireView().tvBook?.showSnack(getString(R.string.first_name_empty_validation_message))

        } else if (lastName.isEmpty()) {
            requireView().tvBook?.showSnack(getString(R.string.last_name_empty_validation_message))

        } else
            if (phone.trim().isEmpty()) {

                requireView().tvBook?.showSnack(getString(R.string.phone_validation_message))

            } else if (phone.length < 5) {

                requireView().tvBook?.showSnack(getString(R.string.phone_validation_message))

            } else if (passport.isEmpty()) {
                requireView().tvBook?.showSnack(getString(R.string.idcard_empty_validation_message))

            } else if (passport.length < 8) {
                requireView().tvBook?.showSnack(getString(R.string.idcard_valid_validation_message))

            }else if (email.isEmpty()) {
                requireView().tvBook?.showSnack(getString(R.string.email_empty_validation_message))

            }  else if (!AppUtils.EMAIL_FORMAT.matcher(email).matches()) {
                requireView().tvBook?.showSnack(getString(R.string.email_valid_validation_message))

            } else {
            requireView().tvBook?.hideKeyboard()
            serviceRequest?.customer_name = firstName
            serviceRequest?.customer_last_name = lastName
            serviceRequest?.customer_phone_number = phone
            serviceRequest?.customer_phone_code = requireView().countryCodePicker.selectedCountryCodeWithPlus
            serviceRequest?.customer_passport = passport
            serviceRequest?.customer_email = email

            // Putting the transaction on the back stack lets Back return to this form with the
            // fields still filled in.
            fragmentManager?.beginTransaction()
                    ?.replace(R.id.container, ConfirmBookingFragment())
                    ?.addToBackStack("backstack")
                    ?.commit()
        }
    }

    /**
     * Offline, it shows the network error and changes nothing. Online, it fills in the rest of the
     * booking model and hands it to the presenter.
     */
    private fun bookingApiCall() {
        if (CheckNetworkConnection.isOnline(requireActivity())) {
            val serviceRequest = (requireActivity() as HomeActivity).serviceRequestModel
            when (serviceRequest.category_id) {
                // Only these five categories continue. Any other category shows the custom dialog
                // and returns before the model is changed.
                CategoryId.GAS, CategoryId.FREIGHT, CategoryId.WATER_TANKER, CategoryId.MINERAL_WATER, CategoryId.FREIGHT_2 -> {
                    // these categories can be booked directly
                }
                else -> {
                    val customDialog = CustomDialogClass(requireActivity(), R.style.Custom_Dialog)
                    val window = customDialog.window
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    customDialog.show()
                    return
                }
            }

            // For an immediate booking of the now type, the order time becomes the current UTC
            // date string just before sending.
            if (serviceRequest.future == ServiceRequestModel.BOOK_NOW && serviceRequest.booking_type == ServiceRequestModel.BOOK_NOW_TYPE) {
                serviceRequest.order_timings = getCurrentDateStringUtc()
            }

            // The payment type is written before the card check, so a card booking that stops for
            // lack of a card still leaves CARD on the model.
            serviceRequest.payment_type = selectedPaymentMethod

            if (selectedPaymentMethod == PaymentType.CARD) {
                // cardId is filled only by a RESULT_OK from PaymentsActivity; while it is empty, a
                // card booking shows an error and is not sent.
                if (cardId.isEmpty()) {
                    requireView().findViewById<ConstraintLayout>(R.id.rootView).showSnack(getString(R.string.error_in_card_selection))
                    return
                } else {
                    serviceRequest.card_id = cardId
                }
            }
            serviceRequest.distance = REQUEST_DISTANCE

            // The token user id is sent only for e-token payment; every other method clears it to
            // null.
            if (selectedPaymentMethod == PaymentType.E_TOKEN) {
                serviceRequest.organisation_coupon_user_id = tokenId
            } else {
                serviceRequest.organisation_coupon_user_id = null
            }

            // The validated coupon id is sent only while the promo field has text; an empty field
            // sends "0".
            val coupon = requireView().edtPromo.text.toString().trim()
            if (coupon.length > 0) {
                serviceRequest.couponId = couponId

            } else {

                serviceRequest.couponId = "0"

            }

            presenter.requestServiceApiCall(serviceRequest)

        } else CheckNetworkConnection.showNetworkError(requireView().findViewById<ConstraintLayout>(R.id.rootView))
    }

    /**
     * Passes the category, brand, product and current method to PaymentsActivity, and the reply
     * comes back through onActivityResult with RQ_PAYMENT_TYPE.
     */
    private fun selectPaymentMethod() {
        val intent = Intent(requireActivity(), PaymentsActivity::class.java)
        intent.putExtra(CATEGORY_ID, serviceRequest?.category_id)
        intent.putExtra(CATEGORY_BRAND_ID, serviceRequest?.category_brand_id)
        intent.putExtra(CATEGORY_PRODUCT_ID, serviceRequest?.category_brand_product_id)
        intent.putExtra(PAYMENT_TYPE, selectedPaymentMethod)
        startActivityForResult(intent, RQ_PAYMENT_TYPE)
    }

    /**
     * Clears the coupon state so a new booking starts without a discount, then passes the order to
     * ProcessingRequestFragment as a Gson JSON string under ORDER.
     */
    override fun onApiSuccess(response: Order?) {

        couponId = "0"
        requireView().edtPromo.setText("")

        val fragment = ProcessingRequestFragment()
        val bundle = Bundle()
        bundle.putString(ORDER, Gson().toJson(response))
        fragment.arguments = bundle
        fragmentManager?.beginTransaction()
                ?.replace(R.id.container, fragment)
                ?.addToBackStack("backstack")
                ?.commitAllowingStateLoss()
    }

    override fun onValidateCouponApiSuccess(response: ValidatePromoCode?) {
        // Locks the promo field so the code that was checked cannot be edited after validation.
        couponId = response?.coupon_id
        requireView().edtPromo.isEnabled = false
        requireView().edtPromo.isFocusable = false
        requireView().edtPromo.isFocusableInTouchMode = true
        // Locale.US keeps a dot as the decimal separator. A final_charge of "12.5" shows as
        // "12.50" followed by the currency string.
        requireView().tvTotalDiscount.text = String.format(Locale.US, "%.2f %s", response?.final_charge?.toFloat(), getString(R.string.currency))

        // The original total stays on screen but is struck through, next to the discounted amount.
        requireView().tvTotal.paintFlags = requireView().tvTotal.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        requireView().tvTotal.text = String.format(Locale.US, "%.2f %s", serviceRequest?.final_charge, getString(R.string.currency))

    }

    override fun showLoader(isLoading: Boolean) {
        // Null-safe because the dialog is created only in onViewCreated.
        dialogIndeterminate?.show(isLoading)
    }

    override fun apiFailure() {
        requireView().findViewById<ConstraintLayout>(R.id.rootView).showSWWerror()
    }

    override fun handleApiError(code: Int?, error: String?) {
        // An unauthorized response logs the user out; any other code shows the server's message.
        if (code != StatusCode.UNAUTHORIZED)
            requireView().findViewById<ConstraintLayout>(R.id.rootView).showSnack(error.toString())
        else
            AppUtils.logout(requireActivity())
    }

    /**
     * Both extras are read with !!, so a RESULT_OK that lacks PAYMENT_TYPE or CARD_ID throws.
     * Cancelling resets the choice to cash and shows it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A RESULT_OK with a null Intent matches neither branch and leaves the current choice
        // unchanged.
        if (requestCode == RQ_PAYMENT_TYPE && resultCode == Activity.RESULT_OK && data != null) {
            selectedPaymentMethod = data.getStringExtra(PAYMENT_TYPE)!!
            cardId = data.getStringExtra(CARD_ID)!!
            showSelectedPaymentMethod()
        } else if (requestCode == RQ_PAYMENT_TYPE && resultCode == Activity.RESULT_CANCELED) {
            selectedPaymentMethod = PaymentType.CASH
            showSelectedPaymentMethod()
        }
    }

    private fun showSelectedPaymentMethod() {
        if (selectedPaymentMethod == PaymentType.CASH) {

        }

        // Cash and card show the model's final_charge, and e-tokens show a zero total. The
        // template turns 0.0 into "0.0", so the text reads "0.0" and the currency with no
        // two-decimal formatting. Any other method leaves the label and total as they were.
        if (selectedPaymentMethod == PaymentType.CASH) {
            requireView().tvPaymentMethod.text = getString(R.string.cash)
            requireView().tvPaymentMethod.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_book, R.drawable.ic_arrow_down, 0)
            requireView().tvTotal.text = String.format(Locale.US, "%.2f %s", serviceRequest?.final_charge, getString(R.string.currency))
        } else if (selectedPaymentMethod == PaymentType.CARD) {
            requireView().tvPaymentMethod.text = getString(R.string.card)
            requireView().tvPaymentMethod.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_card_book, R.drawable.ic_arrow_down, 0)
            requireView().tvTotal.text = String.format(Locale.US, "%.2f %s", serviceRequest?.final_charge, getString(R.string.currency))
        } else if (selectedPaymentMethod == PaymentType.E_TOKEN) {
            requireView().tvPaymentMethod.text = getString(R.string.e_tokens)
            requireView().tvPaymentMethod.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_book, R.drawable.ic_arrow_down, 0)
            requireView().tvTotal.text = "${0.0} ${getString(R.string.currency)}"
        }
    }
}
