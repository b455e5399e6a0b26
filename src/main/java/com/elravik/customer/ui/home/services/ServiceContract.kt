package com.elravik.customer.ui.home.services

import com.elravik.customer.webservices.models.homeapi.HomeDriver
import com.elravik.customer.webservices.models.homeapi.ServiceDetails
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

/**
 * Services (home) Module Interface
 */
interface ServiceContract {

    interface View : BaseView {
        /**
         * response is null when the success body carries no result.
         */
        fun onApiSuccess(response: ServiceDetails?)
        fun snappedDrivers(drivers: List<HomeDriver>?)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * Keys: category_id, latitude, longitude, distance.
         */
        fun homeApi(map: HashMap<String, String>)
    }
}
