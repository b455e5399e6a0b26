/*
 * Sends signup data to the server and reports each outcome to the attached view. Both calls follow
 * the same path: show the loader, build a client with RestClient.recreate().get(), and enqueue the
 * request asynchronously. When any answer arrives, the loader is hidden, and success, a
 * server-reported error or a transport failure goes to the matching view callback. Every call on
 * view is null-safe, so a callback that arrives while view is null does nothing.
 */
package com.elravik.customer.ui.signup.entername

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import com.elravik.utilities.webservices.models.AppDetail

import java.util.HashMap

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EnterNamePresenter : BasePresenterImpl<EnterNameContract.View>(),
    EnterNameContract.Presenter {

    /**
     * This function will be used for sending the name data to the API.
     *
     * @param map : It will contain all the parameter data
     * */
    override fun addNameApiCall(map: HashMap<String, RequestBody>) {
        view?.showLoader(true)
        RestClient.recreate().get().addName(map)
            .enqueue(object : Callback<ApiResponse<AppDetail>> {
                override fun onResponse(
                    call: Call<ApiResponse<AppDetail>>,
                    response: Response<ApiResponse<AppDetail>>
                ) {
                    view?.showLoader(false)
                    // Only a 2xx HTTP status passes here, and the body's own statusCode must then
                    // equal SUCCESS_CODE before the result reaches onApiSuccess. A missing body
                    // makes statusCode null, so that case goes to handleApiError with a null code
                    // and message.
                    if (response?.isSuccessful == true) {
                        if (response.body()?.statusCode == SUCCESS_CODE)
                            view?.onApiSuccess(response.body()?.result)
                        else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        // For non-2xx answers, the error body is read once as text, which consumes
                        // it, and handed to getApiError for its code and message.
                        val apiError = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(apiError.statusCode, apiError.msg)
                    }
                }

                // Reached when no HTTP response was obtained, such as on a network error. The
                // cause t is not passed on; the view only gets the generic failure.
                override fun onFailure(call: Call<ApiResponse<AppDetail>>, t: Throwable) {
                    view?.showLoader(false)
                    view?.apiFailure()
                }
            })
    }

    /**
     * Same flow as addNameApiCall, but against acceptTermCondition. Success also ends in
     * onApiSuccess, so the view cannot tell which request produced the result.
     */
    override fun acceptTermConditionApiCall(map: HashMap<String, RequestBody>) {
        view?.showLoader(true)
        RestClient.recreate().get().acceptTermCondition(map)
            .enqueue(object : Callback<ApiResponse<AppDetail>> {
                override fun onResponse(
                    call: Call<ApiResponse<AppDetail>>,
                    response: Response<ApiResponse<AppDetail>>
                ) {
                    view?.showLoader(false)
                    if (response?.isSuccessful == true) {
                        if (response.body()?.statusCode == SUCCESS_CODE)
                            view?.onApiSuccess(response.body()?.result)
                        else {
                            view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                        }
                    } else {
                        val apiError = getApiError(response?.errorBody()?.string())
                        view?.handleApiError(apiError.statusCode, apiError.msg)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<AppDetail>>, t: Throwable) {
                    view?.showLoader(false)
                    view?.apiFailure()
                }
            })
    }
}
