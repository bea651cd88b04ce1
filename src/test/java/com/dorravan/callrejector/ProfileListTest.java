/*
 * Drives ProfileList the way MainActivity uses it: the profile button starts it for result with
 * code 1000, and `returnTo` hands its result back once it has finished. Row helpers lay the list
 * out at a fixed size so rows exist as children, then tap, long-press or read each row's radio
 * mark. Dialogs are found by tag and confirmed, and the stored profiles are read back as
 * "NAME/option" pairs.
 */
package com.dorravan.callrejector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Choosing the active profile, and adding, renaming and deleting profiles. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the profile button of MainActivity and starts ProfileList with the intent it sent. */
    private static ProfileList openList(MainActivity main) {
        ((Button) main.findViewById(R.id.btnProfileSelect)).performClick();
        // ProfileList is built from the intent MainActivity actually sent, so that intent's extras
        // reach it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        return Robolectric.buildActivity(ProfileList.class, started.intent).setup().get();
    }

    /** Hands ProfileList's result back to MainActivity, as the system does when it finishes. */
    private static void returnTo(MainActivity main, ProfileList list) {
        assertTrue(list.isFinishing());
        ShadowActivity shadow = shadowOf(list);
        // Passes the result code and data ProfileList set on finishing into MainActivity, as the
        // system would.
        shadowOf(main).receiveResult(new Intent(main, ProfileList.class), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static ListView rows(ProfileList list) {
        ListView lv = list.findViewById(R.id.lvProfileList);
        // Without a measure and layout pass the list has no children, and getChildAt would return
        // null.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv;
    }

    private static boolean marked(ProfileList list, int row) {
        return ((RadioButton) rows(list).getChildAt(row).findViewById(R.id.rbList)).isChecked();
    }

    private static void tap(ProfileList list, int row) {
        ListView lv = rows(list);
        // Passes the row index as both the position and the id.
        lv.performItemClick(lv.getChildAt(row), row, row);
    }

    private static void check(ProfileList list, int row) {
        ListView lv = rows(list);
        // A long press starts selection mode and checks the row, or is refused for row 0.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
        idle();
    }

    /** Clicks an icon of the selection-mode bar. */
    private static boolean clickModeItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickModeItem(((ViewGroup) view).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    /** Types the text into the dialog shown under the tag (null: no text) and presses its positive button. */
    private static void confirm(ProfileList list, String tag, String text) {
        // Idling before lets the dialog fragment commit; idling after lets the confirmation take
        // effect.
        idle();
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag);
        if (text != null) ((EditText) dialog.getDialog().findViewById(R.id.txtValue)).setText(text);
        dialog.getDialog().findViewById(R.id.btnPositive).performClick();
        idle();
    }

    private static String profiles(Activity activity) {
        DatabaseHelper db = new DatabaseHelper(activity);
        db.openWritableDatabase();
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.query("ProfileSettings", null, null, null, null, null, "ProfileID")) {
            while (c.moveToNext()) s.append(c.getString(1)).append('/').append(c.getInt(2)).append(' ');
        } finally {
            db.close();
        }
        return s.toString().trim();
    }

    private static void insertProfile(Activity activity, String name, int option) {
        DatabaseHelper db = new DatabaseHelper(activity);
        db.openWritableDatabase();
        Bundle b = new Bundle();
        b.putString("ProfileName", name);
        b.putInt("RejectionOptionID", option);
        db.insertProfile(b);
        db.close();
    }

    @Test
    public void tappingAProfileMakesItActiveAndBackKeepsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Option 2 is Private Numbers, which the active settings must take on once WORK is chosen.
        insertProfile(main, "WORK", 2);
        main.findViewById(R.id.btnSwitch).performClick();
        SettingsStore settings = new SettingsStore(main);

        ProfileList list = openList(main);
        assertTrue(marked(list, 0));
        assertFalse(marked(list, 1));
        tap(list, 1);
        returnTo(main, list);
        assertEquals(2, settings.getProfileId());
        assertEquals("WORK", settings.getDefaultProfileName());
        assertEquals("Private Numbers", settings.getRejectionOption());
        // Choosing a different profile turns the switch off.
        assertFalse(settings.isSwitchOn());
        assertEquals("WORK", ((Button) main.findViewById(R.id.btnProfileSelect)).getText().toString());

        // Back, then Up: the active row is marked and returned, and nothing changes.
        main.findViewById(R.id.btnSwitch).performClick();
        list = openList(main);
        assertTrue(marked(list, 1));
        list.onBackPressed();
        returnTo(main, list);
        list = openList(main);
        shadowOf(list).clickMenuItem(android.R.id.home);
        returnTo(main, list);
        assertEquals(2, settings.getProfileId());
        assertEquals("Private Numbers", settings.getRejectionOption());
        assertTrue(settings.isSwitchOn());
        assertEquals("WORK", ((Button) main.findViewById(R.id.btnProfileSelect)).getText().toString());
    }

    @Test
    public void addRenameAndDeleteProfiles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileList list = openList(main);
        View add = list.findViewById(R.id.fabCreateNewProfile);
        for (String name : new String[]{"home", "a name too long here", "car", "gym"}) {
            add.performClick();
            confirm(list, "addProfileDialog", name);
        }
        // Names are stored in upper case. "a name too long here" is kept to its first 15
        // characters, "A NAME TOO LONG".
        assertEquals("DEFAULT/4 HOME/4 A NAME TOO LONG/4 CAR/4 GYM/4", profiles(list));
        assertEquals(5, rows(list).getChildCount());
        // With five profiles the add button is disabled and drawn at half opacity.
        assertFalse(add.isEnabled());
        assertEquals(0.5f, add.getAlpha(), 0f);

        // Rename the active profile: the mark and the stored name follow.
        tap(list, 1);
        returnTo(main, list);
        list = openList(main);
        check(list, 1);
        assertTrue(clickModeItem(list.getWindow().getDecorView(), R.id.mnu_edit_item));
        confirm(list, "editProfileDialog", "house");
        // The new name is upper-cased, and the active profile's name in SettingsStore follows it.
        assertEquals("DEFAULT/4 HOUSE/4 A NAME TOO LONG/4 CAR/4 GYM/4", profiles(list));
        assertEquals("HOUSE", new SettingsStore(list).getDefaultProfileName());
        assertTrue(marked(list, 1));

        // Delete the active profile and another: the mark goes to row 0.
        check(list, 1);
        // Row 1 is the active HOUSE and row 3 is CAR; both are deleted once the confirmation
        // dialog is accepted.
        check(list, 3);
        assertTrue(clickModeItem(list.getWindow().getDecorView(), R.id.mnu_delete_item));
        confirm(list, "deleteConfirmationDialog", null);
        assertEquals("DEFAULT/4 A NAME TOO LONG/4 GYM/4", profiles(list));
        assertTrue(marked(list, 0));
        // Down to three profiles, the add button is enabled again.
        assertTrue(list.findViewById(R.id.fabCreateNewProfile).isEnabled());
        list.onBackPressed();
        returnTo(main, list);
        // Deleting the active profile makes DEFAULT active, and MainActivity shows that name after
        // the return.
        assertEquals("DEFAULT", ((Button) main.findViewById(R.id.btnProfileSelect)).getText().toString());
    }

    @Test
    public void emptyAndDuplicateNamesAndRowZeroAreRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileList list = openList(main);
        View add = list.findViewById(R.id.fabCreateNewProfile);
        add.performClick();
        // A name of spaces only is refused, which leaves the add dialog open, so the next confirm
        // finds it under the same tag.
        confirm(list, "addProfileDialog", "  ");
        assertEquals("Please enter a profile name.", ShadowToast.getTextOfLatestToast());
        confirm(list, "addProfileDialog", "Default");
        // "Default" counts as a duplicate of DEFAULT, so name matching ignores case and no row is
        // added.
        assertEquals("Profile name entered already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals("DEFAULT/4", profiles(list));

        // Long-pressing row 0 is refused with a toast, and the add button stays visible.
        check(list, 0);
        assertEquals("This profile is not allowed to be edited or deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, add.getVisibility());
    }
}
