// Stand-in for a year/month/day/hour picker library: four NumberPickers side by side. It starts at
// the current hour, never goes past maxDate, and reports each change as (year, monthOfYear 1-12,
// dayOfMonth 0-30, hourOfDay 0-23): the month counted from 1 and the day from 0, as its caller
// reads them. The selection divider drawable is drawn once across all four wheels.
package widget.picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.util.Calendar

class YMDHPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    fun interface OnDateChangedListener {
        fun onDateChanged(view: YMDHPicker, year: Int, monthOfYear: Int, dayOfMonth: Int, hourOfDay: Int)
    }

    private val yearPicker = NumberPicker(context)
    private val monthPicker = NumberPicker(context)
    private val dayPicker = NumberPicker(context)
    private val hourPicker = NumberPicker(context)
    private val current: Calendar = Calendar.getInstance().apply { clearBelowHour(this) }
    private val minDate: Calendar = Calendar.getInstance().apply { clear(); set(MIN_YEAR, Calendar.JANUARY, 1) }
    private val maxCalendar: Calendar = Calendar.getInstance().apply { clear(); set(MAX_YEAR, Calendar.DECEMBER, 31, 23, 0) }
    private var onDateChangedListener: OnDateChangedListener? = null
    private var selectionDivider: Drawable? = null
    private var selectionDividerHeight = 0

    /** The latest selectable moment, in milliseconds since the epoch. */
    var maxDate: Long
        get() = maxCalendar.timeInMillis
        set(value) {
            maxCalendar.timeInMillis = value
            clearBelowHour(maxCalendar)
            if (current.after(maxCalendar)) current.timeInMillis = maxCalendar.timeInMillis
            updatePickers()
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        for (picker in listOf(yearPicker, monthPicker, dayPicker, hourPicker)) {
            picker.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            picker.setOnValueChangedListener { _, _, _ -> onPickerChanged() }
            addView(picker, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        updatePickers()
    }

    fun setSelectionDivider(divider: Drawable?) {
        selectionDivider = divider
        hidePickerDividers()
        invalidate()
    }

    /** Height of the divider lines in pixels. */
    fun setSelectionDividerHeight(height: Int) {
        selectionDividerHeight = height
        hidePickerDividers()
        invalidate()
    }

    fun setOnDateChangedListener(listener: OnDateChangedListener?) {
        onDateChangedListener = listener
    }

    private fun hidePickerDividers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (i in 0 until childCount) (getChildAt(i) as NumberPicker).selectionDividerHeight = 0
        }
    }

    private fun onPickerChanged() {
        val picked = Calendar.getInstance()
        picked.clear()
        picked.set(yearPicker.value, monthPicker.value - 1, 1)
        val day = minOf(dayPicker.value, picked.getActualMaximum(Calendar.DAY_OF_MONTH))
        picked.set(Calendar.DAY_OF_MONTH, day)
        picked.set(Calendar.HOUR_OF_DAY, hourPicker.value)
        current.timeInMillis = when {
            picked.after(maxCalendar) -> maxCalendar.timeInMillis
            picked.before(minDate) -> minDate.timeInMillis
            else -> picked.timeInMillis
        }
        updatePickers()
        onDateChangedListener?.onDateChanged(
            this,
            current.get(Calendar.YEAR),
            current.get(Calendar.MONTH) + 1,
            current.get(Calendar.DAY_OF_MONTH) - 1,
            current.get(Calendar.HOUR_OF_DAY)
        )
    }

    /** Sets each wheel's range (cut off at maxDate) and value from the current moment. */
    private fun updatePickers() {
        val year = current.get(Calendar.YEAR)
        val month = current.get(Calendar.MONTH)
        val day = current.get(Calendar.DAY_OF_MONTH)
        val atMaxYear = year == maxCalendar.get(Calendar.YEAR)
        val atMaxMonth = atMaxYear && month == maxCalendar.get(Calendar.MONTH)
        val atMaxDay = atMaxMonth && day == maxCalendar.get(Calendar.DAY_OF_MONTH)
        setRange(yearPicker, MIN_YEAR, maxCalendar.get(Calendar.YEAR), year)
        setRange(monthPicker, 1, if (atMaxYear) maxCalendar.get(Calendar.MONTH) + 1 else 12, month + 1)
        setRange(
            dayPicker, 1,
            if (atMaxMonth) maxCalendar.get(Calendar.DAY_OF_MONTH) else current.getActualMaximum(Calendar.DAY_OF_MONTH),
            day
        )
        setRange(hourPicker, 0, if (atMaxDay) maxCalendar.get(Calendar.HOUR_OF_DAY) else 23, current.get(Calendar.HOUR_OF_DAY))
    }

    private fun setRange(picker: NumberPicker, min: Int, max: Int, value: Int) {
        picker.minValue = min
        picker.maxValue = max
        picker.value = value.coerceIn(min, max)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val divider = selectionDivider ?: return
        val wheel = getChildAt(0) ?: return
        // The middle row of a NumberPicker lies between two lines 48dp apart, centred vertically.
        val distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()
        val topLineTop = wheel.top + (wheel.height - distance) / 2 - selectionDividerHeight
        val bottomLineTop = wheel.top + (wheel.height + distance) / 2
        for (lineTop in listOf(topLineTop, bottomLineTop)) {
            divider.setBounds(paddingLeft, lineTop, width - paddingRight, lineTop + selectionDividerHeight)
            divider.draw(canvas)
        }
    }

    private companion object {
        const val MIN_YEAR = 1900
        const val MAX_YEAR = 2100

        fun clearBelowHour(calendar: Calendar) {
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }
    }
}
