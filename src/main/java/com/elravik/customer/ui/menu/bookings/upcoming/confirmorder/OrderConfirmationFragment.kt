/*
 * Shows an order passed in as JSON, lets the user accept or reject it, and reacts to the
 * presenter's result. onViewCreated attaches the presenter, parses the order, fills the labels and
 * wires the buttons, in that order, because setData and the click handlers read the parsed order.
 * A success with status "0" closes the activity and shows a toast; any other success swaps in
 * InvoiceFragment carrying the same order as JSON. The presenter is detached in onDestroy.
 */
package com.elravik.customer.ui.menu.bookings.upcoming.confirmorder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.ui.home.invoice.InvoiceFragment
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.StatusCode
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import kotlinx.android.synthetic.main.fragment_order_confirmation.*

class OrderConfirmationFragment : Fragment(), OrderConfirmationContract.View {


    private val presenter = OrderConfirmationPresenter()
    private var dialogIndeterminate : DialogIndeterminate? = null

    private var order : Order? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        presenter.attachView(this)

        dialogIndeterminate = DialogIndeterminate(activity)

        // With no "order" argument Gson yields null, so the labels read from nulls and a later
        // confirm sends order id 0.
        order = Gson().fromJson(arguments?.getString("order"), Order::class.java)

        setData()

        setListeners()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun setListeners(){

        tvAccept.setOnClickListener {

            orderConfirmApiCall(true)
        }

        tvReject.setOnClickListener {

            orderConfirmApiCall(false)
        }
    }

    private fun setData(){

        tvAcceptInvoice.text = order?.brand?.brand_name
        // Concatenating nullable values prints "null" for a missing part, e.g. a brand name with
        // no payment gives "<name> x null".
        etQuantity.text = order?.brand?.name + " x " + order?.payment?.product_quantity
    }

    private fun orderConfirmApiCall(accept : Boolean){

        if(CheckNetworkConnection.isOnline(activity))
            // Accept maps to status "1" and reject to "0"; the presenter hands the same string
            // back to onApiSuccess to pick the outcome.
            presenter.confirmOrder(order?.order_id ?: 0, if (accept) "1" else "0")
        else
            CheckNetworkConnection.showNetworkError(rootView)
    }

    override fun onApiSuccess(status:String) {

        if(status == "0"){

            activity?.finish()
            Toast.makeText(activity, getString(R.string.order_reject), Toast.LENGTH_LONG).show()
        }else {
            openInvoiceFragment()
        }
    }

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate?.show(isLoading)
    }

    override fun apiFailure() {
        showSWWerror(rootView)
    }

    override fun handleApiError(code: Int?, error: String?) {

        // An unauthorized code logs the user out; any other code shows the server message, or an
        // empty snack when there is none.
        if(code == StatusCode.UNAUTHORIZED)
            AppUtils.logout(activity)
        else
            showSnack(rootView,error ?: "")
    }

    private fun openInvoiceFragment(){

        val fragment = InvoiceFragment()
        val bundle = Bundle()
        bundle.putString("order", Gson().toJson(order))
        fragment.arguments = bundle
        // Replacing the container swaps this screen for the invoice without adding a back stack
        // entry.
        fragmentManager?.beginTransaction()?.replace(R.id.container,fragment)?.commit()
    }

}
