package com.elravik.customer.ui.home.processingrequest

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProcessingRequestPresenter : BasePresenterImpl<ProcessingRequestContract.View>(), ProcessingRequestContract.Presenter {

    override fun onGoingOrderApi() {
        RestClient.get().onGoingOrders()
            .enqueue(object : Callback<ApiResponse<List<Order>>> {
                override fun onResponse(call: Call<ApiResponse<List<Order>>>?, response: Response<ApiResponse<List<Order>>>?) {
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.statusCode == 200) {
                            view?.onApiSuccess(response.body()?.result ?: ArrayList())
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<List<Order>>>?, t: Throwable?) {
                    view?.apiFailure()
                }
            })
    }

    override fun requestCancelApiCall(params: HashMap<String, String>) {
        view?.showLoader(true)
        RestClient.get().cancelOrder(params)
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                    view?.showLoader(false)
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.statusCode == 200) {
                            view?.onCancelApiSuccess()
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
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
