package com.elravik.customer.ui.home.processingrequest

import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class ProcessingRequestContract {

    interface Presenter : BasePresenter<View> {

        /**
         * The user's orders that a driver has taken (CONFIRMED/REACHED/ONGOING).
         */
        fun onGoingOrderApi()

        /**
         * Keys: order_id, cancel_reason.
         */
        fun requestCancelApiCall(params: HashMap<String, String>)
    }

    interface View : BaseView {

        fun onApiSuccess(response: List<Order>?)

        fun onCancelApiSuccess()
    }
}
