/*
 * Shows a list of gift redemption records. onCreate binds the views and then calls
 * QueryExchangeGoodsHistory, which shows a spinner and passes a request map to
 * BackgroundWorker_Get. That worker calls getResult back with a JsonArray or null. getResult hides
 * the spinner and then does one of three things: shows a failure toast, shows the empty-state
 * panel, or turns each record into a map behind a SimpleAdapter. The adapter's getView adds the
 * status label and product image, which plain key-to-view binding cannot set. InitView has to run
 * before the query, because both the request and the callback change the spinner views.
 */
package com.peltevan.client;

import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;

public class BonusExchangeRecordActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack{

    private ListView list_exchange_history;

    /**
     * Holds one map per redemption record, filled in getResult. The adapter's getView reads
     * ImageUrl and Status back from it by position, so the list and the adapter rows must keep the
     * same order.
     */
    private ArrayList<HashMap<String, Object>> aryExchangeHistory;
    private SimpleAdapter adapterExchangeHistory;

    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;

    private RelativeLayout rly_no_data;

    private ToastManagement tm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_exchange_record);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Tints the stock back arrow so it shows against the toolbar; SRC_ATOP keeps the arrow's
        // shape and replaces only its color.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Views are bound before the query starts because QueryExchangeGoodsHistory and getResult
        // both change the spinner views.
        InitView();
        aryExchangeHistory =new ArrayList<HashMap<String, Object>>();
        tm=new ToastManagement(this);

        // Runs only from onCreate, so coming back to this screen from another one does not reload
        // the history.
        QueryExchangeGoodsHistory();

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("兌換紀錄");
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with the StatService.onPause call so the analytics library sees when this screen
        // starts and stops being visible.
        StatService.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is consumed. Returning false for any other item leaves it
        // unhandled here.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void QueryExchangeGoodsHistory(){
        try{
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);

            HashMap<String, String> params = new HashMap<String, String>();
            // The filter asks the server to embed each record's Server_RedeemGifts object and sort
            // by RedeemDate, newest first. getResult reads Name and ImageUrl from that embedded
            // object.
            params.put("ClassName", "RedeemGifts/Func.GetRedeemHistory");
            params.put("Filter", "()?$expand=Server_RedeemGifts&$orderby=RedeemDate%20desc");
            params.put("Destination", "");

            // The worker reports back through the AsyncCallBack interface, which this activity
            // implements as getResult.
            new BackgroundWorker_Get(this).execute(params);
        }catch (Exception e){
        }
    }

    @Override
    public void getResult(JsonArray result) {
        //if return null, alert there is a problem
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);

        // A null result means the request failed, so a toast is shown and the list is left
        // untouched. An empty array is a successful reply with no records, so the no-data panel is
        // shown instead.
        if(result == null){
            tm.ShowToast(getString(R.string.exchange_goods_history_fail));
        } else if(result.size() == 0){
            rly_no_data.setVisibility(View.VISIBLE);
        } else{
            rly_no_data.setVisibility(View.GONE);
            for (int i = 0; i < result.size(); i++){
                HashMap<String, Object> mapExchangeHistory = new HashMap<String, Object>();
                // Every record must carry Server_RedeemGifts with Name and ImageUrl, plus
                // PointsUsed, Quantity, Status and RedeemDate. Each value is read straight through
                // with no null checks.
                String Name = result.get(i).getAsJsonObject().get("Server_RedeemGifts").getAsJsonObject().get("Name").getAsString();
                String ImageUrl = result.get(i).getAsJsonObject().get("Server_RedeemGifts").getAsJsonObject().get("ImageUrl").getAsString();
                String PointsUsed = result.get(i).getAsJsonObject().get("PointsUsed").getAsString();
                int Quantity = result.get(i).getAsJsonObject().get("Quantity").getAsInt();
                int Status = result.get(i).getAsJsonObject().get("Status").getAsInt();
                String RedeemDate = result.get(i).getAsJsonObject().get("RedeemDate").getAsString();

                // Shortens a timestamp of the form YYYY-MM-DDThh:mm:ss. substring(0,10) keeps
                // YYYY-MM-DD, and the slice from just after the T up to index 16 keeps hh:mm. The
                // result is "YYYY-MM-DD hh:mm" followed by the set_up string.
                RedeemDate = RedeemDate.substring(0,10) +" " +RedeemDate.substring(RedeemDate.indexOf("T") + 1, 16) + getString(R.string.set_up);

                mapExchangeHistory.put("Name", Name);
                mapExchangeHistory.put("PointsUsed", PointsUsed + " " +getString(R.string.point));
                mapExchangeHistory.put("RedeemDate", RedeemDate);
                mapExchangeHistory.put("Quantity", "×" + Quantity);
                // Status is kept as an Integer because getView compares it as a number. It is not
                // among the adapter's from-keys, so SimpleAdapter never binds it as text.
                mapExchangeHistory.put("Status", Status);
                mapExchangeHistory.put("ImageUrl", ImageUrl);

                aryExchangeHistory.add(mapExchangeHistory);
            }
            // Only these four keys are bound automatically, each matched by position to the view
            // id at the same index.
            adapterExchangeHistory = new SimpleAdapter(this, aryExchangeHistory,
                    R.layout.item_bonus_exchange_record, new String[] {"Name", "PointsUsed", "RedeemDate", "Quantity"},
                    new int[] { R.id.txt_name, R.id.txt_point, R.id.txt_date, R.id.txt_quantity}) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // super.getView reuses convertView when given and fills the four text fields.
                    // The status label and the image are then set on top of that.
                    View view = super.getView(position, convertView, parent);

                    String ImageUrl = aryExchangeHistory.get(position).get("ImageUrl").toString();
                    int Status = (Integer) aryExchangeHistory.get(position).get("Status");

                    ImageView img_goods = (ImageView) view.findViewById(R.id.img_goods);
                    TextView txt_status = (TextView) view.findViewById(R.id.txt_status);

                    // Status 0 is shown as processing and 1 as shipped, each with its own text
                    // color.
                    if(Status == 0){
                        txt_status.setText(getString(R.string.processing));
                        txt_status.setTextColor(Color.parseColor("#F39800"));
                    }
                    else if(Status == 1){
                        txt_status.setText(getString(R.string.shipped));
                        txt_status.setTextColor(Color.parseColor("#C30D23"));
                    }

                    // The record holds a path relative to the server root, so the host is added in
                    // front before loading.
                    ImageUrl = "https://www.app-server.example/" + ImageUrl;
                    // Shows a placeholder while loading and an error icon on failure. Images are
                    // cached in memory and on disk and decoded as RGB_565, which uses two bytes
                    // per pixel instead of four.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.icon_image_loading)
                            .showImageOnFail(R.drawable.icon_image_loading_error).cacheInMemory(true)
                            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
                    ImageLoader.getInstance().displayImage(ImageUrl, img_goods, options);

                    return view;
                }
            };
            list_exchange_history.setAdapter(adapterExchangeHistory);
        }
    }

    /**
     * Looks up the views that the query and its callback change; it only works after
     * setContentView has run.
     */
    private void InitView(){
        list_exchange_history = (ListView) findViewById(R.id.list_exchange_history);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
    }
}
