/*
 * Sets up a REST client for the geocoding JSON endpoint under BuildConfig.GOOGLE_MAPS_ROOT. The
 * constructor fixes the root URL and a RestTemplate that reads bodies with Gson, and
 * setRestErrorHandler stores an error handler on the instance.
 */
package com.mm.neopanicguard.neopg.api;

import android.content.Context;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class GetAddressFromGoogle_ implements GetAddressFromGoogle {
    private RestTemplate restTemplate;
    private String rootUrl;
    private RestErrorHandler restErrorHandler;

    /**
     * The context parameter is not used. Only a Gson converter is registered, so only JSON bodies
     * can be read.
     */
    public GetAddressFromGoogle_(Context context) {
        // The root ends in "?", so query parameters can be appended straight after it without
        // another separator.
        this.rootUrl = com.mm.neopanicguard.neopg.BuildConfig.GOOGLE_MAPS_ROOT + "geocode/json?";
        this.restTemplate = new RestTemplate();
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    }

    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        this.restErrorHandler = restErrorHandler;
    }
}
