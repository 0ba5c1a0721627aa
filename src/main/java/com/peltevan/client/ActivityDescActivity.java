/*
 * Shows an event page in a WebView in one of two modes, chosen by the ShowType extra. In mode "1"
 * it loads the public event URL and, after five seconds, slides in a button. That button either
 * sends a signed-out user to the sign-up/login screen or loads the authenticated event site. In
 * mode "2" it loads the authenticated site at once and hides the button. SetAuth builds that
 * site's URL into EventSiteFull and runs before each load of it. The back key walks the WebView
 * history before closing the screen.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.peltevan.client.numberprogressbar.NumberProgressBar;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class ActivityDescActivity extends AppCompatActivity {
    private WebView wv_activity_info;
    private Button btn_go;
    private ToastManagement tm;
    private SharedPreferences pref;
    private String UserId;
    private String ShowType;
    /**
     * Set when the button loads the authenticated site, so that onPageFinished wipes the history
     * and back cannot return to the intro page. It is reset after one use.
     */
    private boolean clearHistory = false;
    private String EventSiteFull;
    private NumberProgressBar number_progress_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_desc);

        tm = new ToastManagement(this);

        pref = Application.getPreferences();
        UserId = pref.getString("UserId", "");
        // Requires the launching intent to carry extras with a ShowType string. A value other than
        // "1" or "2" leaves the button as laid out and loads no page.
        ShowType = getIntent().getExtras().getString("ShowType");

        InitView();
        SetEvent();

        if (ShowType.equals("1")) {
            // The button appears after 5000 ms. The no-argument Handler binds to the looper of the
            // thread running onCreate, so run() can touch the view.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Animation anim_share_url_shift_up = AnimationUtils.loadAnimation(ActivityDescActivity.this, R.anim.anim_share_url_shift_up);
                    btn_go.setVisibility(View.VISIBLE);
                    btn_go.startAnimation(anim_share_url_shift_up);
                }
            }, 5000);
        } else if (ShowType.equals("2")) {
            btn_go.setVisibility(View.GONE);
        }

        //region Google Analytics
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.activity_desc));
        t.send(new HitBuilders.AppViewBuilder().build());
        //endregion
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
        // clearCache(true) also drops disk-cached files, so later loads fetch those resources
        // again.
        wv_activity_info.clearCache(true);
    }

    private void InitView() {
        wv_activity_info = (WebView) findViewById(R.id.wv_activity_info);
        btn_go = (Button) findViewById(R.id.btn_go);
        number_progress_bar = (NumberProgressBar) findViewById(R.id.number_progress_bar);
    }

    private void SetEvent() {
        {
            wv_activity_info.getSettings().setJavaScriptEnabled(true);
            wv_activity_info.requestFocus();
            wv_activity_info.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clearing only once the new page has finished keeps that page while dropping
                    // all the entries before it.
                    if (clearHistory) {
                        clearHistory = false;
                        wv_activity_info.clearHistory();
                    }

                    super.onPageFinished(view, url);
                }
            });
        }

        {
            wv_activity_info.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // At 100 the bar hides; any lower value shows it again, for example during a
                    // later navigation.
                    if (progress == 100) {
                        number_progress_bar.setVisibility(View.GONE);
                    } else {
                        number_progress_bar.setVisibility(View.VISIBLE);
                    }
                    number_progress_bar.setProgress(progress);
                }
            });
        }

        if (ShowType.equals("1")) {
            // Only the exact locale string zh_CN gets zh-CN here; every other locale, en_US
            // included, gets zh-TW.
            if (Locale.getDefault().toString().equals("zh_CN")) {
                wv_activity_info.loadUrl(BodyActivity.EventURL + "?lang=zh-CN");
            } else {
                wv_activity_info.loadUrl(BodyActivity.EventURL + "?lang=zh-TW");
            }
        } else if (ShowType.equals("2")) {
            SetAuth();
            wv_activity_info.loadUrl(EventSiteFull);
        }

        btn_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_go.clearAnimation();
                btn_go.setVisibility(View.GONE);

                // An empty UserId, the default when none is stored, means the user is signed out.
                if (UserId.equals("")) {
                    startActivity(new Intent(ActivityDescActivity.this, SignUpOrLogInActivity.class));
                } else {
                    SetAuth();
                    wv_activity_info.loadUrl(EventSiteFull);
                    // Setting the flag after loadUrl still works, because the page finishes later
                    // on the main thread, where onPageFinished reads it.
                    clearHistory = true;
                }
            }
        });
    }

    //WebView 返回判斷
    private void WebViewBackController() {
        if (wv_activity_info.canGoBack()) {
            wv_activity_info.goBack();
        } else {
            finish();
        }
    }

    //攔截返回鍵
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of BACK is consumed, so the system never handles it and cannot close
        // the activity on its own.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    WebViewBackController();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds EventSiteFull from the stored user name and password. "name:password" is
     * Base64-encoded and then URL-encoded as the Auth value; for example, "ab:cd" becomes YWI6Y2Q=
     * and then YWI6Y2Q%3D. Unlike mode "1", the language is zh-TW only for the exact locale zh_TW
     * and zh-CN for all others.
     */
    private void SetAuth() {
        SharedPreferences pref = Application.getPreferences();
        String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
        String basicAuth = new String(new Base64().encode(userCredentials.getBytes()));
        String lang;
        if (Locale.getDefault().toString().equals("zh_TW")) {
            lang = "zh-TW";
        } else {
            lang = "zh-CN";
        }
        EventSiteFull = BodyActivity.EventSite + "?Auth=" + Uri.encode(basicAuth) + "&lang=" + lang;
    }
}
