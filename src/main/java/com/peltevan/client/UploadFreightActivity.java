/*
 * Hosts the freight form for one transport type: uploadType 1 shows the air fragment and 2 the
 * ocean fragment. The launching extras become that fragment's arguments. The title chooses between
 * a manage wording, when a "jsonResult" extra is present, and an upload wording otherwise. On Back
 * or Up the activity always finishes with RESULT_OK and an "isBackNeedRefresh" flag that starts
 * false and changes only through SetBackNeedRefresh. Selector open and close helpers slide a panel
 * over a gray overlay using 200 ms animations.
 */
package com.peltevan.client;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UploadFreightActivity extends AppCompatActivity {

    //<editor-fold desc="參數">
    private int uploadType;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTrans;
    private UploadFreightAirFragment uploadFreightAirFragment;
    private UploadFreightOceanFragment uploadFreightOceanFragment;
    /**
     * Sent back to the caller on every exit. It starts false in onCreate and only
     * SetBackNeedRefresh changes it.
     */
    private boolean isBackNeedRefresh;
    /**
     * Stays at the default 0 unless a "jsonResult" extra came with uploadType 1 or 2. In that case
     * it equals uploadType, and SetPageStatus shows the manage title.
     */
    private int managementFreightType;

    //Selector
    private boolean isSelectorOpen;
    private RelativeLayout rly_title_selector;
    private LinearLayout lly_selector;
    private TextView toolbar_title;
    private View view_gray;

    private Animation animShiftUp;
    private Animation animShiftDown;

    private RelativeLayout rly_select_air;
    private RelativeLayout rly_select_ocean;

    private TextView txt_search_air, txt_search_ocean;
    private ImageView img_air_search_check, img_ocean_search_check;

    private ToastManagement tm;

    //</editor-fold>

    //<editor-fold desc="初始">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_freight);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The intent must carry extras, since they are read here without a null check.
        uploadType = getIntent().getExtras().getInt("uploadType");
        // Example: uploadType 2 with a "jsonResult" string gives managementFreightType 2, and the
        // title becomes the manage-ocean text. With no "jsonResult", the field stays 0 and the
        // upload-ocean text is shown.
        if (getIntent().getExtras().getString("jsonResult") != null && uploadType == 1){
            managementFreightType = 1;
        }else if (getIntent().getExtras().getString("jsonResult") != null && uploadType == 2){
            managementFreightType = 2;
        }



        tm = new ToastManagement(this);

        fragmentManager = getSupportFragmentManager();

        // Both fragments are created, but only the one matching uploadType gets the full extras
        // bundle, including "jsonResult", as its arguments.
        uploadFreightAirFragment = new UploadFreightAirFragment();
        uploadFreightOceanFragment = new UploadFreightOceanFragment();

        if (uploadType == 1) {
            uploadFreightAirFragment.setArguments(getIntent().getExtras());
        } else if (uploadType == 2) {
            uploadFreightOceanFragment.setArguments(getIntent().getExtras());
        }

        isSelectorOpen = false;
        isBackNeedRefresh = false;

        InitView();
        SetEvent();

        fragmentTrans = fragmentManager.beginTransaction();

        // The tag check skips the add when the fragment manager already holds a fragment under
        // that tag, so no duplicate form is stacked in fl_upload.
        if (uploadType == 1 && fragmentManager.findFragmentByTag("air_upload") == null) {
            fragmentTrans.add(R.id.fl_upload, uploadFreightAirFragment, "air_upload");
            fragmentTrans.show(uploadFreightAirFragment);
        } else if (uploadType == 2 && fragmentManager.findFragmentByTag("ocean_upload") == null) {
            fragmentTrans.add(R.id.fl_upload, uploadFreightOceanFragment, "ocean_upload");
            fragmentTrans.show(uploadFreightOceanFragment);
        }
        fragmentTrans.commit();

        // Runs after InitView, because it writes to toolbar_title, which InitView binds.
        SetPageStatus();

        //<editor-fold desc="Analytic">

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("新增運費");
        t.send(new HitBuilders.AppViewBuilder().build());

        //</editor-fold>

    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and Back return the same result: RESULT_OK, with the refresh flag telling the
                // caller whether to reload.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isBackNeedRefresh", isBackNeedRefresh);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();

                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBackNeedRefresh", isBackNeedRefresh);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Public setter for the flag returned on exit; within this class, no other method changes it
     * after onCreate.
     */
    public void SetBackNeedRefresh(boolean refresh) {
        isBackNeedRefresh = refresh;
    }
    //</editor-fold>

    //<editor-fold desc="Selector">
    private void OpenSelector() {
        // The flag records the panel state; OpenSelector and CloseSelector are its only writers
        // after onCreate.
        isSelectorOpen = true;

        // The slide-down animation starts and the panel is made visible at once. The animation is
        // cleared after 200 ms, the same length as the overlay fade.
        lly_selector.startAnimation(animShiftDown);
        lly_selector.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lly_selector.clearAnimation();
            }
        }, 200);

        Animation animFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animFadeIn.setDuration(200);
        view_gray.startAnimation(animFadeIn);
        view_gray.setVisibility(View.VISIBLE);

    }

    /**
     * Slides the selector panel up and fades out the gray overlay. The panel stays visible until
     * the delayed task hides it, so the 200 ms slide-up can play first.
     */
    private void CloseSelector() {
        isSelectorOpen = false;

        lly_selector.startAnimation(animShiftUp);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lly_selector.clearAnimation();
                lly_selector.setVisibility(View.GONE);
            }
        }, 200);

        Animation animFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animFadeOut.setDuration(200);
        view_gray.startAnimation(animFadeOut);
        view_gray.setVisibility(View.GONE);
    }

    /**
     * Picks the toolbar title from uploadType and managementFreightType. Example: uploadType 1
     * with managementFreightType 0 shows the upload-air text, and with 1 shows the manage-air
     * text.
     */
    private void SetPageStatus() {

        if (uploadType == 1) {
            if (managementFreightType == 1){
                toolbar_title.setText(getString(R.string.manage_freight_air));
            }else {
                toolbar_title.setText(getString(R.string.upload_freight_air));
            }
        } else if (uploadType == 2) {
            if (managementFreightType == 2){
                toolbar_title.setText(getString(R.string.manage_freight_ocean));
            }else {
                toolbar_title.setText(getString(R.string.upload_freight_ocean));
            }
        }
    }
    //</editor-fold>

    private void SetEvent() {

    }

    /**
     * Binds the selector views and loads both slide animations. It must run before OpenSelector or
     * CloseSelector, which use lly_selector, view_gray and these animations.
     */
    private void InitView() {
        rly_title_selector = ((RelativeLayout) findViewById(R.id.rly_title_selector));
        lly_selector = ((LinearLayout) findViewById(R.id.lly_selector));
        toolbar_title = ((TextView) findViewById(R.id.toolbar_title));
        img_air_search_check = ((ImageView) findViewById(R.id.img_air_search_check));
        img_ocean_search_check = ((ImageView) findViewById(R.id.img_ocean_search_check));
        view_gray = findViewById(R.id.view_gray);

        rly_select_air = ((RelativeLayout) findViewById(R.id.rly_select_air));
        rly_select_ocean = ((RelativeLayout) findViewById(R.id.rly_select_ocean));

        animShiftDown = AnimationUtils.loadAnimation(this, R.anim.anim_shift_selector_down);
        animShiftUp = AnimationUtils.loadAnimation(this, R.anim.anim_shift_selector_up);

        txt_search_air = (TextView) findViewById(R.id.txt_search_air);
        txt_search_ocean = (TextView) findViewById(R.id.txt_search_ocean);
    }
}
