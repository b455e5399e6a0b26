package com.elravik.customer.ui.menu.bookings.upcoming.track

import com.here.android.mpa.routing.CoreRouter
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.Router
import com.here.android.mpa.routing.RoutingError
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.TrackingModel
import com.elravik.customer.webservices.models.nearestroad.RoadItem
import com.elravik.customer.webservices.models.nearestroad.RoadPoints
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The route and road-point requests of the tracking screens (TrackPresenter's requests, shared
 * with DeliveryStartsPresenter). The presenters keep their own loader and view callbacks.
 */
object RouteRequests {

    /**
     * The route is computed asynchronously. onResult gets the results, or null for any routing
     * error other than NONE.
     */
    fun calculateRoute(routePlan: RoutePlan?, onResult: (List<RouteResult>?) -> Unit) {
        CoreRouter().calculateRoute(routePlan, object : Router.Listener<List<RouteResult>, RoutingError> {

            override fun onProgress(i: Int) {}

            override fun onCalculateRouteFinished(routeResults: List<RouteResult>, routingError: RoutingError) {
                onResult(if (routingError == RoutingError.NONE) routeResults else null)
            }
        })
    }

    /**
     * Path is "lat,lng"; a null model yields "null,null". A null response, body or snapped list,
     * and a failed request, all give an empty list.
     */
    fun getRoadPoints(trackingModel: TrackingModel?, key: String?, onResult: (MutableList<RoadItem>) -> Unit) {
        val path = "${trackingModel?.latitude},${trackingModel?.longitude}"

        RestClient.get().getRoadPoints(path, key).enqueue(object : Callback<RoadPoints> {

            override fun onResponse(call: Call<RoadPoints>, response: Response<RoadPoints>?) {
                onResult(response?.body()?.snappedPoints?.toMutableList() ?: ArrayList())
            }

            override fun onFailure(call: Call<RoadPoints>, t: Throwable) {
                onResult(ArrayList())
            }
        })
    }
}
