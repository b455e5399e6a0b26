// Stand-in for the HERE SDK's RouteOptions: transport mode, route type, highways and route count.
// The stand-in router records them but always joins the waypoints by great-circle legs.
package com.here.android.mpa.routing;

public class RouteOptions {

    public enum TransportMode {
        CAR
    }

    public enum Type {
        SHORTEST
    }

    private TransportMode transportMode = TransportMode.CAR;
    private Type routeType = Type.SHORTEST;
    private boolean highwaysAllowed = true;
    private int routeCount = 1;

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(TransportMode transportMode) {
        this.transportMode = transportMode;
    }

    public Type getRouteType() {
        return routeType;
    }

    public void setRouteType(Type routeType) {
        this.routeType = routeType;
    }

    public boolean isHighwaysAllowed() {
        return highwaysAllowed;
    }

    public void setHighwaysAllowed(boolean highwaysAllowed) {
        this.highwaysAllowed = highwaysAllowed;
    }

    public int getRouteCount() {
        return routeCount;
    }

    public void setRouteCount(int routeCount) {
        this.routeCount = routeCount;
    }
}
