/*
 * Screens calls through the platform call-screening service, applying the same rejection options
 * as the phone-state receiver. Instead of ending a ringing call, it answers with a CallResponse.
 * For an incoming call while rejection is on, the number is taken from the call handle, and the
 * contact name and option id are looked up. The selected option then decides between a reject
 * response and letting the call through. A call that is not let through is logged and then either
 * refreshes the foreground Logs screen or posts a notification. A call that is let through gets an
 * empty, allowing response at the end.
 */
package com.dorravan.callrejector;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CallScreener extends CallScreeningService {

    private final String logTag = CallScreener.class.getName();
    /**
     * Stored on the instance because getRejectedNumbers binds it as the ProfileID argument, so it
     * must be set before case 0 runs.
     */
    int profileId;

    /**
     * Both the disallow and reject flags are set, while the skip flags stay false, so the system
     * still shows the notification and keeps the call-log entry.
     */
    private CallResponse buildRejectResponse() {
        CallResponse.Builder builder = new CallResponse.Builder();
        builder.setDisallowCall(true);
        builder.setRejectCall(true);
        builder.setSkipNotification(false);
        builder.setSkipCallLog(false);

        return builder.build();
    }

    @Override
    public void onScreenCall(Call.Details callDetails){
        SettingsStore settingsStore = new SettingsStore(this);
        // Outgoing calls, and any call while rejection is disabled, are allowed at once, so the
        // system does not wait for the screening timeout.
        if(callDetails.getCallDirection() != Call.Details.DIRECTION_INCOMING ||
                !settingsStore.isSwitchOn()) {
            // A response built with no flags set allows the call.
            respondToCall(callDetails, new CallResponse.Builder().build());
            return;
        }

        profileId = settingsStore.getProfileId();
        // The handle's scheme-specific part, for example "+15551234" from "tel:+15551234". A
        // withheld or restricted caller has no handle, and so no number.
        Uri handle = callDetails.getHandle();
        String phoneNumber = handle != null ? handle.getSchemeSpecificPart() : null;
        // Looked up for every screened incoming call, including one with a null number.
        // "(UNKNOWN)" comes back when no contact matches.
        String contactName = getContactName(this, phoneNumber);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String timeStamp = dateFormat.format(new Date());
        String selectedRejectionOption = settingsStore.getRejectionOption();
        // Resolved as in the receiver: it stays 0 unless an option's text equals the selected one.
        int logRejectionOptionID = 0;
        CallLogReader callLogReader = new CallLogReader(this);
        Map<Integer, String> rejectionOptions = callLogReader.getRejectionOptions("ASC");
        for (Map.Entry<Integer, String> entry : rejectionOptions.entrySet()) {
            if (selectedRejectionOption.equals(String.valueOf(entry.getValue()))) {
                logRejectionOptionID = entry.getKey();
                break;
            }
        }
        // True only when the chosen option allows the call. Such a call then gets the empty
        // response at the end instead of being logged.
        boolean letThrough = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            int rejectionOption;
            // Unrecognised option text maps to -1, which matches no case and leaves letThrough
            // false, so the call reaches the logging branch.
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
            switch (rejectionOption) {
                // A call with no number (a withheld caller), or a numeric string shorter than 3
                // characters that parses negative, such as "-1", is rejected. Anything else is let
                // through and not logged.
                case 1:
                    if (phoneNumber != null) {
                        if (isNumeric(phoneNumber)) {
                            if (phoneNumber.length() < 3) {
                                // short negative numbers are treated as private callers
                                int num = Integer.parseInt(phoneNumber);
                                if (num < 0) {
                                    CallResponse response = buildRejectResponse();
                                    respondToCall(callDetails, response);
                                } else
                                    letThrough = true;
                            }
                            else
                                letThrough = true;
                        } else {
                            letThrough=true;
                        }
                    } else {
                        CallResponse response = buildRejectResponse();
                        respondToCall(callDetails, response);
                    }
                    break;

                case 2:
                    // A number with no matching contact is rejected, and a known contact is let
                    // through.
                    if (!isContact(this, phoneNumber)) {
                        CallResponse response = buildRejectResponse();
                        respondToCall(callDetails, response);
                    } else {
                        letThrough=true;
                    }
                    break;

                case 3:
                    // Every incoming call is rejected, including one whose handle carries no
                    // number.
                    CallResponse response = buildRejectResponse();
                    respondToCall(callDetails, response);
                    break;

                // The first stored number that matches by libphonenumber or by substring either
                // way rejects the call. An empty list, a call with no number, or a miss on the
                // last entry lets it through.
                case 0:
                    ArrayList<String> rejectedNumbersList = getRejectedNumbers(this);
                    letThrough = rejectedNumbersList.isEmpty() || phoneNumber == null;
                    if (phoneNumber != null) {
                        // j caches the size, and only a miss on index j - 1 sets letThrough. For
                        // example, with the list ["777", "555"] and caller "5551234", "555" is
                        // contained in the caller at i=1, so the call is rejected.
                        for (int i = 0,j = rejectedNumbersList.size(); i < j; i++) {
                            String blockedNumber = rejectedNumbersList.get(i);
                            try {
                                PhoneNumberUtil.MatchType match =
                                        phoneUtil.isNumberMatch(phoneNumber, blockedNumber);
                                if (match == PhoneNumberUtil.MatchType.NSN_MATCH ||
                                        match == PhoneNumberUtil.MatchType.EXACT_MATCH ||
                                        phoneNumber.contains(blockedNumber) ||
                                        blockedNumber.contains(phoneNumber)) {
                                    // response is the variable declared under case 3. It is reused
                                    // here because all cases share the switch block's scope.
                                    response = buildRejectResponse();
                                    respondToCall(callDetails, response);
                                    break;
                                } else if(i == j - 1) {
                                    letThrough=true;
                                }
                            } catch (NoSuchMethodError e) {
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
        // Calls that were let through are allowed, and neither logged nor notified.
        if(!letThrough) {
            Bundle logBundle = new Bundle();
            logBundle.putInt("ProfileID",profileId);
            logBundle.putString("Name",contactName);
            logBundle.putString("Number",phoneNumber);
            logBundle.putString("LogDateTime",timeStamp);
            logBundle.putInt("RejectionOptionID",logRejectionOptionID);
            Logs.saveLogs(this, logBundle, logTag);
            AdsHelper adsHelper = new AdsHelper(this);
            // In the foreground, the current activity is cast to Logs and refreshed. Otherwise the
            // notification shows the number when the name is "(UNKNOWN)", or the contact name
            // otherwise.
            if (settingsStore.isAppInForeground()) {
                ApplicationHandler applicationHandler =
                        (ApplicationHandler) getApplicationContext();
                Logs logs = (Logs) applicationHandler.getCurrentActivity();
                logs.refreshFragments();
            } else {
                if (contactName.equals("(UNKNOWN)")) {
                    adsHelper.showNotification(phoneNumber);
                } else {
                    adsHelper.showNotification(contactName);
                }
            }
        } else
            respondToCall(callDetails, new CallResponse.Builder().build());
    }

    /**
     * Same rules as the receiver: empty when no numbers exist or after an SQLException, and
     * resources closed on every path.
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
            cursor = dbHelper.query(table, columns, selection, selectionArgs, null, null, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    columnValue = cursor.getString(cursor.getColumnIndex(columnName));
                    blockedNumbersList.add(columnValue);
                }
            }
        } catch (SQLException e) {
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

    public boolean isContact(Context context, String phoneNumber) {

        boolean contactStatus = false;
        // Uri.encode turns the number into one path segment of the filter URI. For example, "+1
        // 555" becomes "%2B1%20555".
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
     * Accepts an optional leading minus and then one or more ASCII digits. For example, "-1"
     * passes but "-" and "+1" fail. Only strings shorter than 3 characters are parsed afterwards.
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
     * Returns the display name from the last matching row, or "(UNKNOWN)" when no row matches or
     * the cursor is null.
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
