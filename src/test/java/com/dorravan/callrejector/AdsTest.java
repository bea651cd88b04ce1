/*
 * Opens each screen that has a banner and checks the banner is hidden at first and visible once
 * its ad listener reports a load. MainActivity is launched once beforehand, so the database is
 * seeded before the other screens open. Two parallel arrays pair each screen class with its banner
 * id, and the loop walks them together.
 */
package com.dorravan.callrejector;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

/** Each screen's banner stays hidden until an ad has loaded. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void eachBannerShowsOnceAnAdHasLoaded() {
        // AsyncTasks run on the calling thread, so work started during setup finishes before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Entry i here pairs with entry i of the banner ids below, so both arrays must keep the
        // same length and order.
        Class<?>[] screens = {MainActivity.class, ProfileList.class, ProfileSettings.class,
                ProfileSettingsRejectionOptions.class, ContactsList.class, Logs.class};
        int[] banners = {R.id.adViewMain, R.id.adViewProfileList, R.id.adViewProfileSettings,
                R.id.adViewRejectionOptions, R.id.adViewSearchContacts, R.id.adViewLogs};

        for (int i = 0; i < screens.length; i++) {
            // The same intent shape, with an empty map under "mapValues", opens every screen in
            // the list.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screens[i]).putExtra("mapValues", new HashMap<String[], String>());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get();
            AdView banner = screen.findViewById(banners[i]);
            assertEquals(View.GONE, banner.getVisibility());

            // Calling the listener directly stands for a finished ad load, so no network request
            // is needed.
            banner.getAdListener().onAdLoaded();
            assertEquals(View.VISIBLE, banner.getVisibility());
        }
    }
}
