package com.mm.neopanicguard.neopg.api.login;

/**
 * Sends the device IMEI to the server; PassImeiApi_ is the REST client.
 */
public interface PassImeiApi {

    void setRootUrl(String rootUrl);

    void passImei(String imei);
}
