/*
 * Logs a user in: it validates the two fields on the UI thread, then posts them as JSON on a
 * background thread and reacts to the reply. A success saves the returned profile in the app
 * preferences, registers the device for push on that same thread, and restarts the task at the
 * main screen; failures show a toast. The progress wheel is shown before the thread starts and
 * hidden again on the UI thread whatever the outcome.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The login screen: account and password, then the main screen; links to sign-up and to the
 * forgotten password.
 */
public class SignUpOrLogInActivity extends AppCompatActivity {

    private EditText et_account, et_password;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private ToastManagement tm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_or_log_in);
        tm = new ToastManagement(this);
        et_account = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);

        ((Button) findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed before sending, but the password is trimmed only for the
                // blank check and then sent as typed, so " pw " goes out with its spaces.
                String account = et_account.getText().toString().trim();
                String password = et_password.getText().toString();
                if (account.length() == 0)
                    tm.ShowToast(getString(R.string.alert_input_account));
                else if (password.trim().length() == 0)
                    tm.ShowToast(getString(R.string.alert_input_password));
                else
                    LogIn(account, password);
            }
        });
        ((TextView) findViewById(R.id.txt_sign_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignUpOrLogInActivity.this, MobileAuthActivity.class));
            }
        });
        ((TextView) findViewById(R.id.txt_forgot_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignUpOrLogInActivity.this, ForgotPasswordActivity.class));
            }
        });

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.login_title_shell));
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

    /**
     * Posts account and password to aspnet_Users/Func.Login; on 200 stores the user it returns and
     * the password as typed, registers the push device and opens the main screen anew.
     */
    private void LogIn(final String account, final String password) {
        // put throws only for a null key or a non-finite number, so this catch does not fire for
        // these two strings.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", account);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        // The network call must stay off the UI thread, so every view change inside run is posted
        // back with runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final String result = new ServerUtilities(SignUpOrLogInActivity.this, "login")
                            .Post("https://www.shipping-portal.example/api/odata/aspnet_Users/Func.Login", strPostJson).toString();
                    // The result is judged as text: "401" means a wrong password, "404" an unknown
                    // account, text starting with "{" the user object, and anything else a generic
                    // error.
                    if (result.equals("401") || result.equals("404")) {
                        runOnUiThread(new Runnable() { public void run() {
                            tm.ShowToast(getString(result.equals("401") ? R.string.password_error : R.string.no_such_account));
                        } });
                    } else if (result.startsWith("{")) {
                        JSONObject user = new JSONObject(result);
                        // Each getString throws JSONException if its key is missing; that happens
                        // before commit, so a partial profile is never saved and the catch shows
                        // the query-failure toast.
                        SharedPreferences.Editor PE = Application.getPreferences().edit();
                        PE.putString("UserId", user.getString("UserId"));
                        PE.putString("UserName", user.getString("UserName"));
                        PE.putString("UserAccount", user.getString("UserAccount"));
                        // The password stored is the one typed, not anything from the reply.
                        PE.putString("Password", password);
                        PE.putString("UserRole", user.getString("UserRole"));
                        PE.putString("UserEmail", user.getString("UserEmail"));
                        PE.commit();
                        try {
                            // Runs on this background thread and holds back navigation until it
                            // returns; an IOException is only logged, so login still completes if
                            // registration fails.
                            RegisterDevice();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() { public void run() {
                            Intent intent = new Intent(SignUpOrLogInActivity.this, BodyActivity.class);
                            // Clearing the task means back from the main screen does not return
                            // here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } });
                    } else {
                        runOnUiThread(new Runnable() { public void run() {
                            tm.ShowToast(getString(R.string.something_error));
                        } });
                    }
                } catch (IOException | JSONException e) {
                    runOnUiThread(new Runnable() { public void run() {
                        tm.ShowToast(getString(R.string.check_query_fail));
                    } });
                    e.printStackTrace();
                } finally {
                    // Queued after any toast or navigation runnable, so the wheel is hidden in
                    // every outcome, exceptions included.
                    runOnUiThread(new Runnable() { public void run() {
                        progress_wheel.setVisibility(View.GONE);
                        img_circle_bg.setVisibility(View.GONE);
                    } });
                }
            }
        };
        thread.start();
    }

    /** Binds this device's push id to the account, the mirror of the logout call. */
    private void RegisterDevice() throws IOException {
        // Stays 0 if the package lookup fails; it is sent as a string.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DeviceId", PublicTools.GetDeviceId());
            jsonObject.put("DoRegister", true);
            jsonObject.put("Platform", "android");
            jsonObject.put("ClientVersion", String.valueOf(versionCode));
            jsonObject.put("PushChannel", "AliPush");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is discarded; an IOException goes up to LogIn, which catches it around this
        // call.
        new ServerUtilities(this, "string")
                .Post("https://www.cargo-portal.example/api/odata/Installation/Func.RegisterDevice", jsonObject.toString());
    }
}
