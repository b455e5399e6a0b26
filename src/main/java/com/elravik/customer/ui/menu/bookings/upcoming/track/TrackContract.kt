/*
 * Declares the track screen's presenter, which computes a route from a RoutePlan and snaps
 * tracking data to road points using a key, and the view callbacks that receive route results and
 * snapped points.
 */
package com.elravik.customer.ui.menu.bookings.upcoming.track

import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.nearestroad.RoadItem
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class TrackContract{

    interface Presenter : BasePresenter<View>{

        fun drawPolyLine(routePlan : RoutePlan?)

        fun getRoadPoints(trackingModel: TrackingModel?, key : String?)
    }

    interface View : BaseView{

        fun polyLine(routeResults: List<RouteResult>)

        fun snappedPoints(response: List<RoadItem>, trackingModel: TrackingModel?)
    }
}
