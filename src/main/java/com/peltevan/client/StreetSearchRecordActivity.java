/*
 * Lists saved street and door-plate searches for the city and region passed in the launching
 * Intent, read from the local database through DBOpen. Tapping a row returns its Street and
 * DoorPlate to the caller as an OK result. A swipe or long press opens a per-row delete action,
 * and the toolbar menu clears street records after a confirmation dialog. After each change
 * SetRecordData reloads aryRecord in place, refreshes the adapter and toggles an empty-state
 * panel. Screen views are reported to two analytics services.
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

public class StreetSearchRecordActivity extends AppCompatActivity
{
    private SwipeMenuListView list_search_record;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String,String>> aryRecord;
    private ToastManagement tm;
    private RelativeLayout rly_no_data;  // 無資料
    private String city;  // 市
    private String region;// 區

    private DBOpen dbOpen;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_record);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txt_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        txt_title.setText("街道門牌搜尋記錄");
        setSupportActionBar(toolbar);
        // 設置返回鍵的圖案顏色
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        dbOpen = new DBOpen(StreetSearchRecordActivity.this);
        tm = new ToastManagement(StreetSearchRecordActivity.this);

        // 接收值
        Bundle bundle = getIntent().getExtras();
        // City and Region come from the launching Intent's extras and scope every read and per-row
        // delete. The caller must supply extras, since getExtras is dereferenced directly.
        city = bundle.getString("City");
        region = bundle.getString("Region");

        // InitView must precede SetRecordData, which writes to rly_no_data and list_search_record.
        // SetEvent only attaches listeners, so it can sit in between.
        InitView();
        SetEvent();
        SetRecordData();

        // 設置螢幕名稱(Google)
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("街道門牌搜尋記錄");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //百度統計(Baidu)
        StatService.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        //百度統計(Baidu)
        StatService.onPause(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_record_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // 返回鍵
                finish();
                return true;
            case R.id.delete:
                // 刪除
                if (aryRecord.size()>0)
                {
                    final Dialog dialog = new Dialog(StreetSearchRecordActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_go_myorder);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_title.setText(getString(R.string.search_record_clear_record));
                    txt_subtitle.setText(getString(R.string.search_record_check_clear_record));
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // 將街道門牌搜尋記錄刪除
                            dbOpen.DeleteStreetSearchRecordAll();
                            // 重新讀取搜尋記錄
                            SetRecordData();
                        }
                    });
                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                else
                {
                    tm.ShowToast(getString(R.string.search_no_record));
                }
                return true;
        }
        return false;
    }


    /**
     * Rebuilds aryRecord from the database rows for city and region. Clearing and refilling the
     * same list keeps the adapter's reference valid, so notifyDataSetChanged is enough after the
     * first call. The cursor is closed once every row is copied.
     */
    private void SetRecordData()
    {
        // 讀取街道門牌搜尋記錄
        Cursor cursor = dbOpen.GetSearchStreetRecord(city, region);
        // One moveToNext per loop pass after moveToFirst walks exactly getCount rows. On an empty
        // cursor the loop body never runs.
        cursor.moveToFirst();

        if(aryRecord==null)
        {
            aryRecord = new ArrayList<HashMap<String, String>>();
        }
        else
        {
            aryRecord.clear();
        }

        for (int i=0;i<cursor.getCount();i++)
        {
            HashMap<String,String> mapRecord = new HashMap<>();
            mapRecord.put("Street",cursor.getString(cursor.getColumnIndex("fStreet")));
            mapRecord.put("DoorPlate",cursor.getString(cursor.getColumnIndex("fDoorPlate")));
            mapRecord.put("SearchTime",cursor.getString(cursor.getColumnIndex("fSearchTime")));
            // 組合顯示到畫面的文字串
            String address = mapRecord.get("Street") + mapRecord.get("DoorPlate");

            mapRecord.put("Address",address);
            aryRecord.add(mapRecord);
            cursor.moveToNext();
        }
        cursor.close();

        if (aryRecord.size()>0)
        {
            // INVISIBLE rather than GONE keeps the panel's space in the layout while rows exist.
            rly_no_data.setVisibility(View.INVISIBLE);
        }
        else
        {
            rly_no_data.setVisibility(View.VISIBLE);
        }

        // The first call binds Address and SearchTime to the row layout. Later calls reuse that
        // adapter over the refilled list.
        if (adapter == null)
        {
            adapter = new SimpleAdapter(StreetSearchRecordActivity.this,aryRecord,R.layout.item_street_search_record,
                    new String[]{"Address", "SearchTime"},
                    new int[]{R.id.txt_street_name, R.id.txt_search_time});
            list_search_record.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Converts dp to pixels using the screen density, and the int cast truncates. For example, 40
     * dp at density 1.5 gives 60 px, and 15 dp at 1.5 gives 22 px.
     */
    private int dp2px(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private void SetEvent()
    {
        list_search_record.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // A long press opens the same menu a swipe does. Returning true consumes the
                // press, so no item click follows.
                list_search_record.smoothOpenMenu(position);
                return true;
            }
        });

        list_search_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // The caller receives the raw Street and DoorPlate parts, not the joined Address.
                bundle.putString("Street",aryRecord.get(position).get("Street"));
                bundle.putString("DoorPlate",aryRecord.get(position).get("DoorPlate"));

                intent.putExtras(bundle);
                // RESULT_OK plus finish sends the chosen record straight back to whoever started
                // this screen for a result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        list_search_record.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
                switch (index)
                {
                    // Index 0 is the only menu item, the delete button that InitView's creator
                    // adds.
                    case 0:
                        // 刪除
                        dbOpen.DeleteSearchRecordStreet(city, region,aryRecord.get(position).get("Street"),aryRecord.get(position).get("DoorPlate"));
                        SetRecordData();
                        break;
                }
                return false;
            }
        });
    }

    private void InitView()
    {
        list_search_record = (SwipeMenuListView) findViewById(R.id.list_search_record);
        rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
        // Runs for each row's menu and adds one delete item. The item is 40 dp wide via dp2px and
        // has a transparent background, so only the garbage-can icon shows.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu swipeMenu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.TRANSPARENT));
                deleteItem.setWidth(dp2px(40));
                deleteItem.setIcon(R.drawable.icon_garbage_can);

                swipeMenu.addMenuItem(deleteItem);
            }
        };
        list_search_record.setMenuCreator(creator);
    }

}
