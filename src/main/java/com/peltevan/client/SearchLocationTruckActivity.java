/*
 * Lets the user pick a pickup or delivery location from two swipeable pages. The first page lists
 * counties fetched from the server, and the second lists customs offices with their container
 * yards. onCreate derives regionType from the intent extras, builds both pages, then starts two
 * background HTTP requests whose JSON is turned into lists of maps on the UI thread. Tapping a
 * county opens SearchRegionActivity, and the district picked there comes back through
 * onActivityResult; tapping a yard returns at once. Either way the activity finishes with
 * RESULT_OK and "City" and "Region" extras.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.YOzPagerAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class SearchLocationTruckActivity extends AppCompatActivity {
    private ViewPager view_pager;
    private List<View> views;
    private RelativeLayout rly_left, rly_right;
    private TextView txt_left, txt_right;
    private TextView txt_left_status, txt_right_status;
    private View line_left, line_right;
    private View viewCity, viewContainerField;
    private ListView list_container_field;//ListView
    private SimpleAdapter adapterCity, adapterContainerField;
    private GridView gv_city;
    /**
     * Each map in aryCity holds "County", a Boolean "Selected" and "aryDistricts". Each map in
     * aryContainerField holds "CustomsName" and "aryYards", a list of maps with "CustomsName",
     * "Name" and "Address". Both lists back adapters, so reloads clear and refill them instead of
     * replacing them.
     */
    private ArrayList<HashMap<String, Object>> aryCity, aryContainerField;
    /**
     * strCity is set when a county is tapped, and strRegion when the district comes back from
     * SearchRegionActivity; both go into the result extras.
     */
    private String strRegion = "", strCity = "";//地區
    private ToastManagement tm;
    /**
     * Either "DEP" or "ARR", sent as the parameter of both server queries.
     */
    private String regionType;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //切換不同的介面
        setContentView(R.layout.activity_search_location_truck);
        // The caller must pass "type" ("from" or "to") and "tradeType" ("I" or "E") in the extras.
        String type = this.getIntent().getExtras().getString("type");
        String tradeType = this.getIntent().getExtras().getString("tradeType");
        // For "I", the pickup side maps to DEP and the delivery side to ARR; for "E" the mapping
        // is reversed, so tradeType "E" with type "from" queries ARR.
        if (tradeType.equals("I")) {
            if (type.equals("from")) {
                regionType = "DEP";
            } else if (type.equals("to")) {
                regionType = "ARR";
            }
        } else if(tradeType.equals("E")){
            if (type.equals("from")) {
                regionType = "ARR";
            } else if (type.equals("to")) {
                regionType = "DEP";
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // The title depends only on type, not on trade type.
        if (type.equals("from")) {
            toolbar_title.setText("選擇行政區/櫃場(取貨)");
        } else if (type.equals("to")) {
            toolbar_title.setText("選擇行政區/櫃場(送貨)");
        }

        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //初始化訊息類別
        tm = new ToastManagement(SearchLocationTruckActivity.this);

        // InitView must run before SetEvent and the queries, because they and the query callbacks
        // use the views it looks up.
        InitView();
        SetEvent();

        // Both requests run on separate threads at the same time and may finish in either order;
        // each one only updates its own page.
        QueryRegion();
        QueryContainerField();

        Application application = (Application) getApplication();//GA
        Tracker t = application.getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("選擇運送貨物區域");
        t.send(new HitBuilders.AppViewBuilder().build());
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
            // The up arrow finishes without calling setResult, so the caller sees RESULT_CANCELED.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 0xE6 matches the request code used when a county is tapped. The chosen district arrives
        // in "Region" and is paired with the strCity set at that tap, so tapping county X and then
        // district Y returns City X and Region Y.
        if (resultCode == RESULT_OK && requestCode == 0xE6) {
            strRegion = data.getExtras().get("Region").toString();
            // An empty district keeps this screen open so the user can choose again.
            if (!strRegion.equals("")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("City", strCity);
                bundle.putString("Region", strRegion);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Fetches counties with their districts for regionType and fills the county grid on page 0;
     * every failure path shows the load error text in that page's status view.
     */
    private void QueryRegion() {
        // This is an OData function call with regionType quoted inside it, so "DEP" yields
        // "...Func.GetDistricts(regionType='DEP')".
        final String serverUrl = "https://www.transport-api.example/"
                + "api/odata/Transportation_Request/Func.GetDistricts"
                + "(regionType='" + regionType + "')";
        Log.i("YOzURL", serverUrl);
        // Android does not allow network calls on the main thread, so the request runs here, and
        // views are only touched through runOnUiThread.
        Thread thread = new Thread() {//建立Thread。所有資料均在此執行
            @Override
            public void run() {
                URL url;
                HttpURLConnection connection = null;
                try {
                    url = new URL(serverUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    SharedPreferences pref = Application.getPreferences();
                    // This builds the Basic auth header from the stored user name and password
                    // joined by a colon and Base64-encoded; missing preferences give empty
                    // strings, leaving just ":" to encode.
                    String userPass = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userPass.getBytes()));
                    connection.setRequestProperty("Authorization", basicAuth);
                    final int responseCode = connection.getResponseCode();
                    // Any status other than 200 shows the error text without reading the body.
                    if (responseCode == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement;
                        // The reader is closed even when parsing throws; the JsonParseException is
                        // then handled by the outer catch.
                        try {
                            rootElement = parser.parse(reader);
                        } finally {
                            reader.close();
                        }
                        // The root of the response must be a JSON array of county objects.
                        final JsonArray result = rootElement.getAsJsonArray();
                        SearchLocationTruckActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null) {
                                    txt_left_status.setText("資料載入錯誤");
                                } else {
                                    // The status view is hidden only when data exists; an empty
                                    // array leaves it visible showing the no-data string.
                                    if (result.size() > 0) {
                                        txt_left_status.setVisibility(View.GONE);
                                    } else {
                                        txt_left_status.setText(getString(R.string.no_data));
                                    }

                                    // The same list object is kept so that an adapter already
                                    // built on it sees the new data after notifyDataSetChanged.
                                    if (aryCity == null) {
                                        aryCity = new ArrayList<>();
                                    } else {
                                        aryCity.clear();
                                    }

                                    for (int i = 0; i < result.size(); i++) {
                                        HashMap<String, Object> mapCity = new HashMap<>();
                                        // Each county object must have a "County" string and a
                                        // "Districts" array whose items carry a "District" string.
                                        mapCity.put("County", result.get(i).getAsJsonObject().get("County").getAsString());
                                        // Every county starts unselected; getView reads this flag
                                        // to choose the highlight.
                                        mapCity.put("Selected", false);
                                        JsonArray jsonDistricts = result.get(i).getAsJsonObject().get("Districts").getAsJsonArray();
                                        ArrayList<HashMap<String, String>> aryDistricts = new ArrayList<>();
                                        for (int j = 0; j < jsonDistricts.size(); j++) {
                                            HashMap<String, String> mapDistricts = new HashMap<>();
                                            mapDistricts.put("District", jsonDistricts.get(j).getAsJsonObject().get("District").getAsString());
                                            aryDistricts.add(mapDistricts);
                                        }
                                        // The whole district list is stored with its county so a
                                        // tap can hand it to SearchRegionActivity.
                                        mapCity.put("aryDistricts", aryDistricts);
                                        aryCity.add(mapCity);
                                    }

                                    // The adapter and click listener are created on the first load
                                    // only; later loads just refresh the existing adapter.
                                    if (adapterCity == null) {
                                        adapterCity = new SimpleAdapter(SearchLocationTruckActivity.this,
                                                aryCity, R.layout.item_route_search_new, new
                                                String[]{"County"}, new int[]{R.id.txt_filter_condition}) {
                                            // Colours each county cell by its "Selected" flag: the
                                            // blue background marks the tapped county and the grey
                                            // one marks the rest.
                                            public View getView(int position, View convertView, ViewGroup parent) {
                                                View view = super.getView(position, convertView, parent);
                                                RelativeLayout rly_filter_condition = (RelativeLayout) view.findViewById(R.id.rly_filter_condition);
                                                TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                                                if ((boolean) aryCity.get(position).get("Selected")) {
                                                    rly_filter_condition.setBackgroundResource(R.drawable.bg_blue_rounded07);
                                                    txt_filter_condition.setTextColor(Color.parseColor("#66A3E0"));
                                                } else {
                                                    rly_filter_condition.setBackgroundResource(R.drawable.bg_gray_rounded02);
                                                    txt_filter_condition.setTextColor(Color.parseColor("#595757"));
                                                }
                                                return view;
                                            }
                                        };
                                        gv_city.setAdapter(adapterCity);
                                        gv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                                                // Selection is single: tapping position 2 of 5 sets
                                                // index 2 to true and indexes 0, 1, 3 and 4 to false
                                                // before the grid redraws.
                                                strCity = aryCity.get(position).get("County").toString();
                                                for (int i = 0; i < aryCity.size(); i++) {
                                                    if (i == position) {
                                                        aryCity.get(i).put("Selected", true);
                                                    } else {
                                                        aryCity.get(i).put("Selected", false);
                                                    }
                                                }
                                                adapterCity.notifyDataSetChanged();
                                                Intent intent = new Intent(SearchLocationTruckActivity.this, SearchRegionActivity.class);
                                                Bundle bundle = new Bundle();
                                                // The district list travels as a Serializable extra,
                                                // which works because ArrayList and HashMap of
                                                // Strings are serializable.
                                                bundle.putSerializable("aryDistricts", (ArrayList<HashMap<String, String>>) aryCity.get(position).get("aryDistricts"));
                                                intent.putExtras(bundle);
                                                // The district picked there comes back to
                                                // onActivityResult under request code 0xE6.
                                                startActivityForResult(intent, 0xE6);
                                            }
                                        });
                                    } else {
                                        adapterCity.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    } else {
                        SearchLocationTruckActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_left_status.setText("資料載入錯誤");
                            }
                        });
                    }
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                    SearchLocationTruckActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txt_left_status.setText("資料載入錯誤");
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Follows the same request, auth and parse steps as QueryRegion, but loads customs offices
     * with their yards into the list on page 1 and reports errors in that page's status view.
     */
    private void QueryContainerField() {
        final String serverUrl = "https://www.transport-api.example/"
                + "api/odata/Transportation_Request/Func.GetContainerYards"
                + "(regionType='" + regionType + "')";
        Log.i("YOzURL", serverUrl);
        Thread thread = new Thread() {//建立Thread。所有資料均在此執行
            @Override
            public void run() {
                URL url;
                HttpURLConnection connection = null;
                try {
                    url = new URL(serverUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    SharedPreferences pref = Application.getPreferences();
                    String userPass = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userPass.getBytes()));
                    connection.setRequestProperty("Authorization", basicAuth);
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement;
                        try {
                            rootElement = parser.parse(reader);
                        } finally {
                            reader.close();
                        }
                        // The root must be an array of office objects, each with a "CustomsName"
                        // string and a "Yards" array.
                        final JsonArray result = rootElement.getAsJsonArray();
                        SearchLocationTruckActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (result == null) {
                                    txt_right_status.setText("資料載入錯誤");
                                } else {
                                    if (result.size() > 0) {
                                        txt_right_status.setVisibility(View.GONE);
                                    } else {
                                        txt_right_status.setText(getString(R.string.no_data));
                                    }

                                    if (aryContainerField == null) {
                                        aryContainerField = new ArrayList<>();
                                    } else {
                                        aryContainerField.clear();
                                    }

                                    for (int i = 0; i < result.size(); i++) {
                                        HashMap<String, Object> mapContainerField = new HashMap<>();
                                        mapContainerField.put("CustomsName", result.get(i).getAsJsonObject().get("CustomsName").getAsString());

                                        ArrayList<HashMap<String, String>> aryYards = new ArrayList<>();
                                        JsonArray jsonYards = result.get(i).getAsJsonObject().get("Yards").getAsJsonArray();
                                        for (int j = 0; j < jsonYards.size(); j++) {
                                            HashMap<String, String> mapYards = new HashMap<>();
                                            // Each yard keeps its own CustomsName, which is later
                                            // used to build the result's City text.
                                            mapYards.put("CustomsName", jsonYards.get(j).getAsJsonObject().get("CustomsName").getAsString());
                                            mapYards.put("Name", jsonYards.get(j).getAsJsonObject().get("Name").getAsString());
                                            mapYards.put("Address", jsonYards.get(j).getAsJsonObject().get("Address").getAsString());
                                            aryYards.add(mapYards);
                                        }
                                        mapContainerField.put("aryYards", aryYards);
                                        aryContainerField.add(mapContainerField);
                                    }

                                    if (adapterContainerField == null) {
                                        adapterContainerField = new SimpleAdapter(SearchLocationTruckActivity.this,
                                                aryContainerField, R.layout.item_container_field, new
                                                String[]{"CustomsName"}, new int[]{R.id.txt_name}) {
                                            // Each row holds its own GridView of yard names. A new
                                            // inner adapter and listener are built every time the
                                            // row is drawn, so they always match that row's
                                            // current position. The final position identifies the
                                            // outer row, and position1 is the yard's index within
                                            // it.
                                            public View getView(final int position, View convertView, ViewGroup parent) {
                                                View view = super.getView(position, convertView, parent);
                                                GridView gv_name = (GridView) view.findViewById(R.id.gv_name);

                                                SimpleAdapter adapterName = new SimpleAdapter(SearchLocationTruckActivity.this,
                                                        (ArrayList<HashMap<String, String>>) aryContainerField.get(position).get("aryYards"),
                                                        R.layout.item_route_search_new, new String[]{"Name"}, new int[]{R.id.txt_filter_condition});
                                                gv_name.setAdapter(adapterName);

                                                gv_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                                                        // Reads the tapped yard by its row index and yard
                                                        // index.
                                                        String Name = ((ArrayList<HashMap<String, String>>) aryContainerField.get(position).get("aryYards")).get(position1).get("Name");
                                                        String Address = ((ArrayList<HashMap<String, String>>) aryContainerField.get(position).get("aryYards")).get(position1).get("Address");
                                                        String CustomsName = ((ArrayList<HashMap<String, String>>) aryContainerField.get(position).get("aryYards")).get(position1).get("CustomsName");

                                                        Intent intent = new Intent();
                                                        Bundle bundle = new Bundle();
                                                        // City becomes "CustomsName-Name" followed by a
                                                        // newline, and Region becomes the yard address;
                                                        // office A with yard B returns City "A-B\n".
                                                        bundle.putString("City", CustomsName + "-" + Name + "\n");
                                                        bundle.putString("Region", Address);
                                                        intent.putExtras(bundle);
                                                        setResult(RESULT_OK, intent);
                                                        // A yard choice skips SearchRegionActivity and
                                                        // returns straight to the caller.
                                                        finish();
                                                    }
                                                });

                                                return view;
                                            }
                                        };
                                        list_container_field.setAdapter(adapterContainerField);
                                    } else {
                                        adapterContainerField.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    } else {
                        SearchLocationTruckActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_right_status.setText("資料載入錯誤");
                            }
                        });
                    }
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                    SearchLocationTruckActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txt_right_status.setText("資料載入錯誤");
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Index of the page whose tab is highlighted; it starts at 0.
     */
    private int currIndex;

    /**
     * First clears the highlight from tab currIndex, then highlights tab position, so it must be
     * called before currIndex is updated. Positions other than 0 and 1 are ignored.
     */
    private void SetTitleStyle(int position) {
        if (currIndex == 0) {
            txt_left.setTextColor(Color.parseColor("#898A8A"));
            line_left.setVisibility(View.GONE);
        } else if (currIndex == 1) {
            txt_right.setTextColor(Color.parseColor("#898A8A"));
            line_right.setVisibility(View.GONE);
        }

        if (position == 0) {
            txt_left.setTextColor(Color.parseColor("#66A3E0"));
            line_left.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            txt_right.setTextColor(Color.parseColor("#66A3E0"));
            line_right.setVisibility(View.VISIBLE);
        }
    }

    //頭標點累的監聽器
    private class MyOnClickListener implements View.OnClickListener {
        /**
         * Page index that this header moves the pager to. Changing the page fires onPageSelected,
         * which restyles the tabs.
         */
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            view_pager.setCurrentItem(index);
        }
    }

    //ViewPager 切換監聽器
    public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The order matters: SetTitleStyle needs the old currIndex to un-highlight the
            // previous tab.
            SetTitleStyle(position);
            currIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The left header opens page 0 (counties) and the right header opens page 1 (yards).
     */
    private void SetEvent() {
        rly_left.setOnClickListener(new MyOnClickListener(0));
        rly_right.setOnClickListener(new MyOnClickListener(1));
    }

    private void InitView() {
        //初始化頭標
        rly_left = (RelativeLayout) findViewById(R.id.rly_left);
        txt_left = (TextView) findViewById(R.id.txt_left);
        line_left = findViewById(R.id.line_left);

        rly_right = (RelativeLayout) findViewById(R.id.rly_right);
        txt_right = (TextView) findViewById(R.id.txt_right);
        line_right = findViewById(R.id.line_right);

        view_pager = (ViewPager) findViewById(R.id.view_pager);
        // Both pages are inflated without a parent and handed to the pager adapter. Their status,
        // grid and list views are therefore looked up inside these views, not in the activity
        // layout.
        viewCity = getLayoutInflater().inflate(R.layout.view_route_search_new, null);
        viewContainerField = getLayoutInflater().inflate(R.layout.view_listview, null);
        txt_left_status = (TextView) viewCity.findViewById(R.id.txt_route_status);
        txt_right_status = (TextView) viewContainerField.findViewById(R.id.txt_loading);
        gv_city = (GridView) viewCity.findViewById(R.id.gv_route);
        list_container_field = (ListView) viewContainerField.findViewById(R.id.list_quote);

        //設定滑動介面
        views = new ArrayList<>();
        views.add(viewCity);
        views.add(viewContainerField);
        // The order of views sets the page indexes (0 for counties, 1 for yards), which
        // MyOnClickListener and SetTitleStyle rely on.
        view_pager.setAdapter(new YOzPagerAdapter(views));
        view_pager.setCurrentItem(0);
        view_pager.setOnPageChangeListener(new YOzOnPageChangeListener());
    }
}
