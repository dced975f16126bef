package com.mm.neopanicguard.neopg.api;

import org.androidannotations.rest.spring.api.RestClientErrorHandling;

/**
 * Client for Google's address lookups, held by LocationService. The service only installs its
 * error handler on it.
 */
public interface GetAddressFromGoogle extends RestClientErrorHandling {
}
