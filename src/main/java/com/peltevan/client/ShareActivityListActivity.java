/*
 * Shows the signed-in member's invitation records, loaded from the server, in a list. onCreate
 * sets up the toolbar and binds the views, then starts an asynchronous request through
 * BackgroundWorker_Get with this activity as the callback. The answer comes back in getResult,
 * which hides the loading indicator and turns each JSON record into a row map in aryInvitation.
 * That list backs a SimpleAdapter whose rows also colour the status text by status code. InitView
 * must run before QueryShareRecord, because the query shows views that InitView looks up.
 */
package com.peltevan.client;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareActivityListActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack {

    private ToastManagement tm;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private ListView list_invitation;
    private SimpleAdapter simpleAdapter;
    private RelativeLayout rly_no_data;

    /**
     * Backing list for the adapter: each map holds RefereeName, LastUpdated, the numeric Status
     * and its display StatusText. The adapter's getView reads Status back from it by row position,
     * so its order must match the rows.
     */
    private ArrayList<HashMap<String, Object>> aryInvitation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_activity_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Tints the support library's back arrow so the Up button matches the toolbar styling. The
        // filter is set on the drawable before it is handed to the action bar.
        Drawable back_arrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        back_arrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(back_arrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        InitView();

        // Created before the request starts, so the list exists by the time getResult adds to it.
        aryInvitation = new ArrayList<>();

        tm = new ToastManagement(this);

        QueryShareRecord();

        //GA
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        // Reports one screen view to Google Analytics each time the activity is created.
        t.setScreenName(getString(R.string.member_record_invited_list));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();

        //BaiduMobstat
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        //BaiduMobstat
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's Up arrow closes this screen. Other items return false so they are not
            // consumed here.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Shows the progress wheel and its background, then sends an asynchronous request. The wheel
     * stays visible until getResult hides it, whether or not the call succeeded.
     */
    private void QueryShareRecord() {
        try {
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);

            HashMap<String, String> hashMap = new HashMap<>();

            // Request parameters are passed as a string map whose keys are read by
            // BackgroundWorker_Get.
            hashMap.put("ClassName", "RedeemGifts/Func.GetCurrentShareStatus_Detail");
            hashMap.put("Filter", "()");
            hashMap.put("Destination", "");

            new BackgroundWorker_Get(this).execute(hashMap);
        } catch (Exception ex) {

        }
    }

    /**
     * A null array means the request failed, so only a toast is shown. An empty array shows the
     * no-data panel, and the adapter is still set over an empty list.
     */
    @Override
    public void getResult(JsonArray aryData) {
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);

        if (aryData == null) {
            tm.ShowToast(getString(R.string.invitation_list_fail));
        } else {
            if (aryData.size() == 0) {
                rly_no_data.setVisibility(View.VISIBLE);
            } else {
                rly_no_data.setVisibility(View.GONE);
            }

            for (int i = 0; i < aryData.size(); i++) {
                HashMap<String, Object> mapInvitation = new HashMap<>();

                String RefereeName = aryData.get(i).getAsJsonObject().get("RefereeName").getAsString();
                // Keeps only the first ten characters of the timestamp for display, so the value
                // must have at least ten characters.
                String LastUpdated = aryData.get(i).getAsJsonObject().get("LastUpdated").getAsString().substring(0, 10);

                int Status = aryData.get(i).getAsJsonObject().get("Status").getAsInt();
                String StatusText = "";

                // Codes 0 to 4 each map to a string resource. Any other code leaves StatusText
                // empty and still adds the row.
                if (Status == 0)
                    StatusText = getString(R.string.unauthenticated);
                else if (Status == 1)
                    StatusText = getString(R.string.no_trading);
                else if (Status == 2)
                    StatusText = getString(R.string.complete_a_transaction);
                else if (Status == 3)
                    StatusText = getString(R.string.upload_50_public_quoted);
                else if (Status == 4)
                    StatusText = getString(R.string.complete_transaction);

                mapInvitation.put("RefereeName", RefereeName);
                mapInvitation.put("LastUpdated", LastUpdated);
                mapInvitation.put("Status", Status);
                mapInvitation.put("StatusText", StatusText);

                aryInvitation.add(mapInvitation);
            }

            // The three keys fill the name, date and status text views in item_invitation_list.
            // Status itself is not bound and is used only for colouring.
            simpleAdapter = new SimpleAdapter(ShareActivityListActivity.this, aryInvitation, R.layout.item_invitation_list, new String[]{"RefereeName", "LastUpdated", "StatusText"}, new int[]{R.id.txt_name, R.id.txt_date, R.id.txt_status}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The superclass builds or reuses the row and binds the three text fields. The
                    // override then sets only the status text colour.
                    View row = super.getView(position, convertView, parent);

                    TextView txt_status = (TextView) row.findViewById(R.id.txt_status);

                    // Status is stored as an Integer in the map, so this cast unboxes it. Codes
                    // outside 0 to 4 get no colour set here.
                    int Status = (int) aryInvitation.get(position).get("Status");
                    if (Status == 0) {
                        txt_status.setTextColor(Color.parseColor("#f8b62d"));
                    } else if (Status == 1) {
                        txt_status.setTextColor(Color.parseColor("#86b2df"));
                    } else if (Status == 2) {
                        txt_status.setTextColor(Color.parseColor("#1fc10e"));
                    } else if (Status == 3) {
                        txt_status.setTextColor(Color.parseColor("#8c0ec1"));
                    } else if (Status == 4) {
                        txt_status.setTextColor(Color.parseColor("#c30d23"));
                    }

                    return row;
                }
            };

            list_invitation.setAdapter(simpleAdapter);
        }
    }

    private void InitView() {
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        list_invitation = (ListView) findViewById(R.id.list_invitation);
        rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
    }
}
