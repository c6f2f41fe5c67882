package com.melrolia.cloudagent2.node.sinavdisk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Converts VDisk's modified time, e.g. "Wed, 01 May 2013 08:00:00 +0000", to epoch milliseconds.
 */
public class SinaVDiskTimeUtility {

    /** Returns 0 for a time that does not parse. */
    public static long getLocalTime(String modified) {
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            // Locale.US makes English day and month names parse whatever the device locale is.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(modified).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
