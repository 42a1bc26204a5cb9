/*
 * States a playlist manager can report for its load, expand and save jobs, whether each is
 * running, succeeded, failed or was cancelled.
 */
package com.dorvarel.quranabdulrahmanalsudais;

/**
 * The state of a playlist manager's last job, kept in its SharedPreferences under "STATUS".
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
