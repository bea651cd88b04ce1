/*
 * Exercises the Logs screen through the views it actually renders: rows are written with
 * Logs.saveLogs, the screen is built and made visible, and helpers read the current tab's ListView
 * or count the Logs table. AsyncTasks run inline (set before each test), and every reader idles
 * the main looper first, so loads and adapter updates have finished before assertions. The h1000dp
 * qualifier gives a tall window, so every row is laid out as a list child. The helpers read only
 * child views, so a row scrolled off screen would not be seen.
 */
package com.dorravan.callrejector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Logs screen (tabs, day headers, search, delete, clear all). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LogsTest {

    @Before
    public void runTasksInline() {
        // Runs the screen's AsyncTask loads on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes one log row through the screen's own save path; the number is passed again as a
     * separate argument.
     */
    private static void log(int profileID, String name, String number, String dateTime, int optionID) {
        Bundle b = new Bundle();
        b.putInt("ProfileID", profileID);
        b.putString("Name", name);
        b.putString("Number", number);
        b.putString("LogDateTime", dateTime);
        b.putInt("RejectionOptionID", optionID);
        Logs.saveLogs(RuntimeEnvironment.getApplication(), b, number);
    }

    /**
     * A ViewPager fragment adapter tags each page "android:switcher:<pager id>:<position>", so the
     * selected tab's fragment is found by rebuilding that tag from the current item.
     */
    private static ListView currentList(Logs logs) {
        ViewPager pager = logs.findViewById(R.id.viewpagerlogs);
        return logs.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpagerlogs + ":" + pager.getCurrentItem())
                .getView().findViewById(R.id.lvLogs);
    }

    /** The current tab's rows as shown: "[day]" for a header, else "name number time". */
    private static String rows(Logs logs) {
        // Idling first lets pending loads or reloads reach the adapter before children are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = currentList(logs);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.lblLogHeader);
            // Each row view carries a header label that is visible only on day-header rows.
            // Example: BEN's day gives "[Mar 02, 2024] BEN 222 18:40:00;", and trim drops the
            // final space.
            if (header.getVisibility() == View.VISIBLE)
                sb.append('[').append(header.getText()).append("] ");
            else
                sb.append(((TextView) row.findViewById(R.id.lblLogName)).getText()).append(' ')
                        .append(((TextView) row.findViewById(R.id.lblLogNumber)).getText()).append(' ')
                        .append(((TextView) row.findViewById(R.id.lblLogTime)).getText()).append("; ");
        }
        return sb.toString().trim();
    }

    /**
     * Counts rows for every profile, unlike the screen, which shows one profile's rows.
     */
    private static int count() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.openWritableDatabase();
        try (Cursor c = db.query("Logs", null, null, null, null, null, null)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    /**
     * Calls the long-click listener directly with the child index as the position, which matches
     * the adapter position because the list starts unscrolled.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsOfTwoDaysShowUnderTwoHeadersInTheirTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        log(1, "ANNA", "111", "2024-03-01 09:15:00", 4);
        log(1, "BEN", "222", "2024-03-02 18:40:00", 4);
        // CARL carries option 3 while the others carry option 4, so he appears only on the second
        // tab.
        log(1, "CARL", "333", "2024-03-02 10:00:00", 3);
        main.findViewById(R.id.btnLogs).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The screen is built from the intent MainActivity's Logs button started.
        Logs logs = Robolectric.buildActivity(Logs.class, intent).setup().visible().get();

        TabLayout tabs = logs.findViewById(R.id.tabLayoutLogs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("All Calls", tabs.getTabAt(0).getText().toString());
        // The selected tab's title shows on the coloured strip.
        assertNotEquals(logs.getColor(R.color.colorPrimary), tabs.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
        // The first tab shows option 4 rows only, with days newest first and a header before each
        // day.
        assertEquals("[Mar 02, 2024] BEN 222 18:40:00; [Mar 01, 2024] ANNA 111 09:15:00;", rows(logs));

        tabs.getTabAt(1).select();
        assertEquals("Unknown Numbers", tabs.getTabAt(1).getText().toString());
        // The second tab lists the option 3 row alone.
        assertEquals("[Mar 02, 2024] CARL 333 10:00:00;", rows(logs));
    }

    @Test
    public void searchDeleteCheckedAndClearAll() {
        Robolectric.buildActivity(MainActivity.class).setup();
        log(1, "ANNA", "111", "2024-03-01 09:15:00", 4);
        log(1, "BEN", "222", "2024-03-02 18:40:00", 4);
        log(1, "CARL", "333", "2024-03-02 10:00:00", 4);
        log(1, "DORA", "444", "2024-03-01 08:00:00", 4);
        // EVE belongs to profile 2, so she never appears while profile 1 is active, but she does
        // count in the table.
        log(2, "EVE", "555", "2024-03-02 11:00:00", 4);
        Logs logs = Robolectric.buildActivity(Logs.class).setup().visible().get();
        Menu menu = ((Toolbar) logs.findViewById(R.id.custom_toolbar)).getMenu();
        ViewGroup tabStrip = (ViewGroup) ((TabLayout) logs.findViewById(R.id.tabLayoutLogs)).getChildAt(0);

        // Search: by number, then by name; tabs and clear-all are off until it closes.
        MenuItem search = menu.findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // "22" matches BEN's number 222 only. The later query "dor" finds DORA, showing that name
        // search ignores case. Matches still appear under their day header.
        searchView.setQuery("22", false);
        assertEquals("[Mar 02, 2024] BEN 222 18:40:00;", rows(logs));
        searchView.setQuery("dor", false);
        assertEquals("[Mar 01, 2024] DORA 444 08:00:00;", rows(logs));
        assertFalse(tabStrip.getChildAt(1).isClickable());
        assertFalse(menu.findItem(R.id.clearall).isVisible());
        search.collapseActionView();
        // Collapsing the search restores the full tab, sorted newest first within each day: BEN
        // 18:40 before CARL 10:00.
        assertEquals("[Mar 02, 2024] BEN 222 18:40:00; CARL 333 10:00:00; [Mar 01, 2024] ANNA 111 09:15:00; DORA 444 08:00:00;", rows(logs));
        assertTrue(tabStrip.getChildAt(1).isClickable());
        assertTrue(menu.findItem(R.id.clearall).isVisible());

        // Delete: a header can't be checked; the checked rows BEN and ANNA go.
        ListView list = currentList(logs);
        // In this list, position 0 is the Mar 02 header, 1 is BEN and 4 is ANNA. The header press
        // selects nothing, so the title reads 2 selected.
        longPress(list, 0);
        longPress(list, 1);
        longPress(list, 4);
        View decor = logs.getWindow().getDecorView();
        assertEquals("2 selected", ((ActionBarContextView) decor.findViewById(R.id.action_mode_bar)).getTitle().toString());
        decor.findViewById(R.id.mnu_delete_item).performClick();
        assertEquals("[Mar 02, 2024] CARL 333 10:00:00; [Mar 01, 2024] DORA 444 08:00:00;", rows(logs));
        // Five rows minus BEN and ANNA leaves three: CARL, DORA and EVE.
        assertEquals(3, count());

        // Clear all, confirmed: every log of profile 1 goes, profile 2 keeps its own.
        menu.performIdentifierAction(R.id.clearall, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) logs.getSupportFragmentManager().findFragmentByTag("clearConfirmationDialog"))
                .getDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals("", rows(logs));
        // Only EVE's profile 2 row survives clear all.
        assertEquals(1, count());

        // A call logged while the screen is in front shows after refreshFragments.
        log(1, "FRED", "666", "2024-03-03 07:30:00", 4);
        // A row saved directly does not appear until refreshFragments reloads the tabs.
        logs.refreshFragments();
        assertEquals("[Mar 03, 2024] FRED 666 07:30:00;", rows(logs));
    }
}
