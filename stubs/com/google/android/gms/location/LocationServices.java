// Stand-in for Google Play services location (com.google.android.gms:play-services-location): the
// fused location provider. It passes on the fixes of Android's LocationManager: a request listens to
// the providers its priority allows (high accuracy: gps and network; balanced and low power:
// network) and to the passive provider, with the request's fastest interval as minimum time, and
// drops a fix it has just delivered through another provider. A client that disconnects loses its
// subscriptions, as with the real client.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private LocationServices() {
    }

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, Subscription> subscriptions = new HashMap<>();

        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            removeLocationUpdates(client, listener);
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            Subscription subscription = new Subscription(client, listener);
            subscriptions.put(listener, subscription);
            subscription.start(request, looper);
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Subscription subscription = subscriptions.remove(listener);
            if (subscription != null) {
                subscription.stop();
            }
        }

        synchronized void drop(Subscription subscription) {
            if (subscriptions.get(subscription.listener) == subscription) {
                subscriptions.remove(subscription.listener);
            }
            subscription.stop();
        }

        private final class Subscription implements android.location.LocationListener {
            final GoogleApiClient client;
            final LocationListener listener;
            final LocationManager manager;
            private Location last;

            Subscription(GoogleApiClient client, LocationListener listener) {
                this.client = client;
                this.listener = listener;
                manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            }

            void start(LocationRequest request, Looper looper) {
                List<String> wanted = new ArrayList<>();
                if (request.priority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                    wanted.add(LocationManager.GPS_PROVIDER);
                }
                wanted.add(LocationManager.NETWORK_PROVIDER);
                wanted.add(LocationManager.PASSIVE_PROVIDER);
                List<String> present = manager.getAllProviders();
                for (String provider : wanted) {
                    if (present.contains(provider)) {
                        manager.requestLocationUpdates(provider, request.minTimeMillis(), 0f, this, looper);
                    }
                }
            }

            void stop() {
                manager.removeUpdates(this);
            }

            @Override
            public void onLocationChanged(Location location) {
                // A disconnect is noticed only when the next fix arrives, so until then the
                // LocationManager registration stays, and a client that reconnects before that fix
                // keeps its subscription, unlike the real client, which drops it on disconnect.
                if (!client.isConnected()) {
                    drop(this);
                    return;
                }
                if (last != null && last.getTime() == location.getTime()
                        && last.getLatitude() == location.getLatitude()
                        && last.getLongitude() == location.getLongitude()) {
                    return; // the same fix, again through the passive provider
                }
                last = new Location(location);
                // The fix goes out as LocationManager gave it, so getProvider() names gps, network
                // or passive rather than fused as in Play services.
                listener.onLocationChanged(location);
            }
        }
    }
}
