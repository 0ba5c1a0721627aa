/*
 * Shows the activity web page in a WebView with JavaScript enabled. The page address is
 * BodyActivity.EventSite plus query parameters carrying the Base64 of the stored
 * "UserName:Password" and a language code. The screen title follows each loaded page's title. Back
 * key and Up arrow both step back through the WebView history first, and close the screen only
 * when there is nothing left to go back to.
 */
package com.peltevan.client;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.peltevan.client.system.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class WebActivityActivity extends AppCompatActivity {

    private WebView wv_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        wv_activity = (WebView) findViewById(R.id.wv_activity);
        wv_activity.getSettings().setJavaScriptEnabled(true);
        // Gives the WebView focus, so key and text input reach the page.
        wv_activity.requestFocus();
        wv_activity.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Falls back to the default result, which is false, so each link loads inside this
                // WebView instead of being handed to another app.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load the activity title becomes the page's own title.
                setTitle(view.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Only the numeric error code is shown; the description and failing URL are not.
                Toast.makeText(WebActivityActivity.this, "errorCode:" + errorCode, Toast.LENGTH_SHORT).show();
            }

        });

        SharedPreferences pref = Application.getPreferences();
        String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
        // Unlike an Authorization header, this value has no "Basic " prefix. It is passed as the
        // raw Base64 text.
        String basicAuth = new String(new Base64().encode(userCredentials.getBytes()));

        String lang = "";

        // Only an exact "zh_TW" default locale gets "zh-TW"; every other locale, including
        // non-Chinese ones, gets "zh-CN".
        if (Locale.getDefault().toString().equals("zh_TW")) {
            lang = "zh-TW";
        } else {
            lang = "zh-CN";
        }

        // Uri.encode escapes the '+', '/' and '=' characters that Base64 can contain, so the Auth
        // value survives as a single query parameter.
        String EventSiteFull = BodyActivity.EventSite + "?Auth=" + Uri.encode(basicAuth) + "&lang=" + lang;

        wv_activity.loadUrl(EventSiteFull);

        //<editor-fold desc="Analytic">

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.newest_activity));
        t.send(new HitBuilders.AppViewBuilder().build());

        //</editor-fold>

    }

    /**
     * Steps back one page in the WebView history while there is one, and closes the screen only
     * from the first page.
     */
    private void WebViewBackController() {
        if (wv_activity.canGoBack()) {
            wv_activity.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of Back is consumed. Other keys and actions go to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    WebViewBackController();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                WebViewBackController();
                return true;
        }

        // Menu items other than Up are left unhandled by returning false.
        return false;
    }
}
