/*
 * Stores vehicle marker icons as files in the app's external pictures folder, names each file
 * after the icon URL path, and loads or deletes the files by that same name. createDrawableFile
 * copies an icon stream to disk, asks the media scanner to index the file and records the
 * vehicle's icon creation date in the default shared preferences under the file name. All three
 * file operations get the name from prepareFileName, so they find the same file for a given URL.
 */
package com.torrano.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torrano.entities.Vehicle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImagesHelper {
    public static Drawable getLocalDrawable(Context context, String userSelectedMarkerIcon) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        String fileName = prepareFileName(userSelectedMarkerIcon);

        File file = new File(path, fileName);

        // Drawable.createFromPath returns null when the file is missing or cannot be decoded.
        return Drawable.createFromPath(file.toString());
    }

    public static void deleteDrawableFile(Context context, String userSelectedMarkerIcon) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        String fileName = prepareFileName(userSelectedMarkerIcon);

        File file = new File(path, fileName);

        // The result of delete is ignored, so a missing file goes unreported.
        file.delete();
    }

    /**
     * Copies the stream byte by byte into the pictures folder, replacing any file of the same
     * name. Both streams are closed, also when copying fails.
     */
    public static String createDrawableFile(Context context, Vehicle selectedVehicle, InputStream is) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        String fileName = prepareFileName(selectedVehicle.getUserSelectedMarkerIcon());

        File file = new File(path, fileName);

        try {
            try (is; OutputStream os = new FileOutputStream(file)) {
                int bb;

                while ((bb = is.read()) != -1)
                    os.write(bb);
            }

            // Scanning starts only after a complete copy; its callback only logs the scanned path
            // and content URI.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });

            // The date is stored only after a successful copy, under the same key prepareFileName
            // gives, so it can be looked up from the icon URL.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            sharedPreferences
                    .edit()
                    .putLong(prepareFileName(selectedVehicle.getUserSelectedMarkerIcon()), selectedVehicle.getIconCreationDate())
                    .apply();
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
        }

        // The path is returned even when writing failed, so the file at it may be missing or
        // partial.
        return file.toString();
    }

    // Builds a local file name from the icon URL path: slashes and encoded '#' (%23) are removed.
    // Returns an empty string if the icon is not a valid URL.
    public static String prepareFileName(String userSelectedMarkerIcon) {
        String fileName = "";

        try {
            URL url = new URL(userSelectedMarkerIcon);

            // For example, an icon URL whose path is "/icons/car%23red.png" gives
            // "iconscarred.png". Host and query are not part of the name, so URLs that differ only
            // in those map to the same file.
            fileName = url.getPath();

            fileName = fileName.replace("/", "");
            fileName = fileName.replace("%23", "");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return fileName;
    }
}
