/*
 * Shows the settings screen for the current profile. Its toolbar subtitle is the defaultProfile
 * name from the SPData shared preferences. A PreferenceView shows the stored rejection option as
 * its summary and opens ProfileSettingsRejectionOptions when tapped. The summary is read again on
 * every resume, so a change made on that screen shows here on return.
 */
package com.dorravan.callrejector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ProfileSettings extends AppCompatActivity implements View.OnClickListener {

    PreferenceView rejectionOptionsView;
    AdView adView;
    AdRequest adRequest;
    /**
     * Holds the option last read by refreshSummary; it starts empty until onCreate runs.
     */
    String rejectionOption = "";

    /**
     * Loads a banner ad and retries a failed load only while ConnectivityChecker reports a
     * connection. The view is shown only once an ad has loaded.
     */
    private void setupAds() {
        adView = findViewById(R.id.adViewProfileSettings);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                ConnectivityChecker connectivityChecker = new ConnectivityChecker(ProfileSettings.this);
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
    }

    /**
     * Reads the option fresh from SettingsStore. It also runs in onResume, so a choice made in the
     * options screen shows on return.
     */
    void refreshSummary() {
        SettingsStore prefs = new SettingsStore(ProfileSettings.this);
        rejectionOption = prefs.getRejectionOption();
        rejectionOptionsView.setPreferenceSummary(rejectionOption);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the rejection options row open the options screen; other views registered
        // here are ignored.
        if (v == rejectionOptionsView) {
            Intent i = new Intent(ProfileSettings.this, ProfileSettingsRejectionOptions.class);
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);
        setupAds();
        Toolbar toolbar = findViewById(R.id.custom_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Profile Settings");
            SharedPreferences spData = getSharedPreferences("SPData", Context.MODE_PRIVATE);
            // If no defaultProfile has been stored yet, the subtitle falls back to an empty
            // string.
            actionBar.setSubtitle(spData.getString("defaultProfile", ""));
        }
        rejectionOptionsView = findViewById(R.id.prefViewRejectionOptions);
        rejectionOptionsView.setOnClickListener(this);
        // Must run after rejectionOptionsView is found, because refreshSummary writes into it.
        refreshSummary();
    }

    @Override
    protected void onDestroy() {
        // Releases the AdView together with the activity.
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
        refreshSummary();
    }
}
