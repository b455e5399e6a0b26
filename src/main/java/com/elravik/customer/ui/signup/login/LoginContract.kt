package com.elravik.customer.ui.signup.login

import com.elravik.customer.webservices.models.SendOtp
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

/**Implementation of mvp pattern used for separation of business logic and UI.*/
class LoginContract {

    interface Presenter : BasePresenter<View> {
        fun sendOtpApiCall(map: Map<String, String>)
    }

    interface View : BaseView {
        fun onApiSuccess(response: SendOtp?, map: Map<String, String>)
    }
}
