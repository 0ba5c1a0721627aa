/*
 * Drives a referral screen. In onCreate it builds a personal share link from the stored user
 * account and asks a background worker for the user's share summary; when the worker answers
 * through getResult, the invited, completed, points and percentage figures count up from zero on
 * worker threads. A share panel is opened by the share button and closed by tapping it or pressing
 * Back. It offers the link through Facebook, WeChat, Line, SMS, email, WhatsApp or the clipboard,
 * and several of these handlers first check that the target app is present. Click handlers are
 * attached in onResume, after InitView has bound the views in onCreate.
 */
package com.peltevan.client;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ShareActivityActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack {

    private LinearLayout lly_share_fb;
    private LinearLayout lly_share_wechat;
    private LinearLayout lly_share_line;
    private LinearLayout lly_share_message;
    private LinearLayout lly_share_email;
    private LinearLayout lly_share_copy;
    private LinearLayout lly_share_whatsapp;
    private RelativeLayout rly_share;
    private RelativeLayout rly_share_list;
    private Button btn_give_score;
    private TextView txt_invited;
    private TextView txt_completed;
    private TextView txt_earn_point;
    private TextView txt_rate;
    private Button btn_share_now;
    /**
     * Built once in onCreate and reused by every share handler and the copy action.
     */
    private String shareURL;
    /**
     * Loaded once in InitView and started on all three count views together.
     */
    private Animation anim_share_url_shift_up;
    private ToastManagement tm;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;

    private String UserAccount;
    private IWXAPI api;
    /**
     * Created in onCreate; ShowFacebookShare registers the login callback on it.
     */
    private CallbackManager callbackManager;
    private AccessToken accessToken;
    /**
     * Recreated on every onResume, so it is bound to the resumed activity.
     */
    private ShareDialog shareDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before anything else in onCreate, ahead of the
        // CallbackManager created here and the ShareDialog created in onResume.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_share_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP recolours only the opaque pixels of the arrow, so its shape is kept in the dark
        // grey.
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // InitView has to run before QueryShareRecord, which at once makes progress_wheel and
        // img_circle_bg visible.
        InitView();
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // Reads the account stored under "UserAccount", with an empty string when none is saved;
        // it becomes the p query value of the share link.
        UserAccount   = Application.getPreferences().getString("UserAccount", "");
        shareURL      = "https://www.shipmate.example/Share/?p=" + UserAccount;
        // tm is assigned before QueryShareRecord starts, so the failure toast in getResult always
        // has a ToastManagement to use.
        tm   = new ToastManagement(this);
        callbackManager = CallbackManager.Factory.create();
        QueryShareRecord();

        // Reports a view of this screen to the analytics tracker kept by the Application object.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.share_activity));
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    public void onResume() {
        super.onResume();
        // StatService.onResume here and StatService.onPause in onPause bracket the time this
        // screen is in front.
        StatService.onResume(this);
        shareDialog = new ShareDialog(this);
        // SetEvent runs on every resume; setOnClickListener replaces the previous listener, so
        // handlers do not pile up.
        SetEvent();

    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult;
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home; finishing returns to the
            // previous screen, and true marks the item handled, while other items return false for
            // default handling.
            case android.R.id.home:
                this.finish();
                bResult = true;
                break;
            default:
                bResult = false;
                break;
        }
        return bResult;
    }

    private void QueryShareRecord()
    {

        try {
            // Spinner and backdrop stay visible until getResult hides them.
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            // The worker receives the class name, filter and destination as a string map, and this
            // activity is passed to it as the AsyncCallBack that gets the rows.
            params.put("ClassName", "RedeemGifts/Func.GetCurrentShareStatus_Summary");
            params.put("Filter", "()");
            params.put("Destination", "");
            BackgroundWorker_Get task     = new BackgroundWorker_Get(this);
            task.execute(params);

        } catch (Exception ex) {
        }

    }

    @Override
    public void getResult(JsonArray result) {

        // Hidden before the branch, so the spinner stops on both success and failure.
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);
        // A null result means the query failed; only a toast is shown and the figures stay as they
        // were.
        if (result==null)
        {
            tm.ShowToast(getString(R.string.share_record_fail));
        }
        else
        {
            // Only the first row is read, and it must carry integer fields TotalInvited,
            // TotalComplete, Percentage and PointsReceived.
            int TotalInvited = result.get(0).getAsJsonObject().get("TotalInvited").getAsInt();
            int TotalComplete = result.get(0).getAsJsonObject().get("TotalComplete").getAsInt();
            int Percentage    = result.get(0).getAsJsonObject().get("Percentage").getAsInt();
            int PointsReceived = result.get(0).getAsJsonObject().get("PointsReceived").getAsInt();
            // The three counters slide in with the same animation while their numbers start
            // counting.
            txt_invited.startAnimation(anim_share_url_shift_up);
            txt_completed.startAnimation(anim_share_url_shift_up);
            txt_earn_point.startAnimation(anim_share_url_shift_up);
            RunNumber(txt_invited, TotalInvited);
            RunNumber(txt_completed, TotalComplete);
            RunNumber(txt_earn_point, PointsReceived);
            RunRate(Percentage);
        }

    }

    // Counts the shown number up from 0 to total_number in 150 steps
    private void RunNumber(final TextView txt_show, final int total_number)
    {

        // A one-element array lets the worker thread hand the current value to the UI runnables,
        // because anonymous classes can only capture final locals.
        final int[] run_number = {0};
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs 151 steps, i from 0 to 150, about 10 ms apart, so counting takes roughly
                // 1.5 s; i = 0 shows 0 and i = 150 gives rate 1.0 and shows the total.
                for (int i = 0; i <= 150; i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    float rate = i / 150f;
                    // Truncates toward zero: total 37 at i = 75 gives rate 0.5, 18.5, shown as 18.
                    run_number[0] = (int) (total_number * rate);
                    // The TextView may only be changed on the UI thread, so each step is posted
                    // there; the posted code reads run_number when it runs, which can already be a
                    // later step's value.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                txt_show.setText("" + run_number[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }
            }
        }).start();

    }

    // Counts the completion percentage up from 0 to total_number in 150 steps
    private void RunRate(final int total_number)
    {

        // Same shared-array scheme as RunNumber, writing into the one txt_rate view.
        final int[] run_number = {0};
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i <= 150; i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    float rate = i / 150f;
                    // Example: 64 percent at i = 50 gives rate 0.333…, 21.33, shown as "21%".
                    run_number[0] = (int) (total_number * rate);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                txt_rate.setText(run_number[0] + "%");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }
            }
        }).start();

    }

    private void ShowFacebookShare()
    {

        // Facebook presence is checked with the same package scan used for Line; without the app
        // only a toast appears.
        if (CheckLineInstalled("com.facebook.katana")) {

            // The login callback is registered again on every click; on a successful login it
            // keeps the access token and requests the user's id, name and link from the Graph API
            // in the background.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    accessToken = loginResult.getAccessToken();

                    GraphRequest request = GraphRequest.newMeRequest(
                            accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {

                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,link");
                    request.setParameters(parameters);
                    request.executeAsync();


                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                }
            });


            // canShow tells whether a link share can be presented here; when it is false the click
            // shows nothing.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(getString(R.string.share_title))
                        .setContentDescription(getString(R.string.share_title_desc))
                        .setContentUrl(Uri.parse(shareURL))
                        .build();
                shareDialog.show(linkContent);
            }

        } else {
            tm.ShowToast(getString(R.string.not_installed)+" Facebook");

        }

    }

    private void CopyURL(String url)
    {

        // This is the android.text ClipboardManager, whose setText stores the link as plain text;
        // a 35 ms vibration and a toast confirm the copy.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(url);
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(35);
        tm.ShowToast(getString(R.string.link_copied));

    }

    private boolean CheckLineInstalled(String packageName) {
        boolean res = false;
        PackageManager pm = getPackageManager();
        // Flags 0 lists every installed application, and package names are compared exactly.
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);

        // The loop has no early exit; it walks the whole list and the result is true if any entry
        // matched.
        for (ApplicationInfo app : appList) {
            if (app.packageName.equals(packageName)) {
                res = true;
            }
        }
        return res;
    }


    private boolean IsInstalled(String packageName,String activityName)
    {

        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        // The intent names one exact activity, so the query returns a non-empty list only when
        // that package contains that activity.
        return getPackageManager().queryIntentActivities(intent, 0).size() > 0;

    }

    private void SetEvent() {

        btn_give_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // The market scheme opens an installed store app; with none,
                    // ActivityNotFoundException is thrown and the same app id is opened as a store
                    // web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peltevan.client")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.peltevan.client")));
                }

            }
        });

        rly_share_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(ShareActivityActivity.this, ShareActivityListActivity.class));

            }
        });

        rly_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A parent still draws a child whose animation is running, so the 200 ms fade
                // plays even though the panel is set GONE straight after.
                Animation fadeOut = AnimationUtils.loadAnimation(ShareActivityActivity.this, android.R.anim.fade_out);
                fadeOut.setDuration(200);
                rly_share.startAnimation(fadeOut);
                rly_share.setVisibility(View.GONE);

            }
        });

        lly_share_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowFacebookShare();

            }
        });

        lly_share_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Requires WeChat's timeline share activity to exist, not just the package;
                // otherwise a toast is shown.
                if (IsInstalled("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"))
                {

                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareURL;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = getString(R.string.slogan);
                    msg.description = getString(R.string.share_title_desc);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Each request gets a fresh transaction string, "webpage" followed by the
                    // current milliseconds.
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    // WXSceneSession sends the link to a chat conversation rather than the
                    // timeline.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);

                }
                else
                {

                    tm.ShowToast(getString(R.string.not_installed));

                }

            }
        });

        lly_share_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (CheckLineInstalled("jp.naver.line.android")) {
                    Intent intentLine = new Intent(android.content.Intent.ACTION_SEND);
                    intentLine.setAction(Intent.ACTION_SEND);
                    // The explicit component opens Line's chat picker directly, with the
                    // description and the link on the next line as text.
                    intentLine.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
                    intentLine.setType("text/plain");
                    intentLine.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_title_desc) + "\n" + shareURL);
                    startActivity(intentLine);

                } else {

                    tm.ShowToast(getString(R.string.not_installed) + " Line");

                }

            }
        });

        lly_share_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_VIEW with the mms-sms type opens a messaging app with sms_body prefilled;
                // if none handles it, a toast is shown.
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.putExtra("sms_body", getString(R.string.share_title_desc) + "\n" + shareURL);
                it.setType("vnd.android-dir/mms-sms");
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException ex) {
                    tm.ShowToast(getString(R.string.no_share_app));
                }

            }
        });

        lly_share_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that accept email messages,
                // and createChooser always shows the picker.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_title_desc) + "\n" + shareURL);
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.send_to)));
                } catch (android.content.ActivityNotFoundException ex) {
                    tm.ShowToast(getString(R.string.no_share_app));
                }

            }
        });

        lly_share_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    PackageManager pm = getPackageManager();
                    Intent waIntent = new Intent(Intent.ACTION_SEND);
                    waIntent.setType("text/plain");
                    String text = getString(R.string.share_title_desc) + "\n" + shareURL;

                    // Throws NameNotFoundException when WhatsApp is not installed
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

                    // setPackage limits the send to WhatsApp; it is reached only after
                    // getPackageInfo confirmed the package.
                    waIntent.setPackage("com.whatsapp");

                    waIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(waIntent, "Share with"));

                } catch (PackageManager.NameNotFoundException e) {
                    tm.ShowToast(getString(R.string.not_installed) + " WhatsApp");
                }

            }
        });

        lly_share_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Copies the same link the other share targets send.
                CopyURL(shareURL);

            }
        });

        btn_share_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the share panel with a 300 ms fade; the panel tap handler and
                // onBackPressed hide it again.
                Animation fadeIn = AnimationUtils.loadAnimation(ShareActivityActivity.this, android.R.anim.fade_in);
                fadeIn.setDuration(300);
                rly_share.startAnimation(fadeIn);
                rly_share.setVisibility(View.VISIBLE);

            }
        });

    }

    /**
     * Compresses as PNG, which is lossless, so the quality value 100 has no effect; recycling
     * after compress is possible because the bytes are already in the stream, and closing a
     * ByteArrayOutputStream does nothing.
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private String buildTransaction(final String type) {
        // A null type yields the milliseconds alone; otherwise the type comes first, as "webpage"
        // plus the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    private void InitView() {
        // Must run after setContentView, since every lookup searches the inflated activity layout.
        anim_share_url_shift_up = AnimationUtils.loadAnimation(this, R.anim.anim_share_url_shift_up);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        txt_invited = (TextView) findViewById(R.id.txt_invited);
        txt_completed = (TextView) findViewById(R.id.txt_completed);
        txt_earn_point = (TextView) findViewById(R.id.txt_earn_point);
        txt_rate = (TextView) findViewById(R.id.txt_rate);
        rly_share_list = (RelativeLayout) findViewById(R.id.rly_share_list);
        btn_share_now = (Button) findViewById(R.id.btn_share_now);
        btn_give_score = (Button) findViewById(R.id.btn_give_score);
        rly_share = (RelativeLayout) findViewById(R.id.rly_share);
        lly_share_fb = (LinearLayout) findViewById(R.id.lly_share_fb);
        lly_share_wechat = (LinearLayout) findViewById(R.id.lly_share_wechat);
        lly_share_line = (LinearLayout) findViewById(R.id.lly_share_line);
        lly_share_message = (LinearLayout) findViewById(R.id.lly_share_message);
        lly_share_email = (LinearLayout) findViewById(R.id.lly_share_email);
        lly_share_copy = (LinearLayout) findViewById(R.id.lly_share_copy);
        lly_share_whatsapp = (LinearLayout) findViewById(R.id.lly_share_whatsapp);
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open share panel with the same 200 ms fade; only a Back press with
        // the panel hidden finishes the activity.
        if (rly_share.getVisibility() == View.VISIBLE) {

            Animation fadeOut = AnimationUtils.loadAnimation(ShareActivityActivity.this, android.R.anim.fade_out);
            fadeOut.setDuration(200);
            rly_share.startAnimation(fadeOut);
            rly_share.setVisibility(View.GONE);

        } else {

            finish();

        }

    }

}
