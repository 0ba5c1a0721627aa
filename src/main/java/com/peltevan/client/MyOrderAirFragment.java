/*
 * Shows the user's air orders on five swipeable pages, one per order status, each an expandable
 * list whose groups are routes and whose children are order entries with carrier, freight and
 * forwarder details. onActivityCreated builds the pages, wires their events, registers a broadcast
 * receiver and loads the tab badges and the first page. Other pages load when first selected, and
 * QueryAllData reloads every page after a broadcast, a swipe, a return from the chat screen or a
 * sent rating. Each query runs on its own thread with Basic authentication from the shared
 * preferences, then posts back to the main thread, where SetStatusData refills that page's group
 * and child lists and its adapter is either created once or notified. Per-page isLoading flags are
 * set and cleared only on the main thread, and they stop QueryAllData and onPageSelected from
 * starting a second request for a page that is still loading.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.peltevan.client.floating_expandable_listview.FloatingGroupExpandableListView;
import com.peltevan.client.floating_expandable_listview.WrapperExpandableListAdapter;
import com.peltevan.client.ratingbar.ColoredRatingBar;
import com.peltevan.client.system.Application;
import com.peltevan.client.tab_strip.PagerSlidingTabStrip;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every per-page member comes in five copies whose suffix is the status number queried for that
 * page: 01, 10, 20, 30 and 05 belong to pager positions 0 to 4 in that order. A change to one
 * page's loading, parsing or rendering usually has to be repeated in the other four copies, and
 * the position-to-suffix order must stay the same in InitView, onActivityResult and
 * onPageSelected.
 */
public class MyOrderAirFragment extends Fragment {

    // 標籤
    private PagerSlidingTabStrip tabs;
    // ViewPage
    private ViewPager view_pager;
    // 標籤標題
    private String[] titles;
    // Pager Adapter
    private LetsCargoPagerAdapter letsCargoPagerAdapter;
    // Wheel
    private ProgressWheel progress_wheel;
    // 提供頁面的數量
    private ArrayList<View> views ;

    // ExpandableList
    private FloatingGroupExpandableListView list_status01;
    private FloatingGroupExpandableListView list_status10;
    private FloatingGroupExpandableListView list_status20;
    private FloatingGroupExpandableListView list_status30;
    private FloatingGroupExpandableListView list_status05;
    /**
     * The list views hold these wrapper adapters, not the simple adapters. Each SetStatusXXAdapter
     * compares the list's current adapter with the stored wrapper by identity to decide whether to
     * wrap and attach again.
     */
    private WrapperExpandableListAdapter wrapperAdapterStatus01;
    private WrapperExpandableListAdapter wrapperAdapterStatus10;
    private WrapperExpandableListAdapter wrapperAdapterStatus20;
    private WrapperExpandableListAdapter wrapperAdapterStatus30;
    private WrapperExpandableListAdapter wrapperAdapterStatus05;

    /**
     * Each is null until its page's first successful load, and onPageSelected reads null as "not
     * loaded yet". Once built, an adapter keeps references to its group and child lists, so those
     * lists are emptied and refilled in place and never replaced.
     */
    private SimpleExpandableListAdapter adapterStatus01, adapterStatus10, adapterStatus20, adapterStatus30, adapterStatus05;
    /**
     * One map per route group. Every value is a string, including the flags, which are stored as
     * "true" or "false" and compared as text by the group views and the child-click handlers.
     */
    private ArrayList<HashMap<String, String>> groupStatus01, groupStatus10, groupStatus20, groupStatus30, groupStatus05;
    /**
     * Entry i holds the child maps of group i. The child views and click handlers index both lists
     * with the same groupPosition.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> childStatus01, childStatus10, childStatus20, childStatus30, childStatus05;

    // 無資料的扶局
    private RelativeLayout rly_no_data_status01;
    /**
     * Each page's no-data layout is shown when its query fails or returns an empty array, and
     * hidden as soon as a non-empty result arrives.
     */
    private RelativeLayout rly_no_data_status10;
    private RelativeLayout rly_no_data_status20;
    private RelativeLayout rly_no_data_status30;
    private RelativeLayout rly_no_data_status05;

    /**
     * Each page's swipe layout shows the spinner while that page's query runs. Its refresh gesture
     * is wired in SetEvent, and the spinner is stopped in the finally step of the query thread.
     */
    private SwipeRefreshLayout sr_status01;
    private SwipeRefreshLayout sr_status10;
    private SwipeRefreshLayout sr_status20;
    private SwipeRefreshLayout sr_status30;
    private SwipeRefreshLayout sr_status05;

    // View
    private View view_status01, view_status10, view_status20, view_status30, view_status05;
    /**
     * Shown together with progress_wheel while PostRating sends a score, and hidden again in that
     * thread's finally step.
     */
    private ImageView img_circle_bg;

    // 字串訊息提示框
    private ToastManagement tm;
    /**
     * The login name and password are read from these preferences on every request to build the
     * Basic authentication header, so a change there applies from the next query.
     */
    private SharedPreferences pref;
    /**
     * Read once in onActivityCreated. SetAirStars and SetCompletedStars compare it with two fixed
     * role strings to choose the row's action button. A value matching neither, including the
     * empty default, takes neither role branch.
     */
    private String userRole; // 使用者身分

    // 新狀態
    private ArrayList<Boolean> aryNewStatus;

    /**
     * Star count from the rating dialog. ShowRating resets it to 0, the rating bar listener sets
     * it, and both the OK button and PostRating read it. Zero means no stars chosen, so the OK
     * button refuses to send.
     */
    private int score = 0;
    /**
     * One flag for the badge query and one per page. Each is true from the moment its query starts
     * until the finally step of its thread posts the reset, so QueryAllData and onPageSelected
     * skip that query meanwhile.
     */
    private boolean isLoadingNewStatus = false;
    private boolean isLoadingStatus01 = false;
    private boolean isLoadingStatus10 = false;
    private boolean isLoadingStatus20 = false;
    private boolean isLoadingStatus30 = false;
    private boolean isLoadingStatus05 = false;

    /**
     * Inflates the container holding the tab strip, pager and progress views. attachToRoot is
     * false because the fragment manager adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_my_order_detail, container, false);
    }

    /**
     * Setup order matters. InitView must run before SetEvent and before the pager adapter is
     * built, because both read the views and lists it creates. The two queries at the end use the
     * swipe and no-data layouts it finds.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Non-null here because onCreateView returned the inflated layout.
        View v = getView();

        tm = new ToastManagement(getActivity());

        pref = Application.getPreferences();
        // The role is read only here, so a role change while this fragment lives takes effect only
        // after it is created again.
        userRole = pref.getString("UserRole", "");

        // 章節
        titles = new String[]{getResources().getString(R.string.in_progress), getResources().getString(R.string.payment)
                , getResources().getString(R.string.booking), getResources().getString(R.string.wait_rated), getResources().getString(R.string.completed02)};

        // 繼承組件
        InitView(v);
        // 管理組件事件
        SetEvent();


        // Titles and views share indices: title i labels page i, and page i is the one InitView
        // added at position i.
        letsCargoPagerAdapter = new LetsCargoPagerAdapter(titles, views);

        view_pager.setAdapter(letsCargoPagerAdapter);
        tabs.setViewPager(view_pager);
        // Page changes are observed through the tab strip's listener, whose onPageSelected loads a
        // page lazily and passes the new position to SetTabTextColor.
        tabs.setOnPageChangeListener(new YOzOnPageChangeListener());
        // Position 0 is the page shown first. Later calls pass the selected position or the
        // pager's current item.
        tabs.SetTabTextColor(0);

        // 接收室
        getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.peltevan.client.message.air"));

        // 取得新訊息與狀態
        QueryNewStatus();

        // 進行中: 1
        QueryStatus01();
    }

    /**
     * Unregisters the receiver registered in onActivityCreated, so each view lifetime has exactly
     * one register and one unregister. Removing either call breaks that pairing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().unregisterReceiver(mHandleMessageReceiver);
    }

    /**
     * Each child-click handler in SetEvent opens the chat screen with its own request code: 101,
     * 110, 120, 130 and 105 for pages 0 to 4. All five branches behave the same way: on RESULT_OK,
     * and when the returned extras ask for it, every page is reloaded through QueryAllData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 接收 AirChatRoomActivity.class 回傳的參數
        if (resultCode == getActivity().RESULT_OK && requestCode == 101) {

            // Expects the result intent and its extras to be present. A missing isBackNeedRefresh
            // key reads as false, so nothing reloads.
            boolean isBackRetry = data.getExtras().getBoolean("isBackNeedRefresh");
            // 重整資料
            if(isBackRetry){ QueryAllData(); }
        } else if(resultCode == getActivity().RESULT_OK && requestCode == 110){

            boolean isBackRetry = data.getExtras().getBoolean("isBackNeedRefresh");
            // 重整資料
            if(isBackRetry){ QueryAllData(); }
        } else if(resultCode == getActivity().RESULT_OK && requestCode == 120){

            boolean isBackRetry = data.getExtras().getBoolean("isBackNeedRefresh");
            // 重整資料
            if(isBackRetry){ QueryAllData(); }
        } else if(resultCode == getActivity().RESULT_OK && requestCode == 130){

            boolean isBackRetry = data.getExtras().getBoolean("isBackNeedRefresh");
            // 重整資料
            if(isBackRetry){ QueryAllData(); }
        } else if(resultCode == getActivity().RESULT_OK && requestCode == 105){

            boolean isBackRetry = data.getExtras().getBoolean("isBackNeedRefresh");
            // 重整資料
            if(isBackRetry){ QueryAllData(); }
        }
    }

    // 接收推播訊息的接收室
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                // Registered without a handler, so this runs on the main thread, which
                // QueryAllData and the isLoading flags require. The intent's contents are ignored:
                // any broadcast with the air message action reloads all pages.
                @Override
                public void onReceive(Context context, Intent intent) {

                    // 重新取得資料
                    QueryAllData();
                }
            };

    // 重新取得資料
    private void QueryAllData(){

        // 取得新訊息與狀態
        if(!isLoadingNewStatus){ QueryNewStatus(); }

        // 1: 1/進行中
        if(!isLoadingStatus01){ QueryStatus01(); }
        // 2: 10/付款
        if(!isLoadingStatus10){ QueryStatus10(); }
        // 3: 20/預約
        if(!isLoadingStatus20){ QueryStatus20(); }
        // 4: 30/待評價
        if(!isLoadingStatus30){ QueryStatus30(); }
        // 5: 5/已完成
        if (!isLoadingStatus05){ QueryStatus05(); }
    }

    /**
     * Posts the runnable to the UI thread while the fragment still has its activity.
     */
    private void runOnUi(final Runnable runnable) {
        // Returns without posting when the fragment is already detached, so a query thread that
        // finishes after the user left drops its update.
        Activity activity = getActivity();
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again when the runnable actually runs, because the fragment can detach
                // between posting and running. The posted runnables call getString and touch this
                // fragment's views, which need an attached fragment.
                if(getActivity() != null) runnable.run();
            }
        });
    }

    // 取得新訊息與狀態
    private void QueryNewStatus(){

        // Every isLoading flag is set on the main thread and cleared only in the finally block
        // through runOnUi, so all reads and writes happen on one thread. QueryAllData skips
        // any query whose flag is still set, so a second refresh does not start a duplicate
        // request.
        isLoadingNewStatus = true;

        // Latest-status query, with the same DeliveryMethod=2 parameter as every list query here.
        // Its answer drives only the tab badges, not the lists.
        final String url = "https://www.orders-api.example/api/odata/User_Order/Func.GetLastestStatus(DeliveryMethod=2)";
        Log.i("YOzURL", url);

        // A plain thread per request. Nothing stops it when the fragment goes away, which is why
        // every result reaches the UI through runOnUi.
        Thread thread = new Thread(){
            @Override
            public void run() {

                InputStream in = null;
                HttpURLConnection con = null;

                try {
                    URL requestUrl = new URL(url);
                    con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    // Joins the saved login name and password with ":" and Base64-encodes the text
                    // into a Basic Authorization header. The preferences are read again on each
                    // request.
                    String clientCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String authHeader = "Basic " + new String(new Base64().encode(clientCredentials.getBytes()));
                    con.setRequestProperty("Authorization", authHeader);
                    // getResponseCode sends the request and waits for the status. Any status other
                    // than 200 skips the badge update, and the finally step still clears the flag.
                    int status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        in = con.getInputStream();

                        final JsonReader reader = new JsonReader(new InputStreamReader(in));
                        JsonParser parser = new JsonParser();
                        // Gson parses the whole response into a tree. The body must be an object
                        // whose "value" member is an array, which is the result wrapper of this
                        // OData endpoint.
                        JsonElement rootElement = parser.parse(reader);
                        JsonObject rootObject = rootElement.getAsJsonObject();
                        final JsonArray result = rootObject.get("value").getAsJsonArray();
                        // The tab strip and aryNewStatus belong to the main thread, so the parsed
                        // array is handed over in a posted runnable.
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                if (result != null) {
                                    // Only the first element of "value" is read. The five tabs
                                    // take their flags from indices 2, 4, 5, 6 and 3 of its Unread
                                    // and HasNew arrays, in tab order, and a tab is flagged when
                                    // either array is true at its index. Both arrays therefore
                                    // need at least seven entries.
                                    if(aryNewStatus == null){ aryNewStatus = new ArrayList<Boolean>(); }
                                    else{ aryNewStatus.clear(); }

                                    // 依標籤順序記錄各狀態是否有未讀或新訊息
                                    if (result.get(0).getAsJsonObject().get("Unread")
                                            .getAsJsonArray().get(2).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew")
                                            .getAsJsonArray().get(2).getAsBoolean())
                                    {
                                        aryNewStatus.add(true);
                                    } else {
                                        aryNewStatus.add(false);
                                    }

                                    // Tab 1 takes its flag from index 4 of both arrays.
                                    if (result.get(0).getAsJsonObject().get("Unread")
                                            .getAsJsonArray().get(4).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew")
                                            .getAsJsonArray().get(4).getAsBoolean())
                                    {
                                        aryNewStatus.add(true);
                                    } else {
                                        aryNewStatus.add(false);
                                    }

                                    // Tab 2 takes its flag from index 5.
                                    if (result.get(0).getAsJsonObject().get("Unread")
                                            .getAsJsonArray().get(5).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew")
                                            .getAsJsonArray().get(5).getAsBoolean())
                                    {
                                        aryNewStatus.add(true);
                                    } else {
                                        aryNewStatus.add(false);
                                    }

                                    // Tab 3 takes its flag from index 6.
                                    if (result.get(0).getAsJsonObject().get("Unread")
                                            .getAsJsonArray().get(6).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew")
                                            .getAsJsonArray().get(6).getAsBoolean())
                                    {
                                        aryNewStatus.add(true);
                                    } else {
                                        aryNewStatus.add(false);
                                    }

                                    // Tab 4 takes its flag from index 3, so the list follows tab
                                    // order rather than index order.
                                    if (result.get(0).getAsJsonObject().get("Unread")
                                            .getAsJsonArray().get(3).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew")
                                            .getAsJsonArray().get(3).getAsBoolean())
                                    {
                                        aryNewStatus.add(true);
                                    } else {
                                        aryNewStatus.add(false);
                                    }

                                    // The flags go to the strip in tab order with the "air" tag,
                                    // and then SetTabTextColor is applied again for the page
                                    // currently shown.
                                    tabs.SetNewStatus(aryNewStatus, "air");
                                    tabs.SetTabTextColor(view_pager.getCurrentItem());
                                }
                            }
                        });
                    }

                } catch (IOException e) {
                    // A failure of this query is only printed. The badges keep their previous
                    // state and no toast appears.
                    e.printStackTrace();
                }
                finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (con != null) { con.disconnect(); }
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {

                            isLoadingNewStatus = false;
                        }
                    });
                }
            }
        };

        thread.start();
    }

    // 1: 1/進行中
    private void QueryStatus01(){

        // Set on the main thread before the thread starts, so a QueryAllData or page selection
        // that arrives meanwhile skips this page.
        isLoadingStatus01 = true;

        // The spinner start goes through post, which queues it on the view's message queue to run
        // after the current main-thread work. This method first runs from inside
        // onActivityCreated.
        sr_status01.post(new Runnable() {
            @Override
            public void run() {

                sr_status01.setRefreshing(true);
            }
        });

        // Page 0 lists the status 1 orders, newest chat first (LastChatDate descending). The other
        // page queries differ only in their Status value.
        final String url = "https://www.orders-api.example/api/odata/User_Order/Func.Get_Orders(DeliveryMethod=2,Status=1)?$orderby=LastChatDate%20desc";
        Log.i("YOzURL", url);

        Thread thread = new Thread(){
            @Override
            public void run() {

                InputStream in = null;
                HttpURLConnection con = null;

                try {
                    URL requestUrl = new URL(url);
                    con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String clientCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String authHeader = "Basic " + new String(new Base64().encode(clientCredentials.getBytes()));
                    con.setRequestProperty("Authorization", authHeader);
                    int status = con.getResponseCode();
                    // Only a 200 response is parsed. Any other code goes to the failure branch
                    // below.
                    if (status == HttpURLConnection.HTTP_OK) {
                        in = con.getInputStream();

                        final JsonReader reader = new JsonReader(new InputStreamReader(in));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        JsonObject rootObject = rootElement.getAsJsonObject();
                        // The array is final so that the posted runnable can capture it.
                        final JsonArray result = rootObject.get("value").getAsJsonArray();
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                if (result == null) {

                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status01.setVisibility(View.VISIBLE);

                                } else {

                                    // An empty array still reaches SetStatus01Adapter, which
                                    // clears the old rows. The no-data layout then covers an empty
                                    // list instead of stale entries.
                                    if (result.size() > 0){
                                        rly_no_data_status01.setVisibility(View.GONE);
                                    } else {
                                        rly_no_data_status01.setVisibility(View.VISIBLE);
                                    }

                                    SetStatus01Adapter(result);
                                }
                            }
                        });
                    } else {

                        // A non-200 answer shows the failure toast and the no-data layout but
                        // leaves the lists and adapter untouched, so the earlier rows remain
                        // behind it.
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                tm.ShowToast(getString(R.string.query_fail));
                                rly_no_data_status01.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } catch (IOException e) {
                    // Connection and stream errors end in the same failure state as a non-200
                    // answer.
                    e.printStackTrace();

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            tm.ShowToast(getString(R.string.query_fail));
                            rly_no_data_status01.setVisibility(View.VISIBLE);
                        }
                    });
                }
                finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (con != null) { con.disconnect(); }
                    // Posts from this thread to the main thread run in order, so this reset always
                    // comes after the result or error Runnable. The list is already updated when
                    // the spinner stops.
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {

                            isLoadingStatus01 = false;
                            sr_status01.setRefreshing(false);
                        }
                    });
                }
            }
        };

        thread.start();
    }

    // 2: 10/付款
    private void QueryStatus10(){

        // Every caller of this method runs on the main thread, so the flag and the spinner are set
        // directly here, while QueryStatus01 posts its spinner call instead.
        isLoadingStatus10 = true;
        sr_status10.setRefreshing(true);

        // Page 1 lists the status 10 orders, newest chat first.
        final String url = "https://www.orders-api.example/api/odata/User_Order/Func.Get_Orders(DeliveryMethod=2,Status=10)?$orderby=LastChatDate%20desc";
        Log.i("YOzURL", url);

        Thread thread = new Thread(){
            @Override
            public void run() {

                InputStream in = null;
                HttpURLConnection con = null;

                try {
                    URL requestUrl = new URL(url);
                    con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String clientCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String authHeader = "Basic " + new String(new Base64().encode(clientCredentials.getBytes()));
                    con.setRequestProperty("Authorization", authHeader);
                    int status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        in = con.getInputStream();

                        final JsonReader reader = new JsonReader(new InputStreamReader(in));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        JsonObject rootObject = rootElement.getAsJsonObject();
                        final JsonArray result = rootObject.get("value").getAsJsonArray();
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                if (result == null) {

                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status10.setVisibility(View.VISIBLE);

                                } else {

                                    if (result.size() > 0){
                                        rly_no_data_status10.setVisibility(View.GONE);
                                    } else {
                                        rly_no_data_status10.setVisibility(View.VISIBLE);
                                    }

                                    // Refills page 1's lists even when the array is empty, so rows
                                    // removed on the server disappear here too.
                                    SetStatus10Adapter(result);
                                }
                            }
                        });
                    } else {

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                tm.ShowToast(getString(R.string.query_fail));
                                rly_no_data_status10.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            tm.ShowToast(getString(R.string.query_fail));
                            rly_no_data_status10.setVisibility(View.VISIBLE);
                        }
                    });
                }
                finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (con != null) { con.disconnect(); }
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {

                            // Once adapterStatus10 exists, selecting page 1 no longer queries it.
                            // Later reloads come only from QueryAllData.
                            isLoadingStatus10 = false;
                            sr_status10.setRefreshing(false);
                        }
                    });
                }
            }
        };

        thread.start();
    }

    // 3: 20/預約
    private void QueryStatus20(){

        // Same sequence as page 1: the flag and spinner are set on the main thread before the
        // request thread starts.
        isLoadingStatus20 = true;
        sr_status20.setRefreshing(true);

        // Page 2 lists the status 20 orders, newest chat first.
        final String url = "https://www.orders-api.example/api/odata/User_Order/Func.Get_Orders(DeliveryMethod=2,Status=20)?$orderby=LastChatDate%20desc";
        Log.i("YOzURL", url);

        Thread thread = new Thread(){
            @Override
            public void run() {

                InputStream in = null;
                HttpURLConnection con = null;

                try {
                    URL requestUrl = new URL(url);
                    con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String clientCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String authHeader = "Basic " + new String(new Base64().encode(clientCredentials.getBytes()));
                    con.setRequestProperty("Authorization", authHeader);
                    int status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        in = con.getInputStream();

                        final JsonReader reader = new JsonReader(new InputStreamReader(in));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        JsonObject rootObject = rootElement.getAsJsonObject();
                        final JsonArray result = rootObject.get("value").getAsJsonArray();
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                if (result == null) {

                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status20.setVisibility(View.VISIBLE);

                                } else {

                                    if (result.size() > 0){
                                        rly_no_data_status20.setVisibility(View.GONE);
                                    } else {
                                        rly_no_data_status20.setVisibility(View.VISIBLE);
                                    }

                                    // Rebuilds page 2's rows through SetStatus20Adapter, which
                                    // sets up the confirm button logic for this page.
                                    SetStatus20Adapter(result);
                                }
                            }
                        });
                    } else {

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                tm.ShowToast(getString(R.string.query_fail));
                                rly_no_data_status20.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            tm.ShowToast(getString(R.string.query_fail));
                            rly_no_data_status20.setVisibility(View.VISIBLE);
                        }
                    });
                }
                finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (con != null) { con.disconnect(); }
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {

                            // Clearing this flag lets the next QueryAllData include page 2 again.
                            isLoadingStatus20 = false;
                            sr_status20.setRefreshing(false);
                        }
                    });
                }
            }
        };

        thread.start();
    }

    // 4: 30/待評價
    private void QueryStatus30(){

        // The flag must be true before the thread starts so that overlapping refreshes skip page
        // 3.
        isLoadingStatus30 = true;
        sr_status30.setRefreshing(true);

        // Page 3 lists the status 30 orders, newest chat first.
        final String url = "https://www.orders-api.example/api/odata/User_Order/Func.Get_Orders(DeliveryMethod=2,Status=30)?$orderby=LastChatDate%20desc";
        Log.i("YOzURL", url);

        Thread thread = new Thread(){
            @Override
            public void run() {

                InputStream in = null;
                HttpURLConnection con = null;

                try {
                    URL requestUrl = new URL(url);
                    con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String clientCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String authHeader = "Basic " + new String(new Base64().encode(clientCredentials.getBytes()));
                    con.setRequestProperty("Authorization", authHeader);
                    int status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        in = con.getInputStream();

                        final JsonReader reader = new JsonReader(new InputStreamReader(in));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        JsonObject rootObject = rootElement.getAsJsonObject();
                        final JsonArray result = rootObject.get("value").getAsJsonArray();
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                if (result == null) {

                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status30.setVisibility(View.VISIBLE);

                                } else {

                                    if (result.size() > 0){
                                        rly_no_data_status30.setVisibility(View.GONE);
                                    } else {
                                        rly_no_data_status30.setVisibility(View.VISIBLE);
                                    }

                                    // Page 3 rows are rendered with SetCompletedStars, through
                                    // SetStatus30Adapter.
                                    SetStatus30Adapter(result);
                                }
                            }
                        });
                    } else {

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                tm.ShowToast(getString(R.string.query_fail));
                                rly_no_data_status30.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            tm.ShowToast(getString(R.string.query_fail));
                            rly_no_data_status30.setVisibility(View.VISIBLE);
                        }
                    });
                }
                finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (con != null) { con.disconnect(); }
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {

                            // Reset after the result runnable has run, because both are posted
                            // from this thread in order.
                            isLoadingStatus30 = false;
                            sr_status30.setRefreshing(false);
                        }
                    });
                }
            }
        };

        thread.start();
    }

    // 5: 5/已完成
    private void QueryStatus05(){

        // Besides QueryAllData and onPageSelected, page 4's own swipe calls this method directly,
        // without checking isLoadingStatus05 first.
        isLoadingStatus05 = true;
        sr_status05.setRefreshing(true);

        // Page 4 lists the status 5 orders, newest chat first.
        final String url = "https://www.orders-api.example/api/odata/User_Order/Func.Get_Orders(DeliveryMethod=2,Status=5)?$orderby=LastChatDate%20desc";
        Log.i("YOzURL", url);

        Thread thread = new Thread(){
            @Override
            public void run() {

                InputStream in = null;
                HttpURLConnection con = null;

                try {
                    URL requestUrl = new URL(url);
                    con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String clientCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String authHeader = "Basic " + new String(new Base64().encode(clientCredentials.getBytes()));
                    con.setRequestProperty("Authorization", authHeader);
                    int status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        in = con.getInputStream();

                        final JsonReader reader = new JsonReader(new InputStreamReader(in));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        JsonObject rootObject = rootElement.getAsJsonObject();
                        final JsonArray result = rootObject.get("value").getAsJsonArray();
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                if (result == null) {

                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status05.setVisibility(View.VISIBLE);

                                } else {

                                    if (result.size() > 0){
                                        rly_no_data_status05.setVisibility(View.GONE);
                                    } else {
                                        rly_no_data_status05.setVisibility(View.VISIBLE);
                                    }

                                    // Page 4 rows also go through SetCompletedStars, where Status
                                    // 5 shows the completion date.
                                    SetStatus05Adapter(result);
                                }
                            }
                        });
                    } else {

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                tm.ShowToast(getString(R.string.query_fail));
                                rly_no_data_status05.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            tm.ShowToast(getString(R.string.query_fail));
                            rly_no_data_status05.setVisibility(View.VISIBLE);
                        }
                    });
                }
                finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (con != null) { con.disconnect(); }
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {

                            // Clears the flag that QueryAllData and onPageSelected check for page
                            // 4.
                            isLoadingStatus05 = false;
                            sr_status05.setRefreshing(false);
                        }
                    });
                }
            }
        };

        thread.start();
    }

    // 1: 1/進行中
    private void SetStatus01Adapter(JsonArray result){

        // The existing lists are cleared rather than replaced, so the adapter's references stay
        // valid and it sees the new rows after notifyDataSetChanged.
        if (groupStatus01 != null && childStatus01 != null) {
            groupStatus01.clear();
            childStatus01.clear();
        }
        else {
            // First load only: creates the lists that the adapter built below will hold for the
            // rest of the fragment's life.
            groupStatus01 = new ArrayList<HashMap<String, String>>();
            childStatus01 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        // The Gson array is turned back into JSON text because SetStatusData parses with org.json.
        SetStatusData(result.toString(), groupStatus01, childStatus01);

        // The adapter is built once, on the first successful load, and attached to its list. Later
        // loads notify it, attaching it again to a list view created since. onPageSelected also treats a non-null adapter as "already loaded"
        // and skips the query.
        if (adapterStatus01 == null) {
            //生成巢狀式的ListView
            adapterStatus01 = new SimpleExpandableListAdapter(getActivity(), groupStatus01,
                    R.layout.item_group, new String[]{"LocFrom", "LocTo", "ChildDataQuantity", "LocFromEng", "LocToEng"},
                    new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng},
                    childStatus01,
                    R.layout.item_child, new String[]{"CarrierChinese", "CarrierEnglish", "TotalFreightText", "CompanyName", "RatingText", "ID", "Contact", "Phone", "Email"}, new int[]{R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_total_freight, R.id.txt_forwarder_name, R.id.txt_star, R.id.txt_forwarder_id, R.id.txt_forwarder_contact, R.id.txt_forwarder_phone, R.id.txt_forwarder_email}) {

                // For group rows, the base adapter binds the route texts and child count by key.
                // The stored flags then toggle the unread, new and under-confirm badges, and the
                // arrow turns with the expansion state.
                @Override
                public View getGroupView(int groupPosition, boolean isExpanded,
                                         View convertView, ViewGroup parent) {

                    View groupRenderer = super.getGroupView(groupPosition,
                            isExpanded, convertView, parent);

                    // The values are "true" or "false" as written by SetStatusData. Each badge is
                    // set in both cases because group views are recycled and could otherwise keep
                    // the previous row's badge.
                    if (groupStatus01.get(groupPosition).get("hasUnreadMessage").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    } else if (groupStatus01.get(groupPosition).get("hasUnreadMessage").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus01.get(groupPosition).get("isNew").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    } else if (groupStatus01.get(groupPosition).get("isNew").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    if (groupStatus01.get(groupPosition).get("isUnderConfirm").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.VISIBLE);
                    } else if (groupStatus01.get(groupPosition).get("isUnderConfirm").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.GONE);
                    }


                    // Turning the arrow 180 degrees marks an expanded group, and the 0 case resets
                    // recycled views.
                    ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded) {
                        img_arrow.setRotation(180f);
                    } else {
                        img_arrow.setRotation(0f);
                    }

                    return groupRenderer;
                }

                // Page 0 child rows pass type 1 to SetAirStars, which matches neither the 10 nor
                // the 20 branch, so the action button is hidden. This page's child columns have no
                // OrderNumber key, and its order-number row is not touched.
                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild,
                            convertView, parent);

                    return SetAirStars(childRenderer, groupPosition, childPosition, childStatus01, 1);
                }
            };

            // The floating-group list view receives the wrapper, while adapterStatus01 stays
            // reachable for notifyDataSetChanged.
            wrapperAdapterStatus01 = new WrapperExpandableListAdapter(adapterStatus01);
            list_status01.setAdapter(wrapperAdapterStatus01);
        } else {
            // Makes the list reread the lists that were just refilled in place.
            adapterStatus01.notifyDataSetChanged();
            if (list_status01.getExpandableListAdapter() != wrapperAdapterStatus01) {
                wrapperAdapterStatus01 = new WrapperExpandableListAdapter(adapterStatus01);
                list_status01.setAdapter(wrapperAdapterStatus01);
            }
        }
    }

    // 2: 10/付款
    private void SetStatus10Adapter(JsonArray result){

        if (groupStatus10 != null && childStatus10 != null) {
            groupStatus10.clear();
            childStatus10.clear();
        }
        else {
            groupStatus10 = new ArrayList<HashMap<String, String>>();
            childStatus10 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        SetStatusData(result.toString(), groupStatus10, childStatus10);

        // Same scheme as page 0, plus an OrderNumber key bound to txt_order_number in the child
        // columns.
        if (adapterStatus10 == null) {
            //生成巢狀式的ListView
            adapterStatus10 = new SimpleExpandableListAdapter(getActivity(), groupStatus10,
                    R.layout.item_group, new String[]{"LocFrom", "LocTo", "ChildDataQuantity", "LocFromEng", "LocToEng"},
                    new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng},
                    childStatus10,
                    R.layout.item_child, new String[]{"CarrierChinese", "CarrierEnglish", "TotalFreightText", "CompanyName", "RatingText", "ID", "Contact", "Phone", "Email", "OrderNumber"}, new int[]{R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_total_freight, R.id.txt_forwarder_name, R.id.txt_star, R.id.txt_forwarder_id, R.id.txt_forwarder_contact, R.id.txt_forwarder_phone, R.id.txt_forwarder_email, R.id.txt_order_number}) {

                @Override
                public View getGroupView(int groupPosition, boolean isExpanded,
                                         View convertView, ViewGroup parent) {

                    View groupRenderer = super.getGroupView(groupPosition,
                            isExpanded, convertView, parent);

                    // String flags from SetStatusData, set in both cases so recycled group views
                    // never keep another row's badge.
                    if (groupStatus10.get(groupPosition).get("hasUnreadMessage").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    } else if (groupStatus10.get(groupPosition).get("hasUnreadMessage").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus10.get(groupPosition).get("isNew").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    } else if (groupStatus10.get(groupPosition).get("isNew").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    if (groupStatus10.get(groupPosition).get("isUnderConfirm").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.VISIBLE);
                    } else if (groupStatus10.get(groupPosition).get("isUnderConfirm").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.GONE);
                    }


                    ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded) {
                        img_arrow.setRotation(180f);
                    } else {
                        img_arrow.setRotation(0f);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild,
                            convertView, parent);

                    // The order-number row is made visible on every child view of this page,
                    // including recycled ones.
                    View rly_order_number = childRenderer.findViewById(R.id.rly_order_number);
                    rly_order_number.setVisibility(View.VISIBLE);

                    // Type 10 makes SetAirStars show the payment button for the first role string
                    // and hide it for the second.
                    return SetAirStars(childRenderer, groupPosition, childPosition, childStatus10, 10);
                }
            };

            wrapperAdapterStatus10 = new WrapperExpandableListAdapter(adapterStatus10);
            list_status10.setAdapter(wrapperAdapterStatus10);
        } else {
            adapterStatus10.notifyDataSetChanged();
            if (list_status10.getExpandableListAdapter() != wrapperAdapterStatus10) {
                wrapperAdapterStatus10 = new WrapperExpandableListAdapter(adapterStatus10);
                list_status10.setAdapter(wrapperAdapterStatus10);
            }
        }
    }

    // 3: 20/預約
    private void SetStatus20Adapter(JsonArray result){

        if (groupStatus20 != null && childStatus20 != null) {
            groupStatus20.clear();
            childStatus20.clear();
        }
        else {
            groupStatus20 = new ArrayList<HashMap<String, String>>();
            childStatus20 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        SetStatusData(result.toString(), groupStatus20, childStatus20);

        // Built on page 2's first successful load only. Later loads reuse it through
        // notifyDataSetChanged in the else branch.
        if (adapterStatus20 == null) {
            //生成巢狀式的ListView
            adapterStatus20 = new SimpleExpandableListAdapter(getActivity(), groupStatus20,
                    R.layout.item_group, new String[]{"LocFrom", "LocTo", "ChildDataQuantity", "LocFromEng", "LocToEng"},
                    new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng},
                    childStatus20,
                    R.layout.item_child, new String[]{"CarrierChinese", "CarrierEnglish", "TotalFreightText", "CompanyName", "RatingText", "ID", "Contact", "Phone", "Email", "OrderNumber"}, new int[]{R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_total_freight, R.id.txt_forwarder_name, R.id.txt_star, R.id.txt_forwarder_id, R.id.txt_forwarder_contact, R.id.txt_forwarder_phone, R.id.txt_forwarder_email, R.id.txt_order_number}) {

                @Override
                public View getGroupView(int groupPosition, boolean isExpanded,
                                         View convertView, ViewGroup parent) {

                    View groupRenderer = super.getGroupView(groupPosition,
                            isExpanded, convertView, parent);

                    if (groupStatus20.get(groupPosition).get("hasUnreadMessage").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    } else if (groupStatus20.get(groupPosition).get("hasUnreadMessage").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus20.get(groupPosition).get("isNew").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    } else if (groupStatus20.get(groupPosition).get("isNew").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    if (groupStatus20.get(groupPosition).get("isUnderConfirm").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.VISIBLE);
                    } else if (groupStatus20.get(groupPosition).get("isUnderConfirm").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.GONE);
                    }

                    ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded) {
                        img_arrow.setRotation(180f);
                    } else {
                        img_arrow.setRotation(0f);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild,
                            convertView, parent);

                    View rly_order_number = childRenderer.findViewById(R.id.rly_order_number);
                    rly_order_number.setVisibility(View.VISIBLE);

                    // Type 20 reverses page 1's rule: the confirm button appears for the second
                    // role string and is hidden for the first.
                    return SetAirStars(childRenderer, groupPosition, childPosition, childStatus20, 20);
                }
            };

            wrapperAdapterStatus20 = new WrapperExpandableListAdapter(adapterStatus20);
            list_status20.setAdapter(wrapperAdapterStatus20);
        } else {
            adapterStatus20.notifyDataSetChanged();
            if (list_status20.getExpandableListAdapter() != wrapperAdapterStatus20) {
                wrapperAdapterStatus20 = new WrapperExpandableListAdapter(adapterStatus20);
                list_status20.setAdapter(wrapperAdapterStatus20);
            }
        }
    }

    // 4: 30/待評價
    private void SetStatus30Adapter(JsonArray result){

        if (groupStatus30 != null && childStatus30 != null) {
            groupStatus30.clear();
            childStatus30.clear();
        }
        else {
            groupStatus30 = new ArrayList<HashMap<String, String>>();
            childStatus30 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        SetStatusData(result.toString(), groupStatus30, childStatus30);

        // The adapter is created once and owns groupStatus30 and childStatus30 from then on, which
        // is why those lists are never reallocated.
        if (adapterStatus30 == null) {
            //生成巢狀式的ListView
            adapterStatus30 = new SimpleExpandableListAdapter(getActivity(), groupStatus30,
                    R.layout.item_group, new String[]{"LocFrom", "LocTo", "ChildDataQuantity", "LocFromEng", "LocToEng"},
                    new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng},
                    childStatus30,
                    R.layout.item_child, new String[]{"CarrierChinese", "CarrierEnglish", "TotalFreightText", "CompanyName", "RatingText", "ID", "Contact", "Phone", "Email", "OrderNumber"}, new int[]{R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_total_freight, R.id.txt_forwarder_name, R.id.txt_star, R.id.txt_forwarder_id, R.id.txt_forwarder_contact, R.id.txt_forwarder_phone, R.id.txt_forwarder_email, R.id.txt_order_number}) {

                @Override
                public View getGroupView(int groupPosition, boolean isExpanded,
                                         View convertView, ViewGroup parent) {

                    View groupRenderer = super.getGroupView(groupPosition,
                            isExpanded, convertView, parent);

                    if (groupStatus30.get(groupPosition).get("hasUnreadMessage").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    } else if (groupStatus30.get(groupPosition).get("hasUnreadMessage").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus30.get(groupPosition).get("isNew").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    } else if (groupStatus30.get(groupPosition).get("isNew").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    // Unlike the other flags, this one uses a plain else, so any value other than
                    // "true" hides the rating badge. The under-confirm badge is not updated on
                    // this page.
                    if (groupStatus30.get(groupPosition).get("isCanRate").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_give_rating).setVisibility(View.VISIBLE);
                    } else {

                        groupRenderer.findViewById(R.id.txt_give_rating).setVisibility(View.GONE);
                    }


                    ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded) {
                        img_arrow.setRotation(180f);
                    } else {
                        img_arrow.setRotation(0f);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild,
                            convertView, parent);

                    View rly_order_number = childRenderer.findViewById(R.id.rly_order_number);
                    rly_order_number.setVisibility(View.VISIBLE);

                    // Pages 3 and 4 render their children with SetCompletedStars, whose button
                    // depends on the order's Status and the user's role.
                    return SetCompletedStars(childRenderer, groupPosition, childPosition, childStatus30);
                }
            };

            wrapperAdapterStatus30 = new WrapperExpandableListAdapter(adapterStatus30);
            list_status30.setAdapter(wrapperAdapterStatus30);
        } else {
            adapterStatus30.notifyDataSetChanged();
            if (list_status30.getExpandableListAdapter() != wrapperAdapterStatus30) {
                wrapperAdapterStatus30 = new WrapperExpandableListAdapter(adapterStatus30);
                list_status30.setAdapter(wrapperAdapterStatus30);
            }
        }
    }

    // 5: 5/已完成
    private void SetStatus05Adapter(JsonArray result){

        if (groupStatus05 != null && childStatus05 != null) {
            groupStatus05.clear();
            childStatus05.clear();
        }
        else {
            groupStatus05 = new ArrayList<HashMap<String, String>>();
            childStatus05 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        SetStatusData(result.toString(), groupStatus05, childStatus05);

        // Page 4's adapter is built the same way as page 3's, with the same key and view id
        // columns.
        if (adapterStatus05 == null) {
            //生成巢狀式的ListView
            adapterStatus05 = new SimpleExpandableListAdapter(getActivity(), groupStatus05,
                    R.layout.item_group, new String[]{"LocFrom", "LocTo", "ChildDataQuantity", "LocFromEng", "LocToEng"},
                    new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng},
                    childStatus05,
                    R.layout.item_child, new String[]{"CarrierChinese", "CarrierEnglish", "TotalFreightText", "CompanyName", "RatingText", "ID", "Contact", "Phone", "Email", "OrderNumber"}, new int[]{R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_total_freight, R.id.txt_forwarder_name, R.id.txt_star, R.id.txt_forwarder_id, R.id.txt_forwarder_contact, R.id.txt_forwarder_phone, R.id.txt_forwarder_email, R.id.txt_order_number}) {

                @Override
                public View getGroupView(int groupPosition, boolean isExpanded,
                                         View convertView, ViewGroup parent) {

                    View groupRenderer = super.getGroupView(groupPosition,
                            isExpanded, convertView, parent);

                    // Page 4 groups update only the unread and new badges. Neither the
                    // under-confirm nor the rating badge is touched here.
                    if (groupStatus05.get(groupPosition).get("hasUnreadMessage").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    } else if (groupStatus05.get(groupPosition).get("hasUnreadMessage").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus05.get(groupPosition).get("isNew").equals("true")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    } else if (groupStatus05.get(groupPosition).get("isNew").equals("false")) {

                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }


                    ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded) {
                        img_arrow.setRotation(180f);
                    } else {
                        img_arrow.setRotation(0f);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild,
                            convertView, parent);

                    View rly_order_number = childRenderer.findViewById(R.id.rly_order_number);
                    rly_order_number.setVisibility(View.VISIBLE);

                    // Completed rows show the date row for Status 5 and the status button chosen
                    // by role.
                    return SetCompletedStars(childRenderer, groupPosition, childPosition, childStatus05);
                }
            };

            wrapperAdapterStatus05 = new WrapperExpandableListAdapter(adapterStatus05);
            list_status05.setAdapter(wrapperAdapterStatus05);
        } else {
            adapterStatus05.notifyDataSetChanged();
            if (list_status05.getExpandableListAdapter() != wrapperAdapterStatus05) {
                wrapperAdapterStatus05 = new WrapperExpandableListAdapter(adapterStatus05);
                list_status05.setAdapter(wrapperAdapterStatus05);
            }
        }
    }

    // 填入項目資料
    private void SetStatusData(String result, ArrayList<HashMap<String, String>> groupOrders,
                               ArrayList<ArrayList<HashMap<String, Object>>> childOrders){
        // Any JSONException ends the loop. Groups already appended stay in the lists, and the
        // group being built is dropped because it is only added at the end of its iteration.
        try{
            JSONArray jsonAirOrderData = new JSONArray(result);
            for (int i=0; i<jsonAirOrderData.length(); i++){
                // Each group map is appended together with its child list at the end of the
                // iteration, so group i and child list i always line up.
                HashMap<String, String> groupData = new HashMap<String, String>();
                JSONObject value = jsonAirOrderData.getJSONObject(i);

                String strFrom, strTo;
                // Location strings are expected in the form "a;b/c;d". The part before "/" feeds
                // LocFrom, LocTo and Loc, and the part after it feeds the Eng keys. Each part
                // needs its own ";".
                groupData.put("LocationDeparture", value.getString("LocationDeparture"));
                groupData.put("LocationArrival", value.getString("LocationArrival"));
                String strToLoc = value.getString("LocationArrival");
                // Keeps everything after the first "/", so "a;b/c;d" gives "c;d". With no "/",
                // indexOf is -1 and the whole string is kept.
                String strLocToEnglish = strToLoc.substring(strToLoc.indexOf("/")+1, strToLoc.length());
                groupData.put("LocToEnglish", strLocToEnglish);
                strFrom = value.getString("LocationDeparture");
                strTo = value.getString("LocationArrival");
                // Joins the text before the first ";" of each end: departure "a;b/c;d" and arrival
                // "e;f/g;h" give "a → e".
                groupData.put("Loc",strFrom.substring(0, strFrom.indexOf(";")) + " → " + strTo.substring(0, strTo.indexOf(";")));
                // Takes the text before the first ";" and the text between it and "/", joined by a
                // comma, so "a;b/c;d" becomes "a,b".
                groupData.put("LocFrom",strFrom.substring(0, strFrom.indexOf(";")) + "," + strFrom.substring(strFrom.indexOf(";")+1,
                        strFrom.indexOf("/")));
                groupData.put("LocTo",strTo.substring(0, strTo.indexOf(";")) + "," + strTo.substring(strTo.indexOf(";")+1,
                        strTo.indexOf("/")));
                // Takes the text between "/" and the last ";" and the text after that last ";", so
                // "a;b/c;d" becomes "c,d". If there is no ";" after the "/", the last ";" lies
                // before the "/" and substring throws.
                String strFromEng = strFrom.substring(strFrom.indexOf("/")+1, strFrom.lastIndexOf(";")) + ","
                        + strFrom.substring(strFrom.lastIndexOf(";")+1, strFrom.length());
                String strToEng = strTo.substring(strTo.indexOf("/")+1, strTo.lastIndexOf(";")) + ","
                        + strTo.substring(strTo.lastIndexOf(";")+1, strTo.length());
                groupData.put("LocFromEng", strFromEng);
                groupData.put("LocToEng", strToEng);
                // The booleans are stored as the strings "true" or "false", the form that the
                // group views, SetAirStars and the click handlers compare against.
                groupData.put("hasUnreadMessage", value.getBoolean("hasUnreadMessage") + "");
                groupData.put("isNew", value.getBoolean("isNew") + "");
                // Every group must carry all four flags, because getBoolean throws on a missing
                // key and ends parsing, even though only page 3 reads isCanRate.
                groupData.put("isCanRate", value.getBoolean("isCanRate") + "");
                groupData.put("isUnderConfirm", value.getBoolean("isUnderConfirm") + "");

                ArrayList<HashMap<String, Object>> childListData = new ArrayList<HashMap<String, Object>>();
                // The detail list is read as text and parsed into its own JSONArray. An empty
                // array gives a group with zero children.
                JSONArray jsonAirOrderDetail = new JSONArray(value.getString("OrderDetail"));
                for (int j=0; j<jsonAirOrderDetail.length(); j++){
                    HashMap<String, Object> childData = new HashMap<String, Object>();
                    // The child map is added before it is filled. If a later read throws, the
                    // partly filled map is discarded together with its group, because that group
                    // is never appended.
                    childListData.add(childData);

                    JSONObject orderDetail = jsonAirOrderDetail.getJSONObject(j);
                    childData.put("Carrier", orderDetail.getString("Carrier"));
                    String strCarrier = orderDetail.getString("Carrier");
                    // The carrier string is split at its last "-" and both halves are trimmed.
                    // "Alpha Air - Beta" gives English "Alpha Air" and Chinese "Beta". A hyphen
                    // earlier in the English part stays there. A carrier with no "-" at all gives an
                    // empty English part and the whole trimmed string as the Chinese part.
                    String strCarrierEnglish = strCarrier.substring(0, Math.max(strCarrier.lastIndexOf("-"), 0)).trim();
                    String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-") + 1, strCarrier.length()).trim();
                    childData.put("CarrierEnglish", strCarrierEnglish);
                    childData.put("CarrierChinese", strCarrierChinese);
                    childData.put("CompanyName", orderDetail.getString("CompanyName"));
                    // Rating keeps the raw number as text for the star rows, and RatingText wraps
                    // it in parentheses. Because a double is concatenated, 4.5 gives "(4.5)" and a
                    // whole 4 gives "(4.0)".
                    childData.put("Rating", orderDetail.getDouble("Rating") + "");
                    childData.put("RatingText", "(" + orderDetail.getDouble("Rating") + ")");
                    childData.put("Contact", orderDetail.getString("Contact"));
                    childData.put("Phone", orderDetail.getString("Phone"));
                    childData.put("ID", orderDetail.getString("ID"));
                    childData.put("Email", orderDetail.getString("Email"));
                    childData.put("hasPointReward", orderDetail.getBoolean("hasPointReward") + "");
                    // TotalFreight is an object with Value and Currency. Value is also kept as
                    // text for SetAirStars's zero check.
                    Double TotalFreight = orderDetail.getJSONObject("TotalFreight").getDouble("Value");
                    String Currency = orderDetail.getJSONObject("TotalFreight").getString("Currency");
                    childData.put("TotalFreight",  TotalFreight + "");
                    // A zero or negative freight shows "$-- " plus the currency. Otherwise the
                    // double is printed as Java formats it, so a Value of 1250 in USD gives
                    // "$1250.0 USD".
                    if(TotalFreight <= 0.00){ childData.put("TotalFreightText", "$-- " + Currency); }
                    else{ childData.put("TotalFreightText", "$" + TotalFreight + " " + Currency); }

                    childData.put("Currency",  Currency);
                    childData.put("OrderId", orderDetail.getString("OrderId"));
                    childData.put("hasUnreadMessage", orderDetail.getBoolean("hasUnreadMessage") + "");
                    childData.put("isNew", orderDetail.getBoolean("isNew") + "");
                    childData.put("isUnderConfirm", orderDetail.getBoolean("isUnderConfirm") + "");
                    // Status is stored as text because SetCompletedStars compares it with "2", "3"
                    // and "5".
                    childData.put("Status", orderDetail.getInt("Status") + "");
                    // A JSON null date becomes an empty string. SetCompletedStars slices this
                    // value only for Status 5 rows.
                    if (orderDetail.isNull("OrderCompleteDate")) {
                        childData.put("OrderCompleteDate", "");
                    } else {
                        childData.put("OrderCompleteDate", orderDetail.getString("OrderCompleteDate"));
                    }

                    // Every detail must have an OrderNumber field, even an empty one, because
                    // getString throws when the key is missing.
                    if(orderDetail.getString("OrderNumber").isEmpty()){
                        childData.put("OrderNumber", "");
                    } else {
                        childData.put("OrderNumber", orderDetail.getString("OrderNumber"));
                    }
                }
                // The child count as text, bound to txt_total_num in the group row: three details
                // give "3".
                groupData.put("ChildDataQuantity", childListData.size() + "");
                groupOrders.add(groupData);
                childOrders.add(childListData);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    // 進行中、付款、預約的 Stars
    private View SetAirStars(View childRenderer, int groupPosition, int childPosition,
                             ArrayList<ArrayList<HashMap<String, Object>>> childOrders, int adapterType){

        // Used by pages 0 to 2. Every id is looked up in the child row, so the row must come from
        // item_child, the child layout all five adapters use.
        ImageView img_star01 = (ImageView) childRenderer.findViewById(R.id.img_star01);
        ImageView img_star02 = (ImageView) childRenderer.findViewById(R.id.img_star02);
        ImageView img_star03 = (ImageView) childRenderer.findViewById(R.id.img_star03);
        ImageView img_star04 = (ImageView) childRenderer.findViewById(R.id.img_star04);
        ImageView img_star05 = (ImageView) childRenderer.findViewById(R.id.img_star05);
        ImageView img_message = (ImageView) childRenderer.findViewById(R.id.img_message);
        ImageView img_diamond = (ImageView) childRenderer.findViewById(R.id.img_diamond);
        ImageView img_corner02 = (ImageView) childRenderer.findViewById(R.id.img_corner02);
        ImageView img_book = (ImageView) childRenderer.findViewById(R.id.img_book);
        ImageView img_desc = (ImageView) childRenderer.findViewById(R.id.img_desc);
        TextView txt_rated = (TextView) childRenderer.findViewById(R.id.txt_rated);

        // Any exception in this block, such as a missing key or an unparsable number, is caught
        // below, and the partly updated view is still returned.
        try {
            // Each flag sets its view in both the true and the false case, because child views are
            // recycled and would otherwise keep another row's icons.
            if (childOrders.get(groupPosition).get(childPosition).get("hasUnreadMessage").equals("true")) {
                img_message.setImageResource(R.drawable.icon_have_message);
            } else if (childOrders.get(groupPosition).get(childPosition).get("hasUnreadMessage").equals("false")) {
                img_message.setImageResource(R.drawable.icon_no_message);
            }
            // INVISIBLE keeps the diamond's space in the row, unlike GONE, so the neighbouring
            // views do not shift.
            if (childOrders.get(groupPosition).get(childPosition).get("hasPointReward").equals("true")) {
                img_diamond.setVisibility(View.VISIBLE);
            } else if (childOrders.get(groupPosition).get(childPosition).get("hasPointReward").equals("false")) {
                img_diamond.setVisibility(View.INVISIBLE);
            }

            if (childOrders.get(groupPosition).get(childPosition).get("isNew").equals("true")) {
                img_corner02.setVisibility(View.VISIBLE);
            } else if (childOrders.get(groupPosition).get(childPosition).get("isNew").equals("false")) {
                img_corner02.setVisibility(View.INVISIBLE);
            }

            if (childOrders.get(groupPosition).get(childPosition).get("isUnderConfirm").equals("true")) {
                img_book.setVisibility(View.VISIBLE);
            } else if (childOrders.get(groupPosition).get(childPosition).get("isUnderConfirm").equals("false")) {
                img_book.setVisibility(View.GONE);
            }

            // A freight at or below zero, which SetStatusData shows as "$--", gets the description
            // icon. Tapping that icon opens MyOrderDescActivity.
            if (Double.parseDouble(childOrders.get(groupPosition).get(childPosition).get("TotalFreight").toString()) <= 0.00) {
                img_desc.setVisibility(View.VISIBLE);
            } else {
                img_desc.setVisibility(View.GONE);
            }

            // A new listener is set on every bind and replaces the one a recycled view carried.
            img_desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), MyOrderDescActivity.class));
                }
            });

            // The rating is rounded half up to whole stars: 3.5 gives 4 and 2.4 gives 2. Only 0
            // through 5 change the stars, and other values leave the five images as they were.
            int rating = (int) Math.round(Double.valueOf(Double.parseDouble(childOrders.get(groupPosition).get(childPosition).get("Rating").toString())));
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
            // The message icon is made visible only after every earlier step has succeeded. An
            // exception above skips this line and the button logic.
            img_message.setVisibility(View.VISIBLE);

        // adapterType picks the action button: 10 for page 1, 20 for page 2. Anything else,
        // including page 0's 1, hides it.
        if (adapterType == 10) {

            // Payment button for the first role string. Its click shows only a toast.
            if(userRole.equals("進出口公司")){
                // 顯示付款按鈕
                txt_rated.setVisibility(View.VISIBLE);
                txt_rated.setTextColor(Color.WHITE);
                txt_rated.setText(getString(R.string.go_pay));
                txt_rated.setBackgroundResource(R.drawable.bg_pink_red);

                txt_rated.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tm.ShowToast("Payment, Coming soon");
                    }
                });
            } else if(userRole.equals("海空貨運代理")) {
                // 不顯示付款按鈕
                txt_rated.setVisibility(View.GONE);
            }

        } else if (adapterType == 20) {

            // On page 2 the roles are reversed: the first role string gets no button, and the
            // second gets the confirm button.
            if(userRole.equals("進出口公司")){

                // 不顯示按鈕
                txt_rated.setVisibility(View.GONE);

            } else if(userRole.equals("海空貨運代理")) {

                // 顯示確認按鈕
                txt_rated.setVisibility(View.VISIBLE);
                txt_rated.setTextColor(Color.WHITE);
                txt_rated.setText(getString(R.string.confirm));
                txt_rated.setBackgroundResource(R.drawable.bg_pink_red);

                txt_rated.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tm.ShowToast("Book, Coming soon");
                    }
                });
            }

        } else {

            // 不顯示付款按鈕
            txt_rated.setVisibility(View.GONE);
        }
        } catch (Exception e) {
            // Errors are only printed. The view comes back with whatever was set before the
            // failure.
            e.printStackTrace();
        }

        return childRenderer;
    }

    // 待評價、已完成的 Stars
    private View SetCompletedStars(View childRenderer, int groupPosition, int childPosition,
                                   ArrayList<ArrayList<HashMap<String, Object>>> childOrdersCompleted){

        // Used by pages 3 and 4. The button text, colour, click action and completion date depend
        // on the role string and on the order's Status string.
        ImageView img_star01 = (ImageView) childRenderer.findViewById(R.id.img_star01);
        ImageView img_star02 = (ImageView) childRenderer.findViewById(R.id.img_star02);
        ImageView img_star03 = (ImageView) childRenderer.findViewById(R.id.img_star03);
        ImageView img_star04 = (ImageView) childRenderer.findViewById(R.id.img_star04);
        ImageView img_star05 = (ImageView) childRenderer.findViewById(R.id.img_star05);
        ImageView img_message = (ImageView) childRenderer.findViewById(R.id.img_message);
        ImageView img_diamond = (ImageView) childRenderer.findViewById(R.id.img_diamond);
        TextView txt_rated = (TextView) childRenderer.findViewById(R.id.txt_rated);
        TextView txt_complete_date = (TextView) childRenderer.findViewById(R.id.txt_complete_date);
        RelativeLayout rly_complete_date = (RelativeLayout) childRenderer.findViewById(R.id.rly_complete_date);
        ImageView img_corner = (ImageView) childRenderer.findViewById(R.id.img_corner);

        try {

            // Unlike in SetAirStars, the message icon is made visible first, before anything here
            // can throw.
            img_message.setVisibility(View.VISIBLE);
            if (childOrdersCompleted.get(groupPosition).get(childPosition).get("hasUnreadMessage").equals("true")) {
                img_message.setImageResource(R.drawable.icon_have_message);
            } else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("hasUnreadMessage").equals("false")) {
                img_message.setImageResource(R.drawable.icon_no_message);
            }

            if (childOrdersCompleted.get(groupPosition).get(childPosition).get("isNew").equals("true")) {
                img_corner.setVisibility(View.VISIBLE);
            } else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("isNew").equals("false")) {
                img_corner.setVisibility(View.INVISIBLE);
            }

            // The button is made visible for every row. Its text, colour and listener come from
            // the role and Status branches below.
            txt_rated.setVisibility(View.VISIBLE);
            if(userRole.equals("進出口公司")){

                // First role string: Status 2 shows a grey waiting label whose click shows a
                // toast, Status 3 opens the rating dialog, and Status 5 shows the completion date
                // and a finished label.
                if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("2")) {

                    rly_complete_date.setVisibility(View.GONE);
                    // The date row is hidden and its text emptied, so a recycled view shows no
                    // leftover date.
                    txt_complete_date.setText("");
                    txt_rated.setText(getString(R.string.wait_rated)); // 待评价
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_gray04);

                    txt_rated.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            tm.ShowToast(getString(R.string.chat_wait_score));
                        }
                    });

                } else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("3")) {

                    rly_complete_date.setVisibility(View.GONE);
                    txt_complete_date.setText("");
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setText(getString(R.string.no_rated)); // 未评价
                    txt_rated.setBackgroundResource(R.drawable.bg_pink_red);

                    txt_rated.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // OrderId and ID are read when the button is clicked, from the list
                            // entry at this position at that moment.
                            String strOrderId = childOrdersCompleted.get(groupPosition).get(childPosition).get("OrderId").toString();
                            String strID = childOrdersCompleted.get(groupPosition).get(childPosition).get("ID").toString();
                            ShowRating(strOrderId, strID);
                        }
                    });

                } else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("5")) {

                    String strDate = childOrdersCompleted.get(groupPosition).get(childPosition).get("OrderCompleteDate").toString();
                    // Keeps characters 0-3, 5-6 and 8-9 and joins them with "/", so a value shaped
                    // YYYY-MM-DD… becomes YYYY/MM/DD. A string shorter than ten characters, such
                    // as the empty text stored for a null date, throws, and the catch below takes
                    // it.
                    strDate = strDate.substring(0, 4) + "/" + strDate.substring(5, 7) + "/" + strDate.substring(8, 10);
                    rly_complete_date.setVisibility(View.VISIBLE);
                    txt_complete_date.setText(strDate);

                    txt_rated.setText(getString(R.string.transaction_complete)); // 交易完成
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_blue02);

                    txt_rated.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            tm.ShowToast(getString(R.string.chat_evaluated));
                        }
                    });
                }

            } else if(userRole.equals("海空貨運代理")) {

                // Second role string: here Status 2 opens the rating dialog and Status 3 shows a
                // rated label whose click only shows a toast. Status 5 is handled as for the first
                // role.
                if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("2")) {

                    rly_complete_date.setVisibility(View.GONE);
                    txt_complete_date.setText("");
                    txt_rated.setText(getString(R.string.no_rated)); // 未评价
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_pink_red);

                    txt_rated.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String strOrderId = childOrdersCompleted.get(groupPosition).get(childPosition).get("OrderId").toString();
                            String strID = childOrdersCompleted.get(groupPosition).get(childPosition).get("ID").toString();
                            ShowRating(strOrderId, strID);
                        }
                    });

                } else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("3")) {

                    rly_complete_date.setVisibility(View.GONE);
                    txt_complete_date.setText("");
                    txt_rated.setText(getString(R.string.is_rated)); // 已评价
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_orange01);

                    txt_rated.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            tm.ShowToast(getString(R.string.my_order_is_evaluated));
                        }
                    });

                } else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("5")) {

                    String strDate = childOrdersCompleted.get(groupPosition).get(childPosition).get("OrderCompleteDate").toString();
                    strDate = strDate.substring(0, 4) + "/" + strDate.substring(5, 7) + "/" + strDate.substring(8, 10);
                    rly_complete_date.setVisibility(View.VISIBLE);
                    txt_complete_date.setText(strDate);

                    txt_rated.setText(getString(R.string.transaction_complete)); // 交易完成
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_blue02);

                    txt_rated.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            tm.ShowToast(getString(R.string.chat_evaluated));
                        }
                    });
                }
            }

            // The diamond is set after the role branches, so an exception inside them leaves it as
            // the recycled view had it.
            if (childOrdersCompleted.get(groupPosition).get(childPosition).get("hasPointReward").equals("true")) {
                img_diamond.setVisibility(View.VISIBLE);
            } else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("hasPointReward").equals("false")) {
                img_diamond.setVisibility(View.INVISIBLE);
            }

            // Same rounding and star filling as SetAirStars: 4.6 rounds to 5 and fills all five
            // stars.
            int rating = (int) Math.round(Double.valueOf(Double.parseDouble(childOrdersCompleted.get(groupPosition).get(childPosition).get("Rating").toString())));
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

        } catch (Exception e) {
            e.printStackTrace();
        }

        return childRenderer;
    }

    /**
     * Opens the star dialog for one order. strID is only displayed, and strOrderId is what
     * PostRating sends.
     */
    private void ShowRating(String strOrderId, String strID){

        // Reset so that a score from an earlier dialog cannot be sent when OK is pressed without
        // touching the bar.
        score = 0;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The window background is made transparent, so only the dialog layout's own background is
        // drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_rating);

        TextView txt_account = (TextView) dialog.findViewById(R.id.txt_account);
        txt_account.setText(strID);
        ColoredRatingBar rating_bar = (ColoredRatingBar) dialog.findViewById(R.id.rating_bar);
        rating_bar.setOnRatingBarChangeListener(new ColoredRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(ColoredRatingBar ratingBar, float rating, boolean fromUser) {

                // The float is truncated, so 3.5 becomes 3. Which values can occur depends on the
                // bar's step size.
                score = (int)rating;
            }
        });
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Zero means no stars were chosen: a toast asks for a score, and the dialog stays
                // open.
                if(score == 0){
                    tm.ShowToast(getString(R.string.score_send_first));
                } else {
                    // The dialog closes before PostRating starts, and PostRating reads the score
                    // field at that moment.
                    dialog.dismiss();
                    PostRating(strOrderId);
                }
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void PostRating(String strOrderId){

        // The progress wheel and its background circle are shown here and hidden in the thread's
        // finally step, whatever the outcome.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        // Request body {"OrderId": id, "Rating": score}. score is read here, on the main thread,
        // before the thread starts.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OrderId", strOrderId);
            jsonObject.put("Rating", score);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();
        final String strRegisterURL = "https://www.orders-api.example/api/odata/User_Order/Func.Give_Rating";
        // 參數為字串類型
        Thread thread = new Thread(){

            @Override
            public void run() {

                try {
                    // ServerUtilities is given the activity and "string", and its Post result is
                    // compared as text with "ERROR" and "OK". Any other text shows no toast and
                    // only hides the progress views.
                    String result = new ServerUtilities(getActivity(), "string").Post(strRegisterURL, strPostJson).toString();
                    if(result.equals("ERROR")){

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                tm.ShowToast(getString(R.string.score_send_fail));

                            }
                        });

                    } else if(result.equals("OK")){

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                tm.ShowToast(getString(R.string.score_send_success));
                                // After a successful send every page is reloaded. This runs on the
                                // main thread because it is inside the posted runnable.
                                QueryAllData();
                            }
                        });
                    }

                } catch (IOException e) {

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            tm.ShowToast(getString(R.string.score_send_fail));
                        }
                    });

                    e.printStackTrace();

                } finally {

                    // Posted after the outcome runnable, so the toast and reload start before the
                    // progress views are hidden.
                    runOnUi(new Runnable() {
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

    // Event
    private void SetEvent(){

        // On every page, a child click marks that child read in memory, recomputes the group's
        // unread badge, refreshes the list and opens the chat screen with the page's request code.
        list_status01.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Only the map in memory changes. The next query for this page replaces it with
                // whatever the server returns.
                childStatus01.get(groupPosition).get(childPosition).put("hasUnreadMessage", "false");

                boolean hasUnreadMessage = false;
                // The group keeps its unread badge while any other child is still unread. For
                // example, with children true, false, true, clicking the first still leaves the
                // third, so the badge stays.
                for(int i=0; i<childStatus01.get(groupPosition).size(); i++){

                    if (childStatus01.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")) { hasUnreadMessage = true; }
                }
                if (!hasUnreadMessage) groupStatus01.get(groupPosition).put("hasUnreadMessage", "false");

                // 更新group listview介面
                adapterStatus01.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), AirChatRoomActivity.class);
                Bundle bundle = new Bundle();

                // HashMap is Serializable, which lets the group and child maps travel in the
                // Bundle to the chat screen.
                bundle.putSerializable("mapGroup", groupStatus01.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus01.get(groupPosition).get(childPosition));

                // 進行中
                intent.putExtras(bundle);
                // Request code 101 ties the result to page 0 in onActivityResult.
                startActivityForResult(intent, 101);


                return false;
            }
        });

        list_status10.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                childStatus10.get(groupPosition).get(childPosition).put("hasUnreadMessage", "false");

                boolean hasUnreadMessage = false;
                for(int i=0; i<childStatus10.get(groupPosition).size(); i++){

                    if (childStatus10.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")) { hasUnreadMessage = true; }
                }
                if (!hasUnreadMessage) groupStatus10.get(groupPosition).put("hasUnreadMessage", "false");

                // 更新group listview介面
                adapterStatus10.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), AirChatRoomActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("mapGroup", groupStatus10.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus10.get(groupPosition).get(childPosition));
                // Pages 1 to 4 add className "Completed". Page 0 sends no className.
                bundle.putString("className", "Completed");

                // 付款
                intent.putExtras(bundle);
                // Request code 110 ties the result to page 1.
                startActivityForResult(intent, 110);


                return false;
            }
        });

        list_status20.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                childStatus20.get(groupPosition).get(childPosition).put("hasUnreadMessage", "false");

                boolean hasUnreadMessage = false;
                for(int i=0; i<childStatus20.get(groupPosition).size(); i++){

                    if (childStatus20.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")) { hasUnreadMessage = true; }
                }
                if (!hasUnreadMessage) groupStatus20.get(groupPosition).put("hasUnreadMessage", "false");

                // 更新group listview介面
                adapterStatus20.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), AirChatRoomActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("mapGroup", groupStatus20.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus20.get(groupPosition).get(childPosition));
                bundle.putString("className", "Completed");

                // 預約
                intent.putExtras(bundle);
                // Request code 120 ties the result to page 2.
                startActivityForResult(intent, 120);


                return false;
            }
        });

        list_status30.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                childStatus30.get(groupPosition).get(childPosition).put("hasUnreadMessage", "false");

                boolean hasUnreadMessage = false;
                for(int i=0; i<childStatus30.get(groupPosition).size(); i++){

                    if (childStatus30.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")) { hasUnreadMessage = true; }
                }
                if (!hasUnreadMessage) groupStatus30.get(groupPosition).put("hasUnreadMessage", "false");

                // 更新group listview介面
                adapterStatus30.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), AirChatRoomActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("mapGroup", groupStatus30.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus30.get(groupPosition).get(childPosition));
                bundle.putString("className", "Completed");

                // 待評價
                intent.putExtras(bundle);
                // Request code 130 ties the result to page 3.
                startActivityForResult(intent, 130);


                return false;
            }
        });

        list_status05.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                childStatus05.get(groupPosition).get(childPosition).put("hasUnreadMessage", "false");

                boolean hasUnreadMessage = false;
                for(int i=0; i<childStatus05.get(groupPosition).size(); i++){

                    if (childStatus05.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")) { hasUnreadMessage = true; }
                }
                if (!hasUnreadMessage) groupStatus05.get(groupPosition).put("hasUnreadMessage", "false");

                // 更新group listview介面
                adapterStatus05.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), AirChatRoomActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("mapGroup", groupStatus05.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus05.get(groupPosition).get(childPosition));
                bundle.putString("className", "Completed");

                // 已完成
                intent.putExtras(bundle);
                // Request code 105 ties the result to page 4.
                startActivityForResult(intent, 105);


                return false;
            }
        });

        // The same four-colour spinner scheme is applied to all five pages.
        sr_status01.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        sr_status10.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        sr_status20.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        sr_status30.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        sr_status05.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Swiping on pages 0 to 3 reloads every page through QueryAllData, which skips any page
        // still loading.
        sr_status01.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                QueryAllData();
            }
        });

        sr_status10.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                QueryAllData();
            }
        });

        sr_status20.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                QueryAllData();
            }
        });

        sr_status30.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                QueryAllData();
            }
        });

        sr_status05.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Page 4's swipe reloads only its own list and calls QueryStatus05 without the
                // isLoading check.
                QueryStatus05();
            }
        });
    }

    // 初始化組件
    private void InitView(View v){
        // 標籤
        tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        // ViewPage
        view_pager = (ViewPager) v.findViewById(R.id.view_pager);
        // Wheel
        progress_wheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
        // Shown together with progress_wheel while a rating is being sent.
        img_circle_bg = (ImageView) v.findViewById(R.id.img_circle_bg);

        // 繼承自訂View
        view_status01 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        // Each page is its own inflation of the same layout with no parent, so ids repeat across
        // pages. Every lookup below therefore goes through that page's own root view.
        view_status10 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        view_status20 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        view_status30 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        view_status05 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);

        // 繼承 ExpandbaleListview
        list_status01 = (FloatingGroupExpandableListView) view_status01.findViewById(R.id.expandable_list);
        // Each list comes from its own page root, so each one is bound to one status.
        list_status10 = (FloatingGroupExpandableListView) view_status10.findViewById(R.id.expandable_list);
        list_status20 = (FloatingGroupExpandableListView) view_status20.findViewById(R.id.expandable_list);
        list_status30 = (FloatingGroupExpandableListView) view_status30.findViewById(R.id.expandable_list);
        list_status05 = (FloatingGroupExpandableListView) view_status05.findViewById(R.id.expandable_list);

        // 下拉更新控制
        sr_status01 = (SwipeRefreshLayout) view_status01.findViewById(R.id.swipe_container);
        // Swipe containers come from the same page roots, matched by suffix with the lists above.
        sr_status10 = (SwipeRefreshLayout) view_status10.findViewById(R.id.swipe_container);
        sr_status20 = (SwipeRefreshLayout) view_status20.findViewById(R.id.swipe_container);
        sr_status30 = (SwipeRefreshLayout) view_status30.findViewById(R.id.swipe_container);
        sr_status05 = (SwipeRefreshLayout) view_status05.findViewById(R.id.swipe_container);

        // 無資料的佈局
        rly_no_data_status01 = (RelativeLayout) view_status01.findViewById(R.id.rly_no_data);
        // No-data layouts are taken from the same roots and toggled by the queries.
        rly_no_data_status10 = (RelativeLayout) view_status10.findViewById(R.id.rly_no_data);
        rly_no_data_status20 = (RelativeLayout) view_status20.findViewById(R.id.rly_no_data);
        rly_no_data_status30 = (RelativeLayout) view_status30.findViewById(R.id.rly_no_data);
        rly_no_data_status05 = (RelativeLayout) view_status05.findViewById(R.id.rly_no_data);

        // 提供頁面的數量
        views = new ArrayList<View>();
        // The add order fixes the pager positions: 01, 10, 20, 30 and 05 at 0 to 4. This must
        // match the titles, the request codes and onPageSelected's position checks.
        views.add(view_status01);
        views.add(view_status10);
        views.add(view_status20);
        views.add(view_status30);
        views.add(view_status05);
    }

    // ViewPager Adapter
    public class LetsCargoPagerAdapter extends PagerAdapter{

        /** 顯示的標題 */
        String[] titles;
        /** 提供顯示的View */
        List<View> views;

        /**
         * Keeps the caller's title array and view list themselves.
         */
        public LetsCargoPagerAdapter(String[] titles, List<View> views) {

            // 所有標題
            this.titles = titles;
            // 所有View的切換
            this.views = views;
        }

        // 取得View的數量
        @Override
        public int getCount() {

            // A null list gives zero pages.
            return views == null ? 0 : views.size();
        }

        // 取得標題
        @Override
        public CharSequence getPageTitle(int position) {

            // titles needs an entry for every page. The five titles match the five views.
            return titles[position];
        }

        // 加入對應頁面的View
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Adds the pre-built page view and returns it as the page key, which isViewFromObject
            // compares by identity.
            container.addView(views.get(position));
            return views.get(position);
        }

        // 移除對應頁面的View
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removing the view only detaches it. The list still holds it, with its list adapter
            // and rows, for the next instantiateItem.
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Works because instantiateItem returns the view itself as the key.
            return view == object;
        }
    }

    /**
     * Only page selection is handled. The scroll callbacks are left empty.
     */
    public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        /**
         * A page is queried on selection only the first time, when it is not loading and its
         * adapter is still null. Later reloads come from QueryAllData or a swipe.
         */
        @Override
        public void onPageSelected(int position) {

            // Passes the newly selected position to the tab strip, matching the initial
            // SetTabTextColor(0) call.
            tabs.SetTabTextColor(position);

            // The position checks follow the order in which InitView added the pages.
            if(position == 0){

                // 1: 1/進行中
                if(!isLoadingStatus01 && adapterStatus01 == null){ QueryStatus01(); }
            } else if(position == 1){

                // 2: 10/付款
                if (!isLoadingStatus10 && adapterStatus10 == null) { QueryStatus10(); }
            } else if(position == 2){

                // 3: 20/預約
                if (!isLoadingStatus20 && adapterStatus20 == null) { QueryStatus20(); }
            } else if(position == 3){

                // 4: 30/待評價
                if (!isLoadingStatus30 && adapterStatus30 == null) { QueryStatus30(); }
            } else if(position == 4){

                // 5: 5/已完成
                if (!isLoadingStatus05 && adapterStatus05 == null) { QueryStatus05(); }
            }
        }
    }
}
