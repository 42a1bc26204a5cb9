package com.dorvarel.quranabdulrahmanalsudais;

/**
 * The list screens' dialogs. A screen implements its listener interfaces to take the results of
 * the permission and settings requests it makes (Radio71056 takes them in onRequestPermissionsResult
 * and onActivityResult).
 */
public class ActivityDialogs {
    /** A screen that asks for runtime permissions. */
    public interface PermissionListener {
    }

    /** A screen that sends the user to a system settings page. */
    public interface SettingsListener {
    }
}
