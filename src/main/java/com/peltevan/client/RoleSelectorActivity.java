/*
 * Shows a choice between the buyer and vendor roles and sends the user to the next screen. On
 * create it binds both buttons, attaches their click handlers, reads the stored UserId and reports
 * a screen view to the analytics tracker, while resume and pause are passed on to StatService. The
 * buyer button always opens BodyActivity. The vendor button opens SignUpOrLogInActivity when no
 * UserId is stored and BodyActivity otherwise. Every path finishes this activity, so Back does not
 * return here.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class RoleSelectorActivity extends AppCompatActivity {
    private Button btn_buyer, btn_vendor;
    private SharedPreferences pref;
    /**
     * Empty string means no signed-in user; a missing preference also falls back to it, and the
     * vendor click compares against it.
     */
    private String userId = "";

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_role_selector);
        this.InitView();
        this.SetEvent();

        pref = Application.getPreferences();
        // The listeners were attached before this line, but they read userId at click time, so the
        // stored value is already in place for the first click.
        this.userId = pref.getString("UserId", "");

        Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.role_select));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void SetEvent() {
        btn_buyer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RoleSelectorActivity.this, BodyActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btn_vendor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (userId.equals("")) {
                    Intent intent = new Intent(RoleSelectorActivity.this, SignUpOrLogInActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(RoleSelectorActivity.this, BodyActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void InitView() {
        this.btn_buyer = (Button) findViewById(R.id.btn_buyer);
        this.btn_vendor = (Button) findViewById(R.id.btn_vendor);
    }
}
