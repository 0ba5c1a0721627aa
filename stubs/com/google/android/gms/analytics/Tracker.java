package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics v4's Tracker: keeps the screen name, sends nothing.
 */
public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
