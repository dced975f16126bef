package com.mm.neopanicguard.neopg.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lokalise.sdk.LokaliseContextWrapper;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.GetDirectionsFromGoogle;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.CreatePlaceRequest;
import com.mm.neopanicguard.neopg.objects.CreatePlaceResponse;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.objects.DirectionGson;
import com.mm.neopanicguard.neopg.objects.JourneyJsonResponse;
import com.mm.neopanicguard.neopg.objects.JourneyObjectRequest;
import com.mm.neopanicguard.neopg.objects.Place;
import com.mm.neopanicguard.neopg.util.L;
import com.mm.neopanicguard.neopg.util.Utils;
import com.dalbedor.reportingtool.Common;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Confirms a planned journey before it starts. It shows the start and destination held in Session
 * with the walking route between them, lets the user label either point and keep it as a saved
 * place, and starts the journey on the server. ConfirmJourneyActivity_ binds the views, wires the
 * clicks and moves the request methods off the UI thread.
 */
public class ConfirmJourneyActivity extends BaseActivity implements OnMapReadyCallback {

    static final String PLACE_TYPE_START = "start";
    static final String PLACE_TYPE_DESTINATION = "destination";

    /**
     * Addresses of the two points, read-only.
     */
    protected TextView startAddressTextview;
    protected TextView finishAddressTextview;
    /**
     * Labels the user gives the two points. They go out as the journey's start and end labels and
     * name a point when it is saved.
     */
    protected EditText startAddressEditText;
    protected EditText finishAddresseEditText;
    protected TextView update_your_contacts;
    /**
     * Stars that save a point as a saved place; filled once the server has kept it.
     */
    protected ImageView startImageView;
    protected ImageView finishImageView;
    protected ImageView startMarkerImageView;
    protected ImageView finishMarkerImageView;
    protected Button startJourney;
    protected View start_container;
    protected View dest_container;

    protected GetDirectionsFromGoogle getDirectionsFromGoogle;

    protected GoogleMap mMap;
    private SupportMapFragment mSupportMapFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));
    }

    /**
     * Without a chosen start the journey starts where the device is. Runs before the views exist.
     */
    void setUpstartLocationIfNeeded() {
        if (Session.startPoint == null || !hasLocation(Session.startPoint)) {
            Place start = new Place();
            start.id = -1;
            start.latLng = Session.myCurrentLocation.latLng;
            start.address = Session.myCurrentLocation.address;
            Session.startPoint = start;
        }
    }

    void updateBrandName() {
        if (update_your_contacts != null) {
            update_your_contacts.setText(getString(R.string.update_your_contacts, getString(R.string.app_name)));
        }
    }

    /**
     * The marker icons sit on the coloured address rows, so they are drawn white.
     */
    void setWhiteMarkers() {
        if (startMarkerImageView != null) {
            startMarkerImageView.setColorFilter(Color.WHITE);
        }
        if (finishMarkerImageView != null) {
            finishMarkerImageView.setColorFilter(Color.WHITE);
        }
    }

    void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Fills both rows from Session. Tapping a row shows that point on the map.
     */
    void initAddressPicker() {
        showAddress(startAddressTextview, Session.startPoint);
        showAddress(finishAddressTextview, Session.destinationPoint);
        if (startAddressEditText != null && Session.startPoint != null) {
            startAddressEditText.setText(Session.startPoint.name);
        }
        if (finishAddresseEditText != null && Session.destinationPoint != null) {
            finishAddresseEditText.setText(Session.destinationPoint.name);
        }
        if (start_container != null) {
            start_container.setOnClickListener(v -> moveCameraTo(Session.startPoint));
        }
        if (dest_container != null) {
            dest_container.setOnClickListener(v -> moveCameraTo(Session.destinationPoint));
        }
    }

    /**
     * Adds the map once; the layout must hold a map_root container.
     */
    void initMap() {
        if (mSupportMapFragment == null && findViewById(R.id.map_root) != null) {
            mSupportMapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_root, mSupportMapFragment)
                    .commitAllowingStateLoss();
            mSupportMapFragment.getMapAsync(this);
        }
    }

    /**
     * Shows the stored route, or asks for one when none is stored yet.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        if (Session.googleDirectionsCoords != null && !Session.googleDirectionsCoords.isEmpty()) {
            animateToPoints(Session.googleDirectionsCoords, true);
        } else {
            getRoutPoints();
        }
    }

    void saveStart() {
        savePlace(Session.startPoint, PLACE_TYPE_START);
    }

    void saveDestination() {
        savePlace(Session.destinationPoint, PLACE_TYPE_DESTINATION);
    }

    void startJourneyClicked() {
        if (!hasLocation(Session.destinationPoint)) {
            showErrorDialog(getString(R.string.confirm_journey_no_destination));
            return;
        }
        // Stays disabled until goToHome, so a second tap sends no second start.
        if (startJourney != null) {
            startJourney.setEnabled(false);
        }
        showProgressDialog();
        sendStartJourney();
    }

    /**
     * Blocking; ConfirmJourneyActivity_ runs it in the background. Stores the route in Session
     * like the journey planner does.
     */
    void getRoutPoints() {
        DirectionGson directions = null;
        try {
            directions = getDirectionsFromGoogle.getDirections(
                    Session.startPoint.latLngToString(), Session.destinationPoint.latLngToString());
        } catch (Exception e) {
            L.e("getRoutPoints", e);
        }
        if (directions == null || directions.getRoutSteps().isEmpty()) {
            showErrorDialog(getString(R.string.lost_data_connection));
            return;
        }
        Session.googleDirectionsCoords = new ArrayList<>(directions.getRoutSteps());
        Session.legs = directions.getPairOfDistanceDuration();
        animateToPoints(Session.googleDirectionsCoords, true);
    }

    /**
     * Draws the start and finish pins and the path. With zoomToEdgesOfPath the camera fits every
     * point of the path; otherwise only the two ends.
     */
    void animateToPoints(ArrayList<LatLng> pointList, boolean zoomToEdgesOfPath) {
        if (mMap == null || pointList == null || pointList.isEmpty()) {
            return;
        }
        LatLng first = pointList.get(0);
        LatLng last = pointList.get(pointList.size() - 1);
        mMap.clear();
        mMap.addMarker(new MarkerOptions()
                .icon(Utils.convertToBitmap(getResources().getDrawable(R.drawable.ic_journey_start_pin)))
                .position(first));
        mMap.addMarker(new MarkerOptions()
                .icon(Utils.convertToBitmap(getResources().getDrawable(R.drawable.ic_journey_finish_pin)))
                .position(last));

        PolylineOptions polylineOptions = new PolylineOptions()
                .width(4 * Resources.getSystem().getDisplayMetrics().density)
                .color(getResources().getColor(R.color.bt_maincolor));
        for (LatLng point : pointList) {
            polylineOptions.add(point);
        }
        mMap.addPolyline(polylineOptions);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (zoomToEdgesOfPath) {
            for (LatLng point : pointList) {
                builder.include(point);
            }
        } else {
            builder.include(first);
            builder.include(last);
        }
        // Padding is 10% of the screen width.
        int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.1);
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }

    /**
     * Blocking; ConfirmJourneyActivity_ runs it in the background. The place is kept under the
     * label typed for it, or under its address without one.
     */
    void savePlace(Place place, String placeType) {
        if (place == null || !hasLocation(place)) {
            return;
        }
        final boolean isStart = PLACE_TYPE_START.equals(placeType);
        String label = labelOf(isStart ? startAddressEditText : finishAddresseEditText);

        CreatePlaceRequest request = new CreatePlaceRequest();
        request.setName(label != null ? label : place.address);
        request.setAddress(place.address);
        request.setLatitude(place.latLng.latitude);
        request.setLongitude(place.latLng.longitude);

        CreatePlaceResponse response = null;
        try {
            response = apiAction.createPlace(request.multiValueMap());
        } catch (Exception e) {
            L.e("savePlace", e);
        }
        if (response == null) {
            showErrorDialog(getString(R.string.lost_data_connection));
        } else if (!response.isSuccess()) {
            showErrorDialog(response.flatError());
        } else {
            runOnUiThread(() -> {
                ImageView star = isStart ? startImageView : finishImageView;
                if (star != null) {
                    star.setImageResource(R.drawable.ic_blue_star_filled);
                    // A kept point is not saved a second time.
                    star.setEnabled(false);
                }
            });
        }
    }

    /**
     * Blocking; ConfirmJourneyActivity_ runs it in the background.
     */
    void sendStartJourney() {
        JourneyObjectRequest request = new JourneyObjectRequest();
        request.getStart().setLabel(labelOf(startAddressEditText));
        request.getStart().setAddress(Session.startPoint.address);
        request.getStart().setLocalDateTime(Utils.getLocalTimeSqlformap());
        request.getStart().getLocationElement().setLatitude(String.valueOf(Session.startPoint.latLng.latitude));
        request.getStart().getLocationElement().setLongitude(String.valueOf(Session.startPoint.latLng.longitude));
        request.getFinish().setLabel(labelOf(finishAddresseEditText));
        request.getFinish().setAddress(Session.destinationPoint.address);
        request.getFinish().getLocationElement().setLatitude(String.valueOf(Session.destinationPoint.latLng.latitude));
        request.getFinish().getLocationElement().setLongitude(String.valueOf(Session.destinationPoint.latLng.longitude));

        JourneyJsonResponse response = null;
        try {
            response = Common.INSTANCE.getRetrofitPGService().startJourney(request.toMap()).execute().body();
        } catch (Exception e) {
            L.e("sendStartJourney", e);
        }
        goToHome(response);
    }

    /**
     * On success the journey runs and the main screen opens afresh; otherwise the error is shown
     * and the user may try again.
     */
    void goToHome(DefaultJsonResponse resp) {
        hideProgressDialog();
        if (startJourney != null) {
            startJourney.setEnabled(true);
        }
        if (resp == null) {
            showErrorDialog(getString(R.string.lost_data_connection));
            return;
        }
        if (!resp.isSuccess()) {
            showErrorDialog(resp.flatError());
            return;
        }
        Session.isJourneyStart = true;
        Session.journeyStartTime = System.currentTimeMillis();
        Intent intent = new Intent(this, ActionActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void moveCameraTo(Place place) {
        if (mMap != null && hasLocation(place)) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.latLng, 16f));
        }
    }

    /**
     * Shows the address, or the coordinates when the point has none.
     */
    private void showAddress(TextView textView, Place place) {
        if (textView == null || place == null) {
            return;
        }
        if (place.address != null && !place.address.trim().isEmpty()) {
            textView.setText(place.address);
        } else if (hasLocation(place)) {
            DecimalFormat decimalFormat = new DecimalFormat("##0.0000");
            textView.setText(decimalFormat.format(place.latLng.latitude) + ", "
                    + decimalFormat.format(place.latLng.longitude));
        }
    }

    /**
     * The trimmed text, or null when the field is missing or blank.
     */
    private static String labelOf(EditText editText) {
        if (editText == null || editText.getText() == null) {
            return null;
        }
        String text = editText.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * A point at exactly 0,0 counts as not chosen.
     */
    private static boolean hasLocation(Place place) {
        return place != null && place.latLng != null
                && !(place.latLng.latitude == 0.0 && place.latLng.longitude == 0.0);
    }
}
