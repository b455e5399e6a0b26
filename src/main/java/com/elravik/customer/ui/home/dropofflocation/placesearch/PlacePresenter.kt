/*
 * Sends a place search with an app id, app code and query through RestClient and reports the
 * outcome to the attached PlacesContract.View. The loader is shown before the call and hidden
 * first in both callbacks. An HTTP error body is turned into a status code and message by
 * getApiError, and a transport failure calls apiFailure.
 */
package com.elravik.customer.ui.home.dropofflocation.placesearch

import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.placessearch.PlaceModel
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.getApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class PlacePresenter : BasePresenterImpl<PlacesContract.View>(), PlacesContract.Presenter {

    override fun places(appId: String, appcode: String, query: String) {
        view?.showLoader(true)
        RestClient.get().places(appId, appcode, query).enqueue(object :
            Callback<PlaceModel> {
            override fun onResponse(call: Call<PlaceModel>?, response: Response<PlaceModel>?) {
                view?.showLoader(false)
                when {
                    // No status code inside the body is checked here, so any HTTP success goes to
                    // onApiSuccess, even one with a null body.
                    response != null && response.isSuccessful -> view?.onApiSuccess(response.body())
                    else -> {
                        val apiError = response?.errorBody()?.string().getApiError()
                        view?.handleApiError(apiError.statusCode, apiError.msg)
                    }
                }
            }

            override fun onFailure(call: Call<PlaceModel>, t: Throwable) {
                view?.showLoader(false)
                view?.apiFailure()
            }
        })
    }
}
