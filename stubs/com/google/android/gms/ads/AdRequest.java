// Stand-in for the ads SDK's ad request (com.google.android.gms.ads): an empty request, built the
// way the app builds one.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
