package com.dorravan.callrejector;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists saved numbers with their names. Each key is {SpecificNumberID, Name} and each value the
 * number, which is also the row's item. Rows follow the map's iteration order, so the map needs a
 * stable order, as the fragments' LinkedHashMaps give.
 */
class ContactsAdapter extends ArrayAdapter<String> {
    private final SparseBooleanArray checkedItems = new SparseBooleanArray();
    private final HashMap<String[], String> items;

    ContactsAdapter(Context context, HashMap<String[], String> items) {
        super(context, R.layout.custom_listview_layout_2, items.values()
                .toArray(new String[items.values().size()]));
        this.items = items;
    }

    /**
     * The SpecificNumberID of the row, or -1 for a position past the end.
     */
    int getMapKeyAt(int position) {
        int index = 0;

        for (Map.Entry<String[], String> map : items.entrySet()) {
            if (index == position) {
                return Integer.parseInt(map.getKey()[0]);
            }
            index++;
        }

        return -1;
    }

    void toggleItemChecked(int position) {
        // Unchecked positions are removed, so checkedItems.size() is the checked count.
        if (checkedItems.get(position))
            checkedItems.delete(position);
        else
            checkedItems.put(position, true);

        notifyDataSetChanged();
    }

    int getCheckedCount() {
        return checkedItems.size();
    }

    SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    void clearSelection() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_listview_layout_2, parent, false);
            convertView.findViewById(R.id.chkContacts).setVisibility(View.GONE);
        }

        int index = 0;
        for (Map.Entry<String[], String> map : items.entrySet()) {
            if (index++ == position) {
                ((TextView) convertView.findViewById(R.id.lblContactName)).setText(map.getKey()[1]);
                ((TextView) convertView.findViewById(R.id.lblContactNumber)).setText(map.getValue());
                break;
            }
        }

        // Checked rows are highlighted as in CheckableListAdapter; the others get the theme's
        // press feedback back, since rows are recycled.
        if (checkedItems.get(position)) {
            convertView.setBackgroundColor(0x9934B5E4);
        } else {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            convertView.setBackgroundResource(outValue.resourceId);
        }

        return convertView;
    }
}
