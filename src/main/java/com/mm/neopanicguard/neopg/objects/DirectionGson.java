package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the Google Directions request. Only the first route's first leg is used.
 */
public class DirectionGson {
    @SerializedName("routes")
    public List<Route> routes;

    /**
     * The route's points: the first step's start, then each step's end.
     */
    public List<LatLng> getRoutSteps() {
        List<LatLng> points = new ArrayList<>();
        Legs legs = getPairOfDistanceDuration();
        if (legs == null || legs.steps == null) {
            return points;
        }
        for (Step step : legs.steps) {
            if (points.isEmpty() && step.startLocation != null) {
                points.add(step.startLocation.getLatLng());
            }
            if (step.endLocation != null) {
                points.add(step.endLocation.getLatLng());
            }
        }
        return points;
    }

    /**
     * The leg with the walk's total distance and duration, or null without a route.
     */
    public Legs getPairOfDistanceDuration() {
        if (routes == null || routes.isEmpty()) {
            return null;
        }
        Route route = routes.get(0);
        if (route.legs == null || route.legs.isEmpty()) {
            return null;
        }
        return route.legs.get(0);
    }

    public static class Route {
        @SerializedName("legs")
        public List<Legs> legs;
    }

    public static class Legs {
        @SerializedName("distance")
        public TextValue distance;

        @SerializedName("duration")
        public TextValue duration;

        @SerializedName("steps")
        public List<Step> steps;
    }

    /**
     * text for display ("1.2 km", "15 mins"); value in metres or seconds.
     */
    public static class TextValue {
        @SerializedName("text")
        public String text;

        @SerializedName("value")
        public int value;
    }

    public static class Step {
        @SerializedName("start_location")
        public Point startLocation;

        @SerializedName("end_location")
        public Point endLocation;
    }

    public static class Point {
        @SerializedName("lat")
        public double lat;

        @SerializedName("lng")
        public double lng;

        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }
    }
}
