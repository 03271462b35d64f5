/*
 * Holds one place as latitude and longitude text together with its address text.
 */
package com.torrano.entities;

public class AddressLocation {
    public String latitude;
    public String longitude;
    public String address;

    public AddressLocation(String lat, String lon, String addr) {
        latitude = lat;
        longitude = lon;
        address = addr;
    }
}
