/*
 * Sends the entered code to the verify endpoint and reports back to the OtpContract view. The
 * loader stays up from the call until either callback runs. A 2xx reply with SUCCESS_CODE passes
 * the AppDetail result on. Any other status, whether from the body or parsed from the error body,
 * goes to handleApiError, and a transport failure goes to apiFailure.
 */
package com.elravik.customer.ui.signup.verifytop

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import com.elravik.utilities.webservices.models.AppDetail
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**Implementation of mvp pattern used for separation of business logic and UI.*/
class OtpPresenter : BasePresenterImpl<OtpContract.View>(), OtpContract.Presenter {

    /**
     * api request to verify the code; a right code returns the user's profile
     */
    override fun verifyOtpApiCall(map: HashMap<String, String>) {
        view?.showLoader(true)
        // The map is sent as given; OtpFragment fills it with the single "otp" entry.
        RestClient.get().verifyOtp(map)
            .enqueue(object : Callback<ApiResponse<AppDetail>> {
                override fun onResponse(
                    call: Call<ApiResponse<AppDetail>>,
                    response: Response<ApiResponse<AppDetail>>
                ) {
                    view?.showLoader(false)
                    // The response parameter is non-null here, so only isSuccessful decides
                    // between body and error body.
                    if (response.isSuccessful) {
                        if (response.body()?.statusCode == SUCCESS_CODE) {
                            view?.onApiSuccess(response.body()?.result)
                        } else {
                            view?.handleApiError(
                                response.body()?.statusCode,
                                response.body()?.msg
                            )
                        }
                    } else {
                        // Extension form of getApiError, called on the error-body string, which is
                        // null when there is no error body.
                        val apiError = response.errorBody()?.string().getApiError()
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
