// Stand-in for the HERE SDK's RouteWaypoint: one point a route passes through.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public class RouteWaypoint {
    private final GeoCoordinate originalPosition;

    public RouteWaypoint(GeoCoordinate originalPosition) {
        this.originalPosition = originalPosition;
    }

    public GeoCoordinate getOriginalPosition() {
        return originalPosition;
    }
}
