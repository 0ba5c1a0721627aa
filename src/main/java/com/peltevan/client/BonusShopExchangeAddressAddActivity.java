/*
 * Lets the user build a shipping address from three linked pickers (province, then city, then
 * area) plus a typed street, and saves the joined text through DBOpen when the toolbar save button
 * is tapped. On creation it checks whether the local city and area table is empty. If it is, it
 * downloads the district list on a worker thread and stores it, with a spinner shown until the
 * download ends. The isLoading flag is shared between that download and the three picker click
 * handlers, which refuse to open a dialog while it is true. Each picker fills a grid dialog from a
 * DBOpen query filtered by the text the previous level currently shows.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class BonusShopExchangeAddressAddActivity extends AppCompatActivity {
    private RelativeLayout rly_province;
    private RelativeLayout rly_city;
    private RelativeLayout rly_area;
    private TextView txt_province;
    private TextView txt_city;
    private TextView txt_area;
    private EditText edit_street;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private ToastManagement tm;
    private DBOpen dbOpen;
    /**
     * True from the moment the district download starts until its finally block has run on the UI
     * thread. Written only on the UI thread, so the click handlers read it without locking.
     */
    private boolean isLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bonus_shop_exchange_address_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Button toolbar_save = (Button) toolbar.findViewById(R.id.toolbar_save);

        // The listener reads tm, dbOpen and the text views only when clicked, so it may be
        // registered before those fields are assigned further down in onCreate.
        toolbar_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String txt_sel_province = txt_province.getText().toString();
                String txt_sel_city = txt_city.getText().toString();
                String txt_sel_area = txt_area.getText().toString();
                String txt_sel_street = edit_street.getText().toString();

                // All four parts must be non-empty, compared exactly with "". A street made only
                // of spaces passes this check.
                if (!txt_sel_province.equals("") && !txt_sel_city.equals("") && !txt_sel_area.equals("") && !txt_sel_street.equals("")) {
                    // Parts are joined with no separator. For example, "A" + "B" + "C" + "12 Main
                    // Rd" becomes "AB C12 Main Rd" without the space, that is "ABC12 Main Rd".
                    String txt_address = txt_sel_province + txt_sel_city + txt_sel_area + txt_sel_street;

                    dbOpen.AddShippingAddress(txt_address);
                    tm.ShowToast(getString(R.string.preference_settings_saved));

                    // The soft keyboard may still be up from the street field, so it is hidden
                    // with the clicked view's window token before the activity closes.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    finish();
                } else {
                    tm.ShowToast(getString(R.string.contact_us_fill_in_all_fields));
                }
            }
        });

        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // These must be created before InitView, SetEvent and CheckCityData, since CheckCityData
        // queries dbOpen at once and may show toasts.
        tm = new ToastManagement(this);
        dbOpen = new DBOpen(this);
        isLoading = false;

        // InitView must come first because SetEvent attaches listeners to the found views and
        // CheckCityData may make the spinner views visible.
        InitView();
        SetEvent();
        CheckCityData();

        // Sends one screen-view hit per creation to the app's analytics tracker, under a fixed
        // screen name.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("新增收貨地址");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // StatService.onResume is paired with StatService.onPause below, so the statistics library
        // can time each visit to this screen.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Only the toolbar home (up) arrow is handled, and it closes the screen. Any other item
        // returns false, so default menu handling proceeds.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
        }

        return ret;
    }

    /**
     * Starts the download only when the local table has no rows. After one successful fetch, later
     * visits reuse the stored data. A failed fetch stores nothing, so the next visit tries again.
     */
    private void CheckCityData() {
        Cursor cursor = dbOpen.QueryCityAreaInfo();
        int count = cursor.getCount();
        // The cursor is used only for its row count and is closed before any download thread
        // starts.
        cursor.close();

        if (count == 0) {
            GetCityAreaInfo();
        }
    }

    private void GetCityAreaInfo() {
        String txt_url = "https://shop-api.example/api/odata/RedeemGifts/Func.GetAllDistrict()";

        Log.i("YOzURL", txt_url);

        // Set on the UI thread before the thread starts, so a picker tapped right away already
        // sees the lock.
        isLoading = true;
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        final String url = txt_url;
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL aURL = new URL(url);
                    conn = (HttpURLConnection) aURL.openConnection();
                    conn.setRequestMethod("GET");

                    // Builds an HTTP Basic Authorization header from the stored UserName and
                    // Password preferences, joined by a colon and Base64-encoded. Missing
                    // preferences default to empty strings.
                    SharedPreferences pref = com.peltevan.client.system.Application.getPreferences();
                    String credentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String encoding = "Basic " + new String(new Base64().encode((credentials.getBytes())));
                    conn.setRequestProperty("Authorization", encoding);

                    if (conn.getResponseCode() == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonElement = jsonParser.parse(reader);
                        reader.close();
                        // The response must be a JSON object whose "value" member is an array. If
                        // "value" is absent, get returns null and the chained call throws a
                        // NullPointerException, which is caught below as a RuntimeException.
                        JsonArray jsonAryResult = jsonElement.getAsJsonObject().get("value").getAsJsonArray();

                        ArrayList<HashMap<String, String>> aryCityArea = new ArrayList<>();

                        // Every entry must carry all six fields as strings. A missing field throws
                        // during the loop. Because AddCityArea runs only after the loop finishes,
                        // a bad entry means none of the downloaded rows are stored.
                        for (int i = 0; i < jsonAryResult.size(); i++) {
                            HashMap<String, String> mapCityArea = new HashMap<>();

                            mapCityArea.put("District", jsonAryResult.get(i).getAsJsonObject().get("District").getAsString());
                            mapCityArea.put("City", jsonAryResult.get(i).getAsJsonObject().get("City").getAsString());
                            mapCityArea.put("Province", jsonAryResult.get(i).getAsJsonObject().get("Province").getAsString());
                            mapCityArea.put("District_CN", jsonAryResult.get(i).getAsJsonObject().get("District_CN").getAsString());
                            mapCityArea.put("City_CN", jsonAryResult.get(i).getAsJsonObject().get("City_CN").getAsString());
                            mapCityArea.put("Province_CN", jsonAryResult.get(i).getAsJsonObject().get("Province_CN").getAsString());

                            aryCityArea.add(mapCityArea);
                        }

                        // Runs on the worker thread, not the UI thread. The whole list goes in one
                        // call once every entry has been parsed.
                        dbOpen.AddCityArea(aryCityArea);
                    } else {
                        // A non-200 status stores nothing. Toasts must be shown on the UI thread,
                        // so the call is posted with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.download_error));
                            }
                        });
                    }
                } catch (IOException | RuntimeException e) {
                    // Covers network failures and malformed JSON alike. The user sees the same
                    // download error toast in both cases.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.download_error));
                        }
                    });

                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // This runs after success, after a non-200 status and after an IOException or
                    // RuntimeException. In each case the spinner is hidden and isLoading is cleared
                    // on the UI thread, which unlocks the pickers.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                            isLoading = false;
                        }
                    });
                }
            }
        };

        thread.start();
    }

    private void SetEvent() {
        // The province picker lists every province from the local table. It needs no earlier
        // selection, only that no download is running.
        rly_province.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoading) {
                    tm.ShowToast("Loading data, please wait.");
                } else {
                    final Dialog dialog = new Dialog(BonusShopExchangeAddressAddActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_gridview);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    GridView gv_name = (GridView) dialog.findViewById(R.id.gv_name);
                    final ArrayList<HashMap<String, String>> aryProvince = new ArrayList<>();

                    Cursor cursor = dbOpen.QueryProvinceInfo();
                    // With an empty table, the loop below runs zero times and the dialog opens
                    // with an empty grid.
                    cursor.moveToFirst();

                    for (int i = 0; i < cursor.getCount(); i++) {
                        HashMap<String, String> mapProvince = new HashMap<>();

                        // Column 1 is used only when the default locale string is exactly "zh_CN".
                        // Any other locale, including "zh_TW" or plain "zh", reads column 0. The
                        // city and area pickers use the same rule.
                        if (Locale.getDefault().toString().equals("zh_CN")) {
                            mapProvince.put("Province", cursor.getString(1));
                        } else {
                            mapProvince.put("Province", cursor.getString(0));
                        }

                        aryProvince.add(mapProvince);
                        cursor.moveToNext();
                    }
                    cursor.close();

                    SimpleAdapter adapter = new SimpleAdapter(BonusShopExchangeAddressAddActivity.this, aryProvince, R.layout.item_location_city,
                            new String[]{"Province"}, new int[]{R.id.txt_city_name});

                    gv_name.setAdapter(adapter);
                    gv_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A new province clears city and area, so a city from the old province
                            // cannot remain beside the new one.
                            txt_province.setText(aryProvince.get(position).get("Province"));
                            txt_city.setText("");
                            txt_area.setText("");

                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // The current window attributes are copied, widened to the full parent width,
                    // and applied after show(), so the grid dialog spans the screen width.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.FILL_PARENT;
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                }
            }
        });

        // The city picker needs a province to be shown first. Otherwise it toasts a "please select
        // province" message built from two string resources.
        rly_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoading) {
                    tm.ShowToast("Loading data, please wait.");
                } else {
                    String txt_sel_province = txt_province.getText().toString();

                    if (txt_sel_province.equals("")) {
                        txt_sel_province = getString(R.string.please_select) + " " + getString(R.string.province);

                        tm.ShowToast(txt_sel_province);
                    } else {
                        final Dialog dialog = new Dialog(BonusShopExchangeAddressAddActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_gridview);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        GridView gv_name = (GridView) dialog.findViewById(R.id.gv_name);
                        final ArrayList<HashMap<String, String>> aryCity = new ArrayList<>();

                        // Filters by the province text exactly as displayed, which is the
                        // locale-dependent column chosen in the province picker.
                        Cursor cursor = dbOpen.QueryCityInfo(txt_sel_province);
                        cursor.moveToFirst();

                        for (int i = 0; i < cursor.getCount(); i++) {
                            HashMap<String, String> mapCity = new HashMap<>();

                            if (Locale.getDefault().toString().equals("zh_CN")) {
                                mapCity.put("City", cursor.getString(1));
                            } else {
                                mapCity.put("City", cursor.getString(0));
                            }

                            aryCity.add(mapCity);
                            cursor.moveToNext();
                        }
                        cursor.close();

                        SimpleAdapter adapter = new SimpleAdapter(BonusShopExchangeAddressAddActivity.this, aryCity, R.layout.item_location_city,
                                new String[]{"City"}, new int[]{R.id.txt_city_name});

                        gv_name.setAdapter(adapter);
                        gv_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                txt_city.setText(aryCity.get(position).get("City"));
                                // A new city clears only the area. The province is kept.
                                txt_area.setText("");

                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                        dialog.show();
                        dialog.getWindow().setAttributes(lp);
                    }
                }
            }
        });

        // The area picker needs a city to be shown first and filters by that displayed city text,
        // in the same way the city picker uses the province.
        rly_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoading) {
                    tm.ShowToast("Loading data, please wait.");
                } else {
                    String txt_sel_city = txt_city.getText().toString();

                    if (txt_sel_city.equals("")) {
                        txt_sel_city = getString(R.string.please_select) + " " + getString(R.string.county_city);

                        tm.ShowToast(txt_sel_city);
                    } else {
                        final Dialog dialog = new Dialog(BonusShopExchangeAddressAddActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_gridview);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        GridView gv_name = (GridView) dialog.findViewById(R.id.gv_name);
                        final ArrayList<HashMap<String, String>> aryArea = new ArrayList<>();

                        Cursor cursor = dbOpen.QueryAreaInfo(txt_sel_city);
                        cursor.moveToFirst();

                        for (int i = 0; i < cursor.getCount(); i++) {
                            HashMap<String, String> mapArea = new HashMap<>();

                            if (Locale.getDefault().toString().equals("zh_CN")) {
                                mapArea.put("Area", cursor.getString(1));
                            } else {
                                mapArea.put("Area", cursor.getString(0));
                            }

                            aryArea.add(mapArea);
                            cursor.moveToNext();
                        }
                        cursor.close();

                        SimpleAdapter adapter = new SimpleAdapter(BonusShopExchangeAddressAddActivity.this, aryArea, R.layout.item_location_city,
                                new String[]{"Area"}, new int[]{R.id.txt_city_name});

                        gv_name.setAdapter(adapter);
                        gv_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The area is the last level, so picking one clears nothing
                                // further.
                                txt_area.setText(aryArea.get(position).get("Area"));

                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                        dialog.show();
                        dialog.getWindow().setAttributes(lp);
                    }
                }
            }
        });
    }

    /**
     * Binds the views the other methods use. It must run after setContentView, or findViewById
     * returns null for these ids.
     */
    private void InitView() {
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        rly_province = (RelativeLayout) findViewById(R.id.rly_province);
        txt_province = (TextView) findViewById(R.id.txt_province);
        rly_city = (RelativeLayout) findViewById(R.id.rly_city);
        txt_city = (TextView) findViewById(R.id.txt_city);
        rly_area = (RelativeLayout) findViewById(R.id.rly_area);
        txt_area = (TextView) findViewById(R.id.txt_area);
        edit_street = (EditText) findViewById(R.id.edit_street);
    }
}
