/*
 * Builds a dialog from one shared layout; its label, visible controls and button texts depend on
 * the fragment's tag. Confirmation-style tags report back through OnDialogConfirmListener on the
 * host activity, or through OnDialogDismissListener on a fragment found by the "FragmentTag"
 * argument. Profile and number tags work differently: they check the trimmed input, reject
 * case-insensitive duplicates with a DatabaseHelper query, insert or update the row, and only on
 * success notify and dismiss. onCreateDialog sets dialogTag and inputField, which
 * onActivityCreated and the save methods read later.
 */
package com.dorravan.callrejector;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import static android.widget.Toast.LENGTH_LONG;
import static android.widget.Toast.LENGTH_SHORT;

/**
 * One dialog class serves every confirmation and text-entry prompt. The layout is chosen by
 * dialogTag, and the positive button's action by the class name returned by
 * getActivity().getLocalClassName().
 */
public class CustomDialogFragment extends DialogFragment {
    /**
     * Set in onCreateDialog; the save methods read its trimmed text.
     */
    private EditText inputField;
    /**
     * Copied from getTag() in onCreateDialog, so the tag passed when the dialog is shown decides
     * both its layout and its actions.
     */
    private String dialogTag;

    /**
     * onConfirm receives the tag, so one activity can tell its dialogs apart.
     */
    public interface OnDialogConfirmListener {
        void onConfirm(String dialogTag, DialogFragment dialogFragment);
    }

    /**
     * Implemented by the fragment named by the "FragmentTag" argument, not by the activity.
     */
    public interface OnDialogDismissListener {
        void onDismiss(String fragmentTag);
    }

    //Method for adding or renaming a profile
    @SuppressWarnings("ConstantConditions")
    private void saveProfile(final String parentActivity) {
        // A blank or whitespace-only name stops here with a toast, and the dialog stays open.
        if (inputField.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), "Please enter a profile name.", LENGTH_SHORT).show();
            return;
        }

        // Stays true only when no duplicate is found and no SQLException is thrown; only then is
        // the listener told and the dialog closed, so on failure the typed text remains for
        // correction.
        boolean saved = true;
        DatabaseHelper db = new DatabaseHelper(getActivity());
        Cursor data = null;

        // Bundle.getInt returns 0 when "ProfileID" is missing; only the edit branch uses this
        // value.
        int profileID = getArguments().getInt("ProfileID");

        try {
            db.openWritableDatabase();

            // COLLATE NOCASE makes the check case-insensitive, so "Work" counts as a duplicate of
            // an existing "WORK".
            data = db.query("ProfileSettings", new String[]{"ProfileID", "ProfileName",
                    "RejectionOptionID"}, "ProfileName COLLATE NOCASE = ? ",
                    new String[]{inputField.getText().toString().trim()}, null, null,
                    null);

            if (data.getCount() > 0) {
                saved = false;
                Toast.makeText(getActivity(), "Profile name entered already exists.",
                        LENGTH_LONG).show();
            }
            else {
                Bundle args = new Bundle();

                args.putString("ProfileName", inputField.getText().toString().trim());

                // If the tag is neither case, nothing is written, but saved stays true and the
                // dialog still notifies and dismisses.
                switch (dialogTag) {
                    case "addProfileDialog":
                        args.putInt("RejectionOptionID", 4);

                        db.insertProfile(args);
                        Toast.makeText(getActivity(),
                                "Profile name entered is added successfully.",
                                LENGTH_LONG).show();
                        break;
                    case "editProfileDialog":
                        args.putInt("ProfileID", profileID);

                        db.updateProfileName(args);
                        Toast.makeText(getActivity(),
                                "Profile name entered is edited successfully.",
                                LENGTH_LONG).show();
                        break;
                }
            }
        }
        catch (SQLException ex) {
            saved = false;
            Toast.makeText(getActivity(), ex.getMessage(), LENGTH_LONG).show();
        }
        finally {
            // The cursor and database are closed on every path, including when the query throws.
            if (data != null) {
                data.close();
            }
            db.close();

        }

        if (saved) {
            notifyListenerAndDismiss();
        }
    }

    /**
     * Follows the same flow as saveProfile, but the duplicate check is limited to the profile in
     * "ProfileID".
     */
    private void saveSpecificNumber(final String parentActivity) {
        boolean saved = true;

        if (inputField.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), "Please enter a phone number.",
                    LENGTH_LONG).show();
            return;
        }

        DatabaseHelper db = new DatabaseHelper(getActivity());
        Cursor data = null;

        int profileID = getArguments().getInt("ProfileID");

        try {
            db.openWritableDatabase();

            // Matching on ProfileID means the same number may exist under different profiles, but
            // only once within each one.
            data = db.query("RejectedSpecificNumbers",
                    new String[]{"SpecificNumberID", "ProfileID", "PhoneID",
                            "Name", "Number"},
                    "ProfileID = ? " +
                            "AND Number COLLATE NOCASE = ?",
                    new String[]{String.valueOf(profileID),
                            inputField.getText()
                                    .toString().trim()}, null,
                    null, null);

            if (data.getCount() > 0) {
                saved = false;
                Toast.makeText(getActivity(), "Number entered already exists.",
                        LENGTH_LONG).show();
            }
            else {
                Bundle args = new Bundle();

                args.putString("Number", inputField.getText().toString().trim());
                switch (dialogTag) {
                    case "specAddCD":
                        args.putInt("ProfileID", profileID);
                        // Typed numbers are stored with Name "(UNKNOWN)", which
                        // DatabaseHelper.deleteSpecificNumbersByName uses to pick them out;
                        // "PhoneID" is not put, so the insert stores 0.
                        args.putString("Name", "(UNKNOWN)");

                        db.insertSpecificNumber(args);
                        Toast.makeText(getActivity(),
                                "New number has been added.",
                                LENGTH_LONG).show();
                        break;
                    case "specEditCD":
                        args.putInt("SpecificNumberID",
                                getArguments().getInt("SpecificNumberID"));
                        args.putString("Name", "(UNKNOWN)");

                        db.updateSpecificNumber(args);
                        Toast.makeText(getActivity(), "Number has been edited.",
                                LENGTH_LONG).show();
                        break;
                }
            }
        }
        catch (SQLException ex) {
            saved = false;
            Toast.makeText(getActivity(), ex.getMessage(), LENGTH_LONG).show();
        }
        finally {
            if (data != null) {
                data.close();
            }
            db.close();
        }

        // Adding reports to the activity's listener, while editing reports to the fragment named
        // by "FragmentTag".
        if (saved) {
            switch (dialogTag) {
                case "specAddCD":
                    notifyListenerAndDismiss();
                    break;
                case "specEditCD":
                    notifyDismissAndClose();
                    break;
            }
        }
    }

    /**
     * The arguments read later in this class through getArguments() are "dialogText",
     * "dialogEditTextValue", "ProfileID", "SpecificNumberID" and "FragmentTag".
     */
    static CustomDialogFragment newInstance(Bundle args) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        // Arguments go through setArguments so they are restored with the fragment when it is
        // recreated; the tag that selects the layout is supplied separately when the dialog is
        // shown.
        fragment.setArguments(args);
        return fragment;
    }

    private void notifyListenerAndDismiss() {
        // The cast throws ClassCastException if getActivity() does not implement
        // OnDialogConfirmListener; the null check covers only a null result. dismiss() runs whether
        // or not a listener was called.
        OnDialogConfirmListener confirmListener =
                (OnDialogConfirmListener) getActivity();

        if (confirmListener != null) {
            confirmListener.onConfirm(dialogTag, this);
        }
        dismiss();
    }

    private void notifyDismissAndClose() {
        // A null result from findFragmentByTag skips the callback, but dismiss() still runs. A
        // result of another type throws ClassCastException.
        OnDialogDismissListener dismissListener =
                (OnDialogDismissListener)getFragmentManager().findFragmentByTag(getArguments().getString("FragmentTag"));

        if (dismissListener != null) {
            dismissListener.onDismiss(dialogTag);
        }
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Dialog tags that have no text input
        List<String> dialogList = new ArrayList<>();
        // These tags must match the switch cases in onCreateDialog that hide inputField. A tag left
        // out here forces the soft keyboard open on a dialog with no text field.
        dialogList.add("discardConfirmationDialog");
        dialogList.add("clearConfirmationDialog");
        dialogList.add("deleteConfirmationDialog");
        dialogList.add("permissionsDetailsDialog");
        dialogList.add("deniedPermissionsDialog");
        dialogList.add("deniedPermissionsDialogPS");

        //To show keyboard when dialog has a text input
        if(!dialogList.contains(dialogTag)) {
            // This runs after onCreateDialog, so getDialog() already holds the dialog built there.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogTextLbl = null;
        String dialogEditText = null;

        // Without arguments, the label and the prefilled text stay null, and setText(null) shows
        // empty text.
        Bundle args = getArguments();
        if (args != null) {
            dialogTextLbl = args.getString("dialogText");
            dialogEditText = args.getString("dialogEditTextValue");
        }

        // If the dialog is shown without a tag, dialogTag is null and the switch below throws
        // NullPointerException.
        dialogTag = getTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is passed because the builder attaches the view itself; that is why the lint
        // warning is suppressed.
        View view = inflater.inflate(R.layout.custom_dialog, null);

        final TextView lblText = view.findViewById(R.id.lblText);
        inputField = view.findViewById(R.id.txtValue);
        final Button btnNegative = view.findViewById(R.id.btnNegative);
        final Button btnPositive = view.findViewById(R.id.btnPositive);

        lblText.setText(dialogTextLbl);
        btnNegative.setText(R.string.cancel);

        switch (dialogTag) {
            case "discardConfirmationDialog":
                inputField.setVisibility(View.GONE);
                btnPositive.setText(R.string.discard);
                break;
            case "clearConfirmationDialog":
                inputField.setVisibility(View.GONE);
                btnPositive.setText(R.string.clear);
                break;
            case "deleteConfirmationDialog":
                inputField.setVisibility(View.GONE);
                btnPositive.setText(R.string.delete);
                break;
            case "permissionsDetailsDialog":
            case "deniedPermissionsDialog":
                lblText.setTypeface(null, Typeface.NORMAL);

                inputField.setVisibility(View.GONE);
                btnPositive.setText(R.string.ok);
                btnNegative.setVisibility(View.GONE);
                break;
            case "deniedPermissionsDialogPS":
                lblText.setTypeface(null, Typeface.NORMAL);

                inputField.setVisibility(View.GONE);
                btnPositive.setText(R.string.yes);
                btnNegative.setText(R.string.no);
                break;
            // Profile names are capped at 15 characters and forced to upper case as they are
            // typed.
            case "addProfileDialog":
            case "editProfileDialog":
                InputFilter allCaps = new InputFilter.AllCaps();
                InputFilter maxLengthFilter = new InputFilter.LengthFilter(15);
                inputField.setText(dialogEditText);
                inputField.setFilters(new InputFilter[]{maxLengthFilter, allCaps});

                btnPositive.setText(R.string.save);
                break;
            // Every other tag, including specAddCD and specEditCD, is treated as a phone-number
            // prompt: at most 30 characters, with the phone keypad.
            default:
                maxLengthFilter = new InputFilter.LengthFilter(30);
                inputField.setText(dialogEditText);
                inputField.setFilters(new InputFilter[]{maxLengthFilter});
                inputField.setInputType(InputType.TYPE_CLASS_PHONE);

                btnPositive.setText(R.string.save);
                break;
        }

        //To set the cursor at the end of the text
        inputField.setSelection(inputField.getText().length());

        // Cancel only dismisses; no listener is told.
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLocalClassName gives the activity name relative to the app package, so these
                // cases match activities that sit directly in that package.
                String parentActivity = getActivity().getLocalClassName();

                switch (parentActivity) {
                    case "ProfileList":
                        // Here every tag except deleteConfirmationDialog is treated as an add or
                        // edit; saveProfile dismisses only on success.
                        if (!dialogTag.equals("deleteConfirmationDialog")) {
                            saveProfile(parentActivity);
                            return;
                        }

                        notifyListenerAndDismiss();
                        break;
                    case "ProfileSettings":
                    case "MainActivity":
                    case "Logs":
                        notifyListenerAndDismiss();
                        break;
                    // Here a delete goes to the fragment listener rather than the activity; any
                    // tag not listed, or any activity not named above, does nothing and leaves the
                    // dialog open.
                    case "ProfileSettingsSpecificRejectionOption":
                        switch (dialogTag) {
                            case "specAddCD":
                            case "specEditCD":
                                saveSpecificNumber(parentActivity);
                                break;
                            case "deleteConfirmationDialog":
                                notifyDismissAndClose();
                                break;
                            case "clearConfirmationDialog":
                            case "discardConfirmationDialog":
                                notifyListenerAndDismiss();
                                break;
                        }
                }
            }
        });

        builder.setView(view);
        return builder.create();
    }
}
