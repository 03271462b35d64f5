// Stand-in for the Google Maps Android API's Marker: keeps the state the app's calls set and asks
// its map to show or hide its info window. Equality is identity, so it works as a HashMap key.
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * The map side of a marker; GoogleMap implements it. Only there because the map lives in
     * another package.
     */
    public interface Owner {
        void showInfoWindow(Marker marker);

        void remove(Marker marker);
    }

    private final Owner owner;
    private final String title;
    private LatLng position;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.title = options.getTitle();
        this.position = options.getPosition();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }
}
