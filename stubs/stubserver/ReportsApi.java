/*
 * Part of the backend stand-in (see StubServer): incident reports. The reporting tool's settings
 * (categories, prompts and questions, from reports_settings.json), the reports it submits and
 * their media; the older report screen's user_document; the app review (user/addReview).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportsApi {

    static void register(StubServer s) {
        s.user("GET", "reports/settings", r -> {
            try {
                Double.parseDouble(r.param("latitude"));
                Double.parseDouble(r.param("longitude"));
            } catch (NullPointerException | NumberFormatException e) {
                return CoreApi.failure("The place of the report is missing");
            }
            JsonObject response = CoreApi.success();
            response.add("data", s.data("reports_settings.json"));
            return response;
        });
        s.user("POST", "reports/submit", r -> {
            if (r.param("device_fingerprint", "").isEmpty() || r.param("custom_created_at") == null) {
                return CoreApi.failure("The report needs a device fingerprint and a time");
            }
            if (r.param("category_id") != null && !category(s, r.param("category_id"))) {
                return CoreApi.failure("No such category");
            }
            Map<String, Object> report = new LinkedHashMap<>(r.params);
            synchronized (r.user.reports) {
                report.put("id", r.user.reports.size() + 1);
                report.put("media", new LinkedHashMap<String, byte[]>());
                r.user.reports.add(report);
            }
            JsonObject response = CoreApi.success();
            response.addProperty("id", (Integer) report.get("id"));
            return response;
        });
        s.user("POST", "reports/{id}/media/upload", r -> {
            Map<String, Object> report = report(r);
            byte[] file = r.files.get("file");
            if (report == null || file == null || file.length == 0) {
                return CoreApi.failure(report == null ? "No such report" : "No file");
            }
            @SuppressWarnings("unchecked")
            Map<String, byte[]> media = (Map<String, byte[]>) report.get("media");
            String name = String.valueOf(media.size() + 1);
            media.put(name, file);
            JsonObject response = CoreApi.success();
            response.addProperty("url", s.rootUrl() + "reports/" + report.get("id") + "/media/" + name);
            return response;
        });
        s.user("POST", "user_document", r -> {
            if (r.param("text", "").isEmpty() && r.files.isEmpty()) {
                return CoreApi.failure("The report is empty");
            }
            Map<String, Object> document = new LinkedHashMap<>(r.params);
            document.put("files", r.files.size());
            r.user.documents.add(document);
            return CoreApi.success();
        });
        s.user("POST", "user/addReview", r -> {
            int rate = Integer.parseInt(r.param("rate", "0"));
            if (rate < 1 || rate > 5) {
                return CoreApi.failure("Please give 1 to 5 stars");
            }
            r.user.reviews.add(new LinkedHashMap<>(r.params));
            return CoreApi.success();
        });
    }

    private static boolean category(StubServer s, String id) {
        for (var category : s.data("reports_settings.json").getAsJsonArray("categories")) {
            if (category.getAsJsonObject().get("id").getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> report(StubServer.Request r) {
        synchronized (r.user.reports) {
            for (Map<String, Object> report : r.user.reports) {
                if (String.valueOf(report.get("id")).equals(r.pathParams.get(0))) {
                    return report;
                }
            }
        }
        return null;
    }
}
