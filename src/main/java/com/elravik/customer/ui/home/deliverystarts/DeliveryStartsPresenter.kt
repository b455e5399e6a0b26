/*
 * Serves the delivery-tracking view with two REST calls through RestClient and two routing calls
 * through RouteRequests, and reports each outcome on the attached view. Each REST callback sorts
 * its reply three ways. An HTTP success carrying SUCCESS_CODE goes to the success method. An HTTP
 * success with any other status, or an HTTP error whose body getApiError parses, goes to
 * handleApiError. A transport failure goes to apiFailure. Every callback reaches the view through
 * the nullable view, so a reply that arrives while no view is attached is dropped.
 */
package com.elravik.customer.ui.home.deliverystarts

import com.here.android.mpa.routing.RoutePlan
import com.elravik.customer.ui.menu.bookings.upcoming.track.RouteRequests
import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeliveryStartsPresenter : BasePresenterImpl<DeliveryStartsContract.View>(), DeliveryStartsContract.Presenter {

    /**
     * No loader is shown for this call, unlike cancelling and route drawing.
     */
    override fun onGoingOrderApi() {
        RestClient.get().onGoingOrders()
            .enqueue(object : Callback<ApiResponse<List<Order>>> {
                override fun onResponse(call: Call<ApiResponse<List<Order>>>?, response: Response<ApiResponse<List<Order>>>?) {
                    if (response != null && response.isSuccessful) {
                        // An unreadable body gives a null statusCode, which fails this check and
                        // reaches handleApiError with a null message.
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            // A missing list is passed on as an empty one: no ongoing order.
                            view?.onApiSuccess(response.body()?.result ?: ArrayList())
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        // A null response also lands in this branch, handing getApiError a null
                        // string.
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
        // The loader is shown before enqueueing and hidden first in both callbacks, so every path
        // ends with it off.
        view?.showLoader(true)
        RestClient.get().cancelOrder(params)
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                    view?.showLoader(false)
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.statusCode == SUCCESS_CODE) {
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

    override fun drawPolyLine(routePlan: RoutePlan?) {
        view?.showLoader(true)
        // The loader is hidden whatever the outcome; a routing error is reported as apiFailure.
        RouteRequests.calculateRoute(routePlan) { routeResults ->
            view?.showLoader(false)
            // Only a null result counts as a routing failure; an empty non-null list still goes to
            // polyLine.
            if (routeResults != null) {
                view?.polyLine(routeResults)
            } else {
                view?.apiFailure()
            }
        }
    }

    override fun getRoadPoints(trackingModel: TrackingModel?, key: String?) {
        // There is no loader or error path here: whatever list RouteRequests returns, nullable as
        // typed, goes straight to snappedPoints with the same trackingModel.
        RouteRequests.getRoadPoints(trackingModel, key) { list ->
            view?.snappedPoints(list, trackingModel)
        }
    }
}
