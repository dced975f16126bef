/*
 * Part of the backend stand-in (see StubServer): GPS trackers. The tracker types a user may add
 * come from tracker_types.json beside this file; the trackers each user adds are kept on the user.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class TrackerApi {

    static void register(StubServer s) {
        s.user("GET", "user/supported_devices", r -> {
            JsonObject response = CoreApi.success();
            response.add("data", s.data("tracker_types.json").get("types"));
            return response;
        });
        s.user("GET", "user/device", r -> {
            JsonObject response = CoreApi.success();
            JsonArray devices = new JsonArray();
            synchronized (r.user.trackers) {
                for (Map<String, Object> tracker : r.user.trackers) {
                    JsonObject device = s.gson.toJsonTree(tracker).getAsJsonObject();
                    // The configuration goes out as JSON text, as the app reads it.
                    device.addProperty("configuration", s.gson.toJson(tracker.get("configuration")));
                    devices.add(device);
                }
            }
            response.add("devices", devices);
            return response;
        });
        s.user("POST", "user/addDevice", r -> {
            String type = r.param("device_type_id", "");
            JsonObject types = s.data("tracker_types.json").getAsJsonObject("types");
            if (!types.has(type) || r.param("name", "").isBlank()) {
                return CoreApi.failure("A device type and a name are required");
            }
            Map<String, String> configuration = new LinkedHashMap<>();
            for (String field : types.getAsJsonObject(type).getAsJsonObject("fields").keySet()) {
                String value = r.param("configuration[" + field + "]", "");
                if (value.isBlank()) {
                    return CoreApi.failure("The field " + field + " is required");
                }
                configuration.put(field, value);
            }
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Map<String, Object> tracker = new LinkedHashMap<>();
            synchronized (r.user.trackers) {
                int id = 1;
                for (Map<String, Object> t : r.user.trackers) {
                    id = Math.max(id, (Integer) t.get("id") + 1);
                }
                tracker.put("id", id);
                tracker.put("name", r.param("name"));
                tracker.put("created_at", utc.format(new Date()));
                tracker.put("device_type_id", Integer.parseInt(type));
                tracker.put("configuration", configuration);
                r.user.trackers.add(tracker);
            }
            return CoreApi.success();
        });
        s.user("DELETE", "user/device/{id}", r -> {
            boolean removed = r.user.trackers.removeIf(t -> String.valueOf(t.get("id")).equals(r.pathParams.get(0)));
            return removed ? CoreApi.success() : CoreApi.failure("No such device");
        });
    }
}
