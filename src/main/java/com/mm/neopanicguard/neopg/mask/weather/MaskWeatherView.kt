/*
 * Shows a weather forecast panel inside a mask view. The view inflates its layout on construction,
 * but it only starts observing the city name and weather response from MaskWeatherViewModel when
 * assignObservers is called, and that needs a view tree lifecycle owner. Each weather update fills
 * 24 hourly cells, 7 daily cells, the current temperature, description and icon, and a background
 * colour picked from the current icon code, then hides the loading overlay. Icons are found by
 * building drawable names from the response's icon codes. Touches on the main icon are passed to
 * onTouchStarted and onTouchCancel.
 */
package com.mm.neopanicguard.neopg.mask.weather

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.mask.BaseMaskView
import java.text.SimpleDateFormat
import java.util.Date

class MaskWeatherView : BaseMaskView {

    constructor(context: Context): super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) { init(context) }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) { init(context) }

    /**
     * The layout is inflated with this view as its parent before super.init runs.
     */
    override fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.mask_weather_view,this)
        super.init(context)
    }

    /**
     * If the view has no lifecycle owner yet (for example, it is not attached), nothing is
     * observed, so this must be called again once it is attached.
     */
    fun assignObservers() {
        findViewTreeLifecycleOwner()?.let {
            MaskWeatherViewModel.getCurrentCity().observe(it) {
                findViewById<TextView>(R.id.textViewCurrentCity).text = it
            }

            MaskWeatherViewModel.getCurrentWeather().observe(it) {
                setupUI(it)
            }

        }
    }

    private fun setupUI(weather: WeatherResponse) {

        // --- Per Hour
        val dateFormat = SimpleDateFormat("HH")
        val perHourViews = arrayOf<View> (
            findViewById(R.id.perHourView01), findViewById(R.id.perHourView02), findViewById(R.id.perHourView03), findViewById(R.id.perHourView04),
            findViewById(R.id.perHourView05), findViewById(R.id.perHourView06), findViewById(R.id.perHourView07), findViewById(R.id.perHourView08),
            findViewById(R.id.perHourView09), findViewById(R.id.perHourView10), findViewById(R.id.perHourView11), findViewById(R.id.perHourView12),
            findViewById(R.id.perHourView13), findViewById(R.id.perHourView14), findViewById(R.id.perHourView15), findViewById(R.id.perHourView16),
            findViewById(R.id.perHourView17), findViewById(R.id.perHourView18), findViewById(R.id.perHourView19), findViewById(R.id.perHourView20),
            findViewById(R.id.perHourView21), findViewById(R.id.perHourView22), findViewById(R.id.perHourView23), findViewById(R.id.perHourView24))

        // The first 24 entries of weather.hourly are read, so the response needs at least 24 of
        // them or indexing throws.
        var counter = 0
        var perHourCounter = 0
        while (counter < 24) {
            val perHourView = perHourViews[counter]
            val hourly = weather.hourly[perHourCounter++]
            // perHourCounter is already incremented here, so the first cell shows "Now". dt is in
            // epoch seconds, so it is scaled to milliseconds: 1700000000 becomes 1700000000000,
            // then it is formatted as the hour in the device time zone.
            perHourView.findViewById<TextView>(R.id.textViewHour).text = if (perHourCounter == 1) "Now" else dateFormat.format(Date(hourly.dt.toLong() * 1000))
            // The drawable name is built from the icon code, so "10d" looks up ic_10d. The lookup
            // returns 0 when no drawable has that name.
            val drawableResourceID = resources.getIdentifier("ic_${hourly.weather.first().icon}", "drawable", context.packageName)
            perHourView.findViewById<ImageView>(com.mm.hollieguard.R.id.imageViewWeather).setImageResource(drawableResourceID)
            perHourView.findViewById<TextView>(R.id.textViewTemperature).text = setSign(hourly.temp.toInt())
            counter++
        }

        // --- Per Day
        val perDayViews = arrayOf<View> (
            findViewById(R.id.perDayView1), findViewById(R.id.perDayView2), findViewById(R.id.perDayView3), findViewById(R.id.perDayView4),
            findViewById(R.id.perDayView5), findViewById(R.id.perDayView6), findViewById(R.id.perDayView7))
        // EEEE formats the full weekday name in the default locale.
        val simpleDateFormat = SimpleDateFormat("EEEE")

        counter = 0
        var perDayCounter = 0
        // As with the hourly loop, weather.daily needs at least 7 entries, and the first cell is
        // labelled "Today".
        while (counter < 7) {
            val perDayView = perDayViews[counter]
            val dailyWeather = weather.daily[perDayCounter++]
            perDayView.findViewById<TextView>(R.id.textViewDay).text = if (perDayCounter == 1) "Today" else simpleDateFormat.format(Date(dailyWeather.dt.toLong() * 1000))
            val drawableResourceID = resources.getIdentifier("ic_${dailyWeather.weather.first().icon}", "drawable", context.packageName)
            perDayView.findViewById<ImageView>(com.mm.hollieguard.R.id.imageViewWeather).setImageResource(drawableResourceID)
            perDayView.findViewById<TextView>(R.id.textViewMaxTemperature).text = setSign(dailyWeather.temp.max.toInt())
            perDayView.findViewById<TextView>(R.id.textViewMinTemperature).text = setSign(dailyWeather.temp.min.toInt())
            counter++
        }

        // This text is read back from the first daily cell, so it must run after the daily loop
        // has filled that cell.
        findViewById<TextView>(R.id.textViewHighLow).text = "High: ${findViewById<View>(R.id.perDayView1).findViewById<TextView>(R.id.textViewMaxTemperature).text}" +
        ", Low: ${findViewById<View>(R.id.perDayView1).findViewById<TextView>(R.id.textViewMinTemperature).text}"

        findViewById<TextView>(R.id.textViewWeatherDescription).text = weather.current.weather.first().description
        findViewById<TextView>(R.id.textViewCurrentTemperature).text = setSign(weather.current.temp.toInt())

        // The main icon uses the ic_weather_v prefix, a separate set of drawables from the
        // per-hour and per-day icons.
        val drawableResourceID = resources.getIdentifier("ic_weather_v${weather.current.weather.first().icon}", "drawable", context.packageName)
        findViewById<ImageView>(R.id.imageViewWeather).setImageResource(drawableResourceID)

        configureBackgroundColor(weather.current.weather.first().icon)
        findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE

        // The listener is set again on each update. It returns true so the whole gesture is
        // consumed: a press starts the touch action, and a release or cancel ends it.
        findViewById<ImageView>(R.id.imageViewWeather).setOnTouchListener { v, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> { onTouchStarted() }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { onTouchCancel() }
            }
            return@setOnTouchListener true
        }

    }

    /**
     * Icon codes not listed here leave the background colour unchanged and only print a message.
     */
    private fun configureBackgroundColor(icon: String) {
        when (icon) {
            "01d" -> setBackgroundColor(Color.parseColor("#4a84e1"))
            "01n", "02n", "03n", "04n" -> setBackgroundColor(Color.parseColor("#102346"))
            "09d", "09n", "10d", "10n", "13d", "13n" -> setBackgroundColor(Color.parseColor("#3b5f85"))
            "11d", "11n" -> setBackgroundColor(Color.parseColor("#315187"))
            "50d" -> setBackgroundColor(Color.parseColor("#588ec5"))
            "50n" -> setBackgroundColor(Color.parseColor("#678393"))
            "02d", "03d", "04d", "unknown" -> setBackgroundColor(Color.parseColor("#5189c7"))
            else -> print("unknown icon")
        } // end of when
    }

    /**
     * The temperature is truncated toward zero by the callers' toInt, so 0.7 gives 0. A plus sign
     * is added only from 1 upward: 5 gives "+5º", 0 gives "0º", and -3 keeps its own minus as
     * "-3º".
     */
    private fun setSign(temp: Int): String {
        return buildString {
            if (temp >= 1) append("+")
            append(temp)
            append('\u00BA')
        }
    }

    fun show() { visibility = View.VISIBLE }

} // end of MaskWeatherView class
