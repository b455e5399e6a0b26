// Stand-in for the discretescrollview library's DiscreteScrollView: a horizontal RecyclerView
// carousel that snaps one item to the centre (LinearSnapHelper), applies an item transformer while
// scrolling, and reports scroll start/progress/end and the current (centred) item.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer
import kotlin.math.abs

class DiscreteScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    fun interface OnItemChangedListener<T : RecyclerView.ViewHolder> {
        fun onCurrentItemChanged(viewHolder: T?, adapterPosition: Int)
    }

    interface ScrollStateChangeListener<T : RecyclerView.ViewHolder> {
        fun onScrollStart(currentItemHolder: T, adapterPosition: Int)

        fun onScrollEnd(currentItemHolder: T, adapterPosition: Int)

        /**
         * scrollPosition runs from 0 (current item centred) towards 1 or -1 as newPosition (the
         * next or previous item) approaches the centre.
         */
        fun onScroll(scrollPosition: Float, currentPosition: Int, newPosition: Int, currentHolder: T?, newCurrent: T?)
    }

    private val snapHelper = LinearSnapHelper()
    // Each listener is called with the adapter's own ViewHolder type, so the casts below hold.
    private val itemChangedListeners = ArrayList<OnItemChangedListener<*>>()
    private val scrollStateChangeListeners = ArrayList<ScrollStateChangeListener<*>>()
    private var itemTransformer: DiscreteScrollItemTransformer? = null
    private var slideOnFling = false
    private var slideOnFlingThreshold = DEFAULT_FLING_THRESHOLD
    private var currentPosition = NO_POSITION
    private var pendingPosition = NO_POSITION
    private var scrolling = false

    init {
        // The library uses its own layout manager, throws if another is set and can also scroll
        // vertically; here a plain horizontal LinearLayoutManager is used, and it may be replaced
        // as on any RecyclerView.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        snapHelper.attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The snap helper may start its settling scroll from inside the IDLE dispatch, so
                // the view's own state, not newState, says whether the scroll is really over.
                if (recyclerView.scrollState != SCROLL_STATE_IDLE && !scrolling) {
                    scrolling = true
                    onScrollStarted()
                } else if (recyclerView.scrollState == SCROLL_STATE_IDLE && scrolling) {
                    scrolling = false
                    onScrollEnded()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                applyItemTransformer()
                if (scrolling) notifyScroll()
            }
        })
    }

    fun setItemTransformer(transformer: DiscreteScrollItemTransformer) {
        itemTransformer = transformer
        applyItemTransformer()
    }

    /** With slide on fling, a fling of at least the threshold velocity may pass several items. */
    fun setSlideOnFling(result: Boolean) {
        slideOnFling = result
    }

    fun setSlideOnFlingThreshold(threshold: Int) {
        slideOnFlingThreshold = threshold
    }

    fun getCurrentItem(): Int = currentPosition

    fun <T : RecyclerView.ViewHolder> addOnItemChangedListener(listener: OnItemChangedListener<T>) {
        itemChangedListeners.add(listener)
    }

    fun <T : RecyclerView.ViewHolder> removeItemChangedListener(listener: OnItemChangedListener<T>) {
        itemChangedListeners.remove(listener)
    }

    fun <T : RecyclerView.ViewHolder> addScrollStateChangeListener(listener: ScrollStateChangeListener<T>) {
        scrollStateChangeListeners.add(listener)
    }

    fun <T : RecyclerView.ViewHolder> removeScrollStateChangeListener(listener: ScrollStateChangeListener<T>) {
        scrollStateChangeListeners.remove(listener)
    }

    /** The item is centred after the next layout, and then reported as the current item. */
    override fun scrollToPosition(position: Int) {
        pendingPosition = position
        super.scrollToPosition(position)
    }

    /** Centres the item when it is laid out already; otherwise scrolls it into view and snaps. */
    override fun smoothScrollToPosition(position: Int) {
        val lm = layoutManager ?: return
        val view = lm.findViewByPosition(position)
        val distance = view?.let { snapHelper.calculateDistanceToFinalSnap(lm, it) }
        if (distance != null) {
            if (distance[0] != 0 || distance[1] != 0) smoothScrollBy(distance[0], distance[1])
        } else {
            super.smoothScrollToPosition(position)
        }
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        if (abs(velocityX) < minFlingVelocity || currentPosition == NO_POSITION ||
            (slideOnFling && abs(velocityX) >= slideOnFlingThreshold)
        ) {
            return super.fling(velocityX, velocityY)
        }
        // One item per fling, in the fling's direction.
        val target = currentPosition + if (velocityX > 0) 1 else -1
        val count = adapter?.itemCount ?: 0
        smoothScrollToPosition(target.coerceIn(0, maxOf(count - 1, 0)))
        return true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val lm = layoutManager ?: return
        if (pendingPosition == NO_POSITION && currentPosition == NO_POSITION && childCount > 0) {
            snapHelper.findSnapView(lm)?.let { pendingPosition = getChildAdapterPosition(it) }
        }
        if (pendingPosition != NO_POSITION) {
            val view = lm.findViewByPosition(pendingPosition)
            if (view != null) {
                val position = pendingPosition
                pendingPosition = NO_POSITION
                val distance = snapHelper.calculateDistanceToFinalSnap(lm, view)
                if (distance != null && distance[0] != 0) scrollBy(distance[0], 0)
                currentPosition = position
                // Reported after the layout pass, so listeners may change the views freely.
                post {
                    if (currentPosition == position) {
                        notifyCurrentItemChanged(findViewHolderForAdapterPosition(position), position)
                    }
                }
            }
        }
        applyItemTransformer()
    }

    private fun onScrollStarted() {
        val holder = findViewHolderForAdapterPosition(currentPosition) ?: return
        for (listener in holderScrollStateChangeListeners()) {
            listener.onScrollStart(holder, currentPosition)
        }
    }

    private fun onScrollEnded() {
        val lm = layoutManager ?: return
        val view = snapHelper.findSnapView(lm) ?: return
        val position = getChildAdapterPosition(view)
        if (position == NO_POSITION) return
        val holder = getChildViewHolder(view)
        for (listener in holderScrollStateChangeListeners()) {
            listener.onScrollEnd(holder, position)
        }
        if (position != currentPosition) {
            currentPosition = position
            notifyCurrentItemChanged(holder, position)
        }
    }

    private fun notifyScroll() {
        val current = layoutManager?.findViewByPosition(currentPosition) ?: return
        if (current.width == 0) return
        val offset = (centreOf(current) - width / 2f) / current.width
        val scrollPosition = (-offset).coerceIn(-1f, 1f)
        val newPosition = currentPosition + if (scrollPosition > 0) 1 else -1
        val currentHolder = findViewHolderForAdapterPosition(currentPosition)
        val newHolder = findViewHolderForAdapterPosition(newPosition)
        for (listener in holderScrollStateChangeListeners()) {
            listener.onScroll(scrollPosition, currentPosition, newPosition, currentHolder, newHolder)
        }
    }

    private fun notifyCurrentItemChanged(holder: RecyclerView.ViewHolder?, position: Int) {
        for (listener in holderItemChangedListeners()) {
            listener.onCurrentItemChanged(holder, position)
        }
    }

    private fun applyItemTransformer() {
        val transformer = itemTransformer ?: return
        val centre = width / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.width == 0) continue
            val position = ((centreOf(child) - centre) / child.width).coerceIn(-1f, 1f)
            transformer.transformItem(child, position)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun holderItemChangedListeners() =
        ArrayList(itemChangedListeners) as List<OnItemChangedListener<RecyclerView.ViewHolder>>

    @Suppress("UNCHECKED_CAST")
    private fun holderScrollStateChangeListeners() =
        ArrayList(scrollStateChangeListeners) as List<ScrollStateChangeListener<RecyclerView.ViewHolder>>

    private fun centreOf(view: View): Float = (view.left + view.right) / 2f

    private companion object {
        const val DEFAULT_FLING_THRESHOLD = 2100
    }
}
