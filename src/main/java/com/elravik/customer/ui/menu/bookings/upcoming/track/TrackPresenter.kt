package com.elravik.customer.ui.menu.bookings.upcoming.track

import android.util.Log
import com.here.android.mpa.routing.RoutePlan
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.utilities.basearc.BasePresenterImpl

class TrackPresenter : BasePresenterImpl<TrackContract.View>(), TrackContract.Presenter {

    override fun drawPolyLine(routePlan: RoutePlan?) {

        view?.showLoader(true)

        // The route is computed asynchronously. The listener hides the loader whatever the
        // outcome; any error other than NONE is reported as apiFailure and the results are dropped.
        RouteRequests.calculateRoute(routePlan) { routeResults ->
            view?.showLoader(false)
            if (routeResults != null) view?.polyLine(routeResults) else view?.apiFailure()
        }
    }

    override fun getRoadPoints(trackingModel: TrackingModel?, key : String?) {

        Log.e("getNearestRoadPoints","Track")

        // A null response, body or snapped list, and a failure, all give the view an empty list.
        RouteRequests.getRoadPoints(trackingModel, key) { view?.snappedPoints(it, trackingModel) }
    }

}
