package com.dorravan.callrejector;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomListViewItem extends RelativeLayout {
	TextView libraryNameView, copyrightView, authorView, licenseView;
	
	public CustomListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	void initViews(Context context, AttributeSet attrs) {
		// Inflated with no parent, then attached as a child by addView at the end.
		View customView = inflate(context, R.layout.custom_listview_item, null);
		libraryNameView = customView.findViewById(R.id.lblLibraryName);
		copyrightView = customView.findViewById(R.id.lblCopyrightDate);
		authorView = customView.findViewById(R.id.lblAuthor);
		licenseView = customView.findViewById(R.id.lblLicense);
		// An attribute missing from the tag yields null from getString.
		TypedArray customAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomListViewItem, 0, 0);

		try {
			libraryNameView.setText(customAttributes.getString(R.styleable.CustomListViewItem_libraryName));
			copyrightView.setText(customAttributes.getString(R.styleable.CustomListViewItem_copyrightDate));
			authorView.setText(customAttributes.getString(R.styleable.CustomListViewItem_author));
			licenseView.setText(customAttributes.getString(R.styleable.CustomListViewItem_license));
		} finally {
			// The TypedArray is recycled in finally, so it is released even if setting a label
			// throws.
			customAttributes.recycle();
		}
		
		addView(customView); 
	}
}
