package com.elravik.customer.ui.signup.verifytop

import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView
import com.elravik.utilities.webservices.models.AppDetail

/**Implementation of mvp pattern used for separation of business logic and UI.*/
class OtpContract {

    interface Presenter : BasePresenter<View> {
        fun verifyOtpApiCall(map: HashMap<String, String>)
    }

    interface View : BaseView {
        fun onApiSuccess(response: AppDetail?)
    }
}
