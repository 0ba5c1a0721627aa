/*
 * Shows a bundled HTML terms page in a WebView, picking the asset by the device locale, and hands
 * back the registration map it was started with when the user leaves. onCreate reads the "actName"
 * and "mapRegister" extras, loads the page and reports a screen view to Google Analytics. onResume
 * and onPause forward to Baidu StatService. The back key and the home menu item both return
 * RESULT_OK with the map, while the close image only finishes.
 */
package com.peltevan.client;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;

public class TermsActivity extends AppCompatActivity{
    private WebView webView;
    private String resourceName;
    /**
     * Not read or changed here; kept only so onBackPressed and the home menu action can put it
     * back into the result intent.
     */
    private HashMap<String, String> mapRegister;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // finish() runs without setResult, so the caller gets the default RESULT_CANCELED and no
        // mapRegister.
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TermsActivity.this.finish();
            }
        });
        
        Bundle extras = this.getIntent().getExtras();
        // Example: for a name like "terms_x.htm" under zh_TW, substring(0, indexOf("_") + 1) gives
        // "terms_" and the asset loaded is "terms_zh-TW.htm". With no underscore, indexOf is -1,
        // the prefix is empty and the asset is just "zh-TW.htm".
        resourceName = extras.getString("actName");
        mapRegister = (HashMap<String, String>) extras.getSerializable("mapRegister");
        
        webView = (WebView)findViewById(R.id.wv_terms);
        // Localized terms pages share the resource name's prefix up to the first underscore
        if(Locale.getDefault().toString().equals("zh_TW"))
            webView.loadUrl("file:///android_asset/" + resourceName.substring(0, resourceName.indexOf("_") + 1) + "zh-TW.htm");
        else if(Locale.getDefault().toString().equals("zh_CN"))
            webView.loadUrl("file:///android_asset/" + resourceName.substring(0, resourceName.indexOf("_") + 1) + "zh-CN.htm");
        else if(Locale.getDefault().toString().equals("en_US"))
            webView.loadUrl("file:///android_asset/" + resourceName.substring(0, resourceName.indexOf("_") + 1) + "en.htm");
        else
            webView.loadUrl("file:///android_asset/" + resourceName);
        // Colour 0 is fully transparent, so the layout behind the WebView shows through the page.
        webView.setBackgroundColor(0);
        
        Tracker t = ((Application)getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.membership_terms));
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override
    public void onResume(){
        super.onResume();
        
        StatService.onResume(this);
    }
    
    @Override
    public void onPause(){
        super.onPause();
        
        StatService.onPause(this);
    }
    
    @Override
    public void onBackPressed(){
        
        Bundle bundle = new Bundle();
        bundle.putSerializable("mapRegister", mapRegister);
        // Reuses the launching intent as the result, so the caller gets back the extras it sent
        // with mapRegister put in again.
        setResult(Activity.RESULT_OK, getIntent().putExtras(bundle));
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.lang, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()){
            // Up/home navigation returns the same result as onBackPressed.
            case android.R.id.home:
                
                Bundle bundle = new Bundle();
                bundle.putSerializable("mapRegister", mapRegister);
                setResult(Activity.RESULT_OK, getIntent().putExtras(bundle));
                finish();
                return true;
            default:
                
                return super.onOptionsItemSelected(item);
        }
    }
}
