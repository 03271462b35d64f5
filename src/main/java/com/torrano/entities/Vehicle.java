/*
 * Holds one tracked device's latest report: serial, name, position, heading, speed, status
 * strings, map and icon settings, and the display and following flags. It can be passed between
 * Android components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them. Two vehicles are equal when their serial numbers match.
 * getSpeedFromSettings formats the stored mph speed in the unit chosen in preferences.
 */
package com.torrano.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrano.Constants;
import com.torrano.managers.PreferencesManager;

import java.util.HashMap;
import java.util.Objects;

public class Vehicle implements Parcelable {
  /**
   * Maps lowercase colour names to hex RGB strings.
   */
  private static final HashMap<String, String> validColors = new HashMap<String, String>() {
    {
      put("red", "#FF0000");
      put("yellow", "#FFFF00");
      put("green", "#00FF00");
      put("blue", "#0000FF");
      put("orange", "#FF8C00");
      put("cyan", "#00FFFF");
    }
  };

  /**
   * Used by Android to rebuild vehicles, and arrays of them, from a parcel.
   */
  public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
    @Override
    public Vehicle createFromParcel(Parcel in) {
      return new Vehicle(in);
    }

    @Override
    public Vehicle[] newArray(int size) {
      return new Vehicle[size];
    }
  };
  String deviceSerialNumber;
  String userSpecifiedDeviceName;
  Double latitude;
  Double longitude;
  String heading;
  String velocity;
  String ignitionState;
  String satellitesVisible;
  String panicState;
  String powerRemaining;
  String userSelectedFlagColor;
  String userSelectedFlagTextColor;
  String userSelectedMarkerIcon;
  String lastTransmissionDateTime;
  /**
   * Starts true, so a new vehicle is shown on the map until something clears it.
   */
  boolean displayVehicleOnMap = true;
  private boolean isFollowing;
  private int isMoving;
  private String iconColor;
  private String label2;
  private int type;
  private long iconCreationDate;
  private int showIgnitionStatus;

  /**
   * The read order must match writeToParcel field for field. Adding or moving a field on one side
   * only shifts every later value.
   */
  protected Vehicle(Parcel in) {
    deviceSerialNumber = in.readString();
    userSpecifiedDeviceName = in.readString();
    // Position is always read as a primitive double, because writeToParcel writes 0.0 in place of
    // null.
    latitude = in.readDouble();
    longitude = in.readDouble();
    heading = in.readString();
    velocity = in.readString();
    ignitionState = in.readString();
    satellitesVisible = in.readString();
    panicState = in.readString();
    powerRemaining = in.readString();
    userSelectedFlagColor = in.readString();
    userSelectedFlagTextColor = in.readString();
    userSelectedMarkerIcon = in.readString();
    lastTransmissionDateTime = in.readString();
    displayVehicleOnMap = in.readByte() != 0;
    isFollowing = in.readByte() != 0;
    isMoving = in.readInt();
    type = in.readInt();
    iconColor = in.readString();
    label2 = in.readString();
    iconCreationDate = in.readLong();
    showIgnitionStatus = in.readInt();
  }

  public Vehicle() {
  }

  public String getDeviceSerialNumber() {
    return deviceSerialNumber;
  }

  public void setDeviceSerialNumber(String deviceSerialNumber) {
    this.deviceSerialNumber = deviceSerialNumber;
  }

  public String getUserSpecifiedDeviceName() {
    return userSpecifiedDeviceName;
  }

  public void setUserSpecifiedDeviceName(String userSpecifiedDeviceName) {
    this.userSpecifiedDeviceName = userSpecifiedDeviceName;
  }

  /**
   * A missing latitude reads as 0.00 rather than null. The longitude getter below does the same.
   */
  public Double getLatitude() {
    return latitude == null ? 0.00 : latitude;
  }

  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }

  /**
   * Parses the text; non-numeric text throws NumberFormatException.
   */
  public void setLatitude(String latitude) {
    setLatitude(Double.parseDouble(latitude));
  }

  public Double getLongitude() {
    return longitude == null ? 0.00 : longitude;
  }

  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }

  public void setLongitude(String longitude) {
    setLongitude(Double.parseDouble(longitude));
  }

  public String getHeading() {
    return heading;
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

  public String getIgnitionState() {
    return ignitionState;
  }

  public void setIgnitionState(String ignitionState) {
    this.ignitionState = ignitionState;
  }

  public String getSatellitesVisible() {
    return satellitesVisible;
  }

  public void setSatellitesVisible(String satellitesVisible) {
    this.satellitesVisible = satellitesVisible;
  }

  public String getPanicState() {
    return panicState;
  }

  public void setPanicState(String panicState) {
    this.panicState = panicState;
  }

  public String getPowerRemaining() {
    return powerRemaining;
  }

  public void setPowerRemaining(String powerRemaining) {
    this.powerRemaining = powerRemaining;
  }

  public String getUserSelectedFlagColor() {
    return userSelectedFlagColor;
  }

  public void setUserSelectedFlagColor(String userSelectedFlagColor) {
    this.userSelectedFlagColor = userSelectedFlagColor;
  }

  public String getUserSelectedFlagTextColor() {
    return userSelectedFlagTextColor;
  }

  public void setUserSelectedFlagTextColor(String userSelectedFlagTextColor) {
    this.userSelectedFlagTextColor = userSelectedFlagTextColor;
  }

  public String getUserSelectedMarkerIcon() {
    return userSelectedMarkerIcon;
  }

  public void setUserSelectedMarkerIcon(String userSelectedMarkerIcon) {
    this.userSelectedMarkerIcon = userSelectedMarkerIcon;
  }

  public String getLastTransmissionDateTime() {
    return lastTransmissionDateTime;
  }

  public void setLastTransmissionDateTime(String lastTransmissionDateTime) {
    this.lastTransmissionDateTime = lastTransmissionDateTime;
  }

  public boolean isDisplayVehicleOnMap() {
    return displayVehicleOnMap;
  }

  public void setDisplayVehicleOnMap(boolean displayVehicleOnMap) {
    this.displayVehicleOnMap = displayVehicleOnMap;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so 0.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(deviceSerialNumber);
    dest.writeString(userSpecifiedDeviceName);
    // Goes through the getters, so a null latitude or longitude comes back as 0.0 after a parcel
    // round trip.
    dest.writeDouble(getLatitude());
    dest.writeDouble(getLongitude());
    dest.writeString(heading);
    dest.writeString(velocity);
    dest.writeString(ignitionState);
    dest.writeString(satellitesVisible);
    dest.writeString(panicState);
    dest.writeString(powerRemaining);
    dest.writeString(userSelectedFlagColor);
    dest.writeString(userSelectedFlagTextColor);
    dest.writeString(userSelectedMarkerIcon);
    dest.writeString(lastTransmissionDateTime);
    // Booleans go as single bytes, 1 for true and 0 for false, matching the != 0 checks when
    // reading.
    dest.writeByte((byte) (displayVehicleOnMap ? 1 : 0));
    dest.writeByte((byte) (isFollowing ? 1 : 0));
    dest.writeInt(isMoving);
    dest.writeInt(type);
    dest.writeString(iconColor);
    dest.writeString(label2);
    dest.writeLong(iconCreationDate);
    dest.writeInt(showIgnitionStatus);
  }


  public boolean isFollowing() {
    return isFollowing;
  }

  public void setIsFollowing(boolean isFollowing) {
    this.isFollowing = isFollowing;
  }

  public String getSpeedFromSettings() {
    String speedUnit = PreferencesManager.getInstance().getSpeed();
    // Only the exact unit "kph" converts, scaling by Constants.MILE and rounding. Any other
    // setting shows the raw value, so "30" becomes "V: 30 mph". The velocity must parse as a float
    // for kph.
    String speed = "V: " + (speedUnit.equals("kph") ? Math.round(Float.parseFloat(velocity) * Constants.MILE) + " kph" : velocity + " mph");

    return speed;
  }


  @Override
  public boolean equals(Object o) {
    // Only the serial number is compared, so a newer report from the same device equals the older
    // one in lists and sets.
    if (!(o instanceof Vehicle)) return false;
    if (o == this) return true;

    Vehicle vehicle = (Vehicle) o;

    return getDeviceSerialNumber().equals(vehicle.getDeviceSerialNumber());
  }

  @Override
  public int hashCode() {
    // Built from the serial alone to stay consistent with equals. Objects.hashCode gives 0 for a
    // null serial.
    return Objects.hashCode(getDeviceSerialNumber());
  }

  public int getIsMoving() {
    return isMoving;
  }

  /**
   * Kept as an int and parceled as a full int.
   */
  public void setIsMoving(int isMoving) {
    this.isMoving = isMoving;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getIconColor() {
    return iconColor;
  }

  public void setIconColor(String iconColor) {
    this.iconColor = iconColor;
  }

  public String getLabel2() {
    return label2;
  }

  public void setLabel2(String label2) {
    this.label2 = label2;
  }

  public long getIconCreationDate() {
    return iconCreationDate;
  }

  /**
   * Parceled with writeLong, so the full 64-bit value survives.
   */
  public void setIconCreationDate(long iconCreationDate) {
    this.iconCreationDate = iconCreationDate;
  }

  /**
   * Kept as an int and parceled last, after iconCreationDate.
   */
  public void setShowIgnitionStatus(int showIgnitionStatus) {
    this.showIgnitionStatus = showIgnitionStatus;
  }


  public int getShowIgnitionStatus() {
    return showIgnitionStatus;
  }
}
