/*
 * Builds a settings row from a title, a summary and a switch inflated from preference_view,
 * configured by the PreferenceView styleable attributes in layout XML. init reads key, dependency,
 * title, summary, switch visibility and showDialog, applies them to the child views, and then
 * attaches the inflated tree to this FrameLayout. A row that declares a dependency starts disabled
 * and dimmed; setPreferenceAlpha changes both together. switchValue tracks only what
 * setSwitchValue was given.
 */
package com.dorravan.callrejector;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

public class PreferenceView extends FrameLayout {
    String key, dependency, title, summary;
    int switchVisibility;
    boolean switchValue, showDialog;
    TextView titleView, summaryView;
    Switch switchView;

    public PreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);

    }

    private void setPreferenceEnabled(boolean enabled){
        this.setEnabled(enabled);
    }

    private void setShowDialogValue(boolean show){
        showDialog = show;
    }

    public void init(Context context, AttributeSet attrs){
        // Inflated with no parent, then attached by addView only after every attribute has been
        // applied.
        View root = inflate(context, R.layout.preference_view, null);

        titleView = root.findViewById(R.id.lblPreferenceTitle);
        summaryView = root.findViewById(R.id.lblPreferenceSummary);
        switchView = root.findViewById(R.id.switchPreference);

        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.PreferenceView,
                0, 0
        );
        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {
            key = styledAttrs.getString(R.styleable.PreferenceView_key);
            // Without a dependency attribute the row stays enabled. Otherwise the dependency name
            // is stored and the row is disabled and drawn at 0.5 alpha until
            // setPreferenceAlpha(true) is called.
            if (styledAttrs.getString(R.styleable.PreferenceView_dependency) == null){
                setPreferenceEnabled(true);
            }else{
                setDependency(this.dependency = styledAttrs.getString(R.styleable.PreferenceView_dependency));
                setPreferenceAlpha(false);
            }
            title = styledAttrs.getString(R.styleable.PreferenceView_title);
            summary = styledAttrs.getString(R.styleable.PreferenceView_summary);
            // The default of 0 equals View.VISIBLE, so the switch shows unless the attribute says
            // otherwise.
            switchVisibility = styledAttrs.getInt(R.styleable.PreferenceView_switchVisibility, 0);
            showDialog = styledAttrs.getBoolean(R.styleable.PreferenceView_showDialog, false);

            titleView.setText(title);
            summaryView.setText(summary);
            setKey(key);
            setSwitchVisibility(switchVisibility);
            setShowDialogValue(showDialog);
        }
        finally {
            styledAttrs.recycle();
        }
        this.addView(root);
    }


    public String getKey() {
        return this.key;
    }

    /**
     * Returns the last value passed to setSwitchValue; it is not read back from switchView's
     * checked state.
     */
    public boolean getSwitchValue(){
        return this.switchValue;
    }

    public int getSwitchVisibility() {
        return this.switchVisibility;
    }


    public void setDependency(String d) {
        this.dependency = d;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Enables or disables the row and sets alpha to 1 or 0.5 to match.
     */
    public void setPreferenceAlpha(boolean en){
        setPreferenceEnabled(en);
        setAlpha( en ? 1 : 0.5f);
    }

    public void setPreferenceSummary(String summary){
        this.summary = summary;
        summaryView.setText(this.summary);
        this.invalidate();
        this.requestLayout();
    }

    public void setSwitchValue(boolean value) {
        this.switchValue = value;
        this.switchView.setChecked(value);
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Applies only VISIBLE, INVISIBLE and GONE; any other value leaves the switch's visibility
     * unchanged.
     */
    public void setSwitchVisibility(int visibility) {
        switch (visibility){
            case View.VISIBLE:
                this.switchView.setVisibility(View.VISIBLE);
                break;
            case View.INVISIBLE:
                this.switchView.setVisibility(View.INVISIBLE);
                break;
            case View.GONE:
                this.switchView.setVisibility(View.GONE);
                break;
        }
    }
}
