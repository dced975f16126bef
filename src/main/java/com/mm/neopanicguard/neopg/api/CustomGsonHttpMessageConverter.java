/*
 * Extends Spring's Gson converter so that any exception while parsing a response body is logged
 * and turned into a null result. Callers therefore get a null body, not an exception, when the
 * JSON cannot be read.
 */
package com.mm.neopanicguard.neopg.api;

import android.util.Log;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

public class CustomGsonHttpMessageConverter extends GsonHttpMessageConverter {

    private static final String TAG = CustomGsonHttpMessageConverter.class.getSimpleName();

    protected Object readInternal(Class<?> type, HttpInputMessage inputMessage) {
        try {
            return super.readInternal(type, inputMessage);
        } catch (Exception e) {
            Log.e(TAG, "Could not read response", e);
            return null;
        }
    }

}
