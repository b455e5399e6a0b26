// Stand-in for the HERE SDK's Router: the callback type through which a route calculation reports.
package com.here.android.mpa.routing;

public interface Router {

    interface Listener<T, E> {
        void onProgress(int percentage);

        void onCalculateRouteFinished(T response, E error);
    }
}
