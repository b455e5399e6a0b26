/*
 * Defines the promo screen's contract: the presenter fetches the promotion list, and the view
 * receives the possibly null Coupons.
 */
package com.elravik.customer.ui.menu.promo

import com.elravik.customer.webservices.models.promo.Coupons
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class PromoContract {

    interface View : BaseView {
        fun onApiSuccess(coupons: Coupons?)
    }

    interface Presenter : BasePresenter<View> {
        fun getPromotionList()
    }
}
