package com.mm.neopanicguard.neopg.zecureregistration.views.date

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Start-date picker of a plan: three wheels (day, month, year) side by side. It starts on today
 * and cannot go before it; the year wheel runs from this year to YEARS_AHEAD years on. getDate
 * gives the chosen day at midnight in the caller's format.
 */
class DatePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val dayPicker = NumberPicker(context)
    private val monthPicker = NumberPicker(context)
    private val yearPicker = NumberPicker(context)

    private val today: Calendar = Calendar.getInstance()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER

        val thisYear = today.get(Calendar.YEAR)
        yearPicker.minValue = thisYear
        yearPicker.maxValue = thisYear + YEARS_AHEAD
        yearPicker.wrapSelectorWheel = false

        monthPicker.minValue = 0
        monthPicker.maxValue = 11
        monthPicker.displayedValues = DateFormatSymbols.getInstance().shortMonths.copyOfRange(0, 12)

        dayPicker.minValue = 1

        for (picker in arrayOf(dayPicker, monthPicker, yearPicker)) {
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            addView(picker, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }

        yearPicker.value = thisYear
        monthPicker.value = today.get(Calendar.MONTH)
        updateDays()
        dayPicker.value = today.get(Calendar.DAY_OF_MONTH)

        val listener = NumberPicker.OnValueChangeListener { _, _, _ -> updateDays() }
        yearPicker.setOnValueChangedListener(listener)
        monthPicker.setOnValueChangedListener(listener)
        dayPicker.setOnValueChangedListener(listener)
    }

    /**
     * Keeps the day wheel within the chosen month and the whole date on or after today.
     */
    private fun updateDays() {
        val thisYear = today.get(Calendar.YEAR)
        val thisMonth = today.get(Calendar.MONTH)
        val inThisYear = yearPicker.value == thisYear

        // The names are dropped while the range changes, as the wheel indexes them from minValue.
        monthPicker.displayedValues = null
        monthPicker.minValue = if (inThisYear) thisMonth else 0
        monthPicker.displayedValues = DateFormatSymbols.getInstance().shortMonths
            .copyOfRange(monthPicker.minValue, 12)

        val month = Calendar.getInstance()
        month.clear()
        month.set(yearPicker.value, monthPicker.value, 1)
        val daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH)
        val firstDay = if (inThisYear && monthPicker.value == thisMonth) today.get(Calendar.DAY_OF_MONTH) else 1

        val day = dayPicker.value
        dayPicker.minValue = firstDay
        dayPicker.maxValue = daysInMonth
        dayPicker.value = day.coerceIn(firstDay, daysInMonth)
    }

    /**
     * The chosen date at 00:00:00, e.g. "2024-05-01 00:00:00" for "yyyy-MM-dd HH:mm:ss".
     */
    fun getDate(format: SimpleDateFormat): String {
        val date = Calendar.getInstance()
        date.clear()
        date.set(yearPicker.value, monthPicker.value, dayPicker.value, 0, 0, 0)
        return format.format(date.time)
    }

    companion object {
        const val YEARS_AHEAD = 2
    }
}
