/*
 * Pairs this screen's view and presenter interfaces: the presenter submits a service order or
 * checks a promo code, and the view receives each parsed result.
 */
package com.elravik.customer.ui.home.customerdetail

import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.order.Order
import com.elravik.customer.webservices.models.promo.ValidatePromoCode
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class CustomerDetailContract {
    interface View : BaseView {
        fun onApiSuccess(response: Order?)
        fun onValidateCouponApiSuccess(response: ValidatePromoCode?)
    }

    interface Presenter : BasePresenter<View> {
        fun requestServiceApiCall(requestModel:ServiceRequestModel)
        /**
         * All three arguments are nullable and are passed on exactly as given.
         */
        fun validatePromoCode(code: String?, finalCharge: String?,category_brand_id: String?)
    }
}
