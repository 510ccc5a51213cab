/*
 * Reads the chosen player type from the app's default preferences and falls back to STREAM when
 * none is stored.
 */
package com.mivorio.dev722938.app819171;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
