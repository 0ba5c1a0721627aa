/*
 * Shows the freight rates found by a vendor search as a list, for air or ocean freight as chosen
 * by the "type" extra. onCreate parses the JSON text passed in the "result" extra into one map per
 * rate in aryResult. It then binds that list to a SimpleAdapter whose getView also sets the stars,
 * closing days, reward icon and favorite heart. Tapping a row posts a detail query on a background
 * thread and opens the matching detail screen; tapping the heart posts a favorite add or remove.
 * When the static isNeedRefresh flag is set, onResume re-runs the vendor query and refills
 * aryResult in place so the bound adapter shows the new rows.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
 * Holds one screen's search state: the raw result text, the parsed row maps and the adapter bound
 * to them. Every network call runs on a plain Thread and hands its outcome back through
 * runOnUiThread before touching views or the list.
 */
public class SearchVendorResultActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of this screen. When onResume finds it true, it
     * resets it to false and re-queries. Nothing in this class sets it to true.
     */
    public static boolean isNeedRefresh = false;

    /**
     * type selects the "air" or "ocean" path everywhere; result holds the JSON array text the
     * Set*ResultData methods parse; the vendor pair is both the header text and the terms
     * QueryByVendor resends; userId and userRole come from preferences and control the favorite
     * heart.
     */
    private String type, result, vendor_account, vendor_company,userId, userRole;
    /**
     * One map per rate row. This same list object is handed to the SimpleAdapter, so it is cleared
     * and refilled rather than replaced, and row positions from the click handlers index straight
     * into it.
     */
    private ArrayList<HashMap<String,Object>> aryResult;
    /**
     * Parsed form of result, overwritten by each Set*ResultData call.
     */
    private JsonArray jsonResult;
    private ListView lst_air_search_result;
    /**
     * Built once in onCreate by SetAirAdapter or SetOceanAdapter; the favorite and refresh paths
     * call notifyDataSetChanged on it after changing aryResult.
     */
    private SimpleAdapter adapter;
    /**
     * Shown together with img_circle_bg while a favorite or detail post runs, and hidden again
     * from each post's finally block.
     */
    private ProgressWheel progress_wheel;
    private ToastManagement tm;
    private SharedPreferences pref;

    private ImageView img_circle_bg;

    /**
     * Reads the extras, builds the toolbar and header, then parses result and binds the list for
     * the given type. The parse must run before the adapter is built, because the adapter is
     * created over aryResult, which the first parse creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_search_result);

        Intent intent = this.getIntent();
        // getExtras is used without a null check and equals is later called on type and both
        // vendor strings, so the screen must be started with a bundle holding type, result,
        // vendor_account and vendor_company.
        Bundle bundle = intent.getExtras();
        type = bundle.getString("type");
        result = bundle.getString("result");
        vendor_account = bundle.getString("vendor_account");
        vendor_company = bundle.getString("vendor_company");
        // The header uses whichever vendor terms are non-empty: account "acct" with an empty
        // company gives "acct", both set gives "acct, co", and both empty leaves the header as "".
        String headerText = "";
        if (!vendor_account.equals("") && vendor_company.equals(""))
            headerText = vendor_account;
        else if (vendor_account.equals("") && !vendor_company.equals(""))
            headerText = vendor_company;
        else if (!vendor_account.equals("") && !vendor_company.equals(""))
            headerText = vendor_account + ", " + vendor_company;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.search_result));
        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP keeps the arrow drawable's own alpha shape but paints it in the given color.
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // Enabling home-as-up makes the arrow deliver android.R.id.home, which
        // onOptionsItemSelected turns into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tm = new ToastManagement(this);
        pref = Application.getPreferences();
        // Missing preferences fall back to empty strings; an empty UserId is what the favorite
        // click treats as not logged in.
        userId = pref.getString("UserId", "");
        userRole = pref.getString("UserRole", "");

        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);

        // Hides the send-quote button and shows the search condition bar, which then carries the
        // header text built above.
        findViewById(R.id.btn_send_quoted).setVisibility(View.GONE);
        findViewById(R.id.rly_search_condition).setVisibility(View.VISIBLE);
        TextView txt_search_condition = (TextView) findViewById(R.id.txt_search_condition);
        txt_search_condition.setText(headerText);

        lst_air_search_result = (ListView) findViewById(R.id.lst_air_search_result);
        // The listener is attached before any adapter exists; it only reads aryResult when a row
        // is tapped, by which time the list has been filled.
        lst_air_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds the post data for the detail query from the tapped row. Serial is stored
                // as text here and parsed back to an int in PostDetailData.
                HashMap<String,String> mapPostData = new HashMap<>();
                mapPostData.put("Serial", "" + aryResult.get(position).get("Serial"));
                String from = aryResult.get(position).get("LocationDeparture").toString();
                String to = aryResult.get(position).get("LocationArrival").toString();
                // Each location is split at its last '/': the text before is sent as the Chinese
                // part and the text after as the English part, so "A;B/C;D" gives "A;B" and "C;D".
                // Every location must contain a '/', since lastIndexOf returning -1 makes
                // substring(0, -1) throw.
                mapPostData.put("LocFromChinese", from.substring(0, from.lastIndexOf("/")));
                mapPostData.put("LocFromEnglish", from.substring(from.lastIndexOf("/")+1, from.length()));
                mapPostData.put("LocToChinese", to.substring(0, to.lastIndexOf("/")));
                mapPostData.put("LocToEnglish", to.substring(to.lastIndexOf("/") + 1, to.length()));
                PostDetailData(mapPostData);
            }
        });

        // Only "air" and "ocean" are handled; any other type leaves the list with no data and no
        // adapter.
        if(type.equals("air")) {
            SetAirResultData();
            SetAirAdapter();
        } else if(type.equals("ocean")) {
            SetOceanResultData();
            SetOceanAdapter();
        }

        // Reports one screen view to the app tracker, named by the two concatenated strings.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.transport_search_vendor) + getString(R.string.search));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        if (isNeedRefresh) {
            isNeedRefresh = !isNeedRefresh;
            if (type.equals("air")) {
                QueryByVendor();
            } else if (type.equals("ocean")) {
                QueryByVendor();
            }
        }
    }

    @Override
    public void onPause() {
        // Paired with StatService.onResume so each resume reported to the stats service is matched
        // by a pause.
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean isResult;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                isResult = true;
                break;
            default:
                isResult = false;
                break;
        }
        return isResult;
    }

    /**
     * Parses result as a JSON array and fills aryResult with one map per air rate, adding display
     * fields derived from the raw ones. Each array element must carry every key read below, and
     * each tier must be an object with Name, Value and Currency.
     */
    private void SetAirResultData() {
        JsonParser parser = new JsonParser();
        JsonElement tradeElement = parser.parse(result);
        jsonResult = tradeElement.getAsJsonArray();
        //沿用同一個清單，讓已綁定的adapter能看到更新後的資料
        if (aryResult == null)
            aryResult = new ArrayList<HashMap<String, Object>>();
        else
            aryResult.clear();
        for (int i = 0; i < jsonResult.size(); i++) {
            HashMap<String,Object> mapResult = new HashMap<String,Object>();
            // Serial is boxed as an Integer; the favorite click casts it back with (int), so it
            // has to stay an int.
            mapResult.put("Serial", jsonResult.get(i).getAsJsonObject().get("Serial").getAsInt());
            mapResult.put("Carrier", jsonResult.get(i).getAsJsonObject().get("Carrier").getAsString());
            String CarrierChinese = mapResult.get("Carrier").toString();
            String CarrierEnglish = mapResult.get("Carrier").toString();
            // Carrier is split on its last '-': the trimmed text after it becomes the Chinese name
            // and the trimmed text before it becomes the English name. For example, "AB - CD"
            // gives "CD" and "AB". A carrier with no '-' gives an empty English name.
            CarrierChinese = CarrierChinese.substring(CarrierChinese.lastIndexOf("-")+1, CarrierChinese.length()).trim();
            CarrierEnglish = CarrierEnglish.substring(0, Math.max(0, CarrierEnglish.lastIndexOf("-"))).trim();
            mapResult.put("CarrierChinese", CarrierChinese);
            mapResult.put("CarrierEnglish", CarrierEnglish);
            mapResult.put("CompanyName", jsonResult.get(i).getAsJsonObject().get("CompanyName").getAsString());
            // Rating is kept as a Double because getView casts it with (double) before rounding;
            // RatingText wraps its Double text, so 4.0 shows as "(4.0)".
            mapResult.put("Rating", jsonResult.get(i).getAsJsonObject().get("Rating").getAsDouble());
            mapResult.put("RatingText", "(" + mapResult.get("Rating") + ")");
            mapResult.put("hasPointReward", jsonResult.get(i).getAsJsonObject().get("hasPointReward").getAsBoolean());
            mapResult.put("isFavorite", jsonResult.get(i).getAsJsonObject().get("isFavorite").getAsBoolean());
            // ClosingDay is kept as raw text and decoded per row in SetStarAndClosingDay.
            mapResult.put("ClosingDay", jsonResult.get(i).getAsJsonObject().get("ClosingDay").getAsString());
            mapResult.put("ValidDate", jsonResult.get(i).getAsJsonObject().get("ValidDate").getAsString());
            mapResult.put("LocationDeparture", jsonResult.get(i).getAsJsonObject().get("LocationDeparture").getAsString());
            mapResult.put("LocationArrival", jsonResult.get(i).getAsJsonObject().get("LocationArrival").getAsString());
            String from = mapResult.get("LocationDeparture").toString();
            String to = mapResult.get("LocationArrival").toString();
            // Locations are read as "c1;c2/e1;e2". For "A;B/C;D" the first ';' is at 1 and '/' at
            // 3, so the Chinese text is "A" + "," + "B" = "A,B"; the English text runs from 4 to
            // the last ';' at 5 plus what follows it, giving "C,D". A ';' must appear both before
            // and after the '/'.
            mapResult.put("LocationDepartureChineseText", from.substring(0, from.indexOf(";")) + "," + from.substring(from.indexOf(";")+1, from.indexOf("/")));
            mapResult.put("LocationDepartureEnglishText", from.substring(from.indexOf("/")+1, from.lastIndexOf(";")) + "," + from.substring(from.lastIndexOf(";")+1, from.length()));
            mapResult.put("LocationDepartureEnglish", from.substring(from.indexOf("/") + 1, from.length()));
            mapResult.put("LocationArrivalChineseText", to.substring(0, to.indexOf(";")) + "," + to.substring(to.indexOf(";")+1, to.indexOf("/")));
            mapResult.put("LocationArrivalEnglishText", to.substring(to.indexOf("/")+1, to.lastIndexOf(";")) + "," + to.substring(to.lastIndexOf(";")+1, to.length()));
            mapResult.put("LocationArrivalEnglish", to.substring(to.indexOf("/") + 1, to.length()));
            // The currency comes from the tiers whose Name is non-empty, checked from 45 kg up to
            // 1000 kg, so the last named tier wins: 45 kg named with USD and 1000 kg named with
            // EUR gives "EUR". If no tier is named, currency stays empty.
            String currency = "";
            // Value is read for every tier whether or not the tier is named.
            double freight45 = jsonResult.get(i).getAsJsonObject().get("Above45KG").getAsJsonObject().get("Value").getAsDouble();
            if (!jsonResult.get(i).getAsJsonObject().get("Above45KG").getAsJsonObject().get("Name").getAsString().equals(""))
                currency = jsonResult.get(i).getAsJsonObject().get("Above45KG").getAsJsonObject().get("Currency").getAsString();
            double freight100 = jsonResult.get(i).getAsJsonObject().get("Above100KG").getAsJsonObject().get("Value").getAsDouble();
            if (!jsonResult.get(i).getAsJsonObject().get("Above100KG").getAsJsonObject().get("Name").getAsString().equals(""))
                currency = jsonResult.get(i).getAsJsonObject().get("Above100KG").getAsJsonObject().get("Currency").getAsString();
            double freight300 = jsonResult.get(i).getAsJsonObject().get("Above300KG").getAsJsonObject().get("Value").getAsDouble();
            if (!jsonResult.get(i).getAsJsonObject().get("Above300KG").getAsJsonObject().get("Name").getAsString().equals(""))
                currency = jsonResult.get(i).getAsJsonObject().get("Above300KG").getAsJsonObject().get("Currency").getAsString();
            double freight500 = jsonResult.get(i).getAsJsonObject().get("Above500KG").getAsJsonObject().get("Value").getAsDouble();
            if (!jsonResult.get(i).getAsJsonObject().get("Above500KG").getAsJsonObject().get("Name").getAsString().equals(""))
                currency = jsonResult.get(i).getAsJsonObject().get("Above500KG").getAsJsonObject().get("Currency").getAsString();
            double freight1000 = jsonResult.get(i).getAsJsonObject().get("Above1000KG").getAsJsonObject().get("Value").getAsDouble();
            if(!jsonResult.get(i).getAsJsonObject().get("Above1000KG").getAsJsonObject().get("Name").getAsString().equals(""))
                currency = jsonResult.get(i).getAsJsonObject().get("Above1000KG").getAsJsonObject().get("Currency").getAsString();
            mapResult.put("Currency", currency);
            // A non-positive rate becomes the string "--", so these entries hold either a Double
            // or a String; SimpleAdapter writes either one into its TextView through toString.
            if(freight45 <= 0) mapResult.put("Above45KG", "--");
            else mapResult.put("Above45KG", freight45);
            if(freight100 <= 0) mapResult.put("Above100KG", "--");
            else mapResult.put("Above100KG", freight100);
            if(freight300 <= 0) mapResult.put("Above300KG", "--");
            else mapResult.put("Above300KG", freight300);
            if(freight500 <= 0) mapResult.put("Above500KG", "--");
            else mapResult.put("Above500KG", freight500);
            if(freight1000 <= 0) mapResult.put("Above1000KG", "--");
            else mapResult.put("Above1000KG", freight1000);
            aryResult.add(mapResult);
        }

        //隱藏或顯示目前無資料訊息
        RelativeLayout rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
        // Runs on every rebuild, so a refresh that returns an empty array also brings the no-data
        // panel back.
        if (aryResult.size() <= 0)
            rly_no_data.setVisibility(View.VISIBLE);
        else
            rly_no_data.setVisibility(View.GONE);
    }

    /**
     * Binds aryResult to item_search_result: each key in the string array is copied as text into
     * the view whose id sits at the same index in the int array, so the two arrays must keep the
     * same length and order. The overridden getView then sets what text binding cannot: icons,
     * visibility, stars and the heart's click handler.
     */
    private void SetAirAdapter() {
        adapter = new SimpleAdapter(this, aryResult, R.layout.item_search_result,
                new String[]{"RatingText", "Above45KG", "Above100KG", "Above300KG", "Above500KG", "Above1000KG",
                        "Currency", "CompanyName", "CarrierChinese", "CarrierEnglish", "LocationDepartureChineseText", "LocationDepartureEnglishText",
                        "LocationArrivalChineseText", "LocationArrivalEnglishText"},
                new int[] { R.id.txt_star, R.id.txt_freight45, R.id.txt_freight100, R.id.txt_freight300, R.id.txt_freight500, R.id.txt_freight1000,
                        R.id.txt_currency_air, R.id.txt_company, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_loc_from, R.id.txt_loc_from_eng,
                        R.id.txt_loc_to, R.id.txt_loc_to_eng })
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView does the key-to-id text binding and may hand back a reused row, so
                // every setting after it covers both outcomes to clear what the previous row left
                // behind.
                View view = super.getView(position, convertView, parent);

                final ImageView img_reward = (ImageView) view.findViewById(R.id.img_reward);
                final ImageView img_favorite = (ImageView) view.findViewById(R.id.img_favorite);
                LinearLayout lly_voyage = (LinearLayout) view.findViewById(R.id.lly_voyage);
                // The voyage row is hidden for air rates; only the ocean adapter fills it.
                lly_voyage.setVisibility(View.GONE);

                boolean hasPointReward = (boolean) aryResult.get(position).get("hasPointReward");
                if (hasPointReward)
                    img_reward.setVisibility(View.VISIBLE);
                else
                    img_reward.setVisibility(View.GONE);

                // isFavorite is captured at bind time. After an add or remove the map is updated
                // and notifyDataSetChanged rebinds the row, so the next listener sees the new
                // value.
                final boolean isFavorite = (boolean) aryResult.get(position).get("isFavorite");
                if (isFavorite)
                    img_favorite.setImageResource(R.drawable.icon_red_heart02);
                else
                    img_favorite.setImageResource(R.drawable.icon_black_heart);
                if (userRole.equals("海空貨運代理"))//使用者角色為海空貨運代理人時，則無法新增最愛
                    img_favorite.setVisibility(View.GONE);
                else
                    img_favorite.setVisibility(View.VISIBLE);
                // A new listener is set on every bind, replacing the one left on a reused row, so
                // the click always targets this position.
                img_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty userId opens the sign-up or log-in screen;
                        // FLAG_ACTIVITY_CLEAR_TOP makes an instance of it already in the task come
                        // forward and closes the activities above it.
                        if (userId.equals("")) {
                            Intent intent = new Intent(SearchVendorResultActivity.this, SignUpOrLogInActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            // The heart toggles: an unfavorited row posts an add and a favorited
                            // row posts a remove, both keyed by that row's Serial.
                            if (!isFavorite)
                                PostAddFavoritesData((int) aryResult.get(position).get("Serial"), position);
                            else
                                PostRemoveFavoritesData((int) aryResult.get(position).get("Serial"), position);
                        }
                    }
                });

                // Math.round gives the nearest whole star count, so 3.5 becomes 4 and 2.4 becomes
                // 2; SetStarAndClosingDay handles counts 0 to 5.
                int rating = (int) Math.round((double)aryResult.get(position).get("Rating"));
                String strClosingDay = aryResult.get(position).get("ClosingDay").toString();
                SetStarAndClosingDay(view, rating, strClosingDay);
                return view;
            }
        };
        lst_air_search_result.setAdapter(adapter);
    }

    /**
     * Same flow as SetAirResultData for ocean rates, with five tiers Freight20 to FreightCBM in
     * place of the weight tiers, plus Voyage and ConsignType, which the ocean adapter uses to
     * choose which freight panel to show.
     */
    private void SetOceanResultData() {
        JsonParser parser = new JsonParser();
        JsonElement tradeElement = parser.parse(result);
        jsonResult = tradeElement.getAsJsonArray();
        //沿用同一個清單，讓已綁定的adapter能看到更新後的資料
        if (aryResult == null)
            aryResult = new ArrayList<HashMap<String, Object>>();
        else
            aryResult.clear();
        String currency;
        double Freight20, Freight40, Freight40HQ, Freight45HQ, FreightCBM;
        String strCarrier, strCarrierEnglish, strCarrierChinese;
        for (int i = 0; i < jsonResult.size(); i++)
        {
            HashMap<String,Object> mapResult = new HashMap<String,Object>();
            JsonObject value = jsonResult.get(i).getAsJsonObject();
            // Reset per row so one row's currency never carries into the next.
            currency = "";
            //只有費別名稱不為空時才取用該費別的幣別
            if(value.get("Freight20").getAsJsonObject().get("Name").getAsString().equals("")){
                Freight20 = value.get("Freight20").getAsJsonObject().get("Value").getAsDouble();
            }else{
                Freight20 = value.get("Freight20").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("Freight20").getAsJsonObject().get("Currency").getAsString();
            }
            if(value.get("Freight40").getAsJsonObject().get("Name").getAsString().equals("")){
                Freight40 = value.get("Freight40").getAsJsonObject().get("Value").getAsDouble();
            }else{
                Freight40 = value.get("Freight40").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("Freight40").getAsJsonObject().get("Currency").getAsString();
            }
            if(value.get("Freight40HQ").getAsJsonObject().get("Name").getAsString().equals("")){
                Freight40HQ = value.get("Freight40HQ").getAsJsonObject().get("Value").getAsDouble();
            }else{
                Freight40HQ = value.get("Freight40HQ").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("Freight40HQ").getAsJsonObject().get("Currency").getAsString();
            }
            if(value.get("Freight45HQ").getAsJsonObject().get("Name").getAsString().equals("")){
                Freight45HQ = value.get("Freight45HQ").getAsJsonObject().get("Value").getAsDouble();
            }else{
                Freight45HQ = value.get("Freight45HQ").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("Freight45HQ").getAsJsonObject().get("Currency").getAsString();
            }
            // Being checked last, a named FreightCBM tier overrides any earlier tier's currency;
            // the order is 20, 40, 40HQ, 45HQ, then CBM.
            if(value.get("FreightCBM").getAsJsonObject().get("Name").getAsString().equals("")){
                FreightCBM = value.get("FreightCBM").getAsJsonObject().get("Value").getAsDouble();
            }else{
                FreightCBM = value.get("FreightCBM").getAsJsonObject().get("Value").getAsDouble();
                currency = value.get("FreightCBM").getAsJsonObject().get("Currency").getAsString();
            }

            strCarrier = value.get("Carrier").getAsString();
            // Same last-'-' split as the air parse; with no '-' the English part is empty and the
            // whole trimmed text becomes the Chinese part.
            strCarrierEnglish = strCarrier.substring(0, Math.max(0, strCarrier.lastIndexOf("-"))).trim();
            strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-") + 1, strCarrier.length()).trim();
            mapResult.put("Serial", value.get("Serial").getAsInt());
            mapResult.put("Carrier", strCarrier);
            mapResult.put("CarrierChinese", strCarrierChinese);
            mapResult.put("CarrierEnglish", strCarrierEnglish);
            mapResult.put("CompanyName", value.get("CompanyName").getAsString());
            mapResult.put("Rating", value.get("Rating").getAsDouble());
            mapResult.put("RatingText", "(" + value.get("Rating").getAsDouble() + ")");
            mapResult.put("ClosingDay", value.get("ClosingDay").getAsString());
            mapResult.put("LocationDeparture", value.get("LocationDeparture").getAsString());
            mapResult.put("LocationArrival", value.get("LocationArrival").getAsString());
            // Voyage is stored as an Integer and shown by getView as the number, a space and the
            // day string.
            mapResult.put("Voyage", value.get("Voyage").getAsInt());
            mapResult.put("hasPointReward", value.get("hasPointReward").getAsBoolean());
            mapResult.put("ValidDate", value.get("ValidDate").getAsString());
            mapResult.put("isFavorite", value.get("isFavorite").getAsBoolean());
            // Compared against "CY" and "CFS" in getView to choose the freight panel.
            mapResult.put("ConsignType", value.get("ConsignType").getAsString());
            String from = mapResult.get("LocationDeparture").toString();
            String to = mapResult.get("LocationArrival").toString();
            // Same "c1;c2/e1;e2" layout and index arithmetic as the air parse.
            mapResult.put("LocationDepartureChineseText", from.substring(0, from.indexOf(";")) + "," + from.substring(from.indexOf(";")+1, from.indexOf("/")));
            mapResult.put("LocationDepartureEnglishText", from.substring(from.indexOf("/")+1, from.lastIndexOf(";")) + "," + from.substring(from.lastIndexOf(";")+1, from.length()));
            mapResult.put("LocationDepartureEnglish", from.substring(from.indexOf("/") + 1, from.length()));
            mapResult.put("LocationArrivalChineseText", to.substring(0, to.indexOf(";")) + "," + to.substring(to.indexOf(";")+1, to.indexOf("/")));
            mapResult.put("LocationArrivalEnglishText", to.substring(to.indexOf("/")+1, to.lastIndexOf(";")) + "," + to.substring(to.lastIndexOf(";")+1, to.length()));
            mapResult.put("Currency", currency);
            // As in the air parse, a non-positive tier becomes "--" and a positive one stays a
            // Double.
            if(Freight20 <= 0) mapResult.put("Freight20", "--");
            else mapResult.put("Freight20", Freight20);
            if(Freight40 <= 0) mapResult.put("Freight40", "--");
            else mapResult.put("Freight40", Freight40);
            if(Freight40HQ <= 0) mapResult.put("Freight40HQ", "--");
            else mapResult.put("Freight40HQ", Freight40HQ);
            if(Freight45HQ <= 0) mapResult.put("Freight45HQ", "--");
            else mapResult.put("Freight45HQ", Freight45HQ);
            if(FreightCBM <= 0) mapResult.put("FreightCBM", "--");
            else mapResult.put("FreightCBM", FreightCBM);
            aryResult.add(mapResult);
        }

        //隱藏或顯示目前無資料訊息
        RelativeLayout rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
        if (aryResult.size() <= 0)
            rly_no_data.setVisibility(View.VISIBLE);
        else
            rly_no_data.setVisibility(View.GONE);
    }

    /**
     * Binds ocean rows with the same key-to-id pairing as SetAirAdapter. Currency is not in the
     * arrays; getView writes it into the CY or CFS panel by hand.
     */
    private void SetOceanAdapter() {
        adapter = new SimpleAdapter(this, aryResult, R.layout.item_search_result,
                new String[]{"RatingText", "Freight20", "Freight40", "Freight40HQ", "Freight45HQ", "FreightCBM",
                        "CompanyName", "CarrierChinese", "CarrierEnglish", "LocationDepartureChineseText", "LocationDepartureEnglishText",
                        "LocationArrivalChineseText", "LocationArrivalEnglishText" },
                new int[] { R.id.txt_star, R.id.txt_cy20, R.id.txt_cy40, R.id.txt_cy40hq, R.id.txt_cy45, R.id.txt_cfs,
                            R.id.txt_company, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_loc_from, R.id.txt_loc_from_eng,
                            R.id.txt_loc_to, R.id.txt_loc_to_eng }
        ){
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                final ImageView img_reward = (ImageView) view.findViewById(R.id.img_reward);
                final ImageView img_favorite = (ImageView) view.findViewById(R.id.img_favorite);
                TextView txt_voyage = (TextView) view.findViewById(R.id.txt_voyage);
                // Shows the voyage count followed by a space and the day string, for example 12
                // plus that string.
                txt_voyage.setText((aryResult.get(position).get("Voyage") + " " + getString(R.string.day)));
                LinearLayout lly_freight_air = (LinearLayout) view.findViewById(R.id.lly_freight_air);
                LinearLayout lly_freight_ocean_cy = (LinearLayout) view.findViewById(R.id.lly_freight_ocean_cy);
                LinearLayout lly_freight_ocean_cfs = (LinearLayout) view.findViewById(R.id.lly_freight_ocean_cfs);
                // ConsignType picks the freight panel: "CY" shows the CY panel, "CFS" the CFS
                // panel, and in both the air panel is made INVISIBLE so it still takes its space.
                // Any other value sets none of the three, so they keep the visibility the layout
                // or the reused row had.
                if(aryResult.get(position).get("ConsignType").equals("CY")){
                    lly_freight_air.setVisibility(View.INVISIBLE);
                    lly_freight_ocean_cy.setVisibility(View.VISIBLE);
                    lly_freight_ocean_cfs.setVisibility(View.GONE);
                    TextView txt_currency_cy = (TextView) view.findViewById(R.id.txt_currency_cy);
                    txt_currency_cy.setText(aryResult.get(position).get("Currency").toString());
                }else if(aryResult.get(position).get("ConsignType").equals("CFS")){
                    lly_freight_air.setVisibility(View.INVISIBLE);
                    lly_freight_ocean_cy.setVisibility(View.GONE);
                    lly_freight_ocean_cfs.setVisibility(View.VISIBLE);
                    TextView txt_currency_cfs = (TextView) view.findViewById(R.id.txt_currency_cfs);
                    txt_currency_cfs.setText(aryResult.get(position).get("Currency").toString());
                }

                //ocean不設定"起飛航空"圖示
                ImageView img_carrier = (ImageView) view.findViewById(R.id.img_carrier);
                // Every ocean row gets the same sea icon in the carrier image.
                img_carrier.setImageResource(R.drawable.icon_gray_sea02);

                //將單位一併呈現在每一個費別中
                TextView txt_currency_cy = (TextView) view.findViewById(R.id.txt_currency_cy);
                // The CY currency text is set for every row, whatever its consign type.
                txt_currency_cy.setText(aryResult.get(position).get("Currency").toString());

                boolean hasPointReward = (boolean) aryResult.get(position).get("hasPointReward");
                if (hasPointReward)
                    img_reward.setVisibility(View.VISIBLE);
                else
                    img_reward.setVisibility(View.GONE);

                // Favorite handling matches the air adapter: icon chosen from isFavorite, heart
                // hidden for the given role, and a click that either opens log-in or posts an add
                // or remove.
                final boolean isFavorite = (boolean) aryResult.get(position).get("isFavorite");
                if (isFavorite)
                    img_favorite.setImageResource(R.drawable.icon_red_heart02);
                else
                    img_favorite.setImageResource(R.drawable.icon_black_heart);
                if (userRole.equals("海空貨運代理"))//使用者角色為海空貨運代理人時，則無法新增最愛
                    img_favorite.setVisibility(View.GONE);
                else
                    img_favorite.setVisibility(View.VISIBLE);
                img_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userId.equals("")) {
                            Intent intent = new Intent(SearchVendorResultActivity.this, SignUpOrLogInActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            if (!isFavorite)
                                PostAddFavoritesData((int) aryResult.get(position).get("Serial"), position);
                            else
                                PostRemoveFavoritesData((int) aryResult.get(position).get("Serial"), position);
                        }
                    }
                });

                int rating = (int) Math.round((double)aryResult.get(position).get("Rating"));
                String strClosingDay = aryResult.get(position).get("ClosingDay").toString();
                SetStarAndClosingDay(view, rating, strClosingDay);
                return view;
            }
        };
        lst_air_search_result.setAdapter(adapter);
    }

    /**
     * Shared by both adapters. rating selects how many of the five stars, counted from the left,
     * use the star drawable; the rest use star_gary. A rating outside 0 to 5 matches no branch and
     * leaves the stars as the reused row had them.
     */
    private void SetStarAndClosingDay(View view, int rating, String strClosingDay)
    {
        //設定star
        ImageView img_star01 = (ImageView) view.findViewById(R.id.img_star01);
        ImageView img_star02 = (ImageView) view.findViewById(R.id.img_star02);
        ImageView img_star03 = (ImageView) view.findViewById(R.id.img_star03);
        ImageView img_star04 = (ImageView) view.findViewById(R.id.img_star04);
        ImageView img_star05 = (ImageView) view.findViewById(R.id.img_star05);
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
        //設定closingDay
        TextView txt_monday = (TextView) view.findViewById(R.id.txt_monday);
        TextView txt_tuesday = (TextView) view.findViewById(R.id.txt_tuesday);
        TextView txt_wednesday = (TextView) view.findViewById(R.id.txt_wednesday);
        TextView txt_thursday = (TextView) view.findViewById(R.id.txt_thursday);
        TextView txt_friday = (TextView) view.findViewById(R.id.txt_friday);
        TextView txt_saturday = (TextView) view.findViewById(R.id.txt_saturday);
        TextView txt_sunday = (TextView) view.findViewById(R.id.txt_sunday);
        // strClosingDay is read as flags at indexes 0, 2, 4 up to 12, with one skipped character
        // between each pair, Sunday first and then Monday to Saturday. '1' shows that day's label
        // and '0' hides it, so "1,0,0,1,0,0,0" shows Sunday and Wednesday. The string must be at
        // least 13 characters long, and any other flag character leaves that label unchanged.
        if (strClosingDay.substring(0, 1).equals("1"))
            txt_sunday.setVisibility(View.VISIBLE);
        else if (strClosingDay.substring(0, 1).equals("0"))
            txt_sunday.setVisibility(View.GONE);
        if (strClosingDay.substring(2, 3).equals("1"))
            txt_monday.setVisibility(View.VISIBLE);
        else if (strClosingDay.substring(2, 3).equals("0"))
            txt_monday.setVisibility(View.GONE);
        if (strClosingDay.substring(4, 5).equals("1"))
            txt_tuesday.setVisibility(View.VISIBLE);
        else if (strClosingDay.substring(4, 5).equals("0"))
            txt_tuesday.setVisibility(View.GONE);
        if (strClosingDay.substring(6, 7).equals("1"))
            txt_wednesday.setVisibility(View.VISIBLE);
        else if (strClosingDay.substring(6, 7).equals("0"))
            txt_wednesday.setVisibility(View.GONE);
        if (strClosingDay.substring(8, 9).equals("1"))
            txt_thursday.setVisibility(View.VISIBLE);
        else if (strClosingDay.substring(8, 9).equals("0"))
            txt_thursday.setVisibility(View.GONE);
        if (strClosingDay.substring(10, 11).equals("1"))
            txt_friday.setVisibility(View.VISIBLE);
        else if (strClosingDay.substring(10, 11).equals("0"))
            txt_friday.setVisibility(View.GONE);
        if (strClosingDay.substring(12, 13).equals("1"))
            txt_saturday.setVisibility(View.VISIBLE);
        else if (strClosingDay.substring(12, 13).equals("0"))
            txt_saturday.setVisibility(View.GONE);
    }

    /**
     * Posts {"Serial": n} to the favorite-add endpoint on a new thread and updates the row at
     * position from the returned status. The cast requires ServerUtilities in "StatusWithResult"
     * mode to return a map whose "status" entry is an Integer HTTP code.
     */
    private void PostAddFavoritesData(int Serial, final int position) {
        //封裝Json
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Serial", Serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //顯示進度
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        //設定將要被傳送的JSON字串
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>)(new ServerUtilities(SearchVendorResultActivity.this, "StatusWithResult")).Post("https://www.shipping-portal.example/api/odata/Freight/Func.Favorite_Add", strPostJson);
                    // The result is handled inside runOnUiThread because aryResult, the adapter
                    // and toasts are touched there, not on the worker thread.
                    SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int status = (Integer) mapResult.get("status");
                            // 200 and 409 both end with the row marked favorite; going by its
                            // toast, 409 is taken as already added, so local state is brought in
                            // line. Statuses outside 200, 404, 409, 400 and 500 change nothing and
                            // show nothing.
                            if (status == HttpURLConnection.HTTP_OK) {
                                aryResult.get(position).put("isFavorite", true);
                                // notifyDataSetChanged makes getView rebind the row with the red
                                // heart and a listener that will now post a remove.
                                adapter.notifyDataSetChanged();
                            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                                tm.ShowToast("Not Found");
                            } else if (status == HttpURLConnection.HTTP_CONFLICT) {
                                aryResult.get(position).put("isFavorite", true);
                                adapter.notifyDataSetChanged();
                                tm.ShowToast("Has been added");
                            } else if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }
                    });
                } catch (IOException e) {
                    // A network IOException leaves the row unchanged and shows the add-failed
                    // toast.
                    SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.add_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // The hide is posted from this thread after the result runnable, and the main
                    // thread runs them in that order, so the wheel disappears after the row is
                    // updated, on success or failure.
                    SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //隱藏進度
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();//线程启动
    }

    /**
     * Mirror of PostAddFavoritesData against the remove endpoint. 200 clears isFavorite and
     * rebinds; there is no 409 branch here, so a conflict status shows nothing.
     */
    private void PostRemoveFavoritesData(int Serial, final int position) {
        //封裝Json
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Serial", Serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //顯示進度
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        //設定將要被傳送的JSON字串
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>)(new ServerUtilities(SearchVendorResultActivity.this, "StatusWithResult")).Post("https://www.shipping-portal.example/api/odata/Freight/Func.Favorite_Remove", strPostJson);
                    SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int status = (Integer) mapResult.get("status");
                            if (status == HttpURLConnection.HTTP_OK) {
                                // Setting false then notifying rebinds the row with the black
                                // heart and a listener that posts an add.
                                aryResult.get(position).put("isFavorite", false);
                                adapter.notifyDataSetChanged();
                            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                                tm.ShowToast("Not Found");
                            } else if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }
                    });
                } catch (IOException e) {
                    SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.remove_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //隱藏進度
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();//线程启动
    }

    /**
     * Queries the detail of one tapped row and opens the detail screen for the current type.
     * Progress is shown here and hidden in finally whatever the outcome.
     */
    private void PostDetailData(final HashMap<String,String> mapPostData) {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        String serverUrl = "";
        // The endpoint follows type; any other type leaves serverUrl empty.
        if (type.equals("air"))
            serverUrl = "https://www.shipping-portal.example/api/odata/Freight/Func.Query_Air_Detail ";
        else if (type.equals("ocean"))
            serverUrl = "https://www.shipping-portal.example/api/odata/Freight/Func.Query_Sea_Detail ";

        //封裝Json
        JSONObject jsonObject = new JSONObject();
        try {
            // Serial was stored as text by the click handler, so it is parsed back to an int; only
            // the ocean query also sends the arrival's English part.
            jsonObject.put("Serial", Integer.parseInt(mapPostData.get("Serial")));
            if (type.equals("ocean"))
                jsonObject.put("LocationArrival", mapPostData.get("LocToEnglish"));
            // Lang is sent only when the default locale's text is exactly "zh_CN"; every other
            // locale sends no Lang key.
            if (Locale.getDefault().toString().equals("zh_CN"))
                jsonObject.put("Lang", "zh-CN");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //設定將要被傳送的JSON字串
        final String strPostJson = jsonObject.toString();
        final String finalServerUrl = serverUrl;
        Thread thread = new Thread(){
            @Override
            public void run() {
                try
                {
                    // In "json" mode the returned object's text is compared with three markers:
                    // "ERROR" and "406" pick failure toasts, "[]" means no detail, and any other
                    // text is taken as the detail JSON.
                    String result_detail = (new ServerUtilities(SearchVendorResultActivity.this, "json")).Post(finalServerUrl, strPostJson).toString();
                    if (result_detail.equals("ERROR")) {
                        SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }
                    else if (result_detail.equals("[]")) {
                        SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.no_data));
                            }
                        });
                    }else if (result_detail.equals("406")) {
                        SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.input_over_range));
                            }
                        });
                    }else{
                        //切換頁面
                        mapPostData.put("result_detail" , result_detail);
                        if (type.equals("air")) {
                            Intent intent = new Intent(SearchVendorResultActivity.this, AirSearchDetailActivity.class);
                            intent.putExtra("mapAirData", mapPostData);
                            intent.putExtra("fromClass", "Vendor");
                            startActivity(intent);
                        } else if (type.equals("ocean")) {
                            Intent intent = new Intent(SearchVendorResultActivity.this, OceanSearchDetailActivity.class);
                            intent.putExtra("mapOceanData", mapPostData);
                            intent.putExtra("fromClass", "Vendor");
                            startActivity(intent);
                        }
                    }
                } catch (IOException e) {
                    // An IOException here shows the query failure toast, and the progress wheel is
                    // hidden in finally.
                    SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //隱藏進度
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();//线程启动
    }

    /**
     * Re-runs the vendor search with the stored account and company terms and swaps the new JSON
     * into result. It shows no progress wheel; an "ERROR" reply or an IOException leaves the
     * current list as it is.
     */
    private void QueryByVendor() {
        String serverUrl = "";
        if (type.equals("air"))
            serverUrl = "https://www.shipping-portal.example/api/odata/Freight/Func.Query_ByVendor_Air";
        else if (type.equals("ocean"))
            serverUrl = "https://www.shipping-portal.example/api/odata/Freight/Func.Query_ByVendor_Sea";

        //封裝Json
        JSONObject jsonObject = new JSONObject();
        try {
            // AccountIs and CompanyLike carry the two search terms exactly as received in the
            // extras, even when empty.
            jsonObject.put("AccountIs", vendor_account);
            jsonObject.put("CompanyLike", vendor_company);
            if (Locale.getDefault().toString().equals("zh_CN"))
                jsonObject.put("Lang", "zh-CN");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //設定將要被傳送的JSON字串
        final String strPostJson = jsonObject.toString();
        final String finalServerUrl = serverUrl;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The reply's text is compared with "ERROR"; any other text is treated as a
                    // new result array.
                    final String update_result = (new ServerUtilities(SearchVendorResultActivity.this, "json")).Post(finalServerUrl, strPostJson).toString();
                    if (!update_result.equals("ERROR")) {
                        SearchVendorResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // result is replaced and re-parsed on the UI thread. The parse
                                // refills the same aryResult list the adapter holds and updates
                                // the no-data panel, which is why notifyDataSetChanged is enough
                                // and no new adapter is built.
                                result = update_result;
                                if(type.equals("air")) {
                                    SetAirResultData();
                                } else if(type.equals("ocean")) {
                                    SetOceanResultData();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();//线程啟動
    }
}
