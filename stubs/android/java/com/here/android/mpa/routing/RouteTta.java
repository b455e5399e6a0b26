// Stand-in for the HERE SDK's RouteTta: the travel time of a route, in seconds.
package com.here.android.mpa.routing;

public class RouteTta {
    private final int duration;

    RouteTta(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
