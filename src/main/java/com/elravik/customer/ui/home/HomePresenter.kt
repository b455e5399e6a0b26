/*
 * Carries out the home screen's network calls and route calculation, reporting each outcome to the
 * attached view. Each API method enqueues a Retrofit call. In the callback, successful bodies
 * whose status code equals SUCCESS_CODE go to a view success method, other bodies and HTTP errors
 * go to handleApiError, and transport failures go to apiFailure. The view is read through a
 * null-safe call each time, so while it is null every callback does nothing.
 */
package com.elravik.customer.ui.home

import com.here.android.mpa.routing.CoreRouter
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.Router
import com.here.android.mpa.routing.RoutingError
import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import com.elravik.utilities.webservices.models.LoginModel
import com.elravik.utilities.webservices.models.Service
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomePresenter : BasePresenterImpl<HomeContract.View>(), HomeContract.Presenter {

    /**
     * Sends the update fields without showing a loader; on success the view receives the returned
     * login model, which may itself be null.
     */
    override fun updateDataApi(map: HashMap<String, String>) {
        RestClient.get().updateData(map)
            .enqueue(object : Callback<ApiResponse<LoginModel>> {
                override fun onResponse(call: Call<ApiResponse<LoginModel>>?, response: Response<ApiResponse<LoginModel>>?) {
                    if (response != null && response.isSuccessful) {
                        // An HTTP success can still carry a failing status code in the body; that
                        // code and its message are passed to handleApiError instead.
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            view?.onApiSuccess(response.body()?.result)
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {

                        // For a null or non-2xx response, the raw error body is parsed by
                        // getApiError; a null response passes null into it.
                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<LoginModel>>?, t: Throwable?) {
                    view?.apiFailure()
                }
            })
    }

    override fun getSupportList() {
        // The loader is turned on before the call and turned off first in both callbacks, so every
        // outcome clears it.
        view?.showLoader(true)
        RestClient.get().supportList()
            .enqueue(object : Callback<ApiResponse<ArrayList<Service>>> {
                override fun onResponse(call: Call<ApiResponse<ArrayList<Service>>>?, response: Response<ApiResponse<ArrayList<Service>>>?) {
                    view?.showLoader(false)
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            view?.onSupportListApiSuccess(response.body()?.result)
                        } else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {

                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<ArrayList<Service>>>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFailure()
                }
            })
    }

    override fun logout() {
        view?.showLoader(true)
        RestClient.get().logout()
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                    view?.showLoader(false)
                    // Logout succeeds on any 2xx HTTP status; the body is ignored and no
                    // SUCCESS_CODE check is made.
                    if (response != null && response.isSuccessful) {
                        view?.logoutSuccess()
                    } else {
                        val error = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(error.statusCode, error.msg)
                    }
                }

                override fun onFailure(call: Call<Any>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFailure()
                }
            })

    }

    /**
     * Calculates a route for the plan with the HERE CoreRouter and hands the results to the view
     * only when routing finished without error.
     */
    override fun drawPolyLine(routePlan: RoutePlan) {
        view?.showLoader(true)
        var coreRouter = CoreRouter()
        coreRouter.calculateRoute(routePlan,
                object : Router.Listener<List<RouteResult>, RoutingError> {
                    override fun onProgress(i: Int) {
                    }

                    override fun onCalculateRouteFinished(results: List<RouteResult>,
                                                          error: RoutingError) {
                        view?.showLoader(false)
                        // On any routing error the loader is hidden but the view gets no further
                        // callback, so no error is reported to it.
                        if (error == RoutingError.NONE) {
                            // Render the route on the map
                            view?.polyLine(results)
                        }
                    }

                })
    }
}
