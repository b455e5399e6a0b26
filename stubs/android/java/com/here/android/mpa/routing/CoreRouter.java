// Stand-in for the HERE SDK's CoreRouter: joins the plan's waypoints by great-circle legs (no road
// network) and reports the single result on the main thread.
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoreRouter {

    public void calculateRoute(RoutePlan routePlan, final Router.Listener<List<RouteResult>, RoutingError> listener) {
        final List<RouteResult> results = new ArrayList<>();
        final RoutingError error;
        if (routePlan == null || routePlan.getWaypointCount() < 2) {
            error = RoutingError.INVALID_PARAMETERS;
        } else {
            List<GeoCoordinate> points = new ArrayList<>();
            // RouteOptions go unread, so success gives exactly one result, where the HERE router
            // can return as many routes as the route count asks for.
            for (int i = 0; i < routePlan.getWaypointCount(); i++) {
                points.add(routePlan.getWaypoint(i).getOriginalPosition());
            }
            results.add(new RouteResult(new Route(points)));
            error = RoutingError.NONE;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(100);
                listener.onCalculateRouteFinished(Collections.unmodifiableList(results), error);
            }
        });
    }
}
