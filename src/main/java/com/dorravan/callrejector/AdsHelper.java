package com.dorravan.callrejector;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Posts the notification for a rejected call, and drives the banner of a screen: initialize starts
 * the ads SDK, loadAds requests an ad, stop pauses the banner and start resumes it.
 */
class AdsHelper {
    private static final String CHANNEL_ID = "RejectedCalls";
    private final Context context;

    AdsHelper(Context context) {
        this.context = context;
    }

    /**
     * Tells the user that a call from the given name or number was rejected. Each call gets its
     * own notification.
     */
    void showNotification(String name) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Rejected calls",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle("Call rejected")
                .setContentText("A call from " + name + " was rejected.")
                .setAutoCancel(true);
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    static void initialize(Context context) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    static void loadAds(Activity activity) {
        AdView adView = findAdView(activity.findViewById(android.R.id.content));
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    static void start(Activity activity) {
        AdView adView = findAdView(activity.findViewById(android.R.id.content));
        if (adView != null) {
            adView.resume();
        }
    }

    static void stop(Activity activity) {
        AdView adView = findAdView(activity.findViewById(android.R.id.content));
        if (adView != null) {
            adView.pause();
        }
    }

    // Each screen holds one banner; its id differs from screen to screen.
    private static AdView findAdView(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView adView = findAdView(((ViewGroup) view).getChildAt(i));
                if (adView != null) {
                    return adView;
                }
            }
        }
        return null;
    }
}
