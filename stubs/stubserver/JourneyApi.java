/*
 * Part of the backend stand-in (see StubServer): journeys (start, end, cancel), saved places
 * (user_place; GET is in CoreApi), and Google's Directions and Places text search under
 * google/maps/, which BuildConfig.GOOGLE_MAPS_ROOT points at in tests. Directions are computed
 * (a walk along the street grid: north or south first, then east or west); the text search looks
 * in places.json beside this file.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JourneyApi {

    /** Walking speed in metres per second. */
    private static final double WALK = 1.4;

    static void register(StubServer s) {
        s.user("POST", "event/journey/start", r -> start(r));
        s.user("GET", "event/journey/end", r -> finish(r, "ended"));
        s.user("GET", "event/journey/cancel", r -> finish(r, "cancelled"));
        s.user("POST", "user_place", r -> {
            Map<String, Object> place = new LinkedHashMap<>();
            synchronized (r.user.places) {
                int id = 1;
                for (Map<String, Object> p : r.user.places) {
                    id = Math.max(id, ((Number) p.get("id")).intValue() + 1);
                }
                place.put("id", id);
                r.user.places.add(place);
            }
            fill(place, r);
            JsonObject response = CoreApi.success();
            response.addProperty("id", (Number) place.get("id"));
            return response;
        });
        s.user("PUT", "user_place/{id}", r -> {
            fill(place(r), r);
            return CoreApi.success();
        });
        s.user("DELETE", "user_place/{id}", r -> {
            r.user.places.remove(place(r));
            return CoreApi.success();
        });
        s.open("GET", "google/maps/directions/json", r -> directions(r));
        s.open("GET", "google/maps/place/textsearch/json", r -> textSearch(s, r));
    }

    private static JsonObject start(StubServer.Request r) throws StubServer.Status {
        if (r.user.journey != null && "running".equals(r.user.journey.get("status"))) {
            return CoreApi.failure("A journey is already running");
        }
        for (String key : new String[]{"start_latitude", "start_longitude", "end_latitude", "end_longitude"}) {
            number(r.param(key));
        }
        Map<String, String> journey = new LinkedHashMap<>(r.params);
        String id = String.valueOf(r.user.journeys.size() + 1);
        journey.put("id", id);
        journey.put("status", "running");
        r.user.journeys.add(journey);
        r.user.journey = journey;
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("event_id", id);
        for (String key : new String[]{"start_latitude", "start_longitude", "end_latitude", "end_longitude"}) {
            state.put(key, r.param(key));
        }
        state.put("created_at", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        r.user.progress.put("Journey", state);
        JsonObject response = CoreApi.success();
        response.addProperty("journey_id", id);
        return response;
    }

    private static JsonObject finish(StubServer.Request r, String status) {
        if (r.user.journey == null) {
            return CoreApi.failure("No journey is running");
        }
        r.user.journey.put("status", status);
        r.user.journey = null;
        r.user.progress.remove("Journey");
        return CoreApi.success();
    }

    private static Map<String, Object> place(StubServer.Request r) throws StubServer.Status {
        synchronized (r.user.places) {
            for (Map<String, Object> p : r.user.places) {
                if (String.valueOf(p.get("id")).equals(r.pathParams.get(0))) {
                    return p;
                }
            }
        }
        throw new StubServer.Status(404, CoreApi.failure("No such place"));
    }

    private static void fill(Map<String, Object> place, StubServer.Request r) throws StubServer.Status {
        for (String key : new String[]{"name", "address", "latitude", "longitude", "radius"}) {
            String value = r.param(key);
            if (value != null) {
                place.put(key, key.endsWith("itude") ? (Object) number(value) : value);
            }
        }
    }

    private static double number(String value) throws StubServer.Status {
        try {
            return Double.parseDouble(value);
        } catch (NullPointerException | NumberFormatException e) {
            throw new StubServer.Status(400, CoreApi.failure("Not a number: " + value));
        }
    }

    private static double[] point(String latLng) throws StubServer.Status {
        String[] parts = String.valueOf(latLng).split(",");
        if (parts.length != 2) {
            throw new StubServer.Status(400, CoreApi.failure("Not a point: " + latLng));
        }
        return new double[]{number(parts[0].trim()), number(parts[1].trim())};
    }

    /** Metres between two points (haversine). */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's Directions reply: one route, one leg, two steps meeting at the grid corner. */
    private static JsonObject directions(StubServer.Request r) throws StubServer.Status {
        // Google's Directions service accepts an address, a place name or "lat,lng" as origin and
        // destination, and routes along real roads, giving each step its own distance, duration
        // and instructions. This stub accepts only "lat,lng" and answers anything else with HTTP
        // 400. It ignores mode, key and every other parameter, and always returns one route whose
        // two steps hold only their start and end locations.
        double[] from = point(r.param("origin")), to = point(r.param("destination"));
        double[] corner = {to[0], from[1]};
        JsonArray steps = new JsonArray();
        steps.add(step(from, corner));
        steps.add(step(corner, to));
        double metres = distance(from, corner) + distance(corner, to);
        JsonObject leg = new JsonObject();
        leg.add("distance", textValue(metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000), metres));
        double seconds = metres / WALK;
        leg.add("duration", textValue(Math.max(1, Math.round(seconds / 60)) + " mins", seconds));
        leg.add("steps", steps);
        JsonObject route = new JsonObject();
        JsonArray legs = new JsonArray();
        legs.add(leg);
        route.add("legs", legs);
        JsonObject response = new JsonObject();
        JsonArray routes = new JsonArray();
        routes.add(route);
        response.add("routes", routes);
        response.addProperty("status", "OK");
        return response;
    }

    private static JsonObject step(double[] from, double[] to) {
        JsonObject step = new JsonObject();
        step.add("start_location", location(from[0], from[1]));
        step.add("end_location", location(to[0], to[1]));
        return step;
    }

    private static JsonObject textValue(String text, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", Math.round(value));
        return o;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    /** Google's text search: places whose name or address holds every word, nearest to the location first. */
    private static JsonObject textSearch(StubServer s, StubServer.Request r) throws StubServer.Status {
        // Google's text search ranks places from its own data by relevance and needs an API key.
        // This stub ignores the key and matches only places.json entries whose name or address
        // contains every query word. Each result carries just name, formatted_address and
        // geometry.location, without the place_id and other fields Google returns.
        String[] words = r.param("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        double[] near = r.param("location") == null ? null : point(r.param("location"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.data("places.json").getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            String text = (p.get("name").getAsString() + " " + p.get("address").getAsString()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                JsonObject result = new JsonObject();
                result.addProperty("name", p.get("name").getAsString());
                result.addProperty("formatted_address", p.get("address").getAsString());
                JsonObject geometry = new JsonObject();
                geometry.add("location", location(p.get("lat").getAsDouble(), p.get("lng").getAsDouble()));
                result.add("geometry", geometry);
                found.add(result);
            }
        }
        if (near != null) {
            // Google treats location as a bias on its ranking, not a strict order. Here, when
            // location is given, matches are sorted purely by haversine distance from it, nearest
            // first.
            found.sort(java.util.Comparator.comparingDouble(p -> {
                JsonObject l = p.getAsJsonObject("geometry").getAsJsonObject("location");
                return distance(near, new double[]{l.get("lat").getAsDouble(), l.get("lng").getAsDouble()});
            }));
        }
        JsonObject response = new JsonObject();
        JsonArray results = new JsonArray();
        found.forEach(results::add);
        response.add("results", results);
        response.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return response;
    }
}
