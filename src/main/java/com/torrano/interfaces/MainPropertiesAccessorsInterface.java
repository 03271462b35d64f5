/*
 * Declares accessors through which an implementer exposes and replaces its list of Vehicle
 * objects.
 */
package com.torrano.interfaces;

import com.torrano.entities.Vehicle;

import java.util.ArrayList;

public interface MainPropertiesAccessorsInterface {

    public ArrayList<Vehicle> getVehicles();

    public void setVehicles(ArrayList<Vehicle> aVehicles);

}
