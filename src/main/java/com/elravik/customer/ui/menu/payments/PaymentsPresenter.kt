/*
 * Fetches a brand's payment details for PaymentsActivity and shows the loader while the request
 * runs. Each callback hides the loader first, then passes on one of three things: the result, a
 * status code with its message from the body or error body, or a failure.
 */
package com.elravik.customer.ui.menu.payments

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.paymentdetails.PaymentDetail
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentsPresenter : BasePresenterImpl<PaymentsContract.View>(), PaymentsContract.Presenter {

    override fun paymentDetails(categoryBrandId: String) {
        // Both callbacks turn the loader off, so every request that shows it also hides it.
        view?.showLoader(true)
        RestClient.get().paymentDetails(categoryBrandId)
            .enqueue(object : Callback<ApiResponse<PaymentDetail>> {
                override fun onResponse(call: Call<ApiResponse<PaymentDetail>>?, response: Response<ApiResponse<PaymentDetail>>?) {
                    view?.showLoader(false)
                    // A null response is handled like a non-2xx reply and goes to the error-body
                    // branch.
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            view?.onApiSuccess(response.body()?.result)
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        // getApiError receives null when there is no response or no error body.
                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<PaymentDetail>>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFailure()
                }
            })
    }
}
