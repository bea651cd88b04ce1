package com.dorravan.callrejector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the ad listeners whether a network connection exists, so a failed ad load is retried only
 * while online.
 */
class ConnectivityChecker {
    private final Context context;

    ConnectivityChecker(Context context) {
        this.context = context;
    }

    boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
