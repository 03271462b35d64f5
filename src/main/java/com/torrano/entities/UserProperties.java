/*
 * Keeps user settings as a map of lowercased names to string values in one instance created when
 * the class loads. storeProperties replaces the map from a JSON array of Name/Value objects and
 * saves it with Java serialization to data.properties in the app's files directory. getProperty
 * reloads that file whenever the map is empty. Both paths hold the write lock. Reading back
 * accepts only HashMap and String classes.
 */
package com.torrano.entities;

import com.torrano.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProperties {  //Implements a lightweight abstraction of Java properties

  private HashMap<String, String> map;
  private static String fileName = null;
  /**
   * Created eagerly at class load, so App.getContext() must already return a context when this
   * class is first touched.
   */
  private static UserProperties instance = new UserProperties();
  private ReentrantReadWriteLock lockObject;

  private UserProperties() {
    this.map = new HashMap<>();

    lockObject = new ReentrantReadWriteLock();

    if (fileName == null) {
      File root = App.getContext().getFilesDir();

      fileName = root.getAbsolutePath() + "/data.properties";
    }
  }

  public final static UserProperties getInstance() {
    return instance;
  }

  public boolean hasValues() { return !this.map.isEmpty(); }

  /**
   * Only the exact lowercase strings "on", "true", "1" and "yes" count as on. A null value throws
   * inside the try and yields false.
   */
  public static boolean IsValueOn(String val) {
    boolean res = false;

    try {
      if (val != "") {
        if (val.equals("on") || val.equals("true") || val.equals("1") || val.equals("yes")) {
          res = true;
        }
      }
    } catch (Exception ex) {
      //Just eat it here
    }

    return res;
  }

  //Store the passed-in values into the map and the file...
  public void storeProperties(JSONArray arr) {

    try {
      lockObject.writeLock().lock();

      //Clear out the previous items but keep the actual object reference
      //so the object reference is still valid.
      this.map.clear();

      // Any object missing Name or Value throws. The loop then stops with the map partly filled,
      // and the file is not written.
      for (int i = 0; i < arr.length(); i++) {
        JSONObject obj = arr.getJSONObject(i);
        String key = obj.getString("Name");
        String value = obj.getString("Value");

        // Keys are lowercased so lookups ignore case. If two entries share a name, the later value
        // wins.
        this.map.put(key.toLowerCase(), value);
      }

      writeToFile(this.map);

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      lockObject.writeLock().unlock();
    }
  }

  private void writeToFile(HashMap<String, String> map) {
    // Serialize the properties into a file...
    try {
      // The old file is deleted first, so a failed write can leave no file at all. The next
      // empty-map reload then finds nothing.
      File file = new File(fileName);
      if (file.exists()) {
        file.delete();
      }

      FileOutputStream fs = new FileOutputStream(file);
      ObjectOutputStream os = new ObjectOutputStream(fs);

      os.writeObject(map);
      os.flush();
      os.close();
      fs.flush();
      fs.close();
    } catch (Exception exx) {

    }
  }

  private void readFromFile() {
    //Restore the properties from the file
    try {
      // Cleared first, so a missing or unreadable file leaves the map empty, and the next
      // getProperty tries the file again.
      this.map.clear();

      File file = new File(fileName);

      FileInputStream fs = new FileInputStream(file);
      ObjectInputStream os = new ObjectInputStream(fs) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          String name = desc.getName();
          // Anything other than the map and its strings aborts the read with
          // InvalidClassException, which the catch swallows.
          if (!name.equals(HashMap.class.getName()) && !name.equals(String.class.getName())) {
            throw new InvalidClassException(name, "Unexpected class in properties file");
          }
          return super.resolveClass(desc);
        }
      };

      this.map = (HashMap<String, String>) os.readObject();
      os.close();
    } catch (Exception exx) {

    }
  }

  public String getProperty(String name) {
    String val = "";
    // Lowercased to match the keys stored by storeProperties.
    String s = name.toLowerCase();

    // The write lock, because an empty map is reloaded from the file.
    lockObject.writeLock().lock();
    try {
      if (this.map.isEmpty()) {
        readFromFile();
      }

      if (this.map.containsKey(s)) {
        val = this.map.get(s);
      }
    } finally {
      lockObject.writeLock().unlock();
    }

    // A key stored with a null value still comes back as "".
    if (val == null) {
      val = "";
    }

    return val;
  }


  public boolean isTeamSurveillanceEnabledForApplication() {
    // The lookup key becomes "team surveillance", and the value is lowercased, so "ON" or "Yes"
    // also count as on.
    return UserProperties.IsValueOn(getProperty("Team Surveillance").toLowerCase());
  }


}
