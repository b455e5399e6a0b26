// Stand-in for the HERE SDK's MapSettings: accepts the isolated disk cache folder; the stand-in map caches nothing.
package com.here.android.mpa.common;

public final class MapSettings {

    private MapSettings() {
    }

    public static boolean setIsolatedDiskCacheRootPath(String path, String intentName) {
        return true;
    }
}
