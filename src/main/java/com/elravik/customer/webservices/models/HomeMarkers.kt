package com.elravik.customer.webservices.models

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.Marker

/**
 * A driver marker on the home map with its running move and rotate animations (UI state only).
 */
class HomeMarkers {
    var marker: Marker? = null
    var moveValueAnimate: ValueAnimator? = null
    var rotateValueAnimator: ValueAnimator? = null
}
