/*
 * Pairs the rating screen with its presenter: the view passes rateOrder its params, and
 * onApiSuccess reports that the rating was accepted.
 */
package com.elravik.customer.ui.home.rating

import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class RatingContract {

    interface Presenter : BasePresenter<View> {

        /**
         * Keys: order_id, rating ("1".."5"), comment.
         */
        fun rateOrder(params: HashMap<String, String>)
    }

    interface View : BaseView {

        fun onApiSuccess()
    }
}
