/*
 * Stages of loading, expanding and saving a playlist, from in progress to done, failed or
 * cancelled, plus the list's freshness.
 */
package com.lantavel.katyperry;

/**
 * What a PlaylistManager is doing or last did. The managers keep it in their SharedPreferences
 * by name, so the screens can read it without binding.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
