package com.dalbedor.reportingtool

import android.app.TimePickerDialog
import android.content.Context

/**
 * The time picker of the place and date step: a TimePickerDialog opened on the given hour and
 * minute. The listener hears the time only when OK is pressed; the step colours the OK and Cancel
 * buttons itself once the dialog shows.
 */
class FlareTimePickerDialog(
        context: Context,
        listener: OnTimeSetListener?,
        hourOfDay: Int,
        minute: Int,
        is24HourView: Boolean
) : TimePickerDialog(context, listener, hourOfDay, minute, is24HourView)
