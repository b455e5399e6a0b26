// Stand-in for the PageIndicatorView library: draws `count` dots of `radius` dp spaced `padding` dp
// apart, the dot of the current ViewPager page in selectedColor and the others in unselectedColor.
// With interactive animation the colours follow the swipe.
package com.rd

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.rd.animation.type.AnimationType

/**
 * The attributes go to View, but none of the library's own XML attributes (count, radius, colours
 * and so on) is read here, so these can be set only through the properties.
 */
class PageIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var count: Int = 3
        set(value) {
            field = maxOf(value, 0)
            requestLayout()
            invalidate()
        }

    /** Dot radius in dp. */
    var radius: Int = 6
        set(value) {
            field = maxOf(value, 0)
            requestLayout()
            invalidate()
        }

    /** Space between two dots in dp. */
    var padding: Int = 8
        set(value) {
            field = maxOf(value, 0)
            requestLayout()
            invalidate()
        }

    var selectedColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    var unselectedColor: Int = Color.LTGRAY
        set(value) {
            field = value
            invalidate()
        }

    private var animationType = AnimationType.FILL
    private var interactiveAnimation = false
    private var selection = 0
    private var selectionOffset = 0f
    private var viewPager: ViewPager? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val argbEvaluator = ArgbEvaluator()

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (interactiveAnimation) {
                selection = position
                selectionOffset = positionOffset
                invalidate()
            }
        }

        override fun onPageSelected(position: Int) {
            if (!interactiveAnimation) {
                selection = position
                selectionOffset = 0f
                invalidate()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                selection = viewPager?.currentItem ?: selection
                selectionOffset = 0f
                invalidate()
            }
        }
    }

    fun setAnimationType(type: AnimationType) {
        animationType = type
        invalidate()
    }

    fun setInteractiveAnimation(isInteractive: Boolean) {
        interactiveAnimation = isInteractive
    }

    fun setViewPager(pager: ViewPager?) {
        viewPager?.removeOnPageChangeListener(pageChangeListener)
        viewPager = pager
        pager?.addOnPageChangeListener(pageChangeListener)
        // Unlike the library, which takes the dot count from the pager's adapter, this stub keeps
        // the count as it was, so the count has to be set separately.
        selection = pager?.currentItem ?: 0
        selectionOffset = 0f
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val diameter = 2 * radius * density
        val width = if (count > 0) count * diameter + (count - 1) * padding * density else 0f
        setMeasuredDimension(
            resolveSize((width + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((diameter + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val r = radius * density
        val step = 2 * r + padding * density
        val cy = paddingTop + r
        for (i in 0 until count) {
            paint.color = colorOf(i)
            canvas.drawCircle(paddingLeft + r + i * step, cy, r, paint)
        }
    }

    private fun colorOf(index: Int): Int {
        val next = if (count > 0) (selection + 1) % count else 0
        return when {
            index == selection && selectionOffset > 0f ->
                argbEvaluator.evaluate(selectionOffset, selectedColor, unselectedColor) as Int
            index == next && selectionOffset > 0f ->
                argbEvaluator.evaluate(selectionOffset, unselectedColor, selectedColor) as Int
            index == selection -> selectedColor
            else -> unselectedColor
        }
    }
}
