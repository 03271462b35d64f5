/*
 * Writes a rough "time ago" text into a TextView from a difference in milliseconds. It uses
 * minutes below one hour, hours below one day and days beyond that, each with a singular form for
 * exactly 1.
 */
package com.torrano.utilities;

import android.widget.TextView;

public class CommonHelper {

    public static void SetLastUpdateTime(TextView edit, long timeDifference){
        // Each unit is floored by integer division. For example, 5,400,000 ms gives 90 minutes and
        // 1 hour, so the text is "1 hour ago"; 0 ms gives "0 minutes ago".
        long timeDifferenceMinutes = timeDifference / (60 * 1000);

        long hours = timeDifference / (60 * 60 * 1000);

        long days = timeDifference / (24 * 60 * 60 * 1000);

        if (timeDifferenceMinutes < 60) {
            if (timeDifferenceMinutes == 1) {
                edit.setText(timeDifferenceMinutes + " minute ago");
            } else {
                edit.setText(timeDifferenceMinutes + " minutes ago");
            }
        } else {
            if (hours < 24) {
                if (hours == 1) {
                    edit.setText(hours + " hour ago");
                } else {
                    edit.setText(hours + " hours ago");
                }
            } else {
                if (days == 1) {
                    edit.setText(days + " day ago");
                } else {
                    edit.setText(days + " days ago");
                }
            }
        }
    }
}
