/*
 * Declares the view and presenter pair for this signup step: the presenter sends maps of named
 * RequestBody values to two endpoints, and the view receives a successful AppDetail result.
 */
package com.elravik.customer.ui.signup.entername

import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView
import com.elravik.utilities.webservices.models.AppDetail

import java.util.HashMap

import okhttp3.RequestBody

class EnterNameContract {
    interface View : BaseView {
        fun onApiSuccess(response: AppDetail?)
    }

    interface Presenter : BasePresenter<View> {
        fun addNameApiCall(map: HashMap<String, RequestBody>)
        fun acceptTermConditionApiCall(map: HashMap<String, RequestBody>)
    }
}
