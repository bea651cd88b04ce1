package com.dorravan.callrejector;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The phone's contacts for ContactsList, each row with a check box. Ticked rows are kept by their
 * phone ID, with their name and number, so they outlive scrolling and searching.
 */
class ContactCursorAdapter extends SimpleCursorAdapter {
    private final LinkedHashMap<Integer, String[]> selectedContacts = new LinkedHashMap<>();

    /**
     * The phones in selectedIds start ticked; their names and numbers come from rejectedNumbers,
     * keyed by phone ID.
     */
    ContactCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                         ArrayList<Integer> selectedIds, LinkedHashMap<Integer, String[]> rejectedNumbers) {
        super(context, layout, c, from, to, flags);
        for (Integer phoneId : selectedIds) {
            selectedContacts.put(phoneId, rejectedNumbers.get(phoneId));
        }
    }

    /**
     * The ticked phones, phone ID to {name, number}. The map is a copy, so the caller may change it.
     */
    LinkedHashMap<Integer, String[]> getSelectedContacts() {
        return new LinkedHashMap<>(selectedContacts);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        final int phoneId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
        final String[] nameNumber = {cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))};
        CheckBox checkBox = view.findViewById(R.id.chkContacts);

        // The listener is dropped first, so marking a recycled row does not change the selection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selectedContacts.containsKey(phoneId));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedContacts.put(phoneId, nameNumber);
                } else {
                    selectedContacts.remove(phoneId);
                }
            }
        });
    }
}
