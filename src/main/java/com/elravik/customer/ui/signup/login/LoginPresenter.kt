/*
 * Sends the OTP request map through RestClient and turns the asynchronous result into view
 * callbacks. The loader is shown before the call and hidden on every outcome. Exactly one of
 * onApiSuccess, handleApiError or apiFailure follows.
 */
package com.elravik.customer.ui.signup.login

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.SendOtp
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**Implementation of mvp pattern used for separation of business logic and UI.*/
class LoginPresenter(

) : BasePresenterImpl<LoginContract.View>(),
    LoginContract.Presenter {

    /**
     * api request to get the SendOtp form Api
     */
    override fun sendOtpApiCall(map: Map<String, String>) {
        // Every view call is null-safe, so it is skipped while no view is attached.
        view?.showLoader(true)
        RestClient.get().sendOtp(map)
            .enqueue(object : Callback<ApiResponse<SendOtp>> {
                override fun onResponse(
                    call: Call<ApiResponse<SendOtp>>,
                    response: Response<ApiResponse<SendOtp>>
                ) {
                    view?.showLoader(false)
                    // A successful HTTP response whose statusCode equals SUCCESS_CODE goes to
                    // onApiSuccess with the result and the original map. Any other statusCode goes
                    // to handleApiError with the body's code and msg.
                    if (response.isSuccessful) {
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            view?.onApiSuccess(response.body()?.result, map)
                        } else {
                            view?.handleApiError(
                                response.body()?.statusCode,
                                response.body()?.msg
                            )
                        }
                    } else {
                        // For an HTTP error, the raw error body is parsed by getApiError to get
                        // the code and message.
                        val apiError = response.errorBody()?.string().getApiError()
                        view?.handleApiError(apiError.statusCode, apiError.msg)
                    }
                }

                // Reached when no HTTP response is obtained or the response cannot be processed;
                // only a generic failure is reported.
                override fun onFailure(call: Call<ApiResponse<SendOtp>>, t: Throwable) {
                    view?.showLoader(false)
                    view?.apiFailure()
                }
            })
    }
}
