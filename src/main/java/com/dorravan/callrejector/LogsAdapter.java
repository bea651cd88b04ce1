package com.dorravan.callrejector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Rows of LogsFragment in the map's order. Keys are LogIDs; day headers take the keys 0, -1, -2 and
 * so on, show the day ("MMM dd, yyyy") and can't be checked.
 */
class LogsAdapter extends CheckedRowsAdapter<LogEntry> {
    private final List<Integer> keys;

    LogsAdapter(Context context, LinkedHashMap<Integer, LogEntry> logs) {
        super(context, R.layout.custom_listview_layout_3, new ArrayList<>(logs.values()));
        keys = new ArrayList<>(logs.keySet());
    }

    int getMapKeyAt(int position) {
        return keys.get(position);
    }

    boolean isSelectable(int position) {
        return keys.get(position) > 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_listview_layout_3, parent, false);
        }
        TextView header = convertView.findViewById(R.id.lblLogHeader);
        View row = convertView.findViewById(R.id.layoutLogRow);
        LogEntry entry = getItem(position);

        if (isSelectable(position)) {
            header.setVisibility(View.GONE);
            row.setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.lblLogName)).setText(entry.getName());
            ((TextView) convertView.findViewById(R.id.lblLogNumber)).setText(entry.getNumber());
            // The stored "yyyy-MM-dd HH:mm:ss" time shows from its hour on.
            ((TextView) convertView.findViewById(R.id.lblLogTime)).setText(entry.getDateTime().substring(11));
        } else {
            row.setVisibility(View.GONE);
            header.setVisibility(View.VISIBLE);
            try {
                header.setText(new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(entry.getDateTime())));
            } catch (ParseException e) {
                // LogsFragment skips rows whose time can't be parsed, so no header gets here.
                header.setText(entry.getDateTime());
            }
        }

        highlight(convertView, position);

        return convertView;
    }
}
