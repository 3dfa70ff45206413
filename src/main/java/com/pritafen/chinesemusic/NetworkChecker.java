/*
 * Keeps one static application context and answers from it whether a network is connected; until
 * init has run, every query answers false.
 */
package com.pritafen.chinesemusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's network state. AudioCacheService hands it the application context
 * when it is created.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // The application context is stored, so this static field keeps no activity referenced.
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * False when no network is connected, or before any context was handed over.
     */
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
