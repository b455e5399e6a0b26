/*
 * Sends a profile update as one multipart request built from the text fields and an optional
 * picture, then reports back through the attached view. The loader is shown before the call and
 * hidden first in both callbacks. A success code in the body passes its result to the view. Any
 * other body code, an HTTP error or a network failure goes to the view's error handlers.
 */
package com.elravik.customer.ui.menu.settings.editprofile

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.constants.SUCCESS_CODE
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.getApiError
import com.elravik.utilities.webservices.models.AppDetail

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfilePresenter : BasePresenterImpl<EditProfileContract.View>(), EditProfileContract.Presenter {
    override fun updateProfileApiCall(
        name: String?,
        firstName: String?,
        lastName: String?,
        address: String?,
        email: String?,
        dob: String?,
        nationalId: String?,
        profilePicFile: File?
    ) {
        // Each text field becomes a plain text part, with null turned into an empty string, so all
        // seven fields are always sent.
        val map: HashMap<String, RequestBody> = HashMap()
        map.put("name", RequestBody.create(MediaType.parse("text/plain"), name ?: ""))
        map.put("firstName", RequestBody.create(MediaType.parse("text/plain"), firstName ?: ""))
        map.put("lastName", RequestBody.create(MediaType.parse("text/plain"), lastName ?: ""))
        map.put("address", RequestBody.create(MediaType.parse("text/plain"), address ?: ""))
        map.put("email", RequestBody.create(MediaType.parse("text/plain"), email ?: ""))
        map.put("dob", RequestBody.create(MediaType.parse("text/plain"), dob ?: ""))
        map.put("nationalId", RequestBody.create(MediaType.parse("text/plain"), nationalId ?: ""))
        // The key carries a filename fragment after the part name. A null or missing file just
        // leaves the picture out, and the request goes on without it.
        profilePicFile?.let {if (it.exists()) map.put("profile_pic\"; filename=\"profilePic.png\" ", RequestBody.create(MediaType.parse("image/jpeg"), it)) }


        // Every view call is null-safe, so a view detached before the reply arrives just drops the
        // update.
        getView()?.showLoader(true)
        RestClient.recreate().get().updateProfile(map).enqueue(object : Callback<ApiResponse<AppDetail>> {
            override fun onResponse(call: Call<ApiResponse<AppDetail>>?, response: Response<ApiResponse<AppDetail>>?) {
                getView()?.showLoader(false)
                // An HTTP success can still fail at the app level, so the status code in the body
                // decides between the result and an error.
                if (response != null && response.isSuccessful()) {
                    if (response.body()?.statusCode == SUCCESS_CODE) {
                        getView()?.onApiSuccess(response.body()?.result)
                    } else {
                        getView()?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                    }
                } else {
                    // For non-2xx replies, the error body text is turned into a status code and
                    // message by getApiError.
                    val apiError = response?.errorBody()?.string().getApiError()
                    getView()?.handleApiError(apiError.statusCode, apiError.msg)
                }
            }

            // Network or parsing failures carry no server message, so the view gets the generic
            // failure callback instead.
            override fun onFailure(call: Call<ApiResponse<AppDetail>>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFailure()
            }
        })
    }
}
