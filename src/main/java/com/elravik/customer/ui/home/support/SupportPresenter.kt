/*
 * Fetches the support service list asynchronously through RestClient and routes each outcome to
 * the attached view, clearing the loader first in every case. A 2xx reply whose body carries
 * SUCCESS_CODE delivers the result. A 2xx with any other status code, or a non-2xx reply, goes to
 * handleApiError. A transport failure goes to apiFailure. Every call goes through view?, so
 * results are dropped once the view is detached.
 */
package com.elravik.customer.ui.home.support

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import com.elravik.utilities.webservices.models.Service
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SupportPresenter : BasePresenterImpl<com.elravik.customer.ui.home.support.SupportContract.View>(), com.elravik.customer.ui.home.support.SupportContract.Presenter {

    override fun getSupportList() {
        view?.showLoader(true)
        RestClient.get().supportList().enqueue(object : Callback<ApiResponse<ArrayList<Service>>> {
            override fun onResponse(call: Call<ApiResponse<ArrayList<Service>>>, response: Response<ApiResponse<ArrayList<Service>>>?) {

                view?.showLoader(false)
                if (response != null && response.isSuccessful) {
                    val statusCode = response.body()?.statusCode
                    // A successful HTTP status alone is not enough; the body's own statusCode must
                    // equal SUCCESS_CODE, otherwise its code and msg are reported as an error.
                    if (statusCode != SUCCESS_CODE) {
                        view?.apply { handleApiError(response.body()?.statusCode, response.body()?.msg) }
                        return
                    }

                    view?.apply { onSupportListApiSuccess(response.body()?.result) }
                } else {
                    // Reached for a null response or a non-2xx status, and the error body is
                    // parsed by getApiError for its code and message.
                    val apiError = getApiError(response?.errorBody()?.string())
                    view?.apply { handleApiError(apiError.statusCode, apiError.msg) }
                }
            }

            // Called when no HTTP response arrived at all, so there is no status or message to
            // show.
            override fun onFailure(call: Call<ApiResponse<ArrayList<Service>>>, t: Throwable) {

                view?.showLoader(false)
                view?.apiFailure()
            }
        })

    }
}
