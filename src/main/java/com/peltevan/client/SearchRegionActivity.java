/*
 * Shows the districts of one county as a grid and returns the one the user taps. onCreate reads
 * the "aryDistricts" extra, a list of maps keyed by "District", and SetAdapter binds it to the
 * grid. A tap finishes with RESULT_OK and the district name under "Region".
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchRegionActivity extends AppCompatActivity {
    private GridView gv_region;
    private SimpleAdapter adapterRegion;
    private ArrayList<HashMap<String, String>> aryDistricts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //切換不同的介面
        setContentView(R.layout.activity_search_region);

        // The caller must supply this extra; SearchLocationTruckActivity sends it with request
        // code 0xE6.
        aryDistricts = (ArrayList<HashMap<String, String>>) this.getIntent().getExtras().getSerializable("aryDistricts");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // InitView must come first because SetEvent and SetAdapter both use gv_region.
        InitView();
        SetEvent();
        SetAdapter();

        Application application = (Application) getApplication();//GA
        Tracker t = application.getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("選擇鄉鎮市區");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void SetAdapter() {
        adapterRegion = new SimpleAdapter(SearchRegionActivity.this,
                aryDistricts, R.layout.item_route_search_new, new
                String[]{"District"}, new int[]{R.id.txt_filter_condition});
        gv_region.setAdapter(adapterRegion);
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
                // Finishing here sets no result, so the caller's check for RESULT_OK skips it.
                this.finish();
                return true;
            default:
                return false;
        }
    }

    private void SetEvent() {
        gv_region.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes aryDistricts directly, because the adapter shows the list
                // in its own order.
                String strRegion = (String) aryDistricts.get(position).get("District");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("Region", strRegion);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void InitView() {
        gv_region = (GridView) findViewById(R.id.gv_region);
    }
}
