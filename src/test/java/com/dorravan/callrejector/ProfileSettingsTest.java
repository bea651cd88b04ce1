/*
 * Robolectric tests that follow the path from MainActivity's profile button to ProfileSettings and
 * on to the rejection options list, checking both what each screen shows and what gets saved. Each
 * helper clicks the control on the current screen, takes the intent that click queued and builds
 * the next activity from it, so every screen gets exactly the extras the app sends. After each row
 * click the main looper is idled so posted work runs before the asserts. The stored helper reads
 * the saved option from shared preferences and from profile 1's database row in one string, so
 * each check covers both places.
 */
package com.dorravan.callrejector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The profile settings screen and the rejection options list. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /** MainActivity's profile button opens ProfileSettings. */
    private static ActivityController<ProfileSettings> openSettings() {
        // setup() runs create, start and resume, so the profile button exists and has its click
        // listener before it is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnProfile).performClick();
        // Robolectric records the started intent but does not launch the activity, which is why
        // the next activity is built by hand from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileSettings.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileSettings.class, intent).setup();
    }

    /** ProfileSettings' row opens the options list, laid out so its rows exist. */
    private static ProfileSettingsRejectionOptions openOptions(ProfileSettings settings) {
        settings.findViewById(R.id.prefViewRejectionOptions).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ProfileSettingsRejectionOptions.class.getName(), intent.getComponent().getClassName());
        ProfileSettingsRejectionOptions options = Robolectric.buildActivity(ProfileSettingsRejectionOptions.class, intent).setup().get();
        // Without this idle the list's rows may not be created yet, and getChildAt in click or
        // marked would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    private static ListView list(Activity options) {
        return options.findViewById(R.id.lvRejectionOptions);
    }

    private static void click(Activity options, int position) {
        ListView list = list(options);
        // This goes through the list's item click listener with the row view, its position and its
        // adapter id, the same way a tap does.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean marked(Activity options, int position) {
        // A row counts as marked when its rbList radio button is checked.
        return ((RadioButton) list(options).getChildAt(position).findViewById(R.id.rbList)).isChecked();
    }

    /** The option id stored in the settings and in profile 1's row, and the option text stored. */
    private static String stored(Activity activity) {
        SettingsStore settings = new SettingsStore(activity);
        DatabaseHelper db = new DatabaseHelper(activity);
        db.openWritableDatabase();
        try (Cursor c = db.query("ProfileSettings", new String[]{"RejectionOptionID"}, "ProfileID = ?",
                new String[]{"1"}, null, null, null)) {
            // The code assumes profile 1's row exists; on an empty cursor getInt(0) would throw.
            c.moveToFirst();
            // The result reads as preference id, a slash, database id, a space, then the option
            // text, for example "3/3 Unknown Numbers". If the preference key is missing it shows
            // -1, which makes any mismatch visible.
            return activity.getSharedPreferences("SPData", 0).getInt("RejectionOptionID", -1) + "/"
                    + c.getInt(0) + " " + settings.getRejectionOption();
        } finally {
            // The helper is closed in finally, so a failed query still releases the database
            // before the next call.
            db.close();
        }
    }

    @Test
    public void profileSettingsShowsTheOptionAndOpensTheList() {
        ActivityController<ProfileSettings> controller = openSettings();
        ProfileSettings settings = controller.get();
        TextView title = settings.findViewById(R.id.lblPreferenceTitle);
        TextView summary = settings.findViewById(R.id.lblPreferenceSummary);
        assertEquals("Rejection Options", title.getText().toString());
        // With nothing saved yet, the screen shows All Calls under the DEFAULT profile subtitle.
        assertEquals("All Calls", summary.getText().toString());
        assertEquals("DEFAULT", settings.getSupportActionBar().getSubtitle().toString());
        assertEquals("rejectionOption", settings.rejectionOptionsView.getKey());

        click(openOptions(settings), 1);
        // The summary is only checked after the activity goes through pause and resume, so the
        // test runs that cycle before reading row 1's text.
        controller.pause().resume();
        assertEquals("Private Numbers", summary.getText().toString());
    }

    @Test
    public void optionsAreMarkedAndStored() {
        Activity options = openOptions(openSettings().get());
        assertEquals(4, list(options).getCount());
        assertEquals("Specific Numbers", list(options).getItemAtPosition(0));
        // Row 3 is All Calls, which is saved with id 4 (see the last check of the next test), so
        // it starts marked.
        assertTrue(marked(options, 3));

        click(options, 2);
        // Option ids are the row position plus one: row 2 is saved as 3, row 0 as 1, row 1 as 2
        // and row 3 as 4.
        assertEquals("3/3 Unknown Numbers", stored(options));
        assertTrue(marked(options, 2));
        assertFalse(marked(options, 3));

        // Specific Numbers waits for its screen and is stored on OK.
        click(options, 0);
        ShadowActivity.IntentForResult started = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(ProfileSettingsSpecificRejectionOption.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals(1, started.intent.getIntExtra("primaryKey", -1));
        assertEquals("Specific Numbers", started.intent.getStringExtra("rejectionOption"));
        // Clicking Specific Numbers only starts its screen; the earlier option stays saved until a
        // result comes back.
        assertEquals("3/3 Unknown Numbers", stored(options));
        // The result carries a copy of the started intent, so primaryKey and rejectionOption come
        // back to the list unchanged.
        shadowOf(options).receiveResult(started.intent, Activity.RESULT_OK, new Intent(started.intent));
        assertEquals("1/1 Specific Numbers", stored(options));
    }

    @Test
    public void cancelledSpecificNumbersPutsTheMarkBack() {
        Activity options = openOptions(openSettings().get());
        click(options, 1);

        // Back to the stored option, which stays stored.
        click(options, 0);
        Intent started = shadowOf(options).getNextStartedActivityForResult().intent;
        // A cancel returns no data at all.
        shadowOf(options).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(marked(options, 1));
        assertFalse(marked(options, 0));
        assertEquals("2/2 Private Numbers", stored(options));

        // Stored Specific Numbers (row 0): All Calls (row 3) is marked and stored in its place.
        click(options, 0);
        started = shadowOf(options).getNextStartedActivityForResult().intent;
        shadowOf(options).receiveResult(started, Activity.RESULT_OK, new Intent(started));
        // Opening Specific Numbers again, now that it is the saved option, and cancelling cannot
        // go back to it, so the list falls back to All Calls.
        click(options, 0);
        started = shadowOf(options).getNextStartedActivityForResult().intent;
        shadowOf(options).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(marked(options, 3));
        assertFalse(marked(options, 0));
        assertEquals("4/4 All Calls", stored(options));
    }
}
