/*
 * Declares a call that returns directions between an origin and a destination, parsed into a
 * DirectionGson. Extending RestClientErrorHandling lets an error handler be set.
 */
package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.DirectionGson;

import org.androidannotations.rest.spring.api.RestClientErrorHandling;

public interface GetDirectionsFromGoogle extends RestClientErrorHandling {

    DirectionGson getDirections(String origin, String destination);
}
