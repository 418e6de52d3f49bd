package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a network connection, and of which kind. */
public final class NetworkUtils {
    /** The application context; AudioCacheService sets it when it is created. */
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        // No active network counts as not connected.
        return network != null && network.isConnected();
    }

    /** Whether the connection is a Wi-Fi one, on which queued downloads may run. */
    public static boolean isWifi() {
        return isConnected() && activeNetwork().getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        // context must be set before the first call. While it is null this throws a
        // NullPointerException.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
