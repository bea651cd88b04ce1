package com.dorravan.callrejector;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the rejection options, which are also the log types: one Logs tab per option.
 */
class CallLogReader {
    private final Context context;

    CallLogReader(Context context) {
        this.context = context;
    }

    /**
     * Maps each RejectionOptionID to its text, ordered by id: "DESC" gives the newest id first,
     * anything else ascending. The map is empty when the table is, or after an SQLException.
     */
    Map<Integer, String> getRejectionOptions(String order) {
        Map<Integer, String> options = new LinkedHashMap<>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Cursor cursor = null;
        try {
            dbHelper.openWritableDatabase();
            cursor = dbHelper.query("RejectionOptions", new String[]{"RejectionOptionID", "RejectionOption"},
                    null, null, null, null, "DESC".equals(order) ? "RejectionOptionID DESC" : "RejectionOptionID ASC");
            while (cursor.moveToNext()) {
                options.put(cursor.getInt(cursor.getColumnIndex("RejectionOptionID")),
                        cursor.getString(cursor.getColumnIndex("RejectionOption")));
            }
        } catch (SQLException ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return options;
    }
}
