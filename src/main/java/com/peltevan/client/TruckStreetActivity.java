/*
 * Lets the user pick a street within the City and Region passed in the launching intent, and
 * returns it to the caller. On start it checks the local database through DBOpen: if street data
 * is there, the list is filled at once; if not, every road is downloaded once on a worker thread
 * with Basic auth, stored in the database, and then listed. Every list fill is a database query
 * filtered by City, Region and the search text, so typing narrows the list. Tapping a row sends
 * the street back with RESULT_OK and closes the screen.
 */
package com.peltevan.client;

import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class TruckStreetActivity extends AppCompatActivity {


    //<editor-fold desc="參數">
    private EditText edit_search;
    private ListView list_street;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;

    /**
     * Created once, on the first list fill; later fills only notify it, because it keeps reading
     * the same aryStreet instance.
     */
    private SimpleAdapter adapterStreet;
    /**
     * Rows for the list, each with one key, "Street". The instance is cleared and refilled, never
     * replaced, so the adapter and the click handler index the same rows.
     */
    private ArrayList<HashMap<String, String>> aryStreet;
    private DBOpen dbOpen;

    private TextView txt_no_data;

    /**
     * Read from the intent extras in onCreate and passed unchanged to every street query, so the
     * list only ever holds streets for this one city and region.
     */
    private String City, Region;

    private ToastManagement tm;
    //</editor-fold>

    //<editor-fold desc="初始化">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_street);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("選擇街道");
        setSupportActionBar(toolbar);
        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        tm = new ToastManagement(this);

        dbOpen = new DBOpen(this);

        // The caller must put City and Region into the extras; there is no fallback if they are
        // missing.
        Bundle bundle = getIntent().getExtras();
        City = bundle.getString("City");
        Region = bundle.getString("Region");

        // InitView must run before SetEvent and GetAllStreetName, since both use the view fields
        // it binds; SetStreetData can run straight away and touches txt_no_data and list_street.
        InitView();
        SetEvent();

        GetAllStreetName();

        //<editor-fold desc="Analytic">
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("選擇街道");
        t.send(new HitBuilders.AppViewBuilder().build());
        //</editor-fold>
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
        // Closes the soft keyboard the search field may have opened, so it does not stay on screen
        // after leaving.
        HideKeyboard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen without calling setResult, so the caller gets the default
        // RESULT_CANCELED and no street.
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                return true;

        }
        return false;
    }

    private void HideKeyboard() {
        // getCurrentFocus returns null when no view has focus; then there is no keyboard to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //</editor-fold>

    private void GetAllStreetName() {

        // With local data present, the list is filled right away with an empty filter; otherwise
        // the download path below runs first.
        if (dbOpen.CheckTaiwanStreetData()) {
            SetStreetData("");
        } else {

            final String Url = "https://www.shipping-portal.example/api/odata/Transportation_Request/Func.GetAllRoads()";

            Log.i("YOzURL", Url);

            // The spinner and its backdrop are shown here on the UI thread and hidden again in the
            // worker's finally block, so they disappear on success and on failure alike.
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);
            Toast.makeText(TruckStreetActivity.this, "下載街道資料中，請稍候", Toast.LENGTH_LONG).show();

            Log.i("YOzStartRequest", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

            // Android does not allow network calls on the main thread, so the request, JSON
            // parsing and database insert all run on this thread, and only UI work is posted back.
            Thread thread = new Thread() {
                @Override
                public void run() {

                    HttpURLConnection connection = null;
                    try {

                        URL url = new URL(Url); // 建立一個URL
                        connection = (HttpURLConnection) url.openConnection(); // 建立HTTP連線
                        connection.setRequestMethod("GET"); // 設定取得連線方式為GET

                        SharedPreferences pref = Application.getPreferences();
                        // The header value is "Basic " plus the Base64 of "UserName:Password"
                        // taken from the shared preferences.
                        String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                        String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));

                        connection.setRequestProperty("Authorization", basicAuth);

                        // getResponseCode sends the request and waits for the reply. Only 200 is
                        // parsed; any other code just shows the download-failed toast.
                        int responseCode = connection.getResponseCode();

                        if (responseCode == 200) {

                            Log.i("YOzEndRequest", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

                            JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                            JsonParser parser = new JsonParser();
                            // The whole body is parsed into one tree before the reader is closed;
                            // the root is read as a JSON array of roads.
                            JsonElement rootElement = parser.parse(reader);
                            reader.close();

                            final JsonArray jsonStreet = rootElement.getAsJsonArray();

                            Log.i("YOz塞DB開始", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

                            // The bulk insert stays on the worker thread. SetStreetData is posted
                            // only after it, so the query that follows sees the new rows.
                            dbOpen.AddTaiwanStreetData(jsonStreet);

                            Log.i("YOz塞DB結束", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SetStreetData("");
                                }
                            });

                        } else {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tm.ShowToast("街道資料下載失敗");
                                }
                            });

                        }

                    } catch (final IOException e) {
                        // Any IOException from connecting, sending or reading ends up here and
                        // shows the network-error toast; nothing is stored.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.chat_error_check_network));
                            }
                        });
                        e.printStackTrace();
                    } finally {
                        // The finally block runs on every path. Its hide-spinner task is posted
                        // after any list-fill task, and the UI thread runs them in posting order.
                        if (connection != null) {
                            connection.disconnect();
                        }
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
    }

    /**
     * Rebuilds aryStreet from the database for the current City, Region and search text, then
     * refreshes the list. An empty search string is used for the first fill.
     */
    private void SetStreetData(String search) {

        // The existing list is cleared rather than replaced, so the adapter built in SetAdapter
        // keeps seeing the current rows.
        if (aryStreet == null) {
            aryStreet = new ArrayList<>();
        } else {
            aryStreet.clear();
        }

        Cursor cursor = dbOpen.GetStreetName(City, Region, search);
        // The cursor is moved to the first row and then read getCount() times. With zero rows the
        // loop body never runs, and the empty list shows the no-data label.
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {

            HashMap<String, String> mapStreet = new HashMap<>();
            // The "fRoad" column is stored under the key "Street", which SetAdapter binds to
            // txt_chinese and the click handler reads back.
            mapStreet.put("Street", cursor.getString(cursor.getColumnIndex("fRoad")));
            aryStreet.add(mapStreet);

            cursor.moveToNext();
        }
        cursor.close();

        // The no-data label is visible only when the query matched nothing. It is set again on
        // every fill, so it hides once a later search finds rows.
        if (aryStreet.size() == 0) {
            txt_no_data.setVisibility(View.VISIBLE);
        } else {
            txt_no_data.setVisibility(View.GONE);
        }

        SetAdapter();
    }

    private void SetAdapter() {

        // The first call builds the adapter on aryStreet. Later calls only notify it, since the
        // list object it holds has already been refilled in place.
        if (adapterStreet == null) {

            adapterStreet = new SimpleAdapter(this,
                    aryStreet, R.layout.item_district, new String[]{"Street"},
                    new int[]{R.id.txt_chinese});

            list_street.setAdapter(adapterStreet);
        } else {
            adapterStreet.notifyDataSetChanged();
        }

    }

    private void SetEvent() {

        // Every text change re-queries the database with the whole current text. Typing three
        // characters runs three queries, and clearing the field brings back the full list.
        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SetStreetData(edit_search.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // position indexes aryStreet directly, which holds because the adapter shows exactly that
        // list in the same order. The chosen name is returned under "Street" with RESULT_OK.
        list_street.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("Street", aryStreet.get(position).get("Street"));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * Binds the views used by the rest of the class. It must run before any list fill or spinner
     * change.
     */
    private void InitView() {
        edit_search = ((EditText) findViewById(R.id.edit_search));
        list_street = ((ListView) findViewById(R.id.list_street));
        txt_no_data = ((TextView) findViewById(R.id.txt_no_data));
        progress_wheel = ((ProgressWheel) findViewById(R.id.progress_wheel));
        img_circle_bg = ((ImageView) findViewById(R.id.img_circle_bg));
    }
}
