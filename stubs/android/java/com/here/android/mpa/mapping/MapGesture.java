// Stand-in for the HERE SDK's MapGesture: holds the gesture listeners; the stand-in map fragment reports pans to them.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.ViewObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapGesture {

    public interface OnGestureListener {
        void onPanStart();

        void onPanEnd();

        void onMultiFingerManipulationStart();

        void onMultiFingerManipulationEnd();

        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onDoubleTapEvent(PointF point);

        void onPinchLocked();

        boolean onPinchZoomEvent(float scaleFactor, PointF point);

        void onRotateLocked();

        boolean onRotateEvent(float rotateAngle);

        boolean onTiltEvent(float angle);

        boolean onLongPressEvent(PointF point);

        void onLongPressRelease();

        boolean onTwoFingerTapEvent(PointF point);
    }

    private final List<OnGestureListener> listeners = new CopyOnWriteArrayList<>();

    MapGesture() {
    }

    /**
     * Unlike the HERE SDK, which orders listeners by priority, both priority and
     * allowDefaultGestures are ignored here, and listeners hear events in the order they were
     * added.
     */
    public void addOnGestureListener(OnGestureListener listener, int priority, boolean allowDefaultGestures) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnGestureListener(OnGestureListener listener) {
        listeners.remove(listener);
    }

    void firePanStart() {
        for (OnGestureListener listener : listeners) {
            listener.onPanStart();
        }
    }

    void firePanEnd() {
        for (OnGestureListener listener : listeners) {
            listener.onPanEnd();
        }
    }
}
