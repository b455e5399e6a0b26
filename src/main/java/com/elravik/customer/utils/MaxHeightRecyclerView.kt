/*
 * Caps how tall the list measures. The cap comes from rvMaxHeight or 300dp, and onMeasure passes
 * the superclass an AT_MOST spec no larger than the cap or the parent's own limit.
 */
package com.elravik.customer.utils

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R

/**
 * RecyclerView that never measures taller than maxHeight (attribute rvMaxHeight, default 300dp).
 */
class MaxHeightRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var maxHeight: Int

    init {
        // 300dp in pixels, for example 600 at density 2.0.
        val defaultMaxHeight = (300 * resources.displayMetrics.density).toInt()
        val a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView, defStyleAttr, 0)
        maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightRecyclerView_rvMaxHeight, defaultMaxHeight)
        // recycle() hands the TypedArray back for reuse, so it must not be read after this.
        a.recycle()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // The parent's own limit still applies when it is smaller than maxHeight.
        val limit = if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            maxHeight
        } else {
            minOf(maxHeight, MeasureSpec.getSize(heightSpec))
        }
        // AT_MOST lets a short list wrap its content. An EXACTLY spec from the parent is loosened
        // too: EXACTLY 800 with a 600 cap becomes AT_MOST 600.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST))
    }
}
