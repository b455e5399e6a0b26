/*
 * Gives a transition a fixed epicenter, the rectangle passed in, whichever transition asks.
 */
package com.elravik.customer.ui.home.services

import android.graphics.Rect
import android.transition.Transition

class OnClickEpicenterCallback(private val viewRect: Rect) : Transition.EpicenterCallback() {
    override fun onGetEpicenter(transition: Transition?): Rect? {
        return viewRect
    }
}
