/*
 * Loads two lists of freight requirements and their matched quotes, one for air and one for ocean,
 * and shows each as an expandable list on one page of a two-page ViewPager. onActivityCreated
 * binds the views, builds the pager, wires the listeners and then calls QueryAllData. QueryAllData
 * runs the status and list requests on background threads, and their results are applied on the UI
 * thread. Each type keeps a group list and a parallel child list with the same indices; these
 * lists are refilled in place so the adapter sees the changes. Tapping a quote opens a detail
 * screen, and a long-press deletes a requirement or a single match and then reloads everything.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.peltevan.client.floating_expandable_listview.FloatingGroupExpandableListView;
import com.peltevan.client.floating_expandable_listview.WrapperExpandableListAdapter;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ServerUtilities;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteReturnFragment extends Fragment {
    /**
     * Shown together as a busy overlay by the detail and delete requests and hidden in their
     * finally blocks. The list queries also hide them when they finish, so whichever request ends
     * first clears the overlay.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * Read once here for UserId; the request threads fetch the preferences again themselves to
     * build the Basic authentication header.
     */
    private SharedPreferences pref;
    /**
     * Shows every failure and notice toast in this fragment, and is called only from listeners or
     * runOnUiThread blocks, so on the UI thread.
     */
    private ToastManagement tm;
    private String userId;
    /**
     * isNeedRefresh becomes true when a tapped quote was marked new, and it gates the reload in
     * onActivityResult. The two loading flags are set when a status query starts and cleared on
     * the UI thread when it ends, so QueryAllData and onActivityResult skip a second status query
     * of the same type while one is running.
     */
    private boolean isNeedRefresh, isLoadingNewStatusAir, isLoadingNewStatusOcean;

    /**
     * Holds the two pager pages in order: index 0 is the air page and index 1 the ocean page. The
     * tab headers, the detail request codes and the orderType argument use the same numbering.
     */
    private List<View> views;
    private View view_air, view_ocean, line_left, line_right;
    private ViewPager view_pager;
    private RelativeLayout rly_air, rly_ocean, rly_no_data_air, rly_no_data_ocean;
    private TextView txt_air, txt_ocean;
    /**
     * Index of the page selected last. SetTitleStyle reads it to restyle the tab being left before
     * onPageSelected stores the new index; it starts at 0, matching the default page.
     */
    private int currIndex;
    private SwipeRefreshLayout air_sr_return, ocean_sr_return;

    /**
     * Each adapter is built once around the matching group and child lists and keeps those list
     * objects, which is why the query callbacks clear and refill the lists instead of assigning
     * new ones.
     */
    private SimpleExpandableListAdapter air_quote_return_adapter, ocean_quote_return_adapter;
    private WrapperExpandableListAdapter air_quote_return_wrapper_adapter, ocean_quote_return_wrapper_adapter;
    private FloatingGroupExpandableListView air_list_quote_return, ocean_list_quote_return;
    /**
     * Group entry g holds one requirement's fields as strings, and child list g holds its matched
     * quotes. The parsers append both together so the two lists keep aligned indices, which every
     * click and long-press lookup relies on.
     */
    private ArrayList<HashMap<String, String>> airGroupQuoteReturnData, oceanGroupQuoteReturnData;
    private ArrayList<ArrayList<HashMap<String, String>>> airChildQuoteReturnData, oceanChildQuoteReturnData;
    /**
     * Per-type badges whose visibility QueryNewStatus sets from the server's unread and new flags.
     */
    private ImageView img_new_air, img_new_ocean;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned root holds the toolbar, the tab headers, the ViewPager, the badges and the
        // busy overlay. attachToRoot is false because the fragment manager adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.activity_body_viewpager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView returns the view inflated in onCreateView, which exists by the time
        // onActivityCreated runs.
        View v = getView();

        tm = new ToastManagement(getActivity());
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.quote_return));

        pref = Application.getPreferences();
        userId = pref.getString("UserId", "");
        isNeedRefresh = false;

        // The order matters: InitViewPager finds the list views and swipe layouts that SetEvent
        // wires, and QueryAllData runs last because its first steps call setRefreshing on those
        // swipe layouts.
        InitView(v);
        InitViewPager(v);
        SetEvent();
        QueryAllData();
    }


    /**
     * Receives the result of AirSearchDetailActivity (request code 0) or OceanSearchDetailActivity
     * (request code 1). Only a RESULT_OK return after a new quote was opened reloads that type:
     * its badge status, unless a status query for it is still running, and its list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK is the static Activity constant, read here through the activity instance.
        if (getActivity().RESULT_OK == resultCode && requestCode == 0) {
            if (isNeedRefresh) {
                if (!isLoadingNewStatusAir) {
                    QueryNewStatus("air");
                }
                QueryAirQuoteReturnData();
            }
        } else if (getActivity().RESULT_OK == resultCode && requestCode == 1) {
            if (isNeedRefresh) {
                if (!isLoadingNewStatusOcean) {
                    QueryNewStatus("ocean");
                }
                QueryOceanQuoteReturnData();
            }
        }
    }

    /**
     * Starts up to four background requests at once. A status query runs for each type, skipped
     * while one of that type is in flight, and both list queries start unconditionally. Their
     * results arrive in any order, each applied on the UI thread.
     */
    public void QueryAllData(){
        if (!isLoadingNewStatusAir) {
            QueryNewStatus("air");
        }
        if (!isLoadingNewStatusOcean) {
            QueryNewStatus("ocean");
        }
        QueryAirQuoteReturnData();
        QueryOceanQuoteReturnData();
    }

    /**
     * Asks the server whether the given type has unread or new entries and toggles that type's
     * badge. "air" and "ocean" each pick their own endpoint and set their loading flag before the
     * thread starts. Any other string leaves the URL empty, so new URL fails with
     * MalformedURLException; that is an IOException, which is caught, and no flag is touched.
     */
    private void QueryNewStatus(String type) {
        String serverUrl = "";
        if (type.equals("air")) {
            serverUrl = "https://www.quote-service.example/api/odata/User_Order/Func.GetLastestStatus(DeliveryMethod=2)";
            isLoadingNewStatusAir = true;
        } else if (type.equals("ocean")) {
            serverUrl = "https://www.quote-service.example/api/odata/User_Order/Func.GetLastestStatus(DeliveryMethod=1)";
            isLoadingNewStatusOcean = true;
        }

        // The anonymous thread can capture only effectively final locals, hence this copy of the
        // reassigned serverUrl.
        final String finalServerUrl = serverUrl;

        Log.i("YOzURL",serverUrl);

        // Network I/O runs on a new thread because Android rejects network calls on the main
        // thread; every view change is then posted back with runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(finalServerUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    // The header value is "Basic " plus the Base64 of "UserName:Password" from
                    // preferences. For example, user "u" with password "p" gives "u:p" and the
                    // header "Basic dTpw"; with both preferences missing the credential string is
                    // just ":".
                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "")+":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
                    connection.setRequestProperty ("Authorization", basicAuth);


                    // Any status other than 200 skips parsing, so the badge keeps its current
                    // visibility; the finally block still clears the loading flag.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        reader.close();
                        // The response must be a JSON object with a "value" array; only its first
                        // element is read below.
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The badge shows when the first element's Unread array or its
                                // HasNew array starts with true, and hides otherwise; only index 0
                                // of each array is read.
                                if (result != null) {

                                    if (result.get(0).getAsJsonObject().get("Unread").getAsJsonArray().get(0).getAsBoolean()
                                            || result.get(0).getAsJsonObject().get("HasNew").getAsJsonArray().get(0).getAsBoolean()){

                                        if (type.equals("air")) {
                                            img_new_air.setVisibility(View.VISIBLE);
                                        } else if (type.equals("ocean")) {
                                            img_new_ocean.setVisibility(View.VISIBLE);
                                        }

                                    }else{

                                        if (type.equals("air")) {
                                            img_new_air.setVisibility(View.GONE);
                                        } else if (type.equals("ocean")) {
                                            img_new_ocean.setVisibility(View.GONE);
                                        }

                                    }
                                }
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (type.equals("air")) {
                                isLoadingNewStatusAir = false;
                            } else if (type.equals("ocean")) {
                                isLoadingNewStatusOcean = false;
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Loads the air requirements with their matched quotes and rebuilds the air page. The spinner,
     * the no-data overlay and the adapter are updated on the UI thread. The finally block stops
     * the spinner and hides the busy overlay whether the request succeeded, got a non-200 reply or
     * threw an IOException.
     */
    private void QueryAirQuoteReturnData() {

        // Posting the call queues it on the view's message queue, so the spinner can be started
        // even when this runs from onActivityCreated before the swipe layout has been laid out.
        air_sr_return.post(new Runnable() {
            @Override
            public void run() {
                air_sr_return.setRefreshing(true);
            }
        });

        // The query asks the server to sort by PostedDate descending, so the newest requirement
        // becomes group 0.
        String serverUrl = "https://www.quote-service.example/api/odata/Freight/Func.Requirement_Get_Air()?$orderby=PostedDate%20desc";

        Log.i("YOzURL",serverUrl);

        final String finalServerUrl = serverUrl;
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(finalServerUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "")+":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
                    connection.setRequestProperty ("Authorization", basicAuth);


                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        reader.close();
                        // The parsed Gson array is captured for the UI-thread block, which turns
                        // it back into text for the org.json parser in SetAirQuoteReturnData.
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();



                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first response creates the lists. Later ones empty the
                                // existing lists, because SetAirReturnAdapter gave the adapter
                                // these exact objects and it would not see a new list.
                                if (airGroupQuoteReturnData != null && airChildQuoteReturnData != null) {
                                    airGroupQuoteReturnData.clear();
                                    airChildQuoteReturnData.clear();
                                } else {
                                    airGroupQuoteReturnData = new ArrayList<>();
                                    airChildQuoteReturnData = new ArrayList<>();
                                }
                                SetAirQuoteReturnData(result.toString());

                                // An empty result, or a first record that fails to parse, leaves
                                // the group list empty and shows the no-data overlay.
                                if (airGroupQuoteReturnData.size() == 0) {
                                    rly_no_data_air.setVisibility(View.VISIBLE);
                                } else {
                                    rly_no_data_air.setVisibility(View.GONE);
                                }

                                // The adapter is created on the first successful load only;
                                // afterwards notifyDataSetChanged redraws it from the refilled
                                // lists.
                                if (air_quote_return_adapter == null) {
                                    SetAirReturnAdapter();
                                } else {
                                    air_quote_return_adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        // A non-200 reply leaves the previous list contents on screen and shows
                        // the query failure toast.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Runs after success, a non-200 reply or an IOException alike. It stops the
                    // spinner started by a pull or by the posted setRefreshing(true).
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            air_sr_return.setRefreshing(false);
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
     * Same flow as QueryAirQuoteReturnData, using the sea requirement endpoint, the ocean lists,
     * the ocean no-data overlay and the ocean adapter.
     */
    private void QueryOceanQuoteReturnData() {

        ocean_sr_return.post(new Runnable() {
            @Override
            public void run() {
                ocean_sr_return.setRefreshing(true);
            }
        });

        String serverUrl = "https://www.quote-service.example/api/odata/Freight/Func.Requirement_Get_Sea()?$orderby=PostedDate%20desc";

        Log.i("YOzURL",serverUrl);

        final String finalServerUrl = serverUrl;
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(finalServerUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    SharedPreferences pref = Application.getPreferences();
                    String userCredentials = pref.getString("UserName", "")+":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
                    connection.setRequestProperty ("Authorization", basicAuth);


                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(reader);
                        reader.close();
                        final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();


                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (oceanGroupQuoteReturnData != null && oceanChildQuoteReturnData != null) {
                                    oceanGroupQuoteReturnData.clear();
                                    oceanChildQuoteReturnData.clear();
                                } else {
                                    oceanGroupQuoteReturnData = new ArrayList<>();
                                    oceanChildQuoteReturnData = new ArrayList<>();
                                }
                                SetOceanQuoteReturnData(result.toString());

                                if (oceanGroupQuoteReturnData.size() == 0) {
                                    rly_no_data_ocean.setVisibility(View.VISIBLE);
                                } else {
                                    rly_no_data_ocean.setVisibility(View.GONE);
                                }

                                if (ocean_quote_return_adapter == null) {
                                    SetOceanReturnAdapter();
                                } else {
                                    ocean_quote_return_adapter.notifyDataSetChanged();
                                }
                            }
                        });

                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                            ocean_sr_return.setRefreshing(false);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Turns the JSON text of the requirement array into one group map per record and one child
     * list of quote maps per record, appending both to the air lists that the caller has just
     * emptied. Every value is stored as a string because SimpleExpandableListAdapter binds map
     * values as text. Booleans become "true" or "false" and are later compared with equals.
     */
    private void SetAirQuoteReturnData(String result) {
        try {
            JSONArray jsonAirData = new JSONArray(result);
            for (int i = 0; i < jsonAirData.length(); i++) {
                // The group map is added to the list together with its child list, after both are
                // filled in. Any
                // JSONException or ParseException ends the whole loop at that record, and records
                // read before it stay in the lists.
                HashMap<String, String> groupData = new HashMap<>();

                JSONObject value = jsonAirData.getJSONObject(i);
                groupData.put("LocationDeparture", value.getString("LocationDeparture"));
                groupData.put("LocationArrival", value.getString("LocationArrival"));
                groupData.put("RequestId", value.getString("RequestId"));
                groupData.put("isNew", value.getBoolean("isNew") + "");

                String strToLoc = value.getString("LocationArrival");
                // LocToEnglish is everything after the first '/' in LocationArrival; the detail
                // requests pass it on, and the ocean detail query also sends it as
                // LocationArrival.
                String strLocToEnglish = strToLoc.substring(strToLoc.indexOf("/") + 1, strToLoc.length());
                groupData.put("LocToEnglish", strLocToEnglish);//英文目的地

                // Location strings are split on ';' and '/'. For "A;B/C;D", Loc takes "A" and
                // LocFrom gives "A,B" (before the first ';', then up to '/'). LocFromEng gives
                // "C,D" (after '/' up to the last ';', then the rest), and the same text as an
                // arrival gives LocToEnglish "C;D". A value without ';' or '/' makes substring
                // throw StringIndexOutOfBoundsException, which neither catch clause handles.
                String strFrom = value.getString("LocationDeparture");
                String strTo = value.getString("LocationArrival");
                groupData.put("Loc", strFrom.substring(0, strFrom.indexOf(";")) + " → " + strTo.substring(0, strTo.indexOf(";")));
                groupData.put("LocFrom", strFrom.substring(0, strFrom.indexOf(";")) + "," + strFrom.substring(strFrom.indexOf(";") + 1, strFrom.indexOf("/")));
                groupData.put("LocTo", strTo.substring(0, strTo.indexOf(";")) + "," + strTo.substring(strTo.indexOf(";") + 1, strTo.indexOf("/")));

                String strFromEng = strFrom.substring(strFrom.indexOf("/") + 1, strFrom.lastIndexOf(";")) + "," + strFrom.substring(strFrom.lastIndexOf(";") + 1, strFrom.length());
                String strToEng = strTo.substring(strTo.indexOf("/") + 1, strTo.lastIndexOf(";")) + "," + strTo.substring(strTo.lastIndexOf(";") + 1, strTo.length());
                groupData.put("LocFromEng", strFromEng);
                groupData.put("LocToEng", strToEng);


                // PostedDate is parsed with fractional milliseconds and a time zone suffix, then
                // reformatted as "yyyy/MM/dd HH:mm" in the device's default time zone.
                SimpleDateFormat fmtIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
                Date date = fmtIn.parse(value.getString("PostedDate"));
                String PostedDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
                groupData.put("PostedDate", PostedDate);

                ArrayList<HashMap<String, String>> childListData = new ArrayList<>();
                // The matched quotes are read from RequirementDetail as text and parsed into their
                // own array. Each element becomes one child map; an empty array gives a group
                // whose ChildQuantity is "0".
                JSONArray jsonAirDetail = new JSONArray(value.getString("RequirementDetail"));

                for (int j = 0; j < jsonAirDetail.length(); j++) {
                    HashMap<String, String> childData = new HashMap<>();
                    JSONObject jsonDetail = jsonAirDetail.getJSONObject(j);
                    childData.put("Serial", jsonDetail.getInt("Serial") + "");

                    childData.put("Carrier", jsonDetail.getString("Carrier"));
                    String strCarrier = jsonDetail.getString("Carrier");
                    // Carrier is split at its last '-' and both halves are trimmed. "AB - CD"
                    // gives English "AB" and Chinese "CD", and "A-B - C" gives "A-B" and "C". A
                    // carrier without '-' gives an empty English name.
                    String strCarrierEnglish = strCarrier.substring(0, Math.max(0, strCarrier.lastIndexOf("-"))).trim();
                    String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-") + 1, strCarrier.length()).trim();
                    childData.put("CarrierEnglish", strCarrierEnglish);
                    childData.put("CarrierChinese", strCarrierChinese);

                    // currency ends as the Currency of the last weight tier whose Name is
                    // non-empty, checked from 45KG up to 1000KG; tiers with an empty Name
                    // contribute only their Value. If Above45KG is named with "USD" and Above300KG
                    // with "EUR", currency is "EUR"; if no tier is named, it stays empty.
                    String currency = "";
                    double freight45, freight100, freight300, freight500, freight1000;
                    String name45 = jsonDetail.getJSONObject("Above45KG").getString("Name");
                    if (name45.equals("")) {
                        freight45 = jsonDetail.getJSONObject("Above45KG").getDouble("Value");
                    } else {
                        freight45 = jsonDetail.getJSONObject("Above45KG").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Above45KG").getString("Currency");
                    }

                    String name100 = jsonDetail.getJSONObject("Above100KG").getString("Name");
                    if (name100.equals("")) {
                        freight100 = jsonDetail.getJSONObject("Above100KG").getDouble("Value");
                    } else {
                        freight100 = jsonDetail.getJSONObject("Above100KG").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Above100KG").getString("Currency");
                    }

                    String name300 = jsonDetail.getJSONObject("Above300KG").getString("Name");
                    if (name300.equals("")) {
                        freight300 = jsonDetail.getJSONObject("Above300KG").getDouble("Value");
                    } else {
                        freight300 = jsonDetail.getJSONObject("Above300KG").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Above300KG").getString("Currency");
                    }

                    String name500 = jsonDetail.getJSONObject("Above500KG").getString("Name");
                    if (name500.equals("")) {
                        freight500 = jsonDetail.getJSONObject("Above500KG").getDouble("Value");
                    } else {
                        freight500 = jsonDetail.getJSONObject("Above500KG").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Above500KG").getString("Currency");
                    }

                    String name1000 = jsonDetail.getJSONObject("Above1000KG").getString("Name");
                    if (name1000.equals("")) {
                        freight1000 = jsonDetail.getJSONObject("Above1000KG").getDouble("Value");
                    } else {
                        freight1000 = jsonDetail.getJSONObject("Above1000KG").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Above1000KG").getString("Currency");
                    }


                    childData.put("CompanyName", jsonDetail.getString("CompanyName"));
                    // Rating keeps the raw double as text for the star rounding in getChildView,
                    // and RatingText wraps it for display, so 4.0 becomes "4.0" and "(4.0)".
                    childData.put("Rating", jsonDetail.getDouble("Rating") + "");
                    childData.put("RatingText", "(" + jsonDetail.getDouble("Rating") + ")");
                    childData.put("Currency", currency);

                    // Zero or negative prices display as "--"; positive ones go through
                    // String.valueOf, so 120 prints as "120.0".
                    if (freight45 <= 0) {
                        childData.put("Above45KG", "--");
                    } else {
                        childData.put("Above45KG", String.valueOf(freight45));
                    }
                    if (freight100 <= 0) {
                        childData.put("Above100KG", "--");
                    } else {
                        childData.put("Above100KG", String.valueOf(freight100));
                    }
                    if (freight300 <= 0) {
                        childData.put("Above300KG", "--");
                    } else {
                        childData.put("Above300KG", String.valueOf(freight300));
                    }
                    if (freight500 <= 0) {
                        childData.put("Above500KG", "--");
                    } else {
                        childData.put("Above500KG", String.valueOf(freight500));
                    }
                    if (freight1000 <= 0) {
                        childData.put("Above1000KG", "--");
                    } else {
                        childData.put("Above1000KG", String.valueOf(freight1000));
                    }

                    // Both branches store the server text unchanged. The ocean child view later
                    // picks its CY or CFS price block from this value.
                    if (jsonDetail.getString("ConsignType").isEmpty()) {
                        childData.put("ConsignType", "");
                    } else {
                        childData.put("ConsignType", jsonDetail.getString("ConsignType"));
                    }

                    childData.put("Contact", jsonDetail.getString("Contact"));
                    childData.put("Phone", jsonDetail.getString("Phone"));
                    childData.put("ID", jsonDetail.getString("ID"));
                    childData.put("Email", jsonDetail.getString("Email"));
                    // These flags drive the child view. hasPointReward shows the reward icon, and
                    // isValid "false" shows the invalid label and blocks opening the detail. isNew
                    // shows the new icon and marks the page for reload after the detail screen
                    // closes.
                    childData.put("hasPointReward", jsonDetail.getBoolean("hasPointReward") + "");
                    childData.put("isValid", jsonDetail.getBoolean("isValid") + "");
                    childData.put("isNew", jsonDetail.getBoolean("isNew") + "");

                    // MatchedDate uses the same input and output patterns as PostedDate; a
                    // ParseException here also ends the outer loop before this group is appended.
                    SimpleDateFormat fmtIn1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
                    date = fmtIn1.parse(jsonDetail.getString("MatchedDate"));
                    String MatchedDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
                    childData.put("MatchedDate", MatchedDate);

                    childListData.add(childData);
                }
                // Shown in the group row as the number of matched quotes for this requirement.
                groupData.put("ChildQuantity", childListData.size() + "");
                airGroupQuoteReturnData.add(groupData);
                airChildQuoteReturnData.add(childListData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses ocean requirements with the same location, date, carrier and currency rules as
     * SetAirQuoteReturnData, but reads the price tiers Freight20, Freight40, Freight40HQ,
     * Freight45HQ and FreightCBM. A JSONException or ParseException stops the loop at the failing
     * record and keeps earlier records. A location without ';' or '/' throws past both catch
     * clauses.
     */
    private void SetOceanQuoteReturnData(String result) {
        try {
            JSONArray jsonOceanData = new JSONArray(result);
            for (int i = 0; i < jsonOceanData.length(); i++) {
                HashMap<String, String> groupData = new HashMap<>();

                JSONObject value = jsonOceanData.getJSONObject(i);
                groupData.put("LocationDeparture", value.getString("LocationDeparture"));
                groupData.put("LocationArrival", value.getString("LocationArrival"));
                groupData.put("RequestId", value.getString("RequestId"));
                groupData.put("isNew", value.getBoolean("isNew") + "");

                String strToLoc = value.getString("LocationArrival");
                String strLocToEnglish = strToLoc.substring(strToLoc.indexOf("/") + 1, strToLoc.length());
                groupData.put("LocToEnglish", strLocToEnglish);//英文目的地

                String strFrom = value.getString("LocationDeparture");
                String strTo = value.getString("LocationArrival");
                groupData.put("Loc", strFrom.substring(0, strFrom.indexOf(";")) + " → " + strTo.substring(0, strTo.indexOf(";")));
                groupData.put("LocFrom", strFrom.substring(0, strFrom.indexOf(";")) + "," + strFrom.substring(strFrom.indexOf(";") + 1, strFrom.indexOf("/")));
                groupData.put("LocTo", strTo.substring(0, strTo.indexOf(";")) + "," + strTo.substring(strTo.indexOf(";") + 1, strTo.indexOf("/")));

                String strFromEng = strFrom.substring(strFrom.indexOf("/") + 1, strFrom.lastIndexOf(";")) + "," + strFrom.substring(strFrom.lastIndexOf(";") + 1, strFrom.length());
                String strToEng = strTo.substring(strTo.indexOf("/") + 1, strTo.lastIndexOf(";")) + "," + strTo.substring(strTo.lastIndexOf(";") + 1, strTo.length());
                groupData.put("LocFromEng", strFromEng);
                groupData.put("LocToEng", strToEng);


                SimpleDateFormat fmtIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
                Date date = fmtIn.parse(value.getString("PostedDate"));
                SimpleDateFormat fmtIn1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String PostedDate = fmtIn1.format(date);
                groupData.put("PostedDate", PostedDate);

                ArrayList<HashMap<String, String>> childListData = new ArrayList<>();
                JSONArray jsonOceanDetail = new JSONArray(value.getString("RequirementDetail"));
                for (int j = 0; j < jsonOceanDetail.length(); j++) {
                    HashMap<String, String> childData = new HashMap<>();
                    JSONObject jsonDetail = jsonOceanDetail.getJSONObject(j);
                    childData.put("Serial", jsonDetail.getInt("Serial") + "");

                    childData.put("Carrier", jsonDetail.getString("Carrier"));
                    String strCarrier = jsonDetail.getString("Carrier");
                    String strCarrierEnglish = strCarrier.substring(0, Math.max(0, strCarrier.lastIndexOf("-"))).trim();
                    String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-") + 1, strCarrier.length()).trim();
                    childData.put("CarrierEnglish", strCarrierEnglish);
                    childData.put("CarrierChinese", strCarrierChinese);

                    // As in the air parser, the last tier with a non-empty Name supplies currency.
                    // The ocean adapter binds no Currency key, so getChildView writes this value
                    // into the CY or CFS currency field by hand.
                    String currency = "";
                    double Freight20, Freight40, Freight40HQ, Freight45HQ, FreightCBM;
                    String name20 = jsonDetail.getJSONObject("Freight20").getString("Name");
                    if (name20.equals("")) {
                        Freight20 = jsonDetail.getJSONObject("Freight20").getDouble("Value");
                    } else {
                        Freight20 = jsonDetail.getJSONObject("Freight20").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Freight20").getString("Currency");
                    }

                    String name40 = jsonDetail.getJSONObject("Freight40").getString("Name");
                    if (name40.equals("")) {
                        Freight40 = jsonDetail.getJSONObject("Freight40").getDouble("Value");
                    } else {
                        Freight40 = jsonDetail.getJSONObject("Freight40").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Freight40").getString("Currency");
                    }

                    String name40hq = jsonDetail.getJSONObject("Freight40HQ").getString("Name");
                    if (name40hq.equals("")) {
                        Freight40HQ = jsonDetail.getJSONObject("Freight40HQ").getDouble("Value");
                    } else {
                        Freight40HQ = jsonDetail.getJSONObject("Freight40HQ").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Freight40HQ").getString("Currency");
                    }

                    String name45hq = jsonDetail.getJSONObject("Freight45HQ").getString("Name");
                    if (name45hq.equals("")) {
                        Freight45HQ = jsonDetail.getJSONObject("Freight45HQ").getDouble("Value");
                    } else {
                        Freight45HQ = jsonDetail.getJSONObject("Freight45HQ").getDouble("Value");
                        currency = jsonDetail.getJSONObject("Freight45HQ").getString("Currency");
                    }

                    String namecbm = jsonDetail.getJSONObject("FreightCBM").getString("Name");
                    if (namecbm.equals("")) {
                        FreightCBM = jsonDetail.getJSONObject("FreightCBM").getDouble("Value");
                    } else {
                        FreightCBM = jsonDetail.getJSONObject("FreightCBM").getDouble("Value");
                        currency = jsonDetail.getJSONObject("FreightCBM").getString("Currency");
                    }


                    childData.put("CompanyName", jsonDetail.getString("CompanyName"));
                    childData.put("Rating", jsonDetail.getDouble("Rating") + "");
                    childData.put("RatingText", "(" + jsonDetail.getDouble("Rating") + ")");
                    childData.put("Currency", currency);

                    if (Freight20 <= 0) {
                        childData.put("Freight20", "--");
                    } else {
                        childData.put("Freight20", String.valueOf(Freight20));
                    }
                    if (Freight40 <= 0) {
                        childData.put("Freight40", "--");
                    } else {
                        childData.put("Freight40", String.valueOf(Freight40));
                    }
                    if (Freight40HQ <= 0) {
                        childData.put("Freight40HQ", "--");
                    } else {
                        childData.put("Freight40HQ", String.valueOf(Freight40HQ));
                    }
                    if (Freight45HQ <= 0) {
                        childData.put("Freight45HQ", "--");
                    } else {
                        childData.put("Freight45HQ", String.valueOf(Freight45HQ));
                    }
                    if (FreightCBM <= 0) {
                        childData.put("FreightCBM", "--");
                    } else {
                        childData.put("FreightCBM", String.valueOf(FreightCBM));
                    }

                    if (jsonDetail.getString("ConsignType").isEmpty()) {
                        childData.put("ConsignType", "");
                    } else {
                        childData.put("ConsignType", jsonDetail.getString("ConsignType"));
                    }

                    childData.put("Contact", jsonDetail.getString("Contact"));
                    childData.put("Phone", jsonDetail.getString("Phone"));
                    childData.put("ID", jsonDetail.getString("ID"));
                    childData.put("Email", jsonDetail.getString("Email"));
                    childData.put("hasPointReward", jsonDetail.getBoolean("hasPointReward") + "");
                    childData.put("isValid", jsonDetail.getBoolean("isValid") + "");
                    childData.put("isNew", jsonDetail.getBoolean("isNew") + "");

                    SimpleDateFormat fmtIn2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
                    date = fmtIn2.parse(jsonDetail.getString("MatchedDate"));
                    SimpleDateFormat fmtIn3 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    String MatchedDate = fmtIn3.format(date);
                    childData.put("MatchedDate", MatchedDate);

                    childListData.add(childData);
                }
                groupData.put("ChildQuantity", childListData.size() + "");
                oceanGroupQuoteReturnData.add(groupData);
                oceanChildQuoteReturnData.add(childListData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the air adapter once, binding each key in a from array to the view id at the same
     * index in the matching to array. Six group keys map to six ids in item_group, and fifteen
     * child keys map to fifteen ids in item_child_detail, so a new key needs its id at the same
     * position. The overrides then set what plain text binding cannot.
     */
    private void SetAirReturnAdapter() {
        air_quote_return_adapter = new SimpleExpandableListAdapter(getActivity(),
                airGroupQuoteReturnData,
                R.layout.item_group,
                new String[]{"LocFrom", "LocTo", "ChildQuantity", "LocFromEng", "LocToEng", "PostedDate"},
                new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng, R.id.txt_date},
                airChildQuoteReturnData,// childData describes second-level entries
                R.layout.item_child_detail,  //(resource identifier) layout for the second-level entries
                new String[]{"RatingText", "Above45KG", "Above100KG", "Above300KG", "Above500KG", "Above1000KG", "Currency", "CarrierChinese", "CarrierEnglish", "CompanyName", "ID", "Contact", "Phone", "Email", "MatchedDate"},
                new int[]{R.id.txt_star, R.id.txt_freight45, R.id.txt_freight100, R.id.txt_freight300, R.id.txt_freight500, R.id.txt_freight1000, R.id.txt_currency_air, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_company_name, R.id.txt_company_id, R.id.txt_name, R.id.txt_phone, R.id.txt_email, R.id.txt_match_date}) {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // super binds the text fields and reuses convertView when one is given. That is
                // why every visibility below is set in both branches; otherwise a recycled row
                // would keep the arrow angle or label of the group it showed before.
                View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                View txt_date = view.findViewById(R.id.txt_date);
                txt_date.setVisibility(View.VISIBLE);

                ImageView img_arrow = (ImageView) view.findViewById(R.id.img_arrow);
                // The arrow turns 180 degrees while the group is expanded and returns to 0 when it
                // is collapsed.
                if (isExpanded) {
                    img_arrow.setRotation(180);
                } else {
                    img_arrow.setRotation(0);
                }

                // The new-status label follows the group's isNew string, which
                // SetAirQuoteReturnData stored as "true" or "false".
                if (airGroupQuoteReturnData.get(groupPosition).get("isNew").equals("true")) {
                    view.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                }

                return view;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                View itemRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                ImageView img_reward = (ImageView) itemRenderer.findViewById(R.id.img_reward);
                TextView txt_is_valid = (TextView) itemRenderer.findViewById(R.id.txt_is_valid);
                TextView txt_match_date = (TextView) itemRenderer.findViewById(R.id.txt_match_date);
                txt_match_date.setVisibility(View.VISIBLE);

                // The favorite icon in the shared child layout is hidden for every quote on this
                // screen.
                ImageView img_favorite = (ImageView) itemRenderer.findViewById(R.id.img_favorite);
                img_favorite.setVisibility(View.GONE);

                ImageView img_is_new = (ImageView) itemRenderer.findViewById(R.id.img_is_new);
                if (airChildQuoteReturnData.get(groupPosition).get(childPosition).get("isNew").equals("true")) {
                    img_is_new.setVisibility(View.VISIBLE);
                } else {
                    img_is_new.setVisibility(View.GONE);
                }

                if (airChildQuoteReturnData.get(groupPosition).get(childPosition).get("hasPointReward").equals("true")) {
                    img_reward.setVisibility(View.VISIBLE);
                } else {
                    img_reward.setVisibility(View.GONE);
                }

                // The invalid label is the inverse of isValid: it shows only when the quote is not
                // valid.
                if (airChildQuoteReturnData.get(groupPosition).get(childPosition).get("isValid").equals("true")) {
                    txt_is_valid.setVisibility(View.GONE);
                } else {
                    txt_is_valid.setVisibility(View.VISIBLE);
                }

                // The stored rating is rounded half up to a whole star count: "3.6" gives 4, "2.5"
                // gives 3 and "4.4" gives 4.
                int rating = (int) Math.round(Double.parseDouble(airChildQuoteReturnData.get(groupPosition).get(childPosition).get("Rating")));
                return SetStarsAndHeart(itemRenderer, rating);
            }
        };

        // The floating-group list gets a WrapperExpandableListAdapter around the adapter instead
        // of the adapter itself. The query callbacks still call notifyDataSetChanged on the inner
        // adapter.
        air_quote_return_wrapper_adapter = new WrapperExpandableListAdapter(air_quote_return_adapter);
        air_list_quote_return.setAdapter(air_quote_return_wrapper_adapter);
    }

    /**
     * Builds the ocean adapter like SetAirReturnAdapter, with fourteen child keys mapped to
     * fourteen ids. Unlike the air mapping, it binds no Currency key, because the currency field
     * depends on the consignment type and is filled in getChildView.
     */
    private void SetOceanReturnAdapter() {
        ocean_quote_return_adapter = new SimpleExpandableListAdapter(getActivity(),
                oceanGroupQuoteReturnData,
                R.layout.item_group,
                new String[]{"LocFrom", "LocTo", "ChildQuantity", "LocFromEng", "LocToEng", "PostedDate"},
                new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng, R.id.txt_date},
                oceanChildQuoteReturnData,// childData describes second-level entries
                R.layout.item_child_detail,  //(resource identifier) layout for the second-level entries
                new String[]{"RatingText", "Freight20", "Freight40", "Freight40HQ", "Freight45HQ", "FreightCBM", "CarrierChinese", "CarrierEnglish", "CompanyName", "ID", "Contact", "Phone", "Email", "MatchedDate"},
                new int[]{R.id.txt_star, R.id.txt_cy20, R.id.txt_cy40, R.id.txt_cy40hq, R.id.txt_cy45, R.id.txt_cfs, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_company_name, R.id.txt_company_id, R.id.txt_name, R.id.txt_phone, R.id.txt_email, R.id.txt_match_date}) {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                View txt_date = view.findViewById(R.id.txt_date);
                txt_date.setVisibility(View.VISIBLE);

                ImageView img_arrow = (ImageView) view.findViewById(R.id.img_arrow);
                if (isExpanded) {
                    img_arrow.setRotation(180);
                } else {
                    img_arrow.setRotation(0);
                }

                if (oceanGroupQuoteReturnData.get(groupPosition).get("isNew").equals("true")) {
                    view.findViewById(R.id.txt_order_new_status).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.txt_order_new_status).setVisibility(View.GONE);
                }

                return view;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                View itemRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                ImageView img_reward = (ImageView) itemRenderer.findViewById(R.id.img_reward);
                TextView txt_is_valid = (TextView) itemRenderer.findViewById(R.id.txt_is_valid);
                TextView txt_match_date = (TextView) itemRenderer.findViewById(R.id.txt_match_date);
                txt_match_date.setVisibility(View.VISIBLE);

                ImageView img_favorite = (ImageView) itemRenderer.findViewById(R.id.img_favorite);
                img_favorite.setVisibility(View.GONE);

                ImageView img_is_new = (ImageView) itemRenderer.findViewById(R.id.img_is_new);
                if (oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("isNew").equals("true")) {
                    img_is_new.setVisibility(View.VISIBLE);
                } else {
                    img_is_new.setVisibility(View.GONE);
                }

                if (oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("hasPointReward").equals("true")) {
                    img_reward.setVisibility(View.VISIBLE);
                } else {
                    img_reward.setVisibility(View.GONE);
                }

                if (oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("isValid").equals("true")) {
                    txt_is_valid.setVisibility(View.GONE);
                } else {
                    txt_is_valid.setVisibility(View.VISIBLE);
                }

                // CY and CFS quotes hide the air price block with INVISIBLE, which keeps its
                // space, show exactly one of the two ocean blocks and copy the currency into that
                // block's own field. Any other ConsignType, including empty, changes none of the
                // three blocks, so they keep the layout's or a recycled row's state.
                if (oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("ConsignType").equals("CY")) {
                    itemRenderer.findViewById(R.id.lly_freight_air).setVisibility(View.INVISIBLE);
                    itemRenderer.findViewById(R.id.lly_freight_ocean_cy).setVisibility(View.VISIBLE);
                    itemRenderer.findViewById(R.id.lly_freight_ocean_cfs).setVisibility(View.GONE);
                    TextView txt_currency_cy = (TextView) itemRenderer.findViewById(R.id.txt_currency_cy);
                    txt_currency_cy.setText(oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("Currency"));
                } else if (oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("ConsignType").equals("CFS")) {
                    itemRenderer.findViewById(R.id.lly_freight_air).setVisibility(View.INVISIBLE);
                    itemRenderer.findViewById(R.id.lly_freight_ocean_cy).setVisibility(View.GONE);
                    itemRenderer.findViewById(R.id.lly_freight_ocean_cfs).setVisibility(View.VISIBLE);
                    TextView txt_currency_cfs = (TextView) itemRenderer.findViewById(R.id.txt_currency_cfs);
                    txt_currency_cfs.setText(oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("Currency"));
                }

                int rating = (int) Math.round(Double.parseDouble(oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("Rating")));
                return SetStarsAndHeart(itemRenderer, rating);
            }
        };

        ocean_quote_return_wrapper_adapter = new WrapperExpandableListAdapter(ocean_quote_return_adapter);
        ocean_list_quote_return.setAdapter(ocean_quote_return_wrapper_adapter);
    }

    /**
     * Fills the five star images for a whole rating: a rating n from 0 to 5 gets n star drawables
     * followed by 5 - n grey ones, so 3 gives three filled and two grey. Values outside 0 to 5
     * change no image. An exception while loading drawables is printed, and the row is still
     * returned.
     */
    private View SetStarsAndHeart(View itemRenderer, int rating) {
        ImageView img_star01 = (ImageView) itemRenderer.findViewById(R.id.img_star01);
        ImageView img_star02 = (ImageView) itemRenderer.findViewById(R.id.img_star02);
        ImageView img_star03 = (ImageView) itemRenderer.findViewById(R.id.img_star03);
        ImageView img_star04 = (ImageView) itemRenderer.findViewById(R.id.img_star04);
        ImageView img_star05 = (ImageView) itemRenderer.findViewById(R.id.img_star05);

        try {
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
        return itemRenderer;
    }


    /**
     * Asks the server for the details of one air quote and opens AirSearchDetailActivity with
     * them. The busy overlay is shown here on the UI thread and hidden in the thread's finally
     * block. The request body holds the quote's Serial as an int and its group's RequestId.
     */
    private void PostAirDetailData(final int groupPosition, final int childPosition) {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Serial", Integer.parseInt(airChildQuoteReturnData.get(groupPosition).get(childPosition).get("Serial")));
            jsonObject.put("RequestId", airGroupQuoteReturnData.get(groupPosition).get("RequestId"));

            // Lang is added only when the default locale prints as "zh_CN", giving "zh-CN"; for
            // "zh_TW" or "en_US" the key is left out.
            if (Locale.getDefault().toString().equals("zh_CN")) {
                jsonObject.put("Lang", "zh-CN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException while building the body is printed, and the request is still sent with
        // whatever keys were added before it.
        final String strPostJson = jsonObject.toString();


        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String result_detail = new ServerUtilities(getActivity(),"json").Post("https://www.quote-service.example/api/odata/Freight/Func.Query_Air_Detail ", strPostJson).toString();

                    // The reply is compared as text with fixed values. "ERROR" gives the query
                    // failure toast, "[]" the no-data toast and "406" the out-of-range toast; any
                    // other string is treated as the detail data.
                    if (result_detail.equals("ERROR")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    } else if (result_detail.equals("[]")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.no_data));
                            }
                        });
                    } else if (result_detail.equals("406")) {//Not Acceptable
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.input_over_range));
                            }
                        });
                    } else {
                        // The detail screen receives the raw reply text and the destination's
                        // LocToEnglish in a HashMap extra, with fromClass set to "Order". Request
                        // code 0 routes its result to the air branch of onActivityResult.
                        HashMap<String, String> mapAirData = new HashMap<>();
                        mapAirData.put("LocToEnglish", airGroupQuoteReturnData.get(groupPosition).get("LocToEnglish"));
                        mapAirData.put("result_detail", result_detail);

                        Intent intent = new Intent(getActivity(), AirSearchDetailActivity.class);
                        intent.putExtra("mapAirData", mapAirData);
                        intent.putExtra("fromClass", "Order");
                        startActivityForResult(intent, 0);
                    }

                } catch (IOException e) {
                    // An IOException gives the query failure toast. The progress views are still
                    // hidden by the finally.
                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {

                    // The overlay is hidden after every outcome, including the error toasts and
                    // the launch of the detail screen.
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

    /**
     * Ocean counterpart of PostAirDetailData. The body also carries LocationArrival, taken from
     * the group's LocToEnglish, and the detail map adds the quote's ConsignType. Only "ERROR" and
     * "[]" are special replies here, and request code 1 routes the result to the ocean branch of
     * onActivityResult.
     */
    private void PostOceanDetailData(final int groupPosition, final int childPosition) {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Serial", Integer.parseInt(oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("Serial")));
            jsonObject.put("LocationArrival", oceanGroupQuoteReturnData.get(groupPosition).get("LocToEnglish"));
            jsonObject.put("RequestId", oceanGroupQuoteReturnData.get(groupPosition).get("RequestId"));

            if (Locale.getDefault().toString().equals("zh_CN")) {
                jsonObject.put("Lang", "zh-CN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();


        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    String result_detail = new ServerUtilities(getActivity(),"json").Post("https://www.quote-service.example/api/odata/Freight/Func.Query_Sea_Detail", strPostJson).toString();

                    if (result_detail.equals("ERROR")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    } else if (result_detail.equals("[]")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.no_data));
                            }
                        });
                    } else {
                        HashMap<String, String> mapOceanData = new HashMap<>();
                        mapOceanData.put("LocToEnglish", oceanGroupQuoteReturnData.get(groupPosition).get("LocToEnglish"));
                        mapOceanData.put("ConsignType", oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("ConsignType"));
                        mapOceanData.put("result_detail", result_detail);

                        Intent intent = new Intent(getActivity(), OceanSearchDetailActivity.class);
                        intent.putExtra("mapOceanData", mapOceanData);
                        intent.putExtra("fromClass", "Order");
                        startActivityForResult(intent, 1);
                    }

                } catch (IOException e) {
                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {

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


    /**
     * Deletes whole requirements; the body's RequestId is an array, which the group long-press
     * fills with one id. "OK" reloads both pages and their badges, and "ERROR" or an IOException
     * shows the delete failure toast. Any other reply only hides the overlay.
     */
    private void RemoveQuoteReturnData(JSONObject jsonObject) {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // ServerUtilities is created with "string" here, while the detail queries use
                    // "json"; either way the result is compared as text.
                    String result = new ServerUtilities(getActivity(),"string").Post("https://www.quote-service.example/api/odata/Freight/Func.Requirement_Drop", strPostJson).toString();

                    if (result.equals("ERROR")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.quote_delete_fail));
                            }
                        });
                    } else if (result.equals("OK")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A successful delete reloads both pages and badges instead of
                                // removing the row locally, so the lists match what the server now
                                // returns.
                                QueryAllData();
                            }
                        });
                    }


                } catch (IOException e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.quote_delete_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {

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

    /**
     * Deletes single matched quotes from one requirement. The body has RequestId as one string and
     * Serial as an array, which the child long-press fills with one serial. Replies are handled as
     * in RemoveQuoteReturnData.
     */
    private void RemoveQuoteReturnMatchData(JSONObject jsonObject) {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String result = new ServerUtilities(getActivity(),"string").Post("https://www.quote-service.example/api/odata/Freight/Func.Requirement_DropMatch", strPostJson).toString();


                    if (result.equals("ERROR")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.quote_delete_fail));
                            }
                        });
                    } else if (result.equals("OK")) {//"OK" means is success
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QueryAllData();
                            }
                        });
                    }


                } catch (IOException e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.quote_delete_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {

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


    /**
     * Both pages inflate the same layout, so each lookup is made on its own page root to get that
     * page's list, no-data overlay and swipe layout. Page 0 is air and page 1 is ocean, in the
     * order they are added to views.
     */
    private void InitViewPager(View v) {
        view_pager = (ViewPager) v.findViewById(R.id.view_pager);

        LayoutInflater mLi = getActivity().getLayoutInflater();
        view_air = mLi.inflate(R.layout.view_quote_return_pager, null);
        view_ocean = mLi.inflate(R.layout.view_quote_return_pager, null);


        air_list_quote_return = (FloatingGroupExpandableListView) view_air.findViewById(R.id.expandable_list);
        ocean_list_quote_return = (FloatingGroupExpandableListView) view_ocean.findViewById(R.id.expandable_list);

        rly_no_data_air = (RelativeLayout) view_air.findViewById(R.id.rly_no_data);
        rly_no_data_ocean = (RelativeLayout) view_ocean.findViewById(R.id.rly_no_data);

        air_sr_return = (SwipeRefreshLayout) view_air.findViewById(R.id.swipe_container);
        ocean_sr_return = (SwipeRefreshLayout) view_ocean.findViewById(R.id.swipe_container);

        views = new ArrayList<>();
        views.add(view_air);
        views.add(view_ocean);

        view_pager.setAdapter(new YOzPagerAdapter(views));
        view_pager.setCurrentItem(0);
        // The listener is registered after the default page is set and before the optional switch,
        // so an "ocean" orderType argument reaches onPageSelected and restyles the tab headers.
        view_pager.setOnPageChangeListener(new MyOnPageChangeListener());
        if (getArguments() != null && "ocean".equals(getArguments().getString("orderType")))
            view_pager.setCurrentItem(1);
    }

    /**
     * Only page selection is handled; the scrolling callbacks are left empty.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {


        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // SetTitleStyle must run before currIndex is updated, because it reads currIndex as
            // the page being left and resets that page's header.
            SetTitleStyle(position);
            currIndex = position;
        }
    }

    /**
     * Each tab header gets one of these with its page index; a tap moves the pager there, which in
     * turn reaches onPageSelected.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            view_pager.setCurrentItem(index);
        }
    }


    /**
     * Switches the tab header styling. The header at currIndex gets the inactive color and loses
     * its underline, then the header at position gets the active color and its underline. Going
     * from page 0 to page 1 turns the air title inactive and hides line_left, then turns the ocean
     * title active and shows line_right. Indices other than 0 and 1 are ignored.
     */
    private void SetTitleStyle(int position) {
        if (currIndex == 0) {
            txt_air.setTextColor(Color.parseColor("#898A8A"));
            line_left.setVisibility(View.GONE);
        } else if (currIndex == 1) {
            txt_ocean.setTextColor(Color.parseColor("#898A8A"));
            line_right.setVisibility(View.GONE);
        }

        if (position == 0) {
            txt_air.setTextColor(Color.parseColor("#66A3E0"));
            line_left.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            txt_ocean.setTextColor(Color.parseColor("#66A3E0"));
            line_right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires pull-to-refresh, child taps and long-presses for both lists; it relies on the views
     * found by InitViewPager.
     */
    private void SetEvent() {

        air_sr_return.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        ocean_sr_return.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // A pull on either page shows both spinners and reloads both lists and badges, since
        // QueryAllData covers both types; each list query stops its own spinner when it finishes.
        air_sr_return.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                air_sr_return.setRefreshing(true);
                ocean_sr_return.setRefreshing(true);
                QueryAllData();
            }
        });
        ocean_sr_return.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                air_sr_return.setRefreshing(true);
                ocean_sr_return.setRefreshing(true);
                QueryAllData();
            }
        });

                // An invalid quote only shows a toast. Otherwise a quote marked new sets
                // isNeedRefresh, so its page reloads after the detail screen returns RESULT_OK,
                // and the detail query starts. Returning false reports the click as not consumed.
                air_list_quote_return.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        if (airChildQuoteReturnData.get(groupPosition).get(childPosition).get("isValid").equals("false")) {
                            tm.ShowToast(getString(R.string.is_invalid));
                        } else {
                            if (airChildQuoteReturnData.get(groupPosition).get(childPosition).get("isNew").equals("true")) {
                                isNeedRefresh = true;
                            }
                            PostAirDetailData(groupPosition, childPosition);
                        }

                        return false;
                    }
                });

        // The id is read as a packed expandable-list position: its type tells a group row from a
        // child row, and the group and child indices are unpacked from it. A group row asks to
        // delete the whole requirement; a child row asks to delete one matched quote.
        air_list_quote_return.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    final int groupPosition = ExpandableListView.getPackedPositionGroup(id);

                    String message = getString(R.string.quote_confirm_delete);

                    // The confirmation uses the shared double-check layout with no title bar and a
                    // transparent window background. Being cancelable, it closes on back without
                    // deleting anything.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_double_check);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    txt_title.setText(getString(R.string.chat_delete));

                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_subtitle.setText(message);

                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed first; the delete then shows its own busy
                            // overlay while the request runs.
                            dialog.dismiss();
                            try {
                                // The group delete sends RequestId as a one-element array, the
                                // shape RemoveQuoteReturnData posts to the drop endpoint.
                                JSONObject jsonObject = new JSONObject();
                                JSONArray jsonArrayRequestId = new JSONArray();
                                jsonArrayRequestId.put(airGroupQuoteReturnData.get(groupPosition).get("RequestId"));
                                jsonObject.put("RequestId", jsonArrayRequestId);
                                RemoveQuoteReturnData(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                    return true; // true if the callback consumed the long click
                } else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    final int childPosition = ExpandableListView.getPackedPositionChild(id);

                    String message = getString(R.string.quote_confirm_delete);

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_double_check);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    txt_title.setText(getString(R.string.chat_delete));

                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_subtitle.setText(message);

                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            try {
                                // The match delete sends RequestId as a plain string and Serial as
                                // a one-element array of ints, parsed from the child's stored
                                // Serial text.
                                JSONObject jsonObject = new JSONObject();
                                JSONArray jsonArrayRequestId = new JSONArray();
                                jsonObject.put("RequestId", airGroupQuoteReturnData.get(groupPosition).get("RequestId"));
                                jsonArrayRequestId.put(Integer.parseInt(airChildQuoteReturnData.get(groupPosition).get(childPosition).get("Serial")));
                                jsonObject.put("Serial", jsonArrayRequestId);
                                RemoveQuoteReturnMatchData(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                    return true;
                }
                // Positions that are neither a group nor a child leave the long click unconsumed.
                return false;
            }
        });

                // Same rules as the air child click, reading the ocean lists and starting the
                // ocean detail query.
                ocean_list_quote_return.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        if (oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("isValid").equals("false")) {
                            tm.ShowToast(getString(R.string.is_invalid));
                        } else {
                            if (oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("isNew").equals("true")) {
                                isNeedRefresh = true;
                            }
                            PostOceanDetailData(groupPosition, childPosition);
                        }
                        return false;
                    }
                });

        // Same group and child delete dialogs as the air list, reading the ocean lists for the
        // RequestId and Serial values.
        ocean_list_quote_return.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    String message = getString(R.string.quote_confirm_delete);

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_double_check);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    txt_title.setText(getString(R.string.chat_delete));

                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_subtitle.setText(message);

                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject();
                                JSONArray jsonArrayRequestId = new JSONArray();
                                jsonArrayRequestId.put(oceanGroupQuoteReturnData.get(groupPosition).get("RequestId"));
                                jsonObject.put("RequestId", jsonArrayRequestId);
                                RemoveQuoteReturnData(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                    return true; // true if the callback consumed the long click
                } else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    final int childPosition = ExpandableListView.getPackedPositionChild(id);

                    String message = getString(R.string.quote_confirm_delete);

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_double_check);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    txt_title.setText(getString(R.string.chat_delete));

                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_subtitle.setText(message);

                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject();
                                JSONArray jsonArrayRequestId = new JSONArray();
                                jsonObject.put("RequestId", oceanGroupQuoteReturnData.get(groupPosition).get("RequestId"));
                                jsonArrayRequestId.put(Integer.parseInt(oceanChildQuoteReturnData.get(groupPosition).get(childPosition).get("Serial")));
                                jsonObject.put("Serial", jsonArrayRequestId);
                                RemoveQuoteReturnMatchData(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Finds the busy overlay, tab headers, underlines and badges in the fragment root. Tapping the
     * air header selects page 0 and the ocean header page 1.
     */
    private void InitView(View v) {
        progress_wheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) v.findViewById(R.id.img_circle_bg);

        txt_air = (TextView) v.findViewById(R.id.txt_air);
        txt_ocean = (TextView) v.findViewById(R.id.txt_ocean);
        line_left = v.findViewById(R.id.line_left);
        line_right = v.findViewById(R.id.line_right);

        rly_air = (RelativeLayout) v.findViewById(R.id.rly_air);
        rly_ocean = (RelativeLayout) v.findViewById(R.id.rly_ocean);

        rly_air.setOnClickListener(new MyOnClickListener(0));
        rly_ocean.setOnClickListener(new MyOnClickListener(1));

        img_new_air = (ImageView) v.findViewById(R.id.img_new_air);
        img_new_ocean = (ImageView) v.findViewById(R.id.img_new_ocean);

    }
}
