package com.melrolia.onedrive.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads the times Live gives, such as "2012-05-23T22:39:46+0000".
 */
public class OneDriveTimeUtility {

    /** The time in epoch milliseconds; 0 for "" or a text in another form. */
    public static long getGMTTime(String time) {
        try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. Example:
            // "2012-05-23T22:39:46+0000" gives 1337812786000.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
