/*
 * Robolectric tests for ProfileSettingsSpecificRejectionOption, which shows profile 1's numbers on
 * a contacts tab and an unknown tab, and for ContactsList, the picker it opens. Each test first
 * fills the database or the contacts provider, then calls open() to build the screen with the
 * extras the options list sends. The tests then drive dialogs found by fragment tag, long-clicks
 * on list rows and toolbar menu items. Lists and dialogs change through posted work, so the
 * helpers idle the main looper and lay each list out before reading its rows. For picker counts
 * that one idle does not settle, until keeps checking the condition, sleeping and idling between
 * checks, until a time limit.
 */
package com.dorravan.callrejector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.android.providers.contacts.ContactsStandInProvider;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** The specific-numbers screen with its two tabs, and picking from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class SpecificNumbersTest {

    /**
     * Set by open() and used by every helper, so open() must run before any of them.
     */
    private ProfileSettingsSpecificRejectionOption activity;

    private void open() {
        // The profile is set to 1 to match the ProfileID that addNumber writes and the primaryKey
        // extra.
        new SettingsStore(RuntimeEnvironment.getApplication()).setProfileId(1);
        // As ProfileSettingsRejectionOptions starts it for "Specific Numbers".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileSettingsSpecificRejectionOption.class)
                .putExtra("primaryKey", 1).putExtra("rejectionOption", "Specific Numbers");
        // visible() attaches the window, so views can be laid out and menu items clicked.
        activity = Robolectric.buildActivity(ProfileSettingsSpecificRejectionOption.class, intent).setup().visible().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the dialog shown under the tag and confirms it. */
    private void confirm(String tag, String text) {
        // Idling first makes sure a dialog shown by the click just before has been committed, so
        // findFragmentByTag finds it.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Passing null means the dialog only asks for confirmation (delete, clear, discard) and
        // has no text field to fill.
        if (text != null) {
            ((EditText) dialog.getDialog().findViewById(R.id.txtValue)).setText(text);
        }
        dialog.getDialog().findViewById(R.id.btnPositive).performClick();
        idle();
    }

    private ListView list(int id) {
        idle();
        ListView list = activity.findViewById(id);
        // A ListView has no child rows until it is measured and laid out, so rows() would
        // otherwise see none.
        layout(list);
        return list;
    }

    private String rows(int id) {
        ListView list = list(id);
        StringBuilder s = new StringBuilder();
        // Only rows that were laid out are counted; the 800-pixel layout height is enough for the
        // few rows these tests add.
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.lblContactNumber)).getText()).append(' ');
        }
        // Numbers are joined with spaces and the trailing space is trimmed, so an empty list gives
        // "".
        return s.toString().trim();
    }

    private void longClick(int id, int position) {
        ListView list = list(id);
        // The long-click listener is called directly, with the position also used as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
    }

    private static void addNumber(String name, String number) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.openWritableDatabase();
        Bundle row = new Bundle();
        // Rows are written for profile 1, the profile open() selects.
        row.putInt("ProfileID", 1);
        row.putInt("PhoneID", 7);
        row.putString("Name", name);
        row.putString("Number", number);
        db.insertSpecificNumber(row);
        db.close();
    }

    private static void until(BooleanSupplier done) {
        // The limit is ten seconds of wall-clock time; after that fail() throws and stops the
        // test.
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Sleeping gives background work time to finish; an interrupt is turned into a test
            // failure.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unknownTabAddsEditsDeletesAndSaves() {
        open();
        TabLayout tabLayout = activity.findViewById(R.id.tabLayoutSpecific);
        // The selected tab's text colour differs from colorPrimary.
        assertNotEquals(activity.getColor(R.color.colorPrimary), tabLayout.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
        tabLayout.getTabAt(1).select();
        idle();
        View fab = activity.findViewById(R.id.fabAddUnknown);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        confirm("specAddCD", "5551234");
        fab.performClick();
        confirm("specAddCD", "5559999");
        // Rows are listed in the order they were added.
        assertEquals("5551234 5559999", rows(R.id.lvUnknown));

        // A selection hides the add button and locks the tabs.
        longClick(R.id.lvUnknown, 0);
        assertEquals(View.GONE, fab.getVisibility());
        // The TabLayout's first child holds one view per tab; while a row is selected, tab 0 does
        // not respond to taps.
        ViewGroup tabs = (ViewGroup) ((TabLayout) activity.findViewById(R.id.tabLayoutSpecific)).getChildAt(0);
        assertFalse(tabs.getChildAt(0).isClickable());
        activity.findViewById(R.id.mnu_edit_item).performClick();
        confirm("specEditCD", "5550000");
        assertEquals("5550000 5559999", rows(R.id.lvUnknown));
        // When the edit ends, the selection is cleared, so the add button comes back and the tabs
        // unlock.
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertTrue(tabs.getChildAt(0).isClickable());

        longClick(R.id.lvUnknown, 1);
        activity.findViewById(R.id.mnu_delete_item).performClick();
        confirm("deleteConfirmationDialog", null);
        assertEquals("5550000", rows(R.id.lvUnknown));

        // Saving finishes with RESULT_OK and sends back the same primaryKey and option text, which
        // the options list needs to save Specific Numbers.
        shadowOf(activity).clickMenuItem(R.id.save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("primaryKey", 0));
        assertEquals("Specific Numbers", shadowOf(activity).getResultIntent().getStringExtra("rejectionOption"));
    }

    @Test
    public void addAndEditRefuseEmptyAndDuplicateNumbers() {
        addNumber("ALICE", "5551234");
        // The "(UNKNOWN)" name puts this row on the unknown tab, while ALICE appears on the
        // contacts tab (see the last two checks of this test).
        addNumber("(UNKNOWN)", "5559999");
        open();
        ((TabLayout) activity.findViewById(R.id.tabLayoutSpecific)).getTabAt(1).select();
        activity.findViewById(R.id.fabAddUnknown).performClick();
        // Two spaces count as empty, so the input is checked after trimming.
        confirm("specAddCD", "  ");
        assertEquals("Please enter a phone number.", ShadowToast.getTextOfLatestToast());
        // A contact's number counts too: numbers are unique per profile.
        confirm("specAddCD", "5551234");
        assertEquals("Number entered already exists.", ShadowToast.getTextOfLatestToast());
        DialogFragment add = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("specAddCD");
        // A refused number leaves the dialog open; the negative button closes it without adding
        // anything.
        assertTrue(add.getDialog().isShowing());
        add.getDialog().findViewById(R.id.btnNegative).performClick();
        assertEquals("5559999", rows(R.id.lvUnknown));

        // An edit to a number the profile already has is refused the same way.
        longClick(R.id.lvUnknown, 0);
        activity.findViewById(R.id.mnu_edit_item).performClick();
        confirm("specEditCD", "5551234");
        assertEquals("Number entered already exists.", ShadowToast.getTextOfLatestToast());
        // After the refused edit, both tabs still hold their original numbers.
        assertEquals("5559999", rows(R.id.lvUnknown));
        assertEquals("5551234", rows(R.id.lvContacts));
    }

    @Test
    public void clearEmptiesTheCurrentTabOnlyAndLeavingAsksFirst() {
        addNumber("ALICE", "5551234");
        addNumber("(UNKNOWN)", "5559999");
        open();
        ((TabLayout) activity.findViewById(R.id.tabLayoutSpecific)).getTabAt(1).select();
        shadowOf(activity).clickMenuItem(R.id.clearall);
        confirm("clearConfirmationDialog", null);
        // Clear empties only the selected unknown tab; the contacts tab keeps its row.
        assertEquals("", rows(R.id.lvUnknown));
        assertEquals("5551234", rows(R.id.lvContacts));
        // On an empty tab clear shows a toast instead of a dialog; the idle lets the toast post.
        shadowOf(activity).clickMenuItem(R.id.clearall);
        idle();
        assertEquals("There are no numbers to clear.", ShadowToast.getTextOfLatestToast());

        ((TabLayout) activity.findViewById(R.id.tabLayoutSpecific)).getTabAt(0).select();
        shadowOf(activity).clickMenuItem(R.id.clearall);
        confirm("clearConfirmationDialog", null);
        assertEquals("", rows(R.id.lvContacts));

        activity.onBackPressed();
        // Unsaved changes stop back from finishing right away; the discard dialog must be
        // confirmed first.
        assertFalse(activity.isFinishing());
        confirm("discardConfirmationDialog", null);
        assertTrue(activity.isFinishing());
        // Confirming the discard finishes the screen with RESULT_CANCELED, so the options list
        // keeps its earlier choice.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aFailedQueryShowsItsErrorAndEmptyTabs() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.openWritableDatabase();
        // The table is dropped so the screen's query fails; the SQLite error text appears in a
        // toast and both tabs stay empty.
        db.getWritableDatabase().execSQL("DROP TABLE RejectedSpecificNumbers");
        db.close();
        open();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no such table"));
        assertEquals("", rows(R.id.lvContacts));
        assertEquals("", rows(R.id.lvUnknown));
    }

    @Test
    public void contactsTabPicksNumbersFromThePhonesContacts() {
        // The provider is registered under com.android.contacts, so the app's ContactsContract
        // queries reach it.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts");
        for (String[] c : new String[][]{{"Alice", "111"}, {"Bob", "222"}, {"Carol", "333"}}) {
            ContentValues v = new ContentValues();
            v.put("display_name", c[0]);
            v.put("data1", c[1]);
            v.put("has_phone_number", 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        }
        open();
        activity.findViewById(R.id.fabAddFromContacts).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // mapValues carries the numbers already chosen; on the first visit it is empty.
        assertTrue(((HashMap<?, ?>) pick.getSerializableExtra("mapValues")).isEmpty());
        ContactsList contacts = Robolectric.buildActivity(ContactsList.class, pick).setup().visible().get();
        ListView list = contacts.findViewById(R.id.lvContactsList);
        until(() -> list.getCount() == 3);
        SearchView search = (SearchView) ((Toolbar) contacts.findViewById(R.id.custom_toolbar)).getMenu().findItem(R.id.search).getActionView();
        // "bo" matches Bob's name and "33" matches Carol's number 333, so the search covers both
        // names and numbers.
        search.setQuery("bo", false);
        until(() -> list.getCount() == 1);
        search.setQuery("33", false);
        // Column 1 of the picker's cursor holds the display name.
        until(() -> list.getCount() == 1 && ((Cursor) list.getItemAtPosition(0)).getString(1).equals("Carol"));
        // Carol is ticked while the list is filtered and Bob after the filter is cleared, and both
        // are in the result, so ticks survive a change of filter.
        tick(list, 0);
        search.setQuery("", false);
        until(() -> list.getCount() == 3);
        tick(list, 1);
        contacts.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        // The result carries no data, yet the rows change, so the new numbers come from what the
        // picker saved, not from this intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("222 333", rows(R.id.lvContacts));

        // Saved ones come back ticked; unticking Bob and ticking Alice, then going Up, swaps them.
        activity.findViewById(R.id.fabAddFromContacts).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, ((HashMap<?, ?>) pick.getSerializableExtra("mapValues")).size());
        ContactsList again = Robolectric.buildActivity(ContactsList.class, pick).setup().visible().get();
        ListView list2 = again.findViewById(R.id.lvContactsList);
        until(() -> list2.getCount() == 3);
        // In list order Alice, Bob, Carol, the two saved numbers (222 and 333) come back ticked.
        assertEquals("[false, true, true]", ticks(list2));
        tick(list2, 1);
        tick(list2, 0);
        // Going Up through android.R.id.home also finishes the picker and keeps the ticks.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("111 333", rows(R.id.lvContacts));
    }

    private static void layout(ListView list) {
        // Measuring with 0 (UNSPECIFIED) and then laying out at 480 by 800 pixels creates the
        // visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    private static void tick(ListView list, int position) {
        layout(list);
        // The position is also passed as the row id, as in longClick.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static String ticks(ListView list) {
        layout(list);
        boolean[] ticked = new boolean[list.getChildCount()];
        for (int i = 0; i < ticked.length; i++) {
            ticked[i] = ((CheckBox) list.getChildAt(i).findViewById(R.id.chkContacts)).isChecked();
        }
        return java.util.Arrays.toString(ticked);
    }
}
