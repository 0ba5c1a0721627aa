package com.peltevan.client.system;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.push.CloudPushService;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

/**
 * The app's Application: the one app-wide preferences file (the logged-in user; logout clears it
 * whole), the analytics trackers, and the push registration at start.
 */
public class Application extends android.app.Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private static Context appContext;
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AlibabaSDK.getService(CloudPushService.class).register(this);
        // The gift shop and the redemption history show their images through the shared loader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId))
            mTrackers.put(trackerId, new Tracker());
        return mTrackers.get(trackerId);
    }
}
