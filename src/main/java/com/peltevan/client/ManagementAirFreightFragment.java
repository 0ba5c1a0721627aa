/*
 * Shows the user's air-freight quotations on two swipeable pages, on-shelf and off-shelf, each a
 * list built from the "value" array of an HTTP GET sent with Basic authentication.
 * onActivityCreated binds the views, wires the refresh and tab events, then starts both list
 * queries on worker threads. Their results come back to the UI thread through runOnUi and are
 * flattened into string maps by the two Set...ListAdapter methods, which refill the same backing
 * lists on every refresh. Tapping a row fetches the full quote and opens an editing activity, a
 * long press offers deletion, and the on-shelf PDF icon opens an email dialog that posts an export
 * request. The isLoading flag gates row taps and the filter screen, and the filter and editing
 * screens report back through onActivityResult with request codes 0 and 1.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.CustomAutoCompleteView;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.SizeUnitConverter;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.YOzPagerAdapter;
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
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field below is assigned in InitView, which runs from onActivityCreated, so any method
 * that touches views, including the public QueryOnShelfData and GoFilter, must run only after that
 * point.
 */
public class ManagementAirFreightFragment extends Fragment {

    /**
     * Local store behind the email autocomplete: it is read for stored addresses on each keystroke
     * in an export row and written with the recipients after a successful PDF export.
     */
    private DBOpen dbOpen;
    /**
     * Both are read from preferences with an empty default. userId keys the local email history,
     * and userEmail pre-fills the first row of the export dialog.
     */
    private String userId, userEmail;
    /**
     * One pull-to-refresh container per page. A pull on either one reloads both lists, and each
     * query's finally block turns off the spinners of both containers.
     */
    private SwipeRefreshLayout swipe_container_on, swipe_container_off;
    /**
     * Set true only by QueryQuoteUpdateData and set back to false in the finally blocks of all
     * three query methods. Row taps and GoFilter do nothing while it is true.
     */
    private boolean isLoading = false;
    /**
     * The wheel and img_circle_bg are shown and hidden together as the busy overlay for
     * single-quote fetches, deletes and PDF exports.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private RelativeLayout rly_no_data_on, rly_no_data_off;
    private ToastManagement tm;
    private SharedPreferences pref;
    /**
     * Backing lists for the two SimpleAdapters. They are cleared and refilled in place because
     * each adapter keeps a reference to the list it was built with, so a new list object would not
     * be shown.
     */
    private ArrayList<HashMap<String, String>> aryOnShelf, aryOffShelf;
    /**
     * Most recent raw arrays from the list queries. They are written on the worker thread just
     * before the UI update is posted.
     */
    private JsonArray jsonArrayOnShelf, jsonArrayOffShelf;
    /**
     * Static, so a single value is shared by every instance and is reachable from other classes
     * without a reference to the fragment. It is set to true each time the activity is created.
     */
    public static boolean isRefresh;
    /**
     * The two page roots in pager order: index 0 is on-shelf and index 1 is off-shelf, which
     * matches the indexes used by MyOnClickListener and SetTitleStyle.
     */
    private List<View> views;
    private View view_on_shelf, view_off_shelf;
    private ListView list_on_shelf, list_off_shelf;
    private TextView txt_on_shelf, txt_off_shelf;
    private View line_left, line_right;
    private RelativeLayout rly_on_shelf, rly_off_shelf;
    private ViewPager view_pager;
    /**
     * Index of the highlighted tab. It starts at the int default of 0, matching setCurrentItem(0).
     * SetTitleStyle reads it as the previous tab before onPageSelected overwrites it.
     */
    private int currIndex;
    private SimpleAdapter adapterOnShelf, adapterOffShelf;
    /**
     * One entry per on-shelf row, in the same order as aryOnShelf. Each entry lists the
     * MinKGs/MaxKGs pairs of that quote's Freight_Air items. It is filled only for the on-shelf
     * list.
     */
    private ArrayList<ArrayList<HashMap<String, Double>>> aryQuoteWeightRange;
    /**
     * Suggestions from the most recent keystroke in any email row. It is a single field shared by
     * all rows, so a suggestion tap in one row reads the list produced by whichever row was typed
     * in last.
     */
    private ArrayList<String> aryEmailAddress;
    /**
     * Filter choices, initially empty. They are sent to the filter screen and replaced by what it
     * returns, so reopening the filter shows the previous choices.
     */
    private String strFilterSelect01 = "", strFilterSelect02 = "", strFilterSelect03 = "", strFilterSelect04 = "";

    /**
     * Only inflates the layout. View lookups wait until onActivityCreated, where getView() returns
     * this root.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.view_management_freight_detail, container, false);
    }

    /**
     * The order matters: preferences, dbOpen and the toast helper must exist before any callback
     * can fire, views must be bound before events are attached, and the initial refresh comes last
     * because it posts to the swipe containers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();

        isRefresh = true;
        //取得Preferences檔對像
        pref = Application.getPreferences();
        // An empty userId still works as a key, but it groups all email history under the empty
        // string.
        userId = pref.getString("UserId", "");
        userEmail = pref.getString("UserEmail", "");
        dbOpen = new DBOpen(getActivity());

        tm = new ToastManagement(getActivity());

        // InitView must come first because SetEvent attaches listeners to the containers and tab
        // headers it finds.
        InitView(v);
        SetEvent();
        // Loads both pages without filters on first display.
        RefreshAllData();
    }

    /**
     * Request code 0 comes from GoFilter and request code 1 comes from QueryQuoteUpdateData and the
     * tab's add button.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == getActivity().RESULT_OK) {
                // If the filter screen returned an empty extras bundle, the current lists and the
                // stored filter choices stay as they are.
                if (data.getExtras().isEmpty()) {
                    return;
                }
                Bundle bundle = data.getExtras();

                JsonParser jsonParser = new JsonParser();
                // These locals shadow the fields of the same name, so the fields keep the last
                // server result. The cast assumes each returned string is JSON array text.
                JsonArray jsonArrayOnShelf = (JsonArray) jsonParser.parse(bundle.getString("strJsonArrayFilterResultOnShelf"));
                JsonArray jsonArrayOffShelf = (JsonArray) jsonParser.parse(bundle.getString("strJsonArrayFilterResultOffShelf"));

                // The choices are stored before the null check below, so they are kept even when
                // the lists are not replaced.
                strFilterSelect01 = bundle.getString("strFilterSelect01");
                strFilterSelect02 = bundle.getString("strFilterSelect02");
                strFilterSelect03 = bundle.getString("strFilterSelect03");
                strFilterSelect04 = bundle.getString("strFilterSelect04");

                // A JsonArray instance is not JsonNull, so this check passes whenever both casts
                // above succeed.
                if (jsonArrayOnShelf.isJsonNull() || jsonArrayOffShelf.isJsonNull()) {
                    return;
                }

                // The filtered arrays replace the list contents directly with no network call. A
                // later pull-to-refresh goes through RefreshAllData with empty Carriers and Lines,
                // which reloads unfiltered lists while the stored choices remain.
                SetOnShelfListAdapter(jsonArrayOnShelf);
                SetOffShelfListAdapter(jsonArrayOffShelf);
            }
        } else if (requestCode == 1) {
            // Request code 1 is the editing screen opened by QueryQuoteUpdateData.
            if (resultCode == getActivity().RESULT_OK) {
                if (data.getExtras() == null) {
                    return;
                }
                // getBoolean returns false when the key is absent, so the lists reload only when
                // the editor set isBackNeedRefresh explicitly.
                if (data.getExtras().getBoolean("isBackNeedRefresh"))
                    RefreshAllData();
            }
        }
    }

    /**
     * Starts both queries at once on separate threads. They can finish in either order, and
     * whichever finishes first stops both spinners.
     */
    private void RefreshAllData() {

        // The two calls differ only in IsExpired: false for on-shelf and true for off-shelf.
        // NearExpired is the literal text null and Carriers and Lines are empty.
        QueryOnShelfData("2", "null", "false", "", "");
        QueryOffShelfData("2", "null", "true", "", "");
    }

    /**
     * Posts the runnable to the UI thread while the fragment still has its activity.
     */
    private void runOnUi(final Runnable runnable) {
        // Returns without posting if the fragment is already detached, because the work touches
        // views and resources.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the fragment can detach between posting
                // and running.
                if (getActivity() != null) runnable.run();
            }
        });
    }

    /**
     * The URL is built by plain concatenation, with Carriers and Lines wrapped in single quotes
     * and the other arguments inserted as given. For ("2","null","false","","") the function part
     * reads
     * Quotation_GetList(DeliveryMethod=2,NearExpired=null,IsExpired=false,Carriers='',Lines='').
     */
    public void QueryOnShelfData(String DeliveryMethod, String NearExpired, String IsExpired, String Carriers, String Lines) {

        final String serverUrl = "https://www.quote-portal.example/api/odata/Freight/Func.Quotation_GetList(DeliveryMethod=" + DeliveryMethod + ",NearExpired=" + NearExpired + ",IsExpired=" + IsExpired + ",Carriers='" + Carriers + "',Lines='" + Lines + "')";
        // Posted through the container's message queue so the spinner is switched on after the
        // current layout pass rather than during onActivityCreated.
        swipe_container_on.post(new Runnable() {
            @Override public void run() {
                swipe_container_on.setRefreshing(true);
            }
        });

        // The network call runs off the main thread, because Android rejects network I/O on the UI
        // thread with NetworkOnMainThreadException.
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection httpconnection = null;
                try {
                    URL url = new URL(serverUrl);
                    httpconnection = (HttpURLConnection) url.openConnection();
                    httpconnection.setRequestMethod("GET");

                    //設定使用者帳號、密碼
                    SharedPreferences pref = Application.getPreferences();
                    // Credentials are reread from preferences on each request and joined as
                    // name:password. With name "a" and password "b" the header becomes "Basic
                    // YTpi".
                    String userCredentials = pref.getString("UserName", "") + ":" +
                            pref.getString("Password", "");
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
                    httpconnection.setRequestProperty("Authorization", basicAuth);

                    // Only 200 counts as success. Any other code shows query_fail and leaves the
                    // current list unchanged.
                    if (httpconnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JsonReader reader = new JsonReader(new InputStreamReader(httpconnection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        // The whole body is parsed into a tree before the reader is closed, so
                        // nothing below reads from the stream.
                        JsonElement rootElement = parser.parse(reader);
                        reader.close();

                        // The body is read as an object whose "value" member is an array with one
                        // object per quotation row.
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();
                        // The field is written on the worker thread and then read by the posted
                        // runnable, which hands it to the adapter method.
                        jsonArrayOnShelf = result;
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null) {
                                    tm.ShowToast(getString(R.string.data_loading_error));
                                    rly_no_data_on.setVisibility(View.VISIBLE);
                                } else {
                                    // An empty array shows the no-data panel.
                                    // SetOnShelfListAdapter sets the same panel again from its own
                                    // list size.
                                    if (result.size() > 0) {
                                        rly_no_data_on.setVisibility(View.GONE);
                                    } else {
                                        rly_no_data_on.setVisibility(View.VISIBLE);
                                    }
                                    SetOnShelfListAdapter(jsonArrayOnShelf);
                                }
                            }
                        });
                    } else {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                } finally {
                    // The connection is released on every path, whether the response succeeded,
                    // failed or threw.
                    if (httpconnection != null) {
                        httpconnection.disconnect();
                    }
                    // Posted on every outcome, so the spinners of both containers stop and
                    // isLoading is cleared even after an error.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            swipe_container_on.setRefreshing(false);
                            swipe_container_off.setRefreshing(false);
                            isLoading = false;
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Same request, parsing and completion handling as QueryOnShelfData, but for the off-shelf
     * page and its container, field and adapter.
     */
    private void QueryOffShelfData(String DeliveryMethod, String NearExpired, String IsExpired, String Carriers, String Lines) {

        // With RefreshAllData's arguments the only difference from the on-shelf URL is
        // IsExpired=true.
        final String serverUrl = "https://www.quote-portal.example/api/odata/Freight/Func.Quotation_GetList(DeliveryMethod=" + DeliveryMethod + ",NearExpired=" + NearExpired + ",IsExpired=" + IsExpired + ",Carriers='" + Carriers + "',Lines='" + Lines + "')";
        swipe_container_off.post(new Runnable() {
            @Override public void run() {
                swipe_container_off.setRefreshing(true);
            }
        });

        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection httpconnection = null;
                try {
                    URL url = new URL(serverUrl);
                    httpconnection = (HttpURLConnection) url.openConnection();
                    httpconnection.setRequestMethod("GET");

                    //設定使用者帳號、密碼
                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "") + ":" +
                            pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
                    httpconnection.setRequestProperty("Authorization", basicAuth);

                    if (httpconnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JsonReader reader = new JsonReader(new InputStreamReader(httpconnection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        reader.close();

                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();
                        // The off-shelf field is written here and then passed to
                        // SetOffShelfListAdapter on the UI thread.
                        jsonArrayOffShelf = result;
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null) {
                                    tm.ShowToast(getString(R.string.data_loading_error));
                                    rly_no_data_off.setVisibility(View.VISIBLE);
                                } else {
                                    if (result.size() > 0) {
                                        rly_no_data_off.setVisibility(View.GONE);
                                    } else {
                                        rly_no_data_off.setVisibility(View.VISIBLE);
                                    }
                                    SetOffShelfListAdapter(jsonArrayOffShelf);
                                }
                            }
                        });
                    } else {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                } finally {
                    if (httpconnection != null) {
                        httpconnection.disconnect();
                    }
                    // Like the on-shelf finally, it stops both spinners, since a pull on either
                    // page started both queries.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            swipe_container_on.setRefreshing(false);
                            swipe_container_off.setRefreshing(false);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Sets isLoading before anything else, so further row taps are ignored until the finally block
     * clears it.
     */
    private void QueryQuoteUpdateData(int Serial) {
        isLoading = true;

        // Fetches one quotation by serial. Serial 42 gives the function part
        // Quotation_GetAir(Serial=42).
        final String serverUrl = "https://www.quote-portal.example/api/odata/Freight/Func.Quotation_GetAir(Serial=" + Serial + ")";
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection httpconnection = null;
                try {
                    URL url = new URL(serverUrl);
                    httpconnection = (HttpURLConnection) url.openConnection();
                    httpconnection.setRequestMethod("GET");

                    //設定使用者帳號、密碼
                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "") + ":" +
                            pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
                    httpconnection.setRequestProperty("Authorization", basicAuth);

                    if (httpconnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JsonReader reader = new JsonReader(new InputStreamReader(httpconnection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);

                        reader.close();
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();

                        // If the fragment detached while the request was in flight, the editor is
                        // not launched. The finally block still runs, and runOnUi drops its work.
                        if (getActivity() == null) return;
                        Intent intent = new Intent(getActivity(), UploadFreightActivity.class);
                        Bundle bundle = new Bundle();
                        // The editor receives the whole "value" array as JSON text, with
                        // uploadType 1.
                        bundle.putString("jsonResult", result.toString());
                        bundle.putInt("uploadType", 1);
                        intent.putExtras(bundle);
                        // Request code 1 routes the editor's result to the refresh branch of
                        // onActivityResult.
                        startActivityForResult(intent, 1);

                    } else {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                } finally {
                    if (httpconnection != null) {
                        httpconnection.disconnect();
                    }
                    runOnUi(new Runnable() {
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

    /**
     * Turns each quotation object into a string map keyed by the names the adapter binds. Every
     * field read here except Line must be present and non-null, because the getAs... calls are
     * applied directly.
     */
    private void SetOnShelfListAdapter(JsonArray result) {

        // Reused rather than replaced, because the adapter created on the first call keeps this
        // exact list object.
        if (aryOnShelf == null) {
            aryOnShelf = new ArrayList<HashMap<String, String>>();
        } else {
            aryOnShelf.clear();
        }

        // Rebuilt in step with aryOnShelf so that index i of both lists refers to the same
        // quotation.
        if (aryQuoteWeightRange == null) {
            aryQuoteWeightRange = new ArrayList<ArrayList<HashMap<String, Double>>>();
        } else {
            aryQuoteWeightRange.clear();
        }

        for (int i = 0; i < result.size(); i++) {
            HashMap<String, String> mapOnShelf = new HashMap<String, String>();
            // Serial is stored as text and converted back with Integer.parseInt in the click
            // handlers.
            mapOnShelf.put("Serial",
                    String.valueOf(result.get(i).getAsJsonObject().get("Serial").getAsInt()));
            mapOnShelf.put("Carrier",
                    String.valueOf(result.get(i).getAsJsonObject().get("Carrier").getAsString()));

            //Carrier 格式為「英文名稱 - 中文名稱」
            String carrier = mapOnShelf.get("Carrier");
            // Carrier is split around the last hyphen, with one space assumed on each side. For
            // "Acme Air - 甲乙" the hyphen is at 9, so the Chinese part is substring(11) = "甲乙" and
            // the English part is substring(0, 8) = "Acme Air". A hyphen inside the English name
            // is kept because lastIndexOf is used. A value with no hyphen gives an index of -1 and
            // an empty English part.
            String carrier_chinese = carrier.substring(carrier.lastIndexOf("-") + 2, carrier.length());
            String carrier_english = carrier.substring(0, Math.max(0, carrier.lastIndexOf("-") - 1));
            mapOnShelf.put("carrier_chinese", carrier_chinese);
            mapOnShelf.put("carrier_english", carrier_english);

            mapOnShelf.put("PostDate",
                    String.valueOf(result.get(i).getAsJsonObject().get("PostDate").getAsString()));
            // PostDate needs at least ten characters, with the year at 0-3, the month at 5-6 and
            // the day at 8-9. "YYYY-MM-DDThh:mm:ss" becomes "YYYY/MM/DD". A shorter value throws
            // StringIndexOutOfBoundsException.
            String postDate = mapOnShelf.get("PostDate");
            postDate = postDate.substring(0, 4) + "/" + postDate.substring(5, 7) + "/" + postDate.substring(8, 10);
            mapOnShelf.put("PostDateText", postDate);

            mapOnShelf.put("ValidDate",
                    String.valueOf(result.get(i).getAsJsonObject().get("ValidDate").getAsString()));

            mapOnShelf.put("LocationDeparture",
                    String.valueOf(result.get(i).getAsJsonObject().get("LocationDeparture").getAsString()));
            // Only the text before the first ';' is shown as the origin, so "X;Y" shows "X". A
            // value with no ';' makes indexOf return -1, and substring then throws.
            String locFrom = mapOnShelf.get("LocationDeparture");
            locFrom = locFrom.substring(0, locFrom.indexOf(";"));
            mapOnShelf.put("locFrom", locFrom);

            mapOnShelf.put("LocationArrival",
                    String.valueOf(result.get(i).getAsJsonObject().get("LocationArrival").getAsString()));
            String locTo = mapOnShelf.get("LocationArrival");

            // The destination is split two ways: the text before the first ';' is displayed, and
            // the text after the first '/' is kept for the PDF export. "A;B/C" gives locTo "A" and
            // LocToEnglish "C". With no '/', indexOf + 1 is 0, so the whole string is kept.
            String locToCityChinese = locTo.substring(0, locTo.indexOf(";"));
            String LocToEnglish = locTo.substring(locTo.indexOf("/") + 1, locTo.length());

            mapOnShelf.put("locTo", locToCityChinese);
            mapOnShelf.put("LocToEnglish", LocToEnglish);

            // Shown as the count, a space, then the times suffix.
            mapOnShelf.put("ClickCount",
                    result.get(i).getAsJsonObject().get("ClickCount").getAsString() + " " + getString(R.string.quote_management_times));

            // Line may be JSON null, and a placeholder string is shown then. A missing Line key
            // would throw at this check.
            if (result.get(i).getAsJsonObject().get("Line").isJsonNull()) {
                mapOnShelf.put("Line",
                        getString(R.string.quote_management_no_line));
            } else {
                mapOnShelf.put("Line",
                        String.valueOf(result.get(i).getAsJsonObject().get("Line").getAsString()));
            }

            // String.valueOf of a boolean gives exactly "true" or "false", which are the two
            // values getView compares against.
            mapOnShelf.put("hasACL",
                    String.valueOf(result.get(i).getAsJsonObject().get("hasACL").getAsBoolean()));

            mapOnShelf.put("TotalMatched",
                    String.valueOf(result.get(i).getAsJsonObject().get("TotalMatched").getAsInt()));

            mapOnShelf.put("TotalFavored",
                    String.valueOf(result.get(i).getAsJsonObject().get("TotalFavored").getAsInt()));

            aryOnShelf.add(mapOnShelf);

            // One list per quotation from its Freight_Air array, with each entry's MinKGs and
            // MaxKGs read as doubles. An empty array adds an empty list, which keeps the row
            // indexes aligned.
            ArrayList<HashMap<String, Double>> aryRange = new ArrayList<HashMap<String, Double>>();
            JsonArray jsonRange = result.get(i).getAsJsonObject().get("Freight_Air").getAsJsonArray();
            for (int temp = 0; temp < jsonRange.size(); temp++) {
                HashMap<String, Double> mapQuoteWeightRange = new HashMap<String, Double>();
                mapQuoteWeightRange.put("MinKGs", jsonRange.get(temp).getAsJsonObject().get("MinKGs").getAsDouble());
                mapQuoteWeightRange.put("MaxKGs", jsonRange.get(temp).getAsJsonObject().get("MaxKGs").getAsDouble());

                aryRange.add(mapQuoteWeightRange);
            }
            aryQuoteWeightRange.add(aryRange);
        }

        // The first call builds the adapter and registers the three listeners once. Later calls
        // only notify, because the adapter is already bound to the refilled aryOnShelf.
        if (adapterOnShelf == null) {
            // SimpleAdapter pairs keys with view ids by position, so these nine keys and nine ids
            // must stay in the same order.
            adapterOnShelf = new SimpleAdapter(getActivity(), aryOnShelf,
                    R.layout.item_quote_management,
                    new String[]{"locFrom", "locTo", "Line", "carrier_chinese", "carrier_english", "ClickCount", "PostDateText", "TotalFavored", "TotalMatched"},
                    new int[]{R.id.txt_from, R.id.txt_to, R.id.txt_route, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_clicks, R.id.txt_date, R.id.txt_favorite_num, R.id.txt_match_num}
            ) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // super.getView binds the nine text fields, and the extra icons are adjusted
                    // afterwards. The PDF icon is made visible because the off-shelf list shares
                    // this row layout and hides it.
                    View view = super.getView(position, convertView, parent);
                    final ImageView img_three_people = (ImageView) view.findViewById(R.id.img_three_people);
                    ImageView img_pdf = (ImageView) view.findViewById(R.id.img_pdf);
                    img_pdf.setVisibility(View.VISIBLE);

                    // The listener is set again on every bind so that a recycled row acts on its
                    // current position.
                    img_pdf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Read from aryOnShelf at click time, so the values reflect the list
                            // as it is after any refresh.
                            int Serial = Integer.parseInt(aryOnShelf.get(position).get("Serial"));
                            String LocToEnglish = aryOnShelf.get(position).get("LocToEnglish");

                            ShowEmailDialog(Serial, LocToEnglish);
                        }
                    });

                    // Both states are set on each bind because recycled rows keep the visibility
                    // of the row they last showed.
                    if (aryOnShelf.get(position).get("hasACL").equals("true")) {
                        img_three_people.setVisibility(View.VISIBLE);
                    } else if (aryOnShelf.get(position).get("hasACL").equals("false")) {
                        img_three_people.setVisibility(View.GONE);
                    }
                    return view;
                }
            };

            list_on_shelf.setAdapter(adapterOnShelf);


            // A tap fetches the full quote for editing only when no quote fetch is already
            // running.
            list_on_shelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!isLoading) {
                        int Serial = Integer.parseInt(aryOnShelf.get(position).get("Serial"));
                        QueryQuoteUpdateData(Serial);
                    }
                }
            });

            // Returning true consumes the long press, so the item click does not also fire for the
            // same gesture.
            list_on_shelf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    ConfirmDelete(Integer.parseInt(aryOnShelf.get(position).get("Serial")));
                    return true;
                }
            });

        } else {
            adapterOnShelf.notifyDataSetChanged();
        }
        // The no-data panel follows the list size, which also covers filtered results that arrive
        // through onActivityResult.
        if (aryOnShelf.size() == 0)
            rly_no_data_on.setVisibility(View.VISIBLE);
        else
            rly_no_data_on.setVisibility(View.GONE);

        // The tab title shows the label with the count in brackets. Three rows give label, "(", 3,
        // the quantity suffix, then ")".
        txt_on_shelf.setText(getString(R.string.quote_management_on_shelves) + "(" + aryOnShelf.size() + getString(R.string.quantity) + ")");
    }

    /**
     * Same flattening as the on-shelf method, but without weight ranges or LocToEnglish, because
     * off-shelf rows offer no PDF export.
     */
    private void SetOffShelfListAdapter(JsonArray result) {
        if (aryOffShelf == null) {
            aryOffShelf = new ArrayList<HashMap<String, String>>();
        } else {
            aryOffShelf.clear();
        }

        for (int i = 0; i < result.size(); i++) {
            HashMap<String, String> mapOffShelf = new HashMap<String, String>();
            mapOffShelf.put("Serial",
                    String.valueOf(result.get(i).getAsJsonObject().get("Serial").getAsInt()));
            mapOffShelf.put("Carrier",
                    String.valueOf(result.get(i).getAsJsonObject().get("Carrier").getAsString()));

            String carrier = mapOffShelf.get("Carrier");
            // Splits the carrier exactly as the on-shelf method does, around the last hyphen.
            String carrier_chinese = carrier.substring(carrier.lastIndexOf("-") + 2, carrier.length());
            String carrier_english = carrier.substring(0, Math.max(0, carrier.lastIndexOf("-") - 1));
            mapOffShelf.put("carrier_chinese", carrier_chinese);
            mapOffShelf.put("carrier_english", carrier_english);

            mapOffShelf.put("PostDate",
                    String.valueOf(result.get(i).getAsJsonObject().get("PostDate").getAsString()));
            String postDate = mapOffShelf.get("PostDate");
            postDate = postDate.substring(0, 4) + "/" + postDate.substring(5, 7) + "/" + postDate.substring(8, 10);
            mapOffShelf.put("PostDateText", postDate);

            mapOffShelf.put("ValidDate",
                    String.valueOf(result.get(i).getAsJsonObject().get("ValidDate").getAsString()));

            mapOffShelf.put("LocationDeparture",
                    String.valueOf(result.get(i).getAsJsonObject().get("LocationDeparture").getAsString()));
            String locFrom = mapOffShelf.get("LocationDeparture");
            locFrom = locFrom.substring(0, locFrom.indexOf(";"));
            mapOffShelf.put("locFrom", locFrom);

            mapOffShelf.put("LocationArrival",
                    String.valueOf(result.get(i).getAsJsonObject().get("LocationArrival").getAsString()));
            String locTo = mapOffShelf.get("LocationArrival");

            // Only the part before the first ';' is kept. A value with no ';' throws here.
            locTo = locTo.substring(0, locTo.indexOf(";"));

            mapOffShelf.put("locTo", locTo);

            // Unlike the on-shelf list, this shows the number, the times suffix, then a trailing
            // space.
            mapOffShelf.put("ClickCount",
                    String.valueOf(result.get(i).getAsJsonObject().get("ClickCount").getAsInt())
                            + getString(R.string.quote_management_times) + " ");

            if (result.get(i).getAsJsonObject().get("Line").isJsonNull()) {
                mapOffShelf.put("Line",
                        getString(R.string.quote_management_no_line));
            } else {
                mapOffShelf.put("Line",
                        String.valueOf(result.get(i).getAsJsonObject().get("Line").getAsString()));
            }

            mapOffShelf.put("hasACL",
                    String.valueOf(result.get(i).getAsJsonObject().get("hasACL").getAsBoolean()));

            mapOffShelf.put("TotalMatched",
                    String.valueOf(result.get(i).getAsJsonObject().get("TotalMatched").getAsInt()));

            mapOffShelf.put("TotalFavored",
                    String.valueOf(result.get(i).getAsJsonObject().get("TotalFavored").getAsInt()));

            aryOffShelf.add(mapOffShelf);
        }

        // As with the on-shelf adapter, it is created once together with its listeners, and later
        // calls only notify.
        if (adapterOffShelf == null) {
            adapterOffShelf = new SimpleAdapter(getActivity(), aryOffShelf,
                    R.layout.item_quote_management,
                    new String[]{"locFrom", "locTo", "Line", "carrier_chinese", "carrier_english", "ClickCount", "PostDateText", "TotalFavored", "TotalMatched"},
                    new int[]{R.id.txt_from, R.id.txt_to, R.id.txt_route, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_clicks, R.id.txt_date, R.id.txt_favorite_num, R.id.txt_match_num}
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ImageView img_three_people = (ImageView) view.findViewById(R.id.img_three_people);
                    ImageView img_pdf = (ImageView) view.findViewById(R.id.img_pdf);
                    // INVISIBLE rather than GONE keeps the icon's space, so off-shelf rows line up
                    // with on-shelf rows in the shared layout.
                    img_pdf.setVisibility(View.INVISIBLE);

                    // Set both ways on every bind because rows are recycled.
                    if (aryOffShelf.get(position).get("hasACL").equals("true")) {
                        img_three_people.setVisibility(View.VISIBLE);
                    } else if (aryOffShelf.get(position).get("hasACL").equals("false")) {
                        img_three_people.setVisibility(View.GONE);
                    }
                    return view;
                }
            };

            list_off_shelf.setAdapter(adapterOffShelf);

            list_off_shelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!isLoading) {
                        int Serial = Integer.parseInt(aryOffShelf.get(position).get("Serial"));
                        QueryQuoteUpdateData(Serial);
                    }
                }
            });

            // Consumes the long press, as the on-shelf list does, so the item click does not also
            // fire.
            list_off_shelf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    ConfirmDelete(Integer.parseInt(aryOffShelf.get(position).get("Serial")));
                    return true;
                }
            });
        } else {
            adapterOffShelf.notifyDataSetChanged();
        }
        if (aryOffShelf.size() == 0)
            rly_no_data_off.setVisibility(View.VISIBLE);
        else
            rly_no_data_off.setVisibility(View.GONE);

        txt_off_shelf.setText(getString(R.string.quote_management_off_shelves) + "(" + aryOffShelf.size() + getString(R.string.quantity) + ")");
    }

    /**
     * Asks for confirmation using a reused dialog layout whose title and subtitle are replaced.
     * The dialog can also be dismissed by back or by an outside touch.
     */
    private void ConfirmDelete(final int Serial) {
        final Dialog dialog = new Dialog(getContext());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_go_myorder);
        // A transparent window background lets the layout's own shape show, instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView) dialog.findViewById(R.id.txt_title)).setText(getContext().getString(R.string.remove));
        ((TextView) dialog.findViewById(R.id.txt_subtitle)).setText(getContext().getString(R.string.quote_confirm_delete));

        // The dialog is dismissed before the request starts, so a second tap cannot send a second
        // delete.
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The body wraps a single serial in an array. Serial 42 is sent as
                // {"Serial":[42]}.
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArraySerial = new JSONArray();
                jsonArraySerial.put(Serial);
                try {
                    jsonObject.put("Serial", jsonArraySerial);
                    RemoveQuoteData(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Cancel only closes the dialog and sends nothing.
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the busy overlay, then posts the delete on a worker thread.
     */
    private void RemoveQuoteData(JSONObject jsonObject) {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        // Serialized on the calling thread so that the worker thread only handles the string.
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    String serverURL = "https://www.quote-portal.example/api/odata/Freight/Func.Quotation_Drop";
                    // The "StatusWithResult" mode is passed to ServerUtilities, and its result is
                    // cast to a map from which the status is read.
                    ServerUtilities serverUtilities = new ServerUtilities(getContext(), "StatusWithResult");
                    final HashMap<?, ?> result = (HashMap<?, ?>) serverUtilities.Post(serverURL, strPostJson);
                    // The status is unboxed from the "status" entry of that map before any UI work
                    // is posted.
                    final int status = (Integer) result.get("status");
                    ((Activity) (getContext())).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 200 reloads both lists and confirms the delete. 400 and 500 show
                            // different failure messages. Any other status shows no message, and
                            // the finally block still hides the overlay.
                            if (status == 200) {
                                RefreshAllData();
                                tm.ShowToast(getContext().getString(R.string.quote_delete_success));
                            } else if (status == 400) {
                                progress_wheel.setVisibility(View.GONE);
                                img_circle_bg.setVisibility(View.GONE);
                                tm.ShowToast(getContext().getString(R.string.quote_delete_fail));
                            } else if (status == 500) {
                                progress_wheel.setVisibility(View.GONE);
                                img_circle_bg.setVisibility(View.GONE);
                                tm.ShowToast(getContext().getString(R.string.sign_up_eeror_msg_12));
                            }

                        }
                    });
                } catch (IOException ioe) {
                    ((Activity) (getContext())).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An IOException reports the same failure as a 400.
                            tm.ShowToast(getContext().getString(R.string.quote_delete_fail));
                        }
                    });
                    ioe.printStackTrace();
                } finally {
                    ((Activity) (getContext())).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on every path, so the overlay is hidden whatever the outcome.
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
     * Builds the export dialog for one quotation, which keeps its serial and English destination
     * until OK is pressed.
     */
    private void ShowEmailDialog(final int Serial, final String LocToEnglish) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_export_pdf);

        final LinearLayout lly_email = (LinearLayout) dialog.findViewById(R.id.lly_email);

        // The first row is always created and is pre-filled with the user's stored email, which
        // may be empty.
        View view = AddEmailRow(userEmail);
        lly_email.addView(view);

        ImageView img_add = (ImageView) dialog.findViewById(R.id.img_add);
        img_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit counts the pre-filled row, so the user can add at most four more rows.
                if (lly_email.getChildCount() >= 5) {
                    tm.ShowToast(getString(R.string.search_detail_limit_five_mail));
                    return;
                }

                View view = AddEmailRow("");
                lly_email.addView(view);
            }
        });
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects trimmed, non-blank addresses in row order. Blank rows are skipped, so
                // if every row is blank the export is posted with an empty recipient list.
                ArrayList<String> aryEmail = new ArrayList<String>();
                for (int i = 0; i < lly_email.getChildCount(); i++) {
                    EditText edit_email = (EditText) lly_email.getChildAt(i).findViewById(R.id.edit_email);
                    String strEmail = edit_email.getText().toString().trim();

                    if (strEmail.equals(""))
                        continue;

                    // The first invalid address stops the whole submit with a toast and keeps the
                    // dialog open for correction.
                    if (!IsEmailValid(strEmail)) {
                        tm.ShowToast(getString(R.string.search_detail_mail_format_error));
                        return;
                    }

                    aryEmail.add(strEmail);
                }
                dialog.dismiss();
                // Keeps the soft keyboard hidden after the dialog closes.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Runs only after every non-blank row has passed validation.
                PostExportPDF(aryEmail, Serial, LocToEnglish);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The parameter shadows the userEmail field. Passing "" gives an empty new row.
     */
    private View AddEmailRow(String userEmail) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_email_edit, null);

        final CustomAutoCompleteView edit_email = (CustomAutoCompleteView) view.findViewById(R.id.edit_email);
        // 45 dp is converted to pixels for the screen density, so rows have the same physical
        // height on every device.
        int edit_height = (int) SizeUnitConverter.convertDpToPixel(45, getActivity());
        edit_email.setHeight(edit_height);
        edit_email.setText(userEmail);
        edit_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence userInput, int start, int before, int count) {
                // Runs on every keystroke and builds a fresh suggestion list from the addresses
                // stored for this user that match the typed text.
                List<Map<String, String>> items = new ArrayList<Map<String, String>>();

                // When nothing matches, the branch below installs an empty adapter, which clears
                // the previous suggestions. aryEmailAddress keeps its last contents.
                if (dbOpen.GetEmailAddress(userId, userInput.toString()).size() > 0) {
                    aryEmailAddress = dbOpen.GetEmailAddress(userId, userInput.toString());
                    for (int index = 0; index < aryEmailAddress.size(); index++) {
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("email", aryEmailAddress.get(index));
                        items.add(item);
                    }
                    // Both from-keys are "email" and the second target is hidden in getView, so
                    // each suggestion shows a single line.
                    final SimpleAdapter keywordAdapter = new SimpleAdapter(getActivity(), items,
                            R.layout.item_auto_complete,
                            new String[]{"email", "email"},
                            new int[]{R.id.txt_chinese, R.id.txt_english}
                    ) {
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);

                            TextView txt_english = (TextView) view.findViewById(R.id.txt_english);
                            txt_english.setVisibility(View.GONE);

                            return view;
                        }
                    };
                    edit_email.setAdapter(keywordAdapter);
                } else {
                    final SimpleAdapter keywordAdapter = new SimpleAdapter(getActivity(), items,
                            R.layout.item_auto_complete,
                            new String[]{"email", "email"},
                            new int[]{R.id.txt_chinese, R.id.txt_english}
                    ) {
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);

                            TextView txt_english = (TextView) view.findViewById(R.id.txt_english);
                            txt_english.setVisibility(View.GONE);

                            return view;
                        }
                    };
                    edit_email.setAdapter(keywordAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Picking a suggestion copies it into the field from aryEmailAddress by position.
        edit_email.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Any exception, such as a list that is still null or shorter than the
                    // position, is caught and printed, and the field stays unchanged.
                    String email = aryEmailAddress.get(position);
                    edit_email.setText(email);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The row plays its slide-in animation when it is added to the dialog.
        Animation animShiftUp = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shift_up);
        edit_email.setAnimation(animShiftUp);
        return edit_email;
    }

    /**
     * The whole input must match Android's Patterns.EMAIL_ADDRESS, not just a part of it.
     */
    boolean IsEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows the busy overlay and posts the export on a worker thread.
     */
    private void PostExportPDF(final ArrayList<String> aryEmail, final int Serial, final String LocToEnglish) {

        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Serial", Serial);
            jsonObject.put("LocationArrival", LocToEnglish);

            JSONArray jsonArrayEmail = new JSONArray();
            for (int i = 0; i < aryEmail.size(); i++) {
                jsonArrayEmail.put(aryEmail.get(i));
            }
            jsonObject.put("DestEmail", jsonArrayEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Serialized before the thread starts, so later changes to aryEmail do not affect the
        // request.
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    String serverURL = "https://www.quote-portal.example/api/odata/Freight/Func.Query_GetPDF";
                    // The "string" mode is passed to ServerUtilities, and its result is compared
                    // as text below.
                    ServerUtilities serverUtilities = new ServerUtilities(getActivity(), "string");
                    final String result = serverUtilities.Post(serverURL, strPostJson).toString();

                    // Exactly "OK" counts as success. "QUOTE_OFF_SHELVE" gets its own message, and
                    // any other text is reported as a send failure.
                    if (result.equals("OK")) {
                        // The addresses are recorded on the worker thread and only on success, so
                        // recipients of failed sends do not enter the autocomplete history.
                        dbOpen.AddEmailAddressRecord(userId, aryEmail);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.search_detail_pdf_send_success));
                            }
                        });
                    } else {
                        if (result.equals("QUOTE_OFF_SHELVE")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tm.ShowToast(getString(R.string.search_detail_qoute_off_shelves));
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tm.ShowToast(getString(R.string.search_detail_pdf_send_fail));
                                }
                            });
                        }
                    }
                } catch (IOException ioe) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.search_detail_pdf_send_fail));
                        }
                    });
                    ioe.printStackTrace();
                } finally {
                    // Hides the overlay on every path, including IOException.
                    getActivity().runOnUiThread(new Runnable() {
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


    //改變標題文字顏色
    private void SetTitleStyle(int position) {
        // Resets the tab that was active, using the old currIndex, before highlighting the new
        // one. This is why onPageSelected updates currIndex only after calling this method.
        // Positions other than 0 and 1 change nothing.
        if (currIndex == 0) {
            txt_on_shelf.setTextColor(Color.parseColor("#727171"));
            line_left.setVisibility(View.GONE);
        } else if (currIndex == 1) {
            txt_off_shelf.setTextColor(Color.parseColor("#727171"));
            line_right.setVisibility(View.GONE);
        }

        if (position == 0) {
            txt_on_shelf.setTextColor(Color.parseColor("#66A3E0"));
            line_left.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            txt_off_shelf.setTextColor(Color.parseColor("#66A3E0"));
            line_right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored while a quote fetch is running. The current choices are passed in so the filter
     * screen can restore them, and request code 0 routes its result to the filter branch of
     * onActivityResult.
     */
    public void GoFilter() {
        if (isLoading) return;

        Intent intent = new Intent(getActivity(), QuoteManagementFilterAirActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("strFilterSelect01", strFilterSelect01);
        bundle.putString("strFilterSelect02", strFilterSelect02);
        bundle.putString("strFilterSelect03", strFilterSelect03);
        bundle.putString("strFilterSelect04", strFilterSelect04);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * A pull on either page reloads both lists, and the tab headers move the pager to their page.
     */
    private void SetEvent() {
        swipe_container_on.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipe_container_on.setRefreshing(true);

                RefreshAllData();
            }
        });
        // The spinner cycles through these four framework colors. The off-shelf container below
        // uses the same set.
        swipe_container_on.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        swipe_container_off.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipe_container_off.setRefreshing(true);

                RefreshAllData();
            }
        });
        swipe_container_off.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        rly_on_shelf.setOnClickListener(new MyOnClickListener(0));
        rly_off_shelf.setOnClickListener(new MyOnClickListener(1));
    }

    /**
     * Both pages are inflated from the same layout, so their ids repeat. Each lookup must
     * therefore search its own page root, not the fragment's view.
     */
    private void InitView(View v) {
        progress_wheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) v.findViewById(R.id.img_circle_bg);

        txt_on_shelf = (TextView) v.findViewById(R.id.txt_on_shelf);
        txt_off_shelf = (TextView) v.findViewById(R.id.txt_off_shelf);
        line_left = v.findViewById(R.id.line_left);
        line_right = v.findViewById(R.id.line_right);
        rly_on_shelf = (RelativeLayout) v.findViewById(R.id.rly_on_shelf);
        rly_off_shelf = (RelativeLayout) v.findViewById(R.id.rly_off_shelf);
        view_pager = (ViewPager) v.findViewById(R.id.view_pager);
        // Inflated without a parent because the pager adapter adds these roots itself.
        view_on_shelf = getActivity().getLayoutInflater().inflate(R.layout.view_listview, null);
        view_off_shelf = getActivity().getLayoutInflater().inflate(R.layout.view_listview, null);
        list_on_shelf = (ListView) view_on_shelf.findViewById(R.id.list_quote);
        list_off_shelf = (ListView) view_off_shelf.findViewById(R.id.list_quote);

        rly_no_data_on = (RelativeLayout) view_on_shelf.findViewById(R.id.rly_no_data);
        rly_no_data_off = (RelativeLayout) view_off_shelf.findViewById(R.id.rly_no_data);
        swipe_container_on = (SwipeRefreshLayout) view_on_shelf.findViewById(R.id.swipe_container);
        swipe_container_off = (SwipeRefreshLayout) view_off_shelf.findViewById(R.id.swipe_container);

        views = new ArrayList<View>();
        views.add(view_on_shelf);
        views.add(view_off_shelf);

        // The adapter receives the pages in list order, which fixes the tab indexes 0 and 1.
        view_pager.setAdapter(new YOzPagerAdapter(views));
        view_pager.setCurrentItem(0);
        // Attached after setCurrentItem(0), so the first tab's initial styling comes from the
        // layout rather than from SetTitleStyle.
        view_pager.setOnPageChangeListener(new YOzOnPageChangeListener());
    }

    //切換頁面時更新標題樣式
    public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Handles swipes and tab taps alike, because setCurrentItem also reports the newly
         * selected page here.
         */
        public void onPageSelected(int position) {
            SetTitleStyle(position);

            currIndex = position;
        }

    }

    //點擊標題切換上下架頁面
    private class MyOnClickListener implements View.OnClickListener {

        /**
         * The page this header opens: 0 for on-shelf and 1 for off-shelf.
         */
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Changing the page causes onPageSelected to restyle the tabs, so this handler does
            // not restyle them itself.
            view_pager.setCurrentItem(index);
        }
    }
}
