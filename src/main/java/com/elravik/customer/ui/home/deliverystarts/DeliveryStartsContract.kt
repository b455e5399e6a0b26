/*
 * Declares the calls between the delivery-tracking presenter and its view: the presenter fetches
 * ongoing orders, cancels an order, routes a plan and snaps a tracked position to roads, and
 * answers each through the matching View callback.
 */
package com.elravik.customer.ui.home.deliverystarts

import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.nearestroad.RoadItem
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class DeliveryStartsContract {

    interface Presenter : BasePresenter<View> {

        /**
         * The user's ongoing orders; an empty list means the order is gone.
         */
        fun onGoingOrderApi()

        /**
         * Keys: order_id, cancel_reason.
         */
        fun requestCancelApiCall(params: HashMap<String, String>)

        fun drawPolyLine(routePlan: RoutePlan?)

        fun getRoadPoints(trackingModel: TrackingModel?, key: String?)
    }

    interface View : BaseView {

        /**
         * ProcessingRequestFragment searches this list for its own order_id to learn that a driver
         * has taken the order; it leaves the route and road callbacks empty.
         */
        fun onApiSuccess(response: List<Order>?)

        fun onCancelApiSuccess()

        fun polyLine(routeResults: List<RouteResult>)

        fun snappedPoints(response: MutableList<RoadItem>?, trackingModel: TrackingModel?)
    }
}
