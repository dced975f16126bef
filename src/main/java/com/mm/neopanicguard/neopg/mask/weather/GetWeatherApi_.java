/*
 * Fetches a weather forecast for a latitude and longitude as a WeatherResponse, using a
 * RestTemplate that reads JSON with Gson only. The root URL is read once, in the constructor, from
 * MaskWeatherViewModel, so later changes there do not reach an existing instance. Spring runtime
 * errors go to the handler set with setRestErrorHandler, or are rethrown when none is set.
 */
package com.mm.neopanicguard.neopg.mask.weather;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class GetWeatherApi_
{
    private RestErrorHandler restErrorHandler;
    private String rootUrl;
    private RestTemplate restTemplate;

    public GetWeatherApi_(Context context)
    {
        // The path is appended with no separator, so the weather root needs a trailing slash, and
        // the closing "?" lets getWeather append query parameters directly.
        rootUrl = MaskWeatherViewModel.INSTANCE.getWeatherRoot() + "data/2.5/onecall?";
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    }

    public void setRestErrorHandler(RestErrorHandler restErrorHandler)
    {
        this.restErrorHandler = restErrorHandler;
    }

    public WeatherResponse getWeather(String lat, String lon)
    {
        try
        {
            Map<String, String> urlVariables = new HashMap<>();
            // These fill {lat} and {lon}, e.g. lat "52.5" and lon "13.4" give
            // "...&lat=52.5&lon=13.4&...".
            urlVariables.put("lon", lon);
            urlVariables.put("lat", lat);
            String key = "YOUR_OPENWEATHERMAP_APP_ID";
            return ((WeatherResponse) restTemplate.exchange(rootUrl.concat("exclude=minutely&units=metric&lat={lat}&lon={lon}" +
                    "&sensor=true&mode=walking&appid=" + key), HttpMethod.GET, null, WeatherResponse.class, urlVariables).getBody());
        } catch (NestedRuntimeException e)
        {
            if (restErrorHandler != null)
            {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else
            {
                throw e;
            }
        }
        // Reached only when a handler took the exception without throwing, so callers get null and
        // must check for it.
        return null;
    }
}
