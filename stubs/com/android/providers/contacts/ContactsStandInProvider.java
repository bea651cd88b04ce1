// Stand-in for the phone's contacts provider (authority com.android.contacts), a device part that
// is not rebuilt here. It keeps phone rows {_id, display_name, data1 (the number),
// has_phone_number} in an in-memory SQLite table, filled by insert on Phone.CONTENT_URI, and answers
// the two queries the app makes: Phone.CONTENT_URI with projection, selection, arguments and order,
// and PhoneLookup.CONTENT_FILTER_URI/<number>, whose rows match the number by
// PhoneNumberUtils.compare. Tests register it with Robolectric.setupContentProvider.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

public class ContactsStandInProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
                + "data1 TEXT, has_phone_number INTEGER DEFAULT 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String number = uri.getLastPathSegment();
        MatrixCursor result = new MatrixCursor(projection);
        try (Cursor phones = db.query("phones", new String[]{"_id", "display_name", "data1"}, null, null, null, null, "_id")) {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, phones.getString(2))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case PhoneLookup._ID:
                            row[i] = phones.getLong(0);
                            break;
                        case PhoneLookup.DISPLAY_NAME:
                            row[i] = phones.getString(1);
                            break;
                        case PhoneLookup.NUMBER:
                            row[i] = phones.getString(2);
                            break;
                    }
                }
                result.addRow(row);
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("phones", null, values));
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
