package com.dorravan.callrejector;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The rows of ContactsAdapter and LogsAdapter, which can be checked for the fragments' action modes.
 */
abstract class CheckedRowsAdapter<T> extends ArrayAdapter<T> {
    private final SparseBooleanArray checkedItems = new SparseBooleanArray();

    CheckedRowsAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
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

    /**
     * Checked rows are highlighted as in CheckableListAdapter; the others get the theme's press
     * feedback back, since rows are recycled.
     */
    void highlight(View row, int position) {
        if (checkedItems.get(position)) {
            row.setBackgroundColor(0x9934B5E4);
        } else {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            row.setBackgroundResource(outValue.resourceId);
        }
    }
}
