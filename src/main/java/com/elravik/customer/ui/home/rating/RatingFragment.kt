/*
 * Shows the driver and service of the order, reads the star rating and comment on submit, and
 * sends them through RatingPresenter. The presenter is attached in onViewCreated and detached in
 * onDestroyView, and it reports back through showLoader, onApiSuccess, apiFailure or
 * handleApiError. A rating below one star never reaches the network, and offline submits show the
 * network error instead. Errors are shown as a snackbar on rootView, and an unauthorized code logs
 * the user out.
 */
package com.elravik.customer.ui.home.rating

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.StatusCode
import com.elravik.utilities.constants.ORDER
import com.elravik.utilities.setRoundProfileUrl
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack

/**
 * Rates the driver of the order passed as JSON under ORDER. In HomeActivity it then returns to a
 * fresh services screen; in any other host (the e-token booking screen) it closes that host.
 */
class RatingFragment : Fragment(), RatingContract.View {

    /**
     * Created with the fragment, but bound to this view only between onViewCreated and
     * onDestroyView.
     */
    private val presenter = RatingPresenter()
    private var order: Order? = null
    /**
     * Built in onViewCreated from the host activity; showLoader shows and hides it around the
     * request.
     */
    private var dialogIndeterminate: DialogIndeterminate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rating, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(activity)
        // Gson returns null for a missing argument; every read of order below is null-safe, so the
        // views then show empty text.
        order = Gson().fromJson(arguments?.getString(ORDER), Order::class.java)
        // setData reads requireView(), so it can only run once the view exists, as it does here.
        setData()
        view.findViewById<TextView>(R.id.tvSubmit)?.setOnClickListener { submitRating() }
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }

    private fun setData() {
        val view = requireView()
        view.findViewById<ImageView>(R.id.ivDriverImage)?.setRoundProfileUrl(order?.driver?.profile_pic_url)
        view.findViewById<TextView>(R.id.tvDriverName)?.text = order?.driver?.name
        view.findViewById<TextView>(R.id.tvService)?.text =
            String.format("%s (%s)", order?.brand?.brand_name ?: "", order?.brand?.name ?: "")
    }

    private fun submitRating() {
        // The float rating is truncated, so 3.5 stars sends "3" and 0.5 stars becomes 0; a missing
        // bar also counts as 0.
        val rating = requireView().findViewById<RatingBar>(R.id.ratingBar)?.rating?.toInt() ?: 0
        val rootView = requireView().findViewById<View>(R.id.rootView)
        // The star check comes before the network check, so an unrated submit warns even when
        // offline.
        if (rating < 1) {
            showSnack(rootView, getString(R.string.s3_rating_required))
        } else if (CheckNetworkConnection.isOnline(activity)) {
            val params = HashMap<String, String>()
            params["order_id"] = order?.order_id.toString()
            params["rating"] = rating.toString()
            // The comment is trimmed and sent even when empty, as "".
            params["comment"] = requireView().findViewById<EditText>(R.id.etComment)?.text?.toString()?.trim() ?: ""
            presenter.rateOrder(params)
        } else {
            CheckNetworkConnection.showNetworkError(rootView)
        }
    }

    override fun onApiSuccess() {
        // activity is a getter, not a stable value, so it is cast again on the next line instead
        // of being smart-cast.
        if (activity is HomeActivity) {
            (activity as HomeActivity).openNewServices()
        } else {
            activity?.finish()
        }
    }

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate?.show(isLoading)
    }

    override fun apiFailure() {
        showSWWerror(requireView().findViewById<View>(R.id.rootView))
    }

    /**
     * Only the unauthorized code logs out; any other code, null included, shows the message, which
     * reads "null" when the server sent none.
     */
    override fun handleApiError(code: Int?, error: String?) {
        if (code == StatusCode.UNAUTHORIZED) AppUtils.logout(activity as Activity)
        else showSnack(requireView().findViewById<View>(R.id.rootView), error.toString())
    }
}
