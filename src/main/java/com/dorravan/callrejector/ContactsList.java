/*
 * Lets the user pick phone contacts to reject for the active profile, and writes the picks to the
 * database on leaving. onCreate reads the already-chosen ID pairs from the intent extra and loads
 * the profile's stored rejected numbers. It then builds the adapter and starts loader 0, whose
 * phone-row query onCreateLoader builds from searchQuery. Each change to the search text stores
 * the text and restarts that loader, and onLoadFinished swaps the new cursor into the adapter. On
 * Back or Up, finishWithResult compares the adapter's selection with the passed-in phone IDs,
 * deletes the stored entries that are no longer selected and inserts the new ones.
 */
package com.dorravan.callrejector;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactsList extends androidx.appcompat.app.AppCompatActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

	private ContactCursorAdapter adapter;
	private androidx.loader.app.LoaderManager loaderManager;
	/**
	 * Set to "" in onCreate before the first load, so the first filter is "%%", which matches
	 * every non-null name or number.
	 */
	private String searchQuery;
    /**
     * Contains the selected entries passed from the previous activity; each key holds a pair of IDs.
     * */
    private HashMap<String[], String> selectedMap;
    /**
     * Contains selected contacts phone IDs from previous activity.
     * */
    private HashMap<Integer, Integer> selectedPhoneIds;
    /**
     * Shared by the load, save and delete helpers; each one opens it and closes it again in its
     * finally block.
     */
    private DatabaseHelper database;
    ListView contactsListView;
    /**
     * Read from SettingsStore in onCreate before loadRejectedNumbers runs; every query and insert
     * here is scoped to this profile.
     */
    private int profileId;

    AdView adView;
    AdRequest adRequest;

	/**
	 * Parallel to CURSOR_COLUMNS: position 0 maps the display name to lblContactName, and position
	 * 1 maps the number to lblContactNumber.
	 */
	private static final int[] ITEM_VIEW_IDS = { R.id.lblContactName, R.id.lblContactNumber };
	private static final String[] CURSOR_COLUMNS = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
	/**
	 * _ID here is the phone data row ID, not the contact ID, so a contact with two numbers yields
	 * two rows; Android cursor adapters need this _id column.
	 */
	private static final String[] QUERY_PROJECTION = { ContactsContract.CommonDataKinds.Phone._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Contacts.HAS_PHONE_NUMBER };

    /**
     * This initializer runs while searchQuery is still null; onCreateLoader overwrites both slots
     * before every query.
     */
    private String[] selectionArgs = { searchQuery, searchQuery };

    /**
     * Inserts one row per entry, with the key as phone ID and the value as {name, number}, each
     * tagged with profileId. The first SQLException ends the loop and is shown as a toast, and the
     * helper is closed either way.
     */
    private void saveRejectedNumbers(HashMap<Integer, String[]> rejectedMap) {
        try {
            database.openWritableDatabase();
            int phoneId; String[] nameNumber;
            for (Map.Entry<Integer, String[]> entry : rejectedMap.entrySet()) {
                phoneId = entry.getKey();
                nameNumber = entry.getValue();
                Bundle data = new Bundle();
                data.putInt("ProfileID", profileId);
                data.putInt("PhoneID", phoneId);
                data.putString("Name", nameNumber[0]);
                data.putString("Number", nameNumber[1]);
                database.insertSpecificNumber(data);
            }
        } catch (SQLException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.close();
        }
    }
	
	/**
	 * Keys are stored specific-number row IDs and values are phone IDs, as built in onCreate; each
	 * pair is passed to deleteSpecificNumber.
	 */
	private void deleteSpecificNumbers(HashMap<Integer, Integer> map) {
		try {
			database.openWritableDatabase();
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				int specificNumberId = entry.getKey();
				int phoneId = entry.getValue();				
				database.deleteSpecificNumber(specificNumberId, phoneId);
			}			
		} catch (SQLException ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		} finally {
			database.close();
		}
	}
	
	private void setSearchQuery(String query) {
    	searchQuery = query;
    }

    /**
     * Returns the profile's stored numbers sorted by Name, skipping rows named "(UNKNOWN)", keyed
     * by PhoneID with {name, number}. The LinkedHashMap keeps the name order. A repeated PhoneID
     * keeps the last row read. On SQLException it returns whatever was read so far, which may be
     * empty.
     */
    private LinkedHashMap<Integer, String[]> loadRejectedNumbers() {
        LinkedHashMap<Integer, String[]> map = new LinkedHashMap<Integer, String[]>();
        Cursor queryResult = null;
        try {
            database.openWritableDatabase();
            queryResult = database.query("RejectedSpecificNumbers",
                    new String[]{
                            "SpecificNumberID",
                            "ProfileID",
                            "PhoneID",
                            "Name",
                            "Number"
                    },
                    "ProfileID = ? AND Name != ?",
                    new String[]{String.valueOf(profileId), "(UNKNOWN)"}, null, null,
                    "Name");
            if (queryResult.getCount() > 0) {
                int phoneId; String name, number;
                while (queryResult.moveToNext()) {
                    phoneId = queryResult.getInt(queryResult.getColumnIndex("PhoneID"));
                    name = queryResult.getString(queryResult.getColumnIndex("Name"));
                    number = queryResult.getString(queryResult.getColumnIndex("Number"));
                    map.put(phoneId, new String[]{name,  number});
                }
            }
        } catch (SQLException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // queryResult is still null if opening or querying threw, hence the check; the cursor
            // is closed before the helper.
            if (queryResult != null) queryResult.close();
            database.close();
        }
        return map;
    }

	private String getSearchQuery() {
    	return searchQuery;
    }

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Wraps the text for a substring match: "55" becomes "%55%", which matches any name or
		// number containing 55. Both placeholders get the same value.
		selectionArgs[0] = selectionArgs[1] = "%" + getSearchQuery() + "%";
		// Keeps phone rows whose name or number matches and whose contact has a phone number,
		// ordered by display name ascending.
		androidx.loader.content.Loader<Cursor> cursorLoader = new androidx.loader.content.CursorLoader(this,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, QUERY_PROJECTION,
				"("+ ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? ) AND ("
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + " != " + 0 + ")",
				selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC " );
		return cursorLoader;
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		// Drops the cursor the loader is about to release, so the list stops reading from it.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The text must be stored before restartLoader, because onCreateLoader reads it through
		// getSearchQuery to build the new selection.
		setSearchQuery(newText);
		adapter.notifyDataSetChanged();
		// Uses the same ID 0 as initLoader, so the old load is discarded and onCreateLoader runs
		// again with the new text.
		loaderManager.restartLoader(0, null, this); 
    	return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling; filtering already
		// happens on each text change.
		return false;
	}

	/**
	 * Worked example: passed-in pairs 12→5 and 13→7, adapter selection {5, 9}. Phone 5 is in both,
	 * so it is dropped from both maps. Pair 13→7 is left and gets deleted, and only phone 9 is
	 * inserted.
	 */
	void finishWithResult() {
        if (selectedMap != null) {
            LinkedHashMap<Integer, String[]> rejectedMap = adapter.getSelectedContacts();
            // selectedPhoneIds is built only when selectedMap is non-empty, which is the same
            // condition this check uses.
            if (selectedMap.keySet().size() > 0) {
                for (Iterator<Integer> iterator = selectedPhoneIds.values().iterator(); iterator.hasNext();) {
                    int phoneId = iterator.next();
                    if (rejectedMap.keySet().contains(phoneId)) {
                        // Removing through keySet removes the mapping itself, so numbers that are
                        // already stored are not inserted again.
                        rejectedMap.keySet().remove(phoneId);
                        iterator.remove();
                    }
                }
                // Those leftover entries are deleted, whatever was newly ticked.
                deleteSpecificNumbers(selectedPhoneIds);
            }
            if (rejectedMap.size() > 0) {
                saveRejectedNumbers(rejectedMap);
            }
            // RESULT_OK is set only when the intent carried the map; otherwise the activity
            // finishes with the default RESULT_CANCELED.
            setResult(Activity.RESULT_OK);
        }
		finish();
	}
	
	/**
	 * Back goes through finishWithResult, so leaving by Back also saves the selection.
	 */
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_contacts);

        adView = findViewById(R.id.adViewSearchContacts);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // A failed ad load is retried while the device is connected; the banner is made visible
        // only after a load succeeds.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Re-loads Ad if the device is still connected to the Internet.
                if (new ConnectivityChecker(ContactsList.this).isConnected()) {
                    adView.loadAd(new AdRequest.Builder().build());
                }
            }
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        // Retrieves active profile ID to save with each selected contact during contact selection.
        profileId = new SettingsStore(this).getProfileId();

		//Inflate toolbar and get the reference to actionbar
		Toolbar mToolbar = findViewById(R.id.custom_toolbar);
		androidx.appcompat.app.ActionBar actionbar = null;
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			actionbar = getSupportActionBar();
			//Set attributes of actionbar
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setTitle("Contacts List");
		}
		
		// The helper must exist before loadRejectedNumbers is called in the adapter construction
		// below.
		database = new DatabaseHelper(this);

		Intent intent = getIntent();
		selectedMap = (HashMap<String[], String>) intent.getSerializableExtra("mapValues");

		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		// Initializes selected phone IDs map
        if (selectedMap.keySet().size() > 0) {
			// Each key is a two-string array: index 0 is the stored specific-number row ID and
			// index 1 is the phone ID. Both must parse as integers, or parseInt throws
			// NumberFormatException. For example, {"12","340"} gives selectedPhoneIds 12→340 and
			// adds 340 to selectedIds.
			String[][] selectedItems = selectedMap.keySet().toArray(
					new String[selectedMap.keySet().size()][selectedMap.keySet().size()]);
	        selectedPhoneIds = new HashMap<Integer, Integer>();
	        for (int i = 0; i <selectedMap.keySet().size(); i++) {
	        	int phoneId = Integer.parseInt(selectedItems[i][1]);
	        	selectedPhoneIds.put(Integer.parseInt(selectedItems[i][0]), phoneId);
	        	selectedIds.add(phoneId);
	        }
        }

        setSearchQuery("");
		contactsListView = findViewById(R.id.lvContactsList);
		contactsListView.setOnItemClickListener(this);
        // The adapter starts with no cursor, and rows appear once onLoadFinished swaps one in. It
        // also receives the preselected phone IDs and the profile's stored numbers.
        adapter = new ContactCursorAdapter(this, R.layout.custom_listview_layout_2,
                null, CURSOR_COLUMNS, ITEM_VIEW_IDS, 0, selectedIds, loadRejectedNumbers());
		contactsListView.setAdapter(adapter);
		loaderManager = androidx.loader.app.LoaderManager.getInstance(this);
		// Starts loader 0, which calls onCreateLoader with the "" query set above.
		loaderManager.initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem save_contacts = menu.findItem(R.id.save);
        MenuItem clearAllItem = menu.findItem(R.id.clearall);
        // This screen shares the options menu but shows only the search item.
        save_contacts.setVisible(false);
        clearAllItem.setVisible(false);

        // Get the SearchView and set the searchable configuration
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchManager != null)
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_hint));  // Sets custom hint for search box.
        // Each text change reaches this activity through onQueryTextChange.
        searchView.setOnQueryTextListener(this);

		return true;
	}

    @Override
    protected void onDestroy() {
        // The ad is destroyed here, paused before super.onPause and resumed after super.onResume.
        adView.destroy();
        super.onDestroy();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox chkItem = view.findViewById(R.id.chkContacts);
		// Flips the row's checkbox, so tapping anywhere on the row acts like tapping the box.
		chkItem.setChecked(!chkItem.isChecked());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {   // Respond to the action bar's Up/Home button
			// Up runs the same save-and-finish as Back.
			finishWithResult();
		}
		return super.onOptionsItemSelected(item);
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
