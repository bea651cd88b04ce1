package com.dorravan.callrejector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists saved numbers with their names. Each key is {SpecificNumberID, Name} and each value the
 * number, which is also the row's item. Rows follow the map's iteration order, so the map needs a
 * stable order, as the fragments' LinkedHashMaps give.
 */
class ContactsAdapter extends CheckedRowsAdapter<String> {
    private final HashMap<String[], String> items;

    ContactsAdapter(Context context, HashMap<String[], String> items) {
        super(context, R.layout.custom_listview_layout_2, new ArrayList<>(items.values()));
        this.items = items;
    }

    private String[] getMapKey(int position) {
        int index = 0;

        for (Map.Entry<String[], String> map : items.entrySet()) {
            if (index == position) {
                return map.getKey();
            }
            index++;
        }

        return null;
    }

    /**
     * The SpecificNumberID of the row.
     */
    int getMapKeyAt(int position) {
        return Integer.parseInt(getMapKey(position)[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_listview_layout_2, parent, false);
            convertView.findViewById(R.id.chkContacts).setVisibility(View.GONE);
        }

        ((TextView) convertView.findViewById(R.id.lblContactName)).setText(getMapKey(position)[1]);
        ((TextView) convertView.findViewById(R.id.lblContactNumber)).setText(getItem(position));
        highlight(convertView, position);

        return convertView;
    }
}
