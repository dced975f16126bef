package com.mm.neopanicguard.neopg.objects;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.util.ArrayList;

/**
 * An emergency contact to create or update. multiValueMap builds the form: null fields are left
 * out, and each group id is sent as "groups[]".
 */
public class EmergencyContactsSendJson {
    public String id;
    public String name;
    public String email;
    public String mobile_country_code;
    public String mobile;
    public ArrayList<String> groups = new ArrayList<>();

    public MultiValueMap<String, String> multiValueMap() {
        LinkedMultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        if (id != null) map.add("id", id);
        if (name != null) map.add("name", name);
        if (email != null) map.add("email", email);
        if (mobile_country_code != null) map.add("mobile_country_code", mobile_country_code);
        if (mobile != null) map.add("mobile", mobile);
        if (groups != null) {
            for (String group : groups) {
                map.add("groups[]", group);
            }
        }
        return map;
    }
}
