/*
 * Shows a Google map inside the fragment, draws danger zones and journey pins on it, and tracks
 * the device location. initMap adds a SupportMapFragment into the map_root container and asks for
 * the map. When the map is ready, onMapReady hands it to setUpMap, which also loads and draws safe
 * places. onResume connects a GoogleApiClient, onConnected then starts location updates that
 * overwrite the current location in Session, and onPause stops them. A tap on the map runs
 * checkPolygon against the danger zones cached in Session, fetching them first when they are
 * missing; all journey and zone data is read from shared static Session fields.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DangerZoneObject;
import com.mm.neopanicguard.neopg.registrationv2.safeplaces.SafePlaceViewModel;
import com.mm.neopanicguard.neopg.util.DisplayMetricsUtility;
import com.mm.neopanicguard.neopg.util.L;
import com.mm.neopanicguard.neopg.util.RootUrlUtils;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.Background;

import java.util.HashMap;

public class BaseMapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMapClickListener,
        OnMapReadyCallback {

    public static final String TAG = "BaseMapFragment";
    /**
     * Links each drawn polygon to its "group - zone" label, which the click toast shows; once it
     * is non-empty, drawDangerZones treats the zones as already drawn.
     */
    private HashMap<Polygon, String> mPolygonNames = new HashMap<>();
    /**
     * High-accuracy updates about every 5000 ms, accepted as often as 160 ms apart; one static
     * request shared by every instance.
     */
    protected static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(160)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * BaseMapFragment_ assigns this in init_, which runs before onCreate here, so the root URL can
     * be set on it.
     */
    protected ServerApiAction apiAction;
    protected SupportMapFragment mSupportMapFragment;
    protected GoogleApiClient mGoogleApiClient;
    protected GoogleMap mMap;
    protected Marker mStartMarker = null;
    protected Marker mDestinationMarker = null;
    /**
     * Last tapped point, kept so the check can run again after danger zones arrive from the
     * server.
     */
    private LatLng mCheckPolygonLatLng;

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (latLng == null) {
            L.e("Location == null");
            return;
        }
        checkPolygon(latLng);
    }

    /**
     * Runs from onMapReady; addMarkers and drawSafePlaces use mMap without a null check, so they
     * depend on this having run first.
     */
    protected void setUpMap(GoogleMap map) {
        Log.d(TAG, "setUpMap: ");
        mMap = map;
        mMap.setIndoorEnabled(false);
        // The Maps SDK throws SecurityException here unless location permission has been granted.
        mMap.setMyLocationEnabled(true);
        mMap.setOnMapClickListener(this);
        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        // The later call wins, so the built-in my-location button stays hidden.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setAllGesturesEnabled(true);

        // Safe places load asynchronously; the callback draws them once they are available.
        SafePlaceViewModel.INSTANCE.loadSafePlaces(() -> {
            SafePlaceViewModel.INSTANCE.drawOnMap(mMap);
        });
    }

    /**
     * Builds the client only once, with the application context, and routes its callbacks to this
     * fragment; connecting is left to onResume.
     */
    protected void setUpGoogleApiClientIfNeeded() {
        if (mGoogleApiClient == null && getActivity() != null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Moves the camera to fit both the journey start and the destination. Any exception, for
     * example from a point or map that is not set yet, is logged and the camera stays where it is.
     */
    protected void animateToPoints() {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(Session.destinationPoint.latLng);
            builder.include(Session.startPoint.latLng);
            LatLngBounds bounds = builder.build();
            // Padding is 10% of the display width, so a width of 1080 px gives 108 px.
            int padding = (int) (DisplayMetricsUtility.getDisplayWidth(getActivity()) * 0.1);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            mMap.animateCamera(cu);
            L.e(bounds.getCenter().toString());
        } catch (Exception e) {
            L.e(e.getMessage(), e);
        }
    }

    protected void drawOnMap() {
        // Markers are added on every call, while danger zones are added only once per fragment.
        addMarkers();
        drawDangerZones();
    }

    protected void drawSafePlaces() {
        SafePlaceViewModel.INSTANCE.drawOnMap(mMap);
    }

    protected void drawDangerZones() {
        if (mMap == null) {
            return;
        }
        if (!isAdded()) {
            L.e("Fragment not added to activity");
            return;
        }
        if (Session.dangerZonesResponseJson == null) {
            L.e("Danger zones response == null");
            return;
        }
        // Later calls stop here, so repeated draws do not stack duplicate polygons.
        if (!mPolygonNames.isEmpty()) {
            return;
        }


        for (DangerZoneObject dz : Session.dangerZonesResponseJson.danger_zones) {
            // Zones with no coordinates are skipped.
            if (dz.formatedCoords.size() > 0) {
                PolygonOptions options = new PolygonOptions();
                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // parse, which stops the loop.
                int rgb = Color.parseColor(dz.group.rgb_color);
                // Stroke alpha is 255 * 0.7 = 178.5, cast down to 178; fill alpha below is 255 *
                // 0.4 = 102.
                options.strokeColor(Color.argb((int) (255 * 0.7), Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
                options.strokeWidth(1.0f);
                options.fillColor(Color.argb((int) (255 * 0.4), Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
                for (LatLng l : dz.formatedCoords) {
                    options.add(l);
                }

                Polygon polygon = mMap.addPolygon(options);
                polygon.setClickable(true);
                // The map keeps a single polygon click listener, so each pass replaces the
                // previous one; every version looks the label up in mPolygonNames.
                mMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                    @Override
                    public void onPolygonClick(Polygon polygon) {
                        Toast.makeText(getActivity(), mPolygonNames.get(polygon), Toast.LENGTH_LONG).show();
                    }
                });

                mPolygonNames.put(polygon, dz.group.name + " - " + dz.name);
            }
        }
    }

    /**
     * Places the start and finish pins only while a journey is active, and keeps the returned
     * markers in the two fields.
     */
    protected void addMarkers() {
        if (!isAdded()) {
            L.e("Fragment not added to activity");
            return;
        }
        if (!Session.isJourneyStart) {
            return;
        }
        Drawable d = getResources().getDrawable(R.drawable.ic_journey_start_pin);
        mStartMarker = mMap.addMarker(new MarkerOptions()
                .icon(Utils.convertToBitmap(d))
                .position(Session.startPoint.latLng));

        d = getResources().getDrawable(R.drawable.ic_journey_finish_pin);
        mDestinationMarker = mMap.addMarker(new MarkerOptions()
                .icon(Utils.convertToBitmap(d))
                .position(Session.destinationPoint.latLng));

        L.d(Session.startPoint.latLng + "");
        L.d(Session.destinationPoint.latLng + "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root URL is applied only when a subclass has already supplied apiAction.
        RootUrlUtils rootUrlUtils = new RootUrlUtils(getContext());

        if (apiAction != null) {
            apiAction.setRootUrl(rootUrlUtils.getRootUrl());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are removed only while connected, because the fused location API needs a
        // connected client for that call.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on the fragment having a view. The client is connected only when the layout has
        // a map container.
        if (getView().findViewById(com.mm.hollieguard.R.id.map_root) != null) {
            setUpGoogleApiClientIfNeeded();
            // The connection completes asynchronously; location updates then start in onConnected.
            mGoogleApiClient.connect();
        }
    }

    protected void initMap() {
        Log.d(TAG, "initMap: mSupportMapFragment == null = " + (mSupportMapFragment == null));
        // The null check adds the child map fragment only once per instance.
        // commitAllowingStateLoss avoids an exception if the state is already saved; getMapAsync
        // later calls onMapReady.
        if (mSupportMapFragment == null && getView().findViewById(com.mm.hollieguard.R.id.map_root) != null) {
            mSupportMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(com.mm.hollieguard.R.id.map_root, mSupportMapFragment);
            fragmentTransaction.commitAllowingStateLoss();
            mSupportMapFragment.getMapAsync(this);
        }
    }

    // LocationListener

    @Override
    public void onLocationChanged(Location location) {
        // Overwrites the shared current location in Session, which must already hold an object.
        Session.myCurrentLocation.latLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    // GoogleApiClient.ConnectionCallbacks

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can be requested only after the client connects, which is why this runs here
        // rather than in onResume.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
    }

    // GoogleApiClient.ConnectionCallbacks

    @Override
    public void onConnectionSuspended(int i) {
        L.e("onConnectionSuspended: i = " + i);
    }

    // GoogleApiClient.OnConnectionFailedListener

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        L.e(connectionResult.toString());
    }

    /**
     * Shows an error dialog named after each zone that contains the point, so a point inside two
     * overlapping zones opens two dialogs.
     */
    private void checkPolygon(LatLng latLng) {
        if (!isAdded()) {
            L.e("Fragment not added to activity");
            return;
        }
        if (latLng == null) {
            L.e("LatLng == null");
            return;
        }
        // The point is stored before any fetch so that the retried check uses this same point.
        mCheckPolygonLatLng = latLng;
        if (Session.dangerZonesResponseJson == null) {
            L.e("Danger zones response == null");
            // After this request, the check runs again only if zones were received.
            sendDangerZoneRequest();
            return;
        }
        if (Session.dangerZonesResponseJson.danger_zones != null && getActivity() != null) {
            for (DangerZoneObject dz : Session.dangerZonesResponseJson.danger_zones) {
                boolean isPointInPolygon = Utils.isPointInPolygon(latLng, dz.formatedCoords);
                if (isPointInPolygon) {
                    Utils.showErrorDialog(getActivity(), dz.name);
                }
            }
        }
    }

    /**
     * In BaseMapFragment_ this runs on a background thread, which is why the retry is posted back
     * to the main looper.
     */
    @Background
    protected void sendDangerZoneRequest() {
        L.d("Receive danger zones");
        try {
            Session.dangerZonesResponseJson = apiAction.getDangerZones();
        } catch (Exception e) {
            // a failed request leaves the response unset; the point is not checked then
        }
        // A failed fetch leaves the response null, so no dialog appears until the next tap starts
        // another request.
        if (Session.dangerZonesResponseJson != null) {
            new Handler(Looper.getMainLooper()).post(() -> checkPolygon(mCheckPolygonLatLng));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A null map is only logged, and setUpMap is not called.
        if (googleMap != null) {
            Log.d(TAG, "onMapReady: " + googleMap.toString());
            setUpMap(googleMap);
        } else {
            Log.d(TAG, "onMapReady: googleMap = null");
        }
    }
}
