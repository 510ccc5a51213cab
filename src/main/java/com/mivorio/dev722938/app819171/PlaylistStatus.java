package com.mivorio.dev722938.app819171;

/**
 * State of a playlist manager, persisted by name() in the manager's preferences and read back
 * with valueOf(), so the constant names must not change.
 */
public enum PlaylistStatus {
	/**
	 * New constants may be added, but renaming or removing one makes stored values fail valueOf.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
