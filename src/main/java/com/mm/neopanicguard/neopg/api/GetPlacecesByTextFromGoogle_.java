package com.mm.neopanicguard.neopg.api;

import android.content.Context;

import com.mm.neopanicguard.neopg.objects.AdressesGson;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class GetPlacecesByTextFromGoogle_ implements GetPlacecesByTextFromGoogle {
    private RestTemplate restTemplate;
    private String rootUrl;
    private RestErrorHandler restErrorHandler;

    /**
     * The context parameter is not used. Only a Gson converter is registered, so only JSON bodies
     * can be read.
     */
    public GetPlacecesByTextFromGoogle_(Context context) {
        this.rootUrl = com.mm.neopanicguard.neopg.BuildConfig.GOOGLE_MAPS_ROOT + "place/textsearch/json?";
        this.restTemplate = new RestTemplate();
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    }

    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        this.restErrorHandler = restErrorHandler;
    }

    public AdressesGson getAdresses(String text, String location) {
        try {
            Map<String, String> _uriVariables = new HashMap<>();
            _uriVariables.put("text", text);
            _uriVariables.put("location", location);
            // RestTemplate fills {text} and {location} from _uriVariables and URI-encodes the
            // values. The location only biases the search; results may lie outside the radius.
            String url = this.rootUrl.concat("query={text}&location={location}&radius=5000&key=YOUR_GOOGLE_MAPS_API_KEY");
            HttpEntity<?> _httpEntity = null;
            ResponseEntity<AdressesGson> _responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, _httpEntity, AdressesGson.class, _uriVariables);
            return (AdressesGson) _responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            // Without an error handler, client errors propagate. With one, they are handed over
            // and the call returns null.
            if (this.restErrorHandler == null) {
                throw e;
            } else {
                this.restErrorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
}
