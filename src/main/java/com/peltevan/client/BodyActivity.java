package com.peltevan.client;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.model.Constant;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.VersionData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BodyActivity extends FragmentActivity{

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTrans;
    private HomeFragment homeFragment;
    private ServiceFragment serviceFragment;
    private ProfileMenuFragment profileMenuFragment;
    private MyOrderFragment myOrderFragment;
    private QuoteReturnFragment quoteReturnFragment;
    private ManagementFreightFragment managementFreightFragment;
    private ImageView img_home,img_quote_return,img_quote_return_new,img_management_freight,img_order,img_order_new,img_service,img_profile,img_desc_order,img_desc_management,img_desc_management_add,
            img_desc_profile,img_desc_favorite,img_desc_body_vendor_top,img_desc_body_vendor_bottom,img_desc_body_buyer_top,img_desc_body_buyer_bottom;
    private RelativeLayout rly_home,rly_quote_return,rly_management_freight,rly_order,rly_service,rly_profile,rly_desc_order,rly_desc_management,rly_desc_profile,
            rly_desc_body_vendor,rly_desc_body_buyer;
    private TextView txt_home,txt_quote_return,txt_management_freight,txt_order,txt_service,txt_profile;
    private SharedPreferences pref,promptPreferences;
    private String promptHomeBuyer, promptHomeVendor, promptProfileBuyer, promptProfileVendor, promptOrder, promptManagement;
    public static boolean hasActivity=false;
    public static String EventURL="", EventSite="";
    public static boolean isNeedRestartPage=false;

    private final BroadcastReceiver mHandleAirMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SetNewUnread();
            if (myOrderFragment!=null)
                myOrderFragment.QueryAllStatus();
            if (quoteReturnFragment!=null && Constant.pushType.equals("92"))
                quoteReturnFragment.QueryAllData();
        }
    };

    private final BroadcastReceiver mHandleOceanMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SetNewUnread();
            if (myOrderFragment!=null)
                myOrderFragment.QueryAllStatus();
        }
    };

    private ToastManagement tm;
    private String userRole = "", UserLoc = "", UserEmail = "";
    private boolean isGoBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_body);

        pref = Application.getPreferences();
        userRole = pref.getString("UserRole", "");
        UserLoc = pref.getString("UserLoc", "");
        UserEmail = pref.getString("UserEmail", "");
        tm = new ToastManagement(this);
        promptPreferences = getSharedPreferences("promptPreferences", Context.MODE_PRIVATE);
        promptHomeBuyer = promptPreferences.getString("promptHomeBuyer", "");
        promptHomeVendor = promptPreferences.getString("promptHomeVendor", "");
        promptProfileBuyer = promptPreferences.getString("promptProfileBuyer", "");
        promptProfileVendor = promptPreferences.getString("promptProfileVendor", "");
        promptOrder = promptPreferences.getString("promptOrder", "");
        promptManagement = promptPreferences.getString("promptManagement", "");

        InitView();
        SetEvent();
        CheckVersionCode();
        QueryActivity();
        CheckLocation();

        fragmentManager = getSupportFragmentManager();
        homeFragment = new HomeFragment();
        fragmentTrans = fragmentManager.beginTransaction();
        fragmentTrans.add(R.id.fl_body, homeFragment);
        fragmentTrans.commit();

        Bundle bundle = this.getIntent().getExtras();
        if (bundle!=null) {
            String type = bundle.getString("Type");
            String orderType = bundle.getString("OrderType");
            if (type.equals("order")) {
                if (orderType.equals("truck")) {
                    String pageStatus = bundle.getString("PageStatus"), orderNum = bundle.getString("OrderNum"), trackingNum = bundle.getString("TrackingNum");
                    ShowOrder(orderType, pageStatus, orderNum, trackingNum);
                }
                else {
                    ShowOrder(orderType, "", "", "");
                }
            }
            else if (type.equals("quote_return")) {
                ShowQuoteReturn(orderType);
            }
            else if (type.equals("clearance")) {
                fragmentManager.executePendingTransactions();
                if (homeFragment!=null)
                    homeFragment.GoClearancePage();
            }
        }

        if (userRole.equals("進出口公司")) {
            if (!promptHomeBuyer.equals("1")) {
                rly_desc_body_buyer.setVisibility(View.VISIBLE);
                promptPreferences.edit().putString("promptHomeBuyer", "1").commit();
                promptHomeBuyer = "1";
            }
            else {
                CheckEmail();
            }
        }
        else if (userRole.equals("海空貨運代理")) {
            if (!promptHomeVendor.equals("1")) {
                rly_desc_body_vendor.setVisibility(View.VISIBLE);
                promptPreferences.edit().putString("promptHomeVendor", "1").commit();
                promptHomeVendor = "1";
            }
            else {
                CheckEmail();
            }
        }

        // Get tracker.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("首頁");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume(){
        super.onResume();
        StatService.onResume(this);
        SetNewUnread();

        // register for air and ocean message broadcasts
        String MESSAGE_AIR = "com.peltevan.client.message.air";
        this.registerReceiver(mHandleAirMessageReceiver, new IntentFilter(MESSAGE_AIR));
        String MESSAGE_OCEAN = "com.peltevan.client.message.ocean";
        this.registerReceiver(mHandleOceanMessageReceiver, new IntentFilter(MESSAGE_OCEAN));

        if (isNeedRestartPage) {
            isNeedRestartPage = false;
            RestartPage();
        }
    }
    @Override
    protected void onPause(){
        super.onPause();
        StatService.onPause(this);
        this.unregisterReceiver(mHandleAirMessageReceiver);
        this.unregisterReceiver(mHandleOceanMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        if (homeFragment!=null && homeFragment.isHidden())
            ShowHome();
        else {
            if (isGoBack) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                isGoBack = true;
                tm.ShowToast(getString(R.string.quote_upload_double_check));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isGoBack = false;
                    }
                }, 3000);
            }
        }
    }

    private void SetNewUnread() {
        SharedPreferences notificationData = getSharedPreferences("Notification", Context.MODE_PRIVATE);
        String deliveryMethodOcean = notificationData.getString("deliveryMethodOcean", ""), deliveryMethodAir = notificationData.getString("deliveryMethodAir", ""), quoteReturn = notificationData.getString("quoteReturn", "");
        boolean isOrderUnread = false, isQuoteReturnUnread = false;
        if (deliveryMethodOcean.equals("true") || deliveryMethodAir.equals("true"))
            isOrderUnread = true;
        if (isOrderUnread)
            img_order_new.setVisibility(View.VISIBLE);
        else
            img_order_new.setVisibility(View.GONE);
        if (quoteReturn.equals("true"))
            isQuoteReturnUnread = true;
        if (isQuoteReturnUnread)
            img_quote_return_new.setVisibility(View.VISIBLE);
        else
            img_quote_return_new.setVisibility(View.GONE);
    }

    private void CheckEmail() {
        if (UserEmail.matches("^TBD[0-9]+@mail-host\\.example$")) {
            boolean isNeedShowDialog = false;
            String openTime = pref.getString("openTime", "");
            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            if (openTime.equals("") && !UserEmail.equals("")) {
                isNeedShowDialog = true;
                pref.edit().putString("openTime", currentTime).commit();
            }
            else {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date beginDate = format.parse(openTime);
                    Date endDate = format.parse(currentTime);
                    long diff = endDate.getTime() - beginDate.getTime();
                    long sec = diff / 1000;

                    if (sec > 60*60*24*3) { //3 days
                        isNeedShowDialog = true;
                        pref.edit().putString("openTime", currentTime).commit();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (isNeedShowDialog) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_double_check);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
                Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                txt_title.setText("重要提醒");
                txt_subtitle.setText("您的電子信箱資料尚未補齊，請前往個人設定修改，以便密碼忘記時可以找回。");
                btn_ok.setText("立即前往");
                btn_cancel.setText("以後再提醒");

                btn_ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(BodyActivity.this, ProfileDataActivity.class);
                        startActivity(intent);
                    }
                });

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    private void CheckVersionCode() {
        int currentVersionCode;
        int lastVersionCode;
        try {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            lastVersionCode = Integer.valueOf(VersionData.VersionNum);
            if (currentVersionCode < lastVersionCode) {
                final Dialog dialog = new Dialog(BodyActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_logout_check);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);;

                TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                TextView txt_content = (TextView) dialog.findViewById(R.id.txt_content);
                txt_title.setText(getString(R.string.update_version));
                txt_content.setText(getString(R.string.update_version_desc));

                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        PublicTools.DownloadAPKFromServer(BodyActivity.this);
                    }
                });

                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void QueryActivity() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                URL url;
                HttpURLConnection connection = null;
                JsonReader reader = null;
                try {
                    url = new URL("https://www.promo-host.example/api/odata/Server_PromoEvents/Func.GetLastestEvent()");
                    connection = (HttpURLConnection) url.openConnection();
                    //set http GET method
                    connection.setRequestMethod("GET");

                    if (connection.getResponseCode() == 200) {
                        reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonArray result = new JsonParser().parse(reader).getAsJsonObject().get("value").getAsJsonArray();
                        if (result.size() == 0) // no event
                            return;
                        String Serial = String.valueOf(result.get(0).getAsJsonObject().get("Serial").getAsInt());
                        String StartDate = result.get(0).getAsJsonObject().get("StartDate").getAsString();
                        String EndDate = result.get(0).getAsJsonObject().get("EndDate").getAsString();
                        EventURL = result.get(0).getAsJsonObject().get("EventURL").getAsString();
                        EventSite = result.get(0).getAsJsonObject().get("EventSiteWithHeader").getAsString();

                        SharedPreferences activity = getSharedPreferences("activity", Context.MODE_PRIVATE);
                        String cSerial = activity.getString("cSerial", "");

                        try {
                            SimpleDateFormat fmtIn=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                            Date date=fmtIn.parse(StartDate);
                            SimpleDateFormat fmtOut=new SimpleDateFormat("yyyyMMdd");
                            int dateFrom = Integer.valueOf(fmtOut.format(date));
                            date=fmtIn.parse(EndDate);
                            int dateTo = Integer.valueOf(fmtOut.format(date));
                            Date dateNow = new Date(System.currentTimeMillis());
                            int dateNowInt = Integer.valueOf(fmtOut.format(dateNow));

                            if (dateNowInt >= dateFrom && dateNowInt <= dateTo) {   // in
                                hasActivity = true;
                                if (!Serial.equals(cSerial)) { // new coming
                                    activity.edit().putString("cSerial", Serial).commit();
                                    Intent intent = new Intent(BodyActivity.this, ActivityDescActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ShowType", "1");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null)
                        connection.disconnect();
                }
            }
        };
        thread.start();
    }

    private void CheckLocation() {
        final SharedPreferences currentCountryPreferences = getSharedPreferences("currentCountryPreferences", Context.MODE_PRIVATE);
        final String currentCountry = currentCountryPreferences.getString("currentCountry", "");
        final String oldCountry = currentCountryPreferences.getString("oldCountry", "");
        if (UserLoc.equals("")) {
            Application.getPreferences().edit().putString("UserLoc", currentCountry).commit();
            UserLoc = currentCountry;
        }

        if (oldCountry.equals("")) {
            currentCountryPreferences.edit().putString("oldCountry", currentCountry).commit();
        }
        else {
            Log.i("YOzOldCountry", oldCountry + " " + currentCountry);
            Log.i("YOzUserLoc", UserLoc + " " + currentCountry);
            if (!oldCountry.equals(currentCountry) && !UserLoc.equals(currentCountry)) {
                currentCountryPreferences.edit().putString("oldCountry", currentCountry).commit();
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_location_change);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ((TextView) dialog.findViewById(R.id.txt_prompt)).setText(getString(R.string.current_location_you_are) + " " + currentCountry + " " + getString(R.string.whether_switch));
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Application.getPreferences().edit().putString("UserLoc", currentCountry).commit();
                        UserLoc = currentCountry;
                        RestartPage();
                    }
                });
                dialog.show();
            }
        }
    }

    private void RestartPage() {
        Intent intent = new Intent(this, BodyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void ResetView() {
        if (Build.VERSION.SDK_INT >= 21) {
            img_home.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_house, getApplicationContext().getTheme()));
            img_profile.setImageDrawable(getResources().getDrawable(R.drawable.icon_head12, getApplicationContext().getTheme()));
            img_service.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_service, getApplicationContext().getTheme()));
            img_management_freight.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_management, getApplicationContext().getTheme()));
            img_quote_return.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_quote_return, getApplicationContext().getTheme()));
            img_order.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_order, getApplicationContext().getTheme()));
        }
        else {
            img_home.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_house));
            img_profile.setImageDrawable(getResources().getDrawable(R.drawable.icon_head12));
            img_service.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_service));
            img_management_freight.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_management));
            img_quote_return.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_quote_return));
            img_order.setImageDrawable(getResources().getDrawable(R.drawable.icon_black_order));
        }

        txt_home.setTextColor(Color.parseColor("#9C9D9D"));
        txt_profile.setTextColor(Color.parseColor("#9C9D9D"));
        txt_service.setTextColor(Color.parseColor("#9C9D9D"));
        txt_management_freight.setTextColor(Color.parseColor("#9C9D9D"));
        txt_quote_return.setTextColor(Color.parseColor("#9C9D9D"));
        txt_order.setTextColor(Color.parseColor("#9C9D9D"));

        fragmentTrans = fragmentManager.beginTransaction();
        if(homeFragment != null)    fragmentTrans.hide(homeFragment);
        if(profileMenuFragment != null)    fragmentTrans.hide(profileMenuFragment);
        if(managementFreightFragment != null)    fragmentTrans.hide(managementFreightFragment);
        if(quoteReturnFragment != null)    fragmentTrans.hide(quoteReturnFragment);
        if(serviceFragment != null)    fragmentTrans.hide(serviceFragment);
        if(myOrderFragment != null)    {
            fragmentTrans.hide(myOrderFragment);
            myOrderFragment.setUserVisibleHint(false);
        }
        fragmentTrans.commit();
    }

    private void SetEvent() {
        rly_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (homeFragment==null || homeFragment.isHidden())
                    ShowHome();
            }
        });

        rly_quote_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (quoteReturnFragment==null || quoteReturnFragment.isHidden())
                    ShowQuoteReturn("air");
            }
        });

        rly_management_freight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (managementFreightFragment == null || managementFreightFragment.isHidden()) {
                    if (!promptManagement.equals("1")) {
                        rly_desc_management.setVisibility(View.VISIBLE);
                        promptPreferences.edit().putString("promptManagement", "1").commit();
                        promptManagement = "1";
                    }
                    ShowManagementFreight();
                }
            }
        });

        rly_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myOrderFragment==null || myOrderFragment.isHidden()) {
                    img_order_new.setVisibility(View.GONE);
                    if (!promptOrder.equals("1")) {
                        rly_desc_order.setVisibility(View.VISIBLE);
                        promptPreferences.edit().putString("promptOrder", "1").commit();
                        promptOrder = "1";
                    }
                    ShowOrder("air", "", "", "");
                }
            }
        });

        rly_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (serviceFragment==null || serviceFragment.isHidden())
                    ShowService();
            }
        });

        rly_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileMenuFragment==null || profileMenuFragment.isHidden()) {
                    if (userRole.equals("進出口公司")) {
                        if (!promptProfileBuyer.equals("1")) {
                            rly_desc_profile.setVisibility(View.VISIBLE);
                            img_desc_favorite.setVisibility(View.VISIBLE);
                            promptPreferences.edit().putString("promptProfileBuyer", "1").commit();
                            promptProfileBuyer = "1";
                        }
                    }
                    else if (userRole.equals("海空貨運代理")) {
                        if (!promptProfileVendor.equals("1")) {
                            rly_desc_profile.setVisibility(View.VISIBLE);
                            img_desc_favorite.setVisibility(View.GONE);
                            promptPreferences.edit().putString("promptProfileVendor", "1").commit();
                            promptProfileVendor = "1";
                        }
                    }
                    ShowProfile();
                }
            }
        });

        rly_desc_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rly_desc_order.setVisibility(View.GONE);
            }
        });

        rly_desc_management.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rly_desc_management.setVisibility(View.GONE);
            }
        });

        rly_desc_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rly_desc_profile.setVisibility(View.GONE);
            }
        });

        rly_desc_body_vendor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rly_desc_body_vendor.setVisibility(View.GONE);
                CheckEmail();
            }
        });

        rly_desc_body_buyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rly_desc_body_buyer.setVisibility(View.GONE);
                CheckEmail();
            }
        });
    }

    private void ShowHome() {
        ResetView();
        if (Build.VERSION.SDK_INT >= 21)
            img_home.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_house, getApplicationContext().getTheme()));
        else
            img_home.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_house));
        txt_home.setTextColor(Color.parseColor("#66A3E0"));

        fragmentTrans = fragmentManager.beginTransaction();
        if(homeFragment == null) {
            homeFragment = new HomeFragment();
            fragmentTrans.add(R.id.fl_body, homeFragment);
        }
        fragmentTrans.show(homeFragment);
        fragmentTrans.commit();
    }

    private void ShowQuoteReturn(String orderType) {
        ResetView();
        if (Build.VERSION.SDK_INT >= 21)
            img_quote_return.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_quote_return, getApplicationContext().getTheme()));
        else
            img_quote_return.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_quote_return));
        txt_quote_return.setTextColor(Color.parseColor("#66A3E0"));

        fragmentTrans = fragmentManager.beginTransaction();
        if(quoteReturnFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putString("orderType", orderType);
            quoteReturnFragment = new QuoteReturnFragment();
            quoteReturnFragment.setArguments(bundle);
            fragmentTrans.add(R.id.fl_body, quoteReturnFragment);
        }
        fragmentTrans.show(quoteReturnFragment);
        fragmentTrans.commit();
        //reset new
        SharedPreferences notificationData = getSharedPreferences("Notification", Context.MODE_PRIVATE);
        notificationData.edit().putString("quoteReturn", "").commit();
    }

    private void ShowManagementFreight() {
        ResetView();
        if (Build.VERSION.SDK_INT >= 21)
            img_management_freight.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_management, getApplicationContext().getTheme()));
        else
            img_management_freight.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_management));
        txt_management_freight.setTextColor(Color.parseColor("#66A3E0"));

        fragmentTrans = fragmentManager.beginTransaction();
        if(managementFreightFragment == null) {
            managementFreightFragment = new ManagementFreightFragment();
            fragmentTrans.add(R.id.fl_body, managementFreightFragment);
        }
        fragmentTrans.show(managementFreightFragment);
        fragmentTrans.commit();
    }

    private void ShowOrder(String orderType, String  pageStatus, String orderNum, String trackingNum) {
        ResetView();
        if (Build.VERSION.SDK_INT >= 21)
            img_order.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_order, getApplicationContext().getTheme()));
        else
            img_order.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_order));
        txt_order.setTextColor(Color.parseColor("#66A3E0"));

        fragmentTrans = fragmentManager.beginTransaction();
        if(myOrderFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putString("orderType", orderType);
            if (orderType.equals("truck")) {
                bundle.putString("PageStatus", pageStatus);
                bundle.putString("OrderNum", orderNum);
                bundle.putString("TrackingNum", trackingNum);
            }
            myOrderFragment = new MyOrderFragment();
            myOrderFragment.setArguments(bundle);
            fragmentTrans.add(R.id.fl_body, myOrderFragment);
        }
        fragmentTrans.show(myOrderFragment);
        fragmentTrans.commit();
        myOrderFragment.setUserVisibleHint(true);

        SharedPreferences notificationData = getSharedPreferences("Notification", Context.MODE_PRIVATE);
        notificationData.edit().putString("deliveryMethodOcean", "").commit();
        notificationData.edit().putString("deliveryMethodAir", "").commit();
    }

    private void ShowService() {
        ResetView();
        if (Build.VERSION.SDK_INT >= 21)
            img_service.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_service, getApplicationContext().getTheme()));
        else
            img_service.setImageDrawable(getResources().getDrawable(R.drawable.icon_blue_service));
        txt_service.setTextColor(Color.parseColor("#66A3E0"));

        fragmentTrans = fragmentManager.beginTransaction();
        if(serviceFragment == null) {
            serviceFragment = new ServiceFragment();
            fragmentTrans.add(R.id.fl_body, serviceFragment);
        }
        fragmentTrans.show(serviceFragment);
        fragmentTrans.commit();
    }

    private void ShowProfile() {
        ResetView();
        if (Build.VERSION.SDK_INT >= 21)
            img_profile.setImageDrawable(getResources().getDrawable(R.drawable.icon_head11, getApplicationContext().getTheme()));
        else
            img_profile.setImageDrawable(getResources().getDrawable(R.drawable.icon_head11));
        txt_profile.setTextColor(Color.parseColor("#66A3E0"));

        fragmentTrans = fragmentManager.beginTransaction();
        if(profileMenuFragment == null) {
            profileMenuFragment = new ProfileMenuFragment();
            fragmentTrans.add(R.id.fl_body, profileMenuFragment);
        }
        fragmentTrans.show(profileMenuFragment);
        fragmentTrans.commit();
    }

    private void InitView() {
        rly_home = (RelativeLayout) findViewById(R.id.rly_home);
        img_home = (ImageView) findViewById(R.id.img_home);
        txt_home = (TextView) findViewById(R.id.txt_home);

        rly_quote_return = (RelativeLayout) findViewById(R.id.rly_quote_return);
        img_quote_return = (ImageView) findViewById(R.id.img_quote_return);
        txt_quote_return = (TextView) findViewById(R.id.txt_quote_return);
        img_quote_return_new = (ImageView) findViewById(R.id.img_quote_return_new);

        rly_management_freight = (RelativeLayout) findViewById(R.id.rly_management_freight);
        img_management_freight = (ImageView) findViewById(R.id.img_management_freight);
        txt_management_freight = (TextView) findViewById(R.id.txt_management_freight);

        rly_order = (RelativeLayout) findViewById(R.id.rly_order);
        img_order = (ImageView) findViewById(R.id.img_order);
        txt_order = (TextView) findViewById(R.id.txt_order);
        img_order_new = (ImageView) findViewById(R.id.img_order_new);

        rly_service = (RelativeLayout) findViewById(R.id.rly_service);
        img_service = (ImageView) findViewById(R.id.img_service);
        txt_service = (TextView) findViewById(R.id.txt_service);

        rly_profile = (RelativeLayout) findViewById(R.id.rly_profile);
        img_profile = (ImageView) findViewById(R.id.img_profile);
        txt_profile = (TextView) findViewById(R.id.txt_profile);

        rly_desc_order = (RelativeLayout) findViewById(R.id.rly_desc_order);
        rly_desc_management = (RelativeLayout) findViewById(R.id.rly_desc_management);
        rly_desc_profile = (RelativeLayout) findViewById(R.id.rly_desc_profile);
        rly_desc_body_vendor = (RelativeLayout) findViewById(R.id.rly_desc_body_vendor);
        rly_desc_body_buyer = (RelativeLayout) findViewById(R.id.rly_desc_body_buyer);

        img_desc_order = (ImageView) findViewById(R.id.img_desc_order);
        img_desc_management = (ImageView) findViewById(R.id.img_desc_management);
        img_desc_management_add = (ImageView) findViewById(R.id.img_desc_management_add);
        img_desc_profile = (ImageView) findViewById(R.id.img_desc_profile);
        img_desc_favorite = (ImageView) findViewById(R.id.img_desc_favorite);
        img_desc_body_vendor_top = (ImageView) findViewById(R.id.img_desc_body_vendor_top);
        img_desc_body_vendor_bottom = (ImageView) findViewById(R.id.img_desc_body_vendor_bottom);
        img_desc_body_buyer_top = (ImageView) findViewById(R.id.img_desc_body_buyer_top);
        img_desc_body_buyer_bottom = (ImageView) findViewById(R.id.img_desc_body_buyer_bottom);

        if (userRole.equals("進出口公司")) { //buyer
            rly_quote_return.setVisibility(View.VISIBLE);
            rly_order.setVisibility(View.VISIBLE);
            rly_management_freight.setVisibility(View.GONE);
        }
        else if (userRole.equals("海空貨運代理")) { //vendor
            rly_quote_return.setVisibility(View.GONE);
            rly_order.setVisibility(View.VISIBLE);
            rly_management_freight.setVisibility(View.VISIBLE);
        }
        else {
            rly_quote_return.setVisibility(View.GONE);
            rly_management_freight.setVisibility(View.GONE);
            rly_order.setVisibility(View.GONE);
        }

        if (Locale.getDefault().toString().equals("zh_CN")) { //if user's OS language is 简体中文
            if (Build.VERSION.SDK_INT >= 21) {
                img_desc_order.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_01, getApplicationContext().getTheme()));
                img_desc_management.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_03, getApplicationContext().getTheme()));
                img_desc_management_add.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_04, getApplicationContext().getTheme()));
                img_desc_profile.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_05, getApplicationContext().getTheme()));
                img_desc_favorite.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_06, getApplicationContext().getTheme()));
                img_desc_body_vendor_top.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_08, getApplicationContext().getTheme()));
                img_desc_body_vendor_bottom.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_07, getApplicationContext().getTheme()));
                img_desc_body_buyer_top.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_08, getApplicationContext().getTheme()));
                img_desc_body_buyer_bottom.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_09, getApplicationContext().getTheme()));
            }
            else {
                img_desc_order.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_01));
                img_desc_management.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_03));
                img_desc_management_add.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_04));
                img_desc_profile.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_05));
                img_desc_favorite.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_06));
                img_desc_body_vendor_top.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_08));
                img_desc_body_vendor_bottom.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_07));
                img_desc_body_buyer_top.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_08));
                img_desc_body_buyer_bottom.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_cn_09));
            }
        }
        else { //else user's OS language, set to be 繁體
            if (Build.VERSION.SDK_INT >= 21) {
                img_desc_order.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_01, getApplicationContext().getTheme()));
                img_desc_management.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_03, getApplicationContext().getTheme()));
                img_desc_management_add.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_04, getApplicationContext().getTheme()));
                img_desc_profile.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_05, getApplicationContext().getTheme()));
                img_desc_favorite.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_06, getApplicationContext().getTheme()));
                img_desc_body_vendor_top.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_08, getApplicationContext().getTheme()));
                img_desc_body_vendor_bottom.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_07, getApplicationContext().getTheme()));
                img_desc_body_buyer_top.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_08, getApplicationContext().getTheme()));
                img_desc_body_buyer_bottom.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_09, getApplicationContext().getTheme()));
            }
            else {
                img_desc_order.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_01));
                img_desc_management.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_03));
                img_desc_management_add.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_04));
                img_desc_profile.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_05));
                img_desc_favorite.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_06));
                img_desc_body_vendor_top.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_08));
                img_desc_body_vendor_bottom.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_07));
                img_desc_body_buyer_top.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_08));
                img_desc_body_buyer_bottom.setImageDrawable(getResources().getDrawable(R.drawable.image_desc_tw_09));
            }
        }
    }
}
