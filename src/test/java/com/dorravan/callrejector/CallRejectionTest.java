/*
 * Feeds calls into the app's screening service and its phone-state broadcast receiver, then reads
 * back the Logs table and posted notifications. Before each test, MainActivity seeds the default
 * profile, the rejection switch is turned on, and contact Ann is inserted into a contacts provider
 * registered under the contacts authority. `screen` reduces the service's response to rejected,
 * allowed or no response. The broadcast path is checked under TelecomManager shadows that either
 * count endCall or refuse it. `logs` flattens the table into one string, so a test compares every
 * row in a single assertion.
 */
package com.dorravan.callrejector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.android.providers.contacts.ContactsStandInProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Rejecting incoming calls by the stored option, logging and notifying them. */
@RunWith(RobolectricTestRunner.class)
public class CallRejectionTest {

    // Counts the TelecomManager.endCall the receiver makes on API 28+.
    @Implements(TelecomManager.class)
    public static class CountingTelecomManager extends ShadowTelecomManager {
        /**
         * Incremented by each endCall; the receiver test reads it to see whether a ringing call
         * was ended.
         */
        int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    // A phone where the app may not end calls (ANSWER_PHONE_CALLS denied).
    @Implements(TelecomManager.class)
    public static class DeniedTelecomManager extends ShadowTelecomManager {
        @Implementation
        @Override
        public boolean endCall() {
            // The exception's message is what the receiver test expects to see in a toast.
            throw new SecurityException("Permission denied");
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = new SettingsStore(app);

    @Before
    public void seedAndSwitchOn() {
        // Contact inserts and lookups through the Phone content URI go to this provider, so the
        // caller-name lookup can find Ann.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts");
        // The first launch seeds profile 1 with option 4 (All Calls), so every logged row below
        // carries ProfileID 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        settings.setSwitchOn(true);
        // "data1" holds the phone number of a Phone row; a caller whose number matches it is
        // logged with the name Ann instead of (UNKNOWN).
        ContentValues ann = new ContentValues();
        ann.put("display_name", "Ann");
        ann.put("data1", "+15551234567");
        ann.put("has_phone_number", 1);
        app.getContentResolver().insert(Phone.CONTENT_URI, ann);
    }

    /** Whether the screener rejected the call; null when it sent no response. A null number is a withheld caller. */
    private Boolean screen(String number, int direction) {
        // A fresh service for every call means the last recorded response belongs to this call
        // only.
        CallScreener screener = Robolectric.setupService(CallScreener.class);
        screener.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(direction)
                .setHandle(number == null ? null : Uri.parse("tel:" + number)).build());
        // Returns true when the response both disallows and rejects the call, and false when it
        // lets the call through. Callers that pass the result to assertFalse also prove a response
        // was sent, because unboxing a null result throws.
        return shadowOf(screener).getLastRespondToCallInput()
                .map(r -> r.getCallResponse().getDisallowCall() && r.getCallResponse().getRejectCall())
                .orElse(null);
    }

    private Boolean rejected(String number) {
        return screen(number, Call.Details.DIRECTION_INCOMING);
    }

    /**
     * Adds a number to profile 1's specific-number list exactly as written; matching against
     * callers happens in the screening code.
     */
    private void addNumber(String number) {
        Bundle row = new Bundle();
        row.putInt("ProfileID", 1);
        row.putString("Number", number);
        DatabaseHelper db = new DatabaseHelper(app);
        db.openWritableDatabase();
        db.insertSpecificNumber(row);
        db.close();
    }

    /**
     * Builds the legacy phone-state broadcast for a ringing call, which is the input the broadcast
     * receiver acts on.
     */
    private Intent ringing(String number) {
        Intent ringing = new Intent("android.intent.action.PHONE_STATE");
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        return ringing;
    }

    /**
     * Rows come ordered by LogID as "profile|name|number|dateOK|option;". dateOK is true when
     * LogDateTime has the yyyy-MM-dd HH:mm:ss shape, which keeps the string independent of the
     * clock. A null Number is appended as the text "null".
     */
    private String logs() {
        StringBuilder rows = new StringBuilder();
        DatabaseHelper db = new DatabaseHelper(app);
        db.openWritableDatabase();
        try (Cursor c = db.query("Logs", null, null, null, null, null, "LogID")) {
            while (c.moveToNext()) {
                rows.append(c.getInt(c.getColumnIndex("ProfileID"))).append('|')
                        .append(c.getString(c.getColumnIndex("Name"))).append('|')
                        .append(c.getString(c.getColumnIndex("Number"))).append('|')
                        .append(c.getString(c.getColumnIndex("LogDateTime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")).append('|')
                        .append(c.getInt(c.getColumnIndex("RejectionOptionID"))).append(';');
            }
        } finally {
            // Closed in finally so the helper releases the database even when a column lookup
            // throws.
            db.close();
        }
        return rows.toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String lastNotificationText() {
        List<Notification> all = notifications();
        // Text of the most recently posted notification; it throws if nothing was posted.
        return all.get(all.size() - 1).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void screenerRejectsLogsAndNotifiesOnAllCalls() {
        // The seeded option is All Calls, so any incoming number is rejected, and a number that
        // matches no contact is logged as (UNKNOWN) with option 4.
        assertTrue(rejected("+15550001111"));

        assertEquals("1|(UNKNOWN)|+15550001111|true|4;", logs());
        assertEquals(1, notifications().size());
        assertEquals("RejectedCalls", notifications().get(0).getChannelId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist on the manager as well as be named on the notification.
        assertEquals("RejectedCalls", manager.getNotificationChannel("RejectedCalls").getId());
        assertEquals("A call from +15550001111 was rejected.", lastNotificationText());
    }

    @Test
    public void whileLogsIsInFrontTheScreenerReloadsItInsteadOfNotifying() {
        // The Logs screen loads through AsyncTask; running tasks inline and idling the looper lets
        // its list fill before the count is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Logs logs = Robolectric.buildActivity(Logs.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = logs.findViewById(R.id.lvLogs);
        assertEquals(0, list.getAdapter().getCount());

        assertTrue(rejected("+15550001111"));
        shadowOf(Looper.getMainLooper()).idle();

        // The reloaded tab holds the call just rejected: its day header and its row.
        assertEquals(2, list.getAdapter().getCount());
        // While Logs is in front, the screener reloads that screen instead of posting a
        // notification, yet it still writes the log row.
        assertTrue(notifications().isEmpty());
        assertEquals("1|(UNKNOWN)|+15550001111|true|4;", logs());
    }

    @Test
    @Config(shadows = CountingTelecomManager.class)
    public void receiverEndsAndLogsARingingCall() {
        // On API 28+ the call is ended through TelecomManager, which needs no hidden ITelephony.
        Intent ringing = ringing("+15551234567");
        // Returns the CountingTelecomManager instance installed by @Config, whose counter the
        // assertions read.
        CountingTelecomManager telecom = Shadow.extract(app.getSystemService(Context.TELECOM_SERVICE));
        // Specific Numbers with an empty list lets the call ring, unlogged.
        settings.setRejectionOption("Specific Numbers");
        app.sendBroadcast(ringing);
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, telecom.ended);
        assertEquals("", logs());

        settings.setRejectionOption("All Calls");
        app.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, telecom.ended);
        // The ringing number matches Ann, so her name is logged and shown in the notification.
        assertEquals("1|Ann|+15551234567|true|4;", logs());
        assertEquals("A call from Ann was rejected.", lastNotificationText());
    }

    @Test
    public void optionsDecideWhichCallsAreRejected() {
        // Specific Numbers: an empty list lets every call through unlogged; a libphonenumber match
        // rejects, and the name of the contact is logged.
        settings.setRejectionOption("Specific Numbers");
        // An empty list still yields an allowing response (false, not null), and no row is logged.
        assertFalse(rejected("+15559998888"));
        assertEquals("", logs());
        addNumber("+1 555-123-4567");
        // A stored number only rejects a caller it matches; a different number still goes through.
        assertFalse(rejected("+15559998888"));
        assertEquals("", logs());
        // The stored form "+1 555-123-4567" matches the caller's "+15551234567", so formatting
        // differences do not prevent a match.
        assertTrue(rejected("+15551234567"));
        assertEquals("1|Ann|+15551234567|true|1;", logs());
        assertEquals("A call from Ann was rejected.", lastNotificationText());

        // Unknown Numbers: a contact goes through, a stranger is rejected.
        settings.setRejectionOption("Unknown Numbers");
        assertFalse(rejected("+15551234567"));
        assertTrue(rejected("+15550001111"));
        // endsWith is used because earlier rows stay in the table; option 3 marks an Unknown
        // Numbers rejection.
        assertTrue(logs().endsWith(";1|(UNKNOWN)|+15550001111|true|3;"));

        // Private Numbers: the short negative numbers only.
        settings.setRejectionOption("Private Numbers");
        assertFalse(rejected("+15550001111"));
        // Only "-1" is rejected under this option; an ordinary number and the short positive "12"
        // are allowed.
        assertFalse(rejected("12"));
        assertTrue(rejected("-1"));
        assertTrue(logs().endsWith(";1|(UNKNOWN)|-1|true|2;"));

        // Outgoing calls, and every call while the switch is off, are allowed at once.
        settings.setRejectionOption("All Calls");
        // An outgoing call is allowed even under All Calls.
        assertFalse(screen("+15550001111", Call.Details.DIRECTION_OUTGOING));
        settings.setSwitchOn(false);
        assertFalse(rejected("+15550001111"));
        // Only the rejections at the Specific, Unknown and Private steps were logged, so the table
        // holds three rows.
        assertEquals(3, logs().split(";").length);
    }

    @Test
    @Config(shadows = DeniedTelecomManager.class)
    public void receiverLogsNothingWhenTheCallCannotBeEnded() {
        settings.setRejectionOption("All Calls");
        app.sendBroadcast(ringing("+15550001111"));
        shadowOf(Looper.getMainLooper()).idle();
        // A failed end reports the exception's message in a toast, and neither a row nor a
        // notification is written.
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals("", logs());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void screenerRejectsWithheldCallersAndSurvivesAFailedQuery() {
        // A withheld caller's details carry no handle: Private Numbers rejects the call.
        settings.setRejectionOption("Private Numbers");
        assertTrue(rejected(null));
        // The stored Number is null, which logs() prints as "null"; option 2 marks a Private
        // Numbers rejection.
        assertEquals("1|(UNKNOWN)|null|true|2;", logs());
        // Specific Numbers has no number to match, so the call goes through unlogged.
        settings.setRejectionOption("Specific Numbers");
        addNumber("+15551234567");
        // With no handle there is nothing to match against the list, so even a non-empty list lets
        // the call through.
        assertFalse(rejected(null));

        // When the stored numbers can't be read, the call goes through unlogged.
        DatabaseHelper db = new DatabaseHelper(app);
        db.openWritableDatabase();
        // Dropping the table makes reading the stored numbers fail for the next call.
        db.getWritableDatabase().execSQL("DROP TABLE RejectedSpecificNumbers");
        db.close();
        assertFalse(rejected("+15551234567"));
        // The failed read lets the call through and logs nothing, so the table still holds only
        // the withheld caller's row.
        assertEquals("1|(UNKNOWN)|null|true|2;", logs());
    }
}
