/*
 * Shows support services in a two-column grid and acts as the view for SupportPresenter. onCreate
 * attaches itself to the presenter and installs the adapter over supportList. It then asks for the
 * list only when online, and shows a network error otherwise. The presenter reports back through
 * onSupportListApiSuccess, which switches flipperSupport to child 2 for a null or empty result and
 * to child 1 otherwise, appends the items and redraws. Error callbacks become snackbars on the
 * list, and onDestroy detaches the view.
 */
package com.elravik.customer.ui.home.support

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.elravik.customer.R
import com.elravik.customer.ui.home.SupportServicesAdapter
import com.elravik.customer.utils.GridSpacingItemDecoration
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import com.elravik.utilities.webservices.models.Service
import kotlinx.android.synthetic.main.activity_support.*

class SupportActivity : AppCompatActivity(), SupportContract.View {

    // Filled only by onSupportListApiSuccess and handed to the adapter in setAdapter.
    private var supportList = arrayListOf<Service>()
    private val presenter = com.elravik.customer.ui.home.support.SupportPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        // Must run before getSupportList, because the presenter delivers every result through its
        // attached view.
        presenter.attachView(this)

        // The adapter is installed before the request starts, so the success callback always has
        // an adapter to notify.
        setAdapter()

        if (CheckNetworkConnection.isOnline(this))
            presenter.getSupportList()
        else CheckNetworkConnection.showNetworkError(rootView)

        setListeners()
    }

    private fun setListeners() {
        tvBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setAdapter() {
        rvSupportList.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        rvSupportList.adapter = SupportServicesAdapter(supportList)
        val spacingInPixels = resources.getDimensionPixelSize(R.dimen.fab_margin)
        // The span count of 2 matches the two columns of the GridLayoutManager above.
        rvSupportList.addItemDecoration(GridSpacingItemDecoration(2, spacingInPixels, true))
    }

    override fun onSupportListApiSuccess(response: List<Service>?) {
        if (response.isNullOrEmpty()) {
            flipperSupport.setDisplayedChild(2)
            return
        }
        flipperSupport.setDisplayedChild(1)
        // Each success appends to the existing items instead of replacing them.
        response.let { supportList.addAll(it) }
        rvSupportList.adapter?.notifyDataSetChanged()
    }

    override fun apiFailure() {
        rvSupportList?.let { showSWWerror(it) }
    }

    override fun handleApiError(code: Int?, error: String?) {
        rvSupportList?.let { showSnack(it, error ?: getString(R.string.sww_error)) }
    }

    override fun showLoader(isLoading: Boolean) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching means a request that finishes after destruction finds no view and touches no
        // widgets.
        presenter.detachView()
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
