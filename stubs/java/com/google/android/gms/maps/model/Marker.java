/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (Play services can't be had
 * here): a marker on a GoogleMap. Its changes are handed to the map it is on (its Owner), which
 * redraws it and shows or hides its info window.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * The map a marker is on.
     */
    public interface Owner {
        void onMarkerChanged(Marker marker);
    }

    private final Owner mOwner;
    private final boolean mDraggable;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;
    private String mTitle;
    private boolean mInfoWindowShown;

    public Marker(Owner owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mDraggable = options.isDraggable();
        mIcon = options.getIcon() != null ? options.getIcon()
                : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOwner.onMarkerChanged(this);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mOwner.onMarkerChanged(this);
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /**
     * Shows the marker's info window, closing the one of any other marker of the map.
     */
    public void showInfoWindow() {
        mInfoWindowShown = true;
        mOwner.onMarkerChanged(this);
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mOwner.onMarkerChanged(this);
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
