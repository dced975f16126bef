/*
 * Part of the backend stand-in (see StubServer): the alert's extras — test alarms the user ran and
 * the evidence videos uploaded during an alert. The alert events themselves (event/type,
 * event/closeAlert) are in CoreApi.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

public class AlertApi {

    static void register(StubServer s) {
        s.user("GET", "event/testAlert", r -> {
            Map<String, String> test = new LinkedHashMap<>();
            test.put("test_alert", "1");
            r.user.events.add(test);
            return CoreApi.success();
        });
        s.user("POST", "file_upload/event/evidence", r -> {
            byte[] video = r.files.get("file");
            if (video == null || video.length == 0) {
                return CoreApi.failure("No video file");
            }
            r.user.evidence.put(r.param("event_id", ""), video);
            return CoreApi.success();
        });
    }
}
