package com.mivorio.dev722938.app819171;

/**
 * How AudioService plays; sent as the PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType {
    /**
     * Its name is saved in preferences, so renaming it makes stored values fail valueOf.
     */
    STREAM
}
