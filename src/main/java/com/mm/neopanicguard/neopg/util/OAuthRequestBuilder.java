package com.mm.neopanicguard.neopg.util;

import java.util.HashMap;

/**
 * The form of POST auth: email and password, or country calling code, phone number and PIN, with
 * the push token and the ids of this install and device. Absent credentials are sent empty.
 */
public class OAuthRequestBuilder {

    public static HashMap<String, String> getBodyParametersWithGcm(String login, String password, String countryCode,
                                                                   String phone, String pin, String pushToken,
                                                                   String uuid, String deviceId, String imei,
                                                                   String appVersion) {
        HashMap<String, String> map = new HashMap<>();
        map.put("login", login == null ? "" : login);
        map.put("password", password == null ? "" : password);
        map.put("country_code", countryCode == null ? "" : countryCode);
        map.put("mobile_number", phone == null ? "" : phone);
        map.put("pin", pin == null ? "" : pin);
        map.put("push_token", pushToken == null ? "" : pushToken);
        map.put("uuid", uuid == null ? "" : uuid);
        map.put("device_id", deviceId == null ? "" : deviceId);
        map.put("imei", imei == null ? "" : imei);
        map.put("app_version", appVersion == null ? "" : appVersion);
        return map;
    }
}
