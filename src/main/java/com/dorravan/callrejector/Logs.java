/*
 * Shows rejected-call logs in tabs, one LogsFragment per rejection type, with a search box that
 * filters the visible tab and a Clear All action for the active profile. setupPager fills
 * TabPagerAdapter from CallLogReader's options, and the TabLayout mirrors the pager. The adapter
 * tracks the primary fragment, and filtering, refreshing and enabling the filter all go to that
 * one fragment. Expanding search hides Clear All and disables the fragment's filter, and
 * collapsing search reverses both. The static saveLogs writes one log through its own
 * DatabaseHelper and needs no activity instance.
 */
package com.dorravan.callrejector;

import android.app.SearchManager;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Logs extends androidx.appcompat.app.AppCompatActivity implements SearchView.OnQueryTextListener, CustomDialogFragment.OnDialogConfirmListener {

	/**
	 * True while the search action view is expanded; set by the expand/collapse listener and read
	 * through isSearchActive.
	 */
	boolean searchActive = false;
	private TabPagerAdapter tabAdapter;
	/**
	 * Assigned in onCreateOptionsMenu; the search expand/collapse listener shows or hides it.
	 */
	private MenuItem clearAllItem;
	/**
	 * Used only by deleteProfileLogs, which opens and closes it on each call.
	 */
	private DatabaseHelper rejectedDb;
    /**
     * Created in onCreate before the action-bar setup; used for elevation, the profile ID and the
     * foreground flag.
     */
    private SettingsStore settings;

    AdView adView;
    AdRequest adRequest;
	
	/**
	 * Holds a fixed list of fragments built once by setupPager; getItem hands back those same
	 * instances.
	 */
	private class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		// Holds one LogsFragment per log type.
		private final List<Fragment> fragments = new ArrayList<Fragment>();
		/**
		 * Parallel to fragments: index i is the title of fragment i, and getPageTitle feeds the
		 * tab labels.
		 */
		private final List<String> titles = new ArrayList<String>();
		/**
		 * Null until ViewPager first calls setPrimaryItem. filterLogs, setFilterEnabled and
		 * clearFilter cast it to LogsFragment, which holds because setupPager adds only
		 * LogsFragment instances.
		 */
		private Fragment currentFragment;
		
		TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
			// With this behaviour, only the page being shown reaches the resumed state.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
	        return titles.get(position);
	    }
		
		void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}
		
		void filterLogs(String query) {
			LogsFragment logFragment = (LogsFragment) getCurrentFragment();
			logFragment.loadLogs(query);
		}
		
		void setFilterEnabled(boolean state) {
			LogsFragment logFragment = (LogsFragment) getCurrentFragment();
			logFragment.setTabsEnabled(state);
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
        	// ViewPager calls this as the shown page settles; the reference is updated only when
        	// the page changes, before the base handling runs.
        	if (getCurrentFragment() != object) {
        		currentFragment = ((Fragment) object);
        	}
        	super.setPrimaryItem(container, position, object);
        }
		
		Fragment getCurrentFragment() {
        	return currentFragment;
        }
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		void clearFilter() {
			LogsFragment logFragment = (LogsFragment) getCurrentFragment();
			// A null query asks loadLogs for an unfiltered reload.
			logFragment.loadLogs(null);
		}
		
	}

	/**
	 * Adds one tab per entry of getRejectionOptions("DESC"), in the map's iteration order. The key is
	 * the call type and the value the tab title.
	 */
	private void setupPager(androidx.viewpager.widget.ViewPager pager) {
		tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
		CallLogReader callLogReader = new CallLogReader(this);
        Map<Integer, String> callLogs = callLogReader.getRejectionOptions("DESC");
        for (Map.Entry<Integer,String> entry : callLogs.entrySet()) {
            int callType = entry.getKey();
            // String.valueOf turns a null title into "null" instead of throwing.
            String logType = String.valueOf(entry.getValue());
            LogsFragment logsFragment = LogsFragment.newInstance(callType, logType);
            tabAdapter.addFragment(logsFragment, logType);
        }

		// The adapter is set only after every fragment is added, because getCount reads the list
		// size.
		pager.setAdapter(tabAdapter);
	}

    /**
     * Saves log of a rejected call in the Logs' database.
     * @param callLog Bundle object containing Rejected Call data.
     * */
    static void saveLogs(Context context, Bundle callLog, String logTag) {
        // Each call uses a fresh helper. The inner finally closes it even if insertLog throws, and
        // the outer catch turns an SQLException from opening, inserting or closing into a toast on
        // the given context.
        try {
            DatabaseHelper database = new DatabaseHelper(context);
            try {
                database.openWritableDatabase();
                database.insertLog(callLog);
            } finally {
                database.close();
            }
        } catch (SQLException ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears every log of the profile active at the time of the confirm. The helper is closed
     * even on error.
     */
    private void deleteProfileLogs() {
        try {
            rejectedDb.openWritableDatabase();
            rejectedDb.deleteLogsByProfile(settings.getProfileId());
        } catch (SQLException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            rejectedDb.close();
        }
    }

    /**
     * Handles confirmation of the Clear All dialog and refreshes the current LogsFragment.
     * */
    @Override
    public void onConfirm(String tag, androidx.fragment.app.DialogFragment dialog) {
        // The delete runs first so that the reload reads the emptied table.
        deleteProfileLogs();
        refreshFragments();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
		// Each keystroke reloads only the current tab with the text; other tabs keep their
		// contents.
		tabAdapter.filterLogs(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling.
		return false;
	}
	
	/**
     * Displays Dialog Fragment for clearing all logs from database.
     */
    public void showClearAllDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialogText", "Clear all logs?");
        androidx.fragment.app.DialogFragment newFragment = CustomDialogFragment.newInstance(bundle);
        // As a non-cancelable dialog, it cannot be dismissed by Back or an outside tap.
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), "clearConfirmationDialog");
    }
    
    boolean isSearchActive() {
    	return searchActive;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);

        adView = findViewById(R.id.adViewLogs);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Re-loads Ad if the device is still connected to the Internet.
                if (new ConnectivityChecker(Logs.this).isConnected()) {
                    adView.loadAd(new AdRequest.Builder().build());
                }
            }
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

		androidx.appcompat.app.ActionBar actionbar = null;
        
		//Inflate toolbar and get the reference to actionbar
		Toolbar mToolbar = findViewById(R.id.custom_toolbar);
		setSupportActionBar(mToolbar);
		// Created before the elevation lookup below and before onResume or onPause can use it.
		settings = new SettingsStore(this);
		if (getSupportActionBar() != null) {
			actionbar = getSupportActionBar();
			//Set attributes of actionbar
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setTitle("Logs");
            actionbar.setElevation(settings.getActionBarElevation());
		}

        CustomViewPager pager = findViewById(R.id.viewpagerlogs);
        if (pager != null) pager.setVisibility(View.VISIBLE);
        setupPager(pager);
        if (pager != null) pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {

            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
	    TabLayout tabLayout = findViewById(R.id.tabLayoutLogs);
	    // Builds one tab per pager page, labelled from getPageTitle.
	    tabLayout.setupWithViewPager(pager);
        // The base listener keeps tab selection switching pages; reselecting the current tab also
        // reloads it unfiltered through refreshFragments.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                refreshFragments();
            }
        });
        rejectedDb = new DatabaseHelper(this);
	    AdsHelper.initialize(this);
	    AdsHelper.loadAds(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu, menu);
	    MenuItem save_contacts = menu.findItem(R.id.save);
	    // Kept so the collapse and expand callbacks below can toggle it.
	    this.clearAllItem = menu.findItem(R.id.clearall);
	    save_contacts.setVisible(false);
	  	// Gets the SearchView and set the searchable configuration
	  	SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    MenuItem searchItem = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) searchItem.getActionView();
		if (searchManager != null)
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setQueryHint(getString(R.string.search_hint)); // Sets custom hint for search box.
		searchView.setOnQueryTextListener(this);
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clears the text without submitting it and drops keyboard focus, but only when
				// text is present.
				if(!searchView.getQuery().toString().isEmpty()) {
					searchView.setQuery("", false);
					searchView.clearFocus();
				}
				tabAdapter.setFilterEnabled(true);
				clearAllItem.setVisible(true);
                // Makes the system call onCreateOptionsMenu again, which re-inflates the menu and
                // reassigns clearAllItem.
                invalidateOptionsMenu();
				searchActive = false;
				return true; // Return true to collapse action view
			}

			public boolean onMenuItemActionExpand(MenuItem item) {
				// While search is open, the fragment's filter is disabled and Clear All is hidden.
				tabAdapter.setFilterEnabled(false);
				clearAllItem.setVisible(false);
				searchActive = true;
				return true; // Return true to expand action view
			}
		});
		return true;
	}

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Clear All opens the confirmation dialog; every other item, Up included, goes to the base
		// class.
		case R.id.clearall:
			showClearAllDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onPause() {
        adView.pause();
        // The foreground flag is cleared before super.onPause and set before super.onResume,
        // alongside the ad pause and resume.
        settings.setInForeground(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        settings.setInForeground(true);
        super.onResume();
        adView.resume();
    }

    /**
     * Reloads the current LogsFragment without a search filter.
     * */
    void refreshFragments() {
        // Used both after a confirmed Clear All and when the current tab is reselected.
        tabAdapter.clearFilter();
    }

}
