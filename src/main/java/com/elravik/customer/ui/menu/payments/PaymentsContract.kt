/*
 * Presenter and view contract for the payment screen: the presenter fetches a brand's payment
 * details, and the view receives them in onApiSuccess.
 */
package com.elravik.customer.ui.menu.payments

import com.elravik.customer.webservices.models.paymentdetails.PaymentDetail
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class PaymentsContract {

    interface Presenter : BasePresenter<View> {

        /**
         * The e-tokens the user holds for that brand.
         */
        fun paymentDetails(categoryBrandId: String)
    }

    interface View : BaseView {

        fun onApiSuccess(response: PaymentDetail?)
    }
}
