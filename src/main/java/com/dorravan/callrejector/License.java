/*
 * Shows the license screen. When the library item is tapped, it opens the full license text in a
 * browser, or shows a toast when no app can handle the link.
 */
package com.dorravan.callrejector;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

public class License extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
	CustomListViewItem phoneNumberItem;

	public void onClick(View v) {
		if (v.getId() == R.id.customlstViewItemLibPhoneNumber) {
			try {
				PackageManager packageManager = getPackageManager();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://raw.githubusercontent.com/googlei18n/libphonenumber/master/LICENSE"));
				// resolveActivity checks for a handler first, because startActivity with no
				// matching activity throws ActivityNotFoundException.
				if (browserIntent.resolveActivity(packageManager) != null) {
					startActivity(browserIntent);
				} else {
					Toast.makeText(this, "No available browser to view full license details.", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				// Any other exception from the launch is shown as a toast with its message.
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		//Inflate toolbar and get the reference to actionbar
		Toolbar mToolbar = findViewById(R.id.custom_toolbar);
		androidx.appcompat.app.ActionBar actionbar = null;
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			actionbar = getSupportActionBar();
			//Set attributes of actionbar
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setTitle("License");
		}

		phoneNumberItem = findViewById(R.id.customlstViewItemLibPhoneNumber);
		// The activity is its own click listener; onClick tells the views apart by ID.
		phoneNumberItem.setOnClickListener(this);
	}


}
