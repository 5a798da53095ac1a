// Stand-in per Tracker di Google Play services: tiene in memoria gli hit inviati, con il nome della schermata.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String schermata;
    public final List<Map<String, String>> inviati = new ArrayList<Map<String, String>>();

    public void setScreenName(String screenName) {
        schermata = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&cd", schermata);
        inviati.add(hit);
    }
}
