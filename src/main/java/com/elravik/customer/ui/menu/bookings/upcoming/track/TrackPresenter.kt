package com.elravik.customer.ui.menu.bookings.upcoming.track

import android.util.Log
import com.here.android.mpa.routing.CoreRouter
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.Router
import com.here.android.mpa.routing.RoutingError
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.nearestroad.RoadItem
import com.elravik.customer.webservices.models.nearestroad.RoadPoints
import com.elravik.utilities.basearc.BasePresenterImpl
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrackPresenter : BasePresenterImpl<TrackContract.View>(), TrackContract.Presenter {

    override fun drawPolyLine(routePlan: RoutePlan?) {

        view?.showLoader(true)

        // The route is computed asynchronously. The listener hides the loader whatever the
        // outcome.
        CoreRouter().calculateRoute(routePlan, object : Router.Listener<List<RouteResult>,RoutingError> {

            override fun onProgress(i: Int) {}

            override fun onCalculateRouteFinished(routeResults: List<RouteResult>, routingError: RoutingError) {

                view?.showLoader(false)

                // Any error other than NONE is reported as apiFailure and the results are dropped.
                if (routingError == RoutingError.NONE) {

                    view?.polyLine(routeResults)
                }else {
                    view?.apiFailure()

                }
            }
        })
    }

    override fun getRoadPoints(trackingModel: TrackingModel?, key : String?) {

        // Path is "lat,lng". A null model yields "null,null".
        val path = "${trackingModel?.latitude},${trackingModel?.longitude}"

        Log.e("getNearestRoadPoints","Track")

        RestClient.get().getRoadPoints(path,key).enqueue(object : Callback<RoadPoints> {

            override fun onResponse(call: Call<RoadPoints>, response: Response<RoadPoints>?) {

                val resp = response?.body()

                // A null response, body or snapped list becomes an empty list.
                val list = resp?.snappedPoints ?: ArrayList()

                view?.snappedPoints(list, trackingModel)
            }

            override fun onFailure(call: Call<RoadPoints>, t: Throwable) {

                // On failure the view still gets a callback, with an empty list.
                val list = ArrayList<RoadItem>()

                view?.snappedPoints(list,trackingModel)
            }

        })
    }

}
