package com.dorravan.callrejector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the rejection options, id to text, in the map's order, with a radio mark on the option
 * stored in the settings.
 */
class RejectionOptionAdapter extends ArrayAdapter<String> {
    private final SettingsStore settings;
    private final List<Integer> optionIds;
    private RadioButton selectedRadio;

    RejectionOptionAdapter(Context context, SettingsStore settings, Map<Integer, String> options) {
        super(context, R.layout.custom_listview_layout_1, new ArrayList<>(options.values()));
        this.settings = settings;
        optionIds = new ArrayList<>(options.keySet());
    }

    int getOptionId(int position) {
        return optionIds.get(position);
    }

    void setSelection(RadioButton radioButton) {
        selectedRadio = radioButton;
        radioButton.setChecked(true);
    }

    void clearSelection() {
        if (selectedRadio != null) {
            selectedRadio.setChecked(false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_listview_layout_1, parent, false);
        }
        TextView label = convertView.findViewById(R.id.lblListLabel);
        RadioButton radioButton = convertView.findViewById(R.id.rbList);
        label.setText(getItem(position));
        radioButton.setVisibility(View.VISIBLE);

        // Rows are recycled, so each one is marked or cleared afresh.
        if (getItem(position).equals(settings.getRejectionOption())) {
            setSelection(radioButton);
        } else {
            radioButton.setChecked(false);
        }

        return convertView;
    }
}
