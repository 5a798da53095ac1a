package it.fenrelin.brewonline.app;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Analytics {

    /**
     * L'id di analytics per la web app
     */
    static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * Enumeration per indicare il tracker da ottenere.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker per questa app
        GLOBAL_TRACKER, // Tracker the entire collezioni di pagine dell'app
        ECOMMERCE_TRACKER, // Tracker per le varie app di una  collezione
    }

    /**
     * Map contenente gli Tracker corrente per l'app
    **/
    static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Restituisce il tracker richiesto
     * @param trackerId id tracker richiesto
     * @return tracker
     */
    synchronized public static Tracker getTracker(Context context, TrackerName trackerId) {

        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

            Tracker t = analytics.newTracker(PROPERTY_ID);

            mTrackers.put(trackerId, t);
        }

        return mTrackers.get(trackerId);
    }
}
