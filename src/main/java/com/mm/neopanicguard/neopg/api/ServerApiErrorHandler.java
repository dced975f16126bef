/*
 * Logs each REST client exception with its stack trace under a "PG"-prefixed tag and does nothing
 * else. As used in GetDirectionsFromGoogle_, installing it makes a failed call return null instead
 * of throwing.
 */
package com.mm.neopanicguard.neopg.api;

import android.util.Log;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;

public class ServerApiErrorHandler implements RestErrorHandler {

    private static String TAG = "PG" + ServerApiErrorHandler.class.getSimpleName();

    public void onRestClientExceptionThrown(NestedRuntimeException e) {
        Log.e(TAG, "onRestClientExceptionThrown", e);
    }
}
