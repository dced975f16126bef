/*
 * Implements the directions interface with its own RestTemplate that parses JSON only. It builds a
 * query URL from the configured maps root, expands origin and destination into it, issues a GET
 * and returns the parsed body. Client errors are rethrown unless an error handler has been set, in
 * which case they go to the handler and the call returns null.
 */
package com.mm.neopanicguard.neopg.api;

import android.content.Context;

import com.mm.neopanicguard.neopg.objects.DirectionGson;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class GetDirectionsFromGoogle_ implements GetDirectionsFromGoogle {
    private RestTemplate restTemplate;
    private String rootUrl;
    /**
     * Stays null until setRestErrorHandler is called, and while null every NestedRuntimeException
     * reaches the caller.
     */
    private RestErrorHandler restErrorHandler;

    public GetDirectionsFromGoogle_(Context context) {
        // The root ends in "?", so the query string can be appended by plain concatenation in
        // getDirections.
        this.rootUrl = com.mm.neopanicguard.neopg.BuildConfig.GOOGLE_MAPS_ROOT + "directions/json?";
        this.restTemplate = new RestTemplate();
        // Clearing the default converters leaves Gson as the only way a response body can be read.
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    }

    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        this.restErrorHandler = restErrorHandler;
    }

    public DirectionGson getDirections(String origin, String destination) {
        try {
            Map<String, String> _uriVariables = new HashMap<>();
            _uriVariables.put("origin", origin);
            _uriVariables.put("destination", destination);
            // RestTemplate fills {origin} and {destination} from the map and URL-encodes them, so
            // a value like "48.1,11.5" can be passed as is. Travel mode is fixed to walking here.
            String url = this.rootUrl.concat("origin={origin}&destination={destination}&sensor=true&mode=walking&key=YOUR_GOOGLE_MAPS_API_KEY");
            // A null entity sends the GET with no body and no extra headers.
            HttpEntity<?> _httpEntity = null;
            ResponseEntity<DirectionGson> _responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, _httpEntity, DirectionGson.class, _uriVariables);
            return (DirectionGson) _responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (this.restErrorHandler == null) {
                throw e;
            } else {
                this.restErrorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
}
