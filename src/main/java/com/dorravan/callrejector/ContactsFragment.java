/*
 * Shows the current profile's saved numbers that have a name other than "(UNKNOWN)", sorted by
 * name, and lets the user select rows and delete them. onCreateView sets up the action mode
 * callback and the click listeners, then fills the list through reloadContacts, queryContacts and
 * updateAdapter. A long click checks the first row and starts the action mode, which hides the add
 * button and locks the pager and tabs. The delete item opens a confirmation dialog. Dismissing it
 * calls onDismiss, then deleteSelected, which deletes the rows, reloads the list and finishes the
 * mode. The dbHelper field is shared: deleteSelected reuses the helper made by the latest
 * queryContacts.
 */
package com.dorravan.callrejector;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import androidx.appcompat.view.ActionMode;

public class ContactsFragment extends Fragment implements CustomDialogFragment.OnDialogDismissListener {

  /**
   * Replaced by each queryContacts call and closed there; deleteSelected opens the same instance
   * again before deleting.
   */
  private DatabaseHelper dbHelper;

  private ListView contactsList;
  /**
   * Size of the last loaded map, so it is 0 after a database error.
   */
  private int entryCount;
  private ContactsAdapter adapter;

   // state of action mode
  private ActionMode.Callback actionModeCallback;
  /**
   * Non-null only while rows are being selected; click handling and toggleSelection test it to
   * know whether selection is in progress.
   */
  private ActionMode actionMode;

  //region Public Methods

  static ContactsFragment newInstance(Bundle args) {
    ContactsFragment contactsFragment = new ContactsFragment();
    contactsFragment.setArguments(args);
    return contactsFragment;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = layoutInflater.inflate(R.layout.tab_contacts_fragment, container, false);

    contactsList = rootView.findViewById(R.id.lvContacts);
    // Multi-selection is tracked by the adapter, not by the ListView's own choice state.
    contactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // action mode callback implementation
    actionModeCallback = new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.context_menus, menu);

        // The add button is hidden while selecting and shown again in onDestroyActionMode.
        FloatingActionButton fab = Objects.requireNonNull(getActivity()).findViewById(R.id.fabAddFromContacts);
        fab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_fab_hide));
        fab.setVisibility(View.GONE);

        ((CustomViewPager) Objects.requireNonNull(getActivity()).findViewById(R.id.viewpager)).setPagingEnabled(false);

        // The TabLayout's first child is used as the container of the tab views, and each tab is
        // made unclickable so the tab cannot change during selection.
        ViewGroup tabsGroup = (ViewGroup) ((TabLayout) Objects.requireNonNull(getActivity()).findViewById(R.id.tabLayoutSpecific)).getChildAt(0);
        tabsGroup.setEnabled(false);
        for (int i = 0; i < tabsGroup.getChildCount(); i++)
          tabsGroup.getChildAt(i).setClickable(false);

        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem editItem = menu.findItem(R.id.mnu_edit_item);
        // Only the edit entry of the shared menu is hidden; delete is handled in
        // onActionItemClicked.
        editItem.setVisible(false);

        return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.mnu_delete_item) {
          Bundle dialogBundle = new Bundle();
          dialogBundle.putString("dialogText", "Delete selected number/s?");
          dialogBundle.putString("FragmentTag", getTag());
          androidx.fragment.app.DialogFragment confirmationDialog = CustomDialogFragment.newInstance(dialogBundle);
          // Not cancelable, so the user must dismiss it through its own controls.
          confirmationDialog.setCancelable(false);
          // The dialog is shown under "deleteConfirmationDialog", the tag that onDismiss matches
          // before deleting.
          confirmationDialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "deleteConfirmationDialog");

          return true;
        }

        // Other items are left unhandled.
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        // Clears the checks first, then drops the mode reference, so the next long click starts a
        // new mode.
        adapter.clearSelection();
        clearActionMode();
        FloatingActionButton fab = Objects.requireNonNull(getActivity()).findViewById(R.id.fabAddFromContacts);
        fab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_fab_show));
        fab.setVisibility(View.VISIBLE);

        ((CustomViewPager) Objects.requireNonNull(getActivity()).findViewById(R.id.viewpager)).setPagingEnabled(true);

        ViewGroup tabsGroup = (ViewGroup) ((TabLayout) Objects.requireNonNull(getActivity()).findViewById(R.id.tabLayoutSpecific)).getChildAt(0);
        tabsGroup.setEnabled(true);
        for (int i = 0; i < tabsGroup.getChildCount(); i++)
          tabsGroup.getChildAt(i).setClickable(true);
      }
    };
    // item click and long click listeners to the contacts listview
    contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap only changes the selection once the action mode is active; otherwise it does
        // nothing.
        if (actionMode != null) {
          toggleSelection(position);
        }
      }
    });

    contactsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no plain click follows it.
        toggleSelection(position);

        return true;
      }
    });

    reloadContacts();

    return rootView;
  }

  // called by CustomDialogFragment
  @Override
  public void onDismiss(String tag) {
    // Only the delete confirmation tag triggers work; any other tag is ignored.
    switch (tag) {
      case "deleteConfirmationDialog":
        deleteSelected();

        if(getActivity() != null)
          getActivity().invalidateOptionsMenu();
    }
  }

  /**
   * Read by callers outside this class; for example, 3 matching rows give 3.
   */
  int getEntryCount() {
    return entryCount;
  }

  void reloadContacts() {
    // The cast holds because queryContacts returns a LinkedHashMap on both its success and error
    // paths, which keeps the Name order for the adapter.
    @SuppressWarnings("unchecked") HashMap<String[], String> entries = (HashMap<String[], String>) queryContacts();
    updateAdapter(entries);
  }

  //endregion

  //region Private Methods

  // update listview adapter
  private void updateAdapter(HashMap<String[], String> entries) {
    // The old adapter is detached before the new one, built over the fresh map, is attached.
    contactsList.setAdapter(null);
    adapter = new ContactsAdapter(getContext(), entries);
    contactsList.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    // get total entry count
    entryCount = entries.size();
  }

  // query all saved contact numbers
  private Map<String[], String> queryContacts() {
    dbHelper = new DatabaseHelper(getContext());
    Map<String[], String> entries = new LinkedHashMap<>();
    Cursor contactsCursor = null;

    try {
      dbHelper.openWritableDatabase();

      SettingsStore ss = new SettingsStore(Objects.requireNonNull(getContext()));
      int profileID = ss.getProfileId();

      // Selection: rows of the current profile whose Name is not "(UNKNOWN)", ordered by Name.
      contactsCursor = dbHelper.query("RejectedSpecificNumbers",
          new String[]{"SpecificNumberID", "ProfileID", "PhoneID", "Name", "Number"},
          "ProfileID = ? AND Name != ?",
          new String[]{String.valueOf(profileID), "(UNKNOWN)"},
          null, null,
          "Name");
      if (contactsCursor.getCount() > 0) {
        while (contactsCursor.moveToNext()) {
          // Each key is a new String[] of {ID as text, name}, with the number as value; for
          // example, row 7 "Ann" "555" gives {["7","Ann"] -> "555"}. Arrays compare by identity,
          // so every row adds its own entry.
          entries.put(new String[]{String.valueOf(contactsCursor.getInt(contactsCursor.getColumnIndex("SpecificNumberID"))), contactsCursor.getString(contactsCursor.getColumnIndex("Name"))}, contactsCursor.getString(contactsCursor.getColumnIndex("Number")));
        }
      }
    } catch (SQLException sqle) {
      Toast.makeText(getContext(), sqle.getMessage(), Toast.LENGTH_LONG).show();
      // After a database error the message is shown and an empty map is returned instead of a
      // partial map.
      entries = new LinkedHashMap<>();
    }
    finally {
      if(contactsCursor != null)
        contactsCursor.close();

      // Runs on both paths, so the helper is always closed when the query ends.
      dbHelper.close();
    }

    return entries;
  }

  private void deleteSelected() {
    SparseBooleanArray checkedPositions = adapter.getCheckedItems();

    try {
      dbHelper.openWritableDatabase();

      // Each position whose value is true is turned into a stored ID through the adapter before
      // the list is reloaded; the second argument is always -1.
      for (int i = checkedPositions.size() - 1; i >= 0; i--) {
        if (checkedPositions.valueAt(i)) {
          int contactID = adapter.getMapKeyAt(checkedPositions.keyAt(i));

          dbHelper.deleteSpecificNumber(contactID, -1);
        }
      }

      // reloadContacts replaces the helper, so the one opened above is closed first.
      dbHelper.close();
      // This replaces both dbHelper and adapter, so the finally block and onDestroyActionMode act
      // on the new instances.
      reloadContacts();

      Toast.makeText(getActivity(), checkedPositions.size() + " number/s deleted.", Toast.LENGTH_SHORT).show();
    } catch (SQLException sqle) {
      Toast.makeText(getActivity(), sqle.getMessage(), Toast.LENGTH_LONG).show();
    }
    finally {
      dbHelper.close();
      // Runs after success or error; finishing the mode calls onDestroyActionMode, which restores
      // the button, pager and tabs.
      actionMode.finish();
    }
  }

  private void toggleSelection(int position) {
    adapter.toggleItemChecked(position);
    boolean hasCheckedItems = adapter.getCheckedCount() > 0;

    // The first checked item starts the action mode and unchecking the last one ends it. When
    // getActivity() is null, no mode is started even though the item stays checked.
    if (hasCheckedItems && actionMode == null) {
      if(getActivity() != null)
        actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
    }
    else if (!hasCheckedItems && actionMode != null)
      actionMode.finish();

    if (actionMode != null) {
      // For example, two checked rows give the title "2 selected"; invalidate calls
      // onPrepareActionMode again.
      actionMode.setTitle(adapter.getCheckedCount() + " selected");
      actionMode.invalidate();
    }
  }

  // set action mode to null after use
  private void clearActionMode() {
    if (actionMode != null)
      actionMode = null;
  }

  //endregion

}
