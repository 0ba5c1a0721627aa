/*
 * Lists redeemable gifts as tappable cards under a banner with the user's remaining points. The
 * banner hides when scrolling down and comes back when scrolling up. Each onResume reloads the
 * gift list through BackgroundWorker_Get, and its getResult rebuilds the cards. When a UserId is
 * stored, onResume also starts GetPoints on a background thread to fetch the point total. The
 * point field filled by GetPoints is what each card's click handler checks before it opens
 * BonusShopExchangeNowActivity with the gift's id, cost and name.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.NotifyingScrollView;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class BonusShopActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack{

    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private NotifyingScrollView scroll_goods;
    private LinearLayout lly_goods;
    private RelativeLayout rly_point, rly_no_data;
    private TextView txt_point;
    private ToastManagement tm;

    /**
     * Holds the oldt value from the previous scroll callback; the next callback compares against
     * it to ignore small scroll steps.
     */
    private int diff_move = 0;
    private Animation showAnim, hideAnim;
    /**
     * Empty when no UserId is stored. It decides whether points are fetched and whether a tap on a
     * card can go on to the exchange screen.
     */
    private String userId;
    /**
     * Remaining points from the last successful GetPoints reply. It stays 0 until that reply
     * arrives, so until then any gift costing more than 0 points is refused as lacking points.
     */
    private int point;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_shop);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        userId = Application.getPreferences().getString("UserId", "");

        tm=new ToastManagement(this);

        InitView();

        // With no user there are no points to show. The banner is hidden, and no scroll listener
        // or animations are set up.
        if(userId.equals("")){
            rly_point.setVisibility(View.GONE);
        } else{
            showAnim = AnimationUtils.loadAnimation(this, R.anim.anim_show_point);
            hideAnim = AnimationUtils.loadAnimation(this, R.anim.anim_hide_point);

            scroll_goods.setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {
                @Override
                public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
                    // Only acts when oldt has moved more than 10 pixels since the previous
                    // callback. Example: last oldt 200 and this oldt 215 gives a gap of 15, which
                    // passes. Then t below oldt (scrolling toward the top) shows the banner, and t
                    // above oldt hides it.
                    if (Math.abs(diff_move - oldt) > 10){
                        if (t < oldt){
                            // The visibility checks stop the animation from restarting on every
                            // callback while the banner is already shown or hidden.
                            if (rly_point.getVisibility() == View.GONE){
                                rly_point.setVisibility(View.VISIBLE);
                                rly_point.startAnimation(showAnim);
                            }
                        }else if (t > oldt){
                            if (rly_point.getVisibility() == View.VISIBLE){
                                rly_point.setVisibility(View.GONE);
                                rly_point.startAnimation(hideAnim);
                            }
                        }
                    }
                    diff_move = oldt;
                }
            });
        }

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("紅利商城");
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    public void onResume(){
        super.onResume();
        StatService.onResume(this);
        // Reloading on every resume refreshes stock and points after returning from another
        // screen. getResult clears the old cards first, so repeated loads do not stack duplicates.
        QueryExchangeGoods();
        if(!userId.equals("")){
            GetPoints();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

    private void QueryExchangeGoods(){
        try{
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ClassName", "RedeemGifts/Func.GetRedeemGiftList");
            // Only a default locale of exactly zh_CN requests zh-CN gifts; every other locale,
            // zh_TW or not, gets zh-TW data. The $filter keeps only items with GiftType 1.
            if(Locale.getDefault().toString().equals("zh_CN")){
                params.put("Filter", "(Lang='zh-CN')?$filter=GiftType%20eq%201");
            } else{
                params.put("Filter", "(Lang='zh-TW')?$filter=GiftType%20eq%201");
            }
            params.put("Destination", "");
            new BackgroundWorker_Get(this).execute(params);
        }catch (Exception e){
        }
    }

    @Override
    public void getResult(JsonArray result) {
        //if return null, alert there is a problem
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);

        // On failure the cards from the previous load stay in place and only an error toast is
        // shown.
        if(result == null){
            tm.ShowToast(getString(R.string.exchange_goods_load_error));
        } else{
            // Cards are rebuilt from scratch each time, and the no-data panel is toggled to match
            // this reply.
            lly_goods.removeAllViews();
            if(result.size() == 0){
                rly_no_data.setVisibility(View.VISIBLE);
            } else{
                rly_no_data.setVisibility(View.GONE);
            }
            for (int i = 0; i < result.size(); i++){
                // Every record must carry GiftId, PointsRequired, InStock, Name and ImageUrl. Each
                // value is read directly with no null checks.
                final int GiftId =  result.get(i).getAsJsonObject().get("GiftId").getAsInt();
                final int PointsRequired =  result.get(i).getAsJsonObject().get("PointsRequired").getAsInt();
                final int InStock =  result.get(i).getAsJsonObject().get("InStock").getAsInt();
                final String Name =  result.get(i).getAsJsonObject().get("Name").getAsString();
                String ImageUrl = result.get(i).getAsJsonObject().get("ImageUrl").getAsString();

                // Inflated with no parent, so the layout params of the item's root view are not
                // applied and the card gets LinearLayout's defaults.
                View view = getLayoutInflater().inflate(R.layout.item_bonus_shop, null);

                TextView txt_good_point = (TextView) view.findViewById(R.id.txt_good_point);
                TextView txt_good_name = (TextView) view.findViewById(R.id.txt_good_name);
                TextView txt_good_num = (TextView) view.findViewById(R.id.txt_good_num);
                ImageView img_goods = (ImageView) view.findViewById(R.id.img_goods);

                // ImageUrl is relative to the server root. The loader shows a placeholder while
                // loading and an error icon on failure, caches the image in memory and on disk,
                // and decodes it as RGB_565.
                ImageUrl = "https://www.app-server.example/" + ImageUrl;
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.icon_image_loading)
                        .showImageOnFail(R.drawable.icon_image_loading_error).cacheInMemory(true)
                        .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader.getInstance().displayImage(ImageUrl, img_goods, options);

                txt_good_name.setText(Name);
                txt_good_point.setText(getString(R.string.exchange)+" " + PointsRequired +" " + getString(R.string.point));
                // A stock of 0 shows the restock text. A positive stock shows the count in the
                // in-stock wording.
                if(InStock == 0){
                    txt_good_num.setTextColor(Color.parseColor("#ff4d4d"));
                    txt_good_num.setText(getString(R.string.restock));
                }else if(InStock >= 0){
                    txt_good_num.setTextColor(Color.parseColor("#aeaeae"));
                    txt_good_num.setText(getString(R.string.in_stock) +" " + InStock + " " + getString(R.string.item));
                }

                final int finalPointsRequired = PointsRequired;
                final String finalName = Name;
                final int finalGiftId = GiftId;
                final int finalInStock = InStock;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in order: login, then stock, then points. A logged-out user
                        // therefore sees the login prompt even for an out-of-stock gift. Example:
                        // with point at 300 and a gift costing 500, the lack_points toast appears
                        // and nothing opens.
                        if(userId.equals("")){
                            tm.ShowToast(getString(R.string.login_first));
                        } else if(finalInStock == 0){
                            tm.ShowToast(getString(R.string.restock));
                        } else if(point < finalPointsRequired){
                            tm.ShowToast(getString(R.string.lack_points));
                        } else if(finalInStock >= 0){
                            Intent intent = new Intent(BonusShopActivity.this, BonusShopExchangeNowActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("good_gift_id", finalGiftId);
                            bundle.putInt("point", finalPointsRequired);
                            bundle.putString("good_name", finalName);
                            // good_point carries ready-made display text, while point carries the
                            // bare number; this text has no spaces, unlike the card's label.
                            bundle.putString("good_point", getString(R.string.exchange) + finalPointsRequired + getString(R.string.point));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
                lly_goods.addView(view);
            }
        }
    }

    /**
     * Runs on its own thread because Android forbids network calls on the main thread. The request
     * uses HTTP Basic auth. A non-200 reply or an exception shows a toast, and the
     * banner keeps its previous text.
     */
    private void GetPoints(){
        Thread thread = new Thread(){
            @Override
            public void run(){
                HttpURLConnection connection = null;
                try{
                    // Reads the total for the account named in the Authorization header; the URL
                    // itself carries no user id.
                    String serverUrl =  "https://www.app-server.example/api/odata/User_Profile/Func.Get_UserRecord()";
                    Log.i("YOzURL", serverUrl);
                    URL url = new URL(serverUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    SharedPreferences pref = Application.getPreferences();
                    // Credentials are the stored UserName and Password. Basic auth sends the
                    // Base64 of "name:password" in the Authorization header.
                    String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
                    connection.setRequestProperty("Authorization", basicAuth);
                    // getResponseCode sends the request. Only a 200 reply is parsed; any other
                    // code leads to the error toast.
                    if(connection.getResponseCode() == 200){
                        JsonReader r = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        // The whole body is parsed into a tree on this background thread.
                        // RewardPointsTotal is only read from it later, on the UI thread.
                        final JsonElement rootElement = parser.parse(r);
                        r.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // point is written on the UI thread, the same thread that runs the
                                // card click handlers that read it.
                                point =  rootElement.getAsJsonObject().get("RewardPointsTotal").getAsInt();
                                // Since this code already runs on the UI thread, runOnUiThread
                                // runs this runnable right away.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txt_point.setText(getString(R.string.quote_update_remaining_points) + " : " + point + getString(R.string.quote_upload_point));
                                    }
                                });
                            }
                        });
                    } else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.quote_upload_point_error));
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.quote_upload_point_error));
                        }
                    });
                }finally {
                    // The connection is released whether the reply was 200, another status, or an
                    // exception.
                    if(connection != null){
                        connection.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Binds every view the scroll listener, getResult and GetPoints change. onCreate calls it
     * after setContentView and before setting up the banner.
     */
    private void InitView(){
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        scroll_goods = (NotifyingScrollView) findViewById(R.id.scroll_goods);
        lly_goods = (LinearLayout) findViewById(R.id.lly_goods);
        rly_point = (RelativeLayout) findViewById(R.id.rly_point);
        txt_point = (TextView) findViewById(R.id.txt_point);
        rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
    }
}
