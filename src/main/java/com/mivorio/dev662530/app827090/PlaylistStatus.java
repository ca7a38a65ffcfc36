/*
 * Each manager request sets its -ING value, then its finished value, or an ERROR_ value on
 * failure; NOT_LOADED ends a LOAD without error.
 */
package com.mivorio.dev662530.app827090;

/**
 * Where the playlist manager is with its playlist. Its ERROR broadcast names one of the ERROR_
 * values in its STATUS extra.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
