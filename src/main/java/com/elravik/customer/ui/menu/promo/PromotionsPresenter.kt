/*
 * Requests the promo code list through Retrofit's asynchronous enqueue and hands the outcome to
 * the attached view. Each callback path first turns the loader off, then calls exactly one of
 * onApiSuccess, handleApiError or apiFailure. Every call goes through view?., so nothing is
 * delivered while no view is attached.
 */
package com.elravik.customer.ui.menu.promo

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.promo.Coupons
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PromotionsPresenter :
    BasePresenterImpl<PromoContract.View>(),
    PromoContract.Presenter {

    override fun getPromotionList() {
        view?.showLoader(true)
        RestClient.get().promoCodeList.enqueue(object : Callback<ApiResponse<Coupons>> {
            override fun onResponse(call: Call<ApiResponse<Coupons>>, response: Response<ApiResponse<Coupons>>?) {
                view?.showLoader(false)
                if (response != null && response.isSuccessful) {
                    // The result may be null when the body is empty, and the view then leaves the
                    // screen unchanged.
                    view?.onApiSuccess(response.body()?.result)
                } else {
                    // A non-successful or null response has its error body parsed by getApiError
                    // into statusCode and msg.
                    getApiError(response?.errorBody()?.string()).apply {
                        view?.handleApiError(statusCode, msg)
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<Coupons>>, t: Throwable) {
                view?.showLoader(false)
                view?.apiFailure()
            }

        })
    }
}
