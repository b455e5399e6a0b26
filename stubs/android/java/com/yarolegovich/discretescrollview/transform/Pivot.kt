// Stand-in for the discretescrollview library's Pivot: the point of an item view that a transform
// scales around.
package com.yarolegovich.discretescrollview.transform

import android.view.View

object Pivot {

    enum class X {
        CENTER;

        internal fun setOn(view: View) {
            view.pivotX = view.width * 0.5f
        }
    }

    enum class Y {
        CENTER;

        internal fun setOn(view: View) {
            view.pivotY = view.height * 0.5f
        }
    }
}
