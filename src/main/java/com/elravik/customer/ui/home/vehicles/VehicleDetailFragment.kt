/*
 * Shows the vehicle picked into HomeActivity's shared ServiceRequestModel and lets the user choose
 * 1 to 20 cars, rescaling the request's final_charge with the count. On view creation it derives a
 * per-car price from the current charge, fills the views and routes four click targets to onClick.
 * Booking copies the car count and the stored profile's user fields into the same request object.
 * It then swaps in ConfirmBookingFragment on the back stack, so that screen gets this state
 * through the activity, not arguments. The presenter is attached and detached with the view, and
 * its callbacks do nothing here.
 */
package com.elravik.customer.ui.home.vehicles

import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.comfirmbooking.ConfirmBookingFragment
import com.elravik.customer.ui.home.customerdetail.CustomerDetailContract
import com.elravik.customer.ui.home.customerdetail.CustomerDetailPresenter
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.order.Order
import com.elravik.customer.webservices.models.promo.ValidatePromoCode
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.setImageUrl
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.webservices.models.AppDetail
import kotlinx.android.synthetic.main.fragment_vehicle_detail.*
import java.util.Locale

class VehicleDetailFragment : Fragment(), CustomerDetailContract.View, View.OnClickListener {

    private var isMinimized: Boolean = false
    private var dialogIndeterminate: DialogIndeterminate? = null
    /**
     * Belongs to the fragment instance, not its view, so it keeps its value when the view is
     * rebuilt on returning from the back stack.
     */
    var numOfcars: Int = 1
    private var onecarPrice : Double = 0.0

    private var serviceRequest : ServiceRequestModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vehicle_detail, container, false)
    }

    private val presenter = CustomerDetailPresenter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)

        // The very object the activity holds, so every write below is seen by later screens; the
        // cast requires a HomeActivity host.
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        // A view made again on Back finds final_charge already multiplied by numOfcars.
        onecarPrice = (serviceRequest?.final_charge ?: 0.0) / numOfcars
        Log.e("Test", "future: " + serviceRequest?.future)
        dialogIndeterminate = DialogIndeterminate(activity)
        setData()
        setListeners()
    }

    private fun setData() {
        tvVehicleName.text = serviceRequest?.brandName ?: ""

        // For transfer bookings, brand ids 2 and 4 replace the brand name with fixed strings;
        // other ids keep brandName.
        if (serviceRequest?.booking_type == ServiceRequestModel.TRANSFER_TYPE) {
            if (serviceRequest?.category_brand_id == 2) {
                tvVehicleName.text = getString(R.string.luxary_passat)
            }
            if (serviceRequest?.category_brand_id == 4) {
                tvVehicleName.text = getString(R.string.luxary_mercedies)

            }

        }

        tvpersonsittingcap.text = serviceRequest?.sitting_cap.toString()
        tvluaggagcount.text = serviceRequest?.numof_luggages.toString()
        tvTime.text = "${serviceRequest?.estimatedTime ?: ""} ${getString(R.string.mins)}"
        tvnumOfCars.text = numOfcars.toString()
        tv_price.text = "${getFormattedPrice(serviceRequest?.final_charge.toString())} ${getString(R.string.currency)}"
        ivVehicleImage.setImageUrl(serviceRequest?.brandPic)
    }

    /**
     * Goes from the Double to its string form and back. Locale.US fixes the decimal point, so
     * 1000.0 shows as "1000.00" whatever the device locale.
     */
    private fun getFormattedPrice(price: String?): String {
        return String.format(Locale.US, "%.2f", price?.toDouble())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    override fun apiFailure() {

    }

    private fun setListeners() {
        tvBook.setOnClickListener(this)
        imgDropdown.setOnClickListener(this)
        tvInc.setOnClickListener(this)
        tvDec.setOnClickListener(this)
    }

    override fun handleApiError(code: Int?, error: String?) {
    }

    override fun onApiSuccess(response: Order?) {
    }

    override fun onValidateCouponApiSuccess(response: ValidatePromoCode?) {
    }

    override fun showLoader(isLoading: Boolean) {
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBook -> {
                validateFields()
            }
            R.id.imgDropdown -> {
                // Collapsing hides the count card, the Book button and the tariff container and
                // turns the arrow 180 degrees; the next tap restores all of them.
                if (!isMinimized) {
                    cvNumofuser.visibility = View.GONE
                    tvBook.visibility = View.GONE
                    tarrif_estimated_container.visibility = View.GONE
                    isMinimized = true

                    imgDropdown.rotation = 180f
                } else {
                    cvNumofuser.visibility = View.VISIBLE
                    tvBook.visibility = View.VISIBLE
                    tarrif_estimated_container.visibility = View.VISIBLE
                    isMinimized = false

                    imgDropdown.rotation = 0f
                }
            }

            R.id.tvInc -> {
                // Upper limit of 20; at the limit the count stays and the price is recomputed
                // unchanged. Example: 50.0 per car at 4 cars becomes 5 cars and 250.00.
                if (numOfcars<20){
                    numOfcars+=1
                }
                tvnumOfCars.text = numOfcars.toString()
                // Recomputed from onecarPrice each time rather than by adding to the previous
                // charge.
                serviceRequest?.final_charge = onecarPrice * numOfcars
                tv_price.text = "${getFormattedPrice(serviceRequest?.final_charge.toString())} ${getString(R.string.currency)}"
            }
            R.id.tvDec-> {
                // Lower limit of 1; otherwise the same as the increase branch.
                if (numOfcars>1){
                    numOfcars-=1
                }
                tvnumOfCars.text = numOfcars.toString()
                serviceRequest?.final_charge = onecarPrice * numOfcars
                tv_price.text = "${getFormattedPrice(serviceRequest?.final_charge.toString())} ${getString(R.string.currency)}"
            }
        }
    }

    /**
     * Performs no checks; it fills the request and navigates. Customer fields come from the
     * PROFILE entry in SharedPrefs, and a missing profile or user leaves them null.
     */
    private fun validateFields(){
        serviceRequest?.numOfcars = numOfcars
        val appDetail = SharedPrefs.with(requireContext()).getObject(PROFILE, AppDetail::class.java)
        val user = appDetail?.user
        serviceRequest?.customer_name = user?.firstName
        serviceRequest?.customer_last_name = user?.lastName
        serviceRequest?.customer_phone_number = user?.phone_number
        serviceRequest?.customer_phone_code = user?.phone_code
        serviceRequest?.customer_passport = user?.nationalId
        serviceRequest?.customer_email= user?.email
        // addToBackStack makes Back return to this same fragment instance with a new view, which
        // is why onViewCreated divides the stored charge by numOfcars.
        fragmentManager?.beginTransaction()?.replace(R.id.container,
            ConfirmBookingFragment()
        )?.addToBackStack("backstack")?.commit()
    }
}
