/*
 * Pairs a presenter that sends an order's accept or reject status with a view told of success
 * using that status.
 */
package com.elravik.customer.ui.menu.bookings.upcoming.confirmorder

import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class OrderConfirmationContract {

    interface Presenter : BasePresenter<View> {

        fun confirmOrder(orderId : Long,status : String)
    }

    interface View : BaseView {

        fun onApiSuccess(status:String)
    }
}
