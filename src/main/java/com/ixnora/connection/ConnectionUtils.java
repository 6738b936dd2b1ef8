/*
 * Asks the Android connectivity service whether the device's active network is connected.
 */
package com.ixnora.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {

    /**
     * True when the device's active network is connected, whatever its kind.
     */
    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which counts here as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
