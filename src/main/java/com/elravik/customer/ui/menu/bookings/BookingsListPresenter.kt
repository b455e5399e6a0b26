/*
 * Fetches one page of bookings of a given type and routes the outcome to the attached view. A 2xx
 * reply whose body carries SUCCESS_CODE hands its order list to onApiSuccess. A 2xx reply with any
 * other status code goes to handleApiError, and so does a non-2xx reply, using the code and
 * message parsed from its error body. A transport failure goes to apiFailure, and no loader is
 * shown here.
 */
package com.elravik.customer.ui.menu.bookings

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingsListPresenter : BasePresenterImpl<BookingsListContract.View>(), BookingsListContract.Presenter {

    override fun bookingsApi(type: String, skip: Int, take: Int) {
        RestClient.get().bookings(type, skip, take)
            .enqueue(object : Callback<ApiResponse<ArrayList<Order>>> {
                override fun onResponse(call: Call<ApiResponse<ArrayList<Order>>>?, response: Response<ApiResponse<ArrayList<Order>>>?) {
                    // A null response counts as unsuccessful and reaches the error-body branch,
                    // where getApiError then receives null. Every view call is skipped while view
                    // is null.
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            view?.onApiSuccess(response.body()?.result)
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<ArrayList<Order>>>?, t: Throwable?) {
                    view?.apiFailure()
                }
            })
    }
}
