/*
 * Shows a sponsor offer panel over a contact form and pre-fills that form from the user's server
 * profile. onCreate sets up a toolbar whose back arrow closes the screen, binds the views, wires
 * the click handlers, starts the profile fetch and reports a screen view to analytics. InitView
 * has to run before SetEvent and GetUserProfile, because both use the view fields it fills. The
 * fetch runs on its own thread and hands the parsed record to the UI thread, which writes it into
 * the form.
 */
package com.peltevan.client;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class ClearanceSponsorActivity extends AppCompatActivity {

    /**
     * Created in onCreate before any click handler can fire, so the send handler can rely on it
     * being set.
     */
    private ToastManagement tm;

    private RelativeLayout rly_sponsor;
    private ImageView img_close;
    private RelativeLayout rly_contact_now;

    private EditText edit_name;
    private EditText edit_phone;
    private EditText edit_mail;
    private EditText edit_company;
    private EditText edit_memo;
    private Button btn_send;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clearance_sponsor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The stock back arrow is tinted with SRC_ATOP, which keeps the arrow's shape and replaces
        // its color with the given dark gray.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tm = new ToastManagement(ClearanceSponsorActivity.this);

        // SetEvent attaches listeners to the fields InitView fills, so swapping these two calls
        // would fail with a NullPointerException.
        InitView();
        SetEvent();

        // Returns at once; the form boxes fill in later, when the background request finishes.
        GetUserProfile();

        //GA
        Application application = (Application) getApplication();
        // The screen name is sent with an app-view hit, so analytics counts one view on each
        // creation, including after a rotation.
        Tracker mTracker = application.getTracker(Application.TrackerName.APP_TRACKER);
        mTracker.setScreenName("通關狀態廣告頁面");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    // Prefills the contact form with the signed-in user's profile
    private void GetUserProfile(){
        // The request runs off the main thread because Android rejects network calls on the UI
        // thread.
        Thread thread = new Thread() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL web = new URL("https://api.shipping-portal.example/api/odata/User_Profile?$expand=Company_Info,aspnet_Users");
                    conn = (HttpURLConnection) web.openConnection();
                    conn.setRequestMethod("GET");
                    // The credentials come from the saved preferences, and a missing key becomes
                    // an empty string.
                    SharedPreferences pre = Application.getPreferences();
                    final String UserName = pre.getString("UserName",  "");
                    final String Password = pre.getString("Password",  "");
                    String UserValue = UserName+":"+Password;
                    // Builds the HTTP Basic header from the bytes of "user:password" in the
                    // platform charset, so for example "a:b" is sent as "Basic YTpi".
                    String Auth_value="Basic "+ new String(new Base64().encode(UserValue.getBytes()));
                    conn.setRequestProperty("Authorization",Auth_value);
                    // Any status other than 200 is ignored without a message, so the form keeps
                    // whatever the layout provides.
                    if(conn.getResponseCode() == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement element;
                        try {
                            element = parser.parse(reader);
                        } finally {
                            reader.close();
                        }
                        // Only the first entry of the OData "value" array is read. Company_Info is
                        // present (null without a company) because the URL asks for it with $expand.
                        final JsonObject jsonResult = element.getAsJsonObject().get("value").getAsJsonArray().get(0).getAsJsonObject();
                        // The parsed object is handed to the UI thread because EditText may only
                        // be changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null field, or a member with no company, leaves its box empty.
                                String Contact = jsonResult.get("Contact").isJsonNull() ? "" : jsonResult.get("Contact").getAsString();
                                String Mobile = jsonResult.get("Mobile").isJsonNull() ? "" : jsonResult.get("Mobile").getAsString();
                                String Email = jsonResult.get("Email").isJsonNull() ? "" : jsonResult.get("Email").getAsString();
                                String CorpName = jsonResult.get("Company_Info").isJsonNull() ? "" : jsonResult.get("Company_Info").getAsJsonObject().get("CorpName").getAsString();
                                edit_name.setText(Contact);
                                edit_phone.setText(Mobile);
                                edit_mail.setText(Email);
                                edit_company.setText(CorpName);
                            }
                        });
                    }
                } catch (IOException | IndexOutOfBoundsException e) {
                    // Network failures and an empty profile list are only logged; the form keeps
                    // whatever the layout provides.
                    e.printStackTrace();
                } finally {
                    // The connection is closed on every path, including after a non-200 status or
                    // a caught exception.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Only the toolbar's home arrow is handled, and it closes the activity the same way the close
     * image does.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Returning false tells the framework this item was not handled here.
        return false;
    }

    private void SetEvent() {
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hiding the sponsor panel leaves the contact form below it visible, while the activity
        // stays open.
        rly_contact_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rly_sponsor.setVisibility(View.GONE);
            }
        });

        // Shows the confirmation toast and then closes the activity. The text typed into the edit
        // fields is not read here.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.ShowToast("申請完成，將會有客服人員與您聯繫");
                finish();
            }
        });
    }

    /**
     * Every view is looked up once by its ID in activity_clearance_sponsor. An ID missing from
     * that layout leaves its field null, and the first use of that field then fails.
     */
    private void InitView() {
        rly_sponsor = (RelativeLayout) findViewById(R.id.rly_sponsor);
        img_close = (ImageView) findViewById(R.id.img_close);
        rly_contact_now = (RelativeLayout) findViewById(R.id.rly_contact_now);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        edit_mail = (EditText) findViewById(R.id.edit_mail);
        edit_company = (EditText) findViewById(R.id.edit_company);
        edit_memo = (EditText) findViewById(R.id.edit_memo);
        btn_send = (Button) findViewById(R.id.btn_send);
    }
}
