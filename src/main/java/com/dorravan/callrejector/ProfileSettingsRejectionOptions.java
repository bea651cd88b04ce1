/*
 * Lists the rejection options that CallLogReader.getRejectionOptions("ASC") returns, with a radio
 * button per row. Tapping a row saves it at once to SettingsStore and to the current profile's
 * database row, except "Specific Numbers", which first opens
 * ProfileSettingsSpecificRejectionOption with request code 1. onActivityResult then saves the
 * option that screen returns, or, if it was canceled, moves the radio back to the option already
 * stored.
 */
package com.dorravan.callrejector;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ProfileSettingsRejectionOptions extends AppCompatActivity {

    AdView adView;
    AdRequest adRequest;
    private RejectionOptionAdapter optionAdapter;
    private ListView optionsList;
    private SettingsStore prefs;

    /**
     * Updates SettingsStore before the database, so the stored preference changes even if the
     * database update fails. The profile to update is the ProfileID held in SettingsStore. The
     * try-with-resources block closes the helper on both success and SQLException.
     */
    private void saveRejectionOption(int primaryKey, String rejectionOption) {
        prefs.setRejectionOptionId(primaryKey);
        prefs.setRejectionOption(rejectionOption);
        try (DatabaseHelper dbh = new DatabaseHelper(ProfileSettingsRejectionOptions.this)) {
            dbh.openWritableDatabase();
            Bundle data = new Bundle();
            data.putInt("ProfileID", prefs.getProfileId());
            data.putInt("RejectionOptionID", primaryKey);
            dbh.updateProfileRejectionOption(data);
        } catch (SQLException e) {
            Toast.makeText(ProfileSettingsRejectionOptions.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Detaches the old adapter before building a new one from the ascending option list. The
     * SettingsStore instance is handed to the adapter as well.
     */
    private void loadOptions() {
        optionsList.setAdapter(null);
        optionAdapter = new RejectionOptionAdapter(
                ProfileSettingsRejectionOptions.this,
                prefs,
                new CallLogReader(ProfileSettingsRejectionOptions.this)
                        .getRejectionOptions("ASC"));
        optionsList.setAdapter(optionAdapter);
        optionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with request code 1 means the specific-numbers screen confirmed, and its
        // primaryKey and rejectionOption extras are saved. Other request codes are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                saveRejectionOption(
                        data.getExtras().getInt("primaryKey"),
                        data.getExtras().getString("rejectionOption"));
            }
        } else if (resultCode == RESULT_CANCELED) {
            // On cancel, nothing new was saved, so the radio is put back on the row whose text
            // equals the stored option. For example, if the stored option is at row 2, row 2's
            // radio is marked.
            RadioButton rb;
            String currentRejectionOption = prefs.getRejectionOption();
            for (int i = 0; i < optionsList.getCount(); i++) {
                if (String.valueOf(optionsList.getItemAtPosition(i)).equals(currentRejectionOption)) {
                    // When the stored option is row 0, the selection moves to row 3 and that row's
                    // ID and text are saved in its place. If no row matches, the selection is left
                    // cleared.
                    if (i == 0) {
                        optionAdapter.clearSelection();
                        rb = optionsList.getChildAt(3).findViewById(R.id.rbList);
                        saveRejectionOption(optionAdapter.getOptionId(3), String.valueOf(optionsList.getItemAtPosition(3)));
                    } else {
                        rb = optionsList.getChildAt(i).findViewById(R.id.rbList);
                    }
                    optionAdapter.setSelection(rb);
                    break;
                } else {
                    optionAdapter.clearSelection();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings_rejection_options);
        adView = findViewById(R.id.adViewRejectionOptions);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                ConnectivityChecker connectivityChecker = new ConnectivityChecker(ProfileSettingsRejectionOptions.this);
                if (connectivityChecker.isConnected()) {
                    adView.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                adView.setVisibility(View.VISIBLE);
            }
        });
        prefs = new SettingsStore(ProfileSettingsRejectionOptions.this);
        Toolbar toolbar = findViewById(R.id.custom_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Rejection Options");
        }
        optionsList = findViewById(R.id.lvRejectionOptions);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears any previously marked radio before marking the tapped row.
                optionAdapter.clearSelection();
                RadioButton rb = view.findViewById(R.id.rbList);
                optionAdapter.setSelection(rb);
                int primaryKey = optionAdapter.getOptionId(position);
                String rejectionOption = String.valueOf(parent.getItemAtPosition(position));
                // Only the exact text "Specific Numbers" goes to the sub-screen; it passes the
                // option's ID and text so they come back in the result extras. Every other option
                // is saved right away.
                if(String.valueOf(parent.getItemAtPosition(position)).equals("Specific Numbers")) {
                    Intent i = new Intent(getApplicationContext(), ProfileSettingsSpecificRejectionOption.class);
                    i.putExtra("primaryKey", primaryKey);
                    i.putExtra("rejectionOption", rejectionOption);
                    startActivityForResult(i, 1);
                } else {
                    saveRejectionOption(primaryKey, rejectionOption);
                }
            }
        });
        loadOptions();

    }

    @Override
    protected void onDestroy() {
        // The AdView's destroy, pause and resume calls follow the activity lifecycle.
        adView.destroy();
        super.onDestroy();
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
