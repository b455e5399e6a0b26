/*
 * Loads e-tokens and buys one through RestClient, reporting to the attached ETokensContract.View.
 * Both calls show the loader, enqueue the request and hide the loader first in every callback. A
 * result counts as success only if it is an HTTP success and its body's statusCode equals
 * SUCCESS_CODE. Any other HTTP success reports the body's code and message. An HTTP error is
 * parsed by getApiError, and a transport failure calls apiFailure.
 */
package com.elravik.customer.ui.home.etokens

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.etokens.ETokensModel
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ETokensPresenter : BasePresenterImpl<ETokensContract.View>(), ETokensContract.Presenter {

    override fun eTokensApi(map: Map<String, String>) {
        view?.showLoader(true)
        // Every view call goes through view?., so nothing is called while view is null.
        RestClient.get().eTokens(map).enqueue(object : Callback<ApiResponse<ETokensModel>> {
            override fun onResponse(call: Call<ApiResponse<ETokensModel>>?, response: Response<ApiResponse<ETokensModel>>?) {
                view?.showLoader(false)
                when {
                    response != null && response.isSuccessful -> {
                        when {
                            // A null body gives a null statusCode, which does not match
                            // SUCCESS_CODE, so it ends in handleApiError(null, null).
                            response.body()?.statusCode == SUCCESS_CODE -> view?.onApiSuccess(response.body()?.result)
                            else -> {
                                view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                            }
                        }
                    }
                    else -> {
                        val apiError = response?.errorBody()?.string().getApiError()
                        view?.handleApiError(apiError.statusCode, apiError.msg)
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<ETokensModel>>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFailure()
            }
        })
    }

    override fun buyETokenApi(tokenId: String?) {
        view?.showLoader(true)
        RestClient.get().buyETokens(tokenId).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                view?.showLoader(false)
                when {
                    response != null && response.isSuccessful -> {
                        when {
                            // The purchase payload is typed Any and never read, so only the status
                            // code decides success.
                            response.body()?.statusCode == SUCCESS_CODE -> view?.onBuyETokenApiSuccess()
                            else -> {
                                view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                            }
                        }
                    }
                    else -> {
                        val errorModel = response?.errorBody()?.string().getApiError()
                        view?.handleApiError(errorModel.statusCode, errorModel.msg)
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFailure()
            }
        })
    }
}
