/*
 * Fetches and shows the user's promo codes in a list. onCreate attaches this screen to the
 * presenter, wires the back button and binds the RecyclerView to listPromoCodes, then asks for the
 * list only when online. The presenter answers through onApiSuccess, handleApiError or apiFailure.
 * The activity and the adapter share the one listPromoCodes instance, so new results are written
 * into that list and then announced with notifyDataSetChanged.
 */
package com.elravik.customer.ui.menu.promo

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.elravik.customer.R
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.promo.Coupons
import com.elravik.customer.webservices.models.promo.PromoCodes
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.StatusCode
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import kotlinx.android.synthetic.main.activity_promo_code.*

class PromoCodeActivity : AppCompatActivity(), PromoContract.View {
    private var adapter: PromotionAdapter? = null
    private val presenter = PromotionsPresenter()
    // The adapter holds this same instance, so it must be changed in place and never reassigned,
    // or the adapter would keep showing the old list.
    private val listPromoCodes = ArrayList<PromoCodes>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_code)
        // Attaching happens before the request so the presenter has a view to call back with the
        // result.
        presenter.attachView(this)
        ivBack.setOnClickListener { onBackPressed() }
        // The adapter is set up before the request so the RecyclerView is bound by the time
        // results arrive.
        setAdapter()
        getPromoCodesApiCall()

    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    private fun setAdapter() {
        rvPromotions.layoutManager = LinearLayoutManager(rvPromotions.context)
        adapter = PromotionAdapter(this, listPromoCodes)
        rvPromotions.adapter = adapter
    }

    private fun getPromoCodesApiCall() {
        // When offline, no request is sent.
        if (!CheckNetworkConnection.isOnline(this)) {
            CheckNetworkConnection.showNetworkError(mainView)
        } else {
            presenter.getPromotionList()
        }
    }

    // A null Coupons changes nothing on screen. A null or empty coupon list hides the RecyclerView
    // and shows txtNoPromo, but leaves listPromoCodes as it was.
    override fun onApiSuccess(coupons: Coupons?) {
        coupons?.let {

            if (!it.coupons.isNullOrEmpty()) {
                rvPromotions.visibility = View.VISIBLE
                txtNoPromo.visibility = View.GONE

                listPromoCodes.clear()
                it.coupons?.let { couponList -> listPromoCodes.addAll(couponList) }
                adapter?.notifyDataSetChanged()
            } else {
                rvPromotions.visibility = View.GONE
                txtNoPromo.visibility = View.VISIBLE
            }
        }
    }

    override fun apiFailure() {
        if (mainView != null) {
            mainView.showSWWerror()
        }
    }

    override fun handleApiError(code: Int?, error: String?) {
        // An UNAUTHORIZED code logs the user out. Any other code, including null, shows the
        // message. A null error is shown as the text "null", because toString() is called on it.
        if (code != null && code == StatusCode.UNAUTHORIZED) AppUtils.logout(this)
        else {
            if (mainView != null) {
                mainView.showSnack(error.toString())
            }
        }
    }

    override fun showLoader(isLoading: Boolean) {
    }

}
