/*
 * Shows the freight quotes passed in by the caller, one inflated row per price entry, and sends
 * the book button either to TruckSearchDetailActivity or to SignUpOrLogInActivity. onCreate reads
 * aryPrice, mapFrom and mapTo from the intent extras and the user role from preferences before
 * InitView and SetViewData run, because SetViewData uses all of them. Rows whose modelName is 整櫃
 * or 整柜 get three container buttons that write the choice into the shared containerType field and
 * overwrite that row's maxCBM and maxLoad in aryPrice. The book handler reads those same entries
 * later, so the shown capacity and the capacity sent to the detail page both come from the last
 * container button pressed.
 */
package com.peltevan.client;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 卡拖車搜尋結果
 */
public class TruckSearchResultActivity extends AppCompatActivity {

    /**
     * Origin place with City and Region keys; shown joined and passed unchanged to the detail
     * page.
     */
    private HashMap<String, String> mapFrom;
    private HashMap<String, String> mapTo;
    /**
     * Quote rows read for modelName, Price, maxCBM, maxLoad and modelId; the container buttons
     * write new capacities into these maps.
     */
    private ArrayList<HashMap<String, String>> aryPrice;
    /**
     * Empty until a container button is pressed. One field serves the whole screen, so a choice
     * made in any container row is what every container row's book button sees.
     */
    private String containerType = "";
    /**
     * Read once in onCreate with an empty default. The empty string is the not-logged-in case
     * tested in SetViewData and in booking.
     */
    private String userRole = "";

    private TextView txt_address_from;
    private TextView txt_address_to;
    private LinearLayout lly_price;

    private ToastManagement tm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_search_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("運費");
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The caller must supply all three serializable extras; SetViewData reads them without
        // checks.
        Bundle bundle = this.getIntent().getExtras();
        aryPrice = (ArrayList<HashMap<String, String>>) bundle.getSerializable("aryPrice");
        mapFrom = (HashMap<String, String>) bundle.getSerializable("mapFrom");
        mapTo = (HashMap<String, String>) bundle.getSerializable("mapTo");
        userRole = Application.getPreferences().getString("UserRole", "");
        tm = new ToastManagement(this);

        InitView();
        SetViewData();

        // Get tracker.
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        t.setScreenName("卡拖車運費查詢結果");
        t.send(new HitBuilders.AppViewBuilder().build());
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar back arrow is handled; other items return false for the framework.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Opens the detail page with both place maps and one quote's values; the freight goes under
     * the key "price".
     */
    private void GoDetailPage(String modelId, String modelName, String freight, String maxLoad, String maxCBM) {
        Intent intent = new Intent(this, TruckSearchDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("mapFrom", mapFrom);
        bundle.putSerializable("mapTo", mapTo);
        bundle.putString("modelId", modelId);
        bundle.putString("modelName", modelName);
        bundle.putString("price", freight);
        bundle.putString("maxLoad", maxLoad);
        bundle.putString("maxCBM", maxCBM);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Starts the sign-up or login screen without finishing this one, so back returns here.
     */
    private void GoLogin() {
        Intent intent = new Intent(this, SignUpOrLogInActivity.class);
        startActivity(intent);
    }

    private void SetViewData() {
        // City and region are joined with no separator, as on the record screen.
        txt_address_from.setText(mapFrom.get("City") + mapFrom.get("Region"));
        txt_address_to.setText(mapTo.get("City") + mapTo.get("Region"));

        for(int i = 0; i < aryPrice.size(); i++) {

            View v = getLayoutInflater().inflate(R.layout.item_truck_freight, null);
            final TextView txt_model_name = (TextView) v.findViewById(R.id.txt_model_name);
            final TextView txt_freight = (TextView) v.findViewById(R.id.txt_freight);
            final TextView txt_desc = (TextView) v.findViewById(R.id.txt_desc);
            Button btn_book = (Button) v.findViewById(R.id.btn_book);
            LinearLayout lly_cy_model = (LinearLayout) v.findViewById(R.id.lly_cy_model);
            final Button btn_cy20 = (Button) v.findViewById(R.id.btn_cy20);
            final Button btn_cy40 = (Button) v.findViewById(R.id.btn_cy40);
            final Button btn_cy40hq = (Button) v.findViewById(R.id.btn_cy40hq);
            View line_bottom = v.findViewById(R.id.line_bottom);

            // Only the last row hides its divider; with three quotes, rows 0 and 1 show it and row
            // 2 hides it.
            if(aryPrice.size() > 0 && i == aryPrice.size() - 1) {
                line_bottom.setVisibility(View.GONE);
            }else{
                line_bottom.setVisibility(View.VISIBLE);
            }

            // The book button shows only for the role 進出口公司 or an empty role; every other role
            // gets it removed with GONE.
            if(userRole.equals("進出口公司")) {//進出口公司或尚未登入時才有預約按鈕
                btn_book.setVisibility(View.VISIBLE);
            }else if(userRole.equals("")){
                btn_book.setVisibility(View.VISIBLE);
            }else{
                btn_book.setVisibility(View.GONE);
            }

            txt_model_name.setText(aryPrice.get(i).get("modelName"));
            txt_freight.setText("$" + aryPrice.get(i).get("Price"));
            // Initial capacity text from the quote itself; the container buttons rebuild the same
            // text after changing the values.
            txt_desc.setText("最大容積：" + aryPrice.get(i).get("maxCBM") + "CBM，最大載重：" + aryPrice.get(i).get("maxLoad") + "KG");

            // Both spellings of the model name turn on container handling, here and again in the
            // book handler.
            if(aryPrice.get(i).get("modelName").equals("整櫃") || aryPrice.get(i).get("modelName").equals("整柜")) {
                if(userRole.equals("進出口公司") || userRole.equals("")) {
                    lly_cy_model.setVisibility(View.VISIBLE);
                    // Final copy of the loop index so the anonymous listeners can read this row.
                    final int finalI = i;
                    btn_cy20.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each container button highlights itself yellow, resets the other two
                            // to gray, records its type and writes its own capacities. Pressing
                            // btn_cy40, for example, makes the text show 55 CBM and 24000 KG.
                            containerType = "cy20";
                            btn_cy20.setBackgroundResource(R.drawable.bg_yellow_rounded);
                            btn_cy20.setTextColor(Color.parseColor("#F4B22D"));
                            btn_cy40.setBackgroundResource(R.drawable.bg_gray_rounded05);
                            btn_cy40.setTextColor(Color.parseColor("#231815"));
                            btn_cy40hq.setBackgroundResource(R.drawable.bg_gray_rounded05);
                            btn_cy40hq.setTextColor(Color.parseColor("#231815"));

                            // Writing into the row map, not just the text, is what lets the book
                            // handler send the chosen capacities.
                            aryPrice.get(finalI).put("maxCBM", "25");
                            aryPrice.get(finalI).put("maxLoad", "18000");
                            txt_desc.setText("最大容積：" + aryPrice.get(finalI).get("maxCBM") + "CBM，最大載重：" + aryPrice.get(finalI).get("maxLoad") + "KG");
                        }
                    });
                    btn_cy40.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            containerType = "cy40";
                            btn_cy20.setBackgroundResource(R.drawable.bg_gray_rounded05);
                            btn_cy20.setTextColor(Color.parseColor("#231815"));
                            btn_cy40.setBackgroundResource(R.drawable.bg_yellow_rounded);
                            btn_cy40.setTextColor(Color.parseColor("#F4B22D"));
                            btn_cy40hq.setBackgroundResource(R.drawable.bg_gray_rounded05);
                            btn_cy40hq.setTextColor(Color.parseColor("#231815"));

                            aryPrice.get(finalI).put("maxCBM", "55");
                            aryPrice.get(finalI).put("maxLoad", "24000");
                            txt_desc.setText("最大容積：" + aryPrice.get(finalI).get("maxCBM") + "CBM，最大載重：" + aryPrice.get(finalI).get("maxLoad") + "KG");
                        }
                    });
                    btn_cy40hq.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            containerType = "cy40hq";
                            btn_cy20.setBackgroundResource(R.drawable.bg_gray_rounded05);
                            btn_cy20.setTextColor(Color.parseColor("#231815"));
                            btn_cy40.setBackgroundResource(R.drawable.bg_gray_rounded05);
                            btn_cy40.setTextColor(Color.parseColor("#231815"));
                            btn_cy40hq.setBackgroundResource(R.drawable.bg_yellow_rounded);
                            btn_cy40hq.setTextColor(Color.parseColor("#F4B22D"));

                            aryPrice.get(finalI).put("maxCBM", "64");
                            aryPrice.get(finalI).put("maxLoad", "24000");
                            txt_desc.setText("最大容積：" + aryPrice.get(finalI).get("maxCBM") + "CBM，最大載重：" + aryPrice.get(finalI).get("maxLoad") + "KG");
                        }
                    });
                }else{
                    lly_cy_model.setVisibility(View.VISIBLE);
                }
            }else {
                lly_cy_model.setVisibility(View.GONE);
            }

            // Final copy of the index for the book listener below.
            final int fI = i;
            btn_book.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Values are read at click time, so they include any capacities a container
                    // button wrote.
                    String freight = aryPrice.get(fI).get("Price");
                    String maxLoad = aryPrice.get(fI).get("maxLoad");
                    String maxCBM = aryPrice.get(fI).get("maxCBM");
                    if(aryPrice.get(fI).get("modelName").equals("整櫃") || aryPrice.get(fI).get("modelName").equals("整柜")) {
                        // Container rows need a container choice before booking; without one only
                        // a toast is shown.
                        if(containerType.equals("")) {
                            tm.ShowToast("請先選擇櫃型");
                        }else{
                            // Role 進出口公司 goes to the detail page with a fixed model id and name
                            // for the chosen container type; an empty role goes to login instead.
                            // Any other role does nothing here, and its book button is hidden
                            // anyway.
                            if (userRole.equals("進出口公司")) {
                                if (containerType.equals("cy20")) {
                                    GoDetailPage("f0a3b1e6-dbe5-44a5-82fc-361f0c27aec8", "整櫃(20')", freight, maxLoad, maxCBM);
                                }
                                if (containerType.equals("cy40")) {
                                    GoDetailPage("9f25d061-d512-4858-8b21-e9c5e4059eba", "整櫃(40')", freight, maxLoad, maxCBM);
                                }
                                if (containerType.equals("cy40hq")) {
                                    GoDetailPage("11d004c3-75a9-4f9d-9568-5ae242971be8", "整櫃(40'HQ)", freight, maxLoad, maxCBM);
                                }
                            } else if (userRole.equals("")) {
                                GoLogin();
                            }
                        }
                    }else{
                        // Non-container rows book with their own modelId and modelName straight
                        // away, whatever the role.
                        GoDetailPage(aryPrice.get(fI).get("modelId"), aryPrice.get(fI).get("modelName"), freight, maxLoad, maxCBM);
                    }
                }
            });

            // Rows are appended in aryPrice order, matching the divider rule above.
            lly_price.addView(v);
        }
    }

    /**
     * Must run before SetViewData, which writes into these views.
     */
    private void InitView() {
        txt_address_from = (TextView) findViewById(R.id.txt_address_from);
        txt_address_to = (TextView) findViewById(R.id.txt_address_to);
        lly_price = (LinearLayout) findViewById(R.id.lly_price);
    }
}
