/*
 * Lists the saved profiles from the ProfileSettings table so the user can pick a default or edit
 * and delete profiles. A row tap marks that profile's radio button, stores its name through
 * SettingsStore and returns its ProfileID and name to the caller. A long press starts a contextual
 * action mode over checked rows, and its Edit and Delete items open CustomDialogFragment dialogs.
 * Add, edit and delete dialogs report back through onConfirm, which rebuilds the list with
 * refreshList. The adapter, the actionMode reference and the profileDb helper are shared by all of
 * these paths, and row 0 can never be checked.
 */
package com.dorravan.callrejector;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileList extends AppCompatActivity implements CustomDialogFragment.OnDialogConfirmListener {

    /**
     * Assigned at the end of onCreate, after the first refreshList; it is first read by selectRow,
     * which only runs from later clicks and dialog confirmations.
     */
    private SettingsStore prefs;
    private CheckableListAdapter adapter;
    private FloatingActionButton createButton;
    private ListView listView;
    private DatabaseHelper profileDb;
    /**
     * Non-null only while the contextual mode is open; onDestroyActionMode sets it back to null
     * through clearActionMode, so the next checked row starts a fresh mode.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;
    AdView adView;
    AdRequest adRequest;

    /**
     * Only one radio is marked at a time: the old mark is cleared before the new row is marked.
     * The chosen name is also written as the default profile, so the screen and the stored setting
     * stay in step.
     */
    private void selectRow(View view, int position, String profileName) {
        adapter.clearSelectedRadio();
        RadioButton rb = view.findViewById(R.id.rbList);
        adapter.setSelectedRadio(rb, position);
        prefs.setDefaultProfileName(profileName);
    }

    /**
     * Row 0 is protected and only shows a message. For other rows the mode follows the checked
     * count: the first checked row starts action mode and unchecking the last one finishes it. For
     * example, checking rows 1 and 2 sets the title to "2 selected", and invalidate re-runs
     * onPrepareActionMode, which then disables Edit.
     */
    private void toggleSelection(int position) {
        boolean hasCheckedItems;
        if (position == 0) {
            Toast.makeText(ProfileList.this, "This profile is not allowed to be edited or deleted.", Toast.LENGTH_LONG).show();
        } else {
            adapter.toggleItemChecked(position);
            hasCheckedItems = adapter.getCheckedCount() > 0;
            if (hasCheckedItems && actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            } else if (!(hasCheckedItems) && !(actionMode == null)) {
                actionMode.finish();
            }
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(adapter.getCheckedCount()) + " selected");
                actionMode.invalidate();
            }
        }
    }

    /**
     * Returns ProfileID to ProfileName, ordered by ProfileID. LinkedHashMap keeps that order, so
     * map position equals list row. An empty table gives an empty map, and an SQLException shows a
     * message and returns an empty map. Each call replaces profileDb, which deleteSelectedProfiles
     * opens again later.
     */
    private Map<Integer,String> queryProfiles() {
        Cursor cursor = null;
        int columnIdIndex;
        int columnNameIndex;
        Map<Integer, String> values = new LinkedHashMap<>();
        this.profileDb = new DatabaseHelper(ProfileList.this);
        int id;
        String name;
        try {
            profileDb.openWritableDatabase();
            cursor = profileDb.query("ProfileSettings", new String[]{"ProfileID", "ProfileName", "RejectionOptionID"}, null, null, null, null, "ProfileID");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    columnIdIndex = cursor.getColumnIndex("ProfileID");
                    columnNameIndex = cursor.getColumnIndex("ProfileName");
                    id = cursor.getInt(columnIdIndex);
                    name = cursor.getString(columnNameIndex);
                    values.put(id, name);
                }
            }
        } catch (SQLException e) {
            Toast.makeText(ProfileList.this, e.getMessage(), Toast.LENGTH_LONG).show();
            // Drops any rows put in before the failure, so the caller gets an empty list rather
            // than a partial one.
            values = new LinkedHashMap<>();
        } finally {
            if(cursor != null)
                cursor.close();
            profileDb.close();
        }

        return values;
    }

    /**
     * The adapter is rebuilt from a fresh query instead of being patched, so row positions match
     * map positions again after any add, edit or delete.
     */
    private void refreshList() {
        listView.setAdapter(null);
        adapter = new CheckableListAdapter(ProfileList.this, queryProfiles(), "RadioButton");
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Five profiles is the cap: at exactly 5 the create button is disabled and dimmed, and
        // below 5 it is enabled at full opacity. A count above 5 leaves the button as it was.
        if (adapter.getCount() == 5) {
            createButton.setEnabled(false);
            createButton.setAlpha(0.5f);
        } else if (adapter.getCount() < 5) {
            createButton.setEnabled(true);
            createButton.setAlpha(1f);
        }
    }

    /**
     * Returns the profile at this row to the launching activity by reusing its intent. ProfileID
     * comes from the adapter's map key at that position and defaultProfile from its name. Row
     * clicks use RESULT_OK, while back and the toolbar home arrow use RESULT_CANCELED with the row
     * whose radio is currently selected.
     */
    void finishWithProfile(int position, int resultCode) {
        Intent i = getIntent();
        i.putExtra("ProfileID", adapter.getMapKeyAt(position));
        i.putExtra("defaultProfile", adapter.getItem(position));
        setResult(resultCode, i);
        finish();
    }

    @Override
    public void onConfirm(String tag, DialogFragment fragment) {
        // Receives dialog confirmations and branches on the dialog's tag. Any tag not listed, such
        // as addProfileDialog from the create button, skips the switch and only reaches
        // refreshList, so the list shows the new row.
        String text = "";
        int selectedProfile = adapter.getSelectedPosition();
        switch (tag) {
            case "editProfileDialog":
                // The edited name becomes the default only when the first checked row is also the
                // row whose radio is selected. Otherwise the stored default is left alone and
                // action mode is simply closed.
                if (adapter.getCheckedItems().keyAt(0) == selectedProfile) {
                    Dialog dialog = fragment.getDialog();
                    EditText e = dialog.findViewById(R.id.txtValue);
                    text = String.valueOf(e.getText()).trim();
                    View v =listView.getChildAt(selectedProfile);
                    selectRow(v, selectedProfile, text);
                    if (actionMode != null)
                        actionMode.finish();
                } else {
                    if (actionMode != null)
                        actionMode.finish();
                }
                break;
            case "deleteConfirmationDialog" :
                // If the selected profile is being deleted, the selection moves to row 0, which
                // can never be checked and so always survives. Otherwise the current row is
                // selected again so its name stays the stored default.
                if (adapter.getCheckedItems().indexOfKey(selectedProfile) >= 0) {
                    selectRow(listView.getChildAt(0), 0, adapter.getItem(0));
                } else {
                    selectRow(listView.getChildAt(selectedProfile), selectedProfile, adapter.getItem(selectedProfile));
                }
                // deleteSelectedProfiles() refreshes the list itself
                deleteSelectedProfiles();
                return;
        }
        refreshList();
    }

    /**
     * Deletes the checked rows by their ProfileID. This reuses the profileDb helper left by the
     * last queryProfiles call and reopens it.
     */
    public void deleteSelectedProfiles() {
        SparseBooleanArray selectedItems = adapter.getCheckedItems();
        try {
            profileDb.openWritableDatabase();
            // Every delete runs before refreshList, because getMapKeyAt must map a row position to
            // an ID using the old adapter. Only entries whose value is true are deleted.
            for (int i = selectedItems.size() - 1; i >= 0; i--) {
                if (selectedItems.valueAt(i)) {
                    profileDb.deleteProfile(adapter.getMapKeyAt(selectedItems.keyAt(i)));
                }
            }
            // refreshList replaces profileDb, so the helper opened above is closed first.
            profileDb.close();
            refreshList();
            Toast.makeText(getApplicationContext(), String.valueOf(selectedItems.size()) + " profile/s deleted.", Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(ProfileList.this, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            profileDb.close();
            // Closes action mode whether or not the deletes succeeded, and that also clears the
            // checked rows.
            actionMode.finish();
        }
    }

    /**
     * Called from onDestroyActionMode, so later code that tests actionMode for null sees that the
     * mode has ended.
     */
    public void clearActionMode() {
        if (actionMode != null)
            actionMode = null;
    }

    @Override
    public void onBackPressed() {
        // Back does not just close the screen. It returns the currently selected profile, with
        // RESULT_CANCELED, through finishWithProfile.
        finishWithProfile(adapter.getSelectedPosition(),RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        adView = findViewById(R.id.adViewProfileList);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // When an ad fails to load, it is requested again only if ConnectivityChecker reports a
        // connection, and each further failure while connected asks again. The AdView is made
        // visible only once an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                ConnectivityChecker connectivityChecker = new ConnectivityChecker(ProfileList.this);
                if (connectivityChecker.isConnected()) {
                    adView.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        Toolbar toolbar = findViewById(R.id.custom_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Profile List");
        }
        createButton = findViewById(R.id.fabCreateNewProfile);
        // Opens a non-cancelable add dialog tagged addProfileDialog; its confirmation comes back
        // through onConfirm.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("dialogText", "Add new profile");
                DialogFragment dialog = CustomDialogFragment.newInstance(bundle);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "addProfileDialog");
            }
        });
        this.listView = findViewById(R.id.lvProfileList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        actionModeCallback = new ActionMode.Callback () {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.context_menus, menu);
                // The create button is hidden while rows are checked and shown again in
                // onDestroyActionMode.
                createButton.setVisibility(View.INVISIBLE);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                MenuItem editItem = menu.findItem(R.id.mnu_edit_item);
                // Edit works on one profile only, so it is disabled when more than one row is
                // checked. Its icon alpha drops from 255 (opaque) to 130 to show this.
                if (adapter.getCheckedCount() > 1) {
                    editItem.setEnabled(false);
                    editItem.getIcon().setAlpha(130);
                } else {
                    editItem.setEnabled(true);
                    editItem.getIcon().setAlpha(255);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Bundle bundle;
                SparseBooleanArray selectedProfiles;
                DialogFragment dialog;
                switch (item.getItemId()) {
                    case R.id.mnu_edit_item:
                        selectedProfiles = adapter.getCheckedItems();
                        // Scans the checked rows from the end and opens the edit dialog for the
                        // first true entry it finds. With Edit enabled, only one row can be
                        // checked. The dialog is pre-filled with that row's name and ProfileID,
                        // and break stops the scan after one dialog.
                        for (int i = selectedProfiles.size() - 1; i >= 0; i--) {
                            if (selectedProfiles.valueAt(i)) {
                                bundle = new Bundle();
                                bundle.putString("dialogText", "Edit profile");
                                bundle.putString("dialogEditTextValue", String.valueOf(listView.getItemAtPosition(selectedProfiles.keyAt(i))));
                                bundle.putInt("ProfileID", adapter.getMapKeyAt(selectedProfiles.keyAt(i)));
                                dialog = CustomDialogFragment.newInstance(bundle);
                                dialog.setCancelable(false);
                                dialog.show(getSupportFragmentManager(), "editProfileDialog");
                                break;
                            }
                        }
                        return true;
                    case R.id.mnu_delete_item:
                        bundle = new Bundle();
                        bundle.putString("dialogText", "Delete selected profile/s?");
                        dialog = CustomDialogFragment.newInstance(bundle);
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "deleteConfirmationDialog");
                        return true;
                    default:
                        return false;
                }
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.clearCheckedItems();
                clearActionMode();
                createButton.setVisibility(View.VISIBLE);
            }
        };
        // Outside action mode a tap picks the profile and closes the screen with RESULT_OK. Inside
        // action mode the same tap only toggles the row's checked state.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionMode == null) {
                    selectRow(view, position, adapter.getItem(position));
                    finishWithProfile(position, RESULT_OK);
                } else {
                    toggleSelection(position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(position);
                // Returning true consumes the long press, so the same touch does not also fire the
                // item click.
                return true;
            }
        });
        refreshList();
        prefs = new SettingsStore(ProfileList.this);
    }

    @Override
    protected void onDestroy() {
        // The AdView's destroy, pause and resume calls follow the activity lifecycle so the ad
        // stops work while the screen is hidden or gone.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves like back and returns the selected profile with
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finishWithProfile(adapter.getSelectedPosition(),RESULT_CANCELED);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }
}
