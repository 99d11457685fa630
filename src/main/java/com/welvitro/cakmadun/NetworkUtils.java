package com.welvitro.cakmadun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network queries for code that has no Context at hand. AudioApplication hands it the
 * application context when the app starts.
 */
public final class NetworkUtils {
    static Context context;

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }
}
