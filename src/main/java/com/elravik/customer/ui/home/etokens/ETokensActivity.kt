/*
 * Shows the user's purchased e-tokens in a horizontal list and offered brands in a vertical one,
 * loaded for the last known location and the MINERAL_WATER category through ETokensPresenter.
 * onCreate attaches the presenter, wires the adapters and then loads. Swipe-to-refresh and a
 * finished purchase both reload the same way. With want_selection set, a brand id narrows the
 * request and a select button returns the chosen token's id as the activity result.
 */
package com.elravik.customer.ui.home.etokens

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.OnSuccessListener
import com.elravik.customer.R
import com.elravik.customer.webservices.models.etokens.Brand
import com.elravik.customer.webservices.models.etokens.ETokensModel
import com.elravik.customer.webservices.models.etokens.History
import com.elravik.utilities.AlertDialogUtil
import com.elravik.utilities.CategoryId
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.getCurrentDateStringUtc
import com.elravik.utilities.location.LocationProvider
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import com.elravik.utilities.constants.CATEGORY_BRAND_ID
import com.elravik.utilities.constants.REQUEST_DISTANCE
import com.elravik.utilities.constants.TOKEN_ID
import kotlinx.android.synthetic.main.activity_etokens.*
import java.io.Serializable

class ETokensActivity : AppCompatActivity(), ETokensContract.View {

    /**
     * These lists go to the adapters once in setAdapters and are only cleared and refilled, never
     * reassigned, so notifying the adapters is enough to show new data.
     */
    private val purchasedList = ArrayList<History>()
    private val offersList = ArrayList<Brand>()
    private val presenter: ETokensPresenter = ETokensPresenter()

    private var offersAdapter: OffersETokenAdapter? = null
    private var purchasedAdapter: PurchasedETokensAdapter? = null
    private var locationProvider: LocationProvider? = null
    /**
     * Stays null unless want_selection is set, and while it is null no category_brand_id is sent.
     */
    private var categoryBrandId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etokens)
        presenter.attachView(this)
        locationProvider = LocationProvider.CurrentLocationBuilder(this).build()
        setAdapters()
        setListeners()
        if (intent.getBooleanExtra("want_selection", false)) {
            // A missing extra gives 0, which is still sent as category_brand_id=0 because the
            // field is then non-null.
            categoryBrandId = intent.getIntExtra(CATEGORY_BRAND_ID, 0)
        }
        // In selection mode onApiSuccess shows it once there are purchased tokens to pick from.
        tvSelectBrand.visibility = View.GONE
        eTokenApiCalls()
    }

    private fun setListeners() {
        tvBack.setOnClickListener { onBackPressed() }

        swipeRefreshLayout.setOnRefreshListener {
            eTokenApiCalls()
        }

        tvSelectBrand.setOnClickListener {
            val intent = Intent()
            // The button is made visible only while purchasedList has items. Index 0 is used when
            // the adapter or its selectedPosition is null.
            intent.putExtra(TOKEN_ID, purchasedList[purchasedAdapter?.selectedPosition ?: 0].organisation_coupon_user_id as Serializable?)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun setAdapters() {
        purchasedAdapter = PurchasedETokensAdapter(this, purchasedList)
        rvPurchasedToken.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvPurchasedToken.adapter = purchasedAdapter
        offersAdapter = OffersETokenAdapter(this, offersList)
        rvOffers.layoutManager = LinearLayoutManager(this)
        rvOffers.adapter = offersAdapter
    }

    private fun eTokenApiCalls() {
        locationProvider.let {
            // The request is built only inside the location callback, so nothing is sent until a
            // location arrives, and the online check happens at that moment.
            it?.getLastKnownLocation(OnSuccessListener<Location> { location ->
                if (CheckNetworkConnection.isOnline(this)) {
                    val map = HashMap<String, String>()
                    map["category_id"] = CategoryId.MINERAL_WATER.toString()
                    if (categoryBrandId != null) {
                        map["category_brand_id"] = categoryBrandId.toString()
                    }
                    map["latitude"] = "${location.latitude}"
                    map["longitude"] = "${location.longitude}"
                    map["distance"] = "${REQUEST_DISTANCE}"
                    // take is Int.MAX_VALUE, 2147483647, so the request sets no smaller limit on
                    // the count.
                    map["take"] = "${Int.MAX_VALUE}"
                    map["order_timings"] = getCurrentDateStringUtc()
                    presenter.eTokensApi(map)
                } else {
                    CheckNetworkConnection.showNetworkError(rootView)
                }
            })
        }
    }

    override fun onApiSuccess(response: ETokensModel?) {
        // Clearing first makes each response replace the lists instead of appending, so reloads
        // show no duplicates. A null response leaves both lists empty.
        purchasedList.clear()
        offersList.clear()
        response?.history?.let { purchasedList.addAll(it) }
        response?.brands?.let { offersList.addAll(it) }
        if (purchasedList.isEmpty()) {
            tvPurchased.visibility = View.GONE
            tvSelectBrand.visibility = View.GONE
        } else {
            // The first purchased token is marked selected after every load. The select button
            // appears only in selection mode.
            purchasedList[0].selected = true
            tvPurchased.visibility = View.VISIBLE
            tvSelectBrand.visibility = if (intent.getBooleanExtra("want_selection", false)) View.VISIBLE else View.GONE
        }
        if (offersList.isEmpty()) {
            tvNoOffersAvailable.visibility = View.VISIBLE
        } else {
            tvNoOffersAvailable.visibility = View.GONE
        }
        purchasedAdapter?.notifyDataSetChanged()
        offersAdapter?.notifyDataSetChanged()
    }

    override fun showLoader(isLoading: Boolean) {
        swipeRefreshLayout.isRefreshing = isLoading
    }

    override fun apiFailure() {
        rootView?.showSWWerror()
    }

    override fun handleApiError(code: Int?, error: String?) {
        rootView?.showSnack(error.toString())
    }

    /**
     * The purchase API is called only when OK is pressed while online, and cancel does nothing.
     */
    fun buyEToken(organisationCouponId: Int?) {
        AlertDialogUtil.getInstance().createOkCancelDialog(this,
            R.string.buy_etoken,
            R.string.buy_etoken_confirmation,
            R.string.yes,
            R.string.no,
            true,
            object : AlertDialogUtil.OnOkCancelDialogListener {
                override fun onOkButtonClicked() {
                    if (CheckNetworkConnection.isOnline(this@ETokensActivity)) {
                        presenter.buyETokenApi(organisationCouponId.toString())
                    } else {
                        CheckNetworkConnection.showNetworkError(rootView)
                    }
                }

                override fun onCancelButtonClicked() {

                }
            }).show()
    }

    /**
     * Reloads location, tokens and offers so both lists reflect the server after the purchase.
     */
    override fun onBuyETokenApiSuccess() {
        eTokenApiCalls()
    }

    /**
     * Wraps the base context with LocaleManager's locale before the activity uses it.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
