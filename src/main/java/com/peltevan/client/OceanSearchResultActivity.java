/*
 * Shows a list of sea-freight rate rows handed in by the launching screen and lets the user
 * re-sort them, mark favourites, open a row's details or request a quote. onCreate reads the
 * serialized search map from the intent. SetResultData turns that map's "result" JSON into row
 * maps held in aryResultList, and SetResultAdapter binds that same list to the ListView.
 * Re-sorting and the onResume refresh call PostOceanData, which fetches on a background thread,
 * overwrites the map's "result" entry and rebuilds the rows on the UI thread. Every request shows
 * the progress_wheel/img_circle_bg pair first and hides it again from its finally block.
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each server call runs on its own plain Thread and posts UI work back through runOnUiThread, so
 * aryResultList and adapterResult are only changed on the UI thread.
 */
public class OceanSearchResultActivity extends AppCompatActivity {

    /**
     * Search parameters and server replies used throughout: ConsignType, LocFromEnglish,
     * LocToEnglish, result and result_detail are read or written here. The whole map is forwarded
     * to the quote and detail screens.
     */
    private HashMap<String,String> mapOceanData;
    /**
     * Backing rows for adapterResult. After the first fill the same instance is cleared and
     * refilled, so the adapter built once keeps seeing refreshed rows.
     */
    private ArrayList<HashMap<String,Object>> aryResultList;
    private SimpleAdapter adapterResult;
    private ListView list_search_result;
    private Button btn_send_quoted;
    private RelativeLayout rly_no_data;
    /**
     * progress_wheel and img_circle_bg are always shown and hidden together as one loading
     * overlay.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private String type;
    private ToastManagement tm;
    private SharedPreferences pref;
    private String userId;
    private String userRole;
    /**
     * Public and static, so code outside this activity can set it. onResume clears it and reloads
     * the list with the default ordering.
     */
    public static boolean isNeedRefresh = false;

    /**
     * Setup order matters here: preferences and the intent map must be read before SetResultData
     * parses the rows, and the rows must exist before SetResultAdapter binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocean_search_result);

        // An empty UserId means no signed-in user. Both the quote button and the heart icon send
        // such users to the sign-up screen instead of calling the server.
        pref = Application.getPreferences();
        userId = pref.getString("UserId", "");
        userRole = pref.getString("UserRole", "");

        // The intent extra must be a serialized HashMap holding at least "result" and
        // "ConsignType", because later steps read both without null checks.
        mapOceanData = (HashMap) getIntent().getSerializableExtra("mapOceanData");
        type = getIntent().getStringExtra("type");

        progress_wheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView)findViewById(R.id.img_circle_bg);
        list_search_result = (ListView)findViewById(R.id.lst_ocean_search_result);
        btn_send_quoted = (Button)findViewById(R.id.btn_send_quoted);
        rly_no_data = (RelativeLayout)findViewById(R.id.rly_no_data);

        // For the role value compared here, the quote button is removed from the layout. getView
        // uses the same comparison to hide the favourite heart.
        if (userRole.equals("海空貨運代理")){
            btn_send_quoted.setVisibility(View.GONE);
        }

        tm = new ToastManagement(this);

        // SetResultData must run first: it fills aryResultList and sets up the toolbar from the
        // first row before the adapter is attached.
        SetResultData();

        SetResultAdapter();

        list_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes aryResultList directly, which matches adapter order because the
                // list has no header views.
                PostOceanDetailData(position);
            }
        });

        btn_send_quoted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(userId.equals("")){
                    Intent intent = new Intent(OceanSearchResultActivity.this, SignUpOrLogInActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing sign-up screen in the task,
                    // closing the activities above it, rather than stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(OceanSearchResultActivity.this, QuoteNotFindActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("mapData", mapOceanData);
                    bundle.putString("source", "result");
                    // Only CY and CFS map to a quote type. Any other ConsignType starts the quote
                    // screen with a bundle that has no "type" entry.
                    if(mapOceanData.get("ConsignType").equals("CY")){
                        bundle.putString("type","ocean_cy");
                    }else if(mapOceanData.get("ConsignType").equals("CFS")){
                        bundle.putString("type","ocean_cfs");
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        // Reports one screen view to the application's analytics tracker each time the activity is
        // created. A rotation counts again.
        Tracker t = ((Application) OceanSearchResultActivity.this.getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.search_result_ocean_title));
        t.send(new HitBuilders.AppViewBuilder().build());

    }


    /**
     * Page statistics are reported in matching onResume and onPause calls. A pending refresh
     * request is then served before the user sees the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        if (isNeedRefresh){
            // The flag is cleared before the reload, so a later resume does not fetch again unless
            // something sets it anew.
            isNeedRefresh = !isNeedRefresh;
            PostOceanData("");
        }
    }

    /**
     * Hides the loading overlay when leaving the screen. A request that is still running will also
     * hide it again from its finally block.
     */
    @Override
    protected void onPause(){
        super.onPause();
        StatService.onPause(this);
        // Leaving the overlay visible would show a stale spinner when the user comes back before
        // the request ends.
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);
    }

    /**
     * 設置搜尋結果
     */
    private void SetResultData(){
        // The list is cleared rather than replaced, because the adapter keeps a reference to this
        // exact instance.
        if(aryResultList == null)
            aryResultList = new ArrayList<>();
        else
            aryResultList.clear();

        try {
            // "result" must be a JSON array string. A JSONException anywhere stops the loop: rows
            // added before it stay and later rows are dropped, and the empty-state check below
            // still runs.
            JSONArray jsonData = new JSONArray(mapOceanData.get("result"));

            for (int i = 0 ; i < jsonData.length() ; i++){
                HashMap<String,Object> mapResult = new HashMap<>();
                JSONObject value = jsonData.getJSONObject(i);

                // getString and getDouble throw JSONException when a key is missing, so every
                // listed key is required on each row.
                String LocationDeparture = value.getString("LocationDeparture");
                String LocationArrival = value.getString("LocationArrival");
                double Freight20;
                double Freight40;
                double Freight40HQ;
                double Freight45HQ;
                double FreightCBM;
                String currency = "";

                // Each freight object holds Value, Name and Currency. Value is always read, but
                // Currency only when Name is non-empty, and a later one overwrites an earlier one.
                // Example: if only Freight40 and FreightCBM have names, FreightCBM's currency is
                // kept. If no name is set, the row's currency is "".
                String name20 = value.getJSONObject("Freight20").getString("Name");
                if(name20.equals("")){
                    Freight20 = value.getJSONObject("Freight20").getDouble("Value");
                }else{
                    Freight20 = value.getJSONObject("Freight20").getDouble("Value");
                    currency = value.getJSONObject("Freight20").getString("Currency");
                }

                String name40 = value.getJSONObject("Freight40").getString("Name");
                if(name40.equals("")){
                    Freight40 = value.getJSONObject("Freight40").getDouble("Value");
                }else{
                    Freight40 = value.getJSONObject("Freight40").getDouble("Value");
                    currency = value.getJSONObject("Freight40").getString("Currency");
                }

                String name40hq = value.getJSONObject("Freight40HQ").getString("Name");
                if(name40hq.equals("")){
                    Freight40HQ = value.getJSONObject("Freight40HQ").getDouble("Value");
                }else{
                    Freight40HQ = value.getJSONObject("Freight40HQ").getDouble("Value");
                    currency = value.getJSONObject("Freight40HQ").getString("Currency");
                }

                String name45hq = value.getJSONObject("Freight45HQ").getString("Name");
                if(name45hq.equals("")){
                    Freight45HQ = value.getJSONObject("Freight45HQ").getDouble("Value");
                }else{
                    Freight45HQ = value.getJSONObject("Freight45HQ").getDouble("Value");
                    currency = value.getJSONObject("Freight45HQ").getString("Currency");
                }

                String namecbm = value.getJSONObject("FreightCBM").getString("Name");
                if(namecbm.equals("")){
                    FreightCBM = value.getJSONObject("FreightCBM").getDouble("Value");
                }else{
                    FreightCBM = value.getJSONObject("FreightCBM").getDouble("Value");
                    currency = value.getJSONObject("FreightCBM").getString("Currency");
                }

                // Only the first row sets up the toolbar, since every row shares the searched
                // route. With an empty array this block never runs and setSupportActionBar is not
                // called.
                if (i == 0){
                    // Locations are split at their first '/' and last ';'. For "A/B;C" the
                    // subtitle piece is "B", and the title piece below, the text before the first
                    // ';', is "A/B". A location with no ';' gives index -1 and substring throws
                    // StringIndexOutOfBoundsException, which the JSONException handler does not
                    // catch.
                    String strFromEng = LocationDeparture.substring(LocationDeparture.indexOf("/")+1,LocationDeparture.lastIndexOf(";"));
                    String strToEng = LocationArrival.substring(LocationArrival.indexOf("/")+1,LocationArrival.lastIndexOf(";"));
                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
                    TextView toolbar_sub_title = (TextView)toolbar.findViewById(R.id.toolbar_sub_title);
                    // The title joins the two parts before ';' with the localized "to" string. The
                    // subtitle uses the English parts with a literal " to ".
                    toolbar_title.setText(LocationDeparture.substring(0,LocationDeparture.indexOf(";")) + " " + getString(R.string.to) + " " + LocationArrival.substring(0, LocationArrival.indexOf(";")));
                    toolbar_sub_title.setVisibility(View.VISIBLE);
                    toolbar_sub_title.setText(strFromEng + " to " + strToEng);
                    setSupportActionBar(toolbar);
                    // The stock back arrow is tinted with SRC_ATOP so only its opaque pixels take
                    // the colour.
                    Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }

                String strCarrier = value.getString("Carrier");
                // The carrier string is split at its last '-': "ABC Line - XYZ" gives
                // CarrierEnglish "ABC Line" and CarrierChinese "XYZ". Without any '-',
                // CarrierEnglish is empty and CarrierChinese is the whole string.
                String strCarrierEnglish = strCarrier.substring(0, Math.max(0, strCarrier.lastIndexOf("-"))).trim();
                String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-") + 1, strCarrier.length()).trim();

                // Serial is kept as an Integer for later casts in the favourite and detail
                // requests. Rating is kept as a Double for rounding in getView, and RatingText is
                // its display form, e.g. 4.5 becomes "(4.5)".
                mapResult.put("Serial",value.getInt("Serial"));
                mapResult.put("Carrier",strCarrier);
                mapResult.put("CarrierChinese", strCarrierChinese);
                mapResult.put("CarrierEnglish", strCarrierEnglish);
                mapResult.put("CompanyName",value.getString("CompanyName"));
                mapResult.put("Rating",value.getDouble("Rating"));
                mapResult.put("RatingText","(" + value.getDouble("Rating") + ")");
                mapResult.put("ClosingDay",value.getString("ClosingDay"));
                mapResult.put("LocationDeparture",LocationDeparture);
                mapResult.put("LocationArrival",LocationArrival);
                mapResult.put("Voyage", value.getInt("Voyage"));
                mapResult.put("hasPointReward",value.getBoolean("hasPointReward"));
                mapResult.put("ValidDate", value.getString("ValidDate"));
                mapResult.put("isFavorite", value.getBoolean("isFavorite"));
                mapResult.put("Currency", currency);

                // A zero or negative price is stored as the string "--", so that cell shows a
                // dash. The five Freight values are therefore either Double or String, and only
                // the adapter's text binding reads them.
                if (Freight20 <= 0){
                    mapResult.put("Freight20","--");
                }
                else{
                    mapResult.put("Freight20",Freight20);
                }

                if (Freight40 <= 0){
                    mapResult.put("Freight40","--");
                }
                else{
                    mapResult.put("Freight40",Freight40);
                }

                if (Freight40HQ <= 0){
                    mapResult.put("Freight40HQ","--");
                }
                else{
                    mapResult.put("Freight40HQ",Freight40HQ);
                }

                if (Freight45HQ <= 0){
                    mapResult.put("Freight45HQ","--");
                }
                else{
                    mapResult.put("Freight45HQ",Freight45HQ);
                }

                if (FreightCBM <= 0){
                    mapResult.put("FreightCBM","--");
                }
                else{
                    mapResult.put("FreightCBM",FreightCBM);
                }

                // Rows are appended in server order, which is how PostOceanData's sort choice
                // reaches the screen.
                aryResultList.add(mapResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The empty-state overlay is set both ways because this method runs again after every
        // refresh.
        if(aryResultList.size() == 0){
            rly_no_data.setVisibility(View.VISIBLE);
        }else{
            rly_no_data.setVisibility(View.GONE);
        }
    }

    /**
     * 設置list adpater
     */
    private void SetResultAdapter(){
        // SimpleAdapter copies the nine keys into the nine text views pairwise in order:
        // RatingText goes to txt_star, Freight20 to txt_cy20, and so on up to CarrierEnglish and
        // txt_carrier_english. getView then adjusts what plain text binding cannot.
        adapterResult = new SimpleAdapter(this, aryResultList, R.layout.item_search_result
                , new String[]{"RatingText","Freight20", "Freight40", "Freight40HQ", "Freight45HQ", "FreightCBM",
                "CompanyName","CarrierChinese","CarrierEnglish"}
                , new int[]{R.id.txt_star,R.id.txt_cy20,R.id.txt_cy40,R.id.txt_cy40hq,
                R.id.txt_cy45,R.id.txt_cfs,R.id.txt_company, R.id.txt_carrier_chinese, R.id.txt_carrier_english
        }) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView may reuse convertView, so each optional view below is set in both
                // states. Otherwise a recycled row would keep the previous row's look.
                View view = super.getView(position, convertView, parent);

                final ImageView img_reward = (ImageView)view.findViewById(R.id.img_reward);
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
                RelativeLayout rly_location = (RelativeLayout)view.findViewById(R.id.rly_location);
                // The location block is always hidden in this list.
                rly_location.setVisibility(View.GONE);
                final ImageView img_favorite = (ImageView)view.findViewById(R.id.img_favorite);
                TextView txt_voyage = (TextView)view.findViewById(R.id.txt_voyage);
                // Voyage is an Integer followed by the localized day word, e.g. 12 becomes "12 "
                // plus that word.
                txt_voyage.setText(aryResultList.get(position).get("Voyage") + " " + getString(R.string.day));

                ImageView img_carrier = (ImageView)view.findViewById(R.id.img_carrier);
                img_carrier.setImageResource(R.drawable.icon_gray_sea02);

                LinearLayout lly_freight_air = (LinearLayout)view.findViewById(R.id.lly_freight_air);
                LinearLayout lly_freight_ocean_cy = (LinearLayout)view.findViewById(R.id.lly_freight_ocean_cy);
                LinearLayout lly_freight_ocean_cfs = (LinearLayout)view.findViewById(R.id.lly_freight_ocean_cfs);
                // CY shows the container price block and CFS the CBM block, each with the row's
                // currency. The air block is INVISIBLE, so it still keeps its space in the layout.
                // Any other type leaves the three blocks as inflated or recycled.
                if(mapOceanData.get("ConsignType").equals("CY")){
                    lly_freight_air.setVisibility(View.INVISIBLE);
                    lly_freight_ocean_cy.setVisibility(View.VISIBLE);
                    lly_freight_ocean_cfs.setVisibility(View.GONE);
                    TextView txt_currency_cy = (TextView)view.findViewById(R.id.txt_currency_cy);
                    txt_currency_cy.setText(aryResultList.get(position).get("Currency").toString());
                }
                else if (mapOceanData.get("ConsignType").equals("CFS")){
                    lly_freight_air.setVisibility(View.INVISIBLE);
                    lly_freight_ocean_cy.setVisibility(View.GONE);
                    lly_freight_ocean_cfs.setVisibility(View.VISIBLE);
                    TextView txt_currency_cfs = (TextView)view.findViewById(R.id.txt_currency_cfs);
                    txt_currency_cfs.setText(aryResultList.get(position).get("Currency").toString());
                }

                // These casts need the stored Boolean values set in SetResultData or by the
                // favourite requests.
                boolean hasPointReward = (boolean)aryResultList.get(position).get("hasPointReward");
                if(hasPointReward){
                    img_reward.setVisibility(View.VISIBLE);
                }else{
                    img_reward.setVisibility(View.GONE);
                }

                // isFavorite is captured when the row is bound. After a successful add or remove,
                // notifyDataSetChanged rebinds the row, so the next click sees the new value.
                final boolean isFavorite = (boolean)aryResultList.get(position).get("isFavorite");
                if (isFavorite){
                    img_favorite.setImageResource(R.drawable.icon_red_heart02);
                }else {
                    img_favorite.setImageResource(R.drawable.icon_black_heart);
                }

                // Same role test as the quote button in onCreate.
                if (userRole.equals("海空貨運代理")){
                    img_favorite.setVisibility(View.GONE);
                }else {
                    img_favorite.setVisibility(View.VISIBLE);
                }

                // A new listener is set on every bind. It replaces the one left from the row this
                // view showed before, so the captured position and flag match the current row.
                img_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(userId.equals("")){
                            Intent intent = new Intent(OceanSearchResultActivity.this, SignUpOrLogInActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }else {
                            if (!isFavorite) {
                                PostAddFavoritesData((int) aryResultList.get(position).get("Serial"), position);
                            } else {
                                PostRemoveFavoritesData((int) aryResultList.get(position).get("Serial"), position);
                            }
                        }
                    }
                });

                // Math.round rounds half up: 3.5 gives four stars, 3.49 gives three. A rounded
                // value outside 0 to 5 matches no branch and leaves the star images as they were
                // in the reused view.
                int rating = (int) Math.round((double) aryResultList.get(position).get("Rating"));
                if (rating == 0){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }
                else if(rating == 1){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }
                else if(rating == 2){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }
                else if(rating == 3){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }
                else if(rating == 4){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                }
                else if(rating == 5){
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star));
                }

                // ClosingDay is read at indexes 0, 2, 4, ..., 12: Sunday first, then Monday to
                // Saturday. A "1" shows that day's label and a "0" hides it. The string needs at
                // least 13 characters, or substring throws. Any other character leaves the label
                // as recycled.
                String strClosingDay = aryResultList.get(position).get("ClosingDay").toString();
                if(strClosingDay.substring(0,1).equals("1")){
                    txt_sunday.setVisibility(View.VISIBLE);
                }
                else if(strClosingDay.substring(0,1).equals("0")){
                    txt_sunday.setVisibility(View.GONE);
                }

                if(strClosingDay.substring(2,3).equals("1")){
                    txt_monday.setVisibility(View.VISIBLE);
                }
                else if(strClosingDay.substring(2,3).equals("0")){
                    txt_monday.setVisibility(View.GONE);
                }

                if(strClosingDay.substring(4,5).equals("1")){
                    txt_tuesday.setVisibility(View.VISIBLE);
                }
                else if(strClosingDay.substring(4,5).equals("0")){
                    txt_tuesday.setVisibility(View.GONE);
                }

                if(strClosingDay.substring(6,7).equals("1")){
                    txt_wednesday.setVisibility(View.VISIBLE);
                }
                else if(strClosingDay.substring(6,7).equals("0")){
                    txt_wednesday.setVisibility(View.GONE);
                }

                if(strClosingDay.substring(8,9).equals("1")){
                    txt_thursday.setVisibility(View.VISIBLE);
                }
                else if(strClosingDay.substring(8,9).equals("0")){
                    txt_thursday.setVisibility(View.GONE);
                }

                if(strClosingDay.substring(10,11).equals("1")){
                    txt_friday.setVisibility(View.VISIBLE);
                }
                else if(strClosingDay.substring(10,11).equals("0")){
                    txt_friday.setVisibility(View.GONE);
                }

                if(strClosingDay.substring(12,13).equals("1")){
                    txt_saturday.setVisibility(View.VISIBLE);
                }
                else if(strClosingDay.substring(12,13).equals("0")){
                    txt_saturday.setVisibility(View.GONE);
                }

                // The returned view carries both the SimpleAdapter text binding and the
                // adjustments above.
                return view;
            }
        };

        // Attached once. Later data changes only call notifyDataSetChanged on this adapter.
        list_search_result.setAdapter(adapterResult);
    }

    /**
     * 新增we like，成功顯示紅色愛心，失敗顯示toast
     */
    private void PostAddFavoritesData(int Serial, final int position){
        // The request body holds only the row's Serial.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Serial", Serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The overlay is shown on the UI thread before the thread starts. The finally block hides
        // it in every outcome.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        // The body is built into a final string so the anonymous Thread can use it.
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The reply is read as a map holding the HTTP code under "status". Only 200
                    // and 409 mark the row as favourite. 404, 409, 400 and 500 show a toast, and
                    // any other code shows nothing.
                    final HashMap<String, Object> mapResult = (HashMap)new ServerUtilities(OceanSearchResultActivity.this, "StatusWithResult")
                            .Post("https://www.shipping-rates.example/api/odata/Freight/Func.Favorite_Add", strPostJson);
                    // Status handling runs on the UI thread because it edits aryResultList and the
                    // adapter, which getView reads.
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int status = (int) mapResult.get("status");
                            if (status == HttpURLConnection.HTTP_OK){
                                aryResultList.get(position).put("isFavorite", true);
                                adapterResult.notifyDataSetChanged();
                            }else if (status == HttpURLConnection.HTTP_NOT_FOUND){
                                tm.ShowToast("Not Found");
                            }else if (status == HttpURLConnection.HTTP_CONFLICT){
                                aryResultList.get(position).put("isFavorite", true);
                                adapterResult.notifyDataSetChanged();
                                tm.ShowToast("Has been added");
                            }else if(status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_INTERNAL_ERROR){
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }
                    });
                } catch (IOException e) {
                    // A network failure shows add_favorites_fail and leaves the heart unchanged.
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.add_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                }finally {
                    // Posted after any result or failure runnable, so the overlay hides after that
                    // outcome is handled.
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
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
     * 移除we like，成功顯示黑色愛心，失敗顯示toast
     */
    private void PostRemoveFavoritesData(int Serial, final int position){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Serial", Serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same flow as adding a favourite: the overlay is shown here and hidden in finally.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // 200 clears the row's flag and redraws it. 404, 400 and 500 show a toast.
                    // Other codes, 409 included, change nothing on screen.
                    final HashMap<String, Object> mapResult = (HashMap)new ServerUtilities(OceanSearchResultActivity.this, "StatusWithResult")
                            .Post("https://www.shipping-rates.example/api/odata/Freight/Func.Favorite_Remove", strPostJson);
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int status = (int) mapResult.get("status");
                            if (status == HttpURLConnection.HTTP_OK){
                                aryResultList.get(position).put("isFavorite", false);
                                adapterResult.notifyDataSetChanged();
                            }
                            else if (status == HttpURLConnection.HTTP_NOT_FOUND){
                                tm.ShowToast("Not Found");
                            }
                            else if(status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_INTERNAL_ERROR){
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }
                    });
                } catch (IOException e) {
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.remove_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                }finally {
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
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
     * 海運詳細資料搜尋
     */
    private void PostOceanDetailData(int position){
        // The overlay is shown before the request body is built, unlike the favourite calls, with
        // the same effect for the user.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            // Body: the row's Serial and the arrival location from LocToEnglish. Lang "zh-CN" is
            // added only when the default locale string is exactly zh_CN, so zh_TW or zh sends
            // none.
            jsonObject.put("Serial",(int)aryResultList.get(position).get("Serial"));
            jsonObject.put("LocationArrival", mapOceanData.get("LocToEnglish"));
            if (Locale.getDefault().toString().equals("zh_CN")){
                jsonObject.put("Lang","zh-CN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // In "json" mode the reply is stringified. "ERROR" and an empty array "[]" are
                    // handled as failure and as no data.
                    String result_detail = new ServerUtilities(OceanSearchResultActivity.this, "json")
                            .Post("https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea_Detail",strPostJson).toString();
                    if (result_detail.equals("ERROR")) {
                        OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }else if (result_detail.equals("[]")){
                        OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.no_data));
                            }
                        });
                    }else {
                        // The detail reply is stored in the shared map and the whole map is
                        // forwarded, so the detail screen gets both the list and the detail JSON.
                        mapOceanData.put("result_detail", result_detail);
                        Intent intent = new Intent(OceanSearchResultActivity.this, OceanSearchDetailActivity.class);
                        intent.putExtra("mapOceanData", mapOceanData);
                        intent.putExtra("fromClass", "Search");
                        startActivity(intent);
                    }
                } catch (IOException e) {
                    // An IOException here shows the query_fail toast, then the spinner closes.
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                    e.printStackTrace();
                }finally {
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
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
     * 搜尋資料
     */
    private void PostOceanData(String sortType){
        JSONObject jsonObject = new JSONObject();

        String serverUrl ="";
        // sortType picks the query. "" orders by hasPointReward descending. Each price sort drops
        // rows whose price Value is 0, then orders by that price ascending with ties broken by
        // reward. voyage_day orders by voyage ascending and rating orders by rating descending.
        // Any other value leaves serverUrl empty.
        if (sortType.equals("")){
            serverUrl = "https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea?$orderby=hasPointReward%20desc";
        }else if (sortType.equals("20gp")){
            serverUrl = "https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea?$filter=Freight20/Value%20ne%200&$orderby=Freight20/Value,hasPointReward%20desc";
        }else if (sortType.equals("40gp")){
            serverUrl = "https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea?$filter=Freight40/Value%20ne%200&$orderby=Freight40/Value,hasPointReward%20desc";
        }else if (sortType.equals("40hq")){
            serverUrl = "https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea?$filter=Freight40HQ/Value%20ne%200&$orderby=Freight40HQ/Value,hasPointReward%20desc";
        }else if (sortType.equals("45hq")){
            serverUrl = "https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea?$filter=Freight45HQ/Value%20ne%200&$orderby=Freight45HQ/Value,hasPointReward%20desc";
        }else if (sortType.equals("voyage_day")){
            serverUrl = "https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea?$orderby=Voyage,hasPointReward%20desc";
        }else if (sortType.equals("rating")){
            serverUrl = "https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea?$orderby=Rating%20desc,hasPointReward%20desc";
        }else if (sortType.equals("cbm")){
            serverUrl = "https://www.shipping-rates.example/api/odata/Freight/Func.Query_Sea?$filter=FreightCBM/Value%20ne%200&$orderby=FreightCBM/Value,hasPointReward%20desc";
        }

        try {
            // The body repeats the original search: English departure and arrival, consign type,
            // plus Lang under the same zh_CN rule as the detail request.
            jsonObject.put("LocationDeparture", mapOceanData.get("LocFromEnglish"));
            jsonObject.put("LocationArrival",mapOceanData.get("LocToEnglish"));
            jsonObject.put("ConsignType", mapOceanData.get("ConsignType"));
            if (Locale.getDefault().toString().equals("zh_CN")){
                jsonObject.put("Lang","zh-CN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The overlay is shown before the thread starts, and the finally block below hides it.
        final String strPostJson = jsonObject.toString();
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        // serverUrl is reassigned above, so a final copy is needed for the anonymous Thread to
        // read it.
        final String finalServerUrl = serverUrl;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String result = new ServerUtilities(OceanSearchResultActivity.this, "json")
                            .Post(finalServerUrl,strPostJson).toString();
                    // An "ERROR" reply leaves the list unchanged with no toast. Only the overlay
                    // is hidden.
                    if(!result.equals("ERROR")) {

                        // "result" is overwritten before SetResultData runs, because SetResultData
                        // reads the rows from this map entry.
                        mapOceanData.put("result", result);

                        OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is rebuilt, then the adapter is notified. Because the
                                // list instance is the same, the ListView redraws with the new
                                // order.
                                SetResultData();
                                adapterResult.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (IOException e) {
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.check_query_fail));
                        }
                    });
                    e.printStackTrace();
                }finally {
                    // Runs after either outcome, so the overlay never stays visible once the
                    // request ends.
                    OceanSearchResultActivity.this.runOnUiThread(new Runnable() {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies the sequence and icon_desc items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.search_by_line, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks an item as handled here. The default branch returns false so other
        // handlers may process it.
        switch (item.getItemId()){
            // The toolbar's up arrow simply closes this screen, returning to the previous one.
            case android.R.id.home:
                finish();
                return true;
            case R.id.sequence:
                // The sort dialog depends on consign type: CY offers 20gp, 40gp, 40hq, 45hq,
                // voyage_day and rating, while CFS offers cbm, voyage_day and rating. Any other
                // type shows no dialog, but the item still counts as handled.
                if (mapOceanData.get("ConsignType").equals("CY")){
                    final Dialog dialogSortCY = new Dialog(this);
                    dialogSortCY.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogSortCY.setContentView(R.layout.dialog_sort_freight_ocean_cy);
                    dialogSortCY.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    RelativeLayout rly_20gp = (RelativeLayout)dialogSortCY.findViewById(R.id.rly_20gp);
                    RelativeLayout rly_40gp = (RelativeLayout)dialogSortCY.findViewById(R.id.rly_40gp);
                    RelativeLayout rly_40hq = (RelativeLayout)dialogSortCY.findViewById(R.id.rly_40hq);
                    RelativeLayout rly_45hq = (RelativeLayout)dialogSortCY.findViewById(R.id.rly_45hq);
                    RelativeLayout rly_voyage_day = (RelativeLayout)dialogSortCY.findViewById(R.id.rly_voyage_day);
                    RelativeLayout rly_rating = (RelativeLayout)dialogSortCY.findViewById(R.id.rly_rating);

                    rly_20gp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each option dismisses the dialog first, then starts the reload, so
                            // the loading overlay is not covered by the dialog.
                            dialogSortCY.dismiss();
                            PostOceanData("20gp");
                        }
                    });

                    rly_40gp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogSortCY.dismiss();
                            PostOceanData("40gp");
                        }
                    });

                    rly_40hq.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogSortCY.dismiss();
                            PostOceanData("40hq");
                        }
                    });

                    rly_45hq.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogSortCY.dismiss();
                            PostOceanData("45hq");
                        }
                    });

                    rly_voyage_day.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogSortCY.dismiss();
                            PostOceanData("voyage_day");
                        }
                    });

                    rly_rating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogSortCY.dismiss();
                            PostOceanData("rating");
                        }
                    });

                    // Cancel only closes the dialog, and the current order stays.
                    dialogSortCY.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogSortCY.dismiss();
                        }
                    });

                    dialogSortCY.show();
                }else if (mapOceanData.get("ConsignType").equals("CFS")){
                    // Same dialog setup as CY: no title bar, transparent window background, each
                    // option dismisses and reloads with its sort key.
                    final Dialog dialogSortCFS = new Dialog(this);
                    dialogSortCFS.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogSortCFS.setContentView(R.layout.dialog_sort_freight_ocean_cfs);
                    dialogSortCFS.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    RelativeLayout rly_cbm = (RelativeLayout)dialogSortCFS.findViewById(R.id.rly_cbm);
                    RelativeLayout rly_voyage_day = (RelativeLayout)dialogSortCFS.findViewById(R.id.rly_voyage_day);
                    RelativeLayout rly_rating = (RelativeLayout)dialogSortCFS.findViewById(R.id.rly_rating);

                    rly_cbm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogSortCFS.dismiss();
                            PostOceanData("cbm");
                        }
                    });

                    rly_voyage_day.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogSortCFS.dismiss();
                            PostOceanData("voyage_day");
                        }
                    });

                    rly_rating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogSortCFS.dismiss();
                            PostOceanData("rating");
                        }
                    });

                    dialogSortCFS.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogSortCFS.dismiss();
                        }
                    });

                    dialogSortCFS.show();

                }
                return true;
            case R.id.icon_desc:
                // Shows a static legend for the row icons, closed by its own close image.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_icon_desc);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            // Unknown items return false, so the framework keeps looking for another handler.
            default:
                return false;
        }
    }
}
