/*
 * Builds a contact form: the user fills in name, phone, email and message, picks a topic from an
 * action sheet, and sends it from a toolbar button. onCreate wires the send listener and tinted up
 * arrow, then InitView binds the views and SetEvent makes the topic row open the sheet. The send
 * listener validates the fields and calls PostData, which builds a JSON body and posts it on a
 * background thread. Results come back to the UI thread through runOnUiThread, which shows a toast
 * and hides the progress overlay.
 */
package com.peltevan.client;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Filled only by the action sheet in ShowTheme, so empty text here means no topic has been
     * picked yet.
     */
    private TextView txt_theme;
    private EditText edit_name, edit_mobile, edit_mail, edit_content;
    private RelativeLayout rly_theme;
    /**
     * Created in onCreate before any listener can fire, and used from both click handlers and the
     * background thread's UI callbacks.
     */
    private ToastManagement tm;
    /**
     * This wheel and img_circle_bg are shown and hidden as a pair to form the busy overlay during
     * a send.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Button toolbar_send = (Button) toolbar.findViewById(R.id.toolbar_send);
        toolbar_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and the first failure wins: empty text fields, then
                // a missing topic, then email format. These checks use plain equals(""), so a
                // field of only spaces counts as filled here.
                if (edit_name.getText().toString().equals("")
                    || edit_mobile.getText().toString().equals("")
                    || edit_mail.getText().toString().equals("")
                    || edit_content.getText().toString().equals("")){

                    tm.ShowToast(getString(R.string.contact_us_fill_in_all_fields));
                    return;
                } else if(txt_theme.getText().toString().equals("")){

                    tm.ShowToast(getString(R.string.select_topic));
                    return;
                } else if(!Patterns.EMAIL_ADDRESS.matcher(edit_mail.getText().toString().trim()).matches()){

                    tm.ShowToast(getString(R.string.search_detail_mail_format_error));
                    return;
                } else {

                    PostData();
                }
            }
        });

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);

        // SRC_ATOP tints only the arrow's opaque pixels with the parsed colour, keeping its shape
        // before it becomes the home indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tm = new ToastManagement(this);

        // InitView must come before SetEvent, because SetEvent attaches listeners to rly_theme and
        // txt_theme, which stay null until InitView finds them.
        InitView();
        SetEvent();

        // Get tracker.
        Application application = (Application) getApplication();
        // Sends one screen-view hit per onCreate, so a recreated activity such as after rotation
        // reports again.
        Tracker t = application.getTracker(Application.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(getString(R.string.menu_contact_us));
        // Send a screen view.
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
        // Only the Up/Home item is handled, by closing this screen; every other item returns false
        // without calling super.
        switch (item.getItemId()) {
            // Respond to the Up navigation, Home icon.
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    /**
     * Shows the overlay, snapshots all fields into a JSON string on the UI thread, then posts it
     * off the main thread; the overlay is hidden in the finally block whatever the outcome.
     */
    private void PostData(){

        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        final StringBuilder builder =new StringBuilder();
        builder.append("{");
        // Keys are written by hand and each value goes through JSONObject.quote, which adds the
        // surrounding quotes and escapes the content, e.g. He said "hi" becomes "He said \"hi\"".
        builder.append("\"Email\":" + JSONObject.quote(edit_mail.getText().toString()) + ",");
        builder.append("\"Name\":" + JSONObject.quote(edit_name.getText().toString()) + ",");
        builder.append("\"Phone\":" + JSONObject.quote(edit_mobile.getText().toString()) + ",");
        builder.append("\"Topic\":" + JSONObject.quote(txt_theme.getText().toString()) + ",");
        builder.append("\"Message\":" + JSONObject.quote(edit_content.getText().toString()));
        builder.append("}");

        // The network call runs on this plain thread so the UI thread is not blocked; every view
        // or toast change is passed back through runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String result = new ServerUtilities(FeedbackActivity.this, "string")
                            .Post("https://api-host.example/api/odata/Service/Func.ContactUs", builder.toString()).toString();

                    // Only the exact replies "ERROR" and "OK" produce a toast; any other reply
                    // just ends with the overlay hidden.
                    if (result.equals("ERROR")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.contact_us_comments_send_fail));
                            }
                        });
                    } else if (result.equals("OK")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.contact_us_comments_send_success));

                                // Clearing txt_theme as well means the next send fails the topic
                                // check until a new topic is chosen.
                                edit_name.setText("");
                                edit_mobile.setText("");
                                edit_mail.setText("");
                                txt_theme.setText("");
                                edit_content.setText("");
                            }
                        });
                    }
                } catch (IOException e) {
                    // A network failure shows the same toast as an "ERROR" reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.contact_us_comments_send_fail));
                        }
                    });
                    e.printStackTrace();
                    return;
                } finally {
                    // The finally block runs even after the return in the catch, so the overlay is
                    // hidden on success, on error and on exception.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * The style is set before the sheet is built. Cancel and outside taps leave the current topic
     * unchanged.
     */
    private void ShowTheme(){

        setTheme(R.style.ActionSheetStyleiOS7);

        // Button order matches this array, so the index passed to onOtherButtonClick picks the
        // label shown, e.g. index 0 gives the first entry.
        final String[] strPinnerThemes = new String[] {
                getString(R.string.contact_us_member_problems),
                getString(R.string.contact_us_platform_problems),
                getString(R.string.contact_us_opportunities),
                getString(R.string.contact_us_exclusive_services),
                getString(R.string.contact_us_partner_program),
                getString(R.string.contact_us_solutions),
                getString(R.string.contact_us_other_comments)
        };

        ActionSheet.createBuilder(this, getSupportFragmentManager())
            .setCancelButtonTitle("Cancel")
            .setOtherButtonTitles(strPinnerThemes)
            .setCancelableOnTouchOutside(true)
            .setListener(new ActionSheet.ActionSheetListener() {
                // Left empty, so dismissing or cancelling keeps whatever topic was already in
                // txt_theme.
                @Override public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    txt_theme.setText(strPinnerThemes[index]);
                }
            }).show();
    }

    private void SetEvent(){

        // Both the surrounding row and the topic text open the sheet, so a tap on either area
        // works.
        rly_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowTheme();
            }
        });

        txt_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowTheme();
            }
        });
    }

    /**
     * Binds the form fields and the overlay views from the layout set in onCreate; it must run
     * after setContentView.
     */
    private void InitView(){
        edit_name = (EditText)findViewById(R.id.edit_name);
        edit_mobile = (EditText)findViewById(R.id.edit_mobile);
        edit_mail = (EditText)findViewById(R.id.edit_mail);
        txt_theme = (TextView)findViewById(R.id.txt_theme);
        edit_content = (EditText)findViewById(R.id.edit_content);

        rly_theme = (RelativeLayout)findViewById(R.id.rly_theme);

        progress_wheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView)findViewById(R.id.img_circle_bg);
    }
}
