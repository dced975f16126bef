package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.AdressesGson;

import org.androidannotations.rest.spring.api.RestClientErrorHandling;

/**
 * Searches places by free text, biased towards a location given as "lat,lng".
 */
public interface GetPlacecesByTextFromGoogle extends RestClientErrorHandling {

    AdressesGson getAdresses(String text, String location);
}
