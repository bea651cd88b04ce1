package com.dorravan.callrejector;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the "SPData" SharedPreferences. LogsFragment and ProfileSettings read
 * the "ProfileID" and "defaultProfile" keys straight from that file, so those keys hold the active
 * profile's id and name.
 */
class SettingsStore {
    private final SharedPreferences prefs;

    SettingsStore(Context context) {
        prefs = context.getSharedPreferences("SPData", Context.MODE_PRIVATE);
    }

    boolean isInitialized() {
        return prefs.getBoolean("Initialized", false);
    }

    /**
     * Runs once, right after MainActivity has seeded the database, so the DEFAULT profile (the
     * first row, on rejection option 4 "All Calls") is the active one before any profile is picked.
     */
    void markInitialized() {
        prefs.edit()
                .putInt("ProfileID", 1)
                .putString("defaultProfile", "DEFAULT")
                .putInt("RejectionOptionID", 4)
                .putString("RejectionOption", "All Calls")
                .putBoolean("Initialized", true)
                .apply();
    }

    int getProfileId() {
        return prefs.getInt("ProfileID", -1);
    }

    void setProfileId(int profileID) {
        prefs.edit().putInt("ProfileID", profileID).apply();
    }

    String getDefaultProfileName() {
        return prefs.getString("defaultProfile", "");
    }

    void setDefaultProfileName(String profileName) {
        prefs.edit().putString("defaultProfile", profileName).apply();
    }

    void setRejectionOptionId(int rejectionOptionID) {
        prefs.edit().putInt("RejectionOptionID", rejectionOptionID).apply();
    }

    String getRejectionOption() {
        return prefs.getString("RejectionOption", "");
    }

    void setRejectionOption(String rejectionOption) {
        prefs.edit().putString("RejectionOption", rejectionOption).apply();
    }

    boolean isSwitchOn() {
        return prefs.getBoolean("SwitchOn", false);
    }

    void setSwitchOn(boolean switchOn) {
        prefs.edit().putBoolean("SwitchOn", switchOn).apply();
    }

    boolean isAppInForeground() {
        return prefs.getBoolean("InForeground", false);
    }

    void setInForeground(boolean inForeground) {
        prefs.edit().putBoolean("InForeground", inForeground).apply();
    }

    /**
     * Logs lays its tabs right under the action bar, so the bar casts no shadow unless one is set.
     */
    float getActionBarElevation() {
        return prefs.getFloat("ActionBarElevation", 0f);
    }
}
