// Stand-in for the HERE SDK's RoutingError: NONE on success; INVALID_PARAMETERS when the plan has fewer than two waypoints.
package com.here.android.mpa.routing;

public enum RoutingError {
    NONE,
    INVALID_PARAMETERS
}
