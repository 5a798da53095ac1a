// Stand-in per AdRequest di Google Play services (Google Mobile Ads): una richiesta di banner vuota.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
