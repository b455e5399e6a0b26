/*
 * Fetches the transfer cities for its view, showing the loader while the call runs and hiding it
 * first in both callbacks. A body with SUCCESS_CODE passes its result to onCitiesApiSuccess. Any
 * other status, or an HTTP error parsed by getApiError, goes to handleApiError, and a transport
 * failure goes to apiFailure.
 */
package com.elravik.customer.ui.home.dropofflocation

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import com.elravik.utilities.webservices.models.DropOffLocationDetail
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DropOffLocationCompanyPresenter : BasePresenterImpl<DropOffLocationCompanyContract.View>(),
    DropOffLocationCompanyContract.Presenter {

    override fun transferCities() {
        view?.showLoader(true)
        RestClient.get().transferCities()
            .enqueue(object : Callback<ApiResponse<List<DropOffLocationDetail>>> {
                override fun onResponse(
                    call: Call<ApiResponse<List<DropOffLocationDetail>>>?,
                    response: Response<ApiResponse<List<DropOffLocationDetail>>>?
                ) {
                    view?.showLoader(false)
                    // A null response takes the error branch, so getApiError receives a null
                    // string.
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            // The result is passed on as is, possibly null; the fragment turns
                            // null into an empty city list.
                            view?.onCitiesApiSuccess(response.body()?.result)
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<List<DropOffLocationDetail>>>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFailure()
                }
            })
    }
}
