/*
 * Lets the user view and change the company name stored on their profile. onCreate binds the
 * views, wires the toolbar save button and starts a profile fetch through BackgroundWorker_Get,
 * whose rows come back in getResult. getResult fills the field and records strCompanyName as the
 * saved baseline, and a successful UpdateCompanyName moves that baseline to the name it sent. The
 * up arrow and the back key both go through LeaveCurrentPage, which compares the field with the
 * baseline and asks before discarding an unsaved edit.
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
import android.util.Log;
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

public class ProfileCompanyInfoActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack {

    private String UserId = "";
    private EditText edit_company_name, edit_bank_name, edit_bank_number;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private ToastManagement tm;
    /**
     * Baseline of the last loaded or successfully saved name. It starts empty, so until the fetch
     * returns, any typed text counts as an unsaved change.
     */
    private String strCompanyName = "";
    private String strBankNumber = "";
    private String strBankName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_company_info);
        tm = new ToastManagement(this);
        UserId = Application.getPreferences().getString("UserId", "");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Button toolbar_save = (Button) toolbar.findViewById(R.id.toolbar_save);
        toolbar_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty field is rejected here; a name made of spaces passes and
                // is sent as typed.
                if (edit_company_name.getText().toString().equals("")) {
                    tm.ShowToast(getString(R.string.fill_field));
                } else {
                    UpdateCompanyName(edit_company_name.getText().toString());
                }
            }
        });
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP keeps the arrow's shape and replaces its colour with the given tint.
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // InitView has to run before QueryProfileData, because the query immediately shows
        // progress_wheel and img_circle_bg and those fields are null until bound.
        InitView();
        QueryProfileData();
        // Reports a screen view to the analytics tracker kept by the Application object.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("個人資料");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause below so the statistics SDK can time each visit to this
        // screen.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the home item, which this method handles; false leaves other menu
        // items to the framework.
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
     * Shows the spinner, then asks BackgroundWorker_Get for the User_Profile entity with
     * Company_Info and aspnet_Users expanded inline (the OData $expand option). The reply reaches
     * getResult through the AsyncCallBack interface this activity implements.
     */
    private void QueryProfileData() {
        try {
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            Log.i("YOzUID", UserId);
            params.put("ClassName", "User_Profile");
            params.put("Filter", "?$expand=Company_Info,aspnet_Users");
            params.put("Destination", "");
            new BackgroundWorker_Get(this).execute(params);
        } catch (Exception ex) {

        }
    }

    @Override
    public void getResult(JsonArray array) {
        // The spinner is hidden before the null check, so a failed fetch that delivers null still
        // clears it.
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);
        if (array != null) {
            // Each row overwrites the field, so with several rows the last one that parses wins.
            for (JsonElement obj : array) {
                try {
                    // A row whose Company_Info is missing or JSON null makes this chain throw,
                    // which shows the no-company toast and leaves field and baseline unchanged.
                    // For example, {"Company_Info":{"CorpName":"A"}} sets both to "A".
                    String companyName = obj.getAsJsonObject().get("Company_Info").getAsJsonObject().get("CorpName").getAsString();
                    edit_company_name.setText(companyName);
                    // The baseline is read back from the field, so LeaveCurrentPage compares
                    // exactly the text the user sees.
                    strCompanyName = edit_company_name.getText().toString();
                } catch (Exception ex) {
                    tm.ShowToast(getString(R.string.profile_no_company));
                    ex.printStackTrace();
                }
            }
        }
    }

    private void LeaveCurrentPage() {
        // The keyboard is hidden first so it does not stay over the confirmation dialog or the
        // next screen.
        View v = this.getCurrentFocus();
        if ( v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        boolean isChanged = false;
        // Only the company name takes part in change detection.
        if (!strCompanyName.equals(edit_company_name.getText().toString())) {
            isChanged = true;
        }

        if (isChanged) {
            final Dialog dialog = new Dialog(this);
            // A title-less dialog with a transparent window background, so only the
            // dialog_double_check layout's own shape is drawn.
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

            // Confirming discards the edit and closes the screen; cancelling only closes the
            // dialog and keeps the user here.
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
        // The back key is routed through the same unsaved-change check as the up arrow.
        LeaveCurrentPage();
    }

    /**
     * Sends {"CompanyName": name} as JSON. The spinner is shown on the UI thread before the
     * request, and the request itself runs on a new thread because Android refuses network calls
     * on the main thread.
     */
    private void UpdateCompanyName(String strJson) {
        JSONObject object = new JSONObject();
        try {
            object.put("CompanyName", strJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = object.toString();
        // Final copy for the inner classes; the baseline is later set to this sent value, not to
        // whatever the field holds once the reply arrives.
        final String strSentName = strJson;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // In "StatusWithResult" mode Post returns a map whose "status" entry carries
                    // the HTTP status code.
                    ServerUtilities util = new ServerUtilities(ProfileCompanyInfoActivity.this,"StatusWithResult");
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>)util.Post("https://www.freight-service.example/api/odata/User_Profile/Func.UpdateCompanyName", strPostJson);
                    // The reply is handled on the UI thread, because the toast and the baseline
                    // field are touched there.
                    runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            // 200 moves the baseline so leaving no longer prompts; 403 asks the
                            // user to enter a company name; 400 and 500 share one error toast; any
                            // other code shows nothing.
                            int status = (Integer)mapResult.get("status");
                            if (status == 200) {
                                strCompanyName = strSentName;
                                tm.ShowToast(getString(R.string.preference_update_success));
                            } else if (status == 403) {
                                tm.ShowToast(getString(R.string.enter_company_name));
                            } else if (status == 400 || status == 500) {
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                            }
                        });

                } catch (IOException e) {
                    // A network failure reports a failed modification; the baseline stays as it
                    // was, so leaving still prompts.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.modify_failed));
                        }
                    });
                    e.printStackTrace();
                } finally {
                        // Runs on every path, including success and IOException. It is posted
                        // after the result runnable, so the spinner is hidden after the toast is
                        // queued.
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
     * Binds the views the other methods use; it must run before any of them touch these fields.
     */
    private void InitView() {
        edit_company_name = (EditText) findViewById(R.id.edit_company_name);
        edit_bank_name = (EditText) findViewById(R.id.edit_bank_name);
        edit_bank_number = (EditText) findViewById(R.id.edit_bank_number);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
    }
}
