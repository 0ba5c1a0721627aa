/*
 * Lists saved flight searches from the local database in a swipe-menu list and lets the user pick
 * one, delete one or delete all. SetRecordList reads the rows into list_air_record, holding the
 * raw from, to and time strings. It then derives items, the display maps that the adapter binds.
 * The two lists stay index-aligned, so one list position addresses both. Picking a row returns its
 * raw from and to strings to the caller as the activity result. Deleting one row rebuilds items in
 * place, while deleting all reloads everything through SetRecordList.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AirSearchRecordActivity extends AppCompatActivity {
    /**
     * Raw rows keyed fForm, fTo and fSearchTime, in cursor order. Row i here backs display row i
     * in items.
     */
    private ArrayList<HashMap<String, String>> list_air_record;
    private SwipeMenuListView list_search_record;
    private DBOpen dbOpen;
    private ToastManagement tm;
    private SimpleAdapter adapter;
    /**
     * The adapter's backing list. Single deletes refill this same object before
     * notifyDataSetChanged, because a SimpleAdapter keeps the list reference it was built with.
     */
    private List<Map<String, String>> items;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_record);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.search_record_air_title));
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        list_search_record = (SwipeMenuListView) findViewById(R.id.list_search_record);

        dbOpen = new DBOpen(this);
        tm = new ToastManagement(this);

        SetRecordList();

        // Every row gets one menu item, the delete icon, which is why the click handler only acts
        // on index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.TRANSPARENT));// 不要背景顏色
                deleteItem.setWidth(dp2px(40));//寬度40dp
                deleteItem.setIcon(R.drawable.icon_garbage_can);
                menu.addMenuItem(deleteItem);
            }
        };

        list_search_record.setMenuCreator(creator);

        list_search_record.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens the same swipe menu as a swipe. Returning true stops the long
                // press from also counting as an item click.
                list_search_record.smoothOpenMenu(position);
                return true;
            }
        });

        list_search_record.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        String strfrom = list_air_record.get(position).get("fForm");
                        String strto = list_air_record.get(position).get("fTo");
                        // The row's database id is looked up by its from and to strings. -1 means
                        // no match, and then neither the database nor the list changes.
                        int idOfData = dbOpen.CheckAirRepeat(strfrom, strto);
                        if (idOfData != -1) {
                            dbOpen.DeleteSelectedAirSearchRecode(idOfData + "");
                            // Removing from list_air_record first keeps its positions in step with
                            // the items rebuilt below.
                            list_air_record.remove(position);

                            // Rebuilt from every remaining row with the same parsing as
                            // SetRecordList, so the two lists stay aligned.
                            items.clear();
                            for (int i = 0; i < list_air_record.size(); i++) {
                                Map<String, String> item = new HashMap<>();
                                String from = list_air_record.get(i).get("fForm");
                                String to = list_air_record.get(i).get("fTo");
                                // Each stored place string is expected as "a;b\nc;d", with the
                                // Chinese line first, and is shown as "a,b" and "c,d". A value
                                // without ';' before the line break, or without a line break,
                                // makes substring throw StringIndexOutOfBoundsException.
                                item.put("chinese_from", from.substring(0, from.indexOf(";")) + "," + from.substring(from.indexOf(";") + 1, from.indexOf("\n")));
                                item.put("chinese_to", to.substring(0, to.indexOf(";")) + "," + to.substring(to.indexOf(";") + 1, to.indexOf("\n")));
                                // The English half is everything after the first line break and is
                                // split only at its first ';', so c;d;e becomes c,d;e.
                                String engFrom = from.substring(from.indexOf("\n") + 1, from.length());
                                String engTo = to.substring(to.indexOf("\n") + 1, to.length());
                                item.put("english_from", engFrom.substring(0, engFrom.indexOf(";")) + "," + engFrom.substring(engFrom.indexOf(";") + 1, engFrom.length()));
                                item.put("english_to", engTo.substring(0, engTo.indexOf(";")) + "," + engTo.substring(engTo.indexOf(";") + 1, engTo.length()));
                                item.put("search_time", list_air_record.get(i).get("fSearchTime"));
                                items.add(item);
                            }

                            adapter.notifyDataSetChanged();

                            // An empty list shows the no-data panel in place of the list contents.
                            if (list_air_record.size() > 0) {
                                findViewById(R.id.rly_no_data).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.rly_no_data).setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }
                return false;
            }
        });

        //region Google Analytics
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.search_record_air_title));
        t.send(new HitBuilders.AppViewBuilder().build());
        //endregion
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

    /**
     * applyDimension multiplies by the screen density, so 40 dp at density 2.0 is 80 px. The cast
     * drops any fraction: 40 dp at 1.33 gives 53.2, then 53.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    private void SetRecordList() {
        Cursor cursor = dbOpen.SelectAirSearchRecode();
        // moveToFirst followed by exactly getCount() rows, each ending in moveToNext, visits each
        // row once. On an empty cursor the loop never reads.
        cursor.moveToFirst();

        // 查詢結果
        if (list_air_record == null) {
            list_air_record = new ArrayList<>();
        } else {
            list_air_record.clear();
        }

        // Columns 1 to 3 are read by position as from, to and search time; column 0 is not read
        // here.
        for (int i = 0; i < cursor.getCount(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("fForm", cursor.getString(1));
            map.put("fTo", cursor.getString(2));
            map.put("fSearchTime", cursor.getString(3));
            list_air_record.add(map);

            // 將指標移至下一筆資料
            cursor.moveToNext();
        }
        cursor.close();
        if (list_air_record.size() > 0) {
            findViewById(R.id.rly_no_data).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rly_no_data).setVisibility(View.VISIBLE);
        }

        // 各欄位內容
        items = new ArrayList<>();
        // A new items list is filled on each call, and a new adapter is built below. After
        // delete-all, the view therefore binds to fresh objects instead of refilling the old ones.
        for (int i = 0; i < list_air_record.size(); i++) {
            Map<String, String> item = new HashMap<>();
            item.put("search_time", list_air_record.get(i).get("fSearchTime"));
            String from = list_air_record.get(i).get("fForm");
            String to = list_air_record.get(i).get("fTo");
            item.put("chinese_from", from.substring(0, from.indexOf(";")) + "," + from.substring(from.indexOf(";") + 1, from.indexOf("\n")));
            item.put("chinese_to", to.substring(0, to.indexOf(";")) + "," + to.substring(to.indexOf(";") + 1, to.indexOf("\n")));
            String engFrom = from.substring(from.indexOf("\n") + 1, from.length());
            String engTo = to.substring(to.indexOf("\n") + 1, to.length());
            item.put("english_from", engFrom.substring(0, engFrom.indexOf(";")) + "," + engFrom.substring(engFrom.indexOf(";") + 1, engFrom.length()));
            item.put("english_to", engTo.substring(0, engTo.indexOf(";")) + "," + engTo.substring(engTo.indexOf(";") + 1, engTo.length()));
            items.add(item);
        }
        // The five keys map to the five text views by position in the two arrays, so both arrays
        // must keep the same order and length.
        adapter = new SimpleAdapter(this, items, R.layout.item_search_record, new String[]{"chinese_from", "chinese_to", "english_from", "english_to", "search_time"}, new int[]{R.id.txt_chinese_from, R.id.txt_chinese_to, R.id.txt_english_from, R.id.txt_english_to, R.id.txt_search_time}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // For the exact locale en_US the Chinese lines are hidden. The else branch
                // restores them because rows are recycled through convertView and may still carry
                // the hidden state.
                if (Locale.getDefault().toString().equals("en_US")) {
                    view.findViewById(R.id.txt_chinese_from).setVisibility(View.GONE);
                    view.findViewById(R.id.txt_chinese_to).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.txt_chinese_from).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.txt_chinese_to).setVisibility(View.VISIBLE);
                }
                return view;
            }
        };
        list_search_record.setAdapter(adapter);

        // Re-registered on every call, replacing the previous listener. It hands back the raw
        // stored strings, not the formatted display text, under the keys from and to.
        list_search_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("from", list_air_record.get(position).get("fForm"));
                bundle.putString("to", list_air_record.get(position).get("fTo"));
                intent.putExtras(bundle);
                // RESULT_OK with this intent reaches the activity that started this one for a
                // result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_record_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for menu ids other than home and delete, leaving those to the system.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.delete:
                // Asks for confirmation only when there is something to clear; otherwise a toast
                // says there are no records.
                if (list_air_record.size() > 0) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_go_myorder);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    ((TextView) dialog.findViewById(R.id.txt_title)).setText(getString(R.string.search_record_clear_record));
                    ((TextView) dialog.findViewById(R.id.txt_subtitle)).setText(getString(R.string.search_record_check_clear_record));

                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Deletes all rows. SetRecordList then reads the now-empty table,
                            // shows the no-data panel and binds an empty adapter.
                            dbOpen.DeleteAirSearchRecode();
                            SetRecordList();
                        }
                    });
                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    tm.ShowToast(getString(R.string.search_no_record));
                }
                // The delete item counts as handled whether or not the dialog was shown.
                result = true;
                break;
        }
        return result;
    }
}
