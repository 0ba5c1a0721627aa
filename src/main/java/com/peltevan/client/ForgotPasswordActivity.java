/*
 * Asks the server to reset a password for a typed email address. onCreate sets up the toolbar,
 * then InitView binds the views and opens the keyboard on the email field, and SetEvent wires the
 * send button. The send button validates the field, hides the keyboard and calls ForgetPassword,
 * which posts a JSON body on a background thread. The reply is handled back on the UI thread: a
 * reply starting with "OK" has its text after the first comma stored as "Password" in the shared
 * preferences.
 */
package com.peltevan.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * The only input on the screen; isEmpty checks it and ForgetPassword sends its untrimmed text.
     */
    private EditText emailView;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private ToastManagement tm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_forgot_password);
        
        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tm = new ToastManagement(this);

        InitView();
        SetEvent();

        // Get tracker.
        Application application = (Application) getApplication();
        Tracker t = application.getTracker(Application.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("忘記密碼");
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
        // Closes the soft keyboard when the screen loses the foreground, so it does not stay open
        // over the next screen.
        HideKeyboard();
    }

    /**
     * The window token comes from the currently focused view; if nothing has focus there is no
     * token and nothing is done.
     */
    private void HideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the JSON body and shows the overlay on the UI thread, then posts on a new thread and
     * sends the outcome back through runOnUiThread.
     */
    private void ForgetPassword(){

        JSONObject jsonObject = new JSONObject();
        // A JSONException is only logged; the post still goes ahead with whatever keys were added
        // before the failure.
        try {
            jsonObject.put("email", emailView.getText().toString());
            jsonObject.put("media", "Android-Client");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        final String strPostJson = jsonObject.toString();

        // The network request runs here so the UI thread is not blocked; result is final so the UI
        // runnables can read it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final String result = new ServerUtilities(ForgotPasswordActivity.this, "favorite")
                            .Post("https://api-host.example/api/odata/aspnet_Users/Func.ForgetPassword",
                                    strPostJson).toString();

                    // An exact "ERROR" reply gets a fixed failure toast; every other reply is
                    // handled in the runnable below.
                    if (result.equals("ERROR")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.modify_failed));
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result.startsWith("OK")) {

                                    // Takes the text after the first comma, e.g. "OK,abc123" gives
                                    // "abc123". With no comma, indexOf returns -1, so the whole
                                    // reply such as "OK" is stored.
                                    String newPwd = result.substring(result.indexOf(",") + 1, result.length());

                                    // commit writes synchronously on the UI thread before the
                                    // success toast appears.
                                    SharedPreferences.Editor PE = Application.getPreferences().edit();
                                    PE.putString("Password", newPwd);
                                    PE.commit();

                                    tm.ShowToast(getString(R.string.password_forgot_done));
                                } else {
                                    // Any reply that does not start with "OK" is shown to the user
                                    // exactly as the server sent it.
                                    tm.ShowToast(result);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // Network failure shows a different message from the "ERROR" reply case.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.quote_upload_fail));
                        }
                    });
                    e.printStackTrace();
                    return;
                } finally {
                    // Runs after the catch's return as well, so the overlay is hidden on every
                    // path.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the Up navigation, Home icon.
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    /**
     * Trims before measuring, so a field of only spaces counts as empty.
     */
    private boolean isEmpty(EditText etText)
    {
        return etText.getText().toString().trim().length() <= 0;
    }

    private void SetEvent(){
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEmpty(emailView))
                {
                    // The error text is built from three string resources: a lead-in, the email
                    // field label and an ending.
                    String msg = getResources().getString(R.string.error_intro) +
                            getResources().getString(R.string.profile_email) +
                            getResources().getString(R.string.error_end);
                    tm.ShowToast(msg);
                }
                else
                {
                    // The keyboard is hidden before the overlay appears, so it does not cover the
                    // progress wheel.
                    HideKeyboard();
                    ForgetPassword();
                }
            }
        });
    }

    private void InitView(){
        emailView = (EditText)this.findViewById(R.id.et_forgot_email);

        progress_wheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView)findViewById(R.id.img_circle_bg);

        // Show keyboard
        emailView.requestFocus();
        // requestFocus runs first, then the keyboard request is delayed by 100 ms so it runs after
        // the view is attached and focused; a request made straight away in onCreate can be
        // ignored.
        emailView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(emailView, 0);
            }
        }, 100);
    }
}
