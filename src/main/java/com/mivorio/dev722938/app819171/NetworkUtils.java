package com.mivorio.dev722938.app819171;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Connectivity state and the caching settings. The methods take no Context, so the application
 * context is set once by AudioCacheService.onCreate.
 */
public final class NetworkUtils {
    /**
     * Null until setContext runs, so every method here throws NullPointerException before that.
     */
    private static Context context;

    static void setContext(Context c) {
        // Only the application context is kept, so this static field holds no activity.
        context = c.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True while a network connection is up.
     */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // A known network that is not connected counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * The setting to keep downloaded tracks (on by default).
     */
    public static boolean isCachingEnabled() {
        return prefs().getBoolean("cache_enabled", true);
    }

    /**
     * Queued tracks may be downloaded now: a connection is up and it is not metered, or the
     * setting allows downloads over mobile data.
     */
    public static boolean isAutoDownloadEnabled() {
        // The mobile-data setting is read only when the active network is metered.
        return isAvailable() && (!connectivity().isActiveNetworkMetered() || prefs().getBoolean("download_on_mobile_data", false));
    }
}
