/*
 * Lets the user pick an airport, a port or a carrier and hands the choice back to the launching
 * screen through setResult. onCreate reads the method, locType, orderType and queryLocation
 * extras, and these choose the tables, weight columns, titles and list layout used by every later
 * method. For "from" and "to", SearchDefaultLocation builds a sectioned list from the local
 * database and starts two worker threads, GetPopular and GetCurrentLocation. Those threads fill
 * the popular and current-city sections and push them into searchLocationAdapter on the UI thread.
 * For "carrier", SearchDefaultCarrier builds the list, and typing in the search box swaps in a
 * keyword result list. A click writes locName or carrierName into the launching intent's extras
 * and finishes.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBManager;
import com.peltevan.client.unit.PinnedSectionListView;
import com.peltevan.client.unit.SearchCarrierAdapter;
import com.peltevan.client.unit.SearchLocationAdapter;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.YOzSideBar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class SearchLocationActivity extends AppCompatActivity implements YOzSideBar.OnTouchingLetterChangedListener{
    private String currentCountry, currentCity;
    /**
     * Transport kind, either "air" or "ocean"; it picks between the airport and ocean tables,
     * titles and hints throughout.
     */
    private String method;
    /**
     * "from", "to" or "carrier"; the first two give the sectioned location list with the side bar,
     * and "carrier" gives the carrier list with the side bar hidden.
     */
    private String locType;
    /**
     * "buy" or "sale"; it picks the search weight columns or the upload weight columns when
     * location rows are ranked.
     */
    private String orderType;
    /**
     * Location text sent to the server in GetPopular; onCreate trims it to the part after the line
     * break and URL-encodes it before use.
     */
    private String queryLocation;
    private YOzSideBar sideBar;
    private TextView txt_letter;
    private Animation anim_fade_out;
    private Animation anim_fade_in;
    private EditText edit_search;
    private ImageView img_search_delete;
    /**
     * aryDefaultLoc backs the default list, and its "type" key ("head", "body", "popular",
     * "current", "record") tells headers from rows. arySearchResult backs the keyword list and is
     * indexed by click position. The popular and current lists are replaced from worker threads,
     * and the record list is filled from the database.
     */
    private ArrayList<HashMap<String, String>> aryDefaultLoc, arySearchResult, aryPopularCity, aryCurrentCity, aryRecordCity;
    private PinnedSectionListView list_search_default;
    private ListView list_search_result;
    private SimpleAdapter keywordAdapter;
    /**
     * Created on the UI thread with the activity, so the delayed overlay hide runs on the UI
     * thread.
     */
    private Handler handler = new Handler(){};
    /**
     * A single shared runnable, so removeCallbacks can cancel a pending hide before another one is
     * posted.
     */
    private OverlayThread overlayThread = new OverlayThread();
    /**
     * True until the first non-empty input after the box was empty, so the fade-in plays once per
     * switch from the default list to the result list.
     */
    private boolean isShowAnim = true;
    /**
     * The launching intent, reused as the result intent; its extras get the chosen name added
     * before setResult.
     */
    private Intent intent;
    private ToastManagement tm;
    private SearchLocationAdapter searchLocationAdapter;
    private DBManager dbManager;

    /**
     * Empty default; onCreate overwrites it from the extras, where it can become null, which is
     * why the check in onCreate tests for null too.
     */
    public SearchLocationActivity(){
        queryLocation = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);

        // Country and city saved under this preferences file, with empty strings when they are
        // absent.
        SharedPreferences currentCountryPreferences = getSharedPreferences("currentCountryPreferences", MODE_PRIVATE);

        currentCountry = currentCountryPreferences.getString("currentCountry", "");
        currentCity = currentCountryPreferences.getString("currentCity", "");

        dbManager = new DBManager(this);

        tm = new ToastManagement(this);

        intent = this.getIntent();
        // The launcher must put method, locType and orderType in the extras, since equals is
        // called on them with no null check.
        Bundle bundle = intent.getExtras();
        method = bundle.getString("method");
        locType = bundle.getString("locType");
        orderType = bundle.getString("orderType");
        queryLocation = bundle.getString("queryLocation");

        // Worked trace for an input of "X\nHong Kong;China": trimming gives "Hong Kong;China", and
        // encoding then gives "Hong%20Kong%3BChina". A value with no line break is kept whole,
        // because indexOf returns -1 and the substring starts at 0.
        if (queryLocation != null && !queryLocation.equals("")) {
            try {
                //只保留換行後的英文名字
                queryLocation = queryLocation.substring(queryLocation.indexOf("\n") + 1, queryLocation.length());
                // URLEncoder does form encoding and turns spaces into '+'. Replacing '+' with %20
                // makes the value fit inside the request URL: "Hong Kong" becomes "Hong%20Kong",
                // and ';' becomes %3B. A literal '+' in the input is already %2B here, so the
                // replace leaves it alone.
                // Single quotes are doubled first so the value stays inside its quoted argument.
                queryLocation = URLEncoder.encode(queryLocation.replace("'", "''"), "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        //顶部Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // The title follows the method and locType pair; any other pair leaves the layout's
        // default title text.
        if (method.equals("air")){
            if (locType.equals("from")){
                toolbar_title.setText(getString(R.string.looking_departure_airport));
            }
            else if (locType.equals("to")){
                toolbar_title.setText(getString(R.string.looking_arrival_airport));
            }
            else if (locType.equals("carrier")){
                toolbar_title.setText(getString(R.string.looking_airlines));
            }
        }
        else if (method.equals("ocean")){
            if (locType.equals("from")){
                toolbar_title.setText(getString(R.string.looking_departure_port));
            }
            else if (locType.equals("to")){
                toolbar_title.setText(getString(R.string.looking_arrival_port));
            }
            else if (locType.equals("carrier")){
                toolbar_title.setText(getString(R.string.looking_shipping_company));
            }
        }

        this.setSupportActionBar(toolbar);

        //修改Toolbar返回鍵的顏色
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // InitView must run first, because SetEvent and SetAdapter use the views and animations it
        // looks up.
        InitView();
        SetEvent();

        //初始化Listview內容
        SetAdapter();

        //記錄Google Analytics畫面
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.search_loc));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public void onResume(){
        super.onResume();

        // Paired with the StatService.onPause call below, so the analytics session covers the time
        // the screen is in front.
        StatService.onResume(this);
    }

    public void onPause(){
        super.onPause();

        StatService.onPause(this);
    }

    /**
     * Called by the side bar. The three section labels are shortened to a single character for the
     * overlay: the first character of current and popular, and everything after the first
     * character of most. Any other label is shown as given.
     */
    public void onTouchingLetterChanged(String s) {
        // 该字母首次出现的位置
        if (s.equals(getString(R.string.current)))
            txt_letter.setText(getString(R.string.current).substring(0, 1));
        else if (s.equals(getString(R.string.most)))
            txt_letter.setText(getString(R.string.most).substring(1));
        else if (s.equals(getString(R.string.popular)))
            txt_letter.setText(getString(R.string.popular).substring(0, 1));
        else
            txt_letter.setText(s);
        txt_letter.setVisibility(View.VISIBLE);
        // Cancelling the pending hide before posting a new one keeps the overlay visible until 500
        // ms after the last letter change, rather than 500 ms after the first.
        handler.removeCallbacks(overlayThread);
        handler.postDelayed(overlayThread, 500);

        // AlphaIndexer runs twice, once for the test and once for the position; -1 means no
        // matching header, and then the list does not scroll.
        if (AlphaIndexer(s) >= 0) {
            int position = AlphaIndexer(s);
            list_search_default.setSelection(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home arrow is consumed; returning false for other items lets the
        // framework go on handling them.
        boolean blnReturn = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                blnReturn = false;
                break;
        }
        return blnReturn;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, so the back arrow and a selection both use the same exit
        // transition.
        overridePendingTransition(R.anim.anim_to_enter, R.anim.anim_to_exit);
    }

    //根據字母改變ListView位置
    public int AlphaIndexer(String letter) {
        // Scans aryDefaultLoc for header rows and returns the position of the first match, or -1.
        // Only location lists are searched, so for carriers the result is always -1.
        int index = -1;
        if (locType.equals("from") || locType.equals("to")) {
            for (int i = 0; i < aryDefaultLoc.size(); i++) {
                if (aryDefaultLoc.get(i).get("type").toString().equals("head")) {
                    // Only header rows are tested. A header whose label equals the touched letter
                    // wins before any symbol case is checked. So the symbol branches run on the
                    // first header that does not match, which is normally the Popular header at 0.
                    if (aryDefaultLoc.get(i).get("locName").toString().equals(letter)) {
                        index = i;
                        break;
                    }
                    else {
                        // This symbol jumps to row 0, the first header that SearchDefaultLocation
                        // adds.
                        if (letter.equals("\u272F")){
                            index = 0;
                            break;
                        }
                        else if (letter.equals("\u2743")){
                            // Fixed position 6: SearchDefaultLocation always adds three
                            // head-and-placeholder pairs (rows 0 to 5) before the letter headers.
                            // So row 6 is the first letter header whenever the A-Z query returns
                            // any row.
                            index = 6;
                            break;
                        }
                        else if (letter.equals("\u2764")
                                && aryDefaultLoc.get(i).get("locName").toString().startsWith("Recently")) {
                            index = i;
                            break;
                        }
                    }
                }
            }
        }
        return index;
    }

    //依照地點或航空/船運公司設定Adapter
    private void SetAdapter() {
        // Location mode. The default list is built and searchLocationAdapter is created within
        // this one call on the UI thread, so the results that GetPopular and GetCurrentLocation
        // post back can only run after the adapter exists.
        if (locType.equals("from") || locType.equals("to")) {
            aryDefaultLoc = SearchDefaultLocation(currentCountry, currentCity);

            // The adapter gets the three section lists as they are now, which are empty; the
            // worker threads later hand over filled lists through SetPopularCity and
            // SetCurrentCity.
            searchLocationAdapter = new SearchLocationAdapter(aryDefaultLoc, aryPopularCity, aryCurrentCity, aryRecordCity, this, intent);
            list_search_default.setAdapter(searchLocationAdapter);

            list_search_default.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    // Header rows are ignored; any other row type returns its locName.
                    if (!aryDefaultLoc.get(position).get("type").toString().equals("head")) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        String locName = aryDefaultLoc.get(position).get("locName");
                        // Strips the trailing "-code" part: "A;B\nC;D-XYZ" becomes "A;B\nC;D". The
                        // row must contain '-', because lastIndexOf gives -1 otherwise and
                        // substring(0, -1) throws.
                        locName = locName.substring(0, locName.lastIndexOf("-"));

                        // The chosen name is added to the launching intent's own extras, so every
                        // extra the caller sent comes back with the result as well.
                        Bundle bundle = intent.getExtras();
                        bundle.putString("locName", locName);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });

            list_search_result.setAdapter(keywordAdapter);

            list_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    Bundle bundle = intent.getExtras();
                    // Keyword rows already store locName without the code suffix (see
                    // SearchLocKeyword), so it is used as is.
                    bundle.putString("locName", arySearchResult.get(position).get("locName"));
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
        else if (locType.equals("carrier")) {
            // Carrier mode: a flat list with headers, handed to SearchCarrierAdapter along with
            // the method.
            aryDefaultLoc = SearchDefaultCarrier();

            list_search_default.setAdapter(new SearchCarrierAdapter(aryDefaultLoc, this, method));

            list_search_default.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    // As in location mode, clicks on header rows do nothing.
                    if (!aryDefaultLoc.get(position).get("type").toString().equals("head")) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        String carrierName = aryDefaultLoc.get(position).get("carrierName");

                        Bundle bundle = intent.getExtras();
                        bundle.putString("carrierName", carrierName);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });

            list_search_result.setAdapter(keywordAdapter);

            list_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    Bundle bundle = intent.getExtras();
                    bundle.putString("carrierName", arySearchResult.get(position).get("carrierName"));
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    //透過本機資料庫查詢常用航空/船運
    private ArrayList<HashMap<String, String>> SearchDefaultCarrier(){
        // Builds the carrier list: a commonly-used header with up to 10 carriers of positive
        // weight, then a company header with every carrier sorted by name. A carrier can therefore
        // appear in both sections.
        ArrayList<HashMap<String, String>> aryCarrier = new ArrayList<HashMap<String, String>>();

        //Commonly Used
        HashMap<String, String> mapCarrier = new HashMap<String, String>();
        mapCarrier.put("carrierName", getString(R.string.commonly_used));
        mapCarrier.put("type", "head");
        aryCarrier.add(mapCarrier);

        //Get Top 10 Carrier
        String sql = "";
        // Top carriers are those with fCarrierWeights above zero, highest first, with at most 10.
        if (method.equals("air")){
            sql = "SELECT * FROM tAirCarrier WHERE fCarrierWeights > 0 ORDER BY fCarrierWeights DESC LIMIT 10;";
        }
        else if (method.equals("ocean")){
            sql = "SELECT * FROM tOceanCarrier WHERE fCarrierWeights > 0 ORDER BY fCarrierWeights DESC LIMIT 10;";
        }

        // moveToFirst before the loop; the loop then reads each row by position and advances, and
        // runs zero times on an empty cursor.
        Cursor cursor = dbManager.QueryBySQL(sql);
        cursor.moveToFirst();

        // Exact match on the locale string: only "zh_CN" reads the CN name column, and every other
        // locale reads the TW column.
        if (Locale.getDefault().toString().equals("zh_CN")) {
            for(int i = 0; i < cursor.getCount(); i ++){
                HashMap<String, String> mapCarrier1 = new HashMap<String, String>();
                mapCarrier1.put("carrierName", cursor.getString(cursor.getColumnIndex("fCarrierNameCN")));
                mapCarrier1.put("type", "body");
                aryCarrier.add(mapCarrier1);
                cursor.moveToNext();
            }
        }
        else{
            for(int i = 0; i < cursor.getCount(); i ++){
                HashMap<String, String> mapCarrier1 = new HashMap<String, String>();
                mapCarrier1.put("carrierName", cursor.getString(cursor.getColumnIndex("fCarrierNameTW")));
                mapCarrier1.put("type", "body");
                aryCarrier.add(mapCarrier1);
                cursor.moveToNext();
            }
        }
        cursor.close();

        //Get A-Z Carrier
        if (method.equals("air")) {
            // The second header label depends on the method; the query then lists all carriers of
            // that kind in ascending name order.
            mapCarrier = new HashMap<String, String>();
            mapCarrier.put("carrierName", getString(R.string.air_company));
            mapCarrier.put("type", "head");
            aryCarrier.add(mapCarrier);

            sql = "SELECT * FROM tAirCarrier ORDER BY fCarrierName ASC;";
        }
        else if (method.equals("ocean")) {
            mapCarrier = new HashMap<String, String>();
            mapCarrier.put("carrierName", getString(R.string.ocean_company));
            mapCarrier.put("type", "head");
            aryCarrier.add(mapCarrier);

            sql = "SELECT * FROM tOceanCarrier ORDER BY fCarrierName ASC;";
        }

        cursor = dbManager.QueryBySQL(sql);
        cursor.moveToFirst();

        if (Locale.getDefault().toString().equals("zh_CN")) {
            for(int i = 0; i < cursor.getCount(); i ++){
                HashMap<String, String> mapCarrier1 = new HashMap<String, String>();
                mapCarrier1.put("carrierName", cursor.getString(cursor.getColumnIndex("fCarrierNameCN")));
                mapCarrier1.put("type", "body");
                aryCarrier.add(mapCarrier1);
                cursor.moveToNext();
            }
        }
        else{
            for(int i = 0; i < cursor.getCount(); i ++){
                HashMap<String, String> mapCarrier1 = new HashMap<String, String>();
                mapCarrier1.put("carrierName", cursor.getString(cursor.getColumnIndex("fCarrierNameTW")));
                mapCarrier1.put("type", "body");
                aryCarrier.add(mapCarrier1);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return aryCarrier;
    }

    /**
     * Fetches the popular locations for the current direction from the freight server on a worker
     * thread, then replaces aryPopularCity and refreshes the adapter on the UI thread.
     */
    private void GetPopular(){
        String serverUrl = "";
        String currentCriteria = "";
        // "F" for departure and "T" for arrival; it becomes the currentCriteria argument of the
        // server function.
        if (locType.equals("from")){
            currentCriteria = "F";
        }
        else if (locType.equals("to")){
            currentCriteria = "T";
        }

        if (method.equals("air")){
            // queryLocation is spliced into the quoted function argument; onCreate has already
            // doubled its single quotes and percent-encoded it for this.
            serverUrl = "https://www.freight-service.example/api/odata/Freight/Func.GetAirports_Quoted(" +
                    "currentCriteria='" + currentCriteria + "'," +
                    "queryLocation='" + queryLocation + "')";
        }
        else if (method.equals("ocean")){
            serverUrl = "https://www.freight-service.example/api/odata/Freight/Func.GetPorts_Quoted(" +
                    "currentCriteria='" + currentCriteria + "'," +
                    "queryLocation='" + queryLocation + "')";
        }
        Log.i("YOzGet", serverUrl);

        // The worker thread can only capture a final local, so the URL is copied here.
        final String finalServerUrl = serverUrl;
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(finalServerUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    // HTTP Basic auth: "Basic " plus the Base64 of "user:password". For "u" and
                    // "p" the header is "Basic dTpw". getBytes uses the platform default charset.
                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    //用Base64編碼帳號和密碼
                    Base64 base64 = new Base64();
                    String basicAuth = "Basic " + new String(base64.encode(userCredentials.getBytes()));
                    connection.setRequestProperty("Authorization", basicAuth);

                    // Only status 200 is parsed; any other status shows the query_fail toast and
                    // leaves aryPopularCity unchanged.
                    if (connection.getResponseCode() == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        reader.close();
                        // The body must be a JSON object whose "value" member is an array of
                        // strings, one per location.
                        JsonArray value = rootElement.getAsJsonObject().get("value").getAsJsonArray();

                        aryPopularCity = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < value.size(); i++) {
                            HashMap mapLoc;

                            String strPopularLocation = value.get(i).getAsString();
                            String locName;
                            String shortName;

                            // Each string is split on ';' and '/'. For "A;B/C;D/E/F/G;H" the parts
                            // are A to H in order, and the English form becomes "A;B\nC;D-E" with
                            // short name "A". The zh_CN form needs at least 8 parts and the other
                            // form at least 5.
                            String[] locations = strPopularLocation.split(";|/");
                            if (Locale.getDefault().toString().equals("zh_CN")){
                                // zh_CN uses parts 6 and 7 for the first line, and its short name
                                // is part 6.
                                locName = locations[6] + ";" + locations[7] + "\n" + locations[2] + ";" + locations[3] + "-" + locations[4];
                                shortName = locations[6];
                            }
                            else{
                                locName = locations[0] + ";" + locations[1] + "\n" + locations[2] + ";" + locations[3] + "-" + locations[4];
                                shortName = locations[0];
                            }

                            mapLoc = new HashMap<String, String>();
                            mapLoc.put("locName", locName);
                            mapLoc.put("shortName", shortName);
                            // The "type" key is set here, but these maps go into the adapter's
                            // popular section rather than into aryDefaultLoc.
                            mapLoc.put("type", "popular");
                            aryPopularCity.add(mapLoc);
                        }
                    }
                    else {
                        // Toasts must be shown on the UI thread, so they are posted with
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                } finally {
                    // Always runs, after success or failure. On failure aryPopularCity is still
                    // the empty list from SearchDefaultLocation, so the adapter gets an empty
                    // popular section.
                    if (connection != null)
                        connection.disconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is handed over and the adapter redrawn on the UI thread,
                            // because adapter changes must happen there.
                            searchLocationAdapter.SetPopularCity(aryPopularCity);
                            searchLocationAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Asks a public IP geolocation service for the device's city, matches it against the local
     * location table, then hands aryCurrentCity to the adapter on the UI thread.
     */
    private void GetCurrentLocation(){
        // No credentials are sent to this endpoint, unlike the freight server call.
        String serverUrl = "http://ip-api.com/json/";
        Log.i("YOzGet", serverUrl);

        final String finalServerUrl = serverUrl;
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(finalServerUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    if (connection.getResponseCode() == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        reader.close();
                        //跳脫單引號，避免城市名稱破壞SQL
                        String city = rootElement.getAsJsonObject().get("city").getAsString().replaceAll("'", "''");

                        // The city name, with single quotes already doubled, is matched anywhere
                        // inside fEnglishCity; method picks the airport or ocean table.
                        String sql = "";
                        if (method.equals("air")) {
                            sql = "SELECT * FROM tAirportsLoc WHERE fEnglishCity LIKE '%" + city + "%';";
                        }
                        else if (method.equals("ocean")) {
                            sql = "SELECT * FROM tOceanShippingLoc WHERE fEnglishCity LIKE '%" + city + "%';";
                        }

                        // The database is queried from this worker thread, not the UI thread.
                        Cursor cursor = dbManager.QueryBySQL(sql);
                        cursor.moveToFirst();

                        // A new list is built and only handed to the adapter in the finally block,
                        // so the UI never sees it half filled.
                        aryCurrentCity = new ArrayList<HashMap<String, String>>();
                        if (Locale.getDefault().toString().equals("zh_CN")) {
                            HashMap mapLoc;
                            for (int i = 0; i < cursor.getCount(); i++) {
                                mapLoc = new HashMap<String, String>();
                                mapLoc.put("locName", cursor.getString(cursor.getColumnIndex("fChineseCityCN")) + ";" + cursor.getString(cursor.getColumnIndex("fChineseCountryCN"))
                                        + "\n" + cursor.getString(cursor.getColumnIndex("fEnglishCity")) + ";" + cursor.getString(cursor.getColumnIndex("fEnglishCountry"))
                                        + "-" + cursor.getString(cursor.getColumnIndex("fCode")));
                                mapLoc.put("shortName", cursor.getString(cursor.getColumnIndex("fChineseCityCN")));
                                aryCurrentCity.add(mapLoc);
                                cursor.moveToNext();
                            }
                        } else {
                            HashMap mapLoc;
                            for (int i = 0; i < cursor.getCount(); i++) {
                                mapLoc = new HashMap<String, String>();
                                String locName = cursor.getString(cursor.getColumnIndex("fLocName"));
                                mapLoc.put("locName", locName);
                                // The short name is the text before the first ';'; each fLocName
                                // must contain ';', because otherwise substring(0, -1) throws.
                                mapLoc.put("shortName", locName.substring(0, locName.indexOf(";")));
                                aryCurrentCity.add(mapLoc);
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                } finally {
                    if (connection != null)
                        connection.disconnect();
                    // Runs whether the request succeeded or not; on failure the current section
                    // gets the empty list set up in SearchDefaultLocation.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchLocationAdapter.SetCurrentCity(aryCurrentCity);
                            searchLocationAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    //透過本機資料庫查詢預設登陸地或港口
    private ArrayList<HashMap<String, String>> SearchDefaultLocation(String currentCountry, String currentCity) {
        // Builds the default location list: three fixed head-and-placeholder pairs (popular,
        // current, record) followed by every location grouped under letter headers. The record
        // rows go to aryRecordCity, not into the returned list.
        ArrayList<HashMap<String, String>> aryLoc = new ArrayList<HashMap<String, String>>();
        // The section lists are reset to empty before the worker threads start, so the adapter
        // always receives a non-null list even if a request fails.
        aryCurrentCity = new ArrayList<HashMap<String, String>>();
        aryRecordCity = new ArrayList<HashMap<String, String>>();
        aryPopularCity = new ArrayList<HashMap<String, String>>();
        HashMap mapLoc;
        String sql = "";

        //Popular
        mapLoc = new HashMap<String, String>();
        // Row 0; AlphaIndexer sends the first side-bar symbol here.
        mapLoc.put("locName", getString(R.string.popular));
        mapLoc.put("type", "head");
        aryLoc.add(mapLoc);

        mapLoc = new HashMap<String, String>();
        // The placeholder's empty locName suggests the adapter draws the section itself from the
        // matching list rather than from this row.
        mapLoc.put("locName", "");
        mapLoc.put("type", "popular");
        aryLoc.add(mapLoc);

        // Starts the popular fetch at once; its result reaches the adapter after onCreate returns.
        GetPopular();

        //Search Current Location
        mapLoc = new HashMap<String, String>();
        mapLoc.put("locName", getString(R.string.search_current_location));
        mapLoc.put("type", "head");
        aryLoc.add(mapLoc);

        mapLoc = new HashMap<String, String>();
        mapLoc.put("locName", "");
        mapLoc.put("type", "current");
        aryLoc.add(mapLoc);

        GetCurrentLocation();

        //Recently Used
        mapLoc = new HashMap<String, String>();
        // Header label comes from the commonly_used string; AlphaIndexer finds this header only if
        // that label starts with "Recently".
        mapLoc.put("locName", getString(R.string.commonly_used));
        mapLoc.put("type", "head");
        aryLoc.add(mapLoc);

        mapLoc = new HashMap<String, String>();
        mapLoc.put("locName", "");
        mapLoc.put("type", "record");
        aryLoc.add(mapLoc);

        // Eight cases (buy or sale, air or ocean, from or to) each pick one weight column; only
        // locations with a weight above zero are kept, highest first, with at most 10.
        if (orderType.equals("buy")) {
            if (method.equals("air") && locType.equals("from")) {
                sql = "SELECT * FROM tAirportsLoc WHERE fSearchLocFromWeights > 0 ORDER BY fSearchLocFromWeights DESC LIMIT 10;";
            } else if (method.equals("air") && locType.equals("to")) {
                sql = "SELECT * FROM tAirportsLoc WHERE fSearchLocToWeights > 0 ORDER BY fSearchLocToWeights DESC LIMIT 10;";
            } else if (method.equals("ocean") && locType.equals("from")) {
                sql = "SELECT * FROM tOceanShippingLoc WHERE fSearchLocFromWeights > 0 ORDER BY fSearchLocFromWeights DESC LIMIT 10;";
            } else if (method.equals("ocean") && locType.equals("to")) {
                sql = "SELECT * FROM tOceanShippingLoc WHERE fSearchLocToWeights > 0 ORDER BY fSearchLocToWeights DESC LIMIT 10;";
            }
        }
        else if (orderType.equals("sale")) {
            if (method.equals("air") && locType.equals("from")) {
                sql = "SELECT * FROM tAirportsLoc WHERE fUploadLocFromWeights > 0 ORDER BY fUploadLocFromWeights DESC LIMIT 10;";
            } else if (method.equals("air") && locType.equals("to")) {
                sql = "SELECT * FROM tAirportsLoc WHERE fUploadLocToWeights > 0 ORDER BY fUploadLocToWeights DESC LIMIT 10;";
            } else if (method.equals("ocean") && locType.equals("from")) {
                sql = "SELECT * FROM tOceanShippingLoc WHERE fUploadLocFromWeights > 0 ORDER BY fUploadLocFromWeights DESC LIMIT 10;";
            } else if (method.equals("ocean") && locType.equals("to")) {
                sql = "SELECT * FROM tOceanShippingLoc WHERE fUploadLocToWeights > 0 ORDER BY fUploadLocToWeights DESC LIMIT 10;";
            }
        }

        // These top-weighted rows fill aryRecordCity, the record section.
        Cursor cursor = dbManager.QueryBySQL(sql);
        cursor.moveToFirst();

        // zh_CN builds "CityCN;CountryCN\nCity;Country-Code" from separate columns, and other
        // locales use the ready-made fLocName.
        if (Locale.getDefault().toString().equals("zh_CN")) {
            for(int i = 0; i < cursor.getCount(); i ++){
                mapLoc = new HashMap<String, String>();
                mapLoc.put("locName", cursor.getString(cursor.getColumnIndex("fChineseCityCN")) + ";" + cursor.getString(cursor.getColumnIndex("fChineseCountryCN"))
                        + "\n" + cursor.getString(cursor.getColumnIndex("fEnglishCity")) + ";" + cursor.getString(cursor.getColumnIndex("fEnglishCountry"))
                        + "-" + cursor.getString(cursor.getColumnIndex("fCode")));
                mapLoc.put("shortName", cursor.getString(cursor.getColumnIndex("fChineseCityCN")));
                aryRecordCity.add(mapLoc);
                cursor.moveToNext();
            }
        }
        else{
            HashMap mapLoc1;
            for(int i = 0; i < cursor.getCount(); i ++){
                mapLoc1 = new HashMap<String, String>();
                String locName = cursor.getString(cursor.getColumnIndex("fLocName"));
                mapLoc1.put("locName", locName);
                mapLoc1.put("shortName", locName.substring(0, locName.indexOf(";")));
                aryRecordCity.add(mapLoc1);
                cursor.moveToNext();
            }
        }
        cursor.close();

        // Every location, sorted by English country name, so countries sharing a first character
        // come in one run.
        if (method.equals("air")){
            sql = "SELECT * FROM tAirportsLoc ORDER BY fEnglishCountry ASC;";
        }
        else if (method.equals("ocean")){
            sql = "SELECT * FROM tOceanShippingLoc ORDER BY fEnglishCountry ASC;";
        }

        cursor = dbManager.QueryBySQL(sql);
        cursor.moveToFirst();
        // First character of the last header added; null forces a header before the first row.
        Character currentLetter = null;
        if (Locale.getDefault().toString().equals("zh_CN")){
            for (int i = 0; i < cursor.getCount(); i++){
                // The Character unboxes here, so the test compares char values. A header is added
                // each time the first character of the country changes: "Albania", "Algeria",
                // "Belgium" give header A, two rows, header B, one row.
                if (currentLetter == null || currentLetter != cursor.getString(cursor.getColumnIndex("fEnglishCountry")).charAt(0)){
                    Character tempLetter = cursor.getString(cursor.getColumnIndex("fEnglishCountry")).charAt(0);
                    mapLoc = new HashMap<String, String>();
                    // The header label is upper-cased, but the comparison above uses the raw
                    // character, so countries starting with 'a' and 'A' would get separate
                    // headers.
                    mapLoc.put("locName", tempLetter.toString().toUpperCase());
                    mapLoc.put("type", "head");
                    aryLoc.add(mapLoc);
                    currentLetter = tempLetter;
                }

                mapLoc = new HashMap<String, String>();
                mapLoc.put("locName", cursor.getString(cursor.getColumnIndex("fChineseCityCN")) + ";" + cursor.getString(cursor.getColumnIndex("fChineseCountryCN"))
                        + "\n" + cursor.getString(cursor.getColumnIndex("fEnglishCity")) + ";" + cursor.getString(cursor.getColumnIndex("fEnglishCountry"))
                        + "-" + cursor.getString(cursor.getColumnIndex("fCode")));
                mapLoc.put("type", "body");
                aryLoc.add(mapLoc);
                cursor.moveToNext();
            }
        }
        else{
            for (int i = 0; i < cursor.getCount(); i++){
                if (currentLetter == null || currentLetter != cursor.getString(cursor.getColumnIndex("fEnglishCountry")).charAt(0)){
                    Character tempLetter = cursor.getString(cursor.getColumnIndex("fEnglishCountry")).charAt(0);
                    mapLoc = new HashMap<String, String>();
                    mapLoc.put("locName", tempLetter.toString().toUpperCase());
                    mapLoc.put("type", "head");
                    aryLoc.add(mapLoc);
                    currentLetter = tempLetter;
                }

                mapLoc = new HashMap<String, String>();
                // Body rows keep the full fLocName with its "-code" suffix; the click handler
                // strips the suffix.
                mapLoc.put("locName", cursor.getString(cursor.getColumnIndex("fLocName")));
                mapLoc.put("type", "body");
                aryLoc.add(mapLoc);

                cursor.moveToNext();
            }
        }
        cursor.close();

        // Row count is 6 plus one per location plus one per run of initial characters; rows from 6
        // onward are the A-Z part.
        return aryLoc;
    }

    //偵測EditText是否被使用
    private void SetEvent() {
        // Clearing the text fires onTextChanged with empty input, which switches back to the
        // default list.
        img_search_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_search.setText("");
            }
        });

        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            //輸入後即時搜尋機場及港口資訊
            @Override
            public void onTextChanged(CharSequence userInput, int arg1,
                                      int arg2, int arg3) {
                // Empty input hides the clear button and the result list and shows the default
                // list again; isShowAnim is re-armed for the next typed input.
                if (userInput.toString().equals("")) {
                    isShowAnim = true;
                    img_search_delete.setVisibility(View.INVISIBLE);
                    list_search_default.setVisibility(View.VISIBLE);
                    list_search_result.startAnimation(anim_fade_out);
                    list_search_result.setVisibility(View.GONE);
                } else {
                    img_search_delete.setVisibility(View.VISIBLE);
                    list_search_result.setVisibility(View.VISIBLE);
                    list_search_default.setVisibility(View.GONE);
                }

                // A fresh list is built by the keyword search below and replaces this reference
                // anyway.
                if (arySearchResult == null)
                    arySearchResult = new ArrayList<HashMap<String, String>>();
                else {
                    arySearchResult.clear();
                }

                // Each keystroke runs a full database query and installs a new SimpleAdapter. For
                // empty input the pattern is '%%', which matches every row whose column is not
                // null, although that list is hidden.
                if (locType.equals("from") || locType.equals("to")) {
                    arySearchResult = SearchLocKeyword(userInput.toString());
                    // SimpleAdapter maps the locChinese and locEnglish keys onto the two text
                    // views of the result row layout.
                    keywordAdapter = new SimpleAdapter(SearchLocationActivity.this, arySearchResult, R.layout.item_search_loc_body,
                            new String[]{"locChinese", "locEnglish"},
                            new int[]{R.id.txt_chinese, R.id.txt_english});
                    list_search_result.setAdapter(keywordAdapter);
                } else if (locType.equals("carrier")) {
                    arySearchResult = SearchCarrierKeyword(userInput.toString());
                    keywordAdapter = new SimpleAdapter(SearchLocationActivity.this, arySearchResult, R.layout.item_search_loc_body,
                            new String[]{"carrierChinese", "carrierEnglish"},
                            new int[]{R.id.txt_chinese, R.id.txt_english});
                    list_search_result.setAdapter(keywordAdapter);
                }

                // The fade-in plays only on the first non-empty input after the box was empty.
                if ((!userInput.toString().equals("")) && isShowAnim) {
                    isShowAnim = false;
                    list_search_result.startAnimation(anim_fade_in);
                }
            }
        });
    }

    //透過本機資料庫查詢關鍵字相關航空/船運
    private ArrayList<HashMap<String, String>> SearchCarrierKeyword(String keyword) {
        // Finds carriers whose name or abbreviation contains the keyword, ranked by weight. Each
        // carrier name is split at its line break into the two displayed parts.
        ArrayList<HashMap<String, String>> arySearchResult = new ArrayList<HashMap<String, String>>();

        // Single quotes are doubled so the keyword stays inside the quoted LIKE pattern.
        keyword = keyword.replaceAll("'", "''");
        String sql = "";

        // Keyword searches have no LIMIT, so every match is returned.
        if (method.equals("air")) {
            sql = "SELECT * FROM tAirCarrier WHERE "
                    + "fCarrierName LIKE '%" + keyword + "%' OR fCarrierAbbreviation LIKE '%" + keyword + "%' "
                    + "ORDER BY fCarrierWeights DESC;";
        }
        else if (method.equals("ocean")) {
            sql = "SELECT * FROM tOceanCarrier WHERE "
                    + "fCarrierName LIKE '%" + keyword + "%' OR fCarrierAbbreviation LIKE '%" + keyword + "%' "
                    + "ORDER BY fCarrierWeights DESC;";
        }
        Cursor cursor = dbManager.QueryBySQL(sql);
        cursor.moveToFirst();

        if (Locale.getDefault().toString().equals("zh_CN")) {
            for(int i = 0; i < cursor.getCount(); i ++){
                HashMap<String, String> mapSearchResult = new HashMap<String, String>();
                String carrierName = cursor.getString(cursor.getColumnIndex("fCarrierNameCN"));
                // The stored name must contain a line break: "X\nY" gives carrierChinese "X" and
                // carrierEnglish "Y". Without one, substring(0, -1) throws.
                String carrierChinese = carrierName.substring(0, carrierName.indexOf("\n"));
                String carrierEnglish = carrierName.substring(carrierName.indexOf("\n") + 1, carrierName.length());
                mapSearchResult.put("carrierChinese", carrierChinese);
                mapSearchResult.put("carrierEnglish", carrierEnglish);
                mapSearchResult.put("carrierName", carrierName);
                arySearchResult.add(mapSearchResult);
                cursor.moveToNext();
            }
        } else {
            for(int i = 0; i < cursor.getCount(); i ++){
                HashMap<String, String> mapSearchResult = new HashMap<String, String>();
                String carrierName = cursor.getString(cursor.getColumnIndex("fCarrierNameTW"));
                String carrierChinese = carrierName.substring(0, carrierName.indexOf("\n"));
                String carrierEnglish = carrierName.substring(carrierName.indexOf("\n") + 1, carrierName.length());
                mapSearchResult.put("carrierChinese", carrierChinese);
                mapSearchResult.put("carrierEnglish", carrierEnglish);
                mapSearchResult.put("carrierName", carrierName);
                arySearchResult.add(mapSearchResult);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return arySearchResult;
    }

    //透過本機資料庫查詢關鍵字相關機場及港口
    private ArrayList<HashMap<String, String>> SearchLocKeyword(String keyword) {
        // Finds locations whose fLocNameFull contains the keyword, ranked by the weight column for
        // the current orderType, method and locType. Each match becomes display strings plus a
        // locName without the code.
        ArrayList<HashMap<String, String>> arySearchResult = new ArrayList<HashMap<String, String>>();

        keyword = keyword.replaceAll("'", "''");
        String sql = "";

        // Same eight-way choice as SearchDefaultLocation, but with no positive-weight filter and
        // no limit.
        if (orderType.equals("buy")) {
            if (method.equals("air") && locType.equals("from")) {
                sql = "SELECT * FROM tAirportsLoc WHERE "
                        + "fLocNameFull LIKE '%" + keyword + "%' ORDER BY fSearchLocFromWeights DESC;";
            } else if (method.equals("air") && locType.equals("to")) {
                sql = "SELECT * FROM tAirportsLoc WHERE "
                        + "fLocNameFull LIKE '%" + keyword + "%' ORDER BY fSearchLocToWeights DESC;";
            } else if (method.equals("ocean") && locType.equals("from")) {
                sql = "SELECT * FROM tOceanShippingLoc WHERE "
                        + "fLocNameFull LIKE '%" + keyword + "%' ORDER BY fSearchLocFromWeights DESC;";
            } else if (method.equals("ocean") && locType.equals("to")) {
                sql = "SELECT * FROM tOceanShippingLoc WHERE "
                        + "fLocNameFull LIKE '%" + keyword + "%' ORDER BY fSearchLocToWeights DESC;";
            }
        }
        else if (orderType.equals("sale")) {
            if (method.equals("air") && locType.equals("from")) {
                sql = "SELECT * FROM tAirportsLoc WHERE "
                        + "fLocNameFull LIKE '%" + keyword + "%' ORDER BY fUploadLocFromWeights DESC;";
            } else if (method.equals("air") && locType.equals("to")) {
                sql = "SELECT * FROM tAirportsLoc WHERE "
                        + "fLocNameFull LIKE '%" + keyword + "%' ORDER BY fUploadLocToWeights DESC;";
            } else if (method.equals("ocean") && locType.equals("from")) {
                sql = "SELECT * FROM tOceanShippingLoc WHERE "
                        + "fLocNameFull LIKE '%" + keyword + "%' ORDER BY fUploadLocFromWeights DESC;";
            } else if (method.equals("ocean") && locType.equals("to")) {
                sql = "SELECT * FROM tOceanShippingLoc WHERE "
                        + "fLocNameFull LIKE '%" + keyword + "%' ORDER BY fUploadLocToWeights DESC;";
            }
        }

        Cursor cursor = dbManager.QueryBySQL(sql);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            HashMap<String, String> mapSearchResult = new HashMap<String, String>();
            String locName;

            // Both branches give a string of the form "A;B\nC;D-Code", which the parsing below
            // depends on.
            if (Locale.getDefault().toString().equals("zh_CN")) {
                locName = cursor.getString(cursor.getColumnIndex("fChineseCityCN")) + ";" + cursor.getString(cursor.getColumnIndex("fChineseCountryCN"))
                        + "\n" + cursor.getString(cursor.getColumnIndex("fEnglishCity")) + ";" + cursor.getString(cursor.getColumnIndex("fEnglishCountry"))
                        + "-" + cursor.getString(cursor.getColumnIndex("fCode"));
            } else {
                locName = cursor.getString(cursor.getColumnIndex("fLocName"));
            }
            // For "A;B\nC;D-XYZ": locChinese is "A(B)", locEnglish is "C (D)-XYZ", and locName is
            // "A;B\nC;D". The string needs ';' before the line break, a line break, and a '-'
            // after it.
            mapSearchResult.put("locChinese", locName.substring(0, locName.indexOf(";")) + "(" + locName.substring(locName.indexOf(";") + 1, locName.indexOf("\n")) + ")");
            String locEnglish = locName.substring(locName.indexOf("\n") + 1, locName.length());
            mapSearchResult.put("locEnglish", locEnglish.substring(0, locEnglish.indexOf(";")) + " (" + locEnglish.substring(locEnglish.indexOf(";") + 1,
                    locEnglish.lastIndexOf("-")) + ")" + locEnglish.substring(locEnglish.lastIndexOf("-"), locEnglish.length()));
            // Cut at the last '-', matching what the default list click returns, so both lists
            // give the caller the same form of name.
            mapSearchResult.put("locName", locName.substring(0, locName.lastIndexOf("-")));
            arySearchResult.add(mapSearchResult);
            cursor.moveToNext();
        }

        cursor.close();

        return arySearchResult;
    }

    /**
     * Looks up the views, sets the search hint from locType and method, wires the side bar, and
     * loads the fade animations that SetEvent uses.
     */
    private void InitView() {
        edit_search = (EditText) findViewById(R.id.edit_search);

        // Location modes get the airport or port hint; carrier mode gets the airline or shipping
        // company hint.
        if (!locType.equals("carrier")) {
            if (method.equals("air")) {
                edit_search.setHint(getString(R.string.looking_airport));
            } else if (method.equals("ocean")) {
                edit_search.setHint(getString(R.string.looking_port));
            }
        } else {
            if (locType.equals("carrier")){
                if (method.equals("air")) {
                    edit_search.setHint(getString(R.string.looking_airlines));
                } else if (method.equals("ocean")) {
                    edit_search.setHint(getString(R.string.looking_shipping_company));
                }
            }
        }

        img_search_delete = (ImageView) findViewById(R.id.img_search_delete);
        list_search_default = (PinnedSectionListView) findViewById(R.id.list_location);
        list_search_result = (ListView) findViewById(R.id.list_search_result);
        txt_letter = (TextView) findViewById(R.id.txt_letter);
        sideBar = (YOzSideBar) findViewById(R.id.sideBar);
        // Enables the ListView's built-in text filtering on the default list.
        list_search_default.setTextFilterEnabled(true);
        txt_letter.setVisibility(View.INVISIBLE);
        sideBar.setOnTouchingLetterChangedListener(this);
        // The carrier list has no letter sections, so the side bar is hidden there.
        if (locType.equals("carrier"))
            sideBar.setVisibility(View.GONE);

        // 导入消失与出现渐变效果
        anim_fade_in = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
        // Both animations are loaded once and reused on every switch between the two lists.
        anim_fade_out = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
    }

    // 设置overlay不可见
    private class OverlayThread implements Runnable {
        /**
         * Posted through handler, so it runs on the UI thread and not on a thread of its own; it
         * hides the letter overlay.
         */
        public void run() {
            txt_letter.setVisibility(View.GONE);
        }
    }
}
