/*
 * Links the transfer screen to its presenter: transferCities asks for the transfer cities, and the
 * reply comes back through onCitiesApiSuccess or the shared BaseView error callbacks.
 */
package com.elravik.customer.ui.home.dropofflocation

import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView
import com.elravik.utilities.webservices.models.DropOffLocationDetail

/**
 * Transfer pickup/drop-off Module Interface
 */
interface DropOffLocationCompanyContract {

    interface View : BaseView {
        fun onCitiesApiSuccess(cities: List<DropOffLocationDetail>?)
    }

    interface Presenter : BasePresenter<View> {
        fun transferCities()
    }
}
