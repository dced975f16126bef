package com.mm.neopanicguard.neopg.mask.weather

/**
 * The weather service's forecast for one place (GetWeatherApi.getWeather): the current
 * conditions, then hourly entries (the mask shows the first 24) and daily entries (the first 7).
 * Times are Unix seconds, temperatures degrees Celsius, icons the service's icon codes ("01d").
 */
class WeatherResponse {
    var current: Current = Current()
    var hourly: List<Hourly> = emptyList()
    var daily: List<Daily> = emptyList()

    class Weather {
        var description: String = ""
        var icon: String = "unknown"
    }

    class Current {
        var dt: Long = 0
        var temp: Double = 0.0
        var weather: List<Weather> = emptyList()
    }

    class Hourly {
        var dt: Long = 0
        var temp: Double = 0.0
        var weather: List<Weather> = emptyList()
    }

    class Daily {
        var dt: Long = 0
        var temp: Temp = Temp()
        var weather: List<Weather> = emptyList()
    }

    class Temp {
        var min: Double = 0.0
        var max: Double = 0.0
    }
}
