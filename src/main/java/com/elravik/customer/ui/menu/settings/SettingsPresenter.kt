/*
 * Sends the settings update asynchronously with Retrofit and routes the outcome to the attached
 * view. The loader is shown before the call and hidden first on every outcome. A success code
 * reaches onSettingsApiSuccess, other codes and HTTP errors reach handleApiError, and transport
 * failures reach apiFailure.
 */
package com.elravik.customer.ui.menu.settings

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.getApiError
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsPresenter :BasePresenterImpl<SettingsContract.View>(), SettingsContract.Presenter{
    override fun updateSettingsApiCall(languageId: String, notificationFlag: String) {
        // view is nullable, so each callback uses a safe call and is skipped when no view is
        // attached.
        view?.showLoader(true)
        RestClient.get().updateSettings(languageId, notificationFlag).enqueue(object : Callback<ApiResponse<Any>>{
            override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                view?.showLoader(false)
                // A 2xx response can still carry a non-success statusCode in its body, and non-2xx
                // responses are decoded from errorBody by getApiError.
                if (response != null && response.isSuccessful) {
                    if (response.body()?.statusCode == SUCCESS_CODE){
                        view?.onSettingsApiSuccess()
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
