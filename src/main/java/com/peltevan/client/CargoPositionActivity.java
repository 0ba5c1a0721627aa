/*
 * Shows the signed-in user's shipments from the past 365 days as a list that loads 30 rows at a
 * time, with an optional filter by status. onCreate sends the first request, and each later page
 * is requested when the EndlessListView's load-more listener fires. Replies come back through
 * getResult, the callback this activity hands to every BackgroundWorker_Get. getResult parses each
 * reply with GetCargoList, advances the paging offset and either builds the adapter or appends to
 * it. Picking a filter resets the paging state and marks every request still in flight as stale,
 * so getResult drops those replies. Tapping a row opens the detail screen for that shipment.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.model.CargoModel;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.CargoListAdapter;
import com.peltevan.client.unit.EndlessListView;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CargoPositionActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack {

    private EndlessListView lstCargo;
    private ToastManagement tm;
    private SharedPreferences pref;
    private String uid;
    /**
     * Cleared once a reply yields an empty page or fewer than 30 rows, and set again on each
     * filter change; load-more sends no request while it is false.
     */
    private boolean mHaveMoreDataToLoad;
    private CargoListAdapter cargoListAdapter;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private RelativeLayout rly_no_data;
    /**
     * While true, requests show the spinner and getResult starts a new adapter instead of
     * appending. It is static, so its value is shared by every instance of this activity.
     */
    public static boolean isFirstEnter;
    private ArrayList<CargoModel> cargoDataList;
    /**
     * Status condition sent with QueryFilterData; it is only used while isFilter is true.
     */
    private String strFilter;
    private boolean isFilter;
    private boolean isShowAll;//是否已顯示過沒有更多資料的提示，只顯示一次。
    /**
     * Offset of the next page; getResult adds 30 to it on every non-null reply that is not stale.
     */
    private int skipNum;
    /**
     * Requests started but not yet answered, decremented in getResult but never below zero.
     */
    private int pendingRequests;
    /**
     * Number of upcoming replies that getResult must discard, set from pendingRequests when the
     * filter changes.
     */
    private int staleResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cargo_position);

        isFirstEnter = true;
        mHaveMoreDataToLoad = true;
        isFilter = false;
        isShowAll = false;
        skipNum = 0;


        tm = new ToastManagement(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        pref = Application.getPreferences();
        uid = pref.getString("UserId", "");

        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        lstCargo = (EndlessListView) findViewById(R.id.lstCargoPosition);
        rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
        lstCargo.setOnLoadMoreListener(loadMoreListener);
        lstCargo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CargoPositionActivity.this, CargoPositionDetailActivity.class);
                Bundle bundle = new Bundle();
                // The row position indexes cargoDataList, which getResult fills in the same order
                // as the adapter's rows.
                CargoModel cargoInfo = cargoDataList.get(position);
                // The detail screen reads the shipment as the truck orders hand it on: a group map,
                // a child map and Type "4" for an arrived one (with its trail), else "3".
                HashMap<String, String> mapGroupCargoInfo = new HashMap<String, String>();
                mapGroupCargoInfo.put("transportCompany", cargoInfo.getCorpName());
                mapGroupCargoInfo.put("driverName", cargoInfo.getContact());
                mapGroupCargoInfo.put("carNum", cargoInfo.getCarNum());
                mapGroupCargoInfo.put("driverMobile", cargoInfo.getMobile());
                mapGroupCargoInfo.put("currentLoc", cargoInfo.getCurrentLoc());
                mapGroupCargoInfo.put("Lat", cargoInfo.getLatitude());
                mapGroupCargoInfo.put("Lng", cargoInfo.getLongitude());
                HashMap<String, Object> mapChildCargoInfo = new HashMap<String, Object>();
                mapChildCargoInfo.put("departAddress", cargoInfo.getLocation_From());
                mapChildCargoInfo.put("arriveAddress", cargoInfo.getLocation_To());
                mapChildCargoInfo.put("Status", cargoInfo.getStatus());
                mapChildCargoInfo.put("kmLeft", cargoInfo.getKMleft());
                mapChildCargoInfo.put("trackingNum", cargoInfo.getTrackingNumber());
                bundle.putSerializable("mapGroupCargoInfo", mapGroupCargoInfo);
                bundle.putSerializable("mapChildCargoInfo", mapChildCargoInfo);
                bundle.putString("Type", cargoInfo.getStatus().equals("2") ? "4" : "3");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // First page: skipNum is 0 and no filter is applied yet.
        QueryData();

        // 取得追踪工具
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        // 紀錄螢幕名稱
        t.setScreenName(getString(R.string.menu_cargo_position));
        // 傳送螢幕瀏覽
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        //百度統計
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        // Hides the spinner, so a request that is still pending when the screen pauses does not
        // leave it on screen.
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);
    }

    private EndlessListView.OnLoadMoreListener loadMoreListener = new EndlessListView.OnLoadMoreListener() {
        @Override
        public boolean onLoadMore() {
            Log.i("YOzEND", "到底惹！！！！");
            // The returned flag tells the list whether a request was started for the next page,
            // using the filter if one is active.
            if (mHaveMoreDataToLoad) {
                //會自動跑的。
                if (isFilter) {
                    QueryFilterData();
                } else {
                    QueryData();
                }


            } else {
                // Shows the no-more-data toast once per listing; choosing a filter clears
                // isShowAll again.
                if (!isShowAll) {
                    isShowAll = true;
                    // Skips the toast when the list has no rows at all, since the no-data panel
                    // already covers that case.
                    if (cargoDataList.size() > 0) {
                        tm.ShowToast(getString(R.string.no_more_data));
                    }

                }

            }

            return mHaveMoreDataToLoad;
        }
    };

    private void QueryData() {
        try {
            if (isFirstEnter) {
                progress_wheel.setVisibility(View.VISIBLE);
                img_circle_bg.setVisibility(View.VISIBLE);
            }

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("ClassName", "vw_Transportation_Client/Func.GetTransportationStatus");
            // Pages with $skip and $top. For example, uid "u1" with skipNum 30 gives
            // "(uid=u1,period=365)?$skip=30&$top=30".
            hashMap.put("Filter", "(uid=" + uid + ",period=365)?$skip=" + skipNum + "&$top=30");
            hashMap.put("Destination", "");
            BackgroundWorker_Get backgroundWorker_get = new BackgroundWorker_Get(this);
            backgroundWorker_get.execute(hashMap);
            // Counted only after execute returns; if anything above throws, the catch swallows it
            // and no request is recorded.
            pendingRequests++;
        } catch (Exception ex) {
        }
    }

    private void QueryFilterData() {
        try {
            if (isFirstEnter) {
                progress_wheel.setVisibility(View.VISIBLE);
                img_circle_bg.setVisibility(View.VISIBLE);
            }

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("ClassName", "vw_Transportation_Client/Func.GetTransportationStatus");
            // The condition is URL-encoded, so "Status eq '1'" is sent as "Status+eq+%271%27".
            hashMap.put("Filter", "(uid=" + uid + ",period=365)?$filter=" + URLEncoder.encode(strFilter, "UTF-8") +
                    "&$skip=" + skipNum + "&$top=30");
            hashMap.put("Destination", "");
            BackgroundWorker_Get backgroundWorker_get = new BackgroundWorker_Get(this);
            backgroundWorker_get.execute(hashMap);
            pendingRequests++;
        } catch (Exception ex) {
        }
    }

    @Override
    public void getResult(JsonArray jsonArray) {
        // Decremented before the stale check, so discarded replies are also counted as answered.
        if (pendingRequests > 0) {
            pendingRequests--;
        }
        // Drops a reply to a request sent before the last filter change, releasing the list's
        // loading state but leaving skipNum and the rows unchanged. Example: with 2 requests in
        // flight, picking a filter sets staleResults to 2, and the new request raises
        // pendingRequests to 3; the next two replies are dropped.
        if (staleResults > 0) {
            staleResults--;
            lstCargo.loadMoreCompleat();
            return;
        }
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);

        // A null array means the request failed; skipNum is not advanced, so the next load-more
        // asks for the same page again.
        if (jsonArray == null) {
            tm.ShowToast(getString(R.string.query_fail));
        } else {
            // The offset moves forward before parsing, even if the page turns out to be empty.
            skipNum += 30;
            ArrayList<CargoModel> partCargoList = GetCargoList(jsonArray.toString());
            // An empty page means the server has no further rows for this listing.
            if (partCargoList.size() == 0) {
                lstCargo.loadMoreCompleat();
                mHaveMoreDataToLoad = false;
                // First reply after picking a status with no matches: an empty adapter replaces
                // the previous listing, so the old rows do not stay on screen.
                if (isFirstEnter && isFilter) {
                    cargoDataList = new ArrayList<>();
                    isFirstEnter = false;
                    cargoListAdapter = new CargoListAdapter(partCargoList, this);
                    lstCargo.setAdapter(cargoListAdapter);
                    rly_no_data.setVisibility(View.VISIBLE);
                }
                // Without a filter, an empty first reply only shows the no-data panel.
                if (isFirstEnter && partCargoList.size() == 0) {
                    rly_no_data.setVisibility(View.VISIBLE);
                }
            } else {
                rly_no_data.setVisibility(View.GONE);
                // A short page is the last one; for example, 12 rows end the paging without
                // another request.
                if (partCargoList.size() < 30) {
                    lstCargo.loadMoreCompleat();
                    mHaveMoreDataToLoad = false;
                }
                try {
                    Log.i("YOzFirst", "" + isFirstEnter);
                    // The first page builds a fresh adapter and list; later pages are appended to
                    // the existing adapter.
                    if (isFirstEnter) {
                        cargoDataList = new ArrayList<>();
                        isFirstEnter = false;
                        cargoListAdapter = new CargoListAdapter(partCargoList, this);
                        lstCargo.setAdapter(cargoListAdapter);
                    } else {
                        cargoListAdapter.addItems(partCargoList);
                        lstCargo.loadMoreCompleat();
                    }
                    // Keeps cargoDataList in step with the adapter so that the item-click lookup
                    // by position finds the right shipment.
                    cargoDataList.addAll(partCargoList);
                    if (cargoDataList.size() == 0) {
                        rly_no_data.setVisibility(View.VISIBLE);
                    }
                    Log.i("YOzPartSize", partCargoList.size() + " " + cargoDataList.size());
                } catch (Exception ex) {
                    tm.ShowToast(getString(R.string.search_again));
                }
            }
        }
    }

    /**
     * Builds one CargoModel for each object in the array, and every field is required. A missing
     * or mistyped key throws JSONException, which ends the loop; the rows parsed before it are
     * still returned. For example, a bad object at index 5 yields 5 models.
     */
    private ArrayList<CargoModel> GetCargoList(String jsonArrayString) {
        ArrayList<CargoModel> cargoInfoList = new ArrayList<>();
        try {
            JSONArray jsonCargoData = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonCargoData.length(); i++) {
                JSONObject value = jsonCargoData.getJSONObject(i);

                String LastUpdate = value.getString("LastUpdate");
                String TrackingNumber = value.getString("TrackingNumber");
                String Status = value.getString("Status");
                String CurrentLoc = value.getString("CurrentLoc");
                // KMleft is read as a double and KM_HRs as an int; all other fields are read as
                // strings.
                double KMleft = value.getDouble("KMleft");
                String Latitude = value.getString("Latitude");
                String Longitude = value.getString("Longitude");
                String CarNum = value.getString("CarNum");
                String CorpName = value.getString("CorpName");
                String Contact = value.getString("Contact");
                String Mobile = value.getString("Mobile");
                String CustomerId = value.getString("CustomerId");
                int KM_HRs = value.getInt("KM_HRs");
                String Location_From = value.getString("Location_From");
                String Location_To = value.getString("Location_To");
                String Memo = value.getString("Memo");

                CargoModel cargoModel = new CargoModel(LastUpdate, TrackingNumber, Status, CurrentLoc, KMleft,
                        Latitude, Longitude, CarNum, CorpName, Contact,
                        Mobile, CustomerId, KM_HRs, Location_From, Location_To,
                        Memo);

                cargoInfoList.add(cargoModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cargoInfoList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cargo_position, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Stays false for items this method does not handle, and for the filter item before any
        // rows have loaded.
        boolean blnToUse = false;

        switch (id) {
            case android.R.id.home:
                finish();
                blnToUse = true;
                break;
            case R.id.filter:
                // cargoDataList is only created by getResult, so the filter menu does nothing
                // until the first reply has been processed.
                if (cargoDataList != null) {
                    // Applies the theme the ActionSheet is drawn with before it is built.
                    setTheme(R.style.ActionSheetStyleiOS7);
                    final String[] aryStatus = {getString(R.string.all_status), getString(R.string.not_starting), getString(R.string.sending), getString(R.string.arrived)};
                    ActionSheet.createBuilder(this, getSupportFragmentManager())
                            .setCancelButtonTitle("Cancel")
                            .setOtherButtonTitles(aryStatus)
                            .setCancelableOnTouchOutside(true)
                            .setListener(new ActionSheet.ActionSheetListener() {

                                @Override
                                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                }

                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    // Index 0 ("all") clears the filter; indexes 1 to 3 map to
                                    // Status '0', '1' and '2'. The choice is matched by the
                                    // option's text.
                                    isFilter = true;
                                    if (aryStatus[index].equals(getString(R.string.all_status))) {
                                        isFilter = false;
                                        strFilter = "";
                                    } else if (aryStatus[index].equals(getString(R.string.not_starting))) {
                                        strFilter = "Status eq '0'";
                                    } else if (aryStatus[index].equals(getString(R.string.sending))) {
                                        strFilter = "Status eq '1'";
                                    } else if (aryStatus[index].equals(getString(R.string.arrived))) {
                                        strFilter = "Status eq '2'";
                                    }
                                    // Resets paging so that the next reply replaces the current
                                    // list and the no-more-data toast can be shown again.
                                    isFirstEnter = true;
                                    isShowAll = false;
                                    mHaveMoreDataToLoad = true;
                                    skipNum = 0;
                                    // Every request still in flight belongs to the old listing, so
                                    // that many replies are marked for getResult to discard.
                                    staleResults = pendingRequests;
                                    if (isFilter) {
                                        QueryFilterData();
                                    } else {
                                        QueryData();
                                    }
                                }
                            }).show();

                    blnToUse = true;
                }
                break;
        }

        // True tells the framework that the item was handled here.
        return blnToUse;
    }
}
