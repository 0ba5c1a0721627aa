/*
 * Shows the inspection records for one declaration number in three swipeable tabs, 書面, 抽批 and 未覆.
 * onCreate reads the number from the launching Intent, builds the three pages in InitView and
 * attaches them to the pager and tab strip. GetData then fetches the records on a worker thread,
 * using HTTP Basic credentials taken from the shared preferences. The JSON array is split by each
 * record's InspType_Desc into three lists of maps. On the UI thread the tab titles gain row
 * counts, the page headers are filled from the first record found, and one SimpleAdapter per list
 * draws rows with a colored status badge. Tapping a row's camera icon opens AlbumActivity with
 * that row's photo list.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.tab_strip.PagerSlidingTabStrip;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * The three pages share one layout, so most fields come in triples suffixed _written, _random_pick
 * and _no_reply, one per tab in that tab order.
 */
public class InspectionDetailActivity extends AppCompatActivity {

    /**
     * Toast helper used for every load message; it is created in onCreate before GetData runs, so
     * the worker's UI callbacks can rely on it.
     */
    private ToastManagement tm;

    private PagerSlidingTabStrip tabs;
    private ViewPager view_pager;
    /**
     * Declaration number from the Intent extra, escaped in onCreate before being placed in the
     * request URL; for example AB 12'3 becomes AB%2012''3.
     */
    private String DeclareNum;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * Tab labels given to the pager adapter; they start as the three plain names and are replaced
     * after loading by names that carry row counts.
     */
    private String[] titles;
    /**
     * The three page views in tab order: index 0 is 書面, 1 is 抽批 and 2 is 未覆, matching the order of
     * titles.
     */
    private ArrayList<View> views;
    /**
     * Replaced by a new adapter once data arrives, so the tab strip can show the counted titles.
     */
    private LetsCargoPagerAdapter letsCargoPagerAdapter;

    /**
     * Each is a separate inflation of the same page layout, holding its own header, list, loading
     * text and no-data panel.
     */
    private View viewWritten;
    private View viewRandomPick;
    private View viewNoReply;

    private TextView txt_loading_written;
    private TextView txt_loading_random_pick;
    private TextView txt_loading_no_reply;

    private TextView txt_declare_num_written;
    private TextView txt_declare_num_random_pick;
    private TextView txt_declare_num_no_reply;
    private TextView txt_container_yard_written;
    private TextView txt_container_yard_random_pick;
    private TextView txt_container_yard_no_reply;

    private ListView list_inspection_detail_written;
    private ListView list_inspection_detail_random_pick;
    private ListView list_inspection_detail_no_reply;

    private LinearLayout lly_head_written;
    private LinearLayout lly_head_random_pick;
    private LinearLayout lly_head_no_reply;

    /**
     * No-data panels, shown by GetData for a tab whose list came back empty.
     */
    private RelativeLayout rly_no_data_written;
    private RelativeLayout rly_no_data_random_pick;
    private RelativeLayout rly_no_data_no_reply;

    /**
     * Created lazily on the first successful load; later loads only call notifyDataSetChanged on
     * them.
     */
    private SimpleAdapter adapterWritten;
    private SimpleAdapter adapterRandomPick;
    private SimpleAdapter adapterNoReply;

    /**
     * Rows for each tab, one map per server record, created or cleared by GetData on the worker
     * thread and filled on the UI thread. Each map holds string fields plus aryPhoto, a list of
     * maps with URL, Memo, UploadBy and UploadTime.
     */
    private ArrayList<HashMap<String, Object>> aryWritten;
    private ArrayList<HashMap<String, Object>> aryRandomPick;
    private ArrayList<HashMap<String, Object>> aryNoReply;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspection_detail);

        // The launching Intent must carry a String extra named DeclareNum, because the next
        // statement calls replaceAll on it without a null check.
        DeclareNum = getIntent().getExtras().getString("DeclareNum");
        // 單引號加倍，避免破壞 OData 查詢字串
        DeclareNum = DeclareNum.replaceAll(" ", "%20").replace("'", "''");

        //初始化toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow is tinted with SRC_ATOP so only its opaque pixels take the dark color,
        // then set as the Up indicator with the toolbar title hidden.
        Drawable drawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        drawable.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //初始化ToastManagement
        tm = new ToastManagement(this);

        // InitView must run before the pager adapter is built below, since it creates the views
        // list and sets the tabs and view_pager fields used there.
        InitView();
        SetEvent();

        titles = new String[]{"書面", "抽批", "未覆"};

        // This first adapter carries titles without counts, so the tabs are labelled while the
        // request is still running; GetData later replaces it.
        letsCargoPagerAdapter = new LetsCargoPagerAdapter(titles, views);

        view_pager.setAdapter(letsCargoPagerAdapter);

        tabs.setViewPager(view_pager);
        // The listener only forwards the selected page index to the tab strip's SetTabTextColor;
        // index 0 is passed here for the first page, which is shown initially.
        tabs.setOnPageChangeListener(new YOzOnPageChangeListener());
        tabs.SetTabTextColor(0);

        // Returns at once; the results and any error messages arrive later through runOnUiThread
        // callbacks from the worker thread.
        GetData();

        // Obtain the shared Tracker instance.
        Application application = (Application) getApplication();
        // One screen-view hit is sent per onCreate, so a recreated activity, for example after
        // rotation, reports the screen again.
        Tracker mTracker = application.getTracker(Application.TrackerName.APP_TRACKER);

        mTracker.setScreenName("報驗明細");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // StatService.onResume and onPause are called in pairs across the visible lifetime so the
        // statistics service can time this page.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //getItemId() 是按照item的ID判定所按的是哪個Menu Item。
        boolean bResult;
        // Only the toolbar's Up button is handled, by finishing the activity; returning false for
        // any other item leaves it to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                bResult = true;
                break;
            default:
                bResult = false;
        }
        return bResult;
    }

    /**
     * Fetches every inspection record for DeclareNum and fills the three tabs. Network work runs
     * on a new Thread and every view change is posted with runOnUiThread. A 200 fills the lists, a
     * 404 only shows a toast, and any other code or an IOException shows a toast plus the 書面 tab's
     * no-data panel.
     */
    private void GetData() {
        // Only the 書面 page's loading text is shown; the finally block below hides it whatever the
        // outcome.
        txt_loading_written.setVisibility(View.VISIBLE);

        // The function-style OData URL wraps the escaped number in single quotes, which is why
        // onCreate doubles any quote inside it.
        String strUrl = "https://www.shipping-portal.example/api/odata/vw_InEx_Statement/Func.GetInspectionDetail(declareNum='" + DeclareNum + "')";
        Log.i("YOzUrl", strUrl);

        final String serverUrl = strUrl;
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(serverUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();

                    // UserName and Password from the preferences are joined with a colon and
                    // Base64-encoded into a Basic header; for user and pass the header is Basic
                    // dXNlcjpwYXNz. Missing preferences fall back to empty strings.
                    String cretencials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode((cretencials).getBytes()));
                    conn.setRequestProperty("Authorization", auth);

                    // getResponseCode sends the request and waits for the status;
                    // HttpURLConnection keeps the code, so the 404 check below reads the same
                    // response rather than sending another request.
                    if (conn.getResponseCode() == 200) {
                        // The whole body is parsed into one element before any field is read, and
                        // the reader is closed in the finally block even when parsing fails.
                        JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement element;
                        try {
                            element = parser.parse(reader);
                        } finally {
                            reader.close();
                        }
                        // The top-level value must be a JSON array; getAsJsonArray throws
                        // IllegalStateException for any other kind of element.
                        final JsonArray jsonResult = element.getAsJsonArray();

                        // Once created, the lists are cleared rather than replaced, so
                        // SimpleAdapters already built over them keep pointing at the same objects
                        // and can simply be notified.
                        if (aryWritten == null) {
                            aryWritten = new ArrayList<>();
                        } else {
                            aryWritten.clear();
                        }

                        if (aryRandomPick == null) {
                            aryRandomPick = new ArrayList<>();
                        } else {
                            aryRandomPick.clear();
                        }

                        if (aryNoReply == null) {
                            aryNoReply = new ArrayList<>();
                        } else {
                            aryNoReply.clear();
                        }

                        // Records are converted and sorted into tabs on the UI thread, so the
                        // lists are filled on the same thread that draws the ListViews bound to
                        // them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < jsonResult.size(); i++) {
                                    JsonObject jsonDetail = jsonResult.get(i).getAsJsonObject();
                                    HashMap<String, Object> mapData = new HashMap<String, Object>();
                                    // The server's field DelareNum is stored under the key
                                    // DeclareNum, which SetHeadData reads to fill the headers.
                                    mapData.put("DeclareNum", jsonDetail.get("DelareNum").getAsString());
                                    // Fields read directly with getAsString must be present and
                                    // not JSON null in every record; a missing field gives null
                                    // and a JSON null throws UnsupportedOperationException.
                                    mapData.put("ContainerYard", jsonDetail.get("ContainerYard").getAsString());
                                    mapData.put("InspDate", jsonDetail.get("InspDate").getAsString());
                                    mapData.put("ItemId", jsonDetail.get("ItemId").getAsString());
                                    mapData.put("Assistant", jsonDetail.get("Assistant").getAsString());

                                    // SampleNum, Memo and InspOfficer may be JSON null; they get
                                    // the placeholders -, 無 and - so the bound text views always
                                    // receive a string.
                                    if (jsonDetail.get("SampleNum").isJsonNull()) {
                                        mapData.put("SampleNum", "-");
                                    } else {
                                        mapData.put("SampleNum", jsonDetail.get("SampleNum").getAsString());
                                    }
                                    if (jsonDetail.get("Memo").isJsonNull()) {
                                        mapData.put("Memo", "無");
                                    } else {
                                        mapData.put("Memo", jsonDetail.get("Memo").getAsString());
                                    }
                                    if (jsonDetail.get("InspOfficer").isJsonNull()) {
                                        mapData.put("InspOfficer", "-");
                                    } else {
                                        mapData.put("InspOfficer", jsonDetail.get("InspOfficer").getAsString());
                                    }

                                    mapData.put("ApplNum", jsonDetail.get("ApplNum").getAsString());
                                    mapData.put("Remark", jsonDetail.get("Remark").getAsString());
                                    mapData.put("Description", jsonDetail.get("Description").getAsString());
                                    mapData.put("InspResult", jsonDetail.get("InspResult").getAsString());

                                    // Each record's Images array becomes a list of string maps
                                    // stored under aryPhoto; an empty array yields an empty list,
                                    // which later hides the row's camera icon.
                                    ArrayList<HashMap<String, String>> aryPhoto = new ArrayList<>();
                                    JsonArray jsonPhoto = jsonDetail.get("Images").getAsJsonArray();

                                    for (int j = 0; j < jsonPhoto.size(); j++) {
                                        HashMap<String, String> mapPhoto = new HashMap<>();
                                        mapPhoto.put("URL", jsonPhoto.get(j).getAsJsonObject().get("URL").getAsString());
                                        mapPhoto.put("Memo", jsonPhoto.get(j).getAsJsonObject().get("Memo").getAsString());
                                        mapPhoto.put("UploadBy", jsonPhoto.get(j).getAsJsonObject().get("UploadBy").getAsString());
                                        mapPhoto.put("UploadTime", jsonPhoto.get(j).getAsJsonObject().get("UploadTime").getAsString());
                                        aryPhoto.add(mapPhoto);
                                    }

                                    mapData.put("aryPhoto", aryPhoto);

                                    // A description of 書面 goes to the written list and 未覆 to the
                                    // no-reply list; every other value, including ones not listed
                                    // here, falls into the 抽批 list.
                                    if (jsonDetail.get("InspType_Desc").getAsString().equals("書面")) {
                                        aryWritten.add(mapData);
                                    } else if (jsonDetail.get("InspType_Desc").getAsString().equals("未覆")) {
                                        aryNoReply.add(mapData);
                                    } else {
                                        aryRandomPick.add(mapData);
                                    }

                                }

                                // Each tab's no-data panel is shown exactly when its list is empty
                                // and hidden otherwise, so a later load with data clears a panel
                                // left by an earlier empty one.
                                if (aryWritten.size() == 0) {
                                    rly_no_data_written.setVisibility(View.VISIBLE);
                                } else {
                                    rly_no_data_written.setVisibility(View.GONE);
                                }

                                if (aryRandomPick.size() == 0) {
                                    rly_no_data_random_pick.setVisibility(View.VISIBLE);
                                } else {
                                    rly_no_data_random_pick.setVisibility(View.GONE);
                                }

                                if (aryNoReply.size() == 0) {
                                    rly_no_data_no_reply.setVisibility(View.VISIBLE);
                                } else {
                                    rly_no_data_no_reply.setVisibility(View.GONE);
                                }

                                // Titles carry the row counts; for example 3, 0 and 2 records give
                                // 書面(3), 抽批(0) and 未覆(2).
                                titles = new String[]{"書面(" + aryWritten.size() + ")", "抽批(" + aryRandomPick.size() + ")", "未覆(" + aryNoReply.size() + ")"};

                                // A new adapter with the counted titles is set and the strip is
                                // bound to the pager again so it redraws its labels; the same
                                // three page views are handed to the new adapter.
                                letsCargoPagerAdapter = new LetsCargoPagerAdapter(titles, views);

                                view_pager.setAdapter(letsCargoPagerAdapter);

                                tabs.setViewPager(view_pager);

                                // The header rows are made visible only after a successful load,
                                // so the header never appears on a 404 or a failed request.
                                lly_head_written.setVisibility(View.VISIBLE);
                                lly_head_random_pick.setVisibility(View.VISIBLE);
                                lly_head_no_reply.setVisibility(View.VISIBLE);

                                // On the first load each call creates its adapter and fills the
                                // shared headers through SetHeadData; on later loads each call
                                // only notifies its adapter.
                                SetAdapterWritten();
                                SetAdapterRandomPick();
                                SetAdapterNoReply();
                            }
                        });
                    } else if (conn.getResponseCode() == 404) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A 404 means no inspection data for this number; only the toast
                                // is shown, and no panel or list is changed.
                                tm.ShowToast("查無此報單的報驗資料");
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast("資料載入失敗");
                                // Any status other than 200 or 404 shows the failure toast and
                                // marks only the 書面 page as empty.
                                rly_no_data_written.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast("資料載入失敗，請檢查網路狀態");
                            rly_no_data_written.setVisibility(View.VISIBLE);
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // conn is still null when building the URL or opening the connection failed,
                    // so disconnect is skipped in that case.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Posted last from this thread, so the UI thread runs it after the fill or
                    // error callback posted above, hiding the loading text once the lists or
                    // messages are in place.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txt_loading_written.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Binds aryWritten to its ListView. On the first call it fills the headers and builds a
     * SimpleAdapter mapping five keys to row text views; afterwards it only calls
     * notifyDataSetChanged, because the adapter already holds the same list object that GetData
     * cleared and refilled.
     */
    private void SetAdapterWritten() {
        if (adapterWritten == null) {
            SetHeadData();

            adapterWritten = new SimpleAdapter(this, aryWritten, R.layout.item_inspection_detail,
                    new String[]{"ItemId", "SampleNum", "ApplNum", "Memo", "Description"},
                    new int[]{R.id.txt_item_id, R.id.txt_sample_num, R.id.txt_appl_num, R.id.txt_memo, R.id.txt_desc}) {
                // SimpleAdapter binds the mapped text first; this override then adjusts field
                // visibility, the status badge and the photo click for the row at this position.
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    RelativeLayout rly_status = (RelativeLayout) view.findViewById(R.id.rly_status);
                    TextView txt_status = (TextView) view.findViewById(R.id.txt_status);
                    ImageView img_photo = (ImageView) view.findViewById(R.id.img_photo);

                    //隱藏本來要隱藏的欄位
                    LinearLayout lly_insp_date = (LinearLayout) view.findViewById(R.id.lly_insp_date);
                    LinearLayout lly_insp_officer = (LinearLayout) view.findViewById(R.id.lly_insp_officer);
                    LinearLayout lly_assistant = (LinearLayout) view.findViewById(R.id.lly_assistant);
                    LinearLayout lly_sample_num = (LinearLayout) view.findViewById(R.id.lly_sample_num);
                    LinearLayout lly_memo = (LinearLayout) view.findViewById(R.id.lly_memo);

                    // 書面 rows hide date, officer, assistant, sample number and memo; SampleNum and
                    // Memo are still bound by SimpleAdapter but stay invisible. This runs on every
                    // getView because ListView may hand back a recycled row view.
                    lly_insp_date.setVisibility(View.GONE);
                    lly_insp_officer.setVisibility(View.GONE);
                    lly_assistant.setVisibility(View.GONE);
                    lly_sample_num.setVisibility(View.GONE);
                    lly_memo.setVisibility(View.GONE);

                    //當照片數量為0，不顯示相機
                    if (((ArrayList<HashMap<String, String>>) aryWritten.get(position).get("aryPhoto")).size() == 0) {
                        img_photo.setVisibility(View.GONE);
                    } else {
                        img_photo.setVisibility(View.VISIBLE);
                    }

                    // InspResult chooses the badge: 0, Y, N and 1 each set a label, a text color
                    // and a matching circle background; any other value leaves the status views as
                    // they already were.
                    String InspResult = aryWritten.get(position).get("InspResult").toString();

                    if (InspResult.equals("0")) {
                        txt_status.setText("檢驗中");
                        txt_status.setTextColor(Color.parseColor("#F7B52D"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_orange);
                    } else if (InspResult.equals("Y")) {
                        txt_status.setText("合格");
                        txt_status.setTextColor(Color.parseColor("#13AD67"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_green);
                    } else if (InspResult.equals("N")) {
                        txt_status.setText("不合格");
                        txt_status.setTextColor(Color.parseColor("#C20D23"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_red03);
                    } else if (InspResult.equals("1")) {
                        txt_status.setText("其他結案");
                        txt_status.setTextColor(Color.parseColor("#9900FF"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_purple);
                    }

                    // A fresh listener is set on every getView and captures the final position, so
                    // a recycled row's icon opens the photos of the row it currently shows. The
                    // list travels as a Serializable extra under aryPhoto; ArrayList and HashMap
                    // both implement Serializable.
                    img_photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent itAlbum = new Intent(InspectionDetailActivity.this, AlbumActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("aryPhoto", (ArrayList<HashMap<String, String>>) aryWritten.get(position).get("aryPhoto"));
                            itAlbum.putExtras(bundle);
                            startActivity(itAlbum);
                        }
                    });

                    return view;
                }
            };

            // The adapter is attached once; later data changes reach this ListView only through
            // notifyDataSetChanged on the same adapter.
            list_inspection_detail_written.setAdapter(adapterWritten);
        } else {
            adapterWritten.notifyDataSetChanged();
        }
    }

    /**
     * Same lazy create-or-notify pattern as SetAdapterWritten, but 抽批 rows bind eight keys, adding
     * assistant, inspection date and inspection officer to the five used by the other tabs.
     */
    private void SetAdapterRandomPick() {
        if (adapterRandomPick == null) {
            SetHeadData();

            adapterRandomPick = new SimpleAdapter(this, aryRandomPick, R.layout.item_inspection_detail,
                    new String[]{"ItemId", "Assistant", "SampleNum", "ApplNum", "Memo", "Description", "InspDate", "InspOfficer"},
                    new int[]{R.id.txt_item_id, R.id.txt_assistant, R.id.txt_sample_num, R.id.txt_appl_num, R.id.txt_memo, R.id.txt_desc, R.id.txt_insp_date, R.id.txt_insp_officer}) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // No detail rows are hidden for this tab, so date, officer, assistant, sample
                    // number and memo are all shown with their bound values or placeholders.
                    View view = super.getView(position, convertView, parent);

                    RelativeLayout rly_status = (RelativeLayout) view.findViewById(R.id.rly_status);
                    TextView txt_status = (TextView) view.findViewById(R.id.txt_status);
                    ImageView img_photo = (ImageView) view.findViewById(R.id.img_photo);

                    //當照片數量為0，不顯示相機
                    if (((ArrayList<HashMap<String, String>>) aryRandomPick.get(position).get("aryPhoto")).size() == 0) {
                        img_photo.setVisibility(View.GONE);
                    } else {
                        img_photo.setVisibility(View.VISIBLE);
                    }

                    // Same four-code status mapping as the 書面 tab; a value outside 0, Y, N and 1
                    // leaves the badge unchanged.
                    String InspResult = aryRandomPick.get(position).get("InspResult").toString();

                    if (InspResult.equals("0")) {
                        txt_status.setText("檢驗中");
                        txt_status.setTextColor(Color.parseColor("#F7B52D"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_orange);
                    } else if (InspResult.equals("Y")) {
                        txt_status.setText("合格");
                        txt_status.setTextColor(Color.parseColor("#13AD67"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_green);
                    } else if (InspResult.equals("N")) {
                        txt_status.setText("不合格");
                        txt_status.setTextColor(Color.parseColor("#C20D23"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_red03);
                    } else if (InspResult.equals("1")) {
                        txt_status.setText("其他結案");
                        txt_status.setTextColor(Color.parseColor("#9900FF"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_purple);
                    }

                    // Opens AlbumActivity with this row's photo list from aryRandomPick, captured
                    // through the final position as in the other tabs.
                    img_photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent itAlbum = new Intent(InspectionDetailActivity.this, AlbumActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("aryPhoto", (ArrayList<HashMap<String, String>>) aryRandomPick.get(position).get("aryPhoto"));
                            itAlbum.putExtras(bundle);
                            startActivity(itAlbum);
                        }
                    });

                    return view;
                }
            };

            list_inspection_detail_random_pick.setAdapter(adapterRandomPick);
        } else {
            adapterRandomPick.notifyDataSetChanged();
        }
    }

    /**
     * Same as SetAdapterWritten but for aryNoReply: five keys are bound and the same five detail
     * rows are hidden.
     */
    private void SetAdapterNoReply() {
        if (adapterNoReply == null) {
            SetHeadData();

            adapterNoReply = new SimpleAdapter(this, aryNoReply, R.layout.item_inspection_detail,
                    new String[]{"ItemId", "SampleNum", "ApplNum", "Memo", "Description"},
                    new int[]{R.id.txt_item_id, R.id.txt_sample_num, R.id.txt_appl_num, R.id.txt_memo, R.id.txt_desc}) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    RelativeLayout rly_status = (RelativeLayout) view.findViewById(R.id.rly_status);
                    TextView txt_status = (TextView) view.findViewById(R.id.txt_status);
                    ImageView img_photo = (ImageView) view.findViewById(R.id.img_photo);

                    //隱藏本來要隱藏的欄位
                    LinearLayout lly_insp_date = (LinearLayout) view.findViewById(R.id.lly_insp_date);
                    LinearLayout lly_insp_officer = (LinearLayout) view.findViewById(R.id.lly_insp_officer);
                    LinearLayout lly_assistant = (LinearLayout) view.findViewById(R.id.lly_assistant);
                    LinearLayout lly_sample_num = (LinearLayout) view.findViewById(R.id.lly_sample_num);
                    LinearLayout lly_memo = (LinearLayout) view.findViewById(R.id.lly_memo);

                    // Rows are hidden on every getView so that recycled row views stay consistent
                    // with this tab's layout.
                    lly_insp_date.setVisibility(View.GONE);
                    lly_insp_officer.setVisibility(View.GONE);
                    lly_assistant.setVisibility(View.GONE);
                    lly_sample_num.setVisibility(View.GONE);
                    lly_memo.setVisibility(View.GONE);

                    //當照片數量為0，不顯示相機
                    if (((ArrayList<HashMap<String, String>>) aryNoReply.get(position).get("aryPhoto")).size() == 0) {
                        img_photo.setVisibility(View.GONE);
                    } else {
                        img_photo.setVisibility(View.VISIBLE);
                    }

                    String InspResult = aryNoReply.get(position).get("InspResult").toString();

                    if (InspResult.equals("0")) {
                        txt_status.setText("檢驗中");
                        txt_status.setTextColor(Color.parseColor("#F7B52D"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_orange);
                    } else if (InspResult.equals("Y")) {
                        txt_status.setText("合格");
                        txt_status.setTextColor(Color.parseColor("#13AD67"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_green);
                    } else if (InspResult.equals("N")) {
                        txt_status.setText("不合格");
                        txt_status.setTextColor(Color.parseColor("#C20D23"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_red03);
                    } else if (InspResult.equals("1")) {
                        txt_status.setText("其他結案");
                        txt_status.setTextColor(Color.parseColor("#9900FF"));
                        rly_status.setBackgroundResource(R.drawable.circle_bg_purple);
                    }

                    // Passes the aryNoReply row's photo list to AlbumActivity under the same
                    // aryPhoto extra key used by the other tabs.
                    img_photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent itAlbum = new Intent(InspectionDetailActivity.this, AlbumActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("aryPhoto", (ArrayList<HashMap<String, String>>) aryNoReply.get(position).get("aryPhoto"));
                            itAlbum.putExtras(bundle);
                            startActivity(itAlbum);
                        }
                    });

                    return view;
                }
            };

            list_inspection_detail_no_reply.setAdapter(adapterNoReply);
        } else {
            adapterNoReply.notifyDataSetChanged();
        }
    }

    /**
     * Copies DeclareNum and ContainerYard from the first record of the first non-empty list,
     * checked in the order 書面, 抽批, 未覆, into all three page headers; for example an empty 書面 list
     * and one 抽批 record make every header show that 抽批 record. With all three lists empty the
     * headers are left untouched. Each SetAdapter method calls it when first creating its adapter,
     * so the first load runs it three times with the same result.
     */
    private void SetHeadData() {
        //為三個tab填Head
        if (aryWritten.size() > 0) {
            txt_declare_num_written.setText(aryWritten.get(0).get("DeclareNum").toString());
            txt_container_yard_written.setText(aryWritten.get(0).get("ContainerYard").toString());
            txt_declare_num_random_pick.setText(aryWritten.get(0).get("DeclareNum").toString());
            txt_container_yard_random_pick.setText(aryWritten.get(0).get("ContainerYard").toString());
            txt_declare_num_no_reply.setText(aryWritten.get(0).get("DeclareNum").toString());
            txt_container_yard_no_reply.setText(aryWritten.get(0).get("ContainerYard").toString());
        } else if (aryRandomPick.size() > 0) {
            txt_declare_num_written.setText(aryRandomPick.get(0).get("DeclareNum").toString());
            txt_container_yard_written.setText(aryRandomPick.get(0).get("ContainerYard").toString());
            txt_declare_num_random_pick.setText(aryRandomPick.get(0).get("DeclareNum").toString());
            txt_container_yard_random_pick.setText(aryRandomPick.get(0).get("ContainerYard").toString());
            txt_declare_num_no_reply.setText(aryRandomPick.get(0).get("DeclareNum").toString());
            txt_container_yard_no_reply.setText(aryRandomPick.get(0).get("ContainerYard").toString());
        } else if (aryNoReply.size() > 0) {
            txt_declare_num_written.setText(aryNoReply.get(0).get("DeclareNum").toString());
            txt_container_yard_written.setText(aryNoReply.get(0).get("ContainerYard").toString());
            txt_declare_num_random_pick.setText(aryNoReply.get(0).get("DeclareNum").toString());
            txt_container_yard_random_pick.setText(aryNoReply.get(0).get("ContainerYard").toString());
            txt_declare_num_no_reply.setText(aryNoReply.get(0).get("DeclareNum").toString());
            txt_container_yard_no_reply.setText(aryNoReply.get(0).get("ContainerYard").toString());
        }
    }

    private void SetEvent() {

    }

    /**
     * Inflates the shared page layout three times with no parent, one copy per tab, and looks each
     * widget up inside its own copy, since every copy reuses the same ids and the activity's
     * findViewById only searches views attached to its window.
     */
    private void InitView() {
        // These four widgets belong to the activity's own layout, so they are found through the
        // activity rather than through a page view.
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        view_pager = (ViewPager) findViewById(R.id.view_pager);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);

        viewWritten = getLayoutInflater().inflate(R.layout.view_inspection_detail, null);
        viewRandomPick = getLayoutInflater().inflate(R.layout.view_inspection_detail, null);
        viewNoReply = getLayoutInflater().inflate(R.layout.view_inspection_detail, null);

        txt_declare_num_written = (TextView) viewWritten.findViewById(R.id.txt_declare_num);
        txt_declare_num_random_pick = (TextView) viewRandomPick.findViewById(R.id.txt_declare_num);
        txt_declare_num_no_reply = (TextView) viewNoReply.findViewById(R.id.txt_declare_num);

        txt_container_yard_written = (TextView) viewWritten.findViewById(R.id.txt_container_yard);
        txt_container_yard_random_pick = (TextView) viewRandomPick.findViewById(R.id.txt_container_yard);
        txt_container_yard_no_reply = (TextView) viewNoReply.findViewById(R.id.txt_container_yard);

        list_inspection_detail_written = (ListView) viewWritten.findViewById(R.id.list_inspection_detail);
        list_inspection_detail_random_pick = (ListView) viewRandomPick.findViewById(R.id.list_inspection_detail);
        list_inspection_detail_no_reply = (ListView) viewNoReply.findViewById(R.id.list_inspection_detail);

        lly_head_written = (LinearLayout) viewWritten.findViewById(R.id.lly_head);
        lly_head_random_pick = (LinearLayout) viewRandomPick.findViewById(R.id.lly_head);
        lly_head_no_reply = (LinearLayout) viewNoReply.findViewById(R.id.lly_head);

        txt_loading_written = (TextView) viewWritten.findViewById(R.id.txt_loading);
        txt_loading_random_pick = (TextView) viewRandomPick.findViewById(R.id.txt_loading);
        txt_loading_no_reply = (TextView) viewNoReply.findViewById(R.id.txt_loading);

        rly_no_data_written = (RelativeLayout) viewWritten.findViewById(R.id.rly_no_data);
        rly_no_data_random_pick = (RelativeLayout) viewRandomPick.findViewById(R.id.rly_no_data);
        rly_no_data_no_reply = (RelativeLayout) viewNoReply.findViewById(R.id.rly_no_data);

        // The order of this list fixes the tab order and must match the order of titles in
        // onCreate and GetData.
        views = new ArrayList<>();
        views.add(viewWritten);
        views.add(viewRandomPick);
        views.add(viewNoReply);
    }

    /**
     * Keeps the tab strip's text coloring in step with the shown page; the two scroll callbacks do
     * nothing.
     */
    public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            tabs.SetTabTextColor(position);
        }
    }

    /**
     * Pager adapter over a fixed list of prebuilt page views with parallel titles; the key object
     * for each page is its view itself.
     */
    public class LetsCargoPagerAdapter extends PagerAdapter {
        String[] titles;
        List<View> views;

        public LetsCargoPagerAdapter(String[] titles, List<View> views) {
            this.titles = titles;
            this.views = views;
        }

        @Override
        public int getCount() {
            // The page count comes from views alone; a null list gives zero pages.
            return views == null ? 0 : views.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // titles must have at least as many entries as views, or this index throws
            // ArrayIndexOutOfBoundsException.
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The prebuilt view is added instead of inflating a new one; since a View can have
            // only one parent, destroyItem must have removed it from the container before it is
            // added again.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the very view it added to
            // the container.
            return view == object;
        }
    }
}
