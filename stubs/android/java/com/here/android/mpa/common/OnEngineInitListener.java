// Stand-in for the HERE SDK's OnEngineInitListener: told when the map engine is ready (here always at once, without error).
package com.here.android.mpa.common;

public interface OnEngineInitListener {

    enum Error {
        NONE;

        public String getDetails() {
            return "";
        }
    }

    void onEngineInitializationCompleted(Error error);
}
