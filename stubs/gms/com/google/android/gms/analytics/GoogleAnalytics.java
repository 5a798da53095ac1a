// Stand-in per GoogleAnalytics di Google Play services: crea i Tracker, che non inviano nulla in rete.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics istanza = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return istanza;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
