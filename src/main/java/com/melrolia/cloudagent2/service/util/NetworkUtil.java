/*
 * Answers three questions about the currently active network through ConnectivityManager: whether
 * it is connected, whether it is mobile, and whether it is a connected Wi-Fi or WiMAX link.
 */
package com.melrolia.cloudagent2.service.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // Having no active network counts as unavailable.
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }

    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // Only the type is checked here, so a mobile network that is not yet connected still
        // returns true.
        if (networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }

    public static boolean isWifiNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // WiMAX is treated the same as Wi-Fi.
        if (networkInfo != null
                && networkInfo.isConnected()
                && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo
                        .getType() == ConnectivityManager.TYPE_WIMAX)) {
            return true;
        }
        return false;
    }
}
