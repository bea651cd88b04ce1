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
 * Lists the numbers saved under the name "(UNKNOWN)" for the current profile, and lets the user
 * select several of them to delete or one of them to edit.
 */
public class UnknownNumbersFragment extends Fragment implements CustomDialogFragment.OnDialogDismissListener {
    private ListView listView;
    private a.a.n.b_2 actionMode;
    private a.a.n.b_2.a_2 actionModeCallback;
    private ContactsAdapter adapter;
    private int itemCount;
    private DatabaseHelper database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewGroup = inflater.inflate(R.layout.tab_unknown_fragment, container, false);

        listView = viewGroup.findViewById(R.id.lvUnknown);

        // Multi-selection is tracked by the adapter, not by the ListView's own choice mode.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        actionModeCallback = new a.a.n.b_2.a_2() {

            @Override
            public boolean b(a.a.n.b_2 mode, Menu menu) {
                MenuInflater inflater = mode.d();
                inflater.inflate(R.menu.context_menus, menu);

                // While a selection is active, the add button is hidden and both paging and tab
                // clicks are turned off. Method a(mode) restores all three in the same way.
                FloatingActionButton fab = f().findViewById(R.id.fabAddUnknown);
                fab.startAnimation(AnimationUtils.loadAnimation(m(), R.anim.anim_fab_hide));
                fab.setVisibility(View.GONE);

                CustomViewPager vpSpecific = f().findViewById(R.id.viewpager);
                vpSpecific.setPagingEnabled(false);

                TabLayout tabSpecific = f().findViewById(R.id.tabLayoutSpecific);
                ViewGroup vg = (ViewGroup) tabSpecific.getChildAt(0);
                vg.setEnabled(false);
                // Each tab view is made unclickable one by one, in addition to disabling the group
                // that holds them.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    vg.getChildAt(i).setClickable(false);
                }

                return true;
            }

            @Override
            public boolean a(a.a.n.b_2 mode, Menu menu) {
                MenuItem editBtn = menu.findItem(R.id.mnu_edit_item);

                // Editing is only possible for a single selected number
                if (adapter.getSelectedCount() > 1) {
                    editBtn.setEnabled(false);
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
            public boolean a(a.a.n.b_2 mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_delete_item:
                        Bundle args = new Bundle();
                        args.putString("dialogText", "Delete selected number/s?");
                        args.putString("FragmentTag", E());

                        androidx.fragment.app.c dialog = CustomDialogFragment.newInstance(args);
                        dialog.j(false);
                        dialog.a(f().g(), "deleteConfirmationDialog");

                        return true;
                    case R.id.mnu_edit_item:
                        SparseBooleanArray selected = adapter.getSelectedIds();

                        // Entries in the selection array may be false, so each value is checked.
                        // Only the first true entry from the end is edited. Editing is enabled
                        // only when there is at most one selection.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                Bundle args2 = new Bundle();
                                args2.putString("dialogText", "Edit number");
                                args2.putString("dialogEditTextValue", String.valueOf(listView.getItemAtPosition(selected.keyAt(i))));
                                args2.putInt("SpecificNumberID", adapter.getNumberId(selected.keyAt(i)));
                                args2.putString("FragmentTag", E());

                                androidx.fragment.app.c dialog2 = CustomDialogFragment.newInstance(args2);
                                dialog2.j(false);
                                dialog2.a(f().g(), "specEditCD");

                                break;
                            }
                        }

                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void a(a.a.n.b_2 mode) {
                // The selection is cleared and the stored mode is dropped, so the next long click
                // starts a fresh mode.
                adapter.clearSelection();
                clearActionMode();

                FloatingActionButton fab = f().findViewById(R.id.fabAddUnknown);
                fab.startAnimation(AnimationUtils.loadAnimation(m(), R.anim.anim_fab_show));
                fab.setVisibility(View.VISIBLE);

                CustomViewPager vpSpecific = f().findViewById(R.id.viewpager);
                vpSpecific.setPagingEnabled(true);

                TabLayout tabSpecific = f().findViewById(R.id.tabLayoutSpecific);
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
                // Plain clicks change the selection only once a mode is active. A long click is
                // what starts one.
                if (actionMode != null) {
                    adapter.getNumberId(position);

                    toggleItem(position);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleItem(position);

                return true;
            }
        });

        reloadList();

        return viewGroup;
    }

    private void updateList(HashMap<String[], String> numbers) {

        // A new adapter is built on every reload, so any selection held by the previous adapter is
        // discarded.
        listView.setAdapter(null);
        adapter = new ContactsAdapter(m(), numbers);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        this.itemCount = numbers.size();
    }

    void reloadList() {
        // This cast holds because the loader builds a LinkedHashMap. Rows therefore keep their
        // SpecificNumberID order.
        updateList((HashMap<String[], String>) loadUnknownNumbers());
    }

    int getItemCount() {
        return itemCount;
    }

    private void deleteSelected() {
        SparseBooleanArray selected = adapter.getSelectedIds();

        try {
            database.open();

            // The Toast below reports the size of the selection array. That count includes entries
            // whose value is false.
            for (int i = (selected.size() - 1); i >= 0; i--) {
                if (selected.valueAt(i)) {
                    database.deleteNumber(adapter.getNumberId(selected.keyAt(i)), -1);
                }
            }

            reloadList();

            Toast.makeText(f(), selected.size() + " number/s deleted.", Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(f(), e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.close();
            // This runs whether or not the delete succeeded, so the selection mode always ends
            // here.
            actionMode.a();
        }
    }

    private void toggleItem(int position) {
        adapter.toggleSelection(position);

        boolean hasChecked = adapter.getSelectedCount() > 0;

        // A mode starts on the first selected item and ends when the last one is cleared. In
        // between, only its title is updated.
        if (hasChecked && actionMode == null) {
            if (f() != null) {
                actionMode = ((androidx.appcompat.app.c) f()).b(actionModeCallback);
            }
        } else if (!hasChecked && actionMode != null) {
            actionMode.a();
        }

        if (actionMode != null) {
            actionMode.b(String.valueOf(adapter.getSelectedCount()) + " selected");
            actionMode.i();
        }
    }

    private Map<String[], String> loadUnknownNumbers() {
        // Each load replaces the database field with a new helper.
        database = new DatabaseHelper(m());
        Map<String[], String> numbers = new LinkedHashMap<>();
        Cursor c = null;
        try {
            database.open();

            final SettingsStore ss = new SettingsStore(m());
            int pID = ss.getProfileId();

            String[] columns = new String[]{"SpecificNumberID", "ProfileID", "PhoneID", "Name", "Number"};
            // The name filter means that every returned row has the name "(UNKNOWN)".
            c = database.query("RejectedSpecificNumbers", columns, "ProfileID = ? AND Name = ?", new String[]{String.valueOf(pID), "(UNKNOWN)"}, null, null, "SpecificNumberID");

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // String arrays are compared by identity, so every row gets its own key. A
                    // lookup by content never matches an existing key.
                    String[] columnData = new String[]{String.valueOf(c.getInt(c.getColumnIndex("SpecificNumberID"))), c.getString(c.getColumnIndex("Name"))};
                    String columnNumber = c.getString(c.getColumnIndex("Number"));

                    numbers.put(columnData, columnNumber);
                }
            }
        } catch (SQLException e) {
            Toast.makeText(m(), e.getMessage(), Toast.LENGTH_LONG).show();
            // On a query failure the error is shown, and null is returned instead of an empty map.
            // With no matching rows, the map is empty.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }

            database.close();
        }

        return numbers;
    }

    private void clearActionMode() {
        if (actionMode != null) {
            actionMode = null;
        }
    }

    @Override
    public void onDismiss(String parentTag) {
        // The tag must match the one used when the delete dialog was shown. Any other dismissal,
        // such as the edit dialog, ends the mode and reloads the list.
        if (parentTag.equals("deleteConfirmationDialog")) {
            deleteSelected();

            if (f() != null) {
                f().invalidateOptionsMenu();
            }
        } else {
            actionMode.a();
            reloadList();
        }
    }

    static UnknownNumbersFragment newInstance(Bundle args) {
        UnknownNumbersFragment f = new UnknownNumbersFragment();
        f.m(args);
        return f;
    }
}
