/*
 * A menu screen that opens one of four editing screens: company info, profile data, password
 * change or address. onCreate binds the four rows in InitView, then attaches their click handlers
 * in SetEvent, which must come second because the listeners are set on the bound fields. It loads
 * and holds no data of its own, so the up arrow simply finishes it.
 */
package com.peltevan.client;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ProfileInfoChangeActivity extends AppCompatActivity {

    private RelativeLayout rly_company, rly_profile_info, rly_password_change, rly_address;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_info_change);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        InitView();
        SetEvent();

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        // Reports a screen view to the analytics tracker kept by the Application object.
        t.setScreenName("資料修改");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause so the statistics SDK can time visits to this screen.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled, and it closes the screen without a check because nothing
        // here can be left unsaved.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Each row starts its target screen with an explicit intent. This activity stays underneath,
     * so finishing the target returns the user here.
     */
    private void SetEvent() {
        rly_company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileInfoChangeActivity.this, ProfileCompanyInfoActivity.class));
            }
        });
        rly_profile_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileInfoChangeActivity.this, ProfileDataActivity.class));
            }
        });
        rly_password_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileInfoChangeActivity.this, ProfilePasswordChangeActivity.class));
            }
        });
        rly_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileInfoChangeActivity.this, BonusShopExchangeAddressActivity.class));
            }
        });
    }

    private void InitView() {
        rly_company = (RelativeLayout) findViewById(R.id.rly_company);
        rly_profile_info = (RelativeLayout) findViewById(R.id.rly_profile_info);
        rly_password_change = (RelativeLayout) findViewById(R.id.rly_password_change);
        rly_address = (RelativeLayout) findViewById(R.id.rly_address);
    }
}
