/*
 * Pairs the support screen's view, which receives the fetched service list, with a presenter that
 * starts that fetch.
 */
package com.elravik.customer.ui.home.support

import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView
import com.elravik.utilities.webservices.models.Service

class SupportContract {
    interface View : BaseView {
        fun onSupportListApiSuccess(response: List<Service>?)
    }

    interface Presenter : BasePresenter<View> {
        fun getSupportList()
    }
}
