// Stand-in for Google Play services base (com.google.android.gms:play-services-base): an API that a
// GoogleApiClient can be built with (LocationServices.API, SafetyNet.API).
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface NoOptions extends ApiOptions {
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
