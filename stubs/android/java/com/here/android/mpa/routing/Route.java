// Stand-in for the HERE SDK's Route: the polyline through the plan's waypoints, its length in metres
// (sum of the great-circle legs) and a travel time at a fixed average speed.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Route {
    public static final int WHOLE_ROUTE = -1;

    /** Average speed used for the travel time: 40 km/h, in metres per second. */
    private static final double AVERAGE_SPEED_MPS = 40_000.0 / 3600.0;
    private static final double EARTH_RADIUS_M = 6_371_000.0;

    private final List<GeoCoordinate> geometry;
    private final int length;

    Route(List<GeoCoordinate> geometry) {
        this.geometry = Collections.unmodifiableList(new ArrayList<>(geometry));
        double metres = 0;
        for (int i = 1; i < geometry.size(); i++) {
            metres += greatCircleMetres(geometry.get(i - 1), geometry.get(i));
        }
        this.length = (int) Math.round(metres);
    }

    private static double greatCircleMetres(GeoCoordinate a, GeoCoordinate b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    public GeoCoordinate getStart() {
        return geometry.get(0);
    }

    public GeoCoordinate getDestination() {
        return geometry.get(geometry.size() - 1);
    }

    /** Length in metres. */
    public int getLength() {
        return length;
    }

    public List<GeoCoordinate> getRouteGeometry() {
        return geometry;
    }

    public GeoBoundingBox getBoundingBox() {
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoCoordinate point : geometry) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
    }

    public RouteTta getTtaIncludingTraffic(int subleg) {
        // The subleg argument is ignored and traffic plays no part, unlike the HERE SDK: the time
        // is the length at 40 km/h, so 10000 m gives 900 s.
        return new RouteTta((int) Math.round(length / AVERAGE_SPEED_MPS));
    }
}
