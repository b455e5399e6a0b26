/*
 * Sends the rating through RestClient's rateOrder and reports the outcome to the attached view.
 * The loader is shown before the call and hidden in both callbacks, so it never stays up after an
 * answer or a failure. A successful HTTP response still counts only when the body's statusCode
 * equals SUCCESS_CODE; other codes and unsuccessful responses go to handleApiError, and transport
 * failures go to apiFailure.
 */
package com.elravik.customer.ui.home.rating

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RatingPresenter : BasePresenterImpl<RatingContract.View>(), RatingContract.Presenter {

    override fun rateOrder(params: HashMap<String, String>) {
        view?.showLoader(true)
        RestClient.get().rateOrder(params)
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                    view?.showLoader(false)
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            view?.onApiSuccess()
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        // An unsuccessful or null response is read from its error body by
                        // getApiError.
                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFailure()
                }
            })
    }
}
