// Stand-in for the HERE SDK's MapRoute: a calculated route as a map object, with its colour; nothing is drawn.
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

public class MapRoute extends MapObject {
    private Route route;
    private int color;
    private boolean maneuverNumberVisible;

    public MapRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isManeuverNumberVisible() {
        return maneuverNumberVisible;
    }

    public void setManeuverNumberVisible(boolean visible) {
        this.maneuverNumberVisible = visible;
    }
}
