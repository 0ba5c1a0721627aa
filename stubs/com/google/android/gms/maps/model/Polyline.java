package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Polyline: a line on the map; remove() takes it off. */
public final class Polyline {

    private final PolylineOptions options;
    private final List<Polyline> onMap;

    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getColor() {
        return options.getColor();
    }
}
