/*
 * Shows one freight order's cargo details and lets two user roles, matched by role strings kept in
 * preferences, negotiate it: the buyer-side role adds, edits and deletes cargo specs and books or
 * revokes, while the other role changes the quote currency, adds and deletes extra fees and
 * confirms. Each change is posted on a worker thread. The server answers with the new total price,
 * and that reply overwrites the shared fields mapPrice, arySpecs and aryFees before a
 * runOnUiThread block redraws the affected sections. onResume loads the order detail and the
 * booking state through two independent GET requests, and both broadcast receivers repeat that
 * pair for a fixed set of push types. When the user leaves, the last known Amount and Currency go
 * back to the caller as the activity result.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.model.Constant;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBManager;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All order state lives in instance fields. Worker threads write them and UI-thread callbacks read
 * them, and onResume fetches them again each time the screen returns, so nothing here depends on
 * the state surviving a pause.
 */
public class CargoDetailActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before InitView runs, because InitView resolves every view field
        // with findViewById and would otherwise get nulls.
        setContentView(R.layout.activity_cargo_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The stock back arrow is tinted with the fixed color. SRC_ATOP draws the color only over
        // the arrow's own opaque pixels, so the arrow keeps its shape.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //取得 user role
        userRole = Application.getPreferences().getString("UserRole", "");

        // The toast helper is used by every error path below, including the paths reached from
        // worker threads through runOnUiThread.
        tm = new ToastManagement(CargoDetailActivity.this);

        // The local database is queried only by SearchOtherExpense, which lists the extra-fee
        // catalogue offered to the vendor role.
        dbManager = new DBManager(CargoDetailActivity.this);

        //取得傳過來的資料
        intent = getIntent();
        // The incoming intent and bundle are kept in fields because the same bundle is filled with
        // Amount and Currency and handed back through setResult when the user leaves.
        bundle = intent.getExtras();
        // OrderId is embedded in every request URL and JSON body, so each server call depends on
        // the caller passing this extra.
        OrderId = bundle.getString("OrderId");

        // The map is seeded with empty strings so that leaving before the first load returns ""
        // rather than null. With these seeds, BookOrder's Double.parseDouble("") throws
        // NumberFormatException, which it catches and turns into a toast.
        mapPrice = new HashMap<String, String>();
        mapPrice.put("Amount", "");
        mapPrice.put("Currency", "");

        //設定 currency 的陣列
        ary_currency = PublicTools.SetCurrency(CargoDetailActivity.this);

        // The order matters: SetEvent attaches listeners to the views that InitView has just
        // looked up.
        InitView();

        SetEvent();

        // Records a screen view on the app's analytics tracker under the localized screen title.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.cargo_detail));
        t.send(new HitBuilders.AppViewBuilder().build());

    }
    /**
     * Runs on the first start and on every return to the screen, so the order is always fetched
     * fresh. The receivers are registered here so that they are active exactly while the screen is
     * in the foreground.
     */
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Each registerReceiver here is paired with an unregisterReceiver in onPause.
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the two calls must stay balanced.
        registerReceiver(mHandleMessageReceiverAir, new IntentFilter("com.peltevan.client.message.air"));
        registerReceiver(mHandleMessageReceiverOcean, new IntentFilter("com.peltevan.client.message.ocean"));

        //重新-----------------------------------
        QueryOrderDetail();
        // The detail load and the booking-state load run on separate threads and can finish in
        // either order. Both show and later hide the same spinner, so the first one to finish
        // hides it.
        RefreshBottomStatus();

    }
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        // Clears the shared current-order id when the screen leaves the foreground. The receivers
        // are dropped at the same moment, so no refresh can fire while the screen is paused.
        Constant.currentOrderId = null;
        unregisterReceiver(mHandleMessageReceiverAir);
        unregisterReceiver(mHandleMessageReceiverOcean);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar up button is handled. It returns the same result as onBackPressed, and
        // every other item reports false so the framework can process it.
        boolean ReturnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns the latest total to the caller. Before the first load completes these
                // values are the empty seeds from onCreate.
                bundle.putString("Amount" , mapPrice.get("Amount"));
                bundle.putString("Currency" , mapPrice.get("Currency"));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                ReturnValue = true;
                break;
            default:
                break;
        }
        return ReturnValue;
    }

    private Intent intent;
    /**
     * The same bundle is reused as the result extras in onOptionsItemSelected and onBackPressed.
     */
    private Bundle bundle;// 存放傳過來的物件
    /**
     * Air tier prices are read from FreightRange. The tiles show "--" for any value at or below 0,
     * and CheckVolumeAir treats exactly 0 as "not offered" for that weight band.
     */
    private double freight45, freight100, freight300, freight500, freight1000 ;
    /**
     * Ocean prices. The CY container picker lists only the types whose price is above 0, and
     * FreightCBM is the single unit price that CheckVolumeCFS shows for CFS cargo.
     */
    private double Freight20,Freight40,Freight40HQ,Freight45HQ,FreightCBM ;
    /**
     * Holds Amount as String.valueOf of a double, for example 1250 becomes "1250.0", together with
     * Currency and Date. Every server reply clears and refills the whole map, and an Amount of
     * "-1.0" means the total is shown as "--".
     */
    private HashMap<String, String> mapPrice ;
    private TextView txt_total_freight,txt_currency,txt_costs_name,txt_costs_currency;
    private ImageView img_currency_arrow, img_add_freight,  img_circle_bg, img_add_other_costs;
    private LinearLayout lly_freight, lly_other_costs_buyer, lly_other_costs_vendor;
    private RelativeLayout rly_currency, rly_costs_name, rly_costs_price,
            rly_costs_currency, rly_other_costs_vendor, rly_buyer_book,
            rly_buyer_revoke ,rly_vendor_confirm, rly_vendor_waiting_for_confirm;
    private EditText edit_costs_price ;
    private ToastManagement tm;
    /**
     * ary_currency comes from PublicTools. ary_other_expense_name is the local fee catalogue; it
     * is loaded once, on the first successful detail load, and each entry has Name and ExpenseId
     * keys.
     */
    private ArrayList<HashMap<String, String>> ary_currency, ary_other_expense_name ;
    private ProgressWheel progress_wheel;
    private String OrderId ;
    /**
     * DeliveryMethod 2 selects the air layouts. DeliveryMethod 1 selects ocean, where ConsignType
     * picks between CY and CFS. A Status of 2 or more hides every edit control.
     */
    private int DeliveryMethod, Status ;
    /**
     * Set to "" when the server sends JSON null. The freight-table branch treats "" as the air
     * layout.
     */
    private String ConsignType ;
    /**
     * One map per spec, holding Serial, L, W, H, Weight, Pack and QuotationType, all stored as
     * strings. Fields that the delivery type does not use are "".
     */
    private ArrayList<HashMap<String, String>> arySpecs ;
    /**
     * One map per fee with Name, Currency, Amount and ExpenseId. The list index is what delete
     * buttons capture.
     */
    private ArrayList<HashMap<String, String>> aryFees ;
    private DBManager dbManager ;
    private TextView txt_freight45 ;
    private TextView txt_freight100 ;
    private TextView txt_freight300;
    private TextView txt_freight500;
    private TextView txt_freight1000;
    private TextView txt_freight_currency ;
    private TextView txt_cy20 ;
    private TextView txt_cy40;
    private TextView txt_cy40hq;
    private TextView txt_cy45;
    private TextView txt_cfs ;
    /**
     * The three freight tables. Only one is made VISIBLE, chosen by ConsignType after each detail
     * load.
     */
    private LinearLayout lly_freight_air, lly_freight_ocean_cy ,lly_freight_ocean_cfs ;

    /**
     * Both receivers behave the same. They read the static Constant.pushType rather than anything
     * in the received intent, and reload both the detail and the booking state when it is one of
     * the listed push types.
     */
    private final BroadcastReceiver mHandleMessageReceiverAir =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An unlisted push type is ignored, so the screen keeps its current data until
                    // the next onResume.
                    if (Constant.pushType.equals("72") ||
                            Constant.pushType.equals("78") ||
                            Constant.pushType.equals("79") ||
                            Constant.pushType.equals("80") ||
                            Constant.pushType.equals("70"))
                    {
                        //重新執行---------------------
                        QueryOrderDetail();
                        RefreshBottomStatus();
                    }
                }
            };
    /**
     * Identical to the air receiver. It is registered under the ocean action string so that
     * broadcasts sent under either action trigger the same reload.
     */
    private final BroadcastReceiver mHandleMessageReceiverOcean =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Constant.pushType.equals("72") ||
                            Constant.pushType.equals("78") ||
                            Constant.pushType.equals("79") ||
                            Constant.pushType.equals("80") ||
                            Constant.pushType.equals("70"))
                    {
                        //重新執行---------------------
                        QueryOrderDetail();
                        RefreshBottomStatus();
                    }
                }
            };
    /**
     * Compared against two literal role strings. An empty or unknown role fails every buyer test,
     * so it takes the vendor path where only the buyer string is checked (fee list, currency
     * picker) and gets no booking buttons where both strings are checked.
     */
    private String userRole = "" ;
    /**
     * True only while RenewSpec's request is in flight. The OK buttons of the spec dialogs ignore
     * taps until the finally block resets it on the UI thread, which prevents duplicate
     * submissions.
     */
    private boolean isLoading = false ;
    /**
     * Set by RefreshBottomStatus from the server's "value". A value of 1 allows the buyer to add,
     * edit and delete specs and to book. A value of -1 allows the vendor actions (see
     * CheckVendorStatus). Any other value hides both sets of bottom buttons.
     */
    private int orderStatusChange ;
    //query order detail
    private void QueryOrderDetail(){
        // The spinner and its backdrop are shown on the UI thread before the worker starts. The
        // finally block hides them whatever the outcome.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        // OrderId is placed inside the function-call parentheses. For example, OrderId 57 gives
        // "...Bargain_GetSpecDetail(OrderId=57)".
        String serverUrl = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_GetSpecDetail(OrderId=" + OrderId + ")";
        Log.i("YOzUrl", serverUrl);
        Thread thread = new Thread(){
            public void run(){
                HttpURLConnection urlConnection = null;
                try{
                    URL url = new URL(serverUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    SharedPreferences pref = Application.getPreferences();
                    // Builds an HTTP Basic Authorization header by Base64-encoding "user:password"
                    // read from preferences. Missing preferences give ":", which is still encoded
                    // and sent.
                    String creds = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode(creds.getBytes()));
                    urlConnection.setRequestProperty("Authorization", auth);
                    // Only a 200 response is parsed. Any other code leaves all fields as they were
                    // and only shows a toast.
                    if (urlConnection.getResponseCode() == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        final JsonElement rootElement = parser.parse(reader);
                        reader.close();

                        // These fields are written on the worker thread before the runOnUiThread
                        // block is queued, so the UI code below sees the values from this
                        // response.
                        DeliveryMethod = rootElement.getAsJsonObject().get("DeliveryMethod").getAsInt() ;

                        // A JSON null ConsignType becomes "", which the UI block uses to pick the
                        // air freight table.
                        if( rootElement.getAsJsonObject().get("ConsignType").isJsonNull() ){
                            ConsignType = "";
                        }else{
                            ConsignType = rootElement.getAsJsonObject().get("ConsignType").getAsString();
                        }

                        Status = rootElement.getAsJsonObject().get("Status").getAsInt();

                        //price
                        mapPrice.clear();
                        // Amount is stored through getAsDouble and String.valueOf, so an integral
                        // 1250 becomes "1250.0" and the server's -1 becomes "-1.0". That is the
                        // exact text SetAmountAndCurrency and the book button test for.
                        mapPrice.put("Amount", String.valueOf( rootElement.getAsJsonObject().get("Price").getAsJsonObject().get("Amount").getAsDouble() ));
                        mapPrice.put("Currency", rootElement.getAsJsonObject().get("Price").getAsJsonObject().get("Currency").getAsString());
                        // Date is kept only so that BookOrder can send it back with the amount and
                        // currency it is confirming.
                        mapPrice.put("Date", rootElement.getAsJsonObject().get("Price").getAsJsonObject().get("Date").getAsString());

                        //Specs
                        JsonArray jsonSpecs = rootElement.getAsJsonObject().get("Specs").getAsJsonArray();
                        arySpecs = new ArrayList<HashMap<String, String>>() ;
                        for( int i = 0 ; i < jsonSpecs.size() ; i ++ ){
                            HashMap<String, String> mapSpecs = new HashMap<String, String>();
                            mapSpecs.put("Serial", String.valueOf(jsonSpecs.get(i).getAsJsonObject().get("Serial").getAsInt()));
                            // H, W, L, QuotationType and Weight may be JSON null depending on the
                            // delivery type. A null becomes "", so an air spec shows "" for
                            // QuotationType and a CY spec shows "" for its dimensions.
                            if( jsonSpecs.get(i).getAsJsonObject().get("H").isJsonNull() ){
                                mapSpecs.put("H", "");
                            }else{
                                mapSpecs.put("H", String.valueOf( jsonSpecs.get(i).getAsJsonObject().get("H").getAsDouble()) );
                            }
                            if( jsonSpecs.get(i).getAsJsonObject().get("W").isJsonNull() ){
                                mapSpecs.put("W", "");
                            }else {
                                mapSpecs.put("W", String.valueOf( jsonSpecs.get(i).getAsJsonObject().get("W").getAsDouble()) );
                            }
                            if( jsonSpecs.get(i).getAsJsonObject().get("L").isJsonNull() ){
                                mapSpecs.put("L", "");
                            }else {
                                mapSpecs.put("L", String.valueOf(jsonSpecs.get(i).getAsJsonObject().get("L").getAsDouble()));
                            }
                            if( jsonSpecs.get(i).getAsJsonObject().get("QuotationType").isJsonNull() ){
                                mapSpecs.put("QuotationType", "");
                            }else {
                                mapSpecs.put("QuotationType", jsonSpecs.get(i).getAsJsonObject().get("QuotationType").getAsString());
                            }
                            if( jsonSpecs.get(i).getAsJsonObject().get("Weight").isJsonNull() ){
                                mapSpecs.put("Weight", "");
                            }else {
                                mapSpecs.put("Weight", String.valueOf(jsonSpecs.get(i).getAsJsonObject().get("Weight").getAsDouble()));
                            }
                            // Serial and Pack are read with getAsInt and have no null check,
                            // unlike the optional fields above.
                            mapSpecs.put("Pack", String.valueOf(jsonSpecs.get(i).getAsJsonObject().get("Pack").getAsInt()));
                            arySpecs.add(mapSpecs);
                        }

                        //Fees
                        JsonArray jsonFees = rootElement.getAsJsonObject().get("Fees").getAsJsonArray();
                        aryFees = new ArrayList<HashMap<String, String>>() ;
                        for( int i = 0 ; i < jsonFees.size() ; i ++ ){
                            HashMap<String, String> mapFees = new HashMap<String, String>();
                            mapFees.put("Name", jsonFees.get(i).getAsJsonObject().get("Name").getAsString() );
                            mapFees.put("Currency", jsonFees.get(i).getAsJsonObject().get("Currency").getAsString() );
                            mapFees.put("Amount", String.valueOf( jsonFees.get(i).getAsJsonObject().get("Amount").getAsDouble() ));
                            mapFees.put("ExpenseId", String.valueOf( jsonFees.get(i).getAsJsonObject().get("ExpenseId").getAsInt() ));

                            aryFees.add(mapFees);
                        }

                        // The fee catalogue is loaded once, on this worker thread, after
                        // DeliveryMethod and ConsignType have been set from this response, because
                        // its SQL filter depends on both.
                        if( ary_other_expense_name == null )
                            ary_other_expense_name = SearchOtherExpense();


                        // Everything below touches views, so it runs on the UI thread. The freight
                        // range is read here from the captured rootElement rather than on the
                        // worker.
                        runOnUiThread(new Runnable(){
                            public void run(){
                                //設定運費表
                                JsonObject jsonFreightRange = rootElement.getAsJsonObject().get("FreightRange").getAsJsonObject() ;
                                String name = "" ;
                                String Currency = "" ;

                                // An empty ConsignType selects the air table, and the two ocean
                                // tables become INVISIBLE, which keeps their layout space
                                // reserved.
                                if( ConsignType.equals("") ){
                                    lly_freight_air.setVisibility(View.VISIBLE);
                                    lly_freight_ocean_cy.setVisibility(View.INVISIBLE);
                                    lly_freight_ocean_cfs.setVisibility(View.INVISIBLE);

                                    // Each tier writes its price field. Currency is overwritten
                                    // only when the tier has a non-empty Name, so the displayed
                                    // currency comes from the last named tier in the order 45,
                                    // 100, 300, 500, 1000.
                                    name = jsonFreightRange.get("Above45KG").getAsJsonObject().get("Name").getAsString() ;
                                    freight45 = jsonFreightRange.get("Above45KG").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Above45KG").getAsJsonObject().get("Currency").getAsString() ;

                                    name = jsonFreightRange.get("Above100KG").getAsJsonObject().get("Name").getAsString() ;
                                    freight100 = jsonFreightRange.get("Above100KG").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Above100KG").getAsJsonObject().get("Currency").getAsString() ;

                                    name = jsonFreightRange.get("Above300KG").getAsJsonObject().get("Name").getAsString() ;
                                    freight300 = jsonFreightRange.get("Above300KG").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Above300KG").getAsJsonObject().get("Currency").getAsString() ;

                                    name = jsonFreightRange.get("Above500KG").getAsJsonObject().get("Name").getAsString() ;
                                    freight500 = jsonFreightRange.get("Above500KG").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Above500KG").getAsJsonObject().get("Currency").getAsString() ;

                                    name = jsonFreightRange.get("Above1000KG").getAsJsonObject().get("Name").getAsString() ;
                                    freight1000 = jsonFreightRange.get("Above1000KG").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Above1000KG").getAsJsonObject().get("Currency").getAsString() ;

                                    // Any price at or below 0 is shown as "--". For example,
                                    // freight300 = 0.0 displays "--" while freight45 = 3.5
                                    // displays "3.5".
                                    if( freight45 <= 0 ) txt_freight45.setText("--");
                                    else txt_freight45.setText( String.valueOf(freight45) );
                                    if( freight100 <= 0 ) txt_freight100.setText("--");
                                    else txt_freight100.setText( String.valueOf(freight100) );
                                    if( freight300 <= 0 ) txt_freight300.setText("--");
                                    else txt_freight300.setText( String.valueOf(freight300) );
                                    if( freight500 <= 0 ) txt_freight500.setText("--");
                                    else txt_freight500.setText( String.valueOf(freight500) );
                                    if( freight1000 <= 0 ) txt_freight1000.setText("--");
                                    else txt_freight1000.setText( String.valueOf(freight1000) );
                                }
                                else{
                                    // For any non-empty ConsignType all five ocean prices are
                                    // read, both the container prices and the per-CBM price,
                                    // whichever table is shown.
                                    name = jsonFreightRange.get("Freight20").getAsJsonObject().get("Name").getAsString() ;
                                    Freight20 = jsonFreightRange.get("Freight20").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Freight20").getAsJsonObject().get("Currency").getAsString() ;

                                    name = jsonFreightRange.get("Freight40").getAsJsonObject().get("Name").getAsString() ;
                                    Freight40 = jsonFreightRange.get("Freight40").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Freight40").getAsJsonObject().get("Currency").getAsString() ;

                                    name = jsonFreightRange.get("Freight40HQ").getAsJsonObject().get("Name").getAsString() ;
                                    Freight40HQ = jsonFreightRange.get("Freight40HQ").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Freight40HQ").getAsJsonObject().get("Currency").getAsString() ;

                                    name = jsonFreightRange.get("Freight45HQ").getAsJsonObject().get("Name").getAsString() ;
                                    Freight45HQ = jsonFreightRange.get("Freight45HQ").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("Freight45HQ").getAsJsonObject().get("Currency").getAsString() ;

                                    name = jsonFreightRange.get("FreightCBM").getAsJsonObject().get("Name").getAsString() ;
                                    FreightCBM = jsonFreightRange.get("FreightCBM").getAsJsonObject().get("Value").getAsDouble() ;
                                    if( !name.equals("") )
                                        Currency = jsonFreightRange.get("FreightCBM").getAsJsonObject().get("Currency").getAsString() ;

                                    // The same "--" rule as for air applies. Freight20 through
                                    // Freight45HQ also decide which container types the CY picker
                                    // later offers.
                                    if( Freight20 <= 0 ) txt_cy20.setText("--");
                                    else txt_cy20.setText( String.valueOf(Freight20) );
                                    if( Freight40 <= 0 ) txt_cy40.setText("--");
                                    else txt_cy40.setText( String.valueOf(Freight40) );
                                    if( Freight40HQ <= 0 ) txt_cy40hq.setText("--");
                                    else txt_cy40hq.setText( String.valueOf(Freight40HQ) );
                                    if( Freight45HQ <= 0 ) txt_cy45.setText("--");
                                    else txt_cy45.setText( String.valueOf(Freight45HQ) );
                                    if( FreightCBM <= 0 ) txt_cfs.setText("--");
                                    else txt_cfs.setText( String.valueOf(FreightCBM) );

                                    // CY shows the container table and removes the CFS table with
                                    // GONE. CFS does the reverse. Any other ConsignType leaves the
                                    // visibilities from earlier layout or an earlier load in
                                    // place.
                                    if( ConsignType.equals("CY") ){
                                        lly_freight_air.setVisibility(View.INVISIBLE);
                                        lly_freight_ocean_cy.setVisibility(View.VISIBLE);
                                        lly_freight_ocean_cfs.setVisibility(View.GONE);
                                    }
                                    else if( ConsignType.equals("CFS") ){
                                        lly_freight_air.setVisibility(View.INVISIBLE);
                                        lly_freight_ocean_cy.setVisibility(View.GONE);
                                        lly_freight_ocean_cfs.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Shows the currency picked by the last named tier, or "" when no
                                // tier has a name.
                                txt_freight_currency.setText( Currency );

                                // A Status of 2 or more hides the book and revoke buttons.
                                // RefreshBottomStatus sets the same buttons from its own thread,
                                // so the final visibility depends on which update runs last.
                                if( Status >= 2 ){
                                    rly_buyer_book.setVisibility(View.GONE);
                                    rly_buyer_revoke.setVisibility(View.GONE);
                                }

                                //設定義幣別和幣值
                                SetAmountAndCurrency();

                                //設定Spec放至畫面上
                                SetSpecDataIntoView();

                                //設定Fees放至畫面上
                                SetFeesDataIntoView();
                            }
                        });

                    }else{
                        runOnUiThread(new Runnable(){
                            public void run(){
                                tm.ShowToast( getString(R.string.cannot_get_cargo_detail) );
                            }
                        });
                    }

                }catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tm.ShowToast( getString(R.string.chat_error_check_network) );
                        }
                    });
                    e.printStackTrace();
                }finally {
                    if (urlConnection != null) urlConnection.disconnect();
                    runOnUiThread(new Runnable(){
                        public void run(){
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    //設定義幣別和幣值
    private void SetAmountAndCurrency(){
        // Edit affordances follow Status first: at 2 or above every edit control is hidden. Below
        // 2 the buyer gets the add-spec icon and the vendor gets the currency arrow and the fee
        // entry row. The branches only ever set VISIBLE, so a control hidden earlier stays hidden
        // unless its own branch shows it.
        if( Status >= 2 ){
            img_add_freight.setVisibility(View.GONE);
            img_currency_arrow.setVisibility(View.GONE);
            rly_other_costs_vendor.setVisibility(View.GONE);
        }else if( userRole.equals("進出口公司") ){
            img_add_freight.setVisibility(View.VISIBLE);
        }else if( userRole.equals("海空貨運代理") ){
            img_currency_arrow.setVisibility(View.VISIBLE);
            rly_other_costs_vendor.setVisibility(View.VISIBLE);
        }
        // The total is shown only when Amount is not "-1.0" and at least one spec exists. For
        // example, Amount "-1.0" or an empty spec list shows "--", and the buyer is also prompted
        // with a toast to add a detail.
        if( !mapPrice.get("Amount").equals("-1.0") && arySpecs.size() != 0 ){
            txt_total_freight.setText( mapPrice.get("Amount") );
        }else{
            txt_total_freight.setText("--");
            if( userRole.equals("進出口公司")){
                tm.ShowToast( getString(R.string.add_one_detail) );
            }
        }
        // The currency label is set in every case, even when the amount shows "--".
        txt_currency.setText( mapPrice.get("Currency") );
    }
    //設定Spec放至畫面上
    private void SetSpecDataIntoView(){
        // The whole spec list is redrawn from arySpecs on each call. Removing the old rows first
        // keeps rows from piling up after every edit.
        lly_freight.removeAllViews();
        for( int i = 0 ; i < arySpecs.size() ; i ++ ){
            View view = null ;
            // The row layout is chosen by delivery type. DeliveryMethod 2 uses the air layout, and
            // 1 uses the CY or CFS layout by ConsignType. The later findViewById calls assume one
            // of these branches inflated a view.
            if( DeliveryMethod == 2 ){
                //air
                view = getLayoutInflater().inflate(R.layout.item_air_cargo_detail, null);

                // Builds the dimensions label from the stored strings, for example L "120.0", W
                // "80.0", H "100.0" gives "120.0×80.0×100.0cm".
                String strSize = arySpecs.get(i).get("L") + "×" + arySpecs.get(i).get("W") + "×" + arySpecs.get(i).get("H") + "cm";
                ((TextView)view.findViewById(R.id.txt_size)).setText(strSize);
                ((TextView)view.findViewById(R.id.txt_kg)).setText( arySpecs.get(i).get("Weight")+"kg" );
                ((TextView)view.findViewById(R.id.txt_quantity)).setText( arySpecs.get(i).get("Pack")+" "+getString(R.string.item) );
            }
            else if( DeliveryMethod == 1 && ConsignType.equals("CY") ){
                //ocean-cy
                view = getLayoutInflater().inflate(R.layout.item_cy_cargo_detail, null);

                // Maps the stored container code to its label: "20" and "40" get "'GP", "40HQ"
                // shows as "40'HQ", and any other code such as "45" gets "'HQ", giving "45'HQ".
                if( arySpecs.get(i).get("QuotationType").equals("20") || arySpecs.get(i).get("QuotationType").equals("40") ){
                    ((TextView)view.findViewById(R.id.txt_type)).setText( arySpecs.get(i).get("QuotationType")+"'GP" );
                }else{
                    if( arySpecs.get(i).get("QuotationType").equals("40HQ") ){
                        ((TextView)view.findViewById(R.id.txt_type)).setText(  "40'HQ" );
                    }else{
                        ((TextView)view.findViewById(R.id.txt_type)).setText( arySpecs.get(i).get("QuotationType")+"'HQ" );
                    }
                }
                ((TextView)view.findViewById(R.id.txt_quantity)).setText( arySpecs.get(i).get("Pack") );
            }
            else if( DeliveryMethod == 1 && ConsignType.equals("CFS") ){
                //ocean-cfs
                view = getLayoutInflater().inflate(R.layout.item_cfs_cargo_detail, null);

                // CFS rows show the same dimension text as air, but the weight is labelled with
                // the ton string instead of "kg".
                String strSize = arySpecs.get(i).get("L") + "×" + arySpecs.get(i).get("W") + "×" + arySpecs.get(i).get("H") + "cm";
                ((TextView)view.findViewById(R.id.txt_size)).setText(strSize);
                ((TextView)view.findViewById(R.id.txt_ton)).setText( arySpecs.get(i).get("Weight") + getString(R.string.ton) );
                ((TextView)view.findViewById(R.id.txt_quantity)).setText( arySpecs.get(i).get("Pack")+" "+getString(R.string.item) );
            }

            //userRole
            if( Status >= 2 ){
                // Once Status reaches 2, no row can be edited. Below 2, only the buyer role sees
                // the edit and delete icons.
                view.findViewById(R.id.img_delete).setVisibility(View.GONE);
                view.findViewById(R.id.img_edit).setVisibility(View.GONE);
            }else {
                if( userRole.equals("進出口公司") ){
                    view.findViewById(R.id.img_delete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_edit).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.img_delete).setVisibility(View.GONE);
                    view.findViewById(R.id.img_edit).setVisibility(View.GONE);
                }
            }

            // The listeners capture the row's index at render time. The list is redrawn after
            // every add, edit or delete, so an index always refers to the current arySpecs order.
            final int fI = i ;
            view.findViewById(R.id.img_delete).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Spec changes are allowed only while the booking state is 1. Otherwise a
                    // toast explains that the order cannot be edited.
                    if( orderStatusChange != 1 ){
                        tm.ShowToast( getString(R.string.cannot_edit_01) );
                    }else{

                        String message = getString(R.string.delete_data_row);
                        final Dialog dialog = new Dialog(CargoDetailActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_double_check);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        ((TextView)dialog.findViewById(R.id.txt_title)).setText( getString(R.string.chat_delete) );
                        ((TextView)dialog.findViewById(R.id.txt_subtitle)).setText( message );

                        dialog.findViewById(R.id.btn_ok).setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                // The dialog is dismissed before the request starts, and DelSpec
                                // shows the page spinner while it runs.
                                DelSpec(fI);
                            }
                        });

                        dialog.findViewById(R.id.btn_cancel).setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            });

            view.findViewById(R.id.img_edit).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( orderStatusChange != 1 ){
                        tm.ShowToast( getString(R.string.cannot_edit_01) );
                    }else {
                        // The server-side Serial identifies the spec being edited, and fI is the
                        // list index that RenewSpec updates in place. The dialog is picked by the
                        // same delivery-type rules as the row layout.
                        int Serial = Integer.parseInt( arySpecs.get(fI).get("Serial") );
                        if (DeliveryMethod == 2)
                            CreateCargoAirDialog(Serial, fI);
                        else if (DeliveryMethod == 1 && ConsignType.equals("CY"))
                            CreateCargoOceanCYDialog(Serial, fI);
                        else if (DeliveryMethod == 1 && ConsignType.equals("CFS"))
                            CreateCargoOceanCFSDialog(Serial, fI);
                    }
                }
            });
            lly_freight.addView(view);
        }
    }
    //設定Fees放至畫面上
    private void SetFeesDataIntoView(){

        // The buyer sees fees read-only in their own container. The delete icon of each row is
        // hidden and no click handler is attached.
        if( userRole.equals("進出口公司") ){
            lly_other_costs_buyer.removeAllViews();
            for( int i = 0 ; i < aryFees.size() ; i ++ ){
                View view = getLayoutInflater().inflate(R.layout.item_cargo_detail_other_cost, null);

                TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
                TextView txt_price = (TextView) view.findViewById(R.id.txt_price);
                TextView txt_currency = (TextView) view.findViewById(R.id.txt_currency);
                final ImageView img_delete_row = (ImageView) view.findViewById(R.id.img_delete_row);

                //userRole
                img_delete_row.setVisibility(View.GONE);

                // Amount is the string stored at parse time, for example "35.0", and Currency is
                // the code sent by the server.
                txt_name.setText( aryFees.get(i).get("Name") );
                txt_price.setText( aryFees.get(i).get("Amount") );
                txt_currency.setText( aryFees.get(i).get("Currency") );
                lly_other_costs_buyer.addView(view);
            }
        } else{
            // Every non-buyer role gets the vendor container, where each fee row may carry a
            // working delete button.
            lly_other_costs_vendor.removeAllViews();
            for( int i = 0 ; i < aryFees.size() ; i ++ ){
                View view = getLayoutInflater().inflate(R.layout.item_cargo_detail_other_cost, null);

                TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
                TextView txt_price = (TextView) view.findViewById(R.id.txt_price);
                TextView txt_currency = (TextView) view.findViewById(R.id.txt_currency);
                ImageView img_delete_row = (ImageView) view.findViewById(R.id.img_delete_row);

                //userRole
                if( Status >= 2 ){
                    // At Status 2 or more the delete icon is hidden. Otherwise it keeps the
                    // visibility defined in the row layout.
                    img_delete_row.setVisibility(View.GONE);
                }

                txt_name.setText( aryFees.get(i).get("Name") );
                txt_price.setText( aryFees.get(i).get("Amount") );
                txt_currency.setText( aryFees.get(i).get("Currency") );
                final int fI = i ;
                img_delete_row.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Fee deletion follows the same rule as the other vendor actions: the
                        // booking state must be -1 and at least one spec must exist.
                        if( CheckVendorStatus() == false )
                            return;

                        String message = getString(R.string.delete_data_row);
                        final Dialog dialog = new Dialog(CargoDetailActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_double_check);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        ((TextView)dialog.findViewById(R.id.txt_title)).setText( getString(R.string.delete_data_row) );
                        ((TextView)dialog.findViewById(R.id.txt_subtitle)).setText( message );

                        dialog.findViewById(R.id.btn_ok).setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The request starts before the dialog closes. DelFee removes the
                                // row at fI only after the server accepts the deletion.
                                DelFee(fI);
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btn_cancel).setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                });
                lly_other_costs_vendor.addView(view);
            }
        }
    }
    /**
     * Fetches the booking state that decides which bottom buttons appear and whether either role
     * may edit. It is called on resume, from the receivers and after a successful BookOrder.
     */
    private void RefreshBottomStatus(){
        String serverUrl = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_hasNewPrice(OrderId=" + OrderId + ")";
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        Thread thread = new Thread(){
            public void run(){
                HttpURLConnection urlConnection = null;
                try{
                    URL url = new URL(serverUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    SharedPreferences pref = Application.getPreferences();
                    String creds = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode(creds.getBytes()));
                    urlConnection.setRequestProperty("Authorization", auth);

                    if (urlConnection.getResponseCode() == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        final JsonElement rootElement = parser.parse(reader);
                        reader.close();

                        // The response is an object whose "value" is read as an int and stored in
                        // the field, so later click handlers read the state from this fetch.
                        orderStatusChange = rootElement.getAsJsonObject().get("value").getAsInt() ;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Buyer buttons: a state of 1 shows Book, -1 shows Revoke, and any
                                // other value hides both. Vendor buttons follow the same pattern
                                // with Confirm and the waiting banner.
                                if( userRole.equals("進出口公司") ){
                                    if( orderStatusChange == 1 ){
                                        rly_buyer_book.setVisibility(View.VISIBLE);
                                        rly_buyer_revoke.setVisibility(View.GONE);
                                    }else if( orderStatusChange == -1 ){
                                        rly_buyer_book.setVisibility(View.GONE);
                                        rly_buyer_revoke.setVisibility(View.VISIBLE);
                                    }else{
                                        rly_buyer_book.setVisibility(View.GONE);
                                        rly_buyer_revoke.setVisibility(View.GONE);
                                    }
                                }else if( userRole.equals("海空貨運代理") ){
                                    if( orderStatusChange == 1 ){
                                        rly_vendor_confirm.setVisibility(View.VISIBLE);
                                        rly_vendor_waiting_for_confirm.setVisibility(View.GONE);
                                    }else if( orderStatusChange == -1 ){
                                        rly_vendor_confirm.setVisibility(View.GONE);
                                        rly_vendor_waiting_for_confirm.setVisibility(View.VISIBLE);
                                    }else{
                                        rly_vendor_confirm.setVisibility(View.GONE);
                                        rly_vendor_waiting_for_confirm.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable(){
                            public void run(){
                                // This message is a fixed English literal, unlike the other
                                // toasts, which use string resources.
                                tm.ShowToast( "Get status error!" );
                            }
                        });
                    }
                }catch(IOException e){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            tm.ShowToast(getString(R.string.chat_error_check_network));
                        }
                    });
                    e.printStackTrace();
                }finally{
                    if (urlConnection != null) urlConnection.disconnect();
                    runOnUiThread(new Runnable(){
                        public void run(){
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    //renewCurrency
    private void RenewCurrency(String newCurrency){
        // The body carries only OrderId and the new currency code. The server recomputes the total
        // in that currency and returns it.
        JSONObject jsonObject = new JSONObject() ;
        try {
            jsonObject.put("OrderId", OrderId) ;
            jsonObject.put("Currency", newCurrency) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString() ;
        Thread thread = new Thread(){
            public void run(){
                try{
                    // In "login" mode, ServerUtilities yields an object whose text is "ERROR" on
                    // failure. Any other text is parsed as a price object with Amount, Currency
                    // and Date; a refusal ("401" to "406") is no object and ends in the toast below.
                    ServerUtilities su = new ServerUtilities(CargoDetailActivity.this, "login");
                    String url = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_RenewCurrency";
                    // The toString of ServerUtilities' result is used as the raw reply text that
                    // the branches below test and parse.
                    String strResult = su.Post(url, strPostJson).toString();
                    if( strResult.equals("ERROR") ){
                        runOnUiThread(new Runnable(){
                            public void run(){
                                tm.ShowToast( getString(R.string.modify_failed) );
                            }
                        });
                    }else{
                        //將 result 解成 jsonobject
                        JsonParser parser = new JsonParser() ;
                        JsonElement tradeElement = parser.parse(strResult) ;
                        JsonObject jsonResult = tradeElement.getAsJsonObject() ;

                        // The whole price map is replaced by the converted total, so a later
                        // BookOrder sends the new amount, currency and date.
                        mapPrice.clear();
                        mapPrice.put("Amount", String.valueOf( jsonResult.get("Amount").getAsDouble() ) );
                        mapPrice.put("Currency", jsonResult.get("Currency").getAsString() );
                        mapPrice.put("Date", jsonResult.get("Date").getAsString() );

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the total and currency are redrawn. The fee list keeps
                                // showing each fee in its own currency.
                                SetAmountAndCurrency();
                            }
                        });

                    }
                }catch(IOException | IllegalStateException e){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            tm.ShowToast( getString(R.string.modify_failed) );
                        }
                    });
                    e.printStackTrace();
                }finally{
                    runOnUiThread(new Runnable(){
                        public void run(){
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }
    //renewSpec
    private void RenewSpec(int Serial, final double L, final double W, final double H, double Weight, int Pack, String QuotationType, final int position, final Dialog dialog, final ProgressWheel progress){

        // Serial -1 means a new spec and any other value edits an existing one. position is the
        // arySpecs index to update and is unused when adding. The dialog and progress views belong
        // to the calling dialog, so failures leave it open for another try.
        JSONObject jsonObject = new JSONObject() ;
        // Air and CFS specs send their dimensions, weight and pack with a JSON null QuotationType.
        if( DeliveryMethod == 2 || ( DeliveryMethod == 1 && ConsignType.equals("CFS") ) ){
            try {
                jsonObject.put("OrderId", OrderId) ;
                jsonObject.put("Serial", Serial) ;
                jsonObject.put("L", L) ;
                jsonObject.put("W", W) ;
                jsonObject.put("H", H) ;
                jsonObject.put("Weight", Weight) ;
                jsonObject.put("Pack", Pack) ;
                jsonObject.put("QuotationType", JSONObject.NULL) ;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if( DeliveryMethod == 1 && ConsignType.equals("CY") ){
            try {
                // CY specs send only pack and container code, with every dimension and the weight
                // as JSON null.
                jsonObject.put("OrderId", OrderId) ;
                jsonObject.put("Serial", Serial) ;
                jsonObject.put("L", JSONObject.NULL) ;
                jsonObject.put("W", JSONObject.NULL) ;
                jsonObject.put("H", JSONObject.NULL) ;
                jsonObject.put("Weight", JSONObject.NULL) ;
                jsonObject.put("Pack", Pack) ;
                jsonObject.put("QuotationType", QuotationType) ;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The flag is set on the UI thread before the worker starts, so a second tap on OK is
        // ignored while this request runs.
        isLoading = true ;
        progress.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString() ;
        Thread thread = new Thread(){
            public void run(){
                try{
                    ServerUtilities su = new ServerUtilities(CargoDetailActivity.this, "login");
                    String url = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_RenewSpec";
                    String strResult = su.Post(url, strPostJson).toString();
                    // Either a plain failure or the "406" answer ends the request. The reply is
                    // parsed as a price object only when neither special text came back.
                    if( strResult.equals("ERROR") ){
                        runOnUiThread(new Runnable(){
                            public void run(){
                                tm.ShowToast( getString(R.string.modify_failed) );
                            }
                        });
                    }else if( strResult.equals("406") ){
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.over_range));
                            }
                        });
                    }
                    else{
                        //將 result 解成 jsonobject
                        JsonParser parser = new JsonParser() ;
                        JsonElement tradeElement = parser.parse(strResult) ;
                        JsonObject jsonResult = tradeElement.getAsJsonObject() ;

                        mapPrice.clear();
                        mapPrice.put("Amount", String.valueOf( jsonResult.get("Amount").getAsDouble() ) );
                        mapPrice.put("Currency", jsonResult.get("Currency").getAsString() );
                        mapPrice.put("Date", jsonResult.get("Date").getAsString() );

                        //把 Serial 加進去
                        //當 Serial 是 -1 的時候是 new 一個 spec ,
                        if( Serial == -1 ){
                            // A new spec is appended using the Serial the server assigned. CY
                            // entries keep "" for the dimension fields, mirroring how
                            // QueryOrderDetail stores JSON nulls.
                            HashMap<String, String> mapSpecs = new HashMap<String, String>() ;
                            mapSpecs.put("Serial", String.valueOf(jsonResult.get("Serial").getAsInt()));
                            if (DeliveryMethod == 1 && ConsignType.equals("CY")) {
                                mapSpecs.put("H", "");
                                mapSpecs.put("W", "");
                                mapSpecs.put("L", "");
                                mapSpecs.put("Weight", "");
                                mapSpecs.put("QuotationType", QuotationType);
                                mapSpecs.put("Pack", String.valueOf(Pack));
                            } else {
                                mapSpecs.put("H", String.valueOf(H));
                                mapSpecs.put("W", String.valueOf(W));
                                mapSpecs.put("L", String.valueOf(L));
                                mapSpecs.put("Weight", String.valueOf(Weight));
                                mapSpecs.put("QuotationType", "");
                                mapSpecs.put("Pack", String.valueOf(Pack));
                            }
                            arySpecs.add(mapSpecs);
                        }else{
                            //modify
                            arySpecs.get(position).put("Serial", String.valueOf(jsonResult.get("Serial").getAsInt()));
                            // An edit overwrites the map at position in place, including the
                            // Serial the server returned, so the row index stays the same.
                            if (DeliveryMethod == 1 && ConsignType.equals("CY")) {
                                arySpecs.get(position).put("H", "");
                                arySpecs.get(position).put("W", "");
                                arySpecs.get(position).put("L", "");
                                arySpecs.get(position).put("Weight", "");
                                arySpecs.get(position).put("QuotationType", QuotationType);
                                arySpecs.get(position).put("Pack", String.valueOf(Pack));
                            } else {
                                arySpecs.get(position).put("H", String.valueOf(H));
                                arySpecs.get(position).put("W", String.valueOf(W));
                                arySpecs.get(position).put("L", String.valueOf(L));
                                arySpecs.get(position).put("Weight", String.valueOf(Weight));
                                arySpecs.get(position).put("QuotationType", "");
                                arySpecs.get(position).put("Pack", String.valueOf(Pack));
                            }
                        }

                        // Both the total and the spec rows are redrawn before the dialog closes,
                        // so the new row or edited values appear as the dialog disappears.
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                //設定義幣別和幣值
                                SetAmountAndCurrency() ;
                                //設定Spec放至畫面上
                                SetSpecDataIntoView() ;

                                // The dialog is dismissed only on success. After an error it stays
                                // open with the user's input intact.
                                dialog.dismiss();
                            }
                        });
                    }
                }catch(IOException | IllegalStateException e){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            tm.ShowToast( getString(R.string.modify_failed) );
                        }
                    });
                    e.printStackTrace();
                }finally{
                    runOnUiThread(new Runnable(){
                        public void run(){
                            // The flag is cleared on the UI thread, where the OK handlers read it,
                            // whether the request succeeded or failed.
                            isLoading = false ;
                            progress.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }
    //delSpec
    private void DelSpec(final int position){
        // The delete request identifies the spec by its server Serial, looked up from the list
        // index that the row captured.
        JSONObject jsonObject = new JSONObject() ;
        try {
            jsonObject.put("OrderId", OrderId) ;
            jsonObject.put("Serial", Integer.parseInt(arySpecs.get(position).get("Serial")) ) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString() ;
        Thread thread = new Thread(){
            public void run(){
                try{
                    ServerUtilities su = new ServerUtilities(CargoDetailActivity.this, "login");
                    String url = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_DelSpec";
                    // A reply of "ERROR" leaves arySpecs untouched. Any reply that does not parse
                    // as an object throws IllegalStateException into the catch below, with the
                    // same toast.
                    String strResult = su.Post(url, strPostJson).toString();
                    if( strResult.equals("ERROR") ){
                        runOnUiThread(new Runnable(){
                            public void run(){
                                tm.ShowToast( getString(R.string.modify_failed) );
                            }
                        });
                    }else{
                        //將 result 解成 jsonobject
                        JsonParser parser = new JsonParser() ;
                        JsonElement tradeElement = parser.parse(strResult) ;
                        JsonObject jsonResult = tradeElement.getAsJsonObject() ;

                        mapPrice.clear();
                        mapPrice.put("Amount", String.valueOf( jsonResult.get("Amount").getAsDouble() ) );
                        mapPrice.put("Currency", jsonResult.get("Currency").getAsString() );
                        mapPrice.put("Date", jsonResult.get("Date").getAsString() );

                        //把 Serial 拿掉
                        arySpecs.remove(position);

                        // The spec at position was removed on the worker before this redraw, so
                        // the rows rebuilt here no longer include it and the indices shift down by
                        // one.
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                //設定義幣別和幣值
                                SetAmountAndCurrency() ;
                                //設定Spec放至畫面上
                                SetSpecDataIntoView() ;
                            }
                        });
                    }
                }catch(IOException | IllegalStateException e){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            tm.ShowToast( getString(R.string.modify_failed) );
                        }
                    });
                    e.printStackTrace();
                }finally{
                    runOnUiThread(new Runnable(){
                        public void run(){
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }
    //renewFee
    private void RenewFee(final HashMap<String, String> mapOtherExpense){
        // The map comes from the add-fee button with string values. ExpenseId and Amount are
        // converted back to numbers here, for example "12.0" becomes 12.0.
        JSONObject jsonObject = new JSONObject() ;
        try {
            jsonObject.put("OrderId", OrderId) ;
            jsonObject.put("ExpenseId", Integer.parseInt(mapOtherExpense.get("ExpenseId"))) ;
            jsonObject.put("Amount", Double.parseDouble(mapOtherExpense.get("Amount")) ) ;
            jsonObject.put("Currency", mapOtherExpense.get("Currency") ) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString() ;
        Thread thread = new Thread(){
            public void run(){
                try{
                    ServerUtilities su = new ServerUtilities(CargoDetailActivity.this, "login");
                    String url = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_RenewFee";
                    String strResult = su.Post(url, strPostJson).toString();
                    if( strResult.equals("ERROR") ){
                        runOnUiThread(new Runnable(){
                            public void run(){
                                tm.ShowToast( getString(R.string.modify_failed) );
                            }
                        });
                    }else{
                        //將 result 解成 jsonobject
                        JsonParser parser = new JsonParser() ;
                        JsonElement tradeElement = parser.parse(strResult) ;
                        JsonObject jsonResult = tradeElement.getAsJsonObject() ;

                        mapPrice.clear();
                        mapPrice.put("Amount", String.valueOf( jsonResult.get("Amount").getAsDouble() ) );
                        mapPrice.put("Currency", jsonResult.get("Currency").getAsString() );
                        mapPrice.put("Date", jsonResult.get("Date").getAsString() );

                        // The same map that was posted is appended locally. Its Currency is the
                        // code sent to the server, not the picker's display label.
                        aryFees.add(mapOtherExpense);

                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {

                                // The entry row is cleared only after a successful add, so after a
                                // failure the user can retry without retyping.
                                txt_costs_name.setText("");
                                txt_costs_currency.setText("");
                                edit_costs_price.setText("");

                                //設定義幣別和幣值
                                SetAmountAndCurrency() ;

                                //設定Fees放至畫面上
                                SetFeesDataIntoView() ;
                            }
                        });
                    }
                }catch(IOException | IllegalStateException e){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            tm.ShowToast( getString(R.string.modify_failed) );
                        }
                    });
                    e.printStackTrace();
                }finally{
                    runOnUiThread(new Runnable(){
                        public void run(){
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    //delFee
    private void DelFee(final int position){
        // Deletion is keyed by the fee's ExpenseId, read from the list index that the row's button
        // captured.
        JSONObject jsonObject = new JSONObject() ;
        try {
            jsonObject.put("OrderId", OrderId) ;
            jsonObject.put("ExpenseId", Integer.parseInt( aryFees.get(position).get("ExpenseId") )) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString() ;
        Thread thread = new Thread(){
            public void run(){
                try{
                    ServerUtilities su = new ServerUtilities(CargoDetailActivity.this, "login");
                    String url = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_DelFee";
                    String strResult = su.Post(url, strPostJson).toString();
                    if( strResult.equals("ERROR") ){
                        runOnUiThread(new Runnable(){
                            public void run(){
                                tm.ShowToast( getString(R.string.modify_failed) );
                            }
                        });
                    }else{
                        //將 result 解成 jsonobject
                        JsonParser parser = new JsonParser() ;
                        JsonElement tradeElement = parser.parse(strResult) ;
                        JsonObject jsonResult = tradeElement.getAsJsonObject() ;

                        mapPrice.clear();
                        mapPrice.put("Amount", String.valueOf( jsonResult.get("Amount").getAsDouble() ) );
                        mapPrice.put("Currency", jsonResult.get("Currency").getAsString() );
                        mapPrice.put("Date", jsonResult.get("Date").getAsString() );

                        //把 Fee 拿掉
                        aryFees.remove(position);

                        // The fee was removed on the worker before this runs, so the redraw
                        // matches the server's new total.
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {

                                //設定義幣別和幣值
                                SetAmountAndCurrency() ;

                                //設定Fees放至畫面上
                                SetFeesDataIntoView() ;
                            }
                        });
                    }
                }catch(IOException | IllegalStateException e){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            tm.ShowToast( getString(R.string.modify_failed) );
                        }
                    });
                    e.printStackTrace();
                }finally{
                    runOnUiThread(new Runnable(){
                        public void run(){
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }
    //bookOrder
    private void BookOrder( boolean action ){
        // action true books or confirms and false revokes. The current amount, currency and date
        // are sent so that the server can check they match the latest quote.
        JSONObject jsonObject = new JSONObject() ;
        try {
            jsonObject.put("OrderId", OrderId) ;
            jsonObject.put("Action", action ) ;
            // Double.parseDouble throws when Amount is still the initial "". That case is caught
            // below, so no request is sent.
            jsonObject.put("Amount", Double.parseDouble( mapPrice.get("Amount") ) ) ;
            jsonObject.put("Date", mapPrice.get("Date") ) ;
            jsonObject.put("Currency", mapPrice.get("Currency") ) ;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            tm.ShowToast( getString(R.string.modify_failed) );
            return;
        }
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString() ;
        Thread thread = new Thread(){
            public void run(){
                try{
                    // This ServerUtilities mode returns a map with the HTTP "status" instead of
                    // the reply text, which is why the result is cast to HashMap.
                    final ServerUtilities su = new ServerUtilities(CargoDetailActivity.this, "StatusWithResult");
                    String url = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_BookOrder";
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>) su.Post(url, strPostJson);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each listed status gets its own message. A status not in this chain,
                            // such as 401, gives no feedback at all.
                            int status = (Integer) mapResult.get("status");
                            if (status == 200) {
                                //Book 成功!
                                RefreshBottomStatus();
                            } else if (status == 304) {
                                // After a successful booking only the bottom state is refreshed.
                                // The detail itself is refreshed later, when a push or the next
                                // onResume arrives.
                                tm.ShowToast(getString(R.string.book_error_304));
                            } else if (status == 403) {
                                tm.ShowToast(getString(R.string.book_error_403));
                            } else if (status == 404) {
                                tm.ShowToast(getString(R.string.book_error_404));
                            } else if (status == 405) {
                                tm.ShowToast(getString(R.string.book_error_405));
                            } else if (status == 408) {
                                tm.ShowToast(getString(R.string.book_error_408));
                            } else if (status == 412) {
                                tm.ShowToast(getString(R.string.book_error_412));
                            } else if (status == 500) {
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }
                    });
                }catch(IOException e){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            tm.ShowToast( getString(R.string.modify_failed) );
                        }
                    });
                    e.printStackTrace();
                }finally{
                    runOnUiThread(new Runnable(){
                        public void run(){
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    //進出口公司 : 貨主
    private void CreateCargoAirDialog(final int Serial, final int position ){
        // One dialog serves both adding (Serial -1, position -1) and editing (prefilled from
        // arySpecs at position). Each field edit recomputes the chargeable-weight hint, and OK
        // validates the input before calling RenewSpec.
        final Dialog dialog = new Dialog(CargoDetailActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cargo_detail_air);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final EditText edit_length = (EditText) dialog.findViewById(R.id.edit_length);
        final EditText edit_width = (EditText) dialog.findViewById(R.id.edit_width);
        final  EditText edit_height = (EditText) dialog.findViewById(R.id.edit_height);
        final EditText edit_weight = (EditText) dialog.findViewById(R.id.edit_weight);
        final EditText edit_quantity = (EditText) dialog.findViewById(R.id.edit_quantity);
        final TextView txt_result = (TextView) dialog.findViewById(R.id.txt_result);

        //自動 focus, 叫出 keyboard
        edit_length.requestFocus();

        // Prefilling happens before the watchers are attached, so setting the text here does not
        // trigger a recompute.
        if( Serial != -1 ){
            //表示是 modify Specs
            edit_height.setText( arySpecs.get(position).get("H") );
            edit_width.setText( arySpecs.get(position).get("W") );
            edit_length.setText( arySpecs.get(position).get("L") );
            edit_weight.setText( arySpecs.get(position).get("Weight") );
            edit_quantity.setText( arySpecs.get(position).get("Pack") );
        }

        //在任一 field 內容變更後重新計算運費結果
        edit_length.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The hint is cleared until all four numeric fields have text. Pack does not
                // affect the hint.
                if( edit_length.getText().toString().equals("") || edit_width.getText().toString().equals("") ||
                        edit_height.getText().toString().equals("") || edit_weight.getText().toString().equals("") ){
                    txt_result.setText("");
                }
                else {
                    // Volume in cubic centimetres divided by 6000 is compared with the entered
                    // weight, and the larger one is priced. For example, 100×50×60 / 6000 = 50
                    // against a weight of 40 gives 50.
                    Double d1 = Double.parseDouble( edit_length.getText().toString() )
                            * Double.parseDouble( edit_width.getText().toString() )
                            * Double.parseDouble( edit_height.getText().toString() ) / 6000;
                    Double d2 = Double.parseDouble( edit_weight.getText().toString() );
                    Double biggestNum;
                    if (d1 >= d2)
                        biggestNum = d1;
                    else
                        biggestNum = d2;

                    CheckVolumeAir(biggestNum, txt_result);
                }
            }
        });
        // Same recompute as the length watcher, attached to width so that a change to any
        // dimension refreshes the hint.
        edit_width.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( edit_length.getText().toString().equals("") || edit_width.getText().toString().equals("") ||
                        edit_height.getText().toString().equals("") || edit_weight.getText().toString().equals("") ){
                    txt_result.setText("");
                }
                else {
                    Double d1 = Double.parseDouble( edit_length.getText().toString() )
                            * Double.parseDouble( edit_width.getText().toString() )
                            * Double.parseDouble( edit_height.getText().toString() ) / 6000;
                    Double d2 = Double.parseDouble( edit_weight.getText().toString() );
                    Double biggestNum;
                    if (d1 >= d2)
                        biggestNum = d1;
                    else
                        biggestNum = d2;

                    CheckVolumeAir(biggestNum, txt_result);
                }
            }
        });
        // Same recompute for height.
        edit_height.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if( edit_length.getText().toString().equals("") || edit_width.getText().toString().equals("") ||
                        edit_height.getText().toString().equals("") || edit_weight.getText().toString().equals("") )
                {
                    txt_result.setText( "" );
                }
                else
                {
                    Double d1 = Double.parseDouble( edit_length.getText().toString() )
                            * Double.parseDouble( edit_width.getText().toString() )
                            * Double.parseDouble( edit_height.getText().toString() ) / 6000;
                    Double d2 = Double.parseDouble( edit_weight.getText().toString() );
                    Double biggestNum;
                    if (d1 >= d2)
                        biggestNum = d1;
                    else
                        biggestNum = d2;

                    CheckVolumeAir(biggestNum, txt_result);
                }
            }
        });
        // Same recompute for weight.
        edit_weight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( edit_length.getText().toString().equals("") || edit_width.getText().toString().equals("") ||
                        edit_height.getText().toString().equals("") || edit_weight.getText().toString().equals("")  ){
                    txt_result.setText("");
                }
                else {
                    Double d1 = Double.parseDouble( edit_length.getText().toString() )
                            * Double.parseDouble( edit_width.getText().toString() )
                            * Double.parseDouble( edit_height.getText().toString() ) / 6000;
                    Double d2 = Double.parseDouble( edit_weight.getText().toString() );
                    Double biggestNum;
                    if (d1 >= d2)
                        biggestNum = d1;
                    else
                        biggestNum = d2;

                    CheckVolumeAir(biggestNum, txt_result);
                }
            }
        });

        Button btn_ok = (Button)dialog.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button)dialog.findViewById(R.id.btn_cancel);
        final ProgressWheel progress = (ProgressWheel)dialog.findViewById(R.id.progress_wheel);

        btn_ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored while a previous RenewSpec from this screen is still in flight.
                if( !isLoading ){

                    //正式和後台連線, 將 air freight 傳回去
                    //給空運現在都當作給浮點數來做 view 上的卡控
                    if( edit_weight.getText().toString().equals("")  || edit_length.getText().toString().equals("") ||
                            edit_width.getText().toString().equals("") || edit_height.getText().toString().equals("") ||
                            edit_quantity.getText().toString().equals("") ){
                        // Every field, pack included, must be non-empty before any parsing is
                        // attempted.
                        tm.ShowToast(getString(R.string.fill_field));
                    }
                    else
                    {
                        // Text such as "0." parses to 0.0 and is then rejected by the zero check
                        // below. A lone "." never reaches here because the watchers rewrite it to
                        // "0.".
                        Double dWeight = Double.parseDouble( edit_weight.getText().toString() );
                        Double dLength = Double.parseDouble( edit_length.getText().toString() );
                        Double dWidth = Double.parseDouble( edit_width.getText().toString() );
                        Double dHeight = Double.parseDouble( edit_height.getText().toString() );

                        int numPack;
                        try{
                            // Pack is parsed separately so that a decimal such as "2.5" gets the
                            // integer-only message rather than the generic one.
                            numPack = Integer.parseInt( edit_quantity.getText().toString().trim() );
                        }catch(Exception e){
                            tm.ShowToast(getString(R.string.pack_must_be_integer_number));
                            return;
                        }
                        //Weight, Length, Width, Height must greater than 0
                        //pack must greater than 0
                        if(dWeight <= 0 || dLength <=0 || dWidth <=0 || dHeight <= 0 || numPack <= 0) {
                            // All dimensions, the weight and the pack must be strictly positive.
                            // For example, a width of 0 is rejected here before any request is
                            // sent.
                            tm.ShowToast(getString(R.string.must_more_than_zero));
                        }else {
                            //Hide keyBoard
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            // Air specs send a null QuotationType; RenewSpec sends JSON null in
                            // its place.
                            RenewSpec(Serial, dLength, dWidth, dHeight, dWeight, numPack, null ,position ,dialog, progress);
                        }
                    }
                }
            }
        });

        btn_cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyBoard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before dismissing, so it does not stay open over the
                // activity.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                dialog.dismiss();
            }
        });

        //防範使用者輸入第一個字就輸入.
        edit_length.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A field whose whole text is "." is rewritten to "0." and the cursor is moved to
                // the end. Double.parseDouble accepts "0." but would reject ".".
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_length.setText("0" + ".");
                    edit_length.setSelection(edit_length.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edit_width.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_width.setText("0" + ".");
                    edit_width.setSelection(edit_width.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edit_height.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_height.setText("0" + ".");
                    edit_height.setSelection(edit_height.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edit_weight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_weight.setText("0" + ".");
                    edit_weight.setSelection(edit_weight.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // The dialog is shown last, after every listener is attached, so the first edit already
        // triggers them.
        dialog.show();
    }

    private void CheckVolumeAir( Double biggestNum, TextView txt_result ){
        // The hint value is rounded half-up to 2 decimals before tiering. For example, 44.996
        // becomes 45.00 and lands in the 45 kg band, not below it.
        Double newValue = new BigDecimal(biggestNum).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        // Bands are [45,100), [100,300), [300,500), [500,1000) and 1000 or more. Anything under 45
        // has no offer and is shown in the warning color.
        if( newValue < 45 ){
            txt_result.setTextColor(Color.parseColor("#FFE91418"));
            txt_result.setText( getString(R.string.not_the_offer_range));
        }
        else if( newValue >= 45 && newValue < 100 ){
            // A band whose tier price is exactly 0 is reported as not offered. Otherwise the hint
            // shows the band and "unit price × value", for example 120.46 uses freight100.
            if( freight45 == 0 ){
                txt_result.setTextColor(Color.parseColor("#FFE91418")); //red
                txt_result.setText(getString(R.string.not_the_offer_range));
            }
            else{
                txt_result.setTextColor(Color.parseColor("#FF66A3E0"));
                txt_result.setText(getString(R.string.price_range) + " 45kg+" + "\n"
                        + getString(R.string.single_price) + " $" + freight45 + " × " + newValue);
            }
        }
        else if( newValue >= 100 && newValue < 300 ){
            if( freight100 == 0 ){
                txt_result.setTextColor(Color.parseColor("#FFE91418")); //red
                txt_result.setText(getString(R.string.not_the_offer_range));
            }
            else{
                txt_result.setTextColor(Color.parseColor("#FF66A3E0"));
                txt_result.setText(getString(R.string.price_range) + " 100kg+" + "\n"
                        + getString(R.string.single_price) + " $" + freight100 + " × " + newValue);
            }
        }
        else if( newValue >= 300 && newValue < 500  ){
            if( freight300 == 0 ){
                txt_result.setTextColor(Color.parseColor("#FFE91418")); //red
                txt_result.setText(getString(R.string.not_the_offer_range));
            }
            else{
                txt_result.setTextColor(Color.parseColor("#FF66A3E0"));
                txt_result.setText(getString(R.string.price_range) + " 300kg+" + "\n"
                        + getString(R.string.single_price) + " $" + freight300 + " × " + newValue);
            }
        }
        else if( newValue >= 500 && newValue < 1000 ){
            if( freight500 == 0 ){
                txt_result.setTextColor(Color.parseColor("#FFE91418")); //red
                txt_result.setText(getString(R.string.not_the_offer_range));
            }
            else{
                txt_result.setTextColor(Color.parseColor("#FF66A3E0"));
                txt_result.setText(getString(R.string.price_range) + " 500kg+" + "\n"
                        + getString(R.string.single_price) + " $" + freight500 + " × " + newValue);
            }
        }
        else if( newValue >= 1000 ){
            if( freight1000 == 0 ){
                txt_result.setTextColor(Color.parseColor("#FFE91418")); //red
                txt_result.setText(getString(R.string.not_the_offer_range));
            }
            else{
                txt_result.setTextColor(Color.parseColor("#FF66A3E0"));
                txt_result.setText(getString(R.string.price_range) + " 1000kg+" + "\n"
                        + getString(R.string.single_price) + " $" + freight1000 + " × " + newValue);
            }
        }
    }

    //進出口公司 : 貨主
    private void CreateCargoOceanCFSDialog(final int Serial, final int position){
        // Same add/edit flow as the air dialog, but the hint compares cubic metres with the weight
        // and uses the single CBM price.
        final Dialog dialog = new Dialog(CargoDetailActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cargo_detail_ocean_cfs);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final EditText edit_length = (EditText) dialog.findViewById(R.id.edit_length);
        final EditText edit_width = (EditText) dialog.findViewById(R.id.edit_width);
        final EditText edit_height = (EditText) dialog.findViewById(R.id.edit_height);
        final EditText edit_weight = (EditText) dialog.findViewById(R.id.edit_weight);
        final EditText edit_quantity = (EditText) dialog.findViewById(R.id.edit_quantity);
        final TextView txt_result = (TextView) dialog.findViewById(R.id.txt_result);

        //自動 focus, 叫出 keyboard
        edit_length.requestFocus();

        if( Serial != -1 ){
            //表示是 modify Specs
            edit_height.setText( arySpecs.get(position).get("H") );
            edit_width.setText( arySpecs.get(position).get("W") );
            edit_length.setText( arySpecs.get(position).get("L") );
            edit_weight.setText( arySpecs.get(position).get("Weight") );
            edit_quantity.setText( arySpecs.get(position).get("Pack") );
        }

        //在任一 field 內容變更後重新計算運費結果
        edit_length.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( edit_length.getText().toString().equals("") || edit_width.getText().toString().equals("") ||
                        edit_height.getText().toString().equals("") || edit_weight.getText().toString().equals("") ){
                    txt_result.setText("");
                }
                else
                {
                    // Centimetre dimensions divided by 1,000,000 give cubic metres. For example,
                    // 120×100×100 gives 1.2, and against a weight of 0.8 the larger value, 1.2, is
                    // priced.
                    Double d1 = Double.parseDouble(edit_length.getText().toString()) *
                            Double.parseDouble(edit_width.getText().toString()) *
                            Double.parseDouble(edit_height.getText().toString()) / 1000000;
                    Double d2 = Double.parseDouble(edit_weight.getText().toString());
                    Double biggestNum;
                    if( d1 >= d2 )
                        biggestNum = d1 ;
                    else
                        biggestNum = d2 ;

                    CheckVolumeCFS( biggestNum, txt_result );
                }
            }
        });
        edit_width.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( edit_length.getText().toString().equals("") || edit_width.getText().toString().equals("") ||
                        edit_height.getText().toString().equals("") || edit_weight.getText().toString().equals("") ){
                    txt_result.setText("");
                }
                else
                {
                    Double d1 = Double.parseDouble(edit_length.getText().toString()) *
                            Double.parseDouble(edit_width.getText().toString()) *
                            Double.parseDouble(edit_height.getText().toString()) / 1000000;
                    Double d2 = Double.parseDouble(edit_weight.getText().toString());
                    Double biggestNum;
                    if( d1 >= d2 )
                        biggestNum = d1 ;
                    else
                        biggestNum = d2 ;

                    CheckVolumeCFS( biggestNum, txt_result );
                }
            }
        });
        edit_height.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( edit_length.getText().toString().equals("") || edit_width.getText().toString().equals("") ||
                        edit_height.getText().toString().equals("") || edit_weight.getText().toString().equals("") ){
                    txt_result.setText("");
                }
                else
                {
                    Double d1 = Double.parseDouble(edit_length.getText().toString()) *
                            Double.parseDouble(edit_width.getText().toString()) *
                            Double.parseDouble(edit_height.getText().toString()) / 1000000;
                    Double d2 = Double.parseDouble(edit_weight.getText().toString());
                    Double biggestNum;
                    if( d1 >= d2 )
                        biggestNum = d1 ;
                    else
                        biggestNum = d2 ;

                    CheckVolumeCFS( biggestNum, txt_result );
                }
            }
        });
        edit_weight.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( edit_length.getText().toString().equals("") || edit_width.getText().toString().equals("") ||
                        edit_height.getText().toString().equals("") || edit_weight.getText().toString().equals("") ){
                    txt_result.setText("");
                }
                else
                {
                    Double d1 = Double.parseDouble(edit_length.getText().toString()) *
                            Double.parseDouble(edit_width.getText().toString()) *
                            Double.parseDouble(edit_height.getText().toString()) / 1000000;
                    Double d2 = Double.parseDouble(edit_weight.getText().toString());
                    Double biggestNum;
                    if( d1 >= d2 )
                        biggestNum = d1 ;
                    else
                        biggestNum = d2 ;

                    CheckVolumeCFS( biggestNum, txt_result );
                }
            }
        });

        Button btn_ok = (Button)dialog.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button)dialog.findViewById(R.id.btn_cancel);
        final ProgressWheel progress = (ProgressWheel)dialog.findViewById(R.id.progress_wheel);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation is the same as the air dialog: all five fields are required, pack
                // must be an integer, and every value must be above 0.
                if( !isLoading ){

                    //正式和後台連線, 將 ocean freight 傳回去
                    //海運陸地現在都當作給浮點數來做 view 上的卡控
                    if( edit_weight.getText().toString().equals("")  || edit_length.getText().toString().equals("") ||
                            edit_width.getText().toString().equals("") || edit_height.getText().toString().equals("") ||
                            edit_quantity.getText().toString().equals("") ){
                        tm.ShowToast(getString(R.string.fill_field));
                    }
                    else
                    {
                        Double dWeight = Double.parseDouble( edit_weight.getText().toString() );
                        Double dLength = Double.parseDouble( edit_length.getText().toString() );
                        Double dWidth = Double.parseDouble( edit_width.getText().toString() );
                        Double dHeight = Double.parseDouble( edit_height.getText().toString() );

                        int numPack;
                        try{
                            numPack = Integer.parseInt( edit_quantity.getText().toString().trim() );
                        }catch(Exception e){
                            tm.ShowToast(getString(R.string.pack_must_be_integer_number));
                            return;
                        }
                        //Weight, Length, Width, Height should greater than 0
                        //pack should greater than 0
                        if(dWeight <= 0 || dLength <=0 || dWidth <=0 || dHeight <= 0 || numPack <= 0) {
                            tm.ShowToast(getString(R.string.must_more_than_zero));
                        }else{
                            //Hide keyBoard
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            // Like air, CFS sends real dimensions with a null QuotationType.
                            RenewSpec(Serial, dLength, dWidth, dHeight, dWeight, numPack, null,position ,dialog, progress);
                        }
                    }
                }
            }
        });

        btn_cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyBoard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        //防範使用者輸入第一個字就輸入.
        edit_length.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_length.setText("0" + ".");
                    edit_length.setSelection(edit_length.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edit_width.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_width.setText("0" + ".");
                    edit_width.setSelection(edit_width.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edit_height.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_height.setText("0" + ".");
                    edit_height.setSelection(edit_height.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edit_weight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_weight.setText("0" + ".");
                    edit_weight.setSelection(edit_weight.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dialog.show();
    }

    private void CheckVolumeCFS( Double biggestNum, TextView txt_result ){
        // Only FreightCBM matters here. A price of 0 means not offered; otherwise the hint shows
        // the CBM price times the value rounded to 2 decimals.
        Double newValue = new BigDecimal(biggestNum).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        if( FreightCBM == 0 ){
            txt_result.setTextColor(Color.parseColor("#FFE91418"));
            txt_result.setText( getString(R.string.not_the_offer_range) );
        }
        else{
            txt_result.setTextColor(Color.parseColor("#FF66A3E0"));
            txt_result.setText( getString(R.string.single_price) + " $" + FreightCBM + " × " + newValue );
        }
    }

    //進出口公司 : 貨主
    private void CreateCargoOceanCYDialog(final int Serial, final int position){
        // The CY dialog takes only a container type and a count. The type comes from an action
        // sheet limited to the container prices that were quoted.
        final Dialog dialog = new Dialog(CargoDetailActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cargo_detail_ocean_cy);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final Button btn_quotation_type = (Button)dialog.findViewById(R.id.btn_consign_type);
        final EditText edit_quantity = (EditText) dialog.findViewById(R.id.edit_quantity);

        //自動 focus, 叫出 keyboard
        edit_quantity.requestFocus();

        Button btn_ok = (Button)dialog.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button)dialog.findViewById(R.id.btn_cancel);
        final ProgressWheel progress = (ProgressWheel)dialog.findViewById(R.id.progress_wheel);

        if( Serial != -1 ){
            //表示是 modify Specs
            String strQuotationType ;
            // Converts the stored code back to the label the picker uses. For example, "40HQ"
            // shows as "40'HQ" and "20" as "20'GP", so an unchanged edit maps back to the same
            // code on OK.
            if( arySpecs.get(position).get("QuotationType").equals("20") || arySpecs.get(position).get("QuotationType").equals("40") ){
                strQuotationType = arySpecs.get(position).get("QuotationType")+"'GP";
            }else{
                if( arySpecs.get(position).get("QuotationType").equals("40HQ") ){
                    strQuotationType = "40'HQ";
                }else{
                    strQuotationType = arySpecs.get(position).get("QuotationType") + "'HQ" ;
                }
            }
            btn_quotation_type.setText( strQuotationType );
            edit_quantity.setText( arySpecs.get(position).get("Pack") );
        }
        //選擇櫃型, 只列出有報價的櫃型
        btn_quotation_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden rather than dismissed, so that either action-sheet callback
                // can show it again with its state kept.
                dialog.hide();

                //Hide keyBoard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Only container types with a positive price are offered. If no CY price is
                // positive the sheet opens with just the cancel button.
                ArrayList<String> aryContainer = new ArrayList<String>();
                if( Freight20 > 0 )
                    aryContainer.add("20'GP");
                if( Freight40 > 0 )
                    aryContainer.add("40'GP");
                if( Freight40HQ > 0 )
                    aryContainer.add("40'HQ");
                if( Freight45HQ > 0 )
                    aryContainer.add("45'HQ");

                String[] listContainerStr = aryContainer.toArray(new String[aryContainer.size()]);
                // The activity theme is switched to the action-sheet style before building it,
                // because the sheet takes its look from the current theme.
                setTheme(R.style.ActionSheetStyleiOS7);

                final String[] finalListContainerStr = listContainerStr;
                ActionSheet.createBuilder(CargoDetailActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("Cancel")
                        .setOtherButtonTitles( listContainerStr )
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                // Cancelling or tapping outside the sheet brings back the hidden
                                // dialog unchanged.
                                dialog.show();
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, final int index) {
                                // The chosen label is written onto the button. The OK handler
                                // later maps that label back to a server code.
                                dialog.show();
                                btn_quotation_type.setText(finalListContainerStr[index]);
                            }
                        }).show();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( !isLoading ){

                    //正式和後台連線, 將 ocean freight 傳回去
                    //海運陸地現在都當作給浮點數來做 view 上的卡控
                    if( btn_quotation_type.getText().toString().equals("") || edit_quantity.getText().toString().equals("") ){
                        tm.ShowToast(getString(R.string.fill_field));
                    }
                    else
                    {
                        // CY specs have no dimensions or weight, so zeros are passed. RenewSpec
                        // replaces them with JSON null for CY.
                        Double dWeight = 0.0 ;
                        Double dLength = 0.0 ;
                        Double dWidth = 0.0 ;
                        Double dHeight = 0.0 ;
                        int numPack;
                        try{
                            numPack = Integer.parseInt( edit_quantity.getText().toString().trim() );
                        }catch(Exception e){
                            tm.ShowToast(getString(R.string.pack_must_be_integer_number));
                            return;
                        }
                        //pack should greater than 0
                        if( numPack <= 0 ) {
                            tm.ShowToast(getString(R.string.must_more_than_zero));
                        }else{
                            //set quotation type
                            String strQuotationType = null ;
                            // Maps the label back to the server code. Note that "45'HQ" is sent as
                            // "45" while "40'HQ" is sent as "40HQ".
                            if( btn_quotation_type.getText().toString().equals("20'GP") ){
                                strQuotationType = "20";
                            }else if( btn_quotation_type.getText().toString().equals("40'GP") ){
                                strQuotationType = "40";
                            }else if( btn_quotation_type.getText().toString().equals("40'HQ") ){
                                strQuotationType = "40HQ";
                            }else if( btn_quotation_type.getText().toString().equals("45'HQ") ){
                                strQuotationType = "45";
                            }

                            //Hide keyBoard
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            RenewSpec(Serial, dLength, dWidth, dHeight, dWeight, numPack, strQuotationType, position, dialog, progress);
                        }
                    }
                }
            }
        });

        btn_cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyBoard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private ArrayList<HashMap<String, String>> SearchOtherExpense(){
        // The local catalogue query depends on DeliveryMethod and ConsignType, so this method must
        // run after both are parsed. A null cursor yields an empty list.
        ArrayList<HashMap<String, String>> aryOtherExpense = new ArrayList<HashMap<String, String>>();
        String sql = "" ;
        if( DeliveryMethod == 2 ){
            // Air lists every fee tied to delivery method 2. Ocean lists fees for the current
            // ConsignType plus those with an empty cargo type, which apply to all ocean orders.
            sql = "SELECT * FROM tOtherExpense WHERE fDeliveryMethod=2 ;";
        }else if( DeliveryMethod == 1 ){
            //跳脫單引號, 避免 SQL injection
            sql = "SELECT * FROM tOtherExpense WHERE fDeliveryMethod=1 AND ( fCargoType='"+ConsignType.replace("'", "''")+"' OR fCargoType='' ) ;";
        }

        Cursor cursor = dbManager.QueryBySQL(sql);
        if( cursor != null ){
            // Moving to the first row and then to the next row each time visits every row exactly
            // once, because the loop is bounded by getCount. The cursor is closed after the loop.
            cursor.moveToFirst();
            for( int i = 0 ; i < cursor.getCount(); i ++){
                HashMap<String, String> mapOtherExpense = new HashMap<String, String>();
                mapOtherExpense.put("ExpenseId", cursor.getString(cursor.getColumnIndex("fExpenseId")));
                // Only the exact locale string "zh_CN" uses the fNameCN column. Every other
                // locale, including other Chinese variants, uses fName.
                if( Locale.getDefault().toString().equals("zh_CN") )
                    mapOtherExpense.put("Name", cursor.getString(cursor.getColumnIndex("fNameCN")));
                else
                    mapOtherExpense.put("Name", cursor.getString(cursor.getColumnIndex("fName")));

                aryOtherExpense.add(mapOtherExpense);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return aryOtherExpense ;
    }

    private boolean CheckVendorStatus(){
        // Vendor actions require the booking state to be -1 and at least one spec to exist. For
        // example, state 1 shows the cannot_edit_02 toast, and state -1 with no specs shows
        // cannot_edit_03. Only the remaining case returns true.
        boolean ReturnValue = false ;
        if( orderStatusChange != -1 )
            tm.ShowToast( getString(R.string.cannot_edit_02) );
        else if( arySpecs == null || arySpecs.size() == 0 )
            tm.ShowToast( getString(R.string.cannot_edit_03) );
        else
            ReturnValue = true ;

        return ReturnValue;
    }

    private void SetEvent(){

        rly_currency.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The currency picker opens only for non-buyer roles while Status is below 2 and
                // the vendor check passes. The list shows display labels, but the code is what
                // gets sent.
                if( Status < 2 && !userRole.equals("進出口公司") && CheckVendorStatus() ){
                    final Dialog dialog = new Dialog(CargoDetailActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_other_expense);
                    ((TextView)dialog.findViewById(R.id.txt_title)).setText( getString(R.string.quote_update_select_currency) );
                    ListView list_other_expense_currency = (ListView) dialog.findViewById(R.id.list);

                    SimpleAdapter adapter = new SimpleAdapter(CargoDetailActivity.this, ary_currency, R.layout.item_other_expense,
                            new String[] {"currency_chinese"}, new int[] {R.id.txt_other_expense});
                    list_other_expense_currency.setAdapter(adapter);
                    list_other_expense_currency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Sends the code of the tapped row, so the list order must match
                            // ary_currency exactly, which holds because the adapter was built from
                            // that list.
                            RenewCurrency(ary_currency.get(position).get("currency_english"));
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        img_add_freight.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding a spec needs the booking state to be 1, the same gate as the row edit and
                // delete icons.
                if( orderStatusChange != 1 ){
                    tm.ShowToast( getString(R.string.cannot_edit_01) );
                }else {

                    // Serial -1 and position -1 open the dialog in add mode. For a delivery type
                    // that matches none of these branches, nothing opens.
                    if( DeliveryMethod == 2 )
                        CreateCargoAirDialog(-1, -1);
                    else if( DeliveryMethod == 1 && ConsignType.equals("CY") )
                        CreateCargoOceanCYDialog(-1, -1);
                    else if( DeliveryMethod == 1 && ConsignType.equals("CFS") )
                        CreateCargoOceanCFSDialog(-1, -1);
                }
            }
        });

        rly_costs_name.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fee-name picker only fills the label. Nothing is sent until the add button
                // is pressed.
                if( CheckVendorStatus() ){
                    final Dialog dialog = new Dialog(CargoDetailActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_other_expense);
                    ((TextView)dialog.findViewById(R.id.txt_title)).setText( R.string.quote_upload_select_other_cost );
                    ListView list_other_expense = (ListView) dialog.findViewById(R.id.list);

                    SimpleAdapter adapter = new SimpleAdapter(CargoDetailActivity.this, ary_other_expense_name, R.layout.item_other_expense,
                            new String[] {"Name"}, new int[] {R.id.txt_other_expense});
                    list_other_expense.setAdapter(adapter);
                    list_other_expense.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The chosen display name is later matched back to its ExpenseId by
                            // text comparison in the add handler.
                            txt_costs_name.setText( ary_other_expense_name.get(position).get("Name") );
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        rly_costs_currency.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( CheckVendorStatus() ){
                    final Dialog dialog = new Dialog(CargoDetailActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_other_expense);
                    ((TextView)dialog.findViewById(R.id.txt_title)).setText(R.string.quote_upload_select_other_cost_currency);
                    ListView list_other_expense_currency = (ListView) dialog.findViewById(R.id.list);

                    SimpleAdapter adapter = new SimpleAdapter(CargoDetailActivity.this, ary_currency, R.layout.item_other_expense,
                            new String[] {"currency_chinese"}, new int[] {R.id.txt_other_expense});
                    list_other_expense_currency.setAdapter(adapter);
                    list_other_expense_currency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The display label is shown here. The add handler later looks up its
                            // code in ary_currency by comparing the same label.
                            txt_costs_currency.setText(ary_currency.get(position).get("currency_chinese"));
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        img_add_other_costs.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( CheckVendorStatus() ){

                    //check 欄位是否填寫完整
                    if( txt_costs_name.getText().toString().trim().equals("") || edit_costs_price.getText().toString().trim().equals("")
                            || txt_costs_currency.getText().toString().trim().equals("") ) {
                        // The name, price and currency must all be filled before any lookup or
                        // parsing.
                        tm.ShowToast( getString(R.string.quote_upload_enter_left_field) );
                    }
                    else{
                        //check 是否曾經新增過
                        int i ;
                        // A fee name that is already in aryFees is refused, so each named fee
                        // appears at most once per order.
                        for (i = 0; i < aryFees.size(); i++) {
                            if ( aryFees.get(i).get("Name").equals(txt_costs_name.getText().toString().trim()) ) {
                                tm.ShowToast( getString(R.string.quote_upload_not_add_other_cost) );
                                return;
                            }
                        }

                        HashMap<String, String> mapOtherExpense = new HashMap<String, String>() ;
                        // Finds the catalogue entry with the same display name to take its
                        // ExpenseId. The first match wins.
                        for( i = 0 ; i < ary_other_expense_name.size() ; i ++){
                            if( txt_costs_name.getText().toString().equals( ary_other_expense_name.get(i).get("Name") ) ){
                                mapOtherExpense.put("Name", ary_other_expense_name.get(i).get("Name"));
                                mapOtherExpense.put("ExpenseId", ary_other_expense_name.get(i).get("ExpenseId"));
                                break;
                            }
                        }
                        // Converts the chosen display label into the currency code the server
                        // expects.
                        for( i = 0 ; i < ary_currency.size() ; i ++ ){
                            if( txt_costs_currency.getText().toString().equals(ary_currency.get(i).get("currency_chinese")) ){
                                mapOtherExpense.put("Currency", ary_currency.get(i).get("currency_english"));
                                break ;
                            }
                        }
                        // The price is normalized through Double. For example, "12" is stored as
                        // "12.0", the same form as fees parsed from the server.
                        Double costs_price = Double.parseDouble(edit_costs_price.getText().toString());
                        mapOtherExpense.put("Amount", "" + costs_price);
                        RenewFee(mapOtherExpense);
                    }
                }
            }
        });

        rly_buyer_book.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Booking needs a real total and at least one spec. Amount "-1.0" or an empty list
                // only shows the reminder toast.
                if( mapPrice.get("Amount").equals("-1.0") || arySpecs == null || arySpecs.size() == 0 ) {
                    tm.ShowToast( getString(R.string.add_one_detail) );
                }else{
                    BookOrder( true ) ;
                }
            }
        });

        rly_buyer_revoke.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Revoke sends action false with the current price fields. No local precondition
                // is checked before the request.
                BookOrder( false );
            }
        });

        rly_vendor_confirm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The vendor's confirm sends the same book action as the buyer, so the server
                // decides what it means for this role.
                BookOrder( true );
            }
        });

        //防範使用者輸入第一個字就輸入.
        edit_costs_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same lone-"." rewrite as the dialogs, so that the Double.parseDouble in the
                // add handler does not get "." by itself.
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_costs_price.setText("0" + ".");
                    edit_costs_price.setSelection(edit_costs_price.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void InitView(){
        // Every view field used by the loaders and listeners is resolved here. All of them must
        // exist in the activity layout, because later code dereferences them without null checks.
        txt_total_freight = (TextView) findViewById(R.id.txt_total_freight);
        rly_currency = (RelativeLayout) findViewById(R.id.rly_currency);
        txt_currency = (TextView) findViewById(R.id.txt_currency);
        img_currency_arrow = (ImageView) findViewById(R.id.img_currency_arrow);
        img_add_freight = (ImageView) findViewById(R.id.img_add_freight);
        lly_freight = (LinearLayout) findViewById(R.id.lly_freight);
        lly_other_costs_buyer = (LinearLayout) findViewById(R.id.lly_other_costs_buyer);
        rly_other_costs_vendor = (RelativeLayout) findViewById(R.id.rly_other_costs_vendor);
        rly_costs_name = (RelativeLayout) findViewById(R.id.rly_costs_name);
        txt_costs_name = (TextView) findViewById(R.id.txt_costs_name);
        rly_costs_price = (RelativeLayout) findViewById(R.id.rly_costs_price);
        edit_costs_price = (EditText) findViewById(R.id.edit_costs_price);
        rly_costs_currency = (RelativeLayout) findViewById(R.id.rly_costs_currency);
        txt_costs_currency = (TextView) findViewById(R.id.txt_costs_currency);
        img_add_other_costs = (ImageView) findViewById(R.id.img_add_other_costs);
        lly_other_costs_vendor = (LinearLayout) findViewById(R.id.lly_other_costs_vendor);
        rly_buyer_book = (RelativeLayout) findViewById(R.id.rly_buyer_book);
        rly_buyer_revoke = (RelativeLayout) findViewById(R.id.rly_buyer_revoke);
        rly_vendor_confirm = (RelativeLayout) findViewById(R.id.rly_vendor_confirm);
        rly_vendor_waiting_for_confirm = (RelativeLayout) findViewById(R.id.rly_vendor_waiting_for_confirm);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);

        txt_freight45 = (TextView) findViewById(R.id.txt_freight45);
        txt_freight100 = (TextView) findViewById(R.id.txt_freight100);
        txt_freight300 = (TextView) findViewById(R.id.txt_freight300);
        txt_freight500 = (TextView) findViewById(R.id.txt_freight500);
        txt_freight1000 = (TextView) findViewById(R.id.txt_freight1000);
        txt_freight_currency = (TextView) findViewById(R.id.txt_freight_currency);
        txt_cy20 = (TextView) findViewById(R.id.txt_cy20);
        txt_cy40 = (TextView) findViewById(R.id.txt_cy40);
        txt_cy40hq = (TextView) findViewById(R.id.txt_cy40hq);
        txt_cy45 = (TextView) findViewById(R.id.txt_cy45);
        txt_cfs = (TextView) findViewById(R.id.txt_cfs);
        lly_freight_air = (LinearLayout) findViewById(R.id.lly_freight_air);
        lly_freight_ocean_cy = (LinearLayout) findViewById(R.id.lly_freight_ocean_cy);
        lly_freight_ocean_cfs = (LinearLayout) findViewById(R.id.lly_freight_ocean_cfs);
    }

    @Override
    public void onBackPressed() {
        // Returns the latest Amount and Currency as RESULT_OK and finishes. The same result is
        // returned from the toolbar up button.
        bundle.putString("Amount" , mapPrice.get("Amount"));
        bundle.putString("Currency" , mapPrice.get("Currency"));
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
