package com.dorravan.callrejector;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the runtime permissions the app needs. Both requests use code 1000, and the
 * results come back in this order: CALL_PHONE, READ_PHONE_STATE, READ_CONTACTS, then
 * ANSWER_PHONE_CALLS on API 28+, as MainActivity.onRequestPermissionsResult reads them.
 */
class PermissionChecker {
    private static final String[] LEGACY_PERMISSIONS = {Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.ANSWER_PHONE_CALLS};

    private final Activity activity;

    PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    private boolean areGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    boolean arePermissionsGranted() {
        return areGranted(PERMISSIONS);
    }

    boolean areLegacyPermissionsGranted() {
        return areGranted(LEGACY_PERMISSIONS);
    }

    void requestPermissions() {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, 1000);
    }

    void requestLegacyPermissions() {
        ActivityCompat.requestPermissions(activity, LEGACY_PERMISSIONS, 1000);
    }
}
