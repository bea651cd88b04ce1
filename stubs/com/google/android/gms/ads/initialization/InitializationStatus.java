// Stand-in for the ads SDK's initialization status (com.google.android.gms.ads.initialization);
// the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
