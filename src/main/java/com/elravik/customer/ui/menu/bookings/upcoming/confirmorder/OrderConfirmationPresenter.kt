/*
 * Sends an order's accept or reject status through RestClient and turns the asynchronous reply
 * into view callbacks. The loader is shown before the call and hidden first in both callbacks. A
 * successful HTTP reply whose body statusCode equals SUCCESS_CODE reports the original status
 * back; another body code, or an error body parsed by getApiError, goes to handleApiError, and a
 * transport failure goes to apiFailure.
 */
package com.elravik.customer.ui.menu.bookings.upcoming.confirmorder

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderConfirmationPresenter : BasePresenterImpl<OrderConfirmationContract.View>()
    , OrderConfirmationContract.Presenter {

    override fun confirmOrder(orderId: Long,status : String) {

        view?.showLoader(true)

        RestClient.get().confirmETokenOrder(orderId,status).enqueue(object : Callback<ApiResponse<Any>>{

            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {

                view?.showLoader(false)

                if (response != null && response.isSuccessful) {

                    val apiResponse = response.body()
                    // A null body makes statusCode null, which fails this check and passes nulls
                    // to handleApiError.
                    if (apiResponse?.statusCode == SUCCESS_CODE) {
                        view?.onApiSuccess(status)

                    } else view?.handleApiError(apiResponse?.statusCode, apiResponse?.msg)

                } else {
                    val apiError = getApiError(response?.errorBody()?.string())
                    view?.handleApiError(apiError.statusCode, apiError.msg)
                }
            }

            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                view?.showLoader(false)
                view?.apiFailure()
            }
        })
    }
}
