// Stand-in for an auto-scroll ViewPager library: after startAutoScroll(interval) the pager moves to
// the next page every interval (from the last page back to the first); scrollFactor stretches the
// page-change animation (2.0 = twice as long).
package widget.autoscroll

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

class AutoScrollViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private val autoScrollHandler = Handler(Looper.getMainLooper())
    private var intervalMs = 0
    private val scroller = FactorScroller(context)

    var scrollFactor: Double = 1.0
        set(value) {
            field = value
            scroller.factor = value
        }

    private val nextPage = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 0) {
                setCurrentItem((currentItem + 1) % count, true)
            }
            autoScrollHandler.postDelayed(this, intervalMs.toLong())
        }
    }

    init {
        // ViewPager animates page changes with its private Scroller; a stretched one slows them.
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, scroller)
        } catch (e: ReflectiveOperationException) {
            e.printStackTrace()
        }
    }

    fun startAutoScroll(delayTimeInMills: Int) {
        intervalMs = delayTimeInMills
        autoScrollHandler.removeCallbacks(nextPage)
        autoScrollHandler.postDelayed(nextPage, intervalMs.toLong())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (intervalMs > 0) {
            autoScrollHandler.removeCallbacks(nextPage)
            autoScrollHandler.postDelayed(nextPage, intervalMs.toLong())
        }
    }

    override fun onDetachedFromWindow() {
        autoScrollHandler.removeCallbacks(nextPage)
        super.onDetachedFromWindow()
    }

    private class FactorScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
        var factor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * factor).toInt())
        }
    }
}
