/*
 * Shows the user's ocean orders in five swipeable tabs. Every order request passes
 * DeliveryMethod=1. Each tab is an expandable list of route groups, and each group has per-carrier
 * detail rows. onActivityCreated builds the pages and tabs, then fetches the per-tab new-activity
 * markers and the first tab's orders; the other tabs load when first selected. A swipe, a
 * broadcast, a successful rating or a flagged return from the chat screen refetches everything
 * through QueryAllData. Each fetch runs on its own thread, SetStatusData parses the JSON into
 * shared group and child lists, and the UI thread builds or notifies one adapter per tab.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderOceanFragment extends Fragment {
    /**
     * Base of every request URL. Each query appends a function path to it, and every order query
     * passes DeliveryMethod=1 with a status number.
     */
    private static final String LETSCARGO_API_ROOT = "https://api.shipping.example/api/odata/";
    /**
     * The five page roots, each an inflated copy of view_myorders_expandable. InitView puts them
     * into views in tab order 01, 10, 20, 30, 05.
     */
    private View view_status01,view_status05,view_status10,view_status20,view_status30;
    private PagerSlidingTabStrip tabs;
    private ViewPager view_pager;
    private String[]titles;
    private LetsCargoPagerAdapter letsCargoPagerAdapter;
    private SharedPreferences pref;
    /**
     * One list per page, each found inside its own page root. It is shown through the
     * WrapperExpandableListAdapter rather than the plain adapter.
     */
    private FloatingGroupExpandableListView list_status01,list_status05,list_status10,list_status20,list_status30;
    /**
     * Pull-to-refresh containers, one per page. Their spinners are started when a query begins and
     * stopped from the query's finally block.
     */
    private SwipeRefreshLayout sr_status01,sr_status05,sr_status10,sr_status20,sr_status30;
    /**
     * Per tab, one String map per route group, with the display keys that SetStatusData writes.
     * The adapter keeps a reference to this exact list, so after the first load it is cleared and
     * refilled, never replaced.
     */
    private ArrayList<HashMap<String, String>> groupStatus01,groupStatus05,groupStatus10,groupStatus20,groupStatus30;
    /**
     * Per tab, the detail rows of each group. Index i lines up with groupStatusXX index i, because
     * SetStatusData appends to both lists together.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>>childStatus01,childStatus05,childStatus10,childStatus20,childStatus30;
    private ToastManagement tm;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * Read once in onActivityCreated. The row renderers compare it with two fixed role strings,
     * and a value matching neither skips every role-specific branch.
     */
    private String userRole;
    /**
     * Set true when a query starts and reset to false through runOnUi in its finally block.
     * QueryAllData and onPageSelected skip a tab whose flag is set, so those callers never start a
     * second fetch for a busy tab.
     */
    private boolean isLoadingStatus01 = false,isLoadingStatus10 = false,isLoadingStatus20 = false,isLoadingStatus30 = false,isLoadingStatus05 = false;
    /**
     * Stays null until a tab's first successful load. onPageSelected treats null as never loaded,
     * and later loads only notify the existing adapter.
     */
    private SimpleExpandableListAdapter adapterStatus01,adapterStatus05,adapterStatus10,adapterStatus20,adapterStatus30;
    /**
     * The list is given this wrapper around the plain adapter. The stored wrapper is compared with
     * the list's current adapter to decide whether to wrap again.
     */
    private WrapperExpandableListAdapter wrapperAdapterStatus01,wrapperAdapterStatus05,wrapperAdapterStatus10,wrapperAdapterStatus20,wrapperAdapterStatus30;
    /**
     * Five booleans in tab order that QueryNewStatus builds for the tab strip. The same list
     * object is cleared and refilled on later queries.
     */
    private ArrayList<Boolean>aryNewStatus;
    /**
     * Overlays that cover a page when its query fails or returns an empty array. They are hidden
     * again when a query returns rows.
     */
    private RelativeLayout rly_no_data_status01,rly_no_data_status05,rly_no_data_status10,rly_no_data_status20,rly_no_data_status30;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflates the container that holds the tab strip, the pager, the progress wheel and its
        // backdrop. The five tab pages themselves are inflated later, in InitView.
        View view = inflater.inflate(R.layout.view_my_order_detail, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Order matters here. getView only returns non-null after onCreateView has returned.
        // InitView must assign the view fields before SetEvent attaches listeners to them, and
        // views must exist before the pager adapter is built. The two initial fetches come last
        // because their UI steps use the tabs, the pager and sr_status01.
        View v = getView();
        tm = new ToastManagement(getActivity());
        pref = Application.getPreferences();
        // Becomes an empty string when no role was stored. An empty string matches neither role
        // string checked in SetStars and SetCompletedStars.
        userRole = pref.getString("UserRole","");
        // Titles pair by index with the views list: in_progress shows status01, payment shows
        // status10, booking shows status20, wait_rated shows status30 and completed02 shows
        // status05. Reordering one array means changing the other, onPageSelected and
        // QueryNewStatus's index reads.
        titles = new String[] {getResources().getString(R.string.in_progress),getResources().getString(R.string.payment),getResources().getString(R.string.booking),getResources().getString(R.string.wait_rated),getResources().getString(R.string.completed02)};
        InitView(v);
        SetEvent();

        letsCargoPagerAdapter = new LetsCargoPagerAdapter(titles,views);  // 建立ViewPagerAdapter
        // Hands the pager its five prebuilt pages. The tab strip is then attached to the same
        // pager so tab labels come from getPageTitle.
        view_pager.setAdapter(letsCargoPagerAdapter);
        tabs.setViewPager(view_pager);
        tabs.setOnPageChangeListener(new YOzOnPageChangeListener());
        // Colours tab 0 as selected, matching the pager's starting page. onPageSelected repeats
        // this for every later selection.
        tabs.SetTabTextColor(0);
        // Each broadcast with this action refetches every tab not already loading. onDestroyView
        // unregisters the receiver, so registration lasts exactly one view lifetime.
        getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter("com.peltevan.client.message.ocean"));

        // Only the first tab loads eagerly. The other four wait until their page is selected or a
        // full refresh runs.
        QueryNewStatus();
        QueryStatus01();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Pairs with registerReceiver in onActivityCreated. Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered, so the
        // two calls must stay one-to-one.
        getActivity().unregisterReceiver(mHandleMessageReceiver);
    }

    /**
     * Reads nothing from the intent, so any broadcast with the registered action triggers a full
     * refresh. A receiver registered without a handler runs on the main thread, which is where the
     * loading flags are read.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            QueryAllData();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // 返回後依 isBackNeedRefresh 決定是否重新查詢
        if (resultCode == getActivity().RESULT_OK && requestCode == 201){
            // Each request code pairs with one tab's child-click listener in SetEvent: 201
            // status01, 210 status10, 220 status20, 230 status30 and 205 status05. Every branch
            // refetches all tabs only when the extras carry isBackNeedRefresh true. A cancelled
            // result or an absent flag, which getBoolean reads as false, leaves the lists
            // unchanged.
            if (data.getExtras().getBoolean("isBackNeedRefresh")){
                QueryAllData();
            }
        }else if(resultCode == getActivity().RESULT_OK && requestCode == 210){
            if (data.getExtras().getBoolean("isBackNeedRefresh")){
                QueryAllData();
            }
        }else if(resultCode == getActivity().RESULT_OK && requestCode == 220){
            if (data.getExtras().getBoolean("isBackNeedRefresh")){
                QueryAllData();
            }
        }else if(resultCode == getActivity().RESULT_OK && requestCode == 230){
            if (data.getExtras().getBoolean("isBackNeedRefresh")){
                QueryAllData();
            }
        }else if(resultCode == getActivity().RESULT_OK && requestCode == 205){
            if (data.getExtras().getBoolean("isBackNeedRefresh")){
                QueryAllData();
            }
        }
    }

    /**
     * Refreshes the new markers and all five tabs, skipping any query whose flag shows it is still
     * running. Overlapping triggers, such as a swipe during a broadcast refresh, therefore fold
     * into the fetches already in flight. Every caller in this file runs on the UI thread, and the
     * plain boolean flags rely on that.
     */
    private void QueryAllData(){
        if (!isLoadingNewStatus){
            QueryNewStatus();
        }
        if (!isLoadingStatus01){
            QueryStatus01();
        }
        if (!isLoadingStatus10){
            QueryStatus10();
        }
        if (!isLoadingStatus20){
            QueryStatus20();
        }
        if (!isLoadingStatus30){
            QueryStatus30();
        }
        if (!isLoadingStatus05){
            QueryStatus05();
        }
    }

    /**
     * Posts the runnable to the UI thread while the fragment still has its activity.
     */
    private void runOnUi(final Runnable runnable) {
        Activity activity = getActivity();
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time because the fragment can lose its activity between
                // posting and execution. Both checks silently drop the runnable, flag resets
                // included.
                if(getActivity() != null) runnable.run();
            }
        });
    }

    /**
     * Page roots handed to LetsCargoPagerAdapter. InitView fills the list once, in tab order.
     */
    private ArrayList<View>views;
    /**
     * Whole-star value picked in the rating dialog. ShowRating resets it to 0 on opening, and
     * PostRating reads it after OK. Zero means nothing has been picked yet.
     */
    private int score = 0;
    private boolean isLoadingNewStatus = false;
    /**
     * Fetches the per-tab new-activity markers for the tab strip. The HTTP call runs on a new
     * thread and touches views only through runOnUi. A non-200 reply or an IOException changes
     * nothing on screen, and the finally block clears the loading flag in every case.
     */
    private void QueryNewStatus(){
        isLoadingNewStatus = true;
        Log.i("YOzURL",LETSCARGO_API_ROOT + "User_Order/Func.GetLastestStatus(DeliveryMethod=1)");
        //建立連線
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                JsonReader reader = null;
                try {
                    URL url = new URL(LETSCARGO_API_ROOT + "User_Order/Func.GetLastestStatus(DeliveryMethod=1)");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    // Builds an HTTP Basic header from the stored user name and password joined by
                    // a colon, Base64-encoded from their default-charset bytes. Every GET in this
                    // file builds the same header. Empty preferences give the encoding of ":".
                    SharedPreferences pref = Application.getPreferences();
                    String id_pwd = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode(id_pwd.getBytes()));
                    conn.setRequestProperty("Authorization",auth);

                    // getResponseCode sends the request and waits for the status. Only 200 leads
                    // to parsing; any other code ends this fetch silently.
                    int response = conn.getResponseCode();
                    if (response == 200) {
                        reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        // Only the reply's top-level "value" array is used. Of that array, only
                        // the first element is read.
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null){
                                    // The same list object is reused, so the reference already
                                    // held by the tab strip sees the new values. It is cleared,
                                    // then five entries are appended.
                                    if (aryNewStatus == null){
                                        aryNewStatus = new ArrayList<Boolean>();
                                    }else {
                                        aryNewStatus.clear();
                                    }

                                    // A tab's marker is true when the Unread or the HasNew array
                                    // is true at a fixed index. The five checks run in tab order
                                    // 01, 10, 20, 30, 05 and read indices 2, 4, 5, 6 and 3. That
                                    // way aryNewStatus.get(i) matches pager position i. Both
                                    // arrays need at least seven entries.
                                    if (result.get(0).getAsJsonObject().get("Unread").getAsJsonArray().get(2).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew").getAsJsonArray().get(2).getAsBoolean()){
                                        aryNewStatus.add(true);
                                    }else {
                                        aryNewStatus.add(false);
                                    }

                                    if (result.get(0).getAsJsonObject().get("Unread").getAsJsonArray().get(4).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew").getAsJsonArray().get(4).getAsBoolean()){
                                        aryNewStatus.add(true);
                                    }else {
                                        aryNewStatus.add(false);
                                    }

                                    if (result.get(0).getAsJsonObject().get("Unread").getAsJsonArray().get(5).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew").getAsJsonArray().get(5).getAsBoolean()){
                                        aryNewStatus.add(true);
                                    }else {
                                        aryNewStatus.add(false);
                                    }

                                    if (result.get(0).getAsJsonObject().get("Unread").getAsJsonArray().get(6).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew").getAsJsonArray().get(6).getAsBoolean()){
                                        aryNewStatus.add(true);
                                    }else {
                                        aryNewStatus.add(false);
                                    }

                                    if (result.get(0).getAsJsonObject().get("Unread").getAsJsonArray().get(3).getAsBoolean() || result.get(0).getAsJsonObject().get("HasNew").getAsJsonArray().get(3).getAsBoolean()){
                                        aryNewStatus.add(true);
                                    }else {
                                        aryNewStatus.add(false);
                                    }

                                    // Passes the markers under the "ocean" key. It then recolours
                                    // the tabs for the page currently shown, so the markers appear
                                    // without waiting for a page change.
                                    tabs.SetNewStatus(aryNewStatus,"ocean");
                                    tabs.SetTabTextColor(view_pager.getCurrentItem());
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing the reader and disconnecting happen whether parsing succeeded or
                    // threw. A failing close is only logged, so the flag reset below still runs.
                    if (reader != null) {
                        try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (conn != null) { conn.disconnect(); }
                    // Posted through runOnUi so the flag is only written on the UI thread, where
                    // QueryAllData reads it.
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

    /**
     * Fetches tab 0's orders (Status=1, newest chat first) into groupStatus01 and childStatus01.
     * The HTTP work runs on a new thread. Results, error toasts and the overlay are applied
     * through runOnUi, and the finally block always posts the flag reset and stops the spinner.
     * The other four Query methods follow this path with their own URL, fields and adapter setter.
     */
    private void QueryStatus01(){
        isLoadingStatus01 = true;
        // Posted rather than called directly, so setRefreshing runs on a later turn of the view's
        // message queue. This method's first call comes from onActivityCreated. The other four
        // queries set their spinner directly.
        sr_status01.post(new Runnable() {
            @Override
            public void run() {
                sr_status01.setRefreshing(true);
            }
        });
        Log.i("YOzURL",LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=1)?$orderby=LastChatDate%20desc");
        //建立連線
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                JsonReader reader = null;
                try {
                    URL url = new URL(LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=1)?$orderby=LastChatDate%20desc");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String id_pwd = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode(id_pwd.getBytes()));
                    conn.setRequestProperty("Authorization",auth);

                    int response = conn.getResponseCode();
                    // Any status other than 200 counts as a failed query. The else branch toasts
                    // and shows the overlay, and the existing rows stay as they were.
                    if (response == 200) {
                        reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        // Parsing runs here on the worker thread. Only the resulting array crosses
                        // to the UI thread, as a final local captured by the runnable.
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // An empty array still goes through SetStatus01Adapter. That
                                // clears rows left from an earlier load, while the overlay covers
                                // the now-empty list.
                                if (result == null){
                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status01.setVisibility(View.VISIBLE);
                                }else {
                                    if (result.size() > 0){
                                        rly_no_data_status01.setVisibility(View.GONE);
                                    }else {
                                        rly_no_data_status01.setVisibility(View.VISIBLE);
                                    }

                                    // Runs on the UI thread because it mutates the lists the
                                    // adapter reads from and then notifies the adapter.
                                    SetStatus01Adapter(result);
                                }
                            }
                        });
                    } else {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                                rly_no_data_status01.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (IOException e) {
                    // A network failure gets the same toast and overlay as a non-200 reply. The
                    // earlier rows stay in the list beneath the overlay.
                    e.printStackTrace();
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                            rly_no_data_status01.setVisibility(View.VISIBLE);
                        }
                    });
                } finally {
                    if (reader != null) {
                        try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    // Runs after success, failure or exception alike. The connection is released
                    // before the UI learns that loading is over.
                    if (conn != null) { conn.disconnect(); }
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

    /**
     * Tab 1 fetch with Status=10, following QueryStatus01's structure. The spinner is set directly
     * here rather than posted.
     */
    private void QueryStatus10(){
        isLoadingStatus10 = true;
        sr_status10.setRefreshing(true);
        Log.i("YOzURL",LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=10)?$orderby=LastChatDate%20desc");
        //建立連線
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                JsonReader reader = null;
                try {
                    URL url = new URL(LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=10)?$orderby=LastChatDate%20desc");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String id_pwd = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode(id_pwd.getBytes()));
                    conn.setRequestProperty("Authorization",auth);

                    int response = conn.getResponseCode();
                    // Same rule as tab 0: only a 200 reply is parsed, and any other code shows the
                    // failure toast and overlay.
                    if (response == 200) {
                        reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null){
                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status10.setVisibility(View.VISIBLE);
                                }else {
                                    if (result.size() > 0){
                                        rly_no_data_status10.setVisibility(View.GONE);
                                    }else {
                                        rly_no_data_status10.setVisibility(View.VISIBLE);
                                    }

                                    // Hands the parsed array to tab 1's setter. The setter refills
                                    // the shared lists and creates the adapter on first use.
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
                } finally {
                    if (reader != null) {
                        try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (conn != null) { conn.disconnect(); }
                    // Clears tab 1's flag and spinner whichever way the request ended.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingStatus10 = false;
                            sr_status10.setRefreshing(false);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Tab 2 fetch with Status=20. It matches QueryStatus10 except for the URL, flag, spinner,
     * overlay and adapter setter, and the five Query methods have to change together.
     */
    private void QueryStatus20(){
        isLoadingStatus20 = true;
        sr_status20.setRefreshing(true);
        Log.i("YOzURL",LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=20)?$orderby=LastChatDate%20desc");
        //建立連線
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                JsonReader reader = null;
                try {
                    URL url = new URL(LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=20)?$orderby=LastChatDate%20desc");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String id_pwd = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode(id_pwd.getBytes()));
                    conn.setRequestProperty("Authorization",auth);

                    int response = conn.getResponseCode();
                    if (response == 200) {
                        reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        // Same single "value" array as the other order queries; every element is
                        // one route group.
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null){
                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status20.setVisibility(View.VISIBLE);
                                }else {
                                    if (result.size() > 0){
                                        rly_no_data_status20.setVisibility(View.GONE);
                                    }else {
                                        rly_no_data_status20.setVisibility(View.VISIBLE);
                                    }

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
                } finally {
                    if (reader != null) {
                        try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (conn != null) { conn.disconnect(); }
                    // Clears tab 2's flag and spinner for every outcome. A later QueryAllData or
                    // page selection can then start a new fetch.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingStatus20 = false;
                            sr_status20.setRefreshing(false);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Tab 3 fetch with Status=30. Its rows render through SetCompletedStars, which reads the
     * per-row Status and OrderCompleteDate that SetStatusData stores.
     */
    private void QueryStatus30(){
        isLoadingStatus30 = true;
        sr_status30.setRefreshing(true);
        Log.i("YOzURL",LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=30)?$orderby=LastChatDate%20desc");
        //建立連線
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                JsonReader reader = null;
                try {
                    URL url = new URL(LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=30)?$orderby=LastChatDate%20desc");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String id_pwd = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode(id_pwd.getBytes()));
                    conn.setRequestProperty("Authorization",auth);

                    int response = conn.getResponseCode();
                    if (response == 200) {
                        reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null){
                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status30.setVisibility(View.VISIBLE);
                                }else {
                                    if (result.size() > 0){
                                        rly_no_data_status30.setVisibility(View.GONE);
                                    }else {
                                        rly_no_data_status30.setVisibility(View.VISIBLE);
                                    }

                                    // Refills tab 3's lists on the UI thread. An empty reply
                                    // leaves both lists empty behind the overlay.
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
                } finally {
                    if (reader != null) {
                        try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (conn != null) { conn.disconnect(); }
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingStatus30 = false;
                            sr_status30.setRefreshing(false);
                        }
                    });
                }
            }
        };
        thread.start();
    }


    /**
     * Tab 4 fetch. It belongs to the status05 fields and pager position 4, and its URL requests
     * Status=5.
     */
    private void QueryStatus05(){
        isLoadingStatus05 = true;
        sr_status05.setRefreshing(true);
        Log.i("YOzURL",LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=5)?$orderby=LastChatDate%20desc");
        //建立連線
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                JsonReader reader = null;
                try {
                    URL url = new URL(LETSCARGO_API_ROOT + "User_Order/Func.Get_Orders(DeliveryMethod=1,Status=5)?$orderby=LastChatDate%20desc");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String id_pwd = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String auth = "Basic " + new String(new Base64().encode(id_pwd.getBytes()));
                    conn.setRequestProperty("Authorization",auth);

                    int response = conn.getResponseCode();
                    if (response == 200) {
                        reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null){
                                    tm.ShowToast(getString(R.string.query_fail));
                                    rly_no_data_status05.setVisibility(View.VISIBLE);
                                }else {
                                    if (result.size() > 0){
                                        rly_no_data_status05.setVisibility(View.GONE);
                                    }else {
                                        rly_no_data_status05.setVisibility(View.VISIBLE);
                                    }

                                    // Refills tab 4's lists on the UI thread. Tab 4 shares
                                    // SetCompletedStars with tab 3.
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
                } finally {
                    if (reader != null) {
                        try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (conn != null) { conn.disconnect(); }
                    // Clears tab 4's flag and spinner for every outcome.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingStatus05 = false;
                            sr_status05.setRefreshing(false);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Rebuilds tab 0's data and creates its adapter on the first call. Existing lists are cleared
     * in place because SimpleExpandableListAdapter keeps the list references it was constructed
     * with; fresh lists would leave it showing old rows. SetStatusData appends groups and children
     * together, keeping their indices matched.
     */
    private void SetStatus01Adapter(JsonArray result){
        if (groupStatus01 != null && childStatus01 != null){
            groupStatus01.clear();
            childStatus01.clear();
        }else {
            // First call only: these are the list objects the adapter below will hold for the
            // fragment's lifetime.
            groupStatus01 = new ArrayList<HashMap<String, String>>();
            childStatus01 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        // Converts the Gson array back to JSON text so SetStatusData can parse it with org.json. A
        // malformed group ends parsing there, and the groups finished before it stay in the lists.
        SetStatusData(result.toString(),groupStatus01,childStatus01);

        // Group rows bind both location lines, their English forms and the child count. Child rows
        // bind carrier names, freight text, company, rating text and contact fields. Tab 0's
        // mapping has no OrderNumber, and its order-number block stays as the layout defines it.
        if (adapterStatus01 == null){
            adapterStatus01 = new SimpleExpandableListAdapter(getActivity(),
                    groupStatus01,      // Creating group List.
                    R.layout.item_group,             // Group item layout XML.
                    new String[] { "LocFrom","LocTo","ChildDataQuantity","LocFromEng","LocToEng" },                 // the key of group item.
                    new int[] { R.id.txt_loc_from,R.id.txt_loc_to,R.id.txt_total_num,R.id.txt_loc_from_eng,R.id.txt_loc_to_eng }, // ID of each group item.-Data under the key goes into this TextView.
                    childStatus01,
                    R.layout.item_child,
                    new String[]{"CarrierChinese","CarrierEnglish","TotalFreightText","CompanyName","RatingText","ID","Contact","Phone","Email"},
                    new int[]{R.id.txt_carrier_chinese,R.id.txt_carrier_english,R.id.txt_total_freight,R.id.txt_forwarder_name,R.id.txt_star,R.id.txt_forwarder_id,R.id.txt_forwarder_contact,R.id.txt_forwarder_phone,R.id.txt_forwarder_email}
            ){
                @Override
                public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
                    View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);

                    // The flags are "true" or "false" strings written by SetStatusData, so one
                    // branch runs per flag. Rows are recycled, which is why each flag sets both
                    // the visible and the gone state.
                    if (groupStatus01.get(groupPosition).get("hasUnreadMessage").equals("true")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    }else if (groupStatus01.get(groupPosition).get("hasUnreadMessage").equals("false")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus01.get(groupPosition).get("isNew").equals("true")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    }else if (groupStatus01.get(groupPosition).get("isNew").equals("false")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    if (groupStatus01.get(groupPosition).get("isUnderConfirm").equals("true")){
                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.VISIBLE);
                    }else if (groupStatus01.get(groupPosition).get("isUnderConfirm").equals("false")){
                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.GONE);
                    }

                    // Rotated on every bind, because a recycled view may still carry another
                    // group's rotation.
                    ImageView img_arrow = (ImageView)groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded){
                        img_arrow.setRotation(180);
                    }else {
                        img_arrow.setRotation(0);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                    // adapterType 1 is the case in which SetStars hides the action button.
                    return SetStars(childRenderer,groupPosition,childPosition,childStatus01,1);
                }
            };

            // The floating-group list receives the wrapper, not the plain adapter.
            wrapperAdapterStatus01 = new WrapperExpandableListAdapter(adapterStatus01);
            list_status01.setAdapter(wrapperAdapterStatus01);
        }else {
            // Later loads only notify, since the lists were refilled in place. A new wrapper is
            // built only when the list no longer holds the stored one.
            adapterStatus01.notifyDataSetChanged();
            if (list_status01.getExpandableListAdapter() != wrapperAdapterStatus01) {
                wrapperAdapterStatus01 = new WrapperExpandableListAdapter(adapterStatus01);
                list_status01.setAdapter(wrapperAdapterStatus01);
            }
        }
    }

    /**
     * Tab 1 version of SetStatus01Adapter. Its child mapping adds OrderNumber, bound to
     * txt_order_number.
     */
    private void SetStatus10Adapter(JsonArray result){
        if (groupStatus10 != null && childStatus10 != null){
            groupStatus10.clear();
            childStatus10.clear();
        }else {
            groupStatus10 = new ArrayList<HashMap<String, String>>();
            childStatus10 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        // Parses into tab 1's own lists. The adapter built below on first use keeps those same
        // references.
        SetStatusData(result.toString(),groupStatus10,childStatus10);

        if (adapterStatus10 == null){
            adapterStatus10 = new SimpleExpandableListAdapter(getActivity(),
                    groupStatus10,      // Creating group List.
                    R.layout.item_group,             // Group item layout XML.
                    new String[] { "LocFrom","LocTo","ChildDataQuantity","LocFromEng","LocToEng" },                 // the key of group item.
                    new int[] { R.id.txt_loc_from,R.id.txt_loc_to,R.id.txt_total_num,R.id.txt_loc_from_eng,R.id.txt_loc_to_eng }, // ID of each group item.-Data under the key goes into this TextView.
                    childStatus10,
                    R.layout.item_child,
                    new String[]{"CarrierChinese","CarrierEnglish","TotalFreightText","CompanyName","RatingText","ID","Contact","Phone","Email","OrderNumber"},
                    new int[]{R.id.txt_carrier_chinese,R.id.txt_carrier_english,R.id.txt_total_freight,R.id.txt_forwarder_name,R.id.txt_star,R.id.txt_forwarder_id,R.id.txt_forwarder_contact,R.id.txt_forwarder_phone,R.id.txt_forwarder_email,R.id.txt_order_number}
            ){
                @Override
                public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
                    View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);

                    // Same string-flag checks as tab 0: unread, new and under-confirm markers,
                    // each setting both states for recycled rows.
                    if (groupStatus10.get(groupPosition).get("hasUnreadMessage").equals("true")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    }else if (groupStatus10.get(groupPosition).get("hasUnreadMessage").equals("false")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus10.get(groupPosition).get("isNew").equals("true")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    }else if (groupStatus10.get(groupPosition).get("isNew").equals("false")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    if (groupStatus10.get(groupPosition).get("isUnderConfirm").equals("true")){
                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.VISIBLE);
                    }else if (groupStatus10.get(groupPosition).get("isUnderConfirm").equals("false")){
                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.GONE);
                    }

                    ImageView img_arrow = (ImageView)groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded){
                        img_arrow.setRotation(180);
                    }else {
                        img_arrow.setRotation(0);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                    // Shown on every bind in tabs 1 to 4, whose child mappings include the order
                    // number.
                    childRenderer.findViewById(R.id.rly_order_number).setVisibility(View.VISIBLE);

                    // adapterType 10 makes SetStars show a payment button for the first role
                    // string and hide it for the second.
                    return SetStars(childRenderer,groupPosition,childPosition,childStatus10,10);
                }
            };

            wrapperAdapterStatus10 = new WrapperExpandableListAdapter(adapterStatus10);
            list_status10.setAdapter(wrapperAdapterStatus10);
        }else {
            // Later loads notify the existing adapter and re-wrap only when the list's adapter has
            // changed.
            adapterStatus10.notifyDataSetChanged();
            if (list_status10.getExpandableListAdapter() != wrapperAdapterStatus10) {
                wrapperAdapterStatus10 = new WrapperExpandableListAdapter(adapterStatus10);
                list_status10.setAdapter(wrapperAdapterStatus10);
            }
        }
    }

    /**
     * Tab 2 version, with the same in-place refill and single adapter as tab 1.
     */
    private void SetStatus20Adapter(JsonArray result){
        if (groupStatus20 != null && childStatus20 != null){
            groupStatus20.clear();
            childStatus20.clear();
        }else {
            groupStatus20 = new ArrayList<HashMap<String, String>>();
            childStatus20 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        SetStatusData(result.toString(),groupStatus20,childStatus20);

        if (adapterStatus20 == null){
            adapterStatus20 = new SimpleExpandableListAdapter(getActivity(),
                    groupStatus20,      // Creating group List.
                    R.layout.item_group,             // Group item layout XML.
                    new String[] { "LocFrom","LocTo","ChildDataQuantity","LocFromEng","LocToEng" },                 // the key of group item.
                    new int[] { R.id.txt_loc_from,R.id.txt_loc_to,R.id.txt_total_num,R.id.txt_loc_from_eng,R.id.txt_loc_to_eng }, // ID of each group item.-Data under the key goes into this TextView.
                    childStatus20,
                    R.layout.item_child,
                    new String[]{"CarrierChinese","CarrierEnglish","TotalFreightText","CompanyName","RatingText","ID","Contact","Phone","Email","OrderNumber"},
                    new int[]{R.id.txt_carrier_chinese,R.id.txt_carrier_english,R.id.txt_total_freight,R.id.txt_forwarder_name,R.id.txt_star,R.id.txt_forwarder_id,R.id.txt_forwarder_contact,R.id.txt_forwarder_phone,R.id.txt_forwarder_email,R.id.txt_order_number}
            ){
                @Override
                public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
                    View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);

                    // The group flags are again compared as "true"/"false" strings from
                    // SetStatusData.
                    if (groupStatus20.get(groupPosition).get("hasUnreadMessage").equals("true")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    }else if (groupStatus20.get(groupPosition).get("hasUnreadMessage").equals("false")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus20.get(groupPosition).get("isNew").equals("true")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    }else if (groupStatus20.get(groupPosition).get("isNew").equals("false")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    if (groupStatus20.get(groupPosition).get("isUnderConfirm").equals("true")){
                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.VISIBLE);
                    }else if (groupStatus20.get(groupPosition).get("isUnderConfirm").equals("false")){
                        groupRenderer.findViewById(R.id.txt_book).setVisibility(View.GONE);
                    }

                    ImageView img_arrow = (ImageView)groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded){
                        img_arrow.setRotation(180);
                    }else {
                        img_arrow.setRotation(0);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                    childRenderer.findViewById(R.id.rly_order_number).setVisibility(View.VISIBLE);

                    // adapterType 20 reverses tab 1's role rule. The button is hidden for the
                    // first role string and shown as a confirm button for the second.
                    return SetStars(childRenderer,groupPosition,childPosition,childStatus20,20);
                }
            };

            // Built once, on the first successful load of tab 2.
            wrapperAdapterStatus20 = new WrapperExpandableListAdapter(adapterStatus20);
            list_status20.setAdapter(wrapperAdapterStatus20);
        }else {
            adapterStatus20.notifyDataSetChanged();
            if (list_status20.getExpandableListAdapter() != wrapperAdapterStatus20) {
                wrapperAdapterStatus20 = new WrapperExpandableListAdapter(adapterStatus20);
                list_status20.setAdapter(wrapperAdapterStatus20);
            }
        }
    }

    /**
     * Tab 3 version. Its group rows show the rating marker from isCanRate instead of the booking
     * marker, and its children go through SetCompletedStars.
     */
    private void SetStatus30Adapter(JsonArray result){
        if (groupStatus30 != null && childStatus30 != null){
            groupStatus30.clear();
            childStatus30.clear();
        }else {
            groupStatus30 = new ArrayList<HashMap<String, String>>();
            childStatus30 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        SetStatusData(result.toString(),groupStatus30,childStatus30);

        if (adapterStatus30 == null){
            adapterStatus30 = new SimpleExpandableListAdapter(getActivity(),
                    groupStatus30,      // Creating group List.
                    R.layout.item_group,             // Group item layout XML.
                    new String[] { "LocFrom","LocTo","ChildDataQuantity","LocFromEng","LocToEng" },                 // the key of group item.
                    new int[] { R.id.txt_loc_from,R.id.txt_loc_to,R.id.txt_total_num,R.id.txt_loc_from_eng,R.id.txt_loc_to_eng }, // ID of each group item.-Data under the key goes into this TextView.
                    childStatus30,
                    R.layout.item_child,
                    new String[]{"CarrierChinese","CarrierEnglish","TotalFreightText","CompanyName","RatingText","ID","Contact","Phone","Email","OrderNumber"},
                    new int[]{R.id.txt_carrier_chinese,R.id.txt_carrier_english,R.id.txt_total_freight,R.id.txt_forwarder_name,R.id.txt_star,R.id.txt_forwarder_id,R.id.txt_forwarder_contact,R.id.txt_forwarder_phone,R.id.txt_forwarder_email,R.id.txt_order_number}
            ){
                @Override
                public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
                    View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);

                    if (groupStatus30.get(groupPosition).get("hasUnreadMessage").equals("true")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    }else if (groupStatus30.get(groupPosition).get("hasUnreadMessage").equals("false")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus30.get(groupPosition).get("isNew").equals("true")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    }else if (groupStatus30.get(groupPosition).get("isNew").equals("false")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    // Unlike the other flags, this one uses a plain else, so any value other than
                    // "true" hides the rating marker.
                    if (groupStatus30.get(groupPosition).get("isCanRate").equals("true")){
                        groupRenderer.findViewById(R.id.txt_give_rating).setVisibility(View.VISIBLE);
                    }else {
                        groupRenderer.findViewById(R.id.txt_give_rating).setVisibility(View.GONE);
                    }

                    ImageView img_arrow = (ImageView)groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded){
                        img_arrow.setRotation(180);
                    }else {
                        img_arrow.setRotation(0);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                    childRenderer.findViewById(R.id.rly_order_number).setVisibility(View.VISIBLE);

                    return SetCompletedStars(childRenderer,groupPosition,childPosition,childStatus30);
                }
            };

            // Built once, on the first successful load of tab 3.
            wrapperAdapterStatus30 = new WrapperExpandableListAdapter(adapterStatus30);
            list_status30.setAdapter(wrapperAdapterStatus30);
        }else {
            adapterStatus30.notifyDataSetChanged();
            if (list_status30.getExpandableListAdapter() != wrapperAdapterStatus30) {
                wrapperAdapterStatus30 = new WrapperExpandableListAdapter(adapterStatus30);
                list_status30.setAdapter(wrapperAdapterStatus30);
            }
        }
    }

    /**
     * Tab 4 version. Its group rows set only the unread and new markers and never touch txt_book.
     */
    private void SetStatus05Adapter(JsonArray result){
        if (groupStatus05 != null && childStatus05 != null){
            groupStatus05.clear();
            childStatus05.clear();
        }else {
            groupStatus05 = new ArrayList<HashMap<String, String>>();
            childStatus05 = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }

        SetStatusData(result.toString(),groupStatus05,childStatus05);

        if (adapterStatus05 == null){
            adapterStatus05 = new SimpleExpandableListAdapter(getActivity(),
                    groupStatus05,      // Creating group List.
                    R.layout.item_group,             // Group item layout XML.
                    new String[] { "LocFrom","LocTo","ChildDataQuantity","LocFromEng","LocToEng" },                 // the key of group item.
                    new int[] { R.id.txt_loc_from,R.id.txt_loc_to,R.id.txt_total_num,R.id.txt_loc_from_eng,R.id.txt_loc_to_eng }, // ID of each group item.-Data under the key goes into this TextView.
                    childStatus05,
                    R.layout.item_child,
                    new String[]{"CarrierChinese","CarrierEnglish","TotalFreightText","CompanyName","RatingText","ID","Contact","Phone","Email","OrderNumber"},
                    new int[]{R.id.txt_carrier_chinese,R.id.txt_carrier_english,R.id.txt_total_freight,R.id.txt_forwarder_name,R.id.txt_star,R.id.txt_forwarder_id,R.id.txt_forwarder_contact,R.id.txt_forwarder_phone,R.id.txt_forwarder_email,R.id.txt_order_number}
            ){
                @Override
                public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
                    View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);

                    if (groupStatus05.get(groupPosition).get("hasUnreadMessage").equals("true")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.VISIBLE);
                    }else if (groupStatus05.get(groupPosition).get("hasUnreadMessage").equals("false")){
                        groupRenderer.findViewById(R.id.txt_unread).setVisibility(View.GONE);
                    }

                    if (groupStatus05.get(groupPosition).get("isNew").equals("true")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                    }else if (groupStatus05.get(groupPosition).get("isNew").equals("false")){
                        groupRenderer.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                    }

                    ImageView img_arrow = (ImageView)groupRenderer.findViewById(R.id.img_arrow);
                    if (isExpanded){
                        img_arrow.setRotation(180);
                    }else {
                        img_arrow.setRotation(0);
                    }

                    return groupRenderer;
                }

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
                    View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                    childRenderer.findViewById(R.id.rly_order_number).setVisibility(View.VISIBLE);

                    // Shares SetCompletedStars with tab 3, so both tabs render per-row status,
                    // completion date and rating actions.
                    return SetCompletedStars(childRenderer,groupPosition,childPosition,childStatus05);
                }
            };

            wrapperAdapterStatus05 = new WrapperExpandableListAdapter(adapterStatus05);
            list_status05.setAdapter(wrapperAdapterStatus05);
        }else {
            // Later loads notify the existing adapter and re-wrap only when the list's adapter has
            // changed.
            adapterStatus05.notifyDataSetChanged();
            if (list_status05.getExpandableListAdapter() != wrapperAdapterStatus05) {
                wrapperAdapterStatus05 = new WrapperExpandableListAdapter(adapterStatus05);
                list_status05.setAdapter(wrapperAdapterStatus05);
            }
        }
    }

    /**
     * Parses a JSON array of route groups, appending to the given lists. Each element yields a
     * String map for the group row and a list of Object maps for its detail rows. The group is
     * added only after all its children parse, so an exception never leaves a half-built group. A
     * JSONException ends the whole parse at that point and is only logged.
     */
    private void SetStatusData(String result,ArrayList<HashMap<String, String>>groupOrders,ArrayList<ArrayList<HashMap<String, Object>>>childOrders){
        try{
            JSONArray jsonOceanOrderData = new JSONArray(result);	//原始訂單資料 (包含Order Detail)

            for(int i=0; i <= jsonOceanOrderData.length() - 1; i++){
                HashMap<String, String>groupData = new HashMap<String, String>();

                JSONObject value = jsonOceanOrderData.getJSONObject(i);
                groupData.put("LocationDeparture",value.getString("LocationDeparture"));
                groupData.put("LocationArrival", value.getString("LocationArrival"));
                // A JSON null becomes an empty string, so readers of the map get text rather than
                // null. Tons and TonsText always hold the same value.
                if (value.isNull("Tons")){
                    groupData.put("Tons","");
                    groupData.put("TonsText","");
                }else {
                    groupData.put("Tons", value.getString("Tons"));
                    groupData.put("TonsText", value.getString("Tons"));
                }

                // Keeps everything after the first "/" of the arrival string. For "A;B/C;D" it
                // stores "C;D", semicolon included.
                String strToLoc = value.getString("LocationArrival");
                String strLocToEnglish = strToLoc.substring(strToLoc.indexOf("/") + 1,strToLoc.length());
                groupData.put("LocToEnglish", strLocToEnglish);

                String strFrom = value.getString("LocationDeparture");
                String strTo = value.getString("LocationArrival");

                // Location strings must hold a ';' before a '/' and another ';' after it. For
                // "A;B/C;D", Loc joins "A" with the arrival's matching part by an arrow. LocFrom
                // becomes "A,B", from the parts before ';' and between ';' and '/'. LocFromEng
                // becomes "C,D", from the parts between '/' and the last ';' and after it.
                groupData.put("Loc", strFrom.substring(0,strFrom.indexOf(";")) + " \u2192 " + strTo.substring(0,strTo.indexOf(";")));
                groupData.put("LocFrom", strFrom.substring(0,strFrom.indexOf(";")) + "," + strFrom.substring(strFrom.indexOf(";") + 1,strFrom.indexOf("/")));
                groupData.put("LocTo",strTo.substring(0,strTo.indexOf(";")) + "," + strTo.substring(strTo.indexOf(";") + 1,strTo.indexOf("/")));

                String strFromEng = strFrom.substring(strFrom.indexOf("/") + 1,strFrom.lastIndexOf(";")) + "," + strFrom.substring(strFrom.lastIndexOf(";") + 1,strFrom.length());
                String strToEng = strTo.substring(strTo.indexOf("/") + 1,strTo.lastIndexOf(";")) + "," + strTo.substring(strTo.lastIndexOf(";") + 1,strTo.length());

                groupData.put("LocFromEng",strFromEng);
                groupData.put("LocToEng",strToEng);

                // Booleans are stored as "true"/"false" because group maps hold only Strings. The
                // getGroupView overrides compare against these exact strings.
                groupData.put("hasUnreadMessage",value.getBoolean("hasUnreadMessage") + "");
                groupData.put("isNew",value.getBoolean("isNew") + "");
                groupData.put("isCanRate",value.getBoolean("isCanRate") + "");
                groupData.put("isUnderConfirm",value.getBoolean("isUnderConfirm") + "");

                // This list is added to childOrders only after the inner loop. ChildDataQuantity
                // therefore equals the number of detail rows parsed.
                ArrayList<HashMap<String, Object>>childListData = new ArrayList<HashMap<String, Object>>();
                JSONArray jsonOceanOrderDetail = new JSONArray(value.getString("OrderDetail"));	// 原始訂單明細

                for(int j=0; j <= jsonOceanOrderDetail.length()-1; j++) {	//訂單明細
                    HashMap<String, Object>childData = new HashMap<String, Object>();
                    // The map is added before it is filled. If a later key is missing, the
                    // JSONException aborts the parse, and this partly filled row stays only in the
                    // discarded childListData.
                    childListData.add(childData);
                    JSONObject orderDetail = jsonOceanOrderDetail.getJSONObject(j);	// 訂單明細內容物件

                    childData.put("Carrier", orderDetail.getString("Carrier"));

                    // 以最後一個 "-" 分開英文與中文船公司名稱；沒有 "-" 時英文名稱為空
                    String strCarrier = orderDetail.getString("Carrier");
                    // Example: "Foo Bar-Baz" gives the English name "Foo Bar" and the Chinese name
                    // "Baz". With no dash, Math.max turns -1 into 0, so the English name is empty
                    // and the whole string becomes the Chinese name.
                    String strCarrierEnglish = strCarrier.substring(0,Math.max(strCarrier.lastIndexOf("-"),0)).trim();
                    String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-") + 1,strCarrier.length()).trim();

                    childData.put("CarrierEnglish", strCarrierEnglish);
                    childData.put("CarrierChinese", strCarrierChinese);

                    childData.put("CompanyName",orderDetail.getString("CompanyName"));
                    // Stored as the double's text: 4 becomes "4.0" and RatingText "(4.0)". The row
                    // renderers parse the plain form back to count stars.
                    childData.put("Rating",orderDetail.getDouble("Rating") + "");
                    childData.put("RatingText","(" + orderDetail.getDouble("Rating") + ")");
                    childData.put("Contact",orderDetail.getString("Contact"));
                    childData.put("Phone", orderDetail.getString("Phone"));
                    childData.put("ID",orderDetail.getString("ID"));
                    childData.put("Email",orderDetail.getString("Email"));
                    childData.put("hasPointReward",orderDetail.getBoolean("hasPointReward") + "");

                    // TotalFreight is an object with Value and Currency. A value of 1200 with
                    // "USD" gives "$1200.0 USD", since a Double concatenates with a decimal; zero
                    // or below gives "$-- USD". SetStars shows the description icon for those
                    // rows.
                    Double TotalFreight = orderDetail.getJSONObject("TotalFreight").getDouble("Value");
                    String Currency = orderDetail.getJSONObject("TotalFreight").getString("Currency");
                    childData.put("TotalFreight",TotalFreight + "");

                    if (TotalFreight <= 0){
                        childData.put("TotalFreightText","$-- " + Currency);
                    }else {
                        childData.put("TotalFreightText","$" + TotalFreight + " " + Currency);
                    }

                    childData.put("Currency",Currency);
                    childData.put("OrderId",orderDetail.getString("OrderId"));
                    childData.put("hasUnreadMessage",orderDetail.getBoolean("hasUnreadMessage") + "");
                    childData.put("isNew",orderDetail.getBoolean("isNew") + "");
                    childData.put("isUnderConfirm",orderDetail.getBoolean("isUnderConfirm") + "");
                    // Stored as integer text, so SetCompletedStars compares it with "2", "3" and
                    // "5".
                    childData.put("Status",orderDetail.getInt("Status") + "");

                    // A JSON null completion date becomes an empty string. SetCompletedStars
                    // slices the date only for Status "5".
                    if (orderDetail.isNull("OrderCompleteDate")){
                        childData.put("OrderCompleteDate", "");
                    }else {
                        childData.put("OrderCompleteDate", orderDetail.getString("OrderCompleteDate"));
                    }

                    if (orderDetail.getString("OrderNumber").isEmpty()){
                        childData.put("OrderNumber", "");
                    }else {
                        childData.put("OrderNumber", orderDetail.getString("OrderNumber"));
                    }
                }

                // The count shown in the group row, stored as text for the String map.
                groupData.put("ChildDataQuantity","" + childListData.size());
                groupOrders.add(groupData);
                childOrders.add(childListData);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Finishes a child row for tabs 0 to 2 after the adapter has bound its text fields. It sets
     * the message, reward, new, booking and description icons, the five stars and the
     * role-dependent action button. One try block covers every lookup and parse, so a missing key
     * stops binding at that point and the row is returned as far as it got.
     */
    private View SetStars(View childRenderer, final int groupPosition, final int childPosition,ArrayList<ArrayList<HashMap<String, Object>>>childOrders,final int adapterType) {
        final ImageView img_star01 = (ImageView) childRenderer.findViewById(R.id.img_star01);
        final ImageView img_star02 = (ImageView) childRenderer.findViewById(R.id.img_star02);
        final ImageView img_star03 = (ImageView) childRenderer.findViewById(R.id.img_star03);
        final ImageView img_star04 = (ImageView) childRenderer.findViewById(R.id.img_star04);
        final ImageView img_star05 = (ImageView) childRenderer.findViewById(R.id.img_star05);
        final ImageView img_message = (ImageView)childRenderer.findViewById(R.id.img_message);
        final ImageView img_diamond = (ImageView)childRenderer.findViewById(R.id.img_diamond);
        final ImageView img_corner02 = (ImageView)childRenderer.findViewById(R.id.img_corner02);
        ImageView img_book = (ImageView)childRenderer.findViewById(R.id.img_book);
        ImageView img_desc = (ImageView)childRenderer.findViewById(R.id.img_desc);
        final TextView txt_rated = (TextView)childRenderer.findViewById(R.id.txt_rated);

        try{
            // SetEvent's click listener sets this flag to "false" and notifies the adapter. The
            // icon therefore switches as soon as a row is opened.
            if (childOrders.get(groupPosition).get(childPosition).get("hasUnreadMessage").equals("true")){
                img_message.setImageResource(R.drawable.icon_have_message);
            }else if (childOrders.get(groupPosition).get(childPosition).get("hasUnreadMessage").equals("false")){
                img_message.setImageResource(R.drawable.icon_no_message);
            }

            if (childOrders.get(groupPosition).get(childPosition).get("hasPointReward").equals("true")){
                img_diamond.setVisibility(View.VISIBLE);
            }else if (childOrders.get(groupPosition).get(childPosition).get("hasPointReward").equals("false")){
                img_diamond.setVisibility(View.INVISIBLE);
            }

            if (childOrders.get(groupPosition).get(childPosition).get("isNew").equals("true")){
                img_corner02.setVisibility(View.VISIBLE);
            }else if (childOrders.get(groupPosition).get(childPosition).get("isNew").equals("false")){
                img_corner02.setVisibility(View.INVISIBLE);
            }

            // Unlike the other markers, a "false" flag makes this icon gone rather than invisible,
            // so it takes no space.
            if (childOrders.get(groupPosition).get(childPosition).get("isUnderConfirm").equals("true")){
                img_book.setVisibility(View.VISIBLE);
            }else if (childOrders.get(groupPosition).get(childPosition).get("isUnderConfirm").equals("false")){
                img_book.setVisibility(View.GONE);
            }

            // Rows whose freight is zero or below, the ones shown as "$--", get the description
            // icon. Tapping it opens MyOrderDescActivity with no extras.
            if (Double.parseDouble(childOrders.get(groupPosition).get(childPosition).get("TotalFreight").toString()) <= 0){
                img_desc.setVisibility(View.VISIBLE);
            }else {
                img_desc.setVisibility(View.GONE);
            }
            img_desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    startActivity(new Intent(getActivity(), MyOrderDescActivity.class));
                }
            });

            // Rounds the stored rating half up to whole stars: 3.5 gives 4 and 2.4 gives 2. A
            // result outside 0 to 5 matches no case and leaves the star images as the view last
            // had them.
            int rating = (int)(Math.round(Double.valueOf(Double.parseDouble(childOrders.get(groupPosition).get(childPosition).get("Rating").toString()))));

            switch(rating){
                case 0:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 1:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 2:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 3:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 4:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 5:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    break;
            }

            // Made visible only after the stars. A row whose binding threw earlier keeps whatever
            // visibility its view had.
            img_message.setVisibility(View.VISIBLE);

            // adapterType selects the action button: 10 and 20 depend on userRole, and any other
            // value hides it. In tabs 1 and 2, a role matching neither string leaves the button
            // untouched.
            if (adapterType == 10){
                if (userRole.equals("進出口公司")){
                    txt_rated.setVisibility(View.VISIBLE);
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setText(getString(R.string.go_pay));
                    txt_rated.setBackgroundResource(R.drawable.bg_pink_red);
                    txt_rated.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is set anew on every bind, replacing the one a recycled
                            // view carried. It only shows a toast.
                            tm.ShowToast("Payment, Coming soon");
                        }
                    });
                }else if (userRole.equals("海空貨運代理")){
                    txt_rated.setVisibility(View.GONE);
                }
            }else if (adapterType == 20){
                if (userRole.equals("進出口公司")){
                    txt_rated.setVisibility(View.GONE);
                }else if (userRole.equals("海空貨運代理")){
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
            }else {
                // Covers adapterType 1, tab 0, where rows never show the action button.
                txt_rated.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return childRenderer;
    }

    /**
     * Child-row renderer for tabs 3 and 4. Besides the icons and stars, it turns the row's Status
     * into the action button. For each role string, statuses "2", "3" and "5" get their own label,
     * colour and click action, and only the rating-pending case opens ShowRating. As in SetStars,
     * one try block covers every step.
     */
    private View SetCompletedStars(View childRenderer, final int groupPosition, final int childPosition, final ArrayList<ArrayList<HashMap<String, Object>>>childOrdersCompleted) {
        final ImageView img_star01 = (ImageView) childRenderer.findViewById(R.id.img_star01);
        final ImageView img_star02 = (ImageView) childRenderer.findViewById(R.id.img_star02);
        final ImageView img_star03 = (ImageView) childRenderer.findViewById(R.id.img_star03);
        final ImageView img_star04 = (ImageView) childRenderer.findViewById(R.id.img_star04);
        final ImageView img_star05 = (ImageView) childRenderer.findViewById(R.id.img_star05);
        final ImageView img_message = (ImageView)childRenderer.findViewById(R.id.img_message);
        final ImageView img_diamond = (ImageView)childRenderer.findViewById(R.id.img_diamond);
        final TextView txt_rated = (TextView)childRenderer.findViewById(R.id.txt_rated);
        final TextView txt_complete_date = (TextView)childRenderer.findViewById(R.id.txt_complete_date);
        final RelativeLayout rly_complete_date = (RelativeLayout) childRenderer.findViewById(R.id.rly_complete_date);
        ImageView img_corner = (ImageView)childRenderer.findViewById(R.id.img_corner);

        try{
            // Set before the flag checks here, unlike SetStars. The icon is visible even when a
            // later step throws.
            img_message.setVisibility(View.VISIBLE);
            if (childOrdersCompleted.get(groupPosition).get(childPosition).get("hasUnreadMessage").equals("true")){
                img_message.setImageResource(R.drawable.icon_have_message);
            }else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("hasUnreadMessage").equals("false")){
                img_message.setImageResource(R.drawable.icon_no_message);
            }

            if (childOrdersCompleted.get(groupPosition).get(childPosition).get("isNew").equals("true")){
                img_corner.setVisibility(View.VISIBLE);
            }else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("isNew").equals("false")){
                img_corner.setVisibility(View.INVISIBLE);
            }

            // Visible on every bind. For a Status other than 2, 3 or 5, the label, colour and
            // listener stay as the recycled view had them.
            txt_rated.setVisibility(View.VISIBLE);

            if (userRole.equals("進出口公司")){
                // For the first role string, Status "2" shows a grey waiting label whose tap only
                // toasts. Status "3" is the state in which this role can rate.
                if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("2")){
                    rly_complete_date.setVisibility(View.GONE);
                    txt_complete_date.setText("");
                    txt_rated.setText(getString(R.string.wait_rated));
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_gray04);
                    txt_rated.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tm.ShowToast(getString(R.string.chat_wait_score));
                        }
                    });
                }else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("3")){
                    rly_complete_date.setVisibility(View.GONE);
                    txt_complete_date.setText("");
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setText(getString(R.string.no_rated));
                    txt_rated.setBackgroundResource(R.drawable.bg_pink_red);
                    txt_rated.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ids are read from the list when tapped, at this row's captured
                            // positions, rather than at bind time.
                            String strOrderId = childOrdersCompleted.get(groupPosition).get(childPosition).get("OrderId").toString();
                            String strID = childOrdersCompleted.get(groupPosition).get(childPosition).get("ID").toString();
                            ShowRating(strOrderId,strID);
                        }
                    });
                }else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("5")){
                    String strDate = childOrdersCompleted.get(groupPosition).get(childPosition).get("OrderCompleteDate").toString();
                    // Needs at least ten characters shaped like yyyy?MM?dd. Characters 0-3, 5-6
                    // and 8-9 are joined with slashes, so "yyyy-MM-ddT..." shows as "yyyy/MM/dd".
                    // A shorter value throws, and the catch skips the rest of the row.
                    strDate = strDate.substring(0,4) + "/" + strDate.substring(5,7) + "/" + strDate.substring(8,10);
                    rly_complete_date.setVisibility(View.VISIBLE);
                    txt_complete_date.setText(strDate);
                    txt_rated.setText(getString(R.string.transaction_complete));
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_blue02);
                    txt_rated.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tm.ShowToast(getString(R.string.chat_evaluated));
                        }
                    });
                }
            }else if (userRole.equals("海空貨運代理")){
                // For the second role string the two statuses swap roles: "2" opens the rating
                // dialog and "3" shows an orange already-rated label.
                if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("2")){
                    rly_complete_date.setVisibility(View.GONE);
                    txt_complete_date.setText("");
                    txt_rated.setText(getString(R.string.no_rated));
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_pink_red);
                    txt_rated.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String strOrderId = childOrdersCompleted.get(groupPosition).get(childPosition).get("OrderId").toString();
                            String strID = childOrdersCompleted.get(groupPosition).get(childPosition).get("ID").toString();
                            ShowRating(strOrderId,strID);
                        }
                    });
                }else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("3")){
                    rly_complete_date.setVisibility(View.GONE);
                    txt_complete_date.setText("");
                    txt_rated.setText(getString(R.string.is_rated));
                    txt_rated.setTextColor(Color.WHITE);
                    txt_rated.setBackgroundResource(R.drawable.bg_orange01);
                    txt_rated.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tm.ShowToast(getString(R.string.my_order_is_evaluated));
                        }
                    });
                }else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("Status").equals("5")){
                    // Same date slicing as the first role's "5" case, with the same ten-character
                    // requirement.
                    String strDate = childOrdersCompleted.get(groupPosition).get(childPosition).get("OrderCompleteDate").toString();
                    strDate = strDate.substring(0,4) + "/" + strDate.substring(5,7) + "/" + strDate.substring(8,10);
                    rly_complete_date.setVisibility(View.VISIBLE);
                    txt_complete_date.setText(strDate);
                    txt_rated.setText(getString(R.string.transaction_complete));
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

            // Checked after the status branch. An exception in the date slicing above also skips
            // the diamond and the stars.
            if (childOrdersCompleted.get(groupPosition).get(childPosition).get("hasPointReward").equals("true")){
                img_diamond.setVisibility(View.VISIBLE);
            }else if (childOrdersCompleted.get(groupPosition).get(childPosition).get("hasPointReward").equals("false")){
                img_diamond.setVisibility(View.INVISIBLE);
            }

            // Same half-up rounding as SetStars: 4.5 gives 5 stars and 0.4 gives none.
            int rating = (int)(Math.round(Double.valueOf(Double.parseDouble(childOrdersCompleted.get(groupPosition).get(childPosition).get("Rating").toString()))));

            switch(rating){
                case 0:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 1:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 2:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 3:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 4:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                    break;
                case 5:
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    break;
            }
        }catch(Exception e1){
            e1.printStackTrace();
        }

        return childRenderer;
    }

    /**
     * Opens a rating dialog for one order. score is reset first so a value from an earlier dialog
     * cannot be submitted. OK posts only after a star is picked; Cancel or back just closes. strID
     * is only displayed, and only strOrderId reaches PostRating.
     */
    private void ShowRating(final String strOrderId,String strID){
        score = 0;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // A transparent window background replaces the default dialog frame, so only
        // dialog_rating's own drawables show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_rating);

        TextView txt_account = (TextView)dialog.findViewById(R.id.txt_account);

        txt_account.setText(strID);
        ColoredRatingBar rating_bar = (ColoredRatingBar) dialog.findViewById(R.id.rating_bar);
        rating_bar.setOnRatingBarChangeListener(new ColoredRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(ColoredRatingBar ratingBar, float rating, boolean fromUser) {
                // The cast truncates fractions: 3.5 becomes 3, and anything below 1 becomes 0,
                // which OK rejects.
                score = (int)rating;
            }
        });

        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Zero means no star is picked yet. The dialog stays open with a toast.
                if (score == 0){
                    tm.ShowToast(getString(R.string.score_send_first));
                }else {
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

    /**
     * Sends {"OrderId": id, "Rating": score} to Func.Give_Rating on a background thread while the
     * progress wheel and its backdrop are shown. The reply text is compared with "ERROR" and "OK".
     * OK toasts success and refetches all tabs; ERROR or an IOException toasts failure; any other
     * text shows nothing. The finally block always hides the wheel.
     */
    private void PostRating(String strOrderId){
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("OrderId",strOrderId);
            // score is read here, on the UI thread right after OK. A later change to the field
            // does not affect this request.
            jsonObject.put("Rating",score);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();

        //建立連線
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // ServerUtilities handles the connection. Its result is turned into text
                    // before the two comparisons below.
                    String result = new ServerUtilities(getActivity(),"string").Post(LETSCARGO_API_ROOT + "User_Order/Func.Give_Rating",strPostJson).toString();

                    if (result.equals("ERROR")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.score_send_fail));
                            }
                        });
                    }else if (result.equals("OK")){
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.score_send_success));
                                // Refetches on the UI thread, where the loading flags are read, so
                                // the rated row is shown with its new status.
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
                    // Posted for every outcome, including a reply that is neither "OK" nor
                    // "ERROR".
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

    /**
     * Wires the five lists and five swipe containers. Each child click clears the row's unread
     * flag, and the group's flag too when no sibling is still unread. It then redraws and opens
     * OceanChatRoomActivity for a result under a per-tab code that onActivityResult matches. Must
     * run after InitView, which assigns every field used here.
     */
    private void SetEvent(){
        //Status01
        list_status01.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Cleared locally before the chat opens, so the row's icon updates at once without
                // waiting for the server.
                childStatus01.get(groupPosition).get(childPosition).put("hasUnreadMessage","false");
                boolean hasUnreadMessage = false;
                // Scans every child of the group, including the one just cleared. The group flag
                // is only ever cleared here, never set.
                for(int i=0; i <= childStatus01.get(groupPosition).size() - 1; i++){
                    if (childStatus01.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")){
                        hasUnreadMessage = true;
                    }
                }
                if (!hasUnreadMessage){
                    groupStatus01.get(groupPosition).put("hasUnreadMessage", "false");
                }

                adapterStatus01.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(),OceanChatRoomActivity.class);
                Bundle bundle = new Bundle();
                // Group and child maps travel as Serializable HashMaps under "mapGroup" and
                // "mapChild".
                bundle.putSerializable("mapGroup",groupStatus01.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus01.get(groupPosition).get(childPosition));
                intent.putExtras(bundle);
                // 201 is tab 0's request code. onActivityResult refetches when the result carries
                // isBackNeedRefresh.
                startActivityForResult(intent,201);

                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });

        //Status10
        list_status10.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
                // Tab 1 differs from tab 0 only by adding className "Completed" to the extras and
                // by request code 210.
                childStatus10.get(groupPosition).get(childPosition).put("hasUnreadMessage","false");
                boolean hasUnreadMessage = false;
                for(int i=0; i <= childStatus10.get(groupPosition).size() - 1; i++){
                    if (childStatus10.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")){
                        hasUnreadMessage = true;
                    }
                }
                if (!hasUnreadMessage){
                    groupStatus10.get(groupPosition).put("hasUnreadMessage", "false");
                }

                adapterStatus10.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(),OceanChatRoomActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mapGroup",groupStatus10.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus10.get(groupPosition).get(childPosition));
                bundle.putString("className", "Completed");
                intent.putExtras(bundle);
                startActivityForResult(intent,210);

                return false;
            }
        });

        //Status20
        list_status20.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
                // Tab 2: same unread clearing, className "Completed" and request code 220.
                childStatus20.get(groupPosition).get(childPosition).put("hasUnreadMessage","false");
                boolean hasUnreadMessage = false;
                for(int i=0; i <= childStatus20.get(groupPosition).size() - 1; i++){
                    if (childStatus20.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")){
                        hasUnreadMessage = true;
                    }
                }
                if (!hasUnreadMessage){
                    groupStatus20.get(groupPosition).put("hasUnreadMessage", "false");
                }

                adapterStatus20.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(),OceanChatRoomActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mapGroup", groupStatus20.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus20.get(groupPosition).get(childPosition));
                bundle.putString("className", "Completed");
                intent.putExtras(bundle);
                startActivityForResult(intent,220);

                return false;
            }
        });

        //Status30
        list_status30.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
                // Tab 3: same unread clearing, className "Completed" and request code 230.
                childStatus30.get(groupPosition).get(childPosition).put("hasUnreadMessage","false");
                boolean hasUnreadMessage = false;
                for(int i=0; i <= childStatus30.get(groupPosition).size() - 1; i++){
                    if (childStatus30.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")){
                        hasUnreadMessage = true;
                    }
                }
                if (!hasUnreadMessage){
                    groupStatus30.get(groupPosition).put("hasUnreadMessage", "false");
                }

                adapterStatus30.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(),OceanChatRoomActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mapGroup",groupStatus30.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus30.get(groupPosition).get(childPosition));
                bundle.putString("className", "Completed");
                intent.putExtras(bundle);
                startActivityForResult(intent,230);

                return false;
            }
        });

        //Status05
        list_status05.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
                // Tab 4: same unread clearing, className "Completed" and request code 205.
                childStatus05.get(groupPosition).get(childPosition).put("hasUnreadMessage","false");
                boolean hasUnreadMessage = false;
                for(int i=0; i <= childStatus05.get(groupPosition).size() - 1; i++){
                    if (childStatus05.get(groupPosition).get(i).get("hasUnreadMessage").equals("true")){
                        hasUnreadMessage = true;
                    }
                }
                if (!hasUnreadMessage){
                    groupStatus05.get(groupPosition).put("hasUnreadMessage", "false");
                }

                adapterStatus05.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(),OceanChatRoomActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mapGroup",groupStatus05.get(groupPosition));
                bundle.putSerializable("mapChild", childStatus05.get(groupPosition).get(childPosition));
                bundle.putString("className", "Completed");
                intent.putExtras(bundle);
                startActivityForResult(intent,205);

                return false;
            }
        });

        //SwipeRefresh
        sr_status01.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Each remaining page gets the same four-colour spinner as tab 0.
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

        // A pull on any tab refreshes all tabs, not only the visible one. QueryAllData's flags
        // skip tabs that are already loading.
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
                QueryAllData();
            }
        });
    }

    /**
     * Looks up the outer views, then inflates view_myorders_expandable five times. Each page gets
     * its own list, swipe container and overlay, found by the same ids within its own copy.
     * Inflating with a null parent leaves the pages unattached until the pager adds them.
     */
    private void InitView(View v) {
        tabs = (PagerSlidingTabStrip)v.findViewById(R.id.tabs);
        view_pager = (ViewPager)v.findViewById(R.id.view_pager);
        progress_wheel = (ProgressWheel)v.findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView)v.findViewById(R.id.img_circle_bg);

        view_status01 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        view_status10 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        view_status20 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        view_status30 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        view_status05 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
        // Each lookup searches only its own page root, so identical ids never collide across
        // pages.
        list_status01 = (FloatingGroupExpandableListView)view_status01.findViewById(R.id.expandable_list);
        list_status10 = (FloatingGroupExpandableListView)view_status10.findViewById(R.id.expandable_list);
        list_status20 = (FloatingGroupExpandableListView)view_status20.findViewById(R.id.expandable_list);
        list_status30 = (FloatingGroupExpandableListView)view_status30.findViewById(R.id.expandable_list);
        list_status05 = (FloatingGroupExpandableListView)view_status05.findViewById(R.id.expandable_list);

        sr_status01 = (SwipeRefreshLayout) view_status01.findViewById(R.id.swipe_container);
        sr_status10 = (SwipeRefreshLayout) view_status10.findViewById(R.id.swipe_container);
        sr_status20 = (SwipeRefreshLayout) view_status20.findViewById(R.id.swipe_container);
        sr_status30 = (SwipeRefreshLayout) view_status30.findViewById(R.id.swipe_container);
        sr_status05 = (SwipeRefreshLayout) view_status05.findViewById(R.id.swipe_container);

        rly_no_data_status01 = (RelativeLayout)view_status01.findViewById(R.id.rly_no_data);
        rly_no_data_status10 = (RelativeLayout)view_status10.findViewById(R.id.rly_no_data);
        rly_no_data_status20 = (RelativeLayout)view_status20.findViewById(R.id.rly_no_data);
        rly_no_data_status30 = (RelativeLayout)view_status30.findViewById(R.id.rly_no_data);
        rly_no_data_status05 = (RelativeLayout)view_status05.findViewById(R.id.rly_no_data);

        // The add order is the page order 01, 10, 20, 30, 05, matching titles, onPageSelected and
        // the indices read in QueryNewStatus.
        views = new ArrayList<View>();
        views.add(view_status01);
        views.add(view_status10);
        views.add(view_status20);
        views.add(view_status30);
        views.add(view_status05);
    }

    /**
     * Pager adapter over a fixed list of prebuilt pages, which are never recreated.
     * instantiateItem attaches the stored view and returns it as the page key. destroyItem
     * detaches the view while the list keeps it, so a page's list and data survive being scrolled
     * off.
     */
    public class LetsCargoPagerAdapter extends PagerAdapter{
        String[] titles;
        List<View> views;

        public LetsCargoPagerAdapter(String[] titles, List<View> views) {
            super();
            this.titles = titles;
            this.views = views;
        }

        @Override
        public int getCount(){
            // A null list yields zero pages instead of an exception.
            return views == null ? 0 : views.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // titles must have at least as many entries as views.
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Attaches the prebuilt page; the view itself also serves as the key that
            // isViewFromObject checks.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,Object object){
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because each page's key is its own view.
            return view == object;
        }
    }

    /**
     * Tab-change listener registered through the tab strip. On selection it recolours the tabs and
     * loads the chosen page on its first showing, when it has no adapter and no query running.
     * Later visits rely on swipe or full refreshes.
     */
    public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

        @Override
        public void onPageSelected(int position) {
            tabs.SetTabTextColor(position);

            // Positions follow the views order: 0 is status01, 1 status10, 2 status20, 3 status30
            // and 4 status05.
            if (position == 0){
                // adapterStatus01 stays null after a failed first load, so coming back to the tab
                // tries again.
                if (!isLoadingStatus01 && adapterStatus01 == null){
                    QueryStatus01();
                }
            }else if (position == 1){
                if (!isLoadingStatus10 && adapterStatus10 == null){
                    QueryStatus10();
                }
            }else if (position == 2){
                if (!isLoadingStatus20 && adapterStatus20 == null){
                    QueryStatus20();
                }
            }else if (position == 3){
                if (!isLoadingStatus30 && adapterStatus30 == null){
                    QueryStatus30();
                }
            }else if (position == 4){
                if (!isLoadingStatus05 && adapterStatus05 == null){
                    QueryStatus05();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state){}
    }
}
