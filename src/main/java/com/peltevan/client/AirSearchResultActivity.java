/*
 * Shows air-freight search results handed over by the launching intent. The "result" JSON array
 * string in mapAirData is parsed into one map per row and shown in a list, and the user can
 * re-sort, open details, toggle favorites or ask for a quote. onCreate reads the stored user id
 * and role, parses with SetResultData and binds with SetResultAdapter. A re-query from the sort
 * dialog or the static refresh flag replaces "result", reparses into the same list and notifies
 * the adapter. Each of the four POST methods shows the progress wheel first, runs the request on a
 * plain Thread, and hands toasts, list updates and hiding the spinner back through runOnUiThread.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirSearchResultActivity extends AppCompatActivity {

    private ToastManagement tm;
    /**
     * Map from the launching intent: "result" holds the JSON array string parsed into rows,
     * "LocFromEnglish" and "LocToEnglish" feed re-queries, and "result_detail" is added before the
     * detail screen opens.
     */
    private HashMap<String, String> mapAirData;
    /**
     * Backing list of the adapter, one map per result row. It is cleared and refilled in place
     * rather than replaced, so the SimpleAdapter built over this same object sees the new rows
     * after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> aryResultList;
    private ListView list_search_result;
    private Button btn_send_quoted;
    private SimpleAdapter adapterResult;
    private String type, userId, userRole;
    /**
     * Static and public so other code can set it; onResume clears it and runs the default query
     * once.
     */
    public static boolean isNeedRefresh = false;
    /**
     * Shown together with img_circle_bg as a busy overlay while a request runs.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * Panel made visible when the parsed list is empty and hidden otherwise.
     */
    private RelativeLayout rly_no_data;
    // 首選項設定
    private SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_search_result);

        pref = Application.getPreferences();
        // An empty string means no user is stored; the quote button and the favorite heart treat
        // that as logged out and open the sign-up/login screen instead.
        userId = pref.getString("UserId","");
        userRole = pref.getString("UserRole","");

        //取得上一層intent
        mapAirData = (HashMap<String, String>) getIntent().getSerializableExtra("mapAirData");
        type = getIntent().getStringExtra("type");

        //toast
        tm = new ToastManagement(this);
        //物件連結
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        list_search_result = (ListView) findViewById(R.id.lst_air_search_result);
        btn_send_quoted = (Button) findViewById(R.id.btn_send_quoted);
        rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);

        // Users with this role value see neither the quote button nor the favorite hearts, which
        // the adapter also hides on each row.
        if (userRole.equals("海空貨運代理")){
            btn_send_quoted.setVisibility(View.GONE);
        }
        // Parsing must come before the adapter is built, because the adapter wraps aryResultList,
        // which SetResultData creates on its first call.
        SetResultData();
        SetResultAdapter();
        //listview on click
        list_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
                // The clicked position indexes aryResultList directly, so the list view and the
                // backing list must stay in the same order.
                PostAirDetailData(postion);
            }
        });

        btn_send_quoted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId.equals("")){
                    Intent intent = new Intent(AirSearchResultActivity.this, SignUpOrLogInActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // With CLEAR_TOP, if the login screen is already in the back stack, the
                    // activities above it are closed and it is brought forward.
                    startActivity(intent);
                }else {
                    // The quote screen receives the whole search map, plus source "result" and
                    // type "air", so it can rebuild the route it was opened from.
                    Intent intent = new Intent(AirSearchResultActivity.this, QuoteNotFindActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("mapData",mapAirData);
                    bundle.putString("source","result");
                    bundle.putString("type", "air");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        //GA
        Tracker t = ((com.peltevan.client.system.Application) this.getApplication()).getTracker(com.peltevan.client.system.Application.TrackerName.APP_TRACKER);
        // Sends one app-view hit under the air result title each time the activity is created.
        t.setScreenName(getString(R.string.search_result_air_title));
        t.send(new HitBuilders.AppViewBuilder().build());
    }




    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause so the stats library can time how long this screen is
        // shown.
        StatService.onResume(this);
        if (isNeedRefresh) {
            // The flag is cleared before the request starts, so a second onResume while it is in
            // flight does not query again. The empty sort key drops any sort chosen earlier and
            // returns to the default order.
            isNeedRefresh = !isNeedRefresh;
            PostAirSearchData("");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Rebuilds aryResultList from mapAirData's "result" and sets the no-data panel. It does not
     * notify the adapter, so every call after the first must be followed by notifyDataSetChanged,
     * as PostAirSearchData does.
     */
    private void SetResultData() {
        // Created lazily on the first call; later calls clear the same instance, because the
        // adapter keeps a reference to it.
        if (aryResultList == null) {
            aryResultList = new ArrayList<HashMap<String, Object>>();
        } else {
            aryResultList.clear();
        }
        try {
            // A JSONException from a missing key or a wrong type stops the loop; rows already
            // added remain in the list.
            JSONArray jsonData = new JSONArray(mapAirData.get("result"));
            for (int i = 0; i < jsonData.length(); i++) {
                HashMap<String, Object> mapResult = new HashMap<String, Object>();
                JSONObject value = jsonData.getJSONObject(i);
                String LocationDeparture = value.getString("LocationDeparture");
                String LocationArrival = value.getString("LocationArrival");
                //45
                String name45 = value.getJSONObject("Above45KG").getString("Name");
                double freight45 = 0;
                String currency = "";
                if (name45.equals("")) {
                    freight45 = value.getJSONObject("Above45KG").getDouble("Value");
                } else {
                    freight45 = value.getJSONObject("Above45KG").getDouble("Value");
                    currency = value.getJSONObject("Above45KG").getString("Currency");
                }
                //100
                String name100 = value.getJSONObject("Above100KG").getString("Name");
                double freight100 = 0;
                if (name100.equals("")) {
                    freight100 = value.getJSONObject("Above100KG").getDouble("Value");
                } else {
                    freight100 = value.getJSONObject("Above100KG").getDouble("Value");
                    currency = value.getJSONObject("Above100KG").getString("Currency");
                }
                //300
                String name300 = value.getJSONObject("Above300KG").getString("Name");
                double freight300 = 0;
                if (name300.equals("")) {
                    freight300 = value.getJSONObject("Above300KG").getDouble("Value");
                } else {
                    freight300 = value.getJSONObject("Above300KG").getDouble("Value");
                    currency = value.getJSONObject("Above300KG").getString("Currency");
                }
                //500
                String name500 = value.getJSONObject("Above500KG").getString("Name");
                double freight500 = 0;
                if (name500.equals("")) {
                    freight500 = value.getJSONObject("Above500KG").getDouble("Value");
                } else {
                    freight500 = value.getJSONObject("Above500KG").getDouble("Value");
                    currency = value.getJSONObject("Above500KG").getString("Currency");
                }
                //1000
                String name1000 = value.getJSONObject("Above1000KG").getString("Name");
                double freight1000 = 0;
                if (name1000.equals("")) {
                    freight1000 = value.getJSONObject("Above1000KG").getDouble("Value");
                } else {
                    freight1000 = value.getJSONObject("Above1000KG").getDouble("Value");
                    currency = value.getJSONObject("Above1000KG").getString("Currency");
                }
                //toolbar title
                if (i == 0) {
                    // Both location strings must contain "/" and ";". For "AA;xx/BB;", the title
                    // part is "AA", the text before the first ";", and the subtitle part is "BB",
                    // the text after the first "/" up to the last ";".
                    String strFromEng = LocationDeparture.substring(LocationDeparture.indexOf("/") + 1, LocationDeparture.lastIndexOf(";"));
                    String strToEng = LocationArrival.substring(LocationArrival.indexOf("/") + 1, LocationArrival.lastIndexOf(";"));

                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
                    TextView toolbar_sub_title = (TextView) toolbar.findViewById(R.id.toolbar_sub_title);

                    toolbar_title.setText(LocationDeparture.substring(0, LocationDeparture.indexOf(";")) + " " + getString(R.string.to) + " " + LocationArrival.substring(0, LocationArrival.indexOf(";")));
                    toolbar_sub_title.setVisibility(View.VISIBLE);
                    toolbar_sub_title.setText(strFromEng + " to " + strToEng);
                    setSupportActionBar(toolbar);

                    final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    // SRC_ATOP keeps the arrow's shape and replaces its color with the fixed tint.
                    upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }

                //carrier
                String strCarrier = value.getString("Carrier");
                // Carrier is split at its last "-". "Foo Bar - Baz" gives English "Foo Bar" and
                // Chinese "Baz". A carrier with no "-" gives an empty English name and the whole
                // carrier as the Chinese name.
                String strCarrierEnglish = strCarrier.substring(0, Math.max(0, strCarrier.lastIndexOf("-"))).trim();
                String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-")+1,strCarrier.length()).trim();

                // Serial identifies the row to the server in favorite and detail requests. Rating
                // is stored as a Double because getView casts it back to Double.
                mapResult.put("Serial", value.getInt("Serial"));
                mapResult.put("Carrier", strCarrier);
                mapResult.put("CarrierChinese", strCarrierChinese);
                mapResult.put("CarrierEnglish", strCarrierEnglish);
                mapResult.put("CompanyName", value.getString("CompanyName"));
                mapResult.put("Rating", value.getDouble("Rating"));
                // Display text for the stars: a rating of 4.5 becomes "(4.5)" and 4 becomes
                // "(4.0)".
                mapResult.put("RatingText", "(" + value.getDouble("Rating") + ")");
                mapResult.put("ClosingDay", value.getString("ClosingDay"));
                mapResult.put("LocationDeparture", LocationDeparture);
                mapResult.put("LocationArrival", LocationArrival);
                // Stored as Booleans that getView unboxes; isFavorite is later overwritten in
                // place by the favorite requests.
                mapResult.put("hasPointReward", value.getBoolean("hasPointReward"));
                mapResult.put("ValidDate", value.getString("ValidDate"));
                mapResult.put("isFavorite", value.getBoolean("isFavorite"));
                mapResult.put("Currency", currency);
                // rates of zero or less are shown as "--"
                if (freight45 <= 0) {
                    mapResult.put("Above45KG", "--");
                } else {
                    mapResult.put("Above45KG", freight45);
                }
                if (freight100 <= 0) {
                    mapResult.put("Above100KG", "--");
                } else {
                    mapResult.put("Above100KG", freight100);
                }
                if (freight300 <= 0) {
                    mapResult.put("Above300KG", "--");
                } else {
                    mapResult.put("Above300KG", freight300);
                }
                if (freight500 <= 0) {
                    mapResult.put("Above500KG", "--");
                } else {
                    mapResult.put("Above500KG", freight500);
                }
                if (freight1000 <= 0) {
                    mapResult.put("Above1000KG", "--");
                } else {
                    mapResult.put("Above1000KG", freight1000);
                }

                aryResultList.add(mapResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //如果查無資料
        if (aryResultList.size()==0){
            rly_no_data.setVisibility(View.VISIBLE);
        }else {
            rly_no_data.setVisibility(View.GONE);
        }
    }

    /**
     * The i-th key fills the i-th view id with the value's text, so a tier cell shows "--" or a
     * Double such as "12.5". getView adds what cannot be bound from text: the reward icon, the
     * favorite heart, the stars and the closing-day labels.
     */
    private void SetResultAdapter() {
//        项目列表  New HashMap<String, Object>放入的资料  layout  HashMap 放入 map 的 key  layout要放入的项目 id
        adapterResult = new SimpleAdapter(this, aryResultList, R.layout.item_search_result,
                new String[]{"RatingText", "Above45KG", "Above100KG", "Above300KG", "Above500KG", "Above1000KG", "Currency", "CompanyName", "CarrierChinese", "CarrierEnglish"},
                new int[]{R.id.txt_star, R.id.txt_freight45, R.id.txt_freight100, R.id.txt_freight300, R.id.txt_freight500, R.id.txt_freight1000, R.id.txt_currency_air, R.id.txt_company, R.id.txt_carrier_chinese, R.id.txt_carrier_english}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView fills the bound text. Each block below sets both states, because
                // recycled row views would otherwise keep another row's icons.
                View view = super.getView(position, convertView, parent);
                ImageView img_reward = (ImageView) view.findViewById(R.id.img_reward);
                ImageView img_star01 = (ImageView) view.findViewById(R.id.img_star01);
                ImageView img_star02 = (ImageView) view.findViewById(R.id.img_star02);
                ImageView img_star03 = (ImageView) view.findViewById(R.id.img_star03);
                ImageView img_star04 = (ImageView) view.findViewById(R.id.img_star04);
                ImageView img_star05 = (ImageView) view.findViewById(R.id.img_star05);
                TextView txt_monday, txt_tuesday, txt_wednesday, txt_thursday, txt_friday, txt_saturday, txt_sunday;
                txt_monday = (TextView) view.findViewById(R.id.txt_monday);
                txt_tuesday = (TextView) view.findViewById(R.id.txt_tuesday);
                txt_wednesday = (TextView) view.findViewById(R.id.txt_wednesday);
                txt_thursday = (TextView) view.findViewById(R.id.txt_thursday);
                txt_friday = (TextView) view.findViewById(R.id.txt_friday);
                txt_saturday = (TextView) view.findViewById(R.id.txt_saturday);
                txt_sunday = (TextView) view.findViewById(R.id.txt_sunday);

                RelativeLayout rly_location = (RelativeLayout) view.findViewById(R.id.rly_location);
                final ImageView img_favorite = (ImageView) view.findViewById(R.id.img_favorite);
                LinearLayout lly_voyage = (LinearLayout) view.findViewById(R.id.lly_voyage);

                if (userRole.equals("海空貨運代理")){
                    img_favorite.setVisibility(View.GONE);
                }else {
                    img_favorite.setVisibility(View.VISIBLE);
                }

                // The location and voyage sections of the shared row layout are always hidden on
                // this screen.
                rly_location.setVisibility(View.GONE);
                lly_voyage.setVisibility(View.GONE);

                //點數
                boolean hasPointReward = (Boolean) aryResultList.get(position).get("hasPointReward");
                // The reward icon shows only for rows the server flags with hasPointReward.
                if (hasPointReward) {
                    img_reward.setVisibility(View.VISIBLE);
                } else {
                    img_reward.setVisibility(View.GONE);
                }

                //收藏
                final boolean isFavorite = (Boolean) aryResultList.get(position).get("isFavorite");
                if (isFavorite){
                    img_favorite.setImageResource(R.drawable.icon_red_heart02);
                }else {
                    img_favorite.setImageResource(R.drawable.icon_black_heart);
                }

                img_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (userId.equals("")){
                            Intent intent = new Intent(AirSearchResultActivity.this, SignUpOrLogInActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }else {
                            // Chooses add or remove from the favorite state at the last bind, and
                            // passes the Serial plus the position so the reply can update that
                            // row.
                            if (!isFavorite){
                                PostAddFavoritesData((int) aryResultList.get(position).get("Serial"),position);
                            }else {
                                PostRemoveFavoritesData((int) aryResultList.get(position).get("Serial"),position);
                            }
                        }
                    }
                });
                //星星评分
                int rating = (int) Math.round((Double) aryResultList.get(position).get("Rating"));
                if (rating == 0) {
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                } else if (rating == 1) {
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                } else if (rating == 2) {
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                } else if (rating == 3) {
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                } else if (rating == 4) {
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                } else if (rating == 5) {
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star));
                }
                //星期
                String strClosingDay = aryResultList.get(position).get("ClosingDay").toString();
                if (strClosingDay.substring(0, 1).equals("1")) {
                    txt_sunday.setVisibility(View.VISIBLE);
                } else if (strClosingDay.substring(0, 1).equals("0")) {
                    txt_sunday.setVisibility(View.GONE);
                }
                if (strClosingDay.substring(2, 3).equals("1")) {
                    txt_monday.setVisibility(View.VISIBLE);
                } else if (strClosingDay.substring(2, 3).equals("0")) {
                    txt_monday.setVisibility(View.GONE);
                }
                if (strClosingDay.substring(4, 5).equals("1")) {
                    txt_tuesday.setVisibility(View.VISIBLE);
                } else if (strClosingDay.substring(4, 5).equals("0")) {
                    txt_tuesday.setVisibility(View.GONE);
                }
                if (strClosingDay.substring(6, 7).equals("1")) {
                    txt_wednesday.setVisibility(View.VISIBLE);
                } else if (strClosingDay.substring(6, 7).equals("0")) {
                    txt_wednesday.setVisibility(View.GONE);
                }
                if (strClosingDay.substring(8, 9).equals("1")) {
                    txt_thursday.setVisibility(View.VISIBLE);
                } else if (strClosingDay.substring(8, 9).equals("0")) {
                    txt_thursday.setVisibility(View.GONE);
                }
                if (strClosingDay.substring(10, 11).equals("1")) {
                    txt_friday.setVisibility(View.VISIBLE);
                } else if (strClosingDay.substring(10, 11).equals("0")) {
                    txt_friday.setVisibility(View.GONE);
                }
                if (strClosingDay.substring(12, 13).equals("1")) {
                    txt_saturday.setVisibility(View.VISIBLE);
                } else if (strClosingDay.substring(12, 13).equals("0")) {
                    txt_saturday.setVisibility(View.GONE);
                }
                return view;
            }
        };
        list_search_result.setAdapter(adapterResult);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_by_line, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not listed in the switch return false without being passed to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            //title的返回键
            case android.R.id.home:
                // The toolbar's up arrow closes this screen and returns to the previous one.
                finish();
                break;
            // In the sort dialog, each choice dismisses the dialog and re-queries with a key that
            // PostAirSearchData turns into a query string; cancel only dismisses.
            case R.id.sequence:
                final Dialog dialogSort = new Dialog(this);
                dialogSort.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogSort.setContentView(R.layout.dialog_sort_freight_air);
                // The transparent window background lets only the layout's own shape show.
                dialogSort.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                //object
                RelativeLayout rly_45, rly_100, rly_300, rly_500, rly_1000, rly_rating;
                rly_45 = (RelativeLayout) dialogSort.findViewById(R.id.rly_45);
                rly_100 = (RelativeLayout) dialogSort.findViewById(R.id.rly_100);
                rly_300 = (RelativeLayout) dialogSort.findViewById(R.id.rly_300);
                rly_500 = (RelativeLayout) dialogSort.findViewById(R.id.rly_500);
                rly_1000 = (RelativeLayout) dialogSort.findViewById(R.id.rly_1000);
                rly_rating = (RelativeLayout) dialogSort.findViewById(R.id.rly_rating);

                rly_45.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogSort.dismiss();
                        PostAirSearchData("45");
                    }
                });
                rly_100.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogSort.dismiss();
                        PostAirSearchData("100");
                    }
                });
                rly_300.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogSort.dismiss();
                        PostAirSearchData("300");
                    }
                });
                rly_500.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogSort.dismiss();
                        PostAirSearchData("500");
                    }
                });
                rly_1000.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogSort.dismiss();
                        PostAirSearchData("1000");
                    }
                });
                rly_rating.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogSort.dismiss();
                        PostAirSearchData("rating");
                    }
                });
                dialogSort.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogSort.dismiss();
                    }
                });

                dialogSort.show();
                break;
            // Icon legend dialog; it is closed by its close image.
            case R.id.icon_desc:
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_icon_desc);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                //object
                dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Only status 200 and 409 change the list. 404, 409, 400 and 500 show a toast, and other codes
     * only hide the spinner. The finally block hides the spinner after every outcome, including
     * IOException.
     */
    private void PostAddFavoritesData(final int Serial, final int position){
        // A JSONException here is only logged, and the body is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            //最上层
            jsonObject.put("Serial", Serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //progress bar動畫呼叫
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // In "StatusWithResult" mode, Post returns a map, and only its "status" entry
                    // is read here.
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>) new ServerUtilities(AirSearchResultActivity.this, "StatusWithResult").Post("https://www.freight-portal.example/api/odata/Freight/Func.Favorite_Add", strPostJson);
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int status = (int) mapResult.get("status");
                            //判断状态码
                            if (status == 200) {//OK
                               aryResultList.get(position).put("isFavorite",true);
                                adapterResult.notifyDataSetChanged();
                            } else if (status == 404){
                                tm.ShowToast("Not Found");
                            } else if (status == 409){//conflict
                                // 409 counts as already a favorite, so the heart turns red just as
                                // it does for 200.
                                aryResultList.get(position).put("isFavorite",true);
                                adapterResult.notifyDataSetChanged();
                                tm.ShowToast("Has been added");
                            } else if (status == 400 || status == 500 ) {//fail
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }
                    });
                } catch (IOException e) {
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.add_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Mirrors PostAddFavoritesData against the remove endpoint. 200 clears isFavorite and rebinds,
     * 404, 400 and 500 show a toast, there is no 409 case, and other codes only hide the spinner.
     */
    private void PostRemoveFavoritesData(final int Serial, final int position){
        JSONObject jsonObject = new JSONObject();
        try {
            //最上层
            jsonObject.put("Serial", Serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //progress bar動畫呼叫
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>) new ServerUtilities(AirSearchResultActivity.this, "StatusWithResult").Post("https://www.freight-portal.example/api/odata/Freight/Func.Favorite_Remove", strPostJson);
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int status = (int) mapResult.get("status");
                            //判断状态码
                            if (status == 200) {//OK
                                aryResultList.get(position).put("isFavorite",false);
                                adapterResult.notifyDataSetChanged();
                            } else if (status == 404){
                                tm.ShowToast("Not Found");
                            } else if (status == 400 || status == 500 ) {//fail
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }
                    });
                } catch (IOException e) {
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.remove_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Post取得詳細資料（/api/odata/Freight/Func.Query_Air_Detail）
     */
    private void PostAirDetailData(final int position) {
        //progress bar動畫呼叫
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            // Built on the UI thread when the row is clicked, so the Serial matches the clicked
            // row.
            jsonObject.put("Serial", (int) aryResultList.get(position).get("Serial"));
            // Lang is added only when the default locale string is exactly zh_CN; any other locale
            // sends only the Serial.
            if (Locale.getDefault().toString().equals("zh_CN")){
                jsonObject.put("Lang", "zh-CN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // "ERROR" and "[]" are matched as literal strings; any other text is passed on
                    // as detail data.
                    final String result_detail = new ServerUtilities(AirSearchResultActivity.this,"json").Post("https://www.freight-portal.example/api/odata/Freight/Func.Query_Air_Detail", strPostJson).toString();
                    //判斷伺服器是否有資料回傳
                    if (result_detail.equals("ERROR")) {
                        AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    } else if (result_detail.equals("[]")){
                        AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.no_data));
                            }
                        });
                    } else {
                        // The detail goes into the shared map, so the whole map, search rows
                        // included, travels to the detail screen.
                        mapAirData.put("result_detail",result_detail);
                        Intent intent = new Intent(AirSearchResultActivity.this, AirSearchDetailActivity.class);
                        intent.putExtra("mapAirData",mapAirData);
                        intent.putExtra("fromClass","Search");
                        startActivity(intent);
                    }

                } catch (IOException e) {
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Post查詢結果（/api/odata/Freight/Func.Query_Air）
     */
    private void PostAirSearchData(final String sortType) {
        // An empty key gives the default order, with point-reward rows first. A weight key drops
        // rows whose tier Value is 0 and sorts by that tier ascending, then by reward. "rating"
        // sorts by Rating, highest first. Any other key leaves the URL empty.
        String serverUrl = "";
        if (sortType.equals("")) {
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_Air?$orderby=hasPointReward%20desc";
        } else if (sortType.equals("45")) {
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_Air?$filter=Above45KG/Value%20ne%200&$orderby=Above45KG/Value,hasPointReward%20desc";
        } else if (sortType.equals("100")) {
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_Air?$filter=Above100KG/Value%20ne%200&$orderby=Above100KG/Value,hasPointReward%20desc";
        } else if (sortType.equals("300")) {
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_Air?$filter=Above300KG/Value%20ne%200&$orderby=Above300KG/Value,hasPointReward%20desc";
        } else if (sortType.equals("500")) {
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_Air?$filter=Above500KG/Value%20ne%200&$orderby=Above500KG/Value,hasPointReward%20desc";
        } else if (sortType.equals("1000")) {
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_Air?$filter=Above1000KG/Value%20ne%200&$orderby=Above1000KG/Value,hasPointReward%20desc";
        } else if (sortType.equals("rating")) {
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_Air?$orderby=Rating%20desc";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // The request repeats the original route, using the English location names kept in
            // mapAirData.
            jsonObject.put("LocationDeparture", mapAirData.get("LocFromEnglish"));
            jsonObject.put("LocationArrival", mapAirData.get("LocToEnglish"));
            if (Locale.getDefault().toString().equals("zh_CN")) {
                jsonObject.put("Lang", "zh-CN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();
        final String finalServerUrl = serverUrl;
        //progress bar動畫呼叫
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final String result = new ServerUtilities(AirSearchResultActivity.this,"json").Post(finalServerUrl, strPostJson).toString();
                    //判斷伺服器是否有資料回傳
                    if (!result.equals("ERROR")) {
                        // Written before parsing, because SetResultData reads the array from
                        // mapAirData's "result".
                        mapAirData.put("result",result);
                        AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing and notifying both run on the UI thread, since the
                                // adapter's backing list must change only on that thread.
                                SetResultData();
                                adapterResult.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (IOException e) {
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.check_query_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    AirSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }
}
