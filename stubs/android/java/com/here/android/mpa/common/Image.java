// Stand-in for the HERE SDK's Image: a marker icon, kept as the drawable resource id it was set from.
package com.here.android.mpa.common;

import java.io.IOException;

public class Image {
    private int resourceId;

    public void setImageResource(int resourceId) throws IOException {
        this.resourceId = resourceId;
    }
}
