/*
 * Checks MainActivity's first-launch seeding, its rejection switch and its permission dialogs.
 * Stored state is read back through SettingsStore and a direct count of database rows. The
 * permission flow feeds results to onRequestPermissionsResult, cycles pause and resume, then
 * presses the tagged dialog's positive button.
 */
package com.dorravan.callrejector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start, the rejection switch, and the permission dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens its own helper and counts every row of the named table.
     */
    private static int count(String table) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.openWritableDatabase();
        try (Cursor c = db.query(table, null, null, null, null, null, null)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    @Test
    public void firstLaunchSeedsTheDefaultProfileOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("DEFAULT", ((Button) activity.findViewById(R.id.btnProfileSelect)).getText().toString());
        // The first launch writes four rejection options and one profile, makes profile 1 active
        // with All Calls, and labels the profile button DEFAULT.
        assertEquals(4, count("RejectionOptions"));
        assertEquals(1, count("ProfileSettings"));
        SettingsStore settings = new SettingsStore(activity);
        assertEquals(1, settings.getProfileId());
        assertEquals("All Calls", settings.getRejectionOption());
        // With "ASC" the map runs by option id, from 1 (Specific Numbers) to 4 (All Calls).
        assertEquals("{1=Specific Numbers, 2=Private Numbers, 3=Unknown Numbers, 4=All Calls}",
                new CallLogReader(activity).getRejectionOptions("ASC").toString());

        // A second launch must not seed again, so both counts stay the same.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(4, count("RejectionOptions"));
        assertEquals(1, count("ProfileSettings"));
    }

    @Test
    public void switchStoresTheSettingAndSwapsTheBackground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button switchButton = activity.findViewById(R.id.btnSwitch);
        // The shadow reports the drawable resource the background was made from; the switch starts
        // off.
        assertEquals(R.drawable.switch_off_selector, shadowOf(switchButton.getBackground()).getCreatedFromResId());

        // Each click flips the stored flag and swaps the background to match it.
        switchButton.performClick();
        assertTrue(new SettingsStore(activity).isSwitchOn());
        assertEquals(R.drawable.switch_on_selector, shadowOf(switchButton.getBackground()).getCreatedFromResId());

        switchButton.performClick();
        assertFalse(new SettingsStore(activity).isSwitchOn());
        assertEquals(R.drawable.switch_off_selector, shadowOf(switchButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void deniedPermissionsLeadToTheDialogsAndAppInfo() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Launching requests its permissions with request code 1000.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denies only the first requested permission. The permission names come from the recorded
        // request, so the result lines up with it.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        // A rationale to show: the details dialog, whose confirmation asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        activity.onRequestPermissionsResult(1000, permissions, denied);
        // The dialog is looked for only after a pause and resume and an idle of the main looper,
        // the order in which this test finds it.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permissionsDetailsDialog");
        details.getDialog().findViewById(R.id.btnPositive).performClick();
        // Confirming the details dialog requests permissions again, with the same code.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

        // No rationale left: the denied dialog, whose confirmation opens App info.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        activity.onRequestPermissionsResult(1000, permissions, denied);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a rationale to show, the same denial leads to the dialog tagged
        // deniedPermissionsDialog.
        DialogFragment deniedDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deniedPermissionsDialog");
        deniedDialog.getDialog().findViewById(R.id.btnPositive).performClick();

        Intent appInfo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Confirming it opens the app's details settings page for this package, and MainActivity
        // finishes.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:com.dorravan.callrejector", appInfo.getDataString());
        assertTrue(activity.isFinishing());
    }
}
