/*
 * Lets the user view and edit their profile contact data: a read-only account name plus name,
 * mobile, phone and email. onCreate binds the views and fetches the profile through
 * BackgroundWorker_Get; getResult fills the fields and records four baselines. PostUpdateData
 * sends all four values on a worker thread. When the server answers "OK", the baselines are moved
 * to the sent values and the email is stored in preferences. LeaveCurrentPage compares each field
 * with its baseline and asks before discarding unsaved edits when the user presses back or the up
 * arrow.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDataActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack {

    private EditText edit_name, edit_mobile, edit_phone, edit_mail;
    private TextView txt_account;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private String UserId = "";
    private ToastManagement tm;
    /**
     * Baselines for change detection, filled only by a fully parsed fetch or a successful save.
     * While they are empty, any text in a field counts as a change.
     */
    private String strName = "";
    private String strMobile = "";
    private String strPhone = "";
    private String strMail = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_data);
        tm = new ToastManagement(this);
        UserId = Application.getPreferences().getString("UserId", "");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Button toolbar_save = (Button) toolbar.findViewById(R.id.toolbar_save);
        toolbar_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields are required, phone included. A profile loaded with a null
                // phone, which shows as empty, must be given a phone number before it can be
                // saved.
                if (edit_name.getText().toString().equals("") ||
                        edit_mobile.getText().toString().equals("") ||
                        edit_phone.getText().toString().equals("") ||
                        edit_mail.getText().toString().equals("")) {
                    tm.ShowToast(getString(R.string.fill_field));
                } else {
                    PostUpdateData();
                }
            }
        });
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        InitView();
        // Called after InitView because it shows progress views that are bound there.
        QueryProfileData();
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("個人資料");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                LeaveCurrentPage();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Issues the same User_Profile query with Company_Info and aspnet_Users expanded that the
     * company screen uses; the reply is delivered to getResult.
     */
    private void QueryProfileData() {
        try {
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            params.put("ClassName", "User_Profile");
            params.put("Filter", "?$expand=Company_Info,aspnet_Users");
            params.put("Destination", "");
            new BackgroundWorker_Get(this).execute(params);
        } catch (Exception ex) {

        }
    }

    @Override
    public void getResult(JsonArray array) {
        // The spinner is cleared even when the fetch delivers null.
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);
        if (array != null) {
            for (JsonElement obj : array) {
                try {
                    // The account name comes from the expanded aspnet_Users entity and is only
                    // displayed, not compared or posted.
                    txt_account.setText(obj.getAsJsonObject().get("aspnet_Users").getAsJsonObject().get("UserName").getAsString());
                    edit_name.setText(obj.getAsJsonObject().get("Contact").getAsString());
                    edit_mobile.setText(obj.getAsJsonObject().get("Mobile").getAsString());
                    // Only Phone gets an explicit JSON-null check. A JSON null in any other field
                    // makes getAsString throw, and a missing key makes get return null and fail on
                    // the next call.
                    if (obj.getAsJsonObject().get("Phone").isJsonNull()) {
                        edit_phone.setText("");
                    } else {
                        edit_phone.setText(obj.getAsJsonObject().get("Phone").getAsString());
                    }
                    // On a throw, the fields set so far keep their new text but the baselines
                    // below are skipped. For example, with Email null, name, mobile and phone are
                    // shown while all baselines stay "", so leaving prompts.
                    edit_mail.setText(obj.getAsJsonObject().get("Email").getAsString());
                    // Baselines are read back from the fields so they match the displayed text
                    // exactly.
                    strName = edit_name.getText().toString();
                    strMobile = edit_mobile.getText().toString();
                    strPhone = edit_phone.getText().toString();
                    strMail = edit_mail.getText().toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void PostUpdateData() {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        // Values are captured at click time; later edits are neither sent nor counted as saved.
        final String postName = edit_name.getText().toString();
        final String postMobile = edit_mobile.getText().toString();
        final String postPhone = edit_phone.getText().toString();
        final String postMail = edit_mail.getText().toString();
        JSONObject object = new JSONObject();
        try {
            object.put("Contact", postName);
            object.put("Mobile", postMobile);
            object.put("Phone", postPhone);
            object.put("Email", postMail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = object.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // In "string" mode the result is compared by its text, and only an exact "OK"
                    // counts as success; any other reply shows the failure toast.
                    ServerUtilities util = new ServerUtilities(ProfileDataActivity.this,"string");
                    Object elem = util.Post("https://www.freight-service.example/api/odata/User_Profile/Func.Update", strPostJson);
                    if (elem.toString().equals("OK")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The baselines are set to the values that were posted, so
                                // edits typed while the request was running stay unsaved.
                                strName = postName;
                                strMobile = postMobile;
                                strPhone = postPhone;
                                strMail = postMail;
                                // The posted email is written to shared preferences under
                                // UserEmail. commit writes synchronously, here on the UI thread.
                                Application.getPreferences().edit().putString("UserEmail", strMail).commit();
                                tm.ShowToast(getString(R.string.preference_update_success));
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.preference_update_failed));
                            }
                        });
                    }
                } catch (IOException e) {
                    // An IOException shows the same failure toast as a non-OK reply and leaves the
                    // baselines untouched.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.preference_update_failed));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // Hides the spinner on every outcome; it is posted after any result runnable,
                    // so it runs after that one.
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

    private void LeaveCurrentPage() {
        View v = this.getCurrentFocus();
        if ( v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // A difference in any one of the four fields is enough to show the confirmation dialog.
        boolean isChanged = false;
        if (!strName.equals(edit_name.getText().toString())) {
            isChanged = true;
        }
        if (!strMobile.equals(edit_mobile.getText().toString())) {
            isChanged = true;
        }
        if (!strPhone.equals(edit_phone.getText().toString())) {
            isChanged = true;
        }
        if (!strMail.equals(edit_mail.getText().toString())) {
            isChanged = true;
        }

        if (isChanged) {
            // Same title-less, transparent-background confirmation as the company screen:
            // confirming closes the screen and drops the edits, cancelling keeps the user here.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.dialog_double_check);

            TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
            TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
            Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

            txt_title.setText(getString(R.string.find_data_change));
            txt_subtitle.setText(getString(R.string.find_data_change_desc));
            btn_ok.setText(getString(R.string.leave));

            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the unsaved-change check rather than finishing directly.
        LeaveCurrentPage();
    }

    /**
     * Must run before QueryProfileData and before any save, since those methods use these fields.
     */
    private void InitView() {
        txt_account = (TextView) findViewById(R.id.txt_account);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_mobile = (EditText) findViewById(R.id.edit_mobile);
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        edit_mail = (EditText) findViewById(R.id.edit_mail);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
    }
}
