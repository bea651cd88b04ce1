/*
 * Shows the string values of a map as list rows, each with a label plus a checkbox or a radio
 * button chosen by displayType. The adapter keeps two separate selections. One is a multi-select
 * set of checked row positions that tints those rows. The other is a single radio selection,
 * matched against the default profile name read from SettingsStore. Row positions are turned back
 * into map keys by walking the map in iteration order, so positions and keys line up only while
 * the map keeps the order and contents it had when the adapter was built.
 */
package com.dorravan.callrejector;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Map;

class CheckableListAdapter extends ArrayAdapter<String> {
    /**
     * Holds only checked positions, each as true; unchecking deletes the entry instead of storing
     * false, so size() is exactly the number of checked rows.
     */
    private SparseBooleanArray checkedItems;
    private Context context;
    /**
     * getView handles two values: "CheckBox" shows the checkbox and "RadioButton" shows the radio;
     * for any other value it makes neither control visible.
     */
    private String displayType;
    private Map<Integer, String> items;
    private RadioButton selectedRadio;
    private int selectedPosition;
    private SettingsStore settings;

    CheckableListAdapter(Context context, Map<Integer, String> items,
                         String displayType) {
        // The row array is built once, in the map's iteration order, and getMapKeyAt relies on
        // that same order.
        super(context, R.layout.custom_listview_layout_1, items.values()
                .toArray(new String[items.values().size()]));

        this.context = context;
        this.displayType = displayType;
        this.items = items;
        checkedItems = new SparseBooleanArray();
        settings = new SettingsStore(context);
    }

    /**
     * Deleting instead of putting false keeps getCheckedCount and clearCheckedItems correct;
     * notifyDataSetChanged redraws so the row tint follows the new state.
     */
    private void setItemChecked(int position, boolean value) {
        if (value)
            checkedItems.put(position, true);
        else
            checkedItems.delete(position);

        notifyDataSetChanged();
    }

    /**
     * Walks the entries until the counter reaches position. For keys iterated as 7, 3, 9, position
     * 1 returns 3, while position 3 or a negative position returns -1.
     */
    int getMapKeyAt(int position) {
        int index = 0;

        for (Map.Entry<Integer, String> map : items.entrySet()) {
            if (index == position) {
                return map.getKey();
            }
            index++;
        }

        return -1;
    }

    void clearCheckedItems() {
        // Each pass unchecks the lowest checked position (keyAt(0)), which deletes it, so the
        // count falls by one per pass and the loop ends; each pass also triggers a redraw.
        while (getCheckedCount() != 0) {
            toggleItemChecked(getCheckedItems().keyAt(0));
        }
    }

    /**
     * The previously selected radio is not unchecked here; clearSelectedRadio does that.
     */
    void setSelectedRadio(RadioButton selectedRadio, int selectedPosition) {
        this.selectedRadio = selectedRadio;
        selectedRadio.setChecked(true);
        this.selectedPosition = selectedPosition;
    }

    int getCheckedCount() {
        return checkedItems.size();
    }

    void toggleItemChecked(int position) {
        // get returns false for a position that is absent, so an unchecked row toggles to checked.
        setItemChecked(position, !checkedItems.get(position));
    }

    SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    void clearSelectedRadio() {
        if (selectedRadio != null) {
            selectedRadio.setChecked(false);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the map key; getMapKeyAt gives the key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TypedValue outValue;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;

        // A new row is inflated and its child views cached in a ViewHolder stored as the tag; a
        // recycled row gets its holder back from that tag.
        if (convertView == null) {
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.custom_listview_layout_1,
                        parent, false);
            }

            viewHolder = new ViewHolder();

            if (convertView != null) {
                viewHolder.label = convertView.findViewById(R.id.lblListLabel);
                viewHolder.checkBox = convertView.findViewById(R.id.chkList);
                viewHolder.radioButton = convertView.findViewById(R.id.rbList);

                convertView.setTag(viewHolder);
            }
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // getItem reads the array built in the constructor, not the live map.
        viewHolder.label.setText(getItem(position));

        switch (displayType) {
            case "CheckBox":
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                break;
            case "RadioButton":
                viewHolder.radioButton.setVisibility(View.VISIBLE);
                // The radio is matched by label text, so every item equal to the active profile's
                // name shows checked. selectedPosition ends at the last such row drawn.
                String activeProfileName = settings.getDefaultProfileName();

                //To identify active preference
                if (String.valueOf(viewHolder.label.getText()).equals(activeProfileName)) {
                    viewHolder.radioButton.setChecked(true);
                    selectedRadio = viewHolder.radioButton;
                    selectedPosition = position;
                }
                else {
                    viewHolder.radioButton.setChecked(false);
                }
                break;
        }

        //To highlight checked list items
        outValue = new TypedValue();

        // The background is set on every bind because rows are recycled, and a reused row could
        // otherwise keep another row's tint.
        if (checkedItems.get(position)) {
            if (convertView != null) {
                convertView.setBackgroundColor(0x9934B5E4);
            }
        }
        else {
            // The colour is cleared first, then the theme's selectableItemBackground is applied,
            // so unchecked rows regain the normal touch feedback.
            if (convertView != null) {
                convertView.setBackgroundColor(0);
            }

            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);

            if (convertView != null) {
                convertView.setBackgroundResource(outValue.resourceId);
            }
        }

        return convertView;
    }

    /**
     * Caches the three child views so findViewById runs only once per inflated row.
     */
    private static class ViewHolder {
        CheckBox checkBox;
        TextView label;
        RadioButton radioButton;
    }
}
