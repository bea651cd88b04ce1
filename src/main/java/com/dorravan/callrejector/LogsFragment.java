/*
 * Lists rejection logs for one rejection option, taken from the fragment arguments, and the
 * current profile, newest first. Rows are grouped under one header row per day. Loading runs in
 * LoadLogsTask: onPreExecute shows the progress bar and locks the tabs, doInBackground queries and
 * builds the map, and onPostExecute unlocks the tabs unless a search ran, then swaps in a new
 * adapter. A long click, ignored while the host Logs activity is searching, starts the action
 * mode. In that mode the delete item removes the checked logs at once and reloads the list.
 * setTabsEnabled is shared by the action mode and the load task.
 */
package com.dorravan.callrejector;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

import androidx.appcompat.view.ActionMode;

public class LogsFragment extends Fragment {

  /**
   * Both belong to the host activity and are looked up once in onCreateView.
   */
  private CustomViewPager viewPager;
  private ViewGroup tabContainer;

  // state of action mode
  private ActionMode actionMode;
  private ActionMode.Callback actionModeCallback;

  private ListView logsList;
  private LogsAdapter adapter;

  private ContentLoadingProgressBar progressBar;

  //region Public Methods

  static LogsFragment newInstance(int rejectionOptionID, String label) {
    LogsFragment logsFragment = new LogsFragment();

    Bundle args = new Bundle();
    args.putInt("rejectionOptionID", rejectionOptionID);
    args.putString("logLabel", label);

    logsFragment.setArguments(args);
    return logsFragment;
  }

  // handles the creation of the tab, findViewById(Int) / etc.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.tab_logs_fragment, container, false);

    logsList = rootView.findViewById(R.id.lvLogs);
    // Multi-selection is tracked by the adapter, not by the ListView's own choice state.
    logsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    progressBar = rootView.findViewById(R.id.cLpbLogs);

    // The pager and tabs belong to the host, so they are looked up there. requireNonNull fails at
    // once if getActivity() is null.
    viewPager = Objects.requireNonNull(getActivity()).findViewById(R.id.viewpagerlogs);
    TabLayout tabLayout = getActivity().findViewById(R.id.tabLayoutLogs);
    tabContainer = (ViewGroup) tabLayout.getChildAt(0);

    // action mode callback implementation
    actionModeCallback = new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.context_menus, menu);
        setTabsEnabled(false);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem editItem = menu.findItem(R.id.mnu_edit_item);
        editItem.setVisible(false);

        return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.mnu_delete_item) {
          // Deletes without a confirmation step.
          deleteSelected();
          return true;
        }

        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        // The adapter cleared here is the one in place when the mode ends; a pending reload
        // replaces it later.
        adapter.clearSelection();
        clearActionMode();
        setTabsEnabled(true);
      }
    };

    logsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap only changes the selection once the action mode is active.
        if (actionMode != null) {
          toggleSelection(position);
        }
      }
    });

    logsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The host must be a Logs activity, or the cast fails. Long clicks while a search is
        // active are consumed but select nothing.
        if (!((Logs) Objects.requireNonNull(getActivity())).isSearchActive())
          toggleSelection(position);

        return true;
      }
    });

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Loading starts only after the view exists, because the task uses progressBar and logsList.
    loadLogs(null);
  }

  void loadLogs(String query) {
    // Reads the option ID from the arguments set by newInstance; args[1] in the task carries it as
    // text.
    String ID = String.valueOf(getArguments().getInt("rejectionOptionID"));

    // The array is {query, ID}; a null query lists all logs and also leaves the tabs unlocked when
    // loading ends.
    new LoadLogsTask(this).execute(new String[]{query, ID});
  }

  /**
   * Locks or unlocks swiping and each tab view together.
   */
  void setTabsEnabled(boolean state) {
    viewPager.setPagingEnabled(state);
    tabContainer.setEnabled(state);

    for (int i = 0; i < tabContainer.getChildCount(); i++)
      tabContainer.getChildAt(i).setClickable(state);
  }

  //endregion

  //region Private Methods


  private void deleteSelected() {
    // try-with-resources closes the helper on every path, before the finally block runs.
    try (DatabaseHelper dbHelper = new DatabaseHelper(getContext())) {
      SparseBooleanArray checkedPositions = adapter.getCheckedItems();

      dbHelper.openWritableDatabase();

      for (int i = checkedPositions.size() - 1; i >= 0; i--) {
        if (checkedPositions.valueAt(i)) {
          int logID = adapter.getMapKeyAt(checkedPositions.keyAt(i));
          // Profile ID is read again for each checked row and passed to deleteLog with the log ID.
          SettingsStore ss = new SettingsStore(Objects.requireNonNull(getContext()));
          int profileID = ss.getProfileId();

          dbHelper.deleteLog(logID, profileID);
        }
      }

      // loadLogs is asynchronous and swaps the adapter in onPostExecute, so every logID above
      // was read from the old adapter.
      loadLogs(null);

      // execute has already run onPreExecute on this thread, so the progress bar is showing when
      // this toast appears.
      Toast.makeText(getActivity(), checkedPositions.size() + " log/s deleted.", Toast.LENGTH_SHORT).show();

    } catch (SQLException sqle) {
      Toast.makeText(getActivity(), sqle.getMessage(), Toast.LENGTH_LONG).show();
    } finally {
      // Runs even after a database error, so the mode always ends and onDestroyActionMode unlocks
      // the tabs.
      actionMode.finish();
    }
  }

  // update adapter
  private static class LoadLogsTask extends AsyncTask<String[], Integer, LinkedHashMap<Integer, LogEntry>> {
    /**
     * The fragment is taken from the weak reference once in onPreExecute, on the UI thread, and
     * held for the rest of the task, with its application context for doInBackground, which may
     * run after the fragment is detached. onPostExecute skips a detached fragment.
     */
    private WeakReference<LogsFragment> fragmentRef;
    private LogsFragment fragment;
    private Context context;
    /**
     * The same array passed to execute; doInBackground stores it and may overwrite params[0] with
     * the search marker for onPostExecute to read.
     */
    private String[] params;

    LoadLogsTask(LogsFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected void onPostExecute(LinkedHashMap<Integer, LogEntry> logs) {
      // Results for a fragment that is no longer added are dropped.
      if (!fragment.isAdded())
        return;
      // A null query, or a search whose query failed before the marker was set, unlocks the tabs.
      // A completed search leaves them locked as onPreExecute set them.
      if (params[0] == null || !params[0].equals("#SEARCH#PARAMETER#"))
        fragment.setTabsEnabled(true);

      fragment.progressBar.hide();

      // null comes only from a database error, and then the current adapter stays in place.
      if (logs != null) {
        fragment.logsList.setAdapter(null);
        fragment.adapter = new LogsAdapter(fragment.getContext(), logs);
        fragment.logsList.setAdapter(fragment.adapter);
        fragment.adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected LinkedHashMap<Integer, LogEntry> doInBackground(String[]... args) {
      DatabaseHelper dbHelper = new DatabaseHelper(context);
      LinkedHashMap<Integer, LogEntry> logs = new LinkedHashMap<>();
      Cursor rejectedLogsCursor = null;
      String searchText;

      try {
        params = args[0];
        // A null query becomes "", so the pattern below is "%%" and matches any non-null Name or
        // Number.
        searchText = params[0] != null ? String.valueOf(params[0]) : "";

        dbHelper.openWritableDatabase();
        SharedPreferences settings = context.getSharedPreferences("SPData", Context.MODE_PRIVATE);
        // Profile ID comes straight from the "SPData" preferences, with -1 when the key is absent.
        int profileID = settings.getInt("ProfileID", -1);
        // The upper-cased text, wrapped in % on both sides, matches anywhere in Name or Number;
        // rows are limited to this profile and rejection option.
        rejectedLogsCursor = dbHelper.query("Logs",
                new String[]{"LogID", "ProfileID", "Name", "Number", "LogDateTime", "RejectionOptionID"},
                "ProfileID = ?  AND (Name LIKE ? OR Number LIKE ?) AND RejectionOptionID = ?",
                new String[]{String.valueOf(profileID), "%" + searchText.toUpperCase() + "%", "%" + searchText.toUpperCase() + "%", String.valueOf(params[1])},
                null,
                null,
                "LogDateTime DESC");
        SimpleDateFormat initialFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ArrayList<String> dates = new ArrayList<>();

        if (rejectedLogsCursor.getCount() > 0) {
          // Header keys count down from 0 (0, -1, -2, ...) so each header gets its own key.
          int pseudoID = 0;
          SimpleDateFormat finalFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

          while (rejectedLogsCursor.moveToNext()) {
            try {
              int logID = rejectedLogsCursor.getInt(rejectedLogsCursor.getColumnIndex("LogID"));
              String name = rejectedLogsCursor.getString(rejectedLogsCursor.getColumnIndex("Name"));
              String number = rejectedLogsCursor.getString(rejectedLogsCursor.getColumnIndex("Number"));
              String date = rejectedLogsCursor.getString(rejectedLogsCursor.getColumnIndex("LogDateTime"));
              Date initialDate = initialFormat.parse(date);
              String finalDate = initialDate != null ? finalFormat.format(initialDate) : null;

              // With rows sorted newest first, a new day adds a header before its first log. For
              // example, logs 12 and 11 on one day and 9 on the next give {0: header, 12, 11, -1:
              // header, 9}.
              if (dates.contains(finalDate))
                logs.put(logID, new LogEntry(name, number, date));
              else {
                logs.put(pseudoID--, new LogEntry("", "", date));
                logs.put(logID, new LogEntry(name, number, date));
                dates.add(finalDate);
              }
            } catch (ParseException pe) {
              // A row whose date fails to parse is skipped, so it gets neither an entry nor a
              // header.
              pe.printStackTrace();
            }
          }
        }

        // Marks the run as a search for onPostExecute; this is skipped on the error path.
        if (params[0] != null)
          params[0] = "#SEARCH#PARAMETER#";
      } catch (SQLException e) {
        // finally still closes the cursor and helper before null is returned.
        return null;
      } finally {
        if(rejectedLogsCursor != null)
          rejectedLogsCursor.close();

        dbHelper.close();
      }

      return logs;
    }

    @Override
    protected void onPreExecute() {
      fragment = fragmentRef.get();
      // The application context lets doInBackground work without holding the activity.
      context = fragment.requireContext().getApplicationContext();
      fragment.progressBar.show();
      fragment.setTabsEnabled(false);
    }
  }

  private void toggleSelection(int position) {
    // Positions the adapter reports as not selectable are ignored, with no change to the selection
    // or the mode.
    if (adapter.isSelectable(position)) {
      adapter.toggleItemChecked(position);
      boolean hasCheckedItems = adapter.getCheckedCount() > 0;

      if (hasCheckedItems && actionMode == null) {
        if (getActivity() != null)
          actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
      } else if (!hasCheckedItems && actionMode != null)
        actionMode.finish();

      if (actionMode != null) {
        actionMode.setTitle(adapter.getCheckedCount() + " selected");
        actionMode.invalidate();
      }
    }
  }

  // set action mode to null after use
  private void clearActionMode() {
    if (actionMode != null)
      actionMode = null;
  }

  //endregion

}
