/*
 * Runs a settings screen that shows the chosen language, when local reference data was last
 * refreshed, and the app version, and lets the user change language, refresh that data or check
 * for a newer build. On creation it asks the server for the user's push settings. Every server
 * reply comes back through getResult, which picks a branch by the updateData tag that the issuing
 * query method set just before starting its worker. A refresh is a chain: each reply stores its
 * array and then starts the next query on the UI thread, and the final reply writes every array
 * into local tables and records a timestamp and row count in "dataPref". Language choices go
 * through PostSetting, which posts the settings on a background thread and, once the server
 * answers "OK", applies the new locale and restarts the activity.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.DBManager;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.VersionData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncCallBack so that each BackgroundWorker_Get started here reports its parsed
 * result back through getResult.
 */
public class SystemSettingActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack {
    /**
     * Keys in the "dataPref" preferences holding the epoch millis of the last finished refresh and
     * the number of rows inserted into the port and airport tables.
     */
    public static final String PREF_TIMESTAMP = "timestamp";
    public static final String PREF_COUNT = "count";
    private RelativeLayout rly_language,rly_version;
    private TextView txt_language,txt_update_time,txt_data_total,txt_version;
    private Button btn_update;
    /**
     * Results of the refresh chain, held until the last reply arrives and all of them are written
     * at once; each one stays null until its own query has answered.
     */
    private JsonArray jsonCity,jsonOceanShippingLoc,jsonAirLoc,jsonOceanCarrier,jsonAirCarrier,jsonOtherExpense;
    /**
     * Tag for the request in flight; getResult matches it against fixed strings, and each query
     * overwrites it, so replies are only routed correctly while one request runs at a time.
     */
    private String updateData;
    private DBManager dbManager;
    private DBOpen dbOpen;
    /**
     * Sum of the rows the two location-table inserts reported during the most recent refresh.
     */
    private int count;
    /**
     * Set when the server holds no settings yet (AllowTransport is null); cleared after
     * PostSetting gets "OK".
     */
    private boolean isFirstTimeSetting;
    /**
     * True for Traditional Chinese; it decides whether PostSetting sends "zh-TW" or "zh-CN" and
     * which Chinese locale gets applied.
     */
    private boolean isChineseTW;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * True while a request runs; the update button ignores taps while it is set.
     */
    private boolean isLoading;
    private ToastManagement tm;
    /**
     * Set only by the two Chinese options in the language sheet; after a successful save
     * PostSetting applies the locale only when this is set, then clears it.
     */
    private boolean isChangeLanguage;
    private Locale myLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);

        tm = new ToastManagement(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        //Order ->(r,g,b) = (62,58,57)
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // InitView must run before SetEvent and QueryPushSetting, since both use the view fields
        // it fills.
        InitView();
        SetEvent();

        dbManager = new DBManager(this);
        dbOpen = new DBOpen(this);

        // Starts the first server request; its reply either shows the stored language or saves
        // default settings.
        QueryPushSetting();

        count = 0;
        SharedPreferences pref = getSharedPreferences("dataPref", 0);
        // A default of -1 means no refresh has ever finished, because a finished refresh stores
        // real epoch millis.
        if (pref.getLong(PREF_TIMESTAMP, -1) == -1){
            txt_update_time.setText(getString(R.string.preference_no_data));
            txt_data_total.setText("0");
        }else{
            // The pattern uses the device's default time zone, so the same stored millis can
            // display differently on another device.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date loadDate = new Date(pref.getLong(PREF_TIMESTAMP, 0));
            txt_update_time.setText(getString(R.string.data_total)+sdf.format(loadDate));
            txt_data_total.setText(getString(R.string.last_update)+String.valueOf(pref.getInt(PREF_COUNT, 0)));

        }

        /** GA **/
        Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        // Reports one screen-view hit per activity creation under a fixed screen name.
        t.setScreenName("系統設定");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session is opened here and closed by the matching call in onPause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the Up arrow is handled, by closing the screen; returning false for other items
        // leaves them to default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }


    /*************************** WEB ACTION *************************************/
    private void QueryPushSetting(){
        try {
            // Shows the spinner and sets isLoading. The reply clears both in getResult, or, on the
            // first-time path, in PostSetting's finally block.
            isLoading = true;
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);

            HashMap<String, String> requestData=new HashMap<String, String>();
            // Every query sends the same three keys and only varies ClassName and Filter;
            // BackgroundWorker_Get reads the map.
            requestData.put("ClassName", "User_Profile/Func.GetPushSetting");
            requestData.put("Filter", "()");
            requestData.put("Destination", "");
            // The tag is set before execute so that the reply is routed to the push-setting
            // branch.
            updateData = "QueryPushSetting";
            new BackgroundWorker_Get(this).execute(requestData);
        }catch (Exception e){
        }
    }

    /**
     * First step of the refresh chain. Only this step shows the spinner, and the later steps leave
     * it visible until the chain ends. isLoading is already set by the update button.
     */
    private void QueryCityData(){
        try {
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);

            HashMap<String, String> requestData=new HashMap<String, String>();
            requestData.put("ClassName", "Freight/Func.GetDistricts");
            requestData.put("Filter", "()");
            requestData.put("Destination", "");
            updateData = "QueryCityData";
            new BackgroundWorker_Get(this).execute(requestData);
        }catch (Exception e){
        }
    }

    /**
     * Second step, started from getResult once the districts have arrived.
     */
    private void QueryOceanShippingLocData(){
        try {
            HashMap<String, String> requestData=new HashMap<String, String>();
            requestData.put("ClassName", "Freight/Func.GetPorts");
            requestData.put("Filter", "()");
            requestData.put("Destination", "");
            updateData = "QueryOceanShippingLocData";
            new BackgroundWorker_Get(this).execute(requestData);
        }catch (Exception e){
        }
    }

    /**
     * Third step, started after the ports reply.
     */
    private void QueryAirportsData(){
        try {
            HashMap<String, String> requestData=new HashMap<String, String>();
            requestData.put("ClassName", "Freight/Func.GetAirports");
            requestData.put("Filter", "()");
            requestData.put("Destination", "");
            updateData = "QueryAirportsData";
            new BackgroundWorker_Get(this).execute(requestData);
        }catch (Exception e){
        }
    }

    /**
     * Fourth step, started after the airports reply; Filter value 2 is what separates this call
     * from QueryOceanCarrier, which uses the same ClassName.
     */
    private void QueryAirCarrier(){
        try {
            HashMap<String, String> requestData=new HashMap<String, String>();
            requestData.put("ClassName", "Freight/Func.Quotation_GetCarrier");
            requestData.put("Filter", "(DeliveryMethod=2)");
            requestData.put("Destination", "");
            updateData = "QueryAirCarrier";
            new BackgroundWorker_Get(this).execute(requestData);
        }catch (Exception e){
        }
    }

    /**
     * Last step of the chain, started after the expense list arrives, even though the method is
     * declared before QueryOtherExpense.
     */
    private void QueryOceanCarrier(){
        try {
            HashMap<String, String> requestData=new HashMap<String, String>();
            requestData.put("ClassName", "Freight/Func.Quotation_GetCarrier");
            requestData.put("Filter", "(DeliveryMethod=1)");
            requestData.put("Destination", "");
            updateData = "QueryOceanCarrier";
            new BackgroundWorker_Get(this).execute(requestData);
        }catch (Exception e){
        }
    }

    private void QueryOtherExpense(){
        try {
            HashMap<String, String> requestData=new HashMap<String, String>();
            requestData.put("ClassName", "Freight/Func.Quotation_GetExpenseList");
            // The filter string also asks the server to order the expense list by DisplayOrder, so
            // rows arrive in display order.
            requestData.put("Filter", "()?$orderby=DisplayOrder");
            requestData.put("Destination", "");
            // The tag is "OtherExpense", not the method name, and getResult checks for exactly
            // this string.
            updateData = "OtherExpense";
            new BackgroundWorker_Get(this).execute(requestData);
        }catch (Exception e){
        }
    }

    @Override
    public void getResult(final JsonArray result) {
        // A non-null reply is handled on a new thread, so the table writes stay off the UI thread.
        // Every view change and every follow-up query is posted back through runOnUiThread.
        if (result!=null){
            Thread thread = new Thread() {
                @Override
                public void run() {
                    if (updateData.equals("QueryPushSetting")){
                        // A null AllowTransport is read as no saved settings. The language then
                        // comes from the device locale: only an exact "zh_CN" gives Simplified,
                        // and any other locale, for example "en_US", sets isChineseTW and saves
                        // "zh-TW". PostSetting then stores these defaults.
                        if (result.get(0).getAsJsonObject().get("AllowTransport").isJsonNull()){
                            isFirstTimeSetting = true;
                            if(Locale.getDefault().toString().equals("zh_CN")) {
                                isChineseTW = false;
                            }else{
                                isChineseTW = true;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PostSetting();
                                }
                            });
                        }else{
                            // Maps the stored code to the label: "zh-CN" gives Simplified, "zh-TW"
                            // gives Traditional, and any other value shows English. Only this path
                            // clears the spinner itself.
                            final String PreferredLang = result.get(0).getAsJsonObject().get("PreferredLang").getAsString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (PreferredLang.equals("zh-CN")) {
                                        isChineseTW = false;
                                        txt_language.setText("简体中文");
                                    }else if(PreferredLang.equals("zh-TW")){
                                        isChineseTW = true;
                                        txt_language.setText("繁體中文");
                                    }else{
                                        isChineseTW = false;
                                        txt_language.setText("English");
                                    }
                                    isLoading = false;
                                    progress_wheel.setVisibility(View.GONE);
                                    img_circle_bg.setVisibility(View.GONE);
                                }
                            });
                        }
                    }else if (updateData.equals("QueryCityData")){
                        // Each middle step stores its array and then starts the next query. The
                        // full order is districts, ports, airports, air carriers, expenses, ocean
                        // carriers.
                        jsonCity = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QueryOceanShippingLocData();
                            }
                        });
                    }else if (updateData.equals("QueryOceanShippingLocData")){
                        jsonOceanShippingLoc = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QueryAirportsData();
                            }
                        });
                    }else if (updateData.equals("QueryAirportsData")){
                        jsonAirLoc = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QueryAirCarrier();
                            }
                        });
                    }else if (updateData.equals("QueryAirCarrier")){
                        jsonAirCarrier = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QueryOtherExpense();
                            }
                        });
                    }else if (updateData.equals("OtherExpense")){
                        jsonOtherExpense = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QueryOceanCarrier();
                            }
                        });
                    }else if (updateData.equals("QueryOceanCarrier")){
                        // Final step. Each table is emptied before it is refilled. count adds only
                        // the values InsertData returns for the port and airport tables; for
                        // example, 120 ports and 80 airports store 200.
                        jsonOceanCarrier = result;
                        dbManager.Delete("tOceanShippingLoc");
                        count = dbManager.InsertData("tOceanShippingLoc", jsonOceanShippingLoc);
                        dbManager.Delete("tAirportsLoc");
                        count += dbManager.InsertData("tAirportsLoc", jsonAirLoc);
                        final SharedPreferences pref = getSharedPreferences("dataPref", 0);
                        // The timestamp and count are committed synchronously, as two separate
                        // commits, before the DBOpen tables are written.
                        pref.edit().putLong(PREF_TIMESTAMP, System.currentTimeMillis()).commit();
                        pref.edit().putInt(PREF_COUNT, count).commit();

                        // City, carrier and expense data go through DBOpen, while the two location
                        // tables above go through DBManager.
                        dbOpen.DeleteCityData();
                        dbOpen.AddCityData(jsonCity);
                        dbOpen.DeleteAirCarrier();
                        dbOpen.DeleteOceanCarrier();
                        dbOpen.AddAirCarrier(jsonAirCarrier);
                        dbOpen.AddOceanCarrier(jsonOceanCarrier);
                        dbOpen.DeleteOtherExpense();
                        dbOpen.AddOtherExpense(jsonOtherExpense);
                        // The labels are rebuilt from the preferences just committed, so the
                        // screen shows exactly what was saved.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                progress_wheel.setVisibility(View.GONE);
                                img_circle_bg.setVisibility(View.GONE);
                                tm.ShowToast(getString(R.string.preference_update_success));
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Date loadDate = new Date(pref.getLong(PREF_TIMESTAMP, 0));
                                txt_update_time.setText(getString(R.string.data_total)+sdf.format(loadDate));
                                txt_data_total.setText(getString(R.string.last_update)+String.valueOf(pref.getInt(PREF_COUNT, 0)));
                            }
                        });
                    }
                }
            };
            thread.start();
        }else{//抓不到資料(null)就回復可點選狀態...
            isLoading = false;
            progress_wheel.setVisibility(View.GONE);
            img_circle_bg.setVisibility(View.GONE);
            tm.ShowToast(getString(R.string.preference_update_failed));
        }
    }

    /**
     * Marks the screen busy, then builds a body with all four Allow flags set to true and the
     * language taken from isChineseTW. The label changes at once, before the server confirms the
     * save.
     */
    private void PostSetting() {
        isLoading = true;
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AllowDeclare",true);
            jsonObject.put("AllowTransport",true);
            jsonObject.put("AllowQuotation",true);
            jsonObject.put("AllowSystem",true);
            if (isChineseTW) {
                jsonObject.put("PreferredLang","zh-TW");
                txt_language.setText("繁體中文");
            }else{
                jsonObject.put("PreferredLang","zh-CN");
                txt_language.setText("简体中文");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is captured as a final string so the worker thread can read it.
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ServerUtilities serverUtilities = new ServerUtilities(SystemSettingActivity.this, "string");
                    String result = serverUtilities.Post("https://www.shipping-portal.example/api/odata/User_Profile/Func.UpdatePushSetting", strPostJson).toString();
                    // Only "ERROR" and "OK" are recognised. Any other reply shows nothing and only
                    // the finally block runs.
                    if(result.equals("ERROR")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.preference_unable_save_settings));
                            }
                        });
                    }else if(result.equals("OK")){
                        if(isFirstTimeSetting){
                            // This only ever turns a true value into false, so after a successful
                            // save the flag is always false.
                            isFirstTimeSetting = !isFirstTimeSetting;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A locale is applied only when the save came from the language
                                // sheet; the first-time default save keeps the current locale.
                                // changeLang then restarts the activity.
                                if (isChangeLanguage && isChineseTW){
                                    isChangeLanguage = false;
                                    changeLang("zh","TW");
                                }else if (isChangeLanguage && !isChineseTW){
                                    isChangeLanguage = false;
                                    changeLang("zh","CN");
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // A network IOException shows the same toast as an "ERROR" reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.preference_unable_save_settings));
                        }
                    });
                    e.printStackTrace();
                }finally {
                    // Runs after every outcome, so the spinner and isLoading are always cleared
                    // once the post ends.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /************************** LOCAL FUNCTION **************************/
    public void changeLang(String lang,String country) {
        myLocale = new Locale(lang,country);
        saveLocale(lang,country);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        updateTexts();
    }

    public void saveLocale(String lang,String country) {
        // Saves the pair under "language" and "country" in "currentCountryPreferences" so the
        // choice can be read back later.
        SharedPreferences currentCountryPreferences = getSharedPreferences("currentCountryPreferences", 0);
        currentCountryPreferences.edit().putString("language", lang).commit();
        currentCountryPreferences.edit().putString("country", country).commit();
    }

    private void updateTexts() {
        // Sets the static flag on BodyActivity, then relaunches this activity with its own intent
        // so its layout is inflated under the new configuration.
        BodyActivity.isNeedRestartPage = true;
        finish();
        startActivity(getIntent());
    }

    private void SetEvent() {
        rly_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The theme is set before the sheet is built so the sheet picks up its style.
                setTheme(R.style.ActionSheetStyleiOS7);
                final String[] listDayStr = {"繁體中文", "简体中文", "English"};
                ActionSheet.createBuilder(SystemSettingActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("Cancel")
                        .setOtherButtonTitles(listDayStr)
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Indexes follow the titles array: 0 is Traditional, 1 is
                                // Simplified, 2 is English.
                                if (index == 0) {
                                    isChangeLanguage = true;
                                    isChineseTW =true;
                                    PostSetting();
                                } else if (index == 1) {
                                    isChangeLanguage = true;
                                    isChineseTW =false;
                                    PostSetting();
                                } else if (index == 2) {
                                    changeLang("en","US");
                                }
                            }
                        }).show();
            }
        });

        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard stops a second chain from starting while one runs, which would
                // overwrite updateData and the held arrays midway.
                if (!isLoading){
                    isLoading = true;
                    QueryCityData();
                }
            }
        });

        rly_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Compares the installed versionCode with VersionData.VersionNum, which
                    // Integer.valueOf parses, so it must be a decimal integer string. For example,
                    // installed 12 against "13" shows the dialog, while "12" shows the
                    // latest-version toast.
                    int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                    int lastVersionCode = Integer.valueOf(VersionData.VersionNum);

                    if( currentVersionCode < lastVersionCode ){
                        final Dialog dialog = new Dialog(SystemSettingActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // Reuses the logout-confirmation layout, replacing its title and body
                        // text.
                        dialog.setContentView(R.layout.dialog_logout_check);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        ((TextView)dialog.findViewById(R.id.txt_title)).setText(getString(R.string.update_version));
                        ((TextView)dialog.findViewById(R.id.txt_content)).setText(getString(R.string.update_version_desc));

                        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // OK shows a toast, starts the download through PublicTools and
                                // closes the dialog; Cancel only closes it.
                                tm.ShowToast(getString(R.string.download_update));
                                PublicTools.DownloadAPKFromServer(SystemSettingActivity.this);
                                dialog.dismiss();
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
                        tm.ShowToast(getString(R.string.is_last_version));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds the view fields and shows the installed versionName in the label. The version check
     * uses the numeric versionCode instead.
     */
    private void InitView() {
        rly_language = (RelativeLayout) findViewById(R.id.rly_language);
        btn_update = (Button) findViewById(R.id.btn_update);
        txt_data_total = (TextView) findViewById(R.id.txt_data_total);
        txt_update_time = (TextView) findViewById(R.id.txt_update_time);
        txt_language = (TextView) findViewById(R.id.txt_language);
        rly_version = (RelativeLayout) findViewById(R.id.rly_version);
        txt_version = (TextView) findViewById(R.id.txt_version);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        //抓取目前app的版本
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            txt_version.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
