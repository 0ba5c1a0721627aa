/*
 * Collects sign-up details for a phone number handed over by the previous screen, checks them
 * locally one by one, and posts them as JSON to a sign-up service on a background thread. onCreate
 * reads the "phoneNumber" extra, then InitView binds the views and shows that number, then
 * SetEvent wires the role picker and the Register button. The Register handler copies the form
 * text into the String fields, and PostSignUp builds its request from those fields, so it only
 * works after a tap has filled them. The server's reply is read as a status code plus a result
 * text and turned into a toast. A 200 reply restarts at SignUpOrLogInActivity with the task
 * cleared.
 */
package com.peltevan.client;

import android.content.Intent;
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
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpInfoActivity extends AppCompatActivity {

    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * Snapshots of the form taken on each Register tap. PostSignUp and its worker thread read
     * these, not the widgets, so they hold what was entered at the last tap.
     */
    private String idView, passwordView, passwordConfirmView, nameView, mobileView, emailView, refereeView, roleView, companyView;
    private TextView txt_mobile;
    private Button btn_role, btn_Register;
    private EditText tv_Identity, tv_Password, tv_Password_Confirm, tv_Contact, tv_Email, tv_Referee, tv_Company;
    private ToastManagement tm;
    /**
     * Taken from the launching intent and shown read-only in txt_mobile. The Register handler
     * reads it back from there as mobileView.
     */
    private String phoneNumber;

    private HashMap<String, String> mapRegister;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_info);


        //use toolbar as action bar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        //set icon color
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP tints only the arrow's opaque pixels with the colour and keeps its transparent
        // background.
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        //back icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // getExtras() is used without a null check, so the launching intent must carry a
        // "phoneNumber" extra. It is read before InitView because InitView copies it into
        // txt_mobile.
        phoneNumber = getIntent().getExtras().getString("phoneNumber");

        mapRegister = new HashMap<String, String>();
        // The click handlers and the worker thread's UI callbacks all show messages through tm, so
        // it is created here, before SetEvent.
        tm = new ToastManagement(this);
        InitView();
        SetEvent();


        //google analytics
        Tracker mTracker = ((com.peltevan.client.system.Application) getApplication()).getTracker(com.peltevan.client.system.Application.TrackerName.APP_TRACKER);
        mTracker.setScreenName(getString(R.string.account_new));
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }



    /**
     * Paired with onPause so the statistics service sees each visible period of this screen.
     */
    public void onResume()
    {
        super.onResume();
        StatService.onResume(this);
    }

    public void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }


    /**
     * Only the toolbar's up arrow (android.R.id.home) is handled, and it just finishes. Any other
     * item returns false, so the framework keeps dispatching it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
        }
        return returnValue;
    }


    /**
     * Shows the spinner overlay, builds the request from the snapshot fields, and runs the network
     * call on a new thread. Every view change after the call goes through runOnUiThread, because
     * views may only be touched on the main thread.
     */
    private void PostSignUp()
    {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", idView);
            jsonObject.put("password", passwordView);
            jsonObject.put("email", emailView);
            jsonObject.put("mobile", mobileView);
            jsonObject.put("referee", refereeView);
            jsonObject.put("userName", nameView);
            jsonObject.put("companyName", companyView);
            // The button's label is compared with the same string resources the picker offers. For
            // example, the forwarder label gives "2". A label matching none of the four adds no
            // "roleName" key at all.
            if (roleView.equals(getString(R.string.role_general_user)))
            {
                jsonObject.put("roleName","1");      //1: general user, 2: forwarder, 3: customs broker, 4: truck
            }else if (roleView.equals(getString(R.string.role_forwarder)))
            {
                jsonObject.put("roleName","2");
            }else if (roleView.equals(getString(R.string.role_customs_broker)))
            {
                jsonObject.put("roleName","3");
            }else if (roleView.equals(getString(R.string.role_truck)))
            {
                jsonObject.put("roleName","4");
            }

            // Made final so the anonymous thread below can capture it.
            final String strPostJson = jsonObject.toString();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    HashMap<String, Object> mapResult = null;
                    try
                    {
                        // Post is given "StatusWithResult", and its return value is cast to a map.
                        // The code below expects that map to hold a "status" number and a "result"
                        // value.
                        mapResult = (HashMap<String, Object>) new ServerUtilities(SignUpInfoActivity.this, "StatusWithResult").Post("https://www.signup-server.example/api/odata/aspnet_Users/Func.SignUpNow", strPostJson);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Only an IOException produces this toast. mapResult then stays null, so
                        // the reply handling below is skipped.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast("Network error, please try again.");
                            }
                        });
                    }
                    finally {
                        // Runs on success and on failure alike, so the spinner and its backdrop
                        // are hidden whatever the call's outcome.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_wheel.setVisibility(View.GONE);
                                img_circle_bg.setVisibility(View.GONE);
                            }
                        });
                    }

                    // request failed, nothing to evaluate
                    if (mapResult == null) {
                        return;
                    }

                    // Both values are read on the worker thread and copied into finals so the UI
                    // runnable can use them. The cast on status unboxes an Integer, so the map
                    // must hold a non-null Integer there.
                    final String result = mapResult.get("result").toString();
                    final int status = (int) mapResult.get("status");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == 200)
                            {
                                tm.ShowToast(getString(R.string.sign_up_success));
                                Intent intent = new Intent(SignUpInfoActivity.this, SignUpOrLogInActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the task's back stack before
                                // the login screen starts, so Back cannot return to this form.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                            else if (status == 412)
                            {
                                if (result.equals("Mobile Auth Required"))
                                {
                                    tm.ShowToast(getString(R.string.sign_up_eeror_msg_10));
                                }
                            }
                            else if (status == 400)
                            {
                                if (result.equals("Bad Request"))
                                {
                                    tm.ShowToast(getString(R.string.sign_up_eeror_msg_11));
                                }
                            }
                            else if (status == 415)
                            {
                                if (result.equals("Empty Company"))
                                {
                                    tm.ShowToast(getString(R.string.enter_company_name));
                                }
                            }
                            else if (status == 416)
                            {
                                // Statuses 416 through 432 each map to a fixed message and ignore
                                // the result text.
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_01));
                            }
                            else if (status == 417)
                            {
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_02));
                            }
                            else if (status == 418)
                            {
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_03));
                            }
                            else if (status == 419)
                            {
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_04));
                            }
                            else if (status == 421)
                            {
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_05));
                            }
                            else if (status == 422)
                            {
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_06));
                            }
                            else if (status == 423)
                            {
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_07));
                            }
                            else if (status == 431)
                            {
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_08));
                            }
                            else if (status == 432)
                            {
                                tm.ShowToast(getString(R.string.sign_up_eeror_msg_09));
                            }
                            else if (status == 500)
                            {
                                if (result.equals("Internal Server Error"))
                                {
                                    tm.ShowToast(getString(R.string.sign_up_eeror_msg_12));
                                }
                            }

                        }
                    });

                }
            };
            thread.start();
        } catch (JSONException e) {
            // A JSONException from put is only printed, and no thread is started in that case.
            e.printStackTrace();
        }
    }

    private void SetEvent()
    {
        // Opens a bottom action sheet listing the four roles and writes the chosen one into the
        // button's text.
        btn_role.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setTheme(R.style.ActionSheetStyleiOS7);
                // The order here matches role codes 1 to 4 in PostSignUp, and the index passed to
                // onOtherButtonClick points into this array.
                final String[] roleStr = {getString(R.string.role_general_user),
                        getString(R.string.role_forwarder),
                        getString(R.string.role_customs_broker),
                        getString(R.string.role_truck)
                };
                ActionSheet.createBuilder(SignUpInfoActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("Cancel")
                        .setOtherButtonTitles(roleStr)
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            // Cancelling or touching outside leaves the button's previous text,
                            // and so the previous role choice, in place.
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // This text is later read back as roleView. It must equal one of
                                // these labels for PostSignUp to send a role code.
                                btn_role.setText(roleStr[index]);
                            }
                        })
                        .show();
            }

        });


        btn_Register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Account and passwords are not trimmed, so embedded or edge spaces reach the
                // contains(" ") checks below. The other fields are trimmed, so whitespace-only
                // input counts as empty.
                idView = ((EditText) findViewById(R.id.tv_Identity)).getText().toString();
                passwordView = ((EditText) findViewById(R.id.tv_Password)).getText().toString();
                passwordConfirmView = ((EditText) findViewById(R.id.tv_Password_Confirm)).getText().toString();
                nameView = ((EditText) findViewById(R.id.tv_Contact)).getText().toString().trim();
                mobileView = ((TextView) findViewById(R.id.txt_mobile)).getText().toString().trim();
                emailView = ((EditText) findViewById(R.id.tv_Email)).getText().toString().trim();
                refereeView = ((EditText) findViewById(R.id.tv_Referee)).getText().toString().trim();
                roleView = btn_role.getText().toString().trim();
                companyView = ((EditText) findViewById(R.id.tv_Company)).getText().toString().trim();

                // The checks run in order, and the first failure shows one toast and stops. For
                // example, "ab" passes the empty and space checks and fails length < 3. A password
                // of "12345" fails length < 6, and "123456" with a confirmation of "123457" fails
                // the match check.
                if (idView.equals("")){
                    tm.ShowToast(getString(R.string.alert_input_account));
                }else if (idView.contains(" ")){
                    tm.ShowToast(getString(R.string.alert_input_account_no_white));
                }else if (idView.length() < 3){
                    tm.ShowToast(getString(R.string.signup_account));
                }else if (passwordView.equals("")){
                    tm.ShowToast(getString(R.string.alert_input_password));
                }else if (passwordView.contains(" ")){
                    tm.ShowToast(getString(R.string.alert_input_password_no_white));
                }else if (passwordView.length() < 6){
                    tm.ShowToast(getString(R.string.signup_password));
                }else if (passwordConfirmView.equals("")){
                    tm.ShowToast(getString(R.string.alert_input_password_cfn));
                }else if (!passwordView.equals(passwordConfirmView)){
                    tm.ShowToast(getString(R.string.alert_input_password_nomatch));
                }else if (nameView.equals("")){
                    tm.ShowToast(getString(R.string.alert_input_name));
                }else if (emailView.equals("")){
                    tm.ShowToast(getString(R.string.alert_input_email));
                }else if (mobileView.equals("")){
                    tm.ShowToast(getString(R.string.alert_input_cellphone));
                }else if (roleView.equals("")){
                    tm.ShowToast(getString(R.string.signup_role));
                }else if ((roleView.equals(getString(R.string.role_forwarder)) || roleView.equals(getString(R.string.role_customs_broker)) || roleView.equals(getString(R.string.role_truck)))  &&  companyView.equals("")){
                    // business roles require a company name
                    tm.ShowToast(getString(R.string.enter_company_name));
                }else{

                    // Reached only when every check above has passed, so all snapshot fields are
                    // filled by now.
                    PostSignUp();
                }
            }
        });
    }


    /**
     * Must run after setContentView, and after phoneNumber is read, since it puts that number into
     * txt_mobile.
     */
    private void InitView()
    {
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);

        btn_role = (Button)findViewById(R.id.btn_role);
        btn_Register = (Button)findViewById(R.id.btn_Register);

        tv_Identity = (EditText)findViewById(R.id.tv_Identity);
        tv_Password = (EditText)findViewById(R.id.tv_Password);
        tv_Password_Confirm = (EditText)findViewById(R.id.tv_Password_Confirm);
        tv_Contact = (EditText)findViewById(R.id.tv_Contact);
        txt_mobile = (TextView)findViewById(R.id.txt_mobile);
        tv_Email = (EditText)findViewById(R.id.tv_Email);
        tv_Referee = (EditText)findViewById(R.id.tv_Referee);
        tv_Company = (EditText)findViewById(R.id.tv_Company);

        txt_mobile.setText(phoneNumber);

    }

    /**
     * When one of the six listed inputs gains focus, its wrapper view gets the focus background,
     * and it gets the plain background back when focus leaves. tv_Company and txt_mobile have no
     * branch, so their backgrounds never change here.
     */
    private View.OnFocusChangeListener listener=new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                if (v.getId() == tv_Identity.getId()) {
                    findViewById(R.id.Identity).setBackgroundResource(R.drawable.bg_edit_translucent_focus);
                }else if (v.getId() == tv_Password.getId()) {
                    findViewById(R.id.Password).setBackgroundResource(R.drawable.bg_edit_translucent_focus);
                }else if (v.getId() == tv_Password_Confirm.getId()) {
                    findViewById(R.id.Password_Confirm).setBackgroundResource(R.drawable.bg_edit_translucent_focus);
                }else if (v.getId() == tv_Contact.getId()) {
                    findViewById(R.id.Contact).setBackgroundResource(R.drawable.bg_edit_translucent_focus);
                }else if (v.getId() == tv_Email.getId()) {
                    findViewById(R.id.Email).setBackgroundResource(R.drawable.bg_edit_translucent_focus);
                }else if (v.getId() == tv_Referee.getId()) {
                    findViewById(R.id.Referee).setBackgroundResource(R.drawable.bg_edit_translucent_focus);
                }
            }
            else{
                if (v.getId() == tv_Identity.getId()) {
                    findViewById(R.id.Identity).setBackgroundResource(R.drawable.bg_edit_translucent);
                }else if (v.getId() == tv_Password.getId()) {
                    findViewById(R.id.Password).setBackgroundResource(R.drawable.bg_edit_translucent);
                }else if (v.getId() == tv_Password_Confirm.getId()) {
                    findViewById(R.id.Password_Confirm).setBackgroundResource(R.drawable.bg_edit_translucent);
                }else if (v.getId() == tv_Contact.getId()) {
                    findViewById(R.id.Contact).setBackgroundResource(R.drawable.bg_edit_translucent);
                }else if (v.getId() == tv_Email.getId()) {
                    findViewById(R.id.Email).setBackgroundResource(R.drawable.bg_edit_translucent);
                }else if (v.getId() == tv_Referee.getId()) {
                    findViewById(R.id.Referee).setBackgroundResource(R.drawable.bg_edit_translucent);
                }
            }
        }
    };


}
