/*
 * Sends a device IMEI to a server as a POST request through a RestTemplate that the constructor
 * sets up once with form and Gson converters and a logging interceptor. setRootUrl has to be
 * called before passImei, because the request URL is a fixed path appended to that root, which
 * starts empty.
 */
package com.mm.neopanicguard.neopg.api.login;

import android.content.Context;

import com.mm.neopanicguard.neopg.api.APILoggingInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class PassImeiApi_ implements PassImeiApi {

    private String rootUrl;
    private RestTemplate restTemplate;

    public PassImeiApi_(Context context) {
        rootUrl = "";
        restTemplate = new RestTemplate();
        // Clearing the default converters leaves only the two added here, so request and response
        // bodies are handled by form encoding or Gson alone.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        // A fresh mutable list is installed first so the logging interceptor can be added to it on
        // the next line.
        restTemplate.setInterceptors(new ArrayList<>());
        restTemplate.getInterceptors().add(new APILoggingInterceptor());
    }

    @Override
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    @Override
    public void passImei(String imei) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
        // The body is an empty form, so the POST carries no fields and the IMEI travels only in
        // the URL.
        HttpEntity<?> request = new HttpEntity<Object>(form);
        Map<String, String> urlVariables = new HashMap<String, String>();
        // This value fills the {imei} placeholder, e.g. imei "123" gives rootUrl +
        // "/p24p&IMEI=123".
        urlVariables.put("imei", imei);
        // No response type: the response body is not read
        restTemplate.exchange(rootUrl.concat("/p24p&IMEI={imei}"), HttpMethod.POST, request, (Class<Object>) null, urlVariables);
    }
}
