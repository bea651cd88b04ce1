/*
 * Runs the app's main screen. It wires the power switch, the profile picker and the navigation
 * buttons, keeps the chosen profile and switch state in SettingsStore, and reads a profile's
 * rejection option through DatabaseHelper. onCreate turns off the incoming-call receiver on API
 * 29+, asks for the call-screening role, loads a banner ad, seeds a default profile on first
 * launch and requests runtime permissions. A denial sets needsPermissionCheck in
 * onRequestPermissionsResult, and the next onResume turns that flag into a dialog whose
 * confirmation returns through onConfirm. Results from the profile list (code 1000) and the role
 * request (code 2000) both arrive in onActivityResult.
 */
package com.dorravan.callrejector;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, CustomDialogFragment.OnDialogConfirmListener {

    private PermissionChecker permissionChecker;
    private SettingsStore settings;
    private DatabaseHelper database;
    /**
     * Set when a permission request returns with any checked permission denied; onResume reads it
     * once, shows one dialog and clears it, so each denial produces a single dialog.
     */
    private boolean needsPermissionCheck = false;
    /**
     * Assigned only in checkCallScreeningRole and only on API 29+; requestCallScreeningRole builds
     * its intent from this field.
     */
    private RoleManager roleManager;

    // Ads
    AdRequest adRequest;
    AdView adView;

    // Views
    private Button switchButton;
    private Button profileSelectButton;
    private Button profileButton;
    private Button logsButton;
    private Button aboutButton;

    /**
     * Turns the receiver off through PackageManager. DONT_KILL_APP keeps the app process running
     * while the component state changes, and the new state persists across launches until it is
     * set again.
     */
    private void disableReceiver(Class<? extends BroadcastReceiver> cls, Context ctx){
        ComponentName receiver = new ComponentName(ctx, cls);
        PackageManager pm = ctx.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Resolves a receiver's effective state. An explicit runtime setting wins; for the default
     * state it falls back to the enabled flag of the manifest receiver whose name equals
     * componentName. It returns false when the package is not found or no receiver name matches,
     * so componentName must be the fully qualified class name.
     */
    private boolean isReceiverEnabled(PackageManager pm, String packageName, String componentName){
        int componentState = pm.getComponentEnabledSetting(new ComponentName(packageName, componentName));

        switch (componentState) {
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            default:
                // Fall back to the state declared in the manifest
                try {
                    // GET_RECEIVERS fills the receivers array, which is null when the package
                    // declares none; the null check leaves the loop with nothing to scan in that
                    // case.
                    PackageInfo receivers = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
                    List<ComponentInfo> receiverList = new ArrayList<>();

                    if (receivers.receivers != null) {
                        Collections.addAll(receiverList, receivers.receivers);
                    }

                    for (ComponentInfo c : receiverList) {
                        if (c.name.equals(componentName)) {
                            return c.isEnabled();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
        }

        return false;
    }



    /**
     * Returns the profile's options as a flat list of pairs: for each joined row, first the id as
     * text and then the option name. For example, a row with id 2 and name "Private Numbers" adds
     * "2" and then "Private Numbers". The list is empty when no row matches, and null after an
     * SQLException, which is also shown as a toast.
     */
    private ArrayList<String> getRejectionOptions(int profileID){
        ArrayList<String> values = new ArrayList<>();
        Cursor cursor = null;
        try{
            // Paired with database.close() in the finally block, so each call opens and closes the
            // helper once, whether the query succeeds or throws.
            database.openWritableDatabase();
            cursor = database.query(
                    "ProfileSettings a INNER JOIN RejectionOptions b ON a.RejectionOptionID = b.RejectionOptionID ",
                    new String[]{"b.RejectionOptionID", "b.RejectionOption"},
                    "ProfileID = ?",
                    new String[]{String.valueOf(profileID)},
                    null,
                    null,
                    null
            );
            if (cursor.getCount()>0){
                while(cursor.moveToNext()){
                    values.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("RejectionOptionID"))));
                    values.add(cursor.getString(cursor.getColumnIndex("RejectionOption")));
                }
            }
            return values;
        }catch (SQLException ex){
            Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        } finally {
            if (cursor != null){
                cursor.close();
            }
            database.close();
        }
    }



    /**
     * Picks the permission set by API level: the legacy set on API 23 to 27 and the full set on 28
     * and above. Below 23 neither branch runs, so the result stays false.
     */
    private boolean hasCallScreeningPermission(){
        boolean granted = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            granted = permissionChecker.areLegacyPermissionsGranted();
        }else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            granted = permissionChecker.arePermissionsGranted();
        }
        return granted;
    }


    // Requests the call screening role when the permissions are granted but the role is not held
    private void checkCallScreeningRole(){
        // RoleManager and ROLE_CALL_SCREENING exist only from API 29, so older versions skip the
        // role check entirely and roleManager stays null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            roleManager = (RoleManager)getSystemService(ROLE_SERVICE);
            if (hasCallScreeningPermission()){
                if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)){ requestCallScreeningRole(); }
            }
        }
    }


    /**
     * Once the receiver is disabled, later launches read COMPONENT_ENABLED_STATE_DISABLED from
     * isReceiverEnabled, so the disable call runs only on the first qualifying launch.
     */
    private void disableIncomingCallReceiver(){
        // The branch runs only on API 29+ with the receiver enabled.
        boolean isIncomingCallReceiverEnabled = isReceiverEnabled(this.getPackageManager(),"com.dorravan.callrejector", "com.dorravan.callrejector.BroadcastReceiverIncomingCall");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && isIncomingCallReceiverEnabled){
            disableReceiver(BroadcastReceiverIncomingCall.class, this);
        }
    }


    /**
     * Requires at least one rejection option row for the profile: index 0 is parsed as the option
     * id and index 1 is its name. switchOn is stored as the switch state, and the button is redrawn
     * from it.
     */
    void saveProfile(int profileID, String defaultProfile, boolean switchOn){
        ArrayList<String> rejectionOptions = getRejectionOptions(profileID);
        settings.setProfileId(profileID);
        settings.setDefaultProfileName(defaultProfile);
        // getRejectionOptions returns ids as text, so the first entry is parsed back to an int
        // before it is stored.
        settings.setRejectionOptionId(Integer.parseInt(rejectionOptions.get(0)));
        settings.setRejectionOption(rejectionOptions.get(1));
        settings.setSwitchOn(switchOn);
        // Redraws the button from the stored value rather than from the argument, so the drawable
        // matches what settings holds.
        updateSwitchButton();
    }

    /**
     * Reacts to the two non-cancelable dialogs. The permission-details dialog asks for the
     * permissions again. The denied dialog opens this app's details page in system Settings and
     * then finishes the activity. Any other tag is ignored.
     */
    @Override
    public void onConfirm(String tag, DialogFragment dialog) {
        switch (tag){
            case "permissionsDetailsDialog":
                ensurePermissions();
                break;
            case "deniedPermissionsDialog":
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package:" URI carrying this app's own package name makes the settings action
                // open this app's details page.
                i.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(i);
                finish();
                break;
        }
    }


    /**
     * Picks the on or off selector drawable from the persisted switch state, not from the button's
     * current look.
     */
    void updateSwitchButton(){
        int res = settings.isSwitchOn() ? R.drawable.switch_on_selector : R.drawable.switch_off_selector;
        switchButton.setBackground(ContextCompat.getDrawable(this, res));
    }

    /**
     * Runs only on first launch (see onCreate). It inserts the four rejection options in the
     * listed order and a profile named DEFAULT that references option id 4. Try-with-resources
     * closes this separate helper instance on every exit path, and an SQLException is shown as a
     * toast.
     */
    void seedDefaultProfile(){
        try(DatabaseHelper db = new DatabaseHelper(this)){
            db.openWritableDatabase();
            String[] opts = new String[]{"Specific Numbers", "Private Numbers", "Unknown Numbers", "All Calls"};
            for(String opt : opts){
                db.insertRejectionOption(opt);
            }
            Bundle profile = new Bundle();
            profile.putString("ProfileName", "DEFAULT");
            profile.putInt("RejectionOptionID", 4);
            db.insertProfile(profile);
        }
        catch (SQLException ex ){
            Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Request code 2000 is the call-screening role request. Any other code is handled as a return
     * from the profile list, and data must then carry ProfileID and defaultProfile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000){
            if (resultCode == RESULT_OK){
                Toast.makeText(MainActivity.this, "You can now use this app.", Toast.LENGTH_LONG).show();
            }else{
                Bundle b = new Bundle();
                b.putString("dialogText", "Not setting 'Call Rejector' as your default caller ID & spam app will make this app unusable. To bring back the dialog, go to App info. Click 'Storage & cache' then clear the storage.You will be sent to the App info upon closing this.");
                DialogFragment permissionDialog = CustomDialogFragment.newInstance(b);
                permissionDialog.setCancelable(false);
                permissionDialog.show(getSupportFragmentManager(), "deniedPermissionsDialog");
            }
        }else{
            // -1 is the fallback when the ProfileID extra is absent.
            int profileID = data.getIntExtra("ProfileID", -1);
            boolean isOn;
            int currentProfileID = settings.getProfileId();
            isOn = settings.isSwitchOn();
            // A changed profile is saved with the switch forced off and AdsHelper stopped and
            // restarted, while an unchanged profile keeps the current switch state. For example,
            // current id 3 and returned id 5 give switch off. On RESULT_OK only request code 1000
            // saves anything; any other result code saves in both cases.
            if (resultCode == RESULT_OK){
                if (requestCode == 1000) {
                    if(currentProfileID != profileID ) {
                        saveProfile(profileID, data.getStringExtra("defaultProfile"), false);
                        AdsHelper.stop(this);
                        AdsHelper.start(this);
                    }else{
                        saveProfile(profileID, data.getStringExtra("defaultProfile"), isOn);
                    }
                }
            }else{
                if(currentProfileID != profileID ) {
                    saveProfile(profileID, data.getStringExtra("defaultProfile"), false);
                    AdsHelper.stop(this);
                    AdsHelper.start(this);
                }else{
                    saveProfile(profileID, data.getStringExtra("defaultProfile"), isOn);
                }
            }

            // The picker button always shows the returned profile name, even on the RESULT_OK path
            // that saved nothing.
            profileSelectButton.setText(data.getStringExtra("defaultProfile"));
        }
    }

    /**
     * Matches the clicked view by identity against the stored buttons. The profile picker starts
     * for a result with code 1000, which onActivityResult handles, and a view that matches no
     * button does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == switchButton){
            toggleSwitch();
        }else if (view == profileSelectButton){
            startActivityForResult(new Intent(this, ProfileList.class), 1000);
        }else{
            Intent i;

            if (view == profileButton){
                i = new Intent(this, ProfileSettings.class);
            }else if (view == logsButton){
                i = new Intent(this, Logs.class);
            }else if (view == aboutButton){
                i = new Intent(this, About.class);
            }else { return; }

            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Must exist before the next two calls, since checkCallScreeningRole reads permission
        // state through hasCallScreeningPermission.
        permissionChecker = new PermissionChecker(this);
        // Disables BroadcastReceiverIncomingCall on Android 10+ when it is enabled
        disableIncomingCallReceiver();
        // Checks the call screening role
        checkCallScreeningRole();

        // Ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = findViewById(R.id.adViewMain);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // After a failed load it retries only while ConnectivityChecker reports a connection. The
        // view becomes visible only in onAdLoaded, after a successful load.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (new ConnectivityChecker(MainActivity.this).isConnected()){
                    adView.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });


        switchButton = findViewById(R.id.btnSwitch);
        profileSelectButton = findViewById(R.id.btnProfileSelect);
        profileButton = findViewById(R.id.btnProfile);
        logsButton = findViewById(R.id.btnLogs);
        aboutButton = findViewById(R.id.btnAbout);

        switchButton.setOnClickListener(this);
        profileSelectButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        logsButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);

        // Must be created before the first-run check, the profile name text and
        // updateSwitchButton, which all read it.
        settings = new SettingsStore(this);

        // isInitialized stays false until markInitialized runs, so seeding happens only on the
        // first launch.
        if (!settings.isInitialized()){
            seedDefaultProfile();
            settings.markInitialized();
        }

        profileSelectButton.setText(settings.getDefaultProfileName());

        ensurePermissions();
        updateSwitchButton();
        // Created after first-run seeding, which uses its own helper instance.
        // getRejectionOptions, reached from onActivityResult, relies on this field.
        database = new DatabaseHelper(this);
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    /**
     * For code 1000 it checks four results on API 28+ and three below. Any denial sets
     * needsPermissionCheck for the next onResume. On 28+, full approval goes straight to the role
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case 1000:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED)) {
                        this.needsPermissionCheck = true;

                    }else{
                        requestCallScreeningRole();
                    }
                }else {
                    if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                        this.needsPermissionCheck = true;
                    }
                }
                break;
        }
    }

    /**
     * Handles the denial recorded in onRequestPermissionsResult. When no rationale flag is true,
     * because the system will not ask again, the denied dialog sends the user to app info.
     * Otherwise the details dialog explains the permissions and, on confirm, asks again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        boolean callPhoneRationale = false, readContactsRationale = false, answerPhoneCallsRationale = false;

        if (needsPermissionCheck){
            // Each flag tells whether a rationale should be shown for the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
                callPhoneRationale = true;
            }
            readContactsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                answerPhoneCallsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ANSWER_PHONE_CALLS);
            }

            Bundle b = new Bundle();
            // Below API 28 the ANSWER_PHONE_CALLS flag is ignored. For example, on API 27 with
            // both other flags false, the denied dialog is chosen.
            if (!callPhoneRationale && !readContactsRationale && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P || !answerPhoneCallsRationale)){
                b.putString("dialogText", "Ungranted permissions will make Call Rejector unusable. In case you changed your mind, you can go to App permissions. You will be sent to the App info and click Permissions upon closing this.");
                DialogFragment permissionDialog = CustomDialogFragment.newInstance(b);
                permissionDialog.setCancelable(false);
                permissionDialog.show(getSupportFragmentManager(), "deniedPermissionsDialog");
            }else{
                b.putString("dialogText", "Incoming calls can be intercepted and the callers will be recognized if it can be checked from the contacts especially when selecting \"Specific Numbers\" and \"Unknown Numbers\" from rejection options. These permissions plays important roles and must be granted.");
                DialogFragment permissionDetailsDialog = CustomDialogFragment.newInstance(b);
                permissionDetailsDialog.setCancelable(false);
                permissionDetailsDialog.show(getSupportFragmentManager(), "permissionsDetailsDialog");
            }
            this.needsPermissionCheck = false;
        }
    }


    /**
     * Starts the system role request with code 2000, which onActivityResult handles. It uses
     * roleManager as set by checkCallScreeningRole.
     */
    public void requestCallScreeningRole() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            Intent intent = roleManager != null ? roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING) : null;
            startActivityForResult(intent, 2000);
        }
    }

    /**
     * Flips the persisted state first, so the redraw reads the new value.
     */
    void toggleSwitch(){
        boolean switchOn = !settings.isSwitchOn();
        settings.setSwitchOn(switchOn);
        updateSwitchButton();
    }

    /**
     * Requests permissions only when the set for this API level is not already granted. Below API
     * 23 neither branch runs and nothing is requested.
     */
    void ensurePermissions(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            if (!hasCallScreeningPermission()) {
                permissionChecker.requestLegacyPermissions();
            }
        }else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (!hasCallScreeningPermission()) {
                permissionChecker.requestPermissions();
            }
        }
    }
}
