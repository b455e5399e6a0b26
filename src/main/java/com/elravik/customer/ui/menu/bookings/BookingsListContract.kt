package com.elravik.customer.ui.menu.bookings

import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class BookingsListContract {

    interface Presenter : BasePresenter<View> {

        /**
         * One page of the user's bookings of that type (PAST, UPCOMING or TRANSFER).
         */
        fun bookingsApi(type: String, skip: Int, take: Int)
    }

    interface View : BaseView {

        fun onApiSuccess(response: ArrayList<Order>?)
    }
}
