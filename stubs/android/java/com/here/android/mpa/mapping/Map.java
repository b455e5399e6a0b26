// Stand-in for the HERE SDK's Map: keeps the centre, zoom level, scheme, orientation, tilt and the
// map objects added to it; it renders nothing.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map {

    public enum Animation {
        NONE,
        BOW
    }

    public static final class Scheme {
        public static final String NORMAL_DAY = "normal.day";
        public static final String HYBRID_DAY = "hybrid.day";

        private Scheme() {
        }
    }

    public interface OnSchemeChangedListener {
        void onMapSchemeChanged(String schemeName);
    }

    private static final double MIN_ZOOM_LEVEL = 0.0;
    private static final double MAX_ZOOM_LEVEL = 20.0;

    private GeoCoordinate center = new GeoCoordinate(0.0, 0.0);
    private double zoomLevel = MIN_ZOOM_LEVEL;
    private String mapScheme = Scheme.NORMAL_DAY;
    private float orientation;
    private float tilt;
    private final PointF transformCenter = new PointF();
    private final List<MapObject> mapObjects = new ArrayList<>();
    private final List<OnSchemeChangedListener> schemeChangedListeners = new CopyOnWriteArrayList<>();

    Map() {
    }

    public GeoCoordinate getCenter() {
        return center;
    }

    /**
     * The animation argument is ignored and the centre changes at once, whereas the HERE SDK
     * animates the move for any value other than NONE.
     */
    public void setCenter(GeoCoordinate center, Animation animation) {
        this.center = center;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
    }

    /**
     * Centres on the box and picks the zoom level whose 256-unit world tile spans the box's larger
     * side about twice. A negative orientation keeps the current one.
     */
    public void zoomTo(GeoBoundingBox boundingBox, Animation animation, float orientation) {
        center = boundingBox.getCenter();
        // The HERE SDK fits the box to the map view's size; here the zoom rests on the box alone,
        // so a 45-degree span gives log2(360 / 45) - 1 = 2.
        double span = Math.max(
                Math.abs(boundingBox.getTopLeft().getLatitude() - boundingBox.getBottomRight().getLatitude()),
                Math.abs(boundingBox.getBottomRight().getLongitude() - boundingBox.getTopLeft().getLongitude()));
        if (span > 0) {
            setZoomLevel(Math.log(360.0 / span) / Math.log(2) - 1);
        }
        if (orientation >= 0) {
            this.orientation = orientation;
        }
    }

    public String getMapScheme() {
        return mapScheme;
    }

    public void setMapScheme(String mapScheme) {
        this.mapScheme = mapScheme;
        for (OnSchemeChangedListener listener : schemeChangedListeners) {
            listener.onMapSchemeChanged(mapScheme);
        }
    }

    public void addSchemeChangedListener(OnSchemeChangedListener listener) {
        schemeChangedListeners.add(listener);
    }

    public void removeSchemeChangedListener(OnSchemeChangedListener listener) {
        schemeChangedListeners.remove(listener);
    }

    public float getOrientation() {
        return orientation;
    }

    public void setOrientation(float orientation) {
        this.orientation = orientation;
    }

    public float getTilt() {
        return tilt;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public PointF getTransformCenter() {
        return transformCenter;
    }

    public boolean addMapObject(MapObject mapObject) {
        if (mapObject == null || mapObjects.contains(mapObject)) {
            return false;
        }
        return mapObjects.add(mapObject);
    }

    public boolean removeMapObject(MapObject mapObject) {
        return mapObjects.remove(mapObject);
    }

    public boolean removeMapObjects(List<MapObject> objects) {
        return mapObjects.removeAll(objects);
    }

    /** The objects currently on the map, in the order they were added. */
    public List<MapObject> getMapObjects() {
        return Collections.unmodifiableList(new ArrayList<>(mapObjects));
    }
}
