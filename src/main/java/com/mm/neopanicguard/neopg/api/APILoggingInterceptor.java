/*
 * Wraps every outgoing request made through a RestTemplate that registers this interceptor. It
 * logs the URL, attaches an Auth-Token header, runs the request, and then inspects the response
 * status before handing the response back unchanged. The token comes from shared static session
 * state, so whatever token is current at call time is the one that is sent.
 */
package com.mm.neopanicguard.neopg.api;

import android.util.Log;

import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.util.L;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class APILoggingInterceptor implements ClientHttpRequestInterceptor {
    private final String TAG = APILoggingInterceptor.class.getSimpleName();

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        logRequest(request);
        // The static Session.ACCESS_TOKEN wins whenever it is non-null; only then does the
        // session's last stored token serve as the fallback. set() replaces any Auth-Token value
        // already on the request.
        if (Session.ACCESS_TOKEN != null) {
            request.getHeaders().set("Auth-Token", Session.ACCESS_TOKEN);
        } else {
            request.getHeaders().set("Auth-Token", Session.getInstance().getLastAccessToken());
        }
        // The header must be set before this call, because the request is sent here.
        ClientHttpResponse response = execution.execute(request, body);
        logResponse(response);
        return response;
    }

    private void logRequest(HttpRequest request) {
        Log.d(TAG, "REQUEST_URL: " + request.getURI());
    }

    /**
     * Any exception, including an IOException from reading the status code, is caught and logged,
     * so a failed status check never stops the response from reaching the caller.
     */
    private void logResponse(ClientHttpResponse response)  {
        try {
            // An unauthorized response closes the whole task of the last active screen
            if (response.getStatusCode().value() == 401) {
                if (BaseActivity.lastActiveActivity != null) {
                    BaseActivity.lastActiveActivity.finishAffinity();
                }
            }
        } catch (Exception e) {
            L.e(e.getMessage(), e);
        }
    }

}
