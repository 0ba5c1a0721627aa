/*
 * Hosts the freight price search for air, ocean and truck transport, showing one of three search
 * fragments under a toolbar whose title opens a drop-down selector. The searchType extra picks the
 * starting mode. SetPageStatus adds the matching fragment when the fragment manager does not
 * already hold it by tag, then shows that fragment and hides the others. Tapping the title or the
 * gray overlay calls OpenSelector or CloseSelector, and picking another mode updates searchType
 * and reruns SetPageStatus. InitView must run before SetEvent and SetPageStatus because both use
 * the views it binds; InitView also decides whether the truck option appears and shows a one-time
 * tip remembered in a preferences file.
 */
package com.peltevan.client;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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

import java.util.Locale;

/**
 * 查詢貨運報價
 */
public class SearchFreightActivity extends AppCompatActivity {
    /**
     * Current transport mode: 1 air, 2 ocean, 3 truck. It starts from the intent extra and changes
     * only through the selector; SetPageStatus and the record menu item both branch on it, and any
     * other value makes them do nothing.
     */
    private int searchType;

    //views
    private ToastManagement tm;
    private LinearLayout lly_selector;
    private RelativeLayout rly_title_selector, rly_select_air, rly_select_ocean, rly_select_truck, rly_desc_search_freight;
    private TextView toolbar_title;
    private ImageView img_air_search_check, img_ocean_search_check, img_desc_search_freight;
    private ImageView img_search_loc_by_route, img_search_loc_by_keyword, img_truck_search_check;
    private View view_gray, line_truck;
    /**
     * Stored user location; only the exact value TAIWAN makes the truck option visible in
     * InitView.
     */
    private String UserLoc = "";

    //界面改變動畫
    private Animation animShiftDown, animShiftUp;

    //管理器
    private FragmentManager fragmentManager;
    /**
     * Reused for every transaction and refers only to the most recent one built in SetPageStatus.
     */
    private FragmentTransaction fragmentTrans;

    /**
     * Each stays null until its mode is first chosen. SetPageStatus adds each at most once into
     * fl_search and afterwards only toggles visibility, so a fragment's state survives switching
     * between modes.
     */
    private AirSearchFragment airSearchFragment;
    private OceanSearchFragment oceanSearchFragment;
    private TruckSearchFragment truckSearchFragment;

    //selector是否展開
    private boolean isSelectorOpen;

    private SharedPreferences promptPreferences;
    /**
     * Holds "1" once the tip has been shown; any other value, including the empty default, lets
     * InitView show it.
     */
    private String promptSearchFreight;

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_search_freight);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(
                R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"),
                PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Read before InitView, which needs it to decide on the tip. If the extras lack the key,
        // getInt returns 0, which matches no mode, so no fragment is added.
        searchType = getIntent().getExtras().getInt("searchType");
        tm = new ToastManagement(this);
        UserLoc = Application.getPreferences().getString("UserLoc", "");
        fragmentManager = getSupportFragmentManager();
        // The tag lookup returns fragments the manager restored when the activity is recreated, so
        // SetPageStatus sees them as non-null and does not add duplicates; on a first launch all
        // three are null.
        airSearchFragment = (AirSearchFragment) fragmentManager.findFragmentByTag("air_search");
        oceanSearchFragment = (OceanSearchFragment) fragmentManager.findFragmentByTag("ocean_search");
        truckSearchFragment = (TruckSearchFragment) fragmentManager.findFragmentByTag("truck_search");
        isSelectorOpen = false;
        // Mode 0 keeps this preferences file private to the app.
        promptPreferences = getSharedPreferences("promptPreferences", 0);
        promptSearchFreight = promptPreferences.getString("promptSearchFreight", "");
        this.InitView();
        this.SetEvent();
        // Must follow InitView, since it writes to the toolbar title and check marks bound there.
        this.SetPageStatus();

        Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("查詢價格");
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

    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(R.menu.search_record_new, paramMenu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        // Default false tells the framework the item was not handled here; search_record and home
        // keep true.
        Boolean returnValue = true;
        switch (paramMenuItem.getItemId()) {
            default:
                returnValue = false;
                break;
            case R.id.search_record:
                // Forwards the record request to the fragment that matches the current mode,
                // looked up by the same tag it was added with.
                if (searchType == 1) {
                    AirSearchFragment fragment = (AirSearchFragment) getSupportFragmentManager().findFragmentByTag("air_search");
                    fragment.ToSearchRecord();
                } else if (searchType == 2) {
                    OceanSearchFragment fragment = (OceanSearchFragment) getSupportFragmentManager().findFragmentByTag("ocean_search");
                    fragment.ToSearchRecord();
                } else if (searchType == 3) {
                    TruckSearchFragment fragment = (TruckSearchFragment) getSupportFragmentManager().findFragmentByTag("truck_search");
                    fragment.ToSearchRecord();
                }
                break;
            case android.R.id.home:
                // The toolbar's up arrow simply closes this activity.
                finish();
                break;
        }
        return returnValue;
    }

    //展開selector
    private void OpenSelector() {
        // The flag is set first, so a tap that arrives during the 200 ms animation closes the
        // selector instead of opening it again.
        isSelectorOpen = true;
        // Visibility is set right after the slide-down starts; the posted runnable clears the
        // finished animation after 200 ms, the same length used for the overlay fade.
        lly_selector.startAnimation(animShiftDown);
        lly_selector.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lly_selector.clearAnimation();
            }
        }, 200);

        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        anim.setDuration(200);
        view_gray.startAnimation(anim);
        // The gray overlay dims the content behind the selector and catches the taps that close
        // it.
        view_gray.setVisibility(View.VISIBLE);
    }

    //關閉selector
    private void CloseSelector() {
        isSelectorOpen = false;
        // The selector stays visible while the slide-up runs and is set GONE only in the runnable
        // posted for 200 ms later; the overlay instead gets GONE right after its fade-out starts.
        lly_selector.startAnimation(animShiftUp);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lly_selector.clearAnimation();
                lly_selector.setVisibility(View.GONE);
            }
        }, 200);

        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        anim.setDuration(200);
        view_gray.startAnimation(anim);
        view_gray.setVisibility(View.GONE);
    }

    //設定頁面狀態(切換Fragment)
    private void SetPageStatus() {
        // Each branch follows the same steps: add the fragment if it is missing, set the title and
        // the single visible check mark, then in a second transaction show that fragment and hide
        // the other two. Example: starting in air and then picking ocean adds OceanSearchFragment,
        // hides the air fragment and shows ocean, and both stay in the container.
        if (searchType == 1) { //航空
            if (airSearchFragment == null) {
                airSearchFragment = new AirSearchFragment();
                // A newly added fragment is visible by default; the separate show/hide transaction
                // below is what hides the others.
                fragmentTrans = fragmentManager.beginTransaction();
                fragmentTrans.add(R.id.fl_search, airSearchFragment, "air_search");
                fragmentTrans.commit();
            }

            toolbar_title.setText(getString(R.string.menu_air_transport));
            img_air_search_check.setVisibility(View.VISIBLE);
            img_ocean_search_check.setVisibility(View.GONE);
            img_truck_search_check.setVisibility(View.GONE);

            fragmentTrans = fragmentManager.beginTransaction();
            // Null checks skip modes never opened; only the current mode's fragment is sure to
            // exist at this point.
            if (airSearchFragment != null) fragmentTrans.show(airSearchFragment);
            if (oceanSearchFragment != null) fragmentTrans.hide(oceanSearchFragment);
            if (truckSearchFragment != null) fragmentTrans.hide(truckSearchFragment);
            fragmentTrans.commit();
        } else if (searchType == 2) { //海運
            if (oceanSearchFragment == null) {
                oceanSearchFragment = new OceanSearchFragment();
                fragmentTrans = fragmentManager.beginTransaction();
                fragmentTrans.add(R.id.fl_search, oceanSearchFragment, "ocean_search");
                fragmentTrans.commit();
            }

            toolbar_title.setText(getString(R.string.menu_ocean_shipment));
            img_air_search_check.setVisibility(View.GONE);
            img_ocean_search_check.setVisibility(View.VISIBLE);
            img_truck_search_check.setVisibility(View.GONE);

            fragmentTrans = fragmentManager.beginTransaction();
            if (airSearchFragment != null) fragmentTrans.hide(airSearchFragment);
            if (oceanSearchFragment != null) fragmentTrans.show(oceanSearchFragment);
            if (truckSearchFragment != null) fragmentTrans.hide(truckSearchFragment);
            fragmentTrans.commit();
        } else if (searchType == 3) { //陸運
            if (truckSearchFragment == null) {
                truckSearchFragment = new TruckSearchFragment();
                fragmentTrans = fragmentManager.beginTransaction();
                fragmentTrans.add(R.id.fl_search, truckSearchFragment, "truck_search");
                fragmentTrans.commit();
            }

            toolbar_title.setText(getString(R.string.menu_truck));
            img_air_search_check.setVisibility(View.GONE);
            img_ocean_search_check.setVisibility(View.GONE);
            img_truck_search_check.setVisibility(View.VISIBLE);

            fragmentTrans = fragmentManager.beginTransaction();
            if (airSearchFragment != null) fragmentTrans.hide(airSearchFragment);
            if (oceanSearchFragment != null) fragmentTrans.hide(oceanSearchFragment);
            if (truckSearchFragment != null) fragmentTrans.show(truckSearchFragment);
            fragmentTrans.commit();
        }
    }

    private void SetEvent() {
        //selector展開或關閉
        rly_title_selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectorOpen) {
                    CloseSelector();
                } else {
                    OpenSelector();
                }
            }
        });

        view_gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overlay taps only ever close the selector.
                if (isSelectorOpen) {
                    CloseSelector();
                }
            }
        });

        //選擇航空
        rly_select_air.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode rows act only while the selector is open; choosing the mode already shown
                // just closes the selector without rebuilding the page.
                if (isSelectorOpen) {
                    CloseSelector();

                    if (searchType != 1) {
                        searchType = 1;
                        SetPageStatus();
                    }
                }
            }
        });

        //選擇海運
        rly_select_ocean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectorOpen) {
                    CloseSelector();

                    if (searchType != 2) {
                        searchType = 2;
                        SetPageStatus();
                    }
                }
            }
        });

        //選擇陸運
        rly_select_truck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectorOpen) {
                    CloseSelector();

                    if (searchType != 3) {
                        searchType = 3;
                        SetPageStatus();
                    }
                }
            }
        });

        //關閉查詢貨運提示
        rly_desc_search_freight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the tip for this visit only; the preference was already set to "1" when
                // the tip was shown, so it does not come back.
                rly_desc_search_freight.setVisibility(View.GONE);
            }
        });
    }

    private void InitView() {
        rly_title_selector = (RelativeLayout) findViewById(R.id.rly_title_selector);
        lly_selector = (LinearLayout) findViewById(R.id.lly_selector);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        img_air_search_check = (ImageView) findViewById(R.id.img_air_search_check);
        img_ocean_search_check = (ImageView) findViewById(R.id.img_ocean_search_check);
        view_gray = findViewById(R.id.view_gray);
        rly_select_air = (RelativeLayout) findViewById(R.id.rly_select_air);
        rly_select_ocean = (RelativeLayout) findViewById(R.id.rly_select_ocean);
        rly_desc_search_freight = (RelativeLayout) findViewById(R.id.rly_desc_search_freight);
        // Loaded once and reused by every open and close of the selector.
        animShiftDown = AnimationUtils.loadAnimation(this, R.anim.anim_shift_selector_down);
        animShiftUp = AnimationUtils.loadAnimation(this, R.anim.anim_shift_selector_up);
        img_desc_search_freight = (ImageView) findViewById(R.id.img_desc_search_freight);
        img_search_loc_by_route = (ImageView) findViewById(R.id.img_search_loc_by_route);
        img_search_loc_by_keyword = (ImageView) findViewById(R.id.img_search_loc_by_keyword);
        line_truck = findViewById(R.id.line_truck);
        img_truck_search_check = (ImageView) findViewById(R.id.img_truck_search_check);
        rly_select_truck = (RelativeLayout) findViewById(R.id.rly_select_truck);

        // Truck search is offered only for the exact stored location TAIWAN; elsewhere its divider
        // line and selector row are both hidden, though searchType 3 can still arrive through the
        // intent.
        if (UserLoc.equals("TAIWAN")) {
            line_truck.setVisibility(View.VISIBLE);
            rly_select_truck.setVisibility(View.VISIBLE);
        } else {
            line_truck.setVisibility(View.GONE);
            rly_select_truck.setVisibility(View.GONE);
        }

        // Compares the whole locale string, so only exactly zh_CN gets the cn images; every other
        // locale, including other Chinese ones, gets the tw images.
        if (Locale.getDefault().toString().equals("zh_CN")) {
            // The getDrawable overload that takes a Theme exists from API 21, so older devices use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= 21) {
                img_desc_search_freight.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_02, getApplicationContext().getTheme()));
                img_search_loc_by_route.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_10, getApplicationContext().getTheme()));
                img_search_loc_by_keyword.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_11, getApplicationContext().getTheme()));
            } else {
                img_desc_search_freight.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_02));
                img_search_loc_by_route.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_10));
                img_search_loc_by_keyword.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_11));
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                img_desc_search_freight.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_02, getApplicationContext().getTheme()));
                img_search_loc_by_route.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_10, getApplicationContext().getTheme()));
                img_search_loc_by_keyword.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_11, getApplicationContext().getTheme()));
            } else {
                img_desc_search_freight.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_02));
                img_search_loc_by_route.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_10));
                img_search_loc_by_keyword.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_11));
            }
        }

        // The tip is shown the first time a non-truck mode opens and is marked as shown at once
        // with a synchronous commit. Opening truck first leaves the flag unset, so the tip appears
        // on the next launch in air or ocean. It is checked only here, so switching from truck to
        // air in the selector does not show it.
        if (searchType != 3 && !promptSearchFreight.equals("1")) {
            rly_desc_search_freight.setVisibility(View.VISIBLE);

            promptPreferences.edit().putString("promptSearchFreight", "1").commit();
            // Keeps the field in step with the stored value.
            promptSearchFreight = "1";
        }
    }
}
