package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker, which no registry here serves: it keeps the screen name
 * set on it, and send() records each hit, the builder's fields with that screen name, in hits
 * instead of dispatching it.
 */
public class Tracker {

    public final List<Map<String, String>> hits = new ArrayList<>();

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", screenName);
        hits.add(hit);
    }
}
