/*
 * Listens for phone-state broadcasts and, while call rejection is switched on, ends ringing calls
 * that the stored rejection option selects. From API 28 it ends a call through TelecomManager;
 * below that it uses the hidden ITelephony endCall, reached by reflection. A call that is not let
 * through is saved to the log with its profile, contact name, number, time and option id. It then
 * either refreshes the foreground Logs screen or posts a notification. The profileId field is set
 * in onReceive before getRejectedNumbers reads it, so that order must be kept.
 */
package com.dorravan.callrejector;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class BroadcastReceiverIncomingCall extends BroadcastReceiver {

    private final String logTag = BroadcastReceiverIncomingCall.class.getName();
    /**
     * Set from SettingsStore on each broadcast that passes the switch check, and bound by
     * getRejectedNumbers as the ProfileID query argument. It keeps the int default 0 until that
     * first assignment.
     */
    int profileId;

    /**
     * Returns true only after asking TelecomManager to end the current call, which happens on API
     * 28 and above. A false result tells the caller to fall back to the reflected ITelephony
     * endCall instead.
     */
    private boolean endCallIfSupported(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            telecom.endCall();
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action falls through, and the broadcast does nothing.
        if(Objects.equals(intent.getAction(), "android.intent.action.PHONE_STATE")) {
            SettingsStore settingsStore = new SettingsStore(context);
            // With the switch off nothing is read, looked up or logged for this broadcast.
            if(settingsStore.isSwitchOn()) {

                profileId = settingsStore.getProfileId();
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Bundle extras = intent.getExtras();
                Bundle logBundle = new Bundle();
                String state = null;
                if(extras != null) {
                    // state stays null when the intent has no extras, and a null state skips all
                    // the handling further down.
                    state = extras.getString(TelephonyManager.EXTRA_STATE);
                }
                String phoneNumber = null;
                String contactName;
                if(extras != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On API 28 and above, a broadcast without the number extra returns at
                        // once, so only a broadcast that carries the number is acted on.
                        if(!intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) return;
                    }
                    phoneNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                }
                // Runs before the state is checked, so every broadcast that reaches here does a
                // contacts lookup. "(UNKNOWN)" comes back when no contact matches.
                contactName = getContactName(context, phoneNumber);
                // Formatted with Locale.US, so the digits and separators stay the same whatever
                // the device locale is.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String timeStamp = dateFormat.format(new Date());
                String selectedRejectionOption = settingsStore.getRejectionOption();
                // Stays 0 unless an entry's text equals the selected option. For example, if the
                // map held 3 -> "All Calls" and that option were selected, the id would be 3. The
                // first matching key in iteration order wins.
                int logRejectionOptionID = 0;
                CallLogReader callLogReader = new CallLogReader(context);
                Map<Integer, String> rejectionOptions = callLogReader.getRejectionOptions("ASC");
                for (Map.Entry<Integer, String> entry : rejectionOptions.entrySet()) {
                    if (selectedRejectionOption.equals(String.valueOf(entry.getValue()))) {
                        logRejectionOptionID = entry.getKey();
                        break;
                    }
                }
                // True means the call is allowed and will be neither logged nor notified. Any
                // exception in the outer try also sets it true.
                boolean letThrough = false;
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                if(state != null) {
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    ITelephony iTelephony = null;
                    Method getITelephonyMethod = null;
                    Method endCallMethod;
                    // Any reflection or invocation failure lands in the outer catch, which shows
                    // the message. The call was not ended, so it is not logged.
                    try {
                        // Reach the hidden ITelephony.endCall() through reflection, below API 28
                        // only: from API 28 TelecomManager ends the call.
                        Class telephonyClass = null;
                        if(telephonyManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            // Loads the runtime class of the TelephonyManager instance by name, so
                            // getDeclaredMethod searches that class's own declared methods.
                            telephonyClass = Class.forName(telephonyManager.getClass().getName());
                        }
                        if(telephonyClass != null) {
                            getITelephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");
                        }
                        if(getITelephonyMethod != null) {
                            getITelephonyMethod.setAccessible(true);
                        }
                        // Every branch below calls endCallIfSupported only when the call can be
                        // ended: on API 28+, or below it with both reflected handles non-null.
                        if(getITelephonyMethod != null) {
                            // The returned ITelephony object's runtime class is then loaded by
                            // name, so that endCall can be found among its declared methods and
                            // made accessible.
                            iTelephony = (ITelephony) getITelephonyMethod.invoke(telephonyManager);
                            Class iTelephonyClass = Class.forName(iTelephony.getClass().getName());
                            endCallMethod = iTelephonyClass.getDeclaredMethod("endCall");
                            endCallMethod.setAccessible(true);
                        }
                        else {
                            endCallMethod = null;
                        }
                        // When this is false, the matching cases below skip ending the call but
                        // leave letThrough false, so the call is still logged.
                        boolean canEndCall = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ||
                                (iTelephony != null && endCallMethod != null);
                        try {
                            int rejectionOption;
                            // Turns the stored option text into a code. Unrecognised text gives
                            // -1, which matches no case, so nothing is rejected and letThrough stays
                            // false.
                            switch(selectedRejectionOption) {
                                case "Private Numbers":
                                    rejectionOption = 1;
                                    break;

                                case "Unknown Numbers":
                                    rejectionOption = 2;
                                    break;

                                case "Specific Numbers":
                                    rejectionOption = 0;
                                    break;

                                case "All Calls":
                                    rejectionOption = 3;
                                    break;

                                default:
                                    rejectionOption = -1;
                                    break;
                            }
                            // A call that is let through must not be logged or notified.
                            switch (rejectionOption) {
                                // Only a numeric string shorter than 3 characters that parses
                                // negative is ended, such as "-1" or "-2". A null, non-numeric,
                                // longer or non-negative number is let through.
                                case 1:
                                    if (phoneNumber != null) {
                                        if (isNumeric(phoneNumber)) {
                                            if (phoneNumber.length() < 3) {
                                                // short negative numbers are treated as private callers
                                                int num = Integer.parseInt(phoneNumber);
                                                if (num < 0) {
                                                    if (canEndCall) {
                                                        // On API 28 and above endCallIfSupported ends the
                                                        // call and returns true. Below that it returns
                                                        // false, and the reflected endCall is invoked;
                                                        // canEndCall guarantees both reflected handles are
                                                        // non-null there. The same pattern repeats in each
                                                        // case below.
                                                        if(!endCallIfSupported(context))
                                                            endCallMethod.invoke(iTelephony);
                                                    }
                                                } else
                                                    letThrough = true;
                                            }
                                            else
                                                letThrough = true;
                                        } else {
                                            letThrough=true;
                                        }
                                    } else {
                                        letThrough=true;
                                    }
                                    break;

                                case 2:
                                    // isContact runs a PhoneLookup query on the caller's number. A
                                    // number with no matching contact is ended, while a known
                                    // contact is let through.
                                    if (!isContact(context, phoneNumber)) {
                                        if (canEndCall) {
                                            if(!endCallIfSupported(context))
                                                endCallMethod.invoke(iTelephony);
                                        }
                                    } else {
                                        letThrough=true;
                                    }
                                    break;

                                // Every ringing call is ended, whatever its number, as long as
                                // it can be ended.
                                case 3:
                                    if (canEndCall) {
                                        if(!endCallIfSupported(context))
                                            endCallMethod.invoke(iTelephony);
                                    }
                                    break;

                                // Each stored number is compared with the caller by libphonenumber
                                // match or by substring in either direction. For example, stored
                                // "555" matches the caller "+15551234". The first hit ends the
                                // call and stops the loop. An empty list, or a call without a
                                // number, is let through.
                                case 0:
                                    ArrayList<String> rejectedNumbersList = getRejectedNumbers(context);
                                    letThrough = rejectedNumbersList.isEmpty() || phoneNumber == null;
                                    if (phoneNumber != null) {
                                        // j caches the list size. For example, with the list
                                        // ["777", "555"] and caller "+15551234", i=0 misses and
                                        // i=1 matches, so the call is ended and logged. With
                                        // caller "+19990000", i=1 is the last index and misses, so
                                        // letThrough becomes true.
                                        for (int i = 0,j = rejectedNumbersList.size(); i < j; i++) {
                                            String blockedNumber = rejectedNumbersList.get(i);
                                            try {
                                                PhoneNumberUtil.MatchType match =
                                                        phoneUtil.isNumberMatch(phoneNumber, blockedNumber);
                                                if (match == PhoneNumberUtil.MatchType.NSN_MATCH ||
                                                        match == PhoneNumberUtil.MatchType.EXACT_MATCH ||
                                                        phoneNumber.contains(blockedNumber) ||
                                                        blockedNumber.contains(phoneNumber)) {
                                                    if (canEndCall) {
                                                        if(!endCallIfSupported(context))
                                                            endCallMethod.invoke(iTelephony);
                                                    }
                                                    break;
                                                } else if(i == j - 1) {
                                                    letThrough=true;
                                                }
                                            } catch (NoSuchMethodError e) {
                                                break;
                                            } catch (Exception e) {
                                                // Any other exception shows its message and stops
                                                // the loop. The call was not ended, so it is not
                                                // logged.
                                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                                letThrough = true;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        catch(NoSuchMethodError e) {
                            // the call is still logged
                        }
                    }
                    catch(Exception e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        letThrough = true;
                    }
                    if(!letThrough) {
                        // The keys name the log's fields. The bundle is passed to Logs.saveLogs
                        // with this class's name as the tag.
                        logBundle.putInt("ProfileID",profileId);
                        logBundle.putString("Name",contactName);
                        logBundle.putString("Number",phoneNumber);
                        logBundle.putString("LogDateTime",timeStamp);
                        logBundle.putInt("RejectionOptionID",logRejectionOptionID);
                        Logs.saveLogs(context, logBundle, logTag);
                        AdsHelper adsHelper = new AdsHelper(context);
                        // In the foreground, the current activity is cast to Logs and its
                        // fragments are refreshed. Otherwise a notification is posted that shows
                        // the number when no contact was found, or the contact name when one was.
                        if (settingsStore.isAppInForeground()) {
                            ApplicationHandler applicationHandler =
                                    (ApplicationHandler) context.getApplicationContext();
                            Logs logs = (Logs) applicationHandler.getCurrentActivity();
                            logs.refreshFragments();
                        } else {
                            if (contactName.equals("(UNKNOWN)")) {
                                adsHelper.showNotification(phoneNumber);
                            } else {
                                adsHelper.showNotification(contactName);
                            }
                        }
                    }
                }
                }
            }
        }
    }

    /**
     * Returns the numbers stored for the current profileId. The list is empty when there are none,
     * and after an SQLException, whose message is shown. The cursor and the helper are closed
     * on every path.
     */
    ArrayList<String> getRejectedNumbers(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ArrayList<String> blockedNumbersList = new ArrayList<>();
        Cursor cursor = null;
        String columnValue;
        try {
            dbHelper.openWritableDatabase();
            String table = "RejectedSpecificNumbers";
            String columnName = "Number";
            String[] columns = {columnName};
            String selection = "ProfileID = ? ";
            String[] selectionArgs = {String.valueOf(profileId)};
            // Returns one row per stored number for the profile. The ProfileID is bound through
            // selectionArgs rather than written into the selection text.
            cursor = dbHelper.query(table, columns, selection, selectionArgs, null, null, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    columnValue = cursor.getString(cursor.getColumnIndex(columnName));
                    blockedNumbersList.add(columnValue);
                }
            }
        } catch (SQLException e) {
            // The list built so far is discarded, and an empty one is returned, even if some rows
            // were already read.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            return new ArrayList<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return blockedNumbersList;
    }

    /**
     * Returns true when the PhoneLookup filter finds at least one row for the number. It returns
     * false when none is found or the query gives a null cursor. The finally block closes the
     * cursor on the early return too.
     */
    public boolean isContact(Context context, String phoneNumber) {

        boolean contactStatus = false;
        // Uri.encode escapes the number into a single path segment. For example, "+1 555" becomes
        // "%2B1%20555".
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] columns = new String[]
                {
                        PhoneLookup._ID,
                        PhoneLookup.NUMBER,
                        PhoneLookup.DISPLAY_NAME
                };

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, columns, null, null, null);
        try {
            if (cursor != null) {
                contactStatus = cursor.moveToFirst();
                return contactStatus;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactStatus;
    }

    /**
     * Accepts an optional leading minus followed by at least one ASCII digit. For example, "42"
     * and "-12" pass, while "", "-", "+1" and "1 2" fail. It checks format only, so callers here
     * parse the string only when it is shorter than 3 characters.
     */
    boolean isNumeric(String str){
        if (str == null) {
            return false;
        }
        int sz = str.length();
        if(sz == 0) return false;
        int i=0;
        if(str.charAt(i) == '-') {
            if (sz == 1) {
                return false;
            }
            i=1;
        }
        for (int j=i; j<sz; j++) {
            char ch = str.charAt(j);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the display name from the last row the PhoneLookup query yields, or "(UNKNOWN)" when
     * there are no rows or the cursor is null. onReceive compares against that exact text to
     * choose what the notification shows.
     */
    String getContactName(Context context, String phoneNumber) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
        String contactName = "(UNKNOWN)";
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    contactName = cursor.getString(cursor
                            .getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }
        return contactName;
    }
}
