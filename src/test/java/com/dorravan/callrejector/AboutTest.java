/*
 * Walks from the main screen through About to License by clicking buttons, then checks what the
 * license entry shows and what clicking it does. `follow` carries each hop: it takes the intent
 * the previous screen started and builds the next screen with that same intent. Clicking the entry
 * shows a toast while no app resolves its view intent. Once a browser is registered for exactly
 * that intent, the same click starts it.
 */
package com.dorravan.callrejector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** About, and from it License. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Reads the activity the given screen just started and asserts it is the expected class. It
     * then builds and sets up that class from the recorded intent, so any extras the caller put
     * there reach the new screen.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void licenseEntryOpensTheLicenceInABrowserOrSaysThereIsNone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnAbout).performClick();
        About about = follow(main, About.class);
        about.findViewById(R.id.lblLicenses).performClick();
        License license = follow(about, License.class);

        CustomListViewItem entry = license.findViewById(R.id.customlstViewItemLibPhoneNumber);
        assertEquals("libphonenumber", ((TextView) entry.findViewById(R.id.lblLibraryName)).getText().toString());
        assertEquals("Apache License 2.0", ((TextView) entry.findViewById(R.id.lblLicense)).getText().toString());

        // No activity is registered for the license's view intent yet, so the click can only
        // report that none exists.
        entry.performClick();
        assertEquals("No available browser to view full license details.", ShadowToast.getTextOfLatestToast());

        // The intent is rebuilt with the same action and data, so the package manager resolves the
        // entry's intent to the browser registered below.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://raw.githubusercontent.com/googlei18n/libphonenumber/master/LICENSE"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // From here on the intent resolves, so the second click starts an activity instead of
        // showing a toast.
        shadowOf(license.getPackageManager()).addResolveInfoForIntent(view, browser);
        entry.performClick();
        Intent opened = shadowOf(license).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(view.getData(), opened.getData());
    }
}
