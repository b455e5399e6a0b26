// Stand-in for the HERE SDK's MapMarker: an icon at a coordinate; nothing is drawn.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

public class MapMarker extends MapObject {
    private GeoCoordinate coordinate = new GeoCoordinate(0.0, 0.0);
    private Image icon;
    private final PointF anchorPoint = new PointF();

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public PointF getAnchorPoint() {
        return anchorPoint;
    }
}
