package com.elravik.customer.ui.home.processingrequest

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.here.android.mpa.routing.RouteResult
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.deliverystarts.DeliveryStartsContract
import com.elravik.customer.ui.home.deliverystarts.DeliveryStartsFragment
import com.elravik.customer.ui.home.deliverystarts.DeliveryStartsPresenter
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.nearestroad.RoadItem
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.AppSocket
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.Events
import com.elravik.utilities.OrderStatus
import com.elravik.utilities.StatusCode
import com.elravik.utilities.constants.ORDER
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import io.socket.emitter.Emitter
import java.util.Locale

/**
 * Waits for a driver to take the order passed as JSON under ORDER. A confirmation arrives on the
 * socket while resumed, or is found by the ongoing-orders check made on every resume; either one
 * opens DeliveryStartsFragment. The host must be HomeActivity.
 */
class ProcessingRequestFragment : Fragment(), DeliveryStartsContract.View {

    // The same order calls as the delivery screen that follows; no route is drawn here.
    private val presenter = DeliveryStartsPresenter()
    private var order: Order? = null
    private var dialogIndeterminate: DialogIndeterminate? = null

    /**
     * Set once the next screen is opened, so the socket and the ongoing-orders check cannot both
     * open it.
     */
    private var driverFound = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_processing_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(activity)
        order = Gson().fromJson(arguments?.getString(ORDER), Order::class.java)
        setData()
        view.findViewById<TextView>(R.id.tvCancel)?.setOnClickListener { cancelOrder() }
    }

    override fun onResume() {
        super.onResume()
        // Only this listener instance is removed in onPause; other screens' listeners stay.
        AppSocket.get().on(Events.ORDER_EVENT, orderEventListener)
        presenter.onGoingOrderApi()
    }

    override fun onPause() {
        super.onPause()
        AppSocket.get().off(Events.ORDER_EVENT, orderEventListener)
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }

    private fun setData() {
        val view = requireView()
        view.findViewById<TextView>(R.id.tvProduct)?.text = String.format(
            "%s (%s) x %s",
            order?.brand?.brand_name ?: "",
            order?.brand?.name ?: "",
            order?.payment?.product_quantity ?: ""
        )
        view.findViewById<TextView>(R.id.tvPickupAddress)?.text = order?.pickup_address
        view.findViewById<TextView>(R.id.tvDropOffAddress)?.text = order?.dropoff_address
        view.findViewById<TextView>(R.id.tvPayment)?.text = String.format(
            Locale.US, "%s · %.2f %s",
            getString(AppUtils.getPaymentStringId(order?.payment?.payment_type ?: "")),
            order?.payment?.final_charge?.toDoubleOrNull() ?: 0.0,
            getString(R.string.currency)
        )
    }

    /**
     * The event carries the order's fields at top level. Only the confirmation of this order moves
     * on; anything else, or JSON that does not parse, is ignored.
     */
    private val orderEventListener = Emitter.Listener { args ->
        try {
            val orderJson = args[0].toString()
            val event = Gson().fromJson(orderJson, Order::class.java)
            if (event?.order_id == order?.order_id && event?.order_status == OrderStatus.CONFIRMED) {
                // Socket callbacks arrive on the socket's thread.
                activity?.runOnUiThread { openDeliveryStartsFragment(orderJson) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun cancelOrder() {
        if (CheckNetworkConnection.isOnline(activity)) {
            val params = HashMap<String, String>()
            params["order_id"] = order?.order_id.toString()
            params["cancel_reason"] = getString(R.string.s3_cancel_reason_searching)
            presenter.requestCancelApiCall(params)
        } else {
            CheckNetworkConnection.showNetworkError(requireView().findViewById(R.id.rootView))
        }
    }

    /**
     * The ongoing orders hold this order once a driver has taken it.
     */
    override fun onApiSuccess(response: List<Order>?) {
        val taken = response?.firstOrNull { it.order_id == order?.order_id }
        if (taken != null) {
            openDeliveryStartsFragment(Gson().toJson(taken))
        }
    }

    override fun onCancelApiSuccess() {
        (activity as? HomeActivity)?.openNewServices()
    }

    private fun openDeliveryStartsFragment(orderJson: String) {
        if (driverFound) return
        driverFound = true
        (activity as? HomeActivity)?.hidepoly()
        val deliveryStartsFragment = DeliveryStartsFragment()
        val bundle = Bundle()
        bundle.putString("order", orderJson)
        deliveryStartsFragment.arguments = bundle
        fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The ongoing-orders answer can land after the state is saved, where commit() would throw.
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.container, deliveryStartsFragment)
            ?.addToBackStack("backstack")?.commitAllowingStateLoss()
    }

    override fun polyLine(routeResults: List<RouteResult>) {}

    override fun snappedPoints(response: MutableList<RoadItem>?, trackingModel: TrackingModel?) {}

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate?.show(isLoading)
    }

    override fun apiFailure() {
        showSWWerror(requireView().findViewById<View>(R.id.rootView))
    }

    override fun handleApiError(code: Int?, error: String?) {
        if (code == StatusCode.UNAUTHORIZED) AppUtils.logout(activity as Activity)
        else showSnack(requireView().findViewById<View>(R.id.rootView), error.toString())
    }
}
