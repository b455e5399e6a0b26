/*
 * Defines the contract between the home screen and its presenter. The view exposes callbacks for
 * profile update, support list, logout and route results, and the presenter exposes the matching
 * requests that trigger them.
 */
package com.elravik.customer.ui.home

import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView
import com.elravik.utilities.webservices.models.LoginModel
import com.elravik.utilities.webservices.models.Service

/**
 * Home Module Interface
 */
interface HomeContract {

    interface View: BaseView {
        fun onApiSuccess(login: LoginModel?)
        fun onSupportListApiSuccess(supportList: List<Service>?)
        fun logoutSuccess()
        fun polyLine(routeList: List<RouteResult>)
    }

    interface Presenter: BasePresenter<View> {
        fun updateDataApi(map: HashMap<String, String>)
        fun getSupportList()
        fun logout()
        fun drawPolyLine(planRoute: RoutePlan)
    }

}
