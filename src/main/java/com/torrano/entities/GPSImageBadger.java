/*
 * Looks up a drawable resource id for a vehicle icon turned to a heading. The drawable is named by
 * a prefix plus the heading rounded to 10 degrees. A single shared instance is created on first
 * use, and that first call also fills a static table from icon display names to drawable name
 * prefixes.
 */
package com.torrano.entities;

import android.content.Context;

import com.torrano.App;

import java.util.Hashtable;

public class GPSImageBadger {
  /**
   * Static and filled only inside the first getInstance call, so it is empty until then.
   */
  private static Hashtable<String, String> iconMapping = new Hashtable<>();
  private static GPSImageBadger instance;

  public static GPSImageBadger getInstance () {
    if (instance == null) {
      instance = new GPSImageBadger();

      // Map icon display names to drawable name prefixes.
      iconMapping.put("Aircraft", "aircraft");
      iconMapping.put("Ambulance", "ambulance");
      iconMapping.put("Default", "default");
      iconMapping.put("Dump Truck", "dump_truck");
      iconMapping.put("Fire Truck", "fire_Truck");
      iconMapping.put("Flatbed", "flatbed");
      iconMapping.put("Helicopter", "helicopter");
      iconMapping.put("Motorcycle", "motorcycle");
      iconMapping.put("Person Blue", "person_blue");
      iconMapping.put("Person Green", "person_green");
      iconMapping.put("Person Red", "person_red");
      iconMapping.put("Person Yellow", "person_yellow");
      iconMapping.put("PetCo", "petco");
      iconMapping.put("PinkTruck", "pinktruck");
      iconMapping.put("Police Car", "police_car");
      iconMapping.put("Porsche", "porsche");
      iconMapping.put("School Bus", "school_bus");
      iconMapping.put("SkiBoat I", "skiboat_i");
      iconMapping.put("SportsCar", "sportscar");
      iconMapping.put("StepSide", "stepside");
      iconMapping.put("Yellow Taxi", "yellow_taxi");
    }

    return instance;
  }

  public int createBadgedImageWithIconNamed(String iconName, float hdg) {
    // Stays -1 when the name is null or empty, or when the heading is outside 0 to 360.
    int nReturnResourceId = -1;

    if (iconName != null && !iconName.equals("")) {
      if (!(hdg < 0) && !(hdg > 360)) {

        // The prefix is fixed, so iconName only decides whether a lookup happens, not which
        // drawable is chosen.
        String iconPrefix = "default";

        // Round the heading to the nearest 10 degrees
        int degs = (int) ((hdg + 5.0f) / 10.0f) * 10;

        String imageToCreate = "drawable/" + iconPrefix + "_v" + degs;

        Context context = App.getContext();
        String packageName = context.getPackageName();

        // getIdentifier returns 0 when no drawable has that name.
        nReturnResourceId = context.getResources().getIdentifier(imageToCreate, null, packageName);
      }
    }

    return nReturnResourceId;
  }
}
