/*
 * Shows the order-help screen with a background image chosen by locale, closes when its close
 * button is tapped, and reports a screen view to Google Analytics.
 */
package com.peltevan.client;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.peltevan.client.system.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class MyOrderDescActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_desc);
        RelativeLayout rly_desc = (RelativeLayout) findViewById(R.id.rly_desc);
        // The match is exact, so only "zh_CN" gets image_desc02. Every other locale, including
        // zh_TW, gets image_desc01.
        if (Locale.getDefault().toString().equals("zh_CN")) {
            rly_desc.setBackgroundResource(R.drawable.image_desc02);
        } else {
            rly_desc.setBackgroundResource(R.drawable.image_desc01);
        }
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Google Analytics
        Application application = (Application) getApplication();
        Tracker mTracker = application.getTracker(Application.TrackerName.APP_TRACKER);
        String cd = "我的訂單說明頁";
        // The screen name must be set before send so that the view hit is recorded under it.
        mTracker.setScreenName(cd);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
