/*
 * Shows ocean freight quotes for one route line, taken from a JSON array string passed in the
 * launching intent, and lets the user sort them, mark favorites and open a quote's detail.
 * onCreate reads the extras, SetLineResultData turns the JSON into one map per row in
 * aryLineResult, and SetLineAdapter binds that list to the ListView. Later reloads come from the
 * sort dialog, or from onResume when the static isNeedRefresh flag is set. Both go through
 * PostOceanLine, which replaces result on a worker thread and then rebuilds the same list on the
 * UI thread so the existing adapter picks up the change. Row taps open a dialog that either
 * returns the row's locations to the caller or posts a detail query and opens
 * OceanSearchDetailActivity. Favorite taps post to the server and change a row's isFavorite entry
 * only after a matching status. Network calls run on plain threads, and progress_wheel with
 * img_circle_bg serve as one shared busy indicator.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads reach the views and aryLineResult only through runOnUiThread. The one exception
 * is PostOceanLine, which assigns result on its worker thread before posting the rebuild.
 */
public class OceanResultByLineActivity extends AppCompatActivity {

    /**
     * Query parameters received under the "mapLine" extra. PostOceanLine reads its
     * "DepartureCountry" and "Line" entries to repeat the query. SetLineResultData declares a
     * local of the same name that shadows this field inside its loop.
     */
    private HashMap<String,String> mapLine;
    /**
     * Raw JSON array text that SetLineResultData parses. It starts as the "result" extra and is
     * replaced by each successful PostOceanLine response.
     */
    private String result;
    private JsonArray jsonResult;
    private ListView lst_ocean_search_result;
    private SimpleAdapter adapter;
    /**
     * One map per quote, keyed by the names bound in SetLineAdapter. The adapter keeps a reference
     * to this exact list, so SetLineResultData clears and refills it instead of creating a new
     * one. Click handlers index it by row position.
     */
    private ArrayList<HashMap<String, Object>> aryLineResult;
    private SharedPreferences pref;
    /**
     * Read once in onCreate. An empty userId sends favorite taps to SignUpOrLogInActivity, and
     * userRole decides whether the favorite heart is shown.
     */
    private String userId, userRole;
    private ToastManagement tm;
    /**
     * Shown together with img_circle_bg at the start of PostOceanData and of both favorite posts,
     * and hidden in each of their finally blocks on the UI thread.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private RelativeLayout rly_no_data;
    /**
     * Static, so it is shared by every instance and can be set from anywhere. onResume clears it
     * and reloads the list in default order.
     */
    public static boolean isNeedRefresh = false;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocean_search_result);

        // intent and bundle are final because the "more" click handler reuses them to send the
        // original extras back with setResult. getExtras must return a bundle here, or the next
        // line throws.
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        final String line = bundle.getString("line");
        result = bundle.getString("result");
        mapLine = (HashMap<String,String>)getIntent().getSerializableExtra("mapLine");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(line);
        setSupportActionBar(toolbar);

        // Tints the back arrow with the same dark colour the dialog labels use when not pressed.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pref = Application.getPreferences();
        userId = pref.getString("UserId","");
        userRole = pref.getString("UserRole","");

        tm = new ToastManagement(this);
        progress_wheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView)findViewById(R.id.img_circle_bg);
        rly_no_data = (RelativeLayout)findViewById(R.id.rly_no_data);
        // The shared result layout has a send-quote button that this screen does not use.
        findViewById(R.id.btn_send_quoted).setVisibility(View.GONE);

        lst_ocean_search_result = (ListView)findViewById(R.id.lst_ocean_search_result);
        // Each row tap builds a new dialog whose two options capture the tapped position.
        lst_ocean_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Dialog dialog_more_or_detail = new Dialog(OceanResultByLineActivity.this);
                dialog_more_or_detail.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_more_or_detail.setContentView(R.layout.dialog_more_or_detail);
                dialog_more_or_detail.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                final ImageView img_more = (ImageView)dialog_more_or_detail.findViewById(R.id.img_more);
                final TextView txt_more = (TextView)dialog_more_or_detail.findViewById(R.id.txt_more);
                final RelativeLayout rly_more = (RelativeLayout)dialog_more_or_detail.findViewById(R.id.rly_more);
                // Only swaps the icon and text colour while the option is pressed. Returning false
                // lets the click listener below still receive the gesture.
                rly_more.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            img_more.setImageResource(R.drawable.icon_local_tag_blue);
                            txt_more.setTextColor(Color.parseColor("#455CC7"));
                        }
                        if((motionEvent.getAction() == MotionEvent.ACTION_UP)||(motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT)){
                            img_more.setImageResource(R.drawable.icon_local_tag_white);
                            txt_more.setTextColor(Color.parseColor("#3E3A39"));
                        }
                        return false;
                    }
                });
                // Returns to the caller with "from" and "to" added to the original extras, with
                // each "/" turned into a line break. For example, "A;B/C;D" becomes "A;B" and
                // "C;D" on two lines.
                rly_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_more_or_detail.dismiss();
                        bundle.putString("from", aryLineResult.get(position).get("LocationDeparture").toString().replace("/", "\n"));
                        bundle.putString("to", aryLineResult.get(position).get("LocationArrival").toString().replace("/", "\n"));
                        intent.putExtras(bundle);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });

                final ImageView img_detail = (ImageView)dialog_more_or_detail.findViewById(R.id.img_detail);
                final TextView txt_detail = (TextView)dialog_more_or_detail.findViewById(R.id.txt_detail);
                RelativeLayout rly_detail = (RelativeLayout)dialog_more_or_detail.findViewById(R.id.rly_detail);
                rly_detail.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            img_detail.setImageResource(R.drawable.icon_door_blue);
                            txt_detail.setTextColor(Color.parseColor("#455CC7"));
                        }
                        if((motionEvent.getAction() == MotionEvent.ACTION_UP)||(motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT)){
                            img_detail.setImageResource(R.drawable.icon_door_white);
                            txt_detail.setTextColor(Color.parseColor("#3E3A39"));
                        }
                        return false;
                    }
                });
                // Splits each location at its last "/" into the two halves the detail query
                // expects. For example, "A;B/C;D" gives LocFromChinese "A;B" and LocFromEnglish
                // "C;D". Serial is turned into a string here and parsed back to an int in
                // PostOceanData.
                rly_detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_more_or_detail.dismiss();
                        HashMap<String,String> mapPostData = new HashMap<>();
                        mapPostData.put("Serial", aryLineResult.get(position).get("Serial")+"");
                        mapPostData.put("ConsignType", "CY");
                        String from = aryLineResult.get(position).get("LocationDeparture").toString();
                        String to = aryLineResult.get(position).get("LocationArrival").toString();
                        mapPostData.put("LocFromChinese", from.substring(0,from.lastIndexOf("/")));
                        mapPostData.put("LocFromEnglish", from.substring(from.lastIndexOf("/")+1,from.length()));
                        mapPostData.put("LocToChinese", to.substring(0, to.lastIndexOf("/")));
                        mapPostData.put("LocToEnglish", to.substring(to.lastIndexOf("/")+1,to.length()));
                        PostOceanData(mapPostData);
                    }
                });

                dialog_more_or_detail.show();
            }
        });

        //姑且在這設定並執行LineResultData
        SetLineResultData();
        SetLineAdapter();

        // Reports a screen view to the analytics tracker under the results title.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.ocean_routes_query_results));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /*
    百度統計模組-s
     */
    @Override
    public void onResume() {
        super.onResume();
        // The statistics service needs matching onResume and onPause calls.
        StatService.onResume(this);
        if (isNeedRefresh) {
            // The flag was true inside this branch, so this sets it to false before the reload
            // starts, and one set flag gives one reload.
            isNeedRefresh = !isNeedRefresh;
            PostOceanLine("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with StatService.onResume above.
        StatService.onPause(this);
    }
    /*
    百度統計模組-e
     */

    private void PostOceanData(final HashMap<String,String> mapOceanData){

        // Builds the detail request from the tapped row and posts it on a worker thread. The reply
        // string is compared with four sentinel values, "ERROR", "[]", "406" and
        // "QUOTE_OFF_SHELVE", and each one shows its own toast. Any other reply is treated as
        // detail data and passed on to OceanSearchDetailActivity.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try
        {
            // The server expects Serial as a number, so the string stored by the click handler is
            // parsed back to an int.
            jsonObject.put("Serial", Integer.parseInt(mapOceanData.get("Serial")));
            jsonObject.put("LocationArrival", mapOceanData.get("LocToEnglish"));
            // Lang is added only when the default locale is exactly zh_CN. For any other locale
            // the key is left out of the request.
            if (Locale.getDefault().toString().equals("zh_CN")) {
                jsonObject.put("Lang", "zh-CN");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread(){
            @Override
            public void run() {
                try
                {
                    ServerUtilities util = new ServerUtilities(OceanResultByLineActivity.this,"json");
                    // The response object is turned into a string so it can be compared with the
                    // sentinels below.
                    String result_detail = util.Post("https://www.freight-portal.example/api/odata/Freight/Func.Query_Sea_Detail",strPostJson).toString();
                    if(result_detail.equals("ERROR")){
                        runOnUiThread( new Runnable(){
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }});
                    }else if (result_detail.equals("[]")){
                        runOnUiThread( new Runnable(){
                            public void run() {
                                tm.ShowToast(getString(R.string.no_data));
                            }});
                    }else if (result_detail.equals("406")){
                        runOnUiThread( new Runnable(){
                            public void run() {
                                tm.ShowToast(getString(R.string.input_over_range));
                            }});
                    }else if (result_detail.equals("QUOTE_OFF_SHELVE")){
                        runOnUiThread( new Runnable(){
                            public void run() {
                                tm.ShowToast("Not Found");
                            }});
                    }else {
                        // Adds the raw reply to the map the caller built. The detail screen
                        // receives that whole map with fromClass "Line", which tells it which
                        // search it came from.
                        mapOceanData.put("result_detail",result_detail);
                        Intent intent = new Intent (OceanResultByLineActivity.this,OceanSearchDetailActivity.class);
                        intent.putExtra("mapOceanData",mapOceanData);
                        intent.putExtra("fromClass", "Line");
                        startActivity(intent);
                    }
                }
                catch (IOException e)
                {
                    // An IOException shows the same toast as an "ERROR" reply.
                    runOnUiThread( new Runnable(){
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }});
                    e.printStackTrace();
                }
                finally {
                    // Runs after any toast posted above, so the busy indicator is hidden on both
                    // success and failure.
                    runOnUiThread(new Runnable() {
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
     * Rebuilds aryLineResult from result and must run on the UI thread because it also shows or
     * hides rly_no_data. parse must yield a JSON array. Every key read below with get must be
     * present in each element, and only hasPointReward may be missing.
     */
    private void SetLineResultData(){
        JsonParser parser = new JsonParser();
        JsonElement tradeElement = parser.parse(result);
        jsonResult = tradeElement.getAsJsonArray();

        if (aryLineResult == null){
            aryLineResult = new ArrayList<HashMap<String, Object>>();
        }else {
            aryLineResult.clear();
        }

        for (int i = 0;i<jsonResult.size();i++){
            HashMap<String,Object> mapLine = new HashMap<>();

            JsonObject value = jsonResult.get(i).getAsJsonObject();
            double Freight20;
            double Freight40;
            double Freight40HQ;
            double Freight45HQ;
            double FreightCBM;
            String currency = "";


            // Value is read the same way in both branches. Only a non-empty Name also reads
            // Currency. Each of the five blocks overwrites currency, so the row keeps the currency
            // of the last of Freight20, Freight40, Freight40HQ, Freight45HQ and FreightCBM whose
            // Name is non-empty. If all five Names are empty, currency stays "".
            String name20 = value.get("Freight20").getAsJsonObject().get("Name").getAsString();
            if(name20.equals("")){
                Freight20 = value.get("Freight20").getAsJsonObject().get("Value").getAsDouble();
            }else {
                Freight20 = value.get("Freight20").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("Freight20").getAsJsonObject().get("Currency").getAsString();
            }

            String name40 = value.get("Freight40").getAsJsonObject().get("Name").getAsString();
            if(name40.equals("")){
                Freight40 = value.get("Freight40").getAsJsonObject().get("Value").getAsDouble();
            }else {
                Freight40 = value.get("Freight40").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("Freight40").getAsJsonObject().get("Currency").getAsString();
            }

            String name40hq = value.get("Freight40HQ").getAsJsonObject().get("Name").getAsString();
            if(name40hq.equals("")){
                Freight40HQ = value.get("Freight40HQ").getAsJsonObject().get("Value").getAsDouble();
            }else {
                Freight40HQ = value.get("Freight40HQ").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("Freight40HQ").getAsJsonObject().get("Currency").getAsString();
            }

            String name45hq = value.get("Freight45HQ").getAsJsonObject().get("Name").getAsString();
            if(name45hq.equals("")){
                Freight45HQ = value.get("Freight45HQ").getAsJsonObject().get("Value").getAsDouble();
            }else {
                Freight45HQ = value.get("Freight45HQ").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("Freight45HQ").getAsJsonObject().get("Currency").getAsString();
            }

            String namecbm = value.get("FreightCBM").getAsJsonObject().get("Name").getAsString();
            if(namecbm.equals("")){
                FreightCBM = value.get("FreightCBM").getAsJsonObject().get("Value").getAsDouble();
            }else {
                FreightCBM = value.get("FreightCBM").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("FreightCBM").getAsJsonObject().get("Currency").getAsString();
            }

            String strCarrier = value.get("Carrier").getAsString();
            // The carrier string is split at its last "-". The text before it becomes the English
            // name and the text after it the Chinese name, both trimmed, so "Alpha Line - X" gives
            // "Alpha Line" and "X". A carrier with no "-" gives an empty English name and the
            // whole carrier as the Chinese name.
            String strCarrierEnglish = strCarrier.substring(0,Math.max(0, strCarrier.lastIndexOf("-"))).trim();
            String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-")+1,strCarrier.length()).trim();

            // Serial is stored as an Integer because the favorite handlers cast it back with
            // (int).
            mapLine.put("Serial", value.get("Serial").getAsInt());
            mapLine.put("Carrier", strCarrier);
            mapLine.put("CarrierChinese", strCarrierChinese);
            mapLine.put("CarrierEnglish", strCarrierEnglish);
            mapLine.put("CompanyName", value.get("CompanyName").getAsString());
            mapLine.put("Rating", value.get("Rating").getAsDouble());
            // Display form of the rating. For example, 4.0 becomes "(4.0)". The numeric Rating is
            // kept separately for the star count in getView.
            mapLine.put("RatingText", "(" + value.get("Rating").getAsDouble() + ")");
            mapLine.put("ClosingDay", value.get("ClosingDay").getAsString());
            mapLine.put("LocationDeparture", value.get("LocationDeparture").getAsString());
            mapLine.put("LocationArrival", value.get("LocationArrival").getAsString());
            mapLine.put("Voyage", value.get("Voyage").getAsInt());
            // Stored as false when the key is missing or not a primitive. getView casts this entry
            // to boolean, so it must never be null.
            mapLine.put("hasPointReward", value.has("hasPointReward") && value.get("hasPointReward").isJsonPrimitive() && value.get("hasPointReward").getAsBoolean());
            mapLine.put("ValidDate", value.get("ValidDate").getAsString());
            mapLine.put("isFavorite", value.get("isFavorite").getAsBoolean());

            // Locations take the form "a;b/c;d". For "P;Q/R;S", indexOf(";") is 1 and indexOf("/")
            // is 3, which gives ChineseText "P,Q". lastIndexOf(";") is 5, which gives EnglishText
            // "R,S", and LocationDepartureEnglish is "R;S".
            String from = mapLine.get("LocationDeparture").toString();
            String to = mapLine.get("LocationArrival").toString();
            mapLine.put("LocationDepartureChineseText", from.substring(0, from.indexOf(";")) + "," + from.substring(from.indexOf(";") + 1, from.indexOf("/")));
            mapLine.put("LocationDepartureEnglishText", from.substring(from.indexOf("/") + 1, from.lastIndexOf(";")) + "," + from.substring(from.lastIndexOf(";") + 1, from.length()));
            mapLine.put("LocationDepartureEnglish", from.substring(from.indexOf("/")+1,from.length()));
            mapLine.put("LocationArrivalChineseText", to.substring(0, to.indexOf(";")) + "," + to.substring(to.indexOf(";") + 1, to.indexOf("/")));
            mapLine.put("LocationArrivalEnglishText", to.substring(to.indexOf("/") + 1, to.lastIndexOf(";")) + "," + to.substring(to.lastIndexOf(";") + 1, to.length()));

            mapLine.put("Currency",currency);
            // A non-positive price is stored as the string "--" rather than a number. Each price
            // entry is therefore either a Double or that String, and SimpleAdapter shows it
            // through toString. For example, 0.0 shows "--" and 1250.0 shows "1250.0".
            if(Freight20 <= 0){
                mapLine.put("Freight20","--");
            }else {
                mapLine.put("Freight20",Freight20);
            }
            if(Freight40 <= 0){
                mapLine.put("Freight40","--");
            }else {
                mapLine.put("Freight40",Freight40);
            }
            if(Freight40HQ <= 0){
                mapLine.put("Freight40HQ","--");
            }else {
                mapLine.put("Freight40HQ",Freight40HQ);
            }
            if(Freight45HQ <= 0){
                mapLine.put("Freight45HQ","--");
            }else {
                mapLine.put("Freight45HQ",Freight45HQ);
            }
            if(FreightCBM <= 0){
                mapLine.put("FreightCBM","--");
            }else {
                mapLine.put("FreightCBM", FreightCBM);
            }

            aryLineResult.add(mapLine);
        }
        // An empty array leaves the list empty and shows the no-data layout instead.
        if(aryLineResult.size() == 0){
            rly_no_data.setVisibility(View.VISIBLE);
        }else {
            rly_no_data.setVisibility(View.GONE);
        }
    }

    private void SetLineAdapter(){

        // SimpleAdapter pairs the 13 keys with the 13 view ids by index, so adding a column means
        // adding to both arrays at the same position. The getView override then sets the views the
        // plain mapping cannot handle.
        adapter = new SimpleAdapter(this, aryLineResult, R.layout.item_search_result,
                new String[]{"RatingText","Freight20","Freight40","Freight40HQ",
                        "Freight45HQ","FreightCBM","CompanyName","CarrierChinese","CarrierEnglish",
                        "LocationDepartureChineseText","LocationDepartureEnglishText",
                        "LocationArrivalChineseText","LocationArrivalEnglishText"},
                new int[]{R.id.txt_star,R.id.txt_cy20,R.id.txt_cy40,R.id.txt_cy40hq,R.id.txt_cy45,
                        R.id.txt_cfs,R.id.txt_company,R.id.txt_carrier_chinese,R.id.txt_carrier_english,
                        R.id.txt_loc_from,R.id.txt_loc_from_eng,R.id.txt_loc_to,R.id.txt_loc_to_eng}){
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // super.getView reuses convertView when it can. Views set below in both branches
                // of a condition therefore never keep a previous row's state.
                View view = super.getView(position, convertView, parent);

                ImageView img_reward = (ImageView)view.findViewById(R.id.img_reward);
                ImageView img_star01 = (ImageView)view.findViewById(R.id.img_star01);
                ImageView img_star02 = (ImageView)view.findViewById(R.id.img_star02);
                ImageView img_star03 = (ImageView)view.findViewById(R.id.img_star03);
                ImageView img_star04 = (ImageView)view.findViewById(R.id.img_star04);
                ImageView img_star05 = (ImageView)view.findViewById(R.id.img_star05);
                TextView txt_monday = (TextView)view.findViewById(R.id.txt_monday);
                TextView txt_tuesday = (TextView)view.findViewById(R.id.txt_tuesday);
                TextView txt_wednesday = (TextView)view.findViewById(R.id.txt_wednesday);
                TextView txt_thursday = (TextView)view.findViewById(R.id.txt_thursday);
                TextView txt_friday = (TextView)view.findViewById(R.id.txt_friday);
                TextView txt_saturday = (TextView)view.findViewById(R.id.txt_saturday);
                TextView txt_sunday = (TextView)view.findViewById(R.id.txt_sunday);
                final ImageView img_favorite = (ImageView)view.findViewById(R.id.img_favorite);

                TextView txt_voyage = (TextView)view.findViewById(R.id.txt_voyage);
                // Voyage is an Integer number of days followed by the localised day label.
                txt_voyage.setText(aryLineResult.get(position).get("Voyage") + " " + getString(R.string.day));

                ImageView img_carrier = (ImageView)view.findViewById(R.id.img_carrier);
                img_carrier.setImageResource(R.drawable.icon_gray_sea02);
                LinearLayout lly_freight_air = (LinearLayout)view.findViewById(R.id.lly_freight_air);
                LinearLayout lly_freight_ocean_cy = (LinearLayout)view.findViewById(R.id.lly_freight_ocean_cy);
                LinearLayout lly_freight_ocean_cfs = (LinearLayout)view.findViewById(R.id.lly_freight_ocean_cfs);
                // The item layout is shared with other result kinds. The air block is made
                // INVISIBLE, which keeps its space, the CY block is shown and the CFS block is
                // removed.
                lly_freight_air.setVisibility(View.INVISIBLE);
                lly_freight_ocean_cy.setVisibility(View.VISIBLE);
                lly_freight_ocean_cfs.setVisibility(View.GONE);

                TextView txt_currency_cy = (TextView)view.findViewById(R.id.txt_currency_cy);
                txt_currency_cy.setText(aryLineResult.get(position).get("Currency").toString());


                // The cast is valid because SetLineResultData stores a boolean under both
                // hasPointReward and isFavorite.
                boolean hasPointReward = (boolean)aryLineResult.get(position).get("hasPointReward");
                if(hasPointReward){
                    img_reward.setVisibility(View.VISIBLE);
                }else {
                    img_reward.setVisibility(View.GONE);
                }

                // Captured when the row is bound. The heart's handler uses this value to choose
                // add or remove, and after a successful post notifyDataSetChanged rebinds the row
                // so the next tap sees the new state.
                final boolean isFavorite = (boolean)aryLineResult.get(position).get("isFavorite");
                if(isFavorite){
                    img_favorite.setImageResource(R.drawable.icon_red_heart02);
                }else {
                    img_favorite.setImageResource(R.drawable.icon_black_heart);
                }

                // The favorite heart is hidden only for this one role value. Every other role,
                // including an empty one, sees it.
                if (userRole.equals("\u6d77\u7a7a\u8ca8\u904b\u4ee3\u7406")){
                    img_favorite.setVisibility(View.GONE);
                }else {
                    img_favorite.setVisibility(View.VISIBLE);
                }

                img_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a stored user id the tap opens SignUpOrLogInActivity with
                        // CLEAR_TOP instead of posting.
                        if (userId.equals("")){
                            Intent intent = new Intent(OceanResultByLineActivity.this,SignUpOrLogInActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }else {
                            if (!isFavorite){

                                PostAddFavoritesData((int)aryLineResult.get(position).get("Serial"), position);
                            }else {
                                PostRemoveFavoritesData((int)aryLineResult.get(position).get("Serial"), position);
                            }
                        }
                    }
                });

                // Math.round rounds half up, so 3.5 gives 4 stars and 2.4 gives 2. A rounded value
                // outside 0 to 5 matches no branch and leaves the star images unchanged.
                int rating = (int) Math.round((double)aryLineResult.get(position).get("Rating"));
                if(rating == 0){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }else if(rating == 1){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }else if(rating == 2){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }else if(rating == 3){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }else if(rating == 4){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }else if(rating == 5){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star));
                }

                // ClosingDay is read at the even positions 0, 2 and so on up to 12. Position 0
                // controls Sunday and positions 2 to 12 control Monday to Saturday. A "1" shows
                // that day's label, a "0" hides it, and any other character leaves it unchanged.
                // For example, with "1" at positions 0 and 6 and "0" at the other even positions,
                // only Sunday and Wednesday are shown.
                String strClosingDay = aryLineResult.get(position).get("ClosingDay").toString();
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
        // The adapter stays attached for the life of the screen, and later reloads reuse it
        // through notifyDataSetChanged.
        lst_ocean_search_result.setAdapter(adapter);


    }

    /**
     * Posts {"Serial": n} on a worker thread. With the "StatusWithResult" mode, Post returns a map
     * whose "status" entry is read as an int on the UI thread. position is the row to update once
     * the reply arrives.
     */
    private void PostAddFavoritesData(int Serial, final int position){
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("Serial", Serial);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The indicator is shown before the thread starts and hidden in the finally block below.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread(){
            @Override
            public void run() {
                try
                {
                    ServerUtilities util = new ServerUtilities(OceanResultByLineActivity.this, "StatusWithResult");
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>) util.Post(
                            "https://www.freight-portal.example/api/odata/Freight/Func.Favorite_Add" , strPostJson);

                    runOnUiThread( new Runnable(){
                        public void run() {
                            // The unboxing cast requires the map to hold an Integer under
                            // "status".
                            int status = (int)mapResult.get("status");
                            if (status == HttpURLConnection.HTTP_OK) {//200
                                // Only status 200 and 409 change the local favorite flag. Other
                                // statuses leave the heart as it was; 404, 409, 400 and 500 show a
                                // toast, and any other status shows nothing.
                                aryLineResult.get(position).put("isFavorite", true);
                                adapter.notifyDataSetChanged();
                            } else if(status == HttpURLConnection.HTTP_NOT_FOUND){//404
                                tm.ShowToast("Not Found");
                            } else if (status == HttpURLConnection.HTTP_CONFLICT) {//409
                                // Status 409 means the server already has this favorite, so the
                                // local flag is set as well.
                                aryLineResult.get(position).put("isFavorite", true);
                                adapter.notifyDataSetChanged();
                                tm.ShowToast("Has been added");
                            }else if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_INTERNAL_ERROR){
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }});
                }
                catch (IOException e)
                {
                    // A network failure shows the add-failed toast and leaves the heart unchanged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.add_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                }
                finally {
                    // Posted after any status toast, so the indicator is hidden whatever the
                    // outcome.
                    runOnUiThread(new Runnable() {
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
     * Mirrors PostAddFavoritesData against the remove endpoint. Only status 200 clears the row's
     * isFavorite flag and redraws. 404, 400 and 500 show a toast, and any other status, 409
     * included, changes nothing.
     */
    private void PostRemoveFavoritesData(int Serial, final int position){
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("Serial", Serial);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread(){
            @Override
            public void run() {
                try
                {
                    ServerUtilities util = new ServerUtilities(OceanResultByLineActivity.this, "StatusWithResult");
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>) util.Post(
                            "https://www.freight-portal.example/api/odata/Freight/Func.Favorite_Remove" , strPostJson);

                    runOnUiThread( new Runnable(){
                        public void run() {
                            int status = (int)mapResult.get("status");
                            if (status == HttpURLConnection.HTTP_OK) {//200
                                aryLineResult.get(position).put("isFavorite",false);
                                adapter.notifyDataSetChanged();
                            }else if(status == HttpURLConnection.HTTP_NOT_FOUND){//404
                                tm.ShowToast("Not Found");
                            }else if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_INTERNAL_ERROR){
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }});
                }
                catch (IOException e)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A network failure shows the remove-failed toast and leaves the heart
                            // filled.
                            tm.ShowToast(getString(R.string.remove_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                }
                finally {
                    // Hides the busy indicator whatever the outcome.
                    runOnUiThread(new Runnable() {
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
     * Chooses the query URL from sortType. "" orders by hasPointReward descending. Each price key
     * drops rows whose chosen price Value is 0 and orders by that price ascending, then by
     * hasPointReward descending. "voyage_day" orders by Voyage ascending and "rating" by Rating
     * descending, each with the same tie-break. Any other sortType leaves serverUrl empty.
     */
    @SuppressWarnings("deprecation")
    private void PostOceanLine(String sortType){
        String serverUrl = "";
        if (sortType.equals("")){
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_ByLine_Sea?$orderby=hasPointReward%20desc";
        }else if (sortType.equals("20gp")){
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_ByLine_Sea?$filter=Freight20/Value%20ne%200&$orderby=Freight20/Value,hasPointReward%20desc";
        }else if (sortType.equals("40gp")){
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_ByLine_Sea?$filter=Freight40/Value%20ne%200&$orderby=Freight40/Value,hasPointReward%20desc";
        }else if (sortType.equals("40hq")){
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_ByLine_Sea?$filter=Freight40HQ/Value%20ne%200&$orderby=Freight40HQ/Value,hasPointReward%20desc";
        }else if (sortType.equals("45hq")){
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_ByLine_Sea?$filter=Freight45HQ/Value%20ne%200&$orderby=Freight45HQ/Value,hasPointReward%20desc";
        }else if (sortType.equals("voyage_day")){
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_ByLine_Sea?$orderby=Voyage,hasPointReward%20desc";
        }else if (sortType.equals("rating")){
            serverUrl = "https://www.freight-portal.example/api/odata/Freight/Func.Query_ByLine_Sea?$orderby=Rating%20desc,hasPointReward%20desc";
        }

        // Repeats the original query with the country and line kept in mapLine, plus Lang under
        // the same zh_CN rule as PostOceanData.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("CountryFrom", mapLine.get("DepartureCountry"));
            jsonObject.put("Line", mapLine.get("Line"));
            if (Locale.getDefault().toString().equals("zh_CN")) {
                jsonObject.put("Lang", "zh-CN");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();
        // A final copy is needed because the anonymous thread class cannot capture the reassigned
        // local.
        final String finalServerUrl = serverUrl;

        Thread thread = new Thread(){
            @Override
            public void run() {
                try
                {
                    ServerUtilities utilLine = new ServerUtilities(OceanResultByLineActivity.this,"json");
                    final String resultLine = utilLine.Post(finalServerUrl,strPostJson).toString();
                    // An "ERROR" reply is dropped with no toast and the current list stays. This
                    // method shows no busy indicator.
                    if(!resultLine.equals("ERROR")){
                        // Written from the worker thread, and read by SetLineResultData in the
                        // runnable posted next.
                        result = resultLine;
                        runOnUiThread( new Runnable(){
                            public void run() {
                                // SetLineResultData refills the list the adapter already holds, so
                                // notifyDataSetChanged is enough to redraw. It also toggles the
                                // no-data layout when the new reply is empty.
                                SetLineResultData();
                                adapter.notifyDataSetChanged();

                            }});
                    }
                }
                catch (IOException e)
                {
                    // Only an IOException produces a toast in this method.
                    runOnUiThread( new Runnable(){
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }});
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu provides the sequence item that opens the sort dialog below.
        getMenuInflater().inflate(R.menu.search_by_line, menu);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen without setting a result. The sequence item opens the sort
        // dialog. Any other item returns false so normal menu handling continues.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.sequence:
                // Each sort option dismisses the dialog before starting its reload, so the dialog
                // is gone while the request runs.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sort_freight_ocean_cy);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                RelativeLayout rly_20gp = (RelativeLayout)dialog.findViewById(R.id.rly_20gp);
                RelativeLayout rly_40gp = (RelativeLayout)dialog.findViewById(R.id.rly_40gp);
                RelativeLayout rly_40hq = (RelativeLayout)dialog.findViewById(R.id.rly_40hq);
                RelativeLayout rly_45hq = (RelativeLayout)dialog.findViewById(R.id.rly_45hq);
                RelativeLayout rly_voyage_day = (RelativeLayout)dialog.findViewById(R.id.rly_voyage_day);
                RelativeLayout rly_rating = (RelativeLayout)dialog.findViewById(R.id.rly_rating);
                rly_20gp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        PostOceanLine("20gp");
                    }
                });
                rly_40gp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        PostOceanLine("40gp");
                    }
                });
                rly_40hq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        PostOceanLine("40hq");
                    }
                });
                rly_45hq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        PostOceanLine("45hq");
                    }
                });
                rly_voyage_day.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        PostOceanLine("voyage_day");
                    }
                });
                rly_rating.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        PostOceanLine("rating");
                    }
                });

                // Cancel only dismisses the dialog and leaves the current order in place.
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            default:
                return false;
        }
    }
}
