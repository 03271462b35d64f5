/*
 * Turns one Vehicle into the text a list row shows: a heading with a compass letter, a dual-unit
 * speed string, and the name. It also records whether the speed is exactly zero. Everything is
 * computed once in the constructor.
 */
package com.torrano.entities;

import android.content.Context;

import com.torrano.Constants;

public class CellInfo {

    String heading;
    int imageId;
    String name;
    String velocity;
    boolean showOnMap;
    int hdg;
    private boolean zeroSpeed;

    public CellInfo(Vehicle vehicle, Context context) {
        // The heading must be an integer string; a value such as "90.5" makes parseInt throw.
        hdg = Integer.parseInt(vehicle.getHeading());

        String direction;
        // Each letter covers a 90-degree band. For example 100 gives E, 200 gives S and 300 gives
        // W. Anything from 315 up, below 45, or negative gives N, so 350 and 10 are both N.
        if (hdg >= 45 && hdg < 135) {
            direction = "E";
        } else if (hdg >= 135 && hdg < 225) {
            direction = "S";
        } else if (hdg >= 225 && hdg < 315) {
            direction = "W";
        } else {
            direction = "N";
        }

        String heading = vehicle.getHeading() + direction;
        // The raw value is taken as mph and scaled by Constants.MILE for kph, so "30" becomes "30
        // mph/" plus the rounded product plus " kph".
        String velocity = vehicle.getVelocity() + " mph/" + Math.round(Float.parseFloat(vehicle.getVelocity()) * Constants.MILE) + " kph";
        // Only the exact string "0" counts as zero speed, so "0.0" does not.
        zeroSpeed = vehicle.getVelocity().equals("0");

        setHeading(heading);
        setName(vehicle.getUserSpecifiedDeviceName());
        setVelocity(velocity);
        setShowOnMap(vehicle.isDisplayVehicleOnMap());
    }


    public int getImage() {
        return imageId;
    }

    public void setImage(int imageId) {
        this.imageId = imageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getVelocity() {
        return velocity;
    }

    public void setVelocity(String velocity) {
        this.velocity = velocity;
    }

    public void setShowOnMap(boolean showOnMap) {
        this.showOnMap = showOnMap;
    }

    public boolean isZeroSpeed() {
        return zeroSpeed;
    }

}
