// Stand-in for the discretescrollview library's ScaleTransformer: the centred item is drawn at
// maxScale, items one position or more away at minScale, and linearly in between.
package com.yarolegovich.discretescrollview.transform

import android.view.View
import kotlin.math.abs
import kotlin.math.min

class ScaleTransformer private constructor(
    private val pivotX: Pivot.X,
    private val pivotY: Pivot.Y,
    private val minScale: Float,
    private val maxScale: Float
) : DiscreteScrollItemTransformer {

    override fun transformItem(item: View, position: Float) {
        pivotX.setOn(item)
        pivotY.setOn(item)
        val closeness = 1f - min(abs(position), 1f)
        val scale = minScale + (maxScale - minScale) * closeness
        item.scaleX = scale
        item.scaleY = scale
    }

    class Builder {
        private var pivotX = Pivot.X.CENTER
        private var pivotY = Pivot.Y.CENTER
        private var minScale = 0.8f
        private var maxScale = 1f

        fun setMinScale(scale: Float): Builder {
            minScale = scale
            return this
        }

        fun setMaxScale(scale: Float): Builder {
            maxScale = scale
            return this
        }

        /**
         * Pivot.X and Pivot.Y offer only CENTER in this stub, unlike the library, which also has
         * LEFT/RIGHT and TOP/BOTTOM, so these setters change nothing.
         */
        fun setPivotX(pivot: Pivot.X): Builder {
            pivotX = pivot
            return this
        }

        fun setPivotY(pivot: Pivot.Y): Builder {
            pivotY = pivot
            return this
        }

        fun build(): ScaleTransformer = ScaleTransformer(pivotX, pivotY, minScale, maxScale)
    }
}
