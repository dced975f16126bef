/*
 * Stand-in for the weather service of the weather mask (BuildConfig.WEATHER_ROOT, by default
 * api.openweathermap.org), which no machine here can reach: the forecast (data/2.5/onecall) and
 * the reverse geocoding (geo/1.0/reverse) for the location the app gives. The forecast is worked
 * out from that location and the time (warmer near the equator, warmest mid-afternoon local solar
 * time, night icons after dark); the places are those of weather_places.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class WeatherApi {

    /** Places farther than this from the location are not named. */
    private static final double NEAREST_KM = 50;

    static void register(StubServer s) {
        JsonArray places = s.data("weather_places.json").getAsJsonArray("places");
        s.open("GET", "weather/data/2.5/onecall", r -> forecast(
                Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lon")), System.currentTimeMillis() / 1000));
        s.open("GET", "weather/geo/1.0/reverse", r -> nearest(places,
                Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lon"))));
    }

    static JsonArray nearest(JsonArray places, double lat, double lon) {
        JsonObject best = null;
        double bestKm = NEAREST_KM;
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            double km = distanceKm(lat, lon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble());
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        JsonArray result = new JsonArray();
        if (best != null) {
            result.add(best);
        }
        return result;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Current conditions, 48 hourly and 8 daily entries from the given time (Unix seconds). */
    static JsonObject forecast(double lat, double lon, long now) {
        JsonObject response = new JsonObject();
        response.addProperty("lat", lat);
        response.addProperty("lon", lon);
        response.add("current", entry(now, temperature(lat, lon, now), lat, lon));
        JsonArray hourly = new JsonArray();
        long hour = now - now % 3600;
        for (int i = 0; i < 48; i++) {
            long t = hour + i * 3600L;
            hourly.add(entry(t, temperature(lat, lon, t), lat, lon));
        }
        response.add("hourly", hourly);
        JsonArray daily = new JsonArray();
        long day = now - now % 86400 + 12 * 3600;
        for (int i = 0; i < 8; i++) {
            long t = day + i * 86400L;
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int h = -12; h < 12; h++) {
                double temp = temperature(lat, lon, t + h * 3600L);
                min = Math.min(min, temp);
                max = Math.max(max, temp);
            }
            JsonObject d = entry(t, max, lat, lon);
            JsonObject temp = new JsonObject();
            temp.addProperty("min", round(min));
            temp.addProperty("max", round(max));
            d.add("temp", temp);
            daily.add(d);
        }
        response.add("daily", daily);
        return response;
    }

    /** Local solar hour (0..24) at the longitude. */
    static double solarHour(double lon, long t) {
        return (((t % 86400) / 3600.0 + lon / 15) % 24 + 24) % 24;
    }

    /** 28 °C at the equator, 0.45 °C less per degree of latitude, ±4 °C through the day (warmest at 15:00). */
    static double temperature(double lat, double lon, long t) {
        return 28 - 0.45 * Math.abs(lat) + 4 * Math.cos((solarHour(lon, t) - 15) / 24 * 2 * Math.PI);
    }

    static JsonObject entry(long t, double temp, double lat, double lon) {
        JsonObject e = new JsonObject();
        e.addProperty("dt", t);
        e.addProperty("temp", round(temp));
        double hour = solarHour(lon, t);
        boolean day = hour >= 6 && hour < 18;
        JsonObject weather = new JsonObject();
        // Cloudier away from the tropics.
        boolean cloudy = Math.abs(lat) > 35;
        weather.addProperty("icon", (cloudy ? "03" : "01") + (day ? "d" : "n"));
        weather.addProperty("description", cloudy ? "scattered clouds" : "clear sky");
        JsonArray list = new JsonArray();
        list.add(weather);
        e.add("weather", list);
        return e;
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
