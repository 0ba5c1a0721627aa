/*
 * Runs a chat screen for one order. It loads the order's message history from an OData web service
 * and pages in older messages when the list is scrolled to the top. It shows each message the user
 * sends at once, then posts it, and it pulls in newer messages when a broadcast arrives. Order and
 * route data arrive as two serialized HashMaps in the launching intent, and every request sends
 * Basic credentials read from shared preferences. Network work runs on plain threads or an
 * AsyncTask, and its results are applied to the shared messages list and ChattingAdapter on the UI
 * thread. A status request run from onResume decides, by user role and returned code, how
 * btn_transaction_complete looks, and isBackNeedRefresh tells the calling screen whether to reload
 * when this one closes.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.model.ChatMessageModel;
import com.peltevan.client.model.Constant;
import com.peltevan.client.ratingbar.ColoredRatingBar;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ChattingAdapter;
import com.peltevan.client.unit.RelativeLayoutThatDetectsSoftKeyboard;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the soft-keyboard listener so the order header can be collapsed while typing; the
 * root layout reports keyboard changes through onSoftKeyboardShown.
 */
public class OceanChatRoomActivity extends AppCompatActivity implements RelativeLayoutThatDetectsSoftKeyboard.Listener {

    /**
     * Spinner and dimmed circle shown together as a blocking overlay while rating or deleting, and
     * hidden again when those requests finish.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * Shared animation objects; ShowLoading and HideLoading replace their listener on every call,
     * so only the view from the latest call is shown or hidden when the animation ends.
     */
    private Animation showAnim, hideAnim;

    private Button btn_send;
    private Button btn_transaction_complete;
    private EditText edit_message;
    private ListView list_message;
    private TextView txt_forwarder_id, txt_total_freight, txt_loc_from, txt_loc_to, txt_cargo_detail;
    private TextView txt_prompt;
    private RelativeLayout rly_group_info;
    private LinearLayout lly_total_freight;
    /**
     * Backing list of ChattingAdapter, kept oldest first. Server history is prepended, new
     * incoming messages and local sends are appended, and it is only touched on the UI thread.
     */
    private ArrayList<ChatMessageModel> messages;
    private ChattingAdapter chattingAdapter;

    /**
     * Last values reported by the ListView scroll callbacks, kept so onScrollStateChanged can
     * decide whether the user has stopped at the very top of a list taller than the screen.
     */
    private int currentFirstVisibleItem, currentVisibleItemCount, currentTotalItemCount, currentScrollState;
    /**
     * Guards against starting a second GetDataTask before the first one's onPostExecute clears it.
     */
    private boolean isLoading;

    private String OrderId, ForwarderID;
    /**
     * lastMessageId is the newest server message id known to the list and the lower bound for
     * GetNewMessage; notRepeatMessageId remembers which lastMessageId was last queried, so a
     * repeat request for the same id is skipped until it is reset to -1.
     */
    private int lastMessageId, notRepeatMessageId;
    private String userRole, userId;
    private SharedPreferences pref;
    /**
     * Raw HashMaps taken from the intent extras: mapGroup supplies LocFrom and LocTo, mapChild
     * supplies OrderId, ID, TotalFreight and TotalFreightText.
     */
    private HashMap mapGroup, mapChild;
    private ToastManagement tm;
    /**
     * isFirstEnter stops the first status query from also fetching new messages, since the initial
     * history load already covers them; isBackNeedRefresh is returned to the caller through
     * onBackPressed and the home button.
     */
    private boolean isFirstEnter, isBackNeedRefresh;
    /**
     * Star count picked in the rating dialog, truncated to an int; 0 means nothing was picked.
     */
    private int score;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocean_chat_room);
        showAnim = AnimationUtils.loadAnimation(this, R.anim.anim_show_loading);
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.anim_hide_loading);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        Drawable upArrow =  getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // -1 can never equal a real lastMessageId, so the first GetNewMessage call is never
        // skipped.
        notRepeatMessageId = -1;
        isFirstEnter = true;
        isBackNeedRefresh = false;

        // The root layout reports keyboard visibility back to this activity through
        // onSoftKeyboardShown.
        RelativeLayoutThatDetectsSoftKeyboard mainLayout = (RelativeLayoutThatDetectsSoftKeyboard) findViewById(R.id.rly_root);
        mainLayout.setListener(this);
        pref = Application.getPreferences();
        userId = pref.getString("UserId", "");
        userRole = pref.getString("UserRole", "");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Both maps must be present in the extras; toString on a missing OrderId or ID would throw
        // a NullPointerException here.
        mapGroup = (HashMap) bundle.getSerializable("mapGroup");
        mapChild = (HashMap) bundle.getSerializable("mapChild");
        // The order id and forwarder id are captured once and reused for request URLs, the adapter
        // and the cargo detail screen.
        OrderId = mapChild.get("OrderId").toString();
        ForwarderID = mapChild.get("ID").toString();

        // Views must be looked up before the adapter, listeners and header text below use them.
        InitViewControl();
        //Get ToastManagement
        tm = new ToastManagement(OceanChatRoomActivity.this);

        // initialize
        messages = new ArrayList<ChatMessageModel>();
        // The adapter holds the same list instance that every loader in this class mutates, so
        // notifyDataSetChanged is enough to redraw after a change.
        chattingAdapter = new ChattingAdapter(OceanChatRoomActivity.this, messages, OrderId, ForwarderID, userId);
        list_message.setAdapter(chattingAdapter);
        list_message.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;

                // Paging fires only when the list is idle at its top and holds more rows than fit
                // on screen. For example, 30 rows with 10 visible starting at row 0 gives 30 > 0 +
                // 10, so a load starts; 5 rows all visible gives 5 > 5, false, so nothing loads.
                // isLoading blocks a second load before the first returns.
                if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE && currentFirstVisibleItem == 0 && currentTotalItemCount > currentFirstVisibleItem + currentVisibleItemCount && !isLoading) {
                    isLoading = true;
                    ShowLoading(txt_prompt);
                    new GetDataTask().execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only records positions; the load decision waits for the scroll to settle in
                // onScrollStateChanged.
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                currentTotalItemCount = totalItemCount;
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strMessage = edit_message.getText().toString();
                // getText().toString() never gives null, so in practice only an empty box is
                // skipped; the box is cleared either way.
                if(strMessage != null && !strMessage.equals(""))
                    sendMessage(strMessage);
                edit_message.setText("");
            }
        });

        txt_cargo_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OceanChatRoomActivity.this, CargoDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("OrderId", OrderId);

                intent.putExtras(bundle);
                // Request code 0 is what onActivityResult matches to read back the new freight
                // amount and currency.
                startActivityForResult(intent, 0);
            }
        });

        //set rly_group_info
        txt_loc_from.setText(mapGroup.get("LocFrom").toString());
        txt_loc_to.setText(mapGroup.get("LocTo").toString());

        //set txt_total_freight
        if(Double.parseDouble(mapChild.get("TotalFreight").toString()) <= 0){
            // A TotalFreight of zero or less shows a placeholder instead of the formatted text;
            // parseDouble throws if the value is not numeric.
            txt_total_freight.setText("$ --");
        }
        else{
            txt_total_freight.setText(mapChild.get("TotalFreightText").toString());
        }

        //set txt_forwarder_id
        txt_forwarder_id.setText(mapChild.get("ID").toString());


        //判定網路狀態
        ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cManager.getActiveNetworkInfo();
        // Without an active network the history is not requested at all; only a toast is shown and
        // the list stays empty until a later broadcast or scroll.
        if (info != null && info.isAvailable()){
            GetMessageAtFirstTime();
        }
        else{
            tm.ShowToast(getString(R.string.chat_open_internet));
        }

        // Reports a screen view to the analytics tracker held by the Application object.
        Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.chat_ocean_instant_messaging));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume(){
        super.onResume();
        StatService.onResume(this);
        // The button is hidden first, and ResponseNewPriceButtonVisible shows it again only for
        // status codes it handles, so a stale state from before the pause is not left on screen.
        btn_transaction_complete.setVisibility(View.GONE);
        ResponseNewPriceButtonVisible();
        // Registered only while the activity is resumed; this pairs with the unregisterReceiver
        // call in onPause, which throws if the receiver was not registered.
        registerReceiver(mHandleMessageReceiver,new IntentFilter("com.peltevan.client.message.ocean"));
        // Constant.currentOrderId holds this order's id only between onResume and onPause.
        Constant.currentOrderId = mapChild.get("OrderId").toString();
    }

    @Override
    protected void onPause(){
        super.onPause();
        StatService.onPause(this);
        // Hides the overlay on pause, even if a rating or delete request is still running.
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);
        Constant.currentOrderId = null;
        // Stops broadcast-driven refreshes while the screen is not in the foreground.
        unregisterReceiver(mHandleMessageReceiver);
    }

    /**
     * Loads the next page of older messages when the list is scrolled to the top. doInBackground
     * fetches and parses the page, and onPostExecute prepends it on the UI thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<ChatMessageModel>> {

        /**
         * Number of rows in the downloaded page, used by onPostExecute to keep the view on the
         * message that was at the top before the insert.
         */
        int downloadData = 0;

        /**
         * Returns the page oldest first, or an empty list when the request or parsing fails, so
         * onPostExecute always has something to add.
         */
        @Override
        protected ArrayList<ChatMessageModel> doInBackground(Void... params) {
            // fetching data from network here
            final ArrayList<ChatMessageModel> tempMessages = new ArrayList<ChatMessageModel>();

            //Variable
            String serverUrl = "https://www.shipping-portal.example/api/odata/User_Order/Func.Chat_Get(OrderId=" + mapChild.get("OrderId")
                    + ")?$orderby=SendDate%20desc&$skip=" + messages.size()
                    + "&$top=50";
            // The URL skips as many rows as the list already holds and takes 50, newest first.
            // With 100 messages loaded the request has $skip=100&$top=50 and returns the next 50
            // older ones.
            try {
                URL url = new URL(serverUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                //權限驗證
                SharedPreferences pref = Application.getPreferences();
                // Basic authentication: "UserName:Password" from preferences, Base64-encoded and
                // prefixed with "Basic ".
                String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                String basicAuth = "Basic " + new String (new Base64().encode(userCredentials.getBytes()));
                conn.setRequestProperty("Authorization", basicAuth);
                // Only HTTP 200 is parsed; any other code shows the failure toast and returns the
                // empty list.
                if ( conn.getResponseCode() == 200){
                    //Get Json Value
                    JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream()));
                    JsonParser jp = new JsonParser();
                    JsonElement je = jp.parse(jr);
                    jr.close();
                    // The OData response wraps the rows in a "value" array, which is re-serialized
                    // so org.json can walk it.
                    final String result = je.getAsJsonObject().get("value").getAsJsonArray().toString();
                    try {
                        JSONArray jsonData = new JSONArray(result);
                        downloadData = jsonData.length();
                        for (int i = 0; i < jsonData.length(); i++) {
                            // create a JSONObject for fetching single message data
                            JSONObject value = jsonData.getJSONObject(i);

                            int MeggageId = value.getInt("MeggageId");
                            String Sender = value.getString("Sender");
                            value.getString("Receiver");
                            String SendDate = value.getString("SendDate");
                            // SendDate must be at least 16 characters. For a layout of
                            // yyyy-MM-ddTHH:mm..., characters 5 to 10 give MM-dd and 11 to 16 give
                            // HH:mm, the same "MM-dd HH:mm" form that PostMessage writes.
                            String SendDateShow = SendDate.substring(5, 10) + " " + SendDate.substring(11, 16);
                            value.getString("OpenDate");
                            String MessageContent = value.getString("MessageContent");

                            // Inserting at index 0 reverses the newest-first response. Rows 50,
                            // 49, 48 become 48, 49, 50, so the page ends up oldest first.
                            tempMessages.add(0, new ChatMessageModel(MeggageId, Sender, SendDateShow, MessageContent, false, false));

                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                else{
                    // Toasts must run on the UI thread, so from the background thread they are
                    // posted with runOnUiThread.
                    runOnUiThread(() -> tm.ShowToast(getString(R.string.chat_message_reception_fail)));
                }
                conn.disconnect();
            }
            catch (IOException e) {
                runOnUiThread(() -> tm.ShowToast(getString(R.string.chat_message_reception_fail)));
                e.printStackTrace();
            }
            // On a JSONException the rows parsed before the failure are still returned.
            return tempMessages;
        }

        /**
         * Runs on the UI thread, so the shared list can be changed here safely.
         */
        @Override
        protected void onPostExecute(ArrayList<ChatMessageModel> tempResult) {
            // insert older messages at the top
            messages.addAll(0, tempResult);
            // Prepending the older page keeps the list in chronological order.
            chattingAdapter.notifyDataSetChanged();
            // Selecting the index equal to the number of inserted rows shows the row that was
            // first before the insert. After 50 rows are added, index 50 is the old row 0, so the
            // view does not jump.
            list_message.setSelection(downloadData);
            HideLoading(txt_prompt);
            // Cleared last, so another page can load only after this one is in the list.
            isLoading = false;
            super.onPostExecute(tempResult);
        }
    }

    /**
     * Sending is fully handled by PostMessage, which adds the pending message to the list and
     * posts it.
     */
    private void sendMessage(String strMessage) {
        PostMessage(strMessage);
        chattingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSoftKeyboardShown(boolean isShowing){
        // Hides the route and freight header while the keyboard is up, leaving more room for the
        // message list.
        if(isShowing){
            rly_group_info.setVisibility(View.GONE);
            lly_total_freight.setVisibility(View.GONE);
        }
        else{
            rly_group_info.setVisibility(View.VISIBLE);
            lly_total_freight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the cargo detail screen, started with request code 0, is handled, and only when it
        // returns RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == 0) {
            Bundle bundleResult = data.getExtras();
            // An empty Amount means nothing changed, so the header and refresh flag are left as
            // they are.
            if (!bundleResult.get("Amount").toString().equals("")) {
                isBackNeedRefresh = true;
                // Amount 0 with Currency "USD" shows "$-- USD"; Amount "1200" shows "$1200 USD",
                // using the returned string as it is.
                if(Double.parseDouble(bundleResult.get("Amount").toString()) <= 0) {
                    txt_total_freight.setText("$--" + " " + bundleResult.get("Currency").toString());
                }
                else{
                    txt_total_freight.setText("$" + bundleResult.get("Amount").toString() + " " + bundleResult.get("Currency").toString());
                }
            }
        }
    }

    /**
     * Starts the show animation and makes the view visible only when the animation ends.
     */
    private void ShowLoading(final View v){
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only once the animation has finished.
                v.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(showAnim);
    }

    /**
     * Mirror of ShowLoading: plays the hide animation, then sets the view to GONE when it ends.
     */
    private void HideLoading(final View v){
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(hideAnim);
    }

    /**
     * Re-reads the order's current price on a background thread and rewrites the freight header on
     * the UI thread. Failures are only logged.
     */
    private void QueryOredrDetail() {
        String serverUrl = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_GetSpecDetail(OrderId=" + OrderId + ")";
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    //set url
                    URL url = new URL(serverUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    //權限驗證
                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String (new Base64().encode(userCredentials.getBytes()));
                    conn.setRequestProperty("Authorization", basicAuth);
                    // Any response other than 200 is ignored, leaving the header unchanged.
                    if ( conn.getResponseCode() == 200){
                        //Get Json Value
                        JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser jp = new JsonParser();
                        final JsonElement rootElement = jp.parse(jr);
                        jr.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Price.Amount is read as a double, so string concatenation adds a
                                // decimal: Amount 1500 shows "$1500.0 USD".
                                double totalfreight = rootElement.getAsJsonObject().get("Price").getAsJsonObject().get("Amount").getAsDouble();
                                // An amount of zero or less shows the "$--" placeholder followed
                                // by the currency.
                                if(totalfreight <= 0) {
                                    txt_total_freight.setText("$-- " + rootElement.getAsJsonObject().get("Price").getAsJsonObject().get("Currency").getAsString());
                                }
                                else{
                                    txt_total_freight.setText("$" + totalfreight + " " + rootElement.getAsJsonObject().get("Price").getAsJsonObject().get("Currency").getAsString());
                                }
                            }
                        });
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Fetches the order's status code for this order on a background thread and, on the UI thread,
     * sets up btn_transaction_complete by role and code. The finally block may also fetch new
     * messages for some push types.
     */
    private void ResponseNewPriceButtonVisible() {
        String serverUrl = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_hasNewPrice(OrderId=" + OrderId + ")";
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    //set url
                    URL url = new URL(serverUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    //權限驗證
                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String (new Base64().encode(userCredentials.getBytes()));
                    conn.setRequestProperty("Authorization", basicAuth);
                    // A non-200 response shows the order-status error toast and leaves the button
                    // hidden.
                    if ( conn.getResponseCode() == 200){
                        //Get Json Value
                        JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser jp = new JsonParser();
                        JsonElement rootElement = jp.parse(jr);
                        jr.close();
                        // The "value" field must be an integer. It is final so the UI-thread
                        // runnable can capture it.
                        final int orderStatusChange = rootElement.getAsJsonObject().get("value").getAsInt();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the two role strings compared here get a button; any other
                                // role leaves it hidden.
                                if(userRole.equals("進出口公司")){
                                    // A status of -1 leaves the button hidden; it is also hidden
                                    // for codes without a case that shows it.
                                    if(orderStatusChange != -1) {
                                        // For this role, codes 0, 5, 10 and 20 show the button.
                                        // Codes 1 and 6, and unknown codes, leave it as onResume
                                        // left it, which is hidden.
                                        switch (orderStatusChange){
                                            case 0:
                                                btn_transaction_complete.setVisibility(View.VISIBLE);
                                                btn_transaction_complete.setTextColor(Color.WHITE);
                                                btn_transaction_complete.setBackgroundResource(R.drawable.bg_blue02);
                                                btn_transaction_complete.setText(getString(R.string.transaction_complete));

                                                btn_transaction_complete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tm.ShowToast(getString(R.string.chat_evaluated));
                                                    }
                                                });
                                                break;
                                            case 1:
                                                break;
                                            // Code 5 uses the R.string.go_pay label; its click
                                            // only shows a toast.
                                            case 5:
                                                btn_transaction_complete.setVisibility(View.VISIBLE);
                                                btn_transaction_complete.setTextColor(Color.WHITE);
                                                btn_transaction_complete.setText(getString(R.string.go_pay));
                                                btn_transaction_complete.setBackgroundResource(R.drawable.bg_pink_red);
                                                btn_transaction_complete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tm.ShowToast("Payment, Coming soon");
                                                    }
                                                });
                                                break;
                                            case 6:
                                                break;
                                            // Code 10 is the only case for this role that opens
                                            // the rating dialog; after a successful rating,
                                            // PostRating calls this method again to redraw the
                                            // button.
                                            case 10:
                                                btn_transaction_complete.setVisibility(View.VISIBLE);
                                                btn_transaction_complete.setTextColor(Color.WHITE);
                                                btn_transaction_complete.setText(getString(R.string.no_rated));
                                                btn_transaction_complete.setBackgroundResource(R.drawable.bg_pink_red);
                                                btn_transaction_complete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ShowRating();
                                                    }
                                                });
                                                break;
                                            // Code 20 shows a gray button whose click only shows
                                            // the R.string.chat_wait_score toast.
                                            case 20:
                                                btn_transaction_complete.setVisibility(View.VISIBLE);
                                                btn_transaction_complete.setText(getString(R.string.wait_rated));
                                                btn_transaction_complete.setTextColor(Color.WHITE);
                                                btn_transaction_complete.setBackgroundResource(R.drawable.bg_gray04);
                                                btn_transaction_complete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tm.ShowToast(getString(R.string.chat_wait_score));
                                                    }
                                                });
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                else if(userRole.equals("海空貨運代理")){
                                    // For this role, codes 0, 6, 10 and 20 show the button. Unlike
                                    // the other role, code 5 shows nothing and code 6 gets the
                                    // R.string.confirm label.
                                    if(orderStatusChange != -1) {
                                        switch (orderStatusChange){
                                            case 0:
                                                btn_transaction_complete.setVisibility(View.VISIBLE);
                                                btn_transaction_complete.setTextColor(Color.WHITE);
                                                btn_transaction_complete.setBackgroundResource(R.drawable.bg_blue02);
                                                btn_transaction_complete.setText(getString(R.string.transaction_complete));

                                                btn_transaction_complete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tm.ShowToast(getString(R.string.chat_evaluated));
                                                    }
                                                });
                                                break;
                                            case 1:
                                                break;
                                            case 5:
                                                break;
                                            case 6:
                                                // Code 6's click shows only a fixed toast and sends
                                                // no request.
                                                btn_transaction_complete.setVisibility(View.VISIBLE);
                                                btn_transaction_complete.setTextColor(Color.WHITE);
                                                btn_transaction_complete.setText(getString(R.string.confirm));
                                                btn_transaction_complete.setBackgroundResource(R.drawable.bg_pink_red);
                                                btn_transaction_complete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tm.ShowToast("Book, Coming soon");
                                                    }
                                                });
                                                break;
                                            case 10:
                                                btn_transaction_complete.setVisibility(View.VISIBLE);
                                                btn_transaction_complete.setTextColor(Color.WHITE);
                                                btn_transaction_complete.setText(getString(R.string.no_rated));
                                                btn_transaction_complete.setBackgroundResource(R.drawable.bg_pink_red);
                                                btn_transaction_complete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ShowRating();
                                                    }
                                                });
                                                break;
                                            // Code 20 for this role uses the R.string.is_rated
                                            // label and an orange background instead of the gray
                                            // one.
                                            case 20:
                                                btn_transaction_complete.setVisibility(View.VISIBLE);
                                                btn_transaction_complete.setText(getString(R.string.is_rated));
                                                btn_transaction_complete.setTextColor(Color.WHITE);
                                                btn_transaction_complete.setBackgroundResource(R.drawable.bg_orange01);
                                                btn_transaction_complete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tm.ShowToast(getString(R.string.my_order_is_evaluated));
                                                    }
                                                });
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                    else{
                        // Runs only for a non-200 response; an IOException gets the separate
                        // network-check toast below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.chat_order_status_error));
                            }
                        });
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    // Network failures leave the button hidden and ask the user to check the
                    // connection.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.chat_error_check_network));
                        }
                    });
                    e.printStackTrace();
                }
                finally {
                    // Runs after success or failure. On any call after the first, push types "75"
                    // and "76" also trigger GetNewMessage. On the first call isFirstEnter is still
                    // true, because GetMessageAtFirstTime already loaded the history.
                    if(Constant.pushType != null && (Constant.pushType.equals("75") || Constant.pushType.equals("76"))
                            && !isFirstEnter){
                        GetNewMessage();
                    }
                    // Cleared after the first status query, so later resumes and broadcasts may
                    // fetch new messages.
                    isFirstEnter = false;
                }
            }
        };
        thread.start();
    }

    /**
     * Shows a dialog for a star rating of the forwarder. The score chosen on the rating bar is
     * kept in the field and sent only when OK is pressed with a nonzero score.
     */
    private void ShowRating() {
        // Reset so a score from an earlier dialog cannot be sent by accident.
        score = 0;
        final Dialog dialog = new Dialog(OceanChatRoomActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_rating);

        ((TextView)dialog.findViewById(R.id.txt_account)).setText(mapChild.get("ID").toString());
        ColoredRatingBar rating_bar = (ColoredRatingBar) dialog.findViewById(R.id.rating_bar);
        rating_bar.setOnRatingBarChangeListener(new ColoredRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(ColoredRatingBar ratingBar, float rating, boolean fromUser) {
                // Fractional ratings are truncated: 3.5 stars becomes 3, and anything below 1
                // stays 0, which the OK button rejects.
                score = (int) rating;
            }
        });

        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A score of 0 keeps the dialog open and asks the user to pick a rating first.
                if(score == 0){
                    tm.ShowToast(getString(R.string.score_send_first));
                }
                else{
                    dialog.dismiss();
                    PostRating();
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
     * Shows the overlay, posts {OrderId, Rating} through ServerUtilities on a background thread
     * and reports the result by toast. The overlay is hidden in finally, whatever the outcome.
     */
    private void PostRating() {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put only throws for invalid numbers, which an int score and an OrderId
            // object do not produce here, so the catch is a formality.
            jsonObject.put("OrderId", mapChild.get("OrderId"));
            jsonObject.put("Rating", score);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ServerUtilities su = new ServerUtilities(OceanChatRoomActivity.this, "string");
                    String result = su.Post("https://www.shipping-portal.example/api/odata/User_Order/Func.Give_Rating", strPostJson).toString();
                    // ServerUtilities returns the strings "ERROR" or "OK"; any other result shows
                    // no toast at all.
                    if (result.equals("ERROR")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.score_send_fail));
                            }
                        });
                    } else if (result.equals("OK")) {
                        // A successful rating changes the order's state, so the caller is told to
                        // reload.
                        isBackNeedRefresh = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.score_send_success));
                                // Re-queries the status so the button moves on from its pre-rating
                                // state.
                                ResponseNewPriceButtonVisible();
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.score_send_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // Hiding the overlay in finally clears the spinner after success, the error
                    // result and IOException.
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
     * Fetches messages from other senders newer than lastMessageId and appends them. The query is
     * skipped if the same lastMessageId was already requested and that request has not reset the
     * guard.
     */
    private void GetNewMessage() {
        // Duplicate guard. If two broadcasts arrive while lastMessageId is still 42, only the
        // first sends a query; the second finds notRepeatMessageId == 42 and returns.
        if (notRepeatMessageId != lastMessageId) {
            //Variable
            String serverUrl = "https://www.shipping-portal.example/api/odata/User_Order/Func.Chat_Get(OrderId=" + mapChild.get("OrderId")
                    + ")?$filter=Sender%20ne%20%27ME%27%20and%20MeggageId%20gt%20" + lastMessageId;
            // Set before the thread starts, so a second call made while this request is running is
            // skipped.
            notRepeatMessageId = lastMessageId;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        //set url
                        URL url = new URL(serverUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");

                        //權限驗證
                        SharedPreferences pref = Application.getPreferences();
                        String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                        String basicAuth = "Basic " + new String (new Base64().encode(userCredentials.getBytes()));
                        conn.setRequestProperty("Authorization", basicAuth);

                        // Empty responses, non-200 codes and IOExceptions all reset the guard to
                        // -1, so the next call queries again for the same id.
                        if (conn.getResponseCode() == 200) {
                            //Get Json Value
                            JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream()));
                            JsonParser jp = new JsonParser();
                            JsonElement je = jp.parse(jr);
                            jr.close();
                            // The filter (Sender ne 'ME' and MeggageId gt lastMessageId) leaves
                            // out messages sent from this device, because PostMessage has already
                            // added them locally.
                            final String result = je.getAsJsonObject().get("value").getAsJsonArray().toString();
                            try {
                                JSONArray jsonData = new JSONArray(result);
                                // An empty result frees the guard, since lastMessageId stays
                                // unchanged and the next push must be able to query the same range
                                // again.
                                if(jsonData.length() == 0){
                                    notRepeatMessageId = -1;
                                }
                                final ArrayList<ChatMessageModel> newMessages = new ArrayList<ChatMessageModel>();

                                for (int i = 0; i < jsonData.length(); i++) {
                                    // create a JSONObject for fetching single message data
                                    JSONObject value = jsonData.getJSONObject(i);

                                    int MeggageId = value.getInt("MeggageId");
                                    String Sender = value.getString("Sender");
                                    value.getString("Receiver");
                                    String SendDate = value.getString("SendDate");
                                    String SendDateShow = SendDate.substring(5, 10) + " " + SendDate.substring(11, 16);
                                    value.getString("OpenDate");
                                    String MessageContent = value.getString("MessageContent");

                                    newMessages.add(new ChatMessageModel(MeggageId, Sender, SendDateShow, MessageContent, false, false));
                                    // lastMessageId ends up as the id of the last row in the
                                    // response, which becomes the lower bound for the next query.
                                    lastMessageId = MeggageId;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appended on the UI thread because the adapter's list
                                        // must only change there.
                                        messages.addAll(newMessages);
                                        chattingAdapter.notifyDataSetChanged();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        else{
                            notRepeatMessageId = -1;
                            runOnUiThread(() -> tm.ShowToast(getString(R.string.chat_message_reception_fail)));
                        }
                        conn.disconnect();
                    } catch (IOException e) {
                        notRepeatMessageId = -1;
                        runOnUiThread(() -> tm.ShowToast(getString(R.string.chat_message_reception_fail)));
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * First load of the chat: shows the loading prompt, fetches the newest 100 messages and
     * replaces the list through initMessages. It then sets lastMessageId so GetNewMessage knows
     * where to start.
     */
    private void GetMessageAtFirstTime() {
        //Variable
        String serverUrl = "https://www.shipping-portal.example/api/odata/User_Order/Func.Chat_Get(OrderId=" + mapChild.get("OrderId")
                           + ")?$orderby=SendDate%20desc&$top=100";
        // The prompt is hidden again on every path: success, non-200 and IOException.
        ShowLoading(txt_prompt);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    //set url
                    URL url = new URL(serverUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    //權限驗證
                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String (new Base64().encode(userCredentials.getBytes()));
                    conn.setRequestProperty("Authorization", basicAuth);
                    if ( conn.getResponseCode() == 200){
                        //Get Json Value
                        JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser jp = new JsonParser();
                        JsonElement je = jp.parse(jr);
                        jr.close();
                        // The result is parsed on the UI thread inside initMessages, which keeps
                        // messages that are still sending or failed.
                        String result = je.getAsJsonObject().get("value").getAsJsonArray().toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initMessages(result);
                                // An empty history sets lastMessageId to 0, so the first
                                // GetNewMessage asks for every message with an id above 0.
                                if(messages.size() == 0){
                                    lastMessageId = 0;
                                }
                                else{
                                    // Takes the id of the last row in the list, the newest after
                                    // initMessages puts the list oldest first.
                                    lastMessageId = messages.get(messages.size() - 1).getMeggageId();
                                }
                                HideLoading(txt_prompt);
                                chattingAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else{
                        // On failure the list is left as it was and a history-failure toast is
                        // shown.
                        runOnUiThread(() -> { HideLoading(txt_prompt); tm.ShowToast(getString(R.string.chat_history_message_fail)); });
                    }
                    conn.disconnect();
                }catch (IOException e) {
                    runOnUiThread(() -> { HideLoading(txt_prompt); tm.ShowToast(getString(R.string.chat_history_message_fail)); });
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Rebuilds messages from a newest-first JSON array while keeping any local messages that are
     * still sending or failed. With one pending message P and server rows 10, 9, 8, the result is
     * 8, 9, 10, P.
     */
    private void initMessages(String result) {
        try {
            ArrayList<ChatMessageModel> tempMessages = new ArrayList<ChatMessageModel>();
            //加入未傳送的訊息
            for(int i=0; i<messages.size(); i++){
                // Pending and failed local messages are copied first; server rows are then
                // inserted at index 0, ahead of them.
                if(messages.get(i).getIsSending()|| messages.get(i).getIsSendError()){
                    tempMessages.add(messages.get(i));
                }
            }

            JSONArray jsonData = new JSONArray(result);
            for (int i = 0; i < jsonData.length(); i++) {
                // create a JSONObject for fetching single message data
                JSONObject value = jsonData.getJSONObject(i);

                int MeggageId = value.getInt("MeggageId");
                String Sender = value.getString("Sender");
                value.getString("Receiver");
                String SendDate = value.getString("SendDate");
                String SendDateShow = SendDate.substring(5, 10) + " " + SendDate.substring(11, 16);
                value.getString("OpenDate");
                String MessageContent = value.getString("MessageContent");

                // Each insert at index 0 reverses the newest-first server order, so the final list
                // is oldest first.
                tempMessages.add(0, new ChatMessageModel(MeggageId, Sender, SendDateShow, MessageContent, false, false));

            }
            // The list is cleared and refilled in place, not replaced, because ChattingAdapter
            // holds this same instance.
            messages.clear();
            messages.addAll(tempMessages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the message to the list at once with sending status, then posts it on a background
     * thread. The result only changes that message's flags, followed by a redraw on the UI thread.
     */
    private void PostMessage(String strMessage) {
        final SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
        final Calendar calendar = Calendar.getInstance();
        String strTime = df.format(calendar.getTime());
        // Id -1 and sender "ME" mark a local message; isSending true keeps it through an
        // initMessages reload until the post finishes.
        final ChatMessageModel chatMessage = new ChatMessageModel(-1, "ME", strTime, strMessage, true, false);
        // Added before the network call, so the user sees the message at once even if sending
        // later fails.
        messages.add(chatMessage);
        chattingAdapter.notifyDataSetChanged();

        //Post String
        JSONObject jsonObject = new JSONObject();
        try {
            // Carries the order id and raw text; JSONObject.put escapes quotes and control
            // characters in the text.
            jsonObject.put("OrderId", mapChild.get("OrderId"));
            jsonObject.put("Message", strMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread(){
            @Override
            public void run() {
                try{
                    ServerUtilities su = new ServerUtilities(OceanChatRoomActivity.this, "string");
                    String result = su.Post("https://www.shipping-portal.example/api/odata/User_Order/Func.Chat_Send", strPostJson).toString();
                    // "ERROR" or an IOException marks the message as failed. Any other result
                    // except "OK" leaves it marked as sending.
                    if(result.equals("ERROR")){
                        chatMessage.setIsSendError(true);
                    }
                    else if(result.equals("OK")){
                        // On "OK" the pending flag is cleared and the send date is set from the
                        // same calendar captured when the message was created.
                        String strTime = df.format(calendar.getTime());
                        chatMessage.setIsSending(false);
                        chatMessage.setSendDate(strTime);
                    }
                }
                catch (IOException e){
                    chatMessage.setIsSendError(true);
                    e.printStackTrace();
                }
                finally {
                    // Redraws in finally, so the adapter picks up whichever flag changed,
                    // including after a failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chattingAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Sends a status change of -1 for this order. On an "OK" reply it posts a chat notice, flags
     * the caller to refresh and closes the screen.
     */
    private void DeleteOrder() {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        // The status change is made with a GET carrying OrderId and Status in the function-call
        // URL.
        String serverUrl = "https://www.shipping-portal.example/api/odata/User_Order/Func.Set_Status(OrderId=" + OrderId + ",Status=-1)";
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    //set url
                    URL url = new URL(serverUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    //權限驗證
                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String (new Base64().encode(userCredentials.getBytes()));
                    conn.setRequestProperty("Authorization", basicAuth);
                    if (conn.getResponseCode() == 200) {
                        //Get Json Value
                        JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser jp = new JsonParser();
                        JsonElement rootElement = jp.parse(jr);
                        // The reply's "value" must be a string; a missing or non-string value
                        // throws, which the catch-all below logs.
                        String result = rootElement.getAsJsonObject().get("value").getAsString();
                        // Any value other than "OK" does nothing visible beyond hiding the
                        // overlay.
                        if (result.equals("OK")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // PostMessage starts its own thread, so the notice is still
                                    // posted after the activity finishes.
                                    PostMessage(getString(R.string.chat_delete_order_message));
                                    isBackNeedRefresh = true;
                                    // onBackPressed returns isBackNeedRefresh, which was just set,
                                    // so the calling screen reloads.
                                    onBackPressed();
                                }
                            });
                        }
                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.chat_delete_order_fail));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The overlay is hidden after success, failure or any exception.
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

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller always receives RESULT_OK, together with a flag saying whether the order
        // changed while the chat was open.
        bundle.putBoolean("isBackNeedRefresh", isBackNeedRefresh);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cancel menu appears only when the launching intent has no "className" extra and the
        // role is "海空貨運代理". Other roles, and launches with that extra, get no menu items.
        Bundle bundle = getIntent().getExtras();
        if(bundle.getString("className") == null && bundle.getString("className") == null){
            if(!userRole.equals("進出口公司")){
                if(userRole.equals("海空貨運代理")){
                    getMenuInflater().inflate(R.menu.chat_order_cancel, menu); // Add menu item to Action Bar
                }
            }
        }
        // Returning true shows the menu even when nothing was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The toolbar up button returns the same result as onBackPressed.
            case android.R.id.home:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isBackNeedRefresh", isBackNeedRefresh);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            // The cancel item asks for confirmation first; DeleteOrder runs only after OK is
            // pressed.
            case R.id.order_cancel:
                final Dialog dialog = new Dialog(OceanChatRoomActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_go_myorder);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ((TextView)dialog.findViewById(R.id.txt_title)).setText(getString(R.string.chat_delete));
                ((TextView)dialog.findViewById(R.id.txt_subtitle)).setText(getString(R.string.chat_check_delete_order));
                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        DeleteOrder();
                    }
                });
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * initialize view contents
     */
    private void InitViewControl(){
        // Every view field used elsewhere is assigned here, so this must run before any listener
        // or text setup in onCreate.
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_transaction_complete = (Button) findViewById(R.id.btn_transaction_complete);
        edit_message = (EditText) findViewById(R.id.edit_message);
        list_message = (ListView) findViewById(R.id.list_message);
        txt_forwarder_id = (TextView)findViewById(R.id.txt_forwarder_id);
        txt_total_freight = (TextView)findViewById(R.id.txt_total_freight);
        txt_prompt = (TextView)findViewById(R.id.txt_prompt);
        rly_group_info = (RelativeLayout) findViewById(R.id.rly_group_info);
        txt_loc_from = (TextView) findViewById(R.id.txt_loc_from);;
        txt_loc_to = (TextView) findViewById(R.id.txt_loc_to);
        lly_total_freight = (LinearLayout) findViewById(R.id.lly_total_freight);
        txt_cargo_detail = (TextView) findViewById(R.id.txt_cargo_detail);
    }

    /**
     * listen message which from server
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        // The choice depends on the static Constant.pushType, not on the intent's contents.
        @Override
        public void onReceive(Context context, Intent intent){
            // Push types "74", "75" and "76" re-query the status button. For "75" and "76", that
            // query's finally block also fetches new messages once the first query has run.
            if(Constant.pushType.equals("74") || Constant.pushType.equals("75") || Constant.pushType.equals("76")){
                ResponseNewPriceButtonVisible();
                isBackNeedRefresh = true;
            }
            else if(Constant.pushType.equals("70") || Constant.pushType.equals("78") || Constant.pushType.equals("79")){
                // Push types "70", "78" and "79" re-read the order price into the header and mark
                // the order as changed for the caller.
                QueryOredrDetail();
                isBackNeedRefresh = true;
            }
            else{
                // Any other push type is treated as a possible new chat message and goes through
                // GetNewMessage's duplicate guard.
                GetNewMessage();
            }
        }
    };
}
