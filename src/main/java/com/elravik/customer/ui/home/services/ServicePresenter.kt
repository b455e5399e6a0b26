/*
 * Fetches the home screen's service details and reports each request to the attached view in one
 * of three ways: onApiSuccess for a body status of 200, handleApiError for any other body status
 * or a non-2xx response, and apiFailure when the request itself fails.
 */
package com.elravik.customer.ui.home.services

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.homeapi.ServiceDetails
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServicePresenter : BasePresenterImpl<ServiceContract.View>(), ServiceContract.Presenter {

    override fun homeApi(map: HashMap<String, String>) {
        RestClient.get().homeApi(map)
            .enqueue(object : Callback<ApiResponse<ServiceDetails>> {
                override fun onResponse(call: Call<ApiResponse<ServiceDetails>>?, response: Response<ApiResponse<ServiceDetails>>?) {
                    // A null response takes the error branch, with a null error body string.
                    if (response != null && response.isSuccessful) {
                        // A 2xx HTTP status is not enough: the body's own statusCode must be 200.
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            // result can be null even with a 200 status, and the view receives it
                            // as it is.
                            view?.onApiSuccess(response.body()?.result)
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        // Non-2xx responses carry the error in the error body.
                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<ServiceDetails>>?, t: Throwable?) {
                    // Retrofit calls this for network and conversion failures, so the view gets no
                    // status code or message.
                    view?.apiFailure()
                }
            })
    }
}
