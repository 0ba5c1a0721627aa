/*
 * Shows the saved truck route searches as a swipeable list. The user can clear all of them, delete
 * one route, or pick one to hand back to the calling activity. onCreate sets up the toolbar and
 * creates the DBOpen and ToastManagement helpers, then calls InitView, SetEvent and SetRecordData
 * in that order, because the listeners and the data load both need the views InitView looks up.
 * SetRecordData is the one path that copies database rows into aryRecord and refreshes the
 * adapter, and both delete paths call it afterwards so the list and the empty-state panel match
 * the table. Tapping a row ends the activity with RESULT_OK and that route's four place fields as
 * extras.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.swipemenulistview.SwipeMenu;
import com.peltevan.client.swipemenulistview.SwipeMenuCreator;
import com.peltevan.client.swipemenulistview.SwipeMenuItem;
import com.peltevan.client.swipemenulistview.SwipeMenuListView;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 卡拖車搜尋紀錄
 */
public class TruckSearchRecordActivity extends AppCompatActivity {

    /**
     * Swipe list with one row per record; InitView builds its swipe menu and SetEvent attaches its
     * handlers.
     */
    private SwipeMenuListView list_search_record;
    /**
     * Empty-state panel, made visible by SetRecordData only when no row was read.
     */
    private RelativeLayout rly_no_data;
    private DBOpen dbOpen;
    private ToastManagement tm;

    /**
     * Adapter data. SetRecordData clears and refills this same instance rather than replacing it,
     * because the SimpleAdapter keeps the list it was built with. Each map holds the raw city and
     * region fields used for results and deletes, plus joined addressFrom and addressTo strings
     * used for display, and list positions equal indexes here.
     */
    private ArrayList<HashMap<String, String>> aryRecord;

    /**
     * Built once on the first load; later loads only call notifyDataSetChanged on it.
     */
    private SimpleAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_record);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("卡拖車搜尋紀錄");
        setSupportActionBar(toolbar);
        // SRC_ATOP draws the tint only where the arrow is opaque, so the icon keeps its shape and
        // takes the new colour.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both helpers must exist before SetRecordData below, which queries dbOpen.
        dbOpen = new DBOpen(this);
        tm = new ToastManagement(this);

        InitView();
        SetEvent();
        SetRecordData();

        // Get tracker.
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        // Records a screen view under this screen's name on the tracker held by the Application
        // object.
        t.setScreenName("卡拖車搜尋紀錄");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // StatService.onResume and onPause are called as a pair so the statistics service can
        // bound the time this screen is in the foreground.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_record_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled here; false lets the framework process items this screen
        // does not know.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.delete://刪除按鈕
                // Confirmation is asked only when something is listed; with zero records a toast
                // is shown instead. aryRecord is never null here because onCreate loads it first.
                if(aryRecord.size() > 0) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_go_myorder);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    txt_title.setText(getString(R.string.search_record_clear_record));
                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_subtitle.setText(getString(R.string.search_record_check_clear_record));
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog is dismissed first, then every truck search row is
                            // deleted and the list reloaded, which empties it and shows the
                            // empty-state panel.
                            dialog.dismiss();
                            dbOpen.DeleteTruckAddressAll();
                            SetRecordData();
                        }
                    });
                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else{
                    tm.ShowToast(getString(R.string.search_no_record));
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Runs the truck route query, copies each row into a map in aryRecord, closes the cursor,
     * toggles the empty-state panel and then binds or refreshes the adapter.
     */
    private void SetRecordData() {
        Cursor cursor = dbOpen.QueryTruckPairAddress();
        // On an empty cursor the loop below runs zero times, so no column is read after this move.
        cursor.moveToFirst();
        if(aryRecord == null) {
            aryRecord = new ArrayList<>();
        }else{
            aryRecord.clear();
        }
        // Goes by the row count and advances the cursor after each row, so every result row is
        // read exactly once.
        for(int i = 0; i < cursor.getCount(); i++) {
            HashMap<String, String> mapRecord = new HashMap<>();

            mapRecord.put("cityFrom", cursor.getString(cursor.getColumnIndex("fCityFrom")));
            mapRecord.put("regionFrom", cursor.getString(cursor.getColumnIndex("fRegionFrom")));
            mapRecord.put("cityTo", cursor.getString(cursor.getColumnIndex("fCityTo")));
            mapRecord.put("regionTo", cursor.getString(cursor.getColumnIndex("fRegionTo")));
            mapRecord.put("searchTime", cursor.getString(cursor.getColumnIndex("fSearchTime")));
            // City and region are joined with no separator; city "X" and region "Y" give "XY".
            String addressFrom = cursor.getString(cursor.getColumnIndex("fCityFrom")) + cursor.getString(cursor.getColumnIndex("fRegionFrom"));
            String addressTo = cursor.getString(cursor.getColumnIndex("fCityTo")) + cursor.getString(cursor.getColumnIndex("fRegionTo"));
            mapRecord.put("addressFrom", addressFrom);
            mapRecord.put("addressTo", addressTo);

            aryRecord.add(mapRecord);
            cursor.moveToNext();
        }
        cursor.close();

        if(aryRecord.size() > 0) {
            // INVISIBLE hides the panel but keeps the space it takes in the layout.
            rly_no_data.setVisibility(View.INVISIBLE);
        }else{
            rly_no_data.setVisibility(View.VISIBLE);
        }

        if(adapter == null) {
            // The keys addressFrom, addressTo and searchTime fill the three matching text views of
            // item_search_record in that order.
            adapter = new SimpleAdapter(this, aryRecord, R.layout.item_search_record
                    , new String[]{"addressFrom", "addressTo", "searchTime"}
                    , new int[]{R.id.txt_chinese_from, R.id.txt_chinese_to, R.id.txt_search_time}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView txt_english_from = (TextView) v.findViewById(R.id.txt_english_from);
                    txt_english_from.setVisibility(View.GONE);
                    TextView txt_english_to = (TextView) v.findViewById(R.id.txt_english_to);
                    txt_english_to.setVisibility(View.GONE);
                    return v;
                }
            };
            list_search_record.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Converts density-independent pixels to pixels with the screen density and truncates the
     * result; at density 2.0, 40 dp becomes 80 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private void SetEvent() {
        // A long press opens the row's swipe menu. Returning true consumes the event, so the tap
        // handler, which ends the activity, does not also fire.
        list_search_record.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                list_search_record.smoothOpenMenu(position);
                return true;
            }
        });

        list_search_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the tapped record's four place fields under capitalised keys. This needs
                // the list position to equal the aryRecord index.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("CityFrom", aryRecord.get(position).get("cityFrom"));
                bundle.putString("RegionFrom", aryRecord.get(position).get("regionFrom"));
                bundle.putString("CityTo", aryRecord.get(position).get("cityTo"));
                bundle.putString("RegionTo", aryRecord.get(position).get("regionTo"));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        list_search_record.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only item InitView adds, the delete item; other indexes do
                // nothing.
                switch (index) {
                    case 0:
                        String cityFrom = aryRecord.get(position).get("cityFrom");
                        String regionFrom = aryRecord.get(position).get("regionFrom");
                        String cityTo = aryRecord.get(position).get("cityTo");
                        String regionTo = aryRecord.get(position).get("regionTo");
                        // Passes the route's four place fields, without the search time, to the
                        // delete call, then reloads the list from the table.
                        dbOpen.DeleteTruckAddressRepeat(cityFrom, regionFrom, cityTo, regionTo);
                        SetRecordData();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Must run before SetEvent and SetRecordData, which both use the views found here.
     */
    private void InitView() {
        list_search_record = (SwipeMenuListView) findViewById(R.id.list_search_record);
        rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Gives every row's menu a single item: 40 dp wide, with a garbage-can icon and a
            // ColorDrawable(0) background, which is fully transparent.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(0));
                // set item width
                deleteItem.setWidth(dp2px(40));
                // set a icon
                deleteItem.setIcon(R.drawable.icon_garbage_can);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        list_search_record.setMenuCreator(creator);
    }
}
