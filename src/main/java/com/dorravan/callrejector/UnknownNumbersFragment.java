/*
 * Lists the current profile's rejected numbers whose stored name is "(UNKNOWN)" and lets the user
 * select rows to edit or delete them. A long click toggles a row and starts a support action mode
 * on the first selection; while that mode is active, plain clicks also toggle rows, and the mode
 * ends once nothing is checked. Delete and edit open a CustomDialogFragment carrying this
 * fragment's tag, and its dismissal comes back through onDismiss, which deletes or reloads. Each
 * reload rebuilds the adapter from the database and replaces the database field that
 * deleteSelected later reuses.
 */
package com.dorravan.callrejector;

import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements the dialog dismissal callback so the confirmation and edit dialogs can hand control
 * back to this fragment.
 */
public class UnknownNumbersFragment extends Fragment implements CustomDialogFragment.OnDialogDismissListener {
    private ListView listView;
    /**
     * Non-null only while a selection is active: toggleItem sets it, and onDestroyActionMode
     * clears it through clearActionMode. The item click listener checks it to decide whether a
     * plain click selects.
     */
    private androidx.appcompat.view.ActionMode actionMode;
    private androidx.appcompat.view.ActionMode.Callback actionModeCallback;
    private ContactsAdapter adapter;
    /**
     * Row count from the latest updateList, exposed through getItemCount.
     */
    private int itemCount;
    /**
     * Replaced on every loadUnknownNumbers call; deleteSelected reopens the instance from the last
     * load, so a list must have been loaded first.
     */
    private DatabaseHelper database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewGroup = inflater.inflate(R.layout.tab_unknown_fragment, container, false);

        listView = viewGroup.findViewById(R.id.lvUnknown);

        // The checked rows themselves are tracked by the adapter, not by the ListView's choice
        // mode.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_menus, menu);

                // While a selection is active, the add button is hidden and both paging and tab
                // clicks are turned off. onDestroyActionMode restores all three in the same way.
                FloatingActionButton fab = getActivity().findViewById(R.id.fabAddUnknown);
                fab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_fab_hide));
                fab.setVisibility(View.GONE);

                CustomViewPager vpSpecific = getActivity().findViewById(R.id.viewpager);
                vpSpecific.setPagingEnabled(false);

                TabLayout tabSpecific = getActivity().findViewById(R.id.tabLayoutSpecific);
                // The TabLayout's first child holds the tab views, so disabling it and each tab's
                // clickability blocks tab switching during a selection.
                ViewGroup vg = (ViewGroup) tabSpecific.getChildAt(0);
                vg.setEnabled(false);
                for (int i = 0; i < vg.getChildCount(); i++) {
                    vg.getChildAt(i).setClickable(false);
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                MenuItem editBtn = menu.findItem(R.id.mnu_edit_item);

                // Editing is only possible for a single selected number
                if (adapter.getCheckedCount() > 1) {
                    editBtn.setEnabled(false);
                    // An alpha of 130 out of 255 dims the icon so it looks disabled, and 255
                    // restores full opacity.
                    Drawable drawable = editBtn.getIcon();
                    drawable.setAlpha(130);
                } else {
                    editBtn.setEnabled(true);
                    Drawable drawable = editBtn.getIcon();
                    drawable.setAlpha(255);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_delete_item:
                        // onDismiss runs deleteSelected when it receives
                        // "deleteConfirmationDialog", the tag this dialog is shown under.
                        Bundle args = new Bundle();
                        args.putString("dialogText", "Delete selected number/s?");
                        args.putString("FragmentTag", getTag());

                        androidx.fragment.app.DialogFragment dialog = CustomDialogFragment.newInstance(args);
                        // Not cancelable, so a back press or an outside touch does not dismiss it.
                        dialog.setCancelable(false);
                        dialog.show(getActivity().getSupportFragmentManager(), "deleteConfirmationDialog");

                        return true;
                    case R.id.mnu_edit_item:
                        SparseBooleanArray selected = adapter.getCheckedItems();

                        // Scans the checked entries from the end and stops at the first true one.
                        // Edit is enabled only while at most one row is checked, so that row is
                        // normally the only candidate.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                Bundle args2 = new Bundle();
                                args2.putString("dialogText", "Edit number");
                                // The text field is prefilled with the list item at the checked
                                // position, and SpecificNumberID comes from the adapter's map key
                                // for the same position, which tells the dialog which row to
                                // update.
                                args2.putString("dialogEditTextValue", String.valueOf(listView.getItemAtPosition(selected.keyAt(i))));
                                args2.putInt("SpecificNumberID", adapter.getMapKeyAt(selected.keyAt(i)));
                                args2.putInt("ProfileID", new SettingsStore(getContext()).getProfileId());
                                args2.putString("FragmentTag", getTag());

                                androidx.fragment.app.DialogFragment dialog2 = CustomDialogFragment.newInstance(args2);
                                dialog2.setCancelable(false);
                                dialog2.show(getActivity().getSupportFragmentManager(), "specEditCD");

                                break;
                            }
                        }

                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
                // Runs however the mode ends, including a back press, so the selection and the
                // actionMode reference are reset on every exit path.
                adapter.clearSelection();
                clearActionMode();

                FloatingActionButton fab = getActivity().findViewById(R.id.fabAddUnknown);
                fab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_fab_show));
                fab.setVisibility(View.VISIBLE);

                CustomViewPager vpSpecific = getActivity().findViewById(R.id.viewpager);
                vpSpecific.setPagingEnabled(true);

                TabLayout tabSpecific = getActivity().findViewById(R.id.tabLayoutSpecific);
                ViewGroup vg = (ViewGroup) tabSpecific.getChildAt(0);
                vg.setEnabled(true);
                for (int i = 0; i < vg.getChildCount(); i++) {
                    vg.getChildAt(i).setClickable(true);
                }
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside action mode a short click does nothing; only a long click can start a
                // selection.
                if (actionMode != null) {
                    toggleItem(position);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long click, so no ordinary click is also delivered
                // for it.
                toggleItem(position);

                return true;
            }
        });

        // Fills the list before the view is returned, which also creates the database helper that
        // deleteSelected needs.
        reloadList();

        return viewGroup;
    }

    private void updateList(HashMap<String[], String> numbers) {

        // A new ContactsAdapter starts with no checked rows, so any earlier selection is dropped
        // on reload.
        listView.setAdapter(null);
        adapter = new ContactsAdapter(getContext(), numbers);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        this.itemCount = numbers.size();
    }

    void reloadList() {
        // The cast holds because loadUnknownNumbers returns a LinkedHashMap on every path, and
        // LinkedHashMap extends HashMap.
        updateList((HashMap<String[], String>) loadUnknownNumbers());
    }

    int getItemCount() {
        return itemCount;
    }

    private void deleteSelected() {
        // Read before the reload, because reloadList swaps in a new adapter with no checked rows.
        SparseBooleanArray selected = adapter.getCheckedItems();

        try {
            database.openWritableDatabase();

            // Each checked position is mapped to its SpecificNumberID through the adapter, and
            // that row is deleted.
            for (int i = (selected.size() - 1); i >= 0; i--) {
                if (selected.valueAt(i)) {
                    database.deleteSpecificNumber(adapter.getMapKeyAt(selected.keyAt(i)), -1);
                }
            }

            // reloadList replaces the helper, so the one opened above is closed first.
            database.close();
            reloadList();

            Toast.makeText(getActivity(), selected.size() + " number/s deleted.", Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // Runs on success and on failure. Finishing the mode triggers onDestroyActionMode,
            // which clears the selection and restores the add button, paging and tabs.
            database.close();
            actionMode.finish();
        }
    }

    private void toggleItem(int position) {
        // The mode starts on the first checked row and finishes when the last one is unchecked.
        // For example, with two rows checked the title reads "2 selected", and invalidate reruns
        // onPrepareActionMode, which disables edit.
        adapter.toggleItemChecked(position);

        boolean hasChecked = adapter.getCheckedCount() > 0;

        if (hasChecked && actionMode == null) {
            // Without an attached activity the row is still toggled, but no action mode starts.
            if (getActivity() != null) {
                actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
        } else if (!hasChecked && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getCheckedCount()) + " selected");
            actionMode.invalidate();
        }
    }

    private Map<String[], String> loadUnknownNumbers() {
        // A new helper is created on each load, and the database field keeps pointing to it
        // afterwards.
        database = new DatabaseHelper(getContext());
        Map<String[], String> numbers = new LinkedHashMap<>();
        Cursor c = null;
        try {
            database.openWritableDatabase();

            final SettingsStore ss = new SettingsStore(getContext());
            int pID = ss.getProfileId();

            String[] columns = new String[]{"SpecificNumberID", "ProfileID", "PhoneID", "Name", "Number"};
            // Selects only rows for the current profile whose Name is exactly "(UNKNOWN)", ordered
            // by SpecificNumberID. The LinkedHashMap keeps that order for the adapter.
            c = database.query("RejectedSpecificNumbers", columns, "ProfileID = ? AND Name = ?", new String[]{String.valueOf(pID), "(UNKNOWN)"}, null, null, "SpecificNumberID");

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // Each key is a new two-element array holding the ID and the name. Arrays
                    // compare by identity, so every row becomes its own map entry even when
                    // numbers repeat.
                    String[] columnData = new String[]{String.valueOf(c.getInt(c.getColumnIndex("SpecificNumberID"))), c.getString(c.getColumnIndex("Name"))};
                    String columnNumber = c.getString(c.getColumnIndex("Number"));

                    numbers.put(columnData, columnNumber);
                }
            }
        } catch (SQLException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            // On a query failure the error is shown, and an empty map is returned, as with no
            // matching rows.
            return new LinkedHashMap<>();
        } finally {
            if (c != null) {
                c.close();
            }

            // Closed in the finally block on every path, including the early return after an
            // error.
            database.close();
        }

        return numbers;
    }

    private void clearActionMode() {
        // Only drops the reference and does not finish the mode, which is why it is called from
        // onDestroyActionMode.
        if (actionMode != null) {
            actionMode = null;
        }
    }

    @Override
    public void onDismiss(String parentTag) {
        if (parentTag.equals("deleteConfirmationDialog")) {
            deleteSelected();

            if (getActivity() != null) {
                // Asks the host activity to rebuild its options menu after the list has changed.
                getActivity().invalidateOptionsMenu();
            }
        } else {
            // Any other tag, such as the edit dialog's, ends the selection and reloads the list so
            // the edited number shows.
            actionMode.finish();
            reloadList();
        }
    }

    /**
     * Attaches the bundle as fragment arguments, the standard way to keep them across fragment
     * re-creation.
     */
    static UnknownNumbersFragment newInstance(Bundle args) {
        UnknownNumbersFragment f = new UnknownNumbersFragment();
        f.setArguments(args);
        return f;
    }
}
