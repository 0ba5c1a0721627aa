/*
 * Lets a signed-in user change their password. The toolbar save button checks that all three
 * fields are filled and that the new password matches its confirmation, then GoChangePassword
 * posts the old and new passwords as JSON on a worker thread. The reply is a map whose "status"
 * entry picks the toast shown, and on status 200 the new password is saved to the shared
 * preferences under "Password". The progress wheel and its backdrop appear before the request and
 * are hidden in a finally block on the UI thread. That happens after a reply and after an
 * IOException alike.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePasswordChangeActivity extends AppCompatActivity {
    private EditText edit_old_password;
    private EditText edit_new_password;
    private EditText edit_confirm_new_password;
    /**
     * The wheel and the circle image behind it are always shown and hidden together as one busy
     * indicator.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private ToastManagement tm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_password_change);
        tm = new ToastManagement(ProfilePasswordChangeActivity.this);
        //取得ToolBar物件
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The save button sits inside the toolbar layout, so it is looked up from the toolbar
        // rather than from the activity root.
        final Button toolbar_save = (Button) toolbar.findViewById(R.id.toolbar_save);
        toolbar_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check compares the raw text, so a field holding only spaces passes and
                // is sent as typed.
                if(edit_old_password.getText().toString().equals("")
                        || edit_new_password.getText().toString().equals("")
                        || edit_confirm_new_password.getText().toString().equals("")){
                    tm.ShowToast(getString(R.string.fill_field));
                }
                else {
                    // This is an exact string comparison, so "abc" and "abc " count as a mismatch.
                    if(!edit_new_password.getText().toString()
                            .equals(edit_confirm_new_password.getText().toString())) {
                        tm.ShowToast(getString(R.string.alert_input_password_nomatch));
                    }
                    else
                        GoChangePassword();
                }
            }
        });

        // The listener above reads the EditText fields that InitView sets further down. That works
        // because a click can only arrive after onCreate has returned.
        setSupportActionBar(toolbar);//將ToolBar設為Activity的ActionBar
        // The stock back arrow is tinted with SRC_ATOP, so only its opaque pixels take the fixed
        // color, and is then set as the up indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        InitView();
        // Records one screen view with the app-wide analytics tracker each time the activity is
        // created.
        Tracker t = ((Application)getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("修改密碼");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the analytics session covers only the time the screen is in the
        // foreground.
        StatService.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: //ToolBar的左邊Home Button被點選的動作
                // The keyboard is hidden before finishing. getCurrentFocus returns null when no
                // view has focus, hence the check.
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                finish();
                return true;
        }
        // Returning false leaves items this method does not handle unconsumed.
        return false;
    }
    private void GoChangePassword(){
        JSONObject jsonObject = new JSONObject();
        // Captured as a final local so the UI runnable saves exactly the value that was sent, even
        // if the field is edited while the request runs.
        final String newPassword = edit_new_password.getText().toString();
        try {
            jsonObject.put("oldPassword", edit_old_password.getText().toString());
            jsonObject.put("newPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The indicator is raised on the UI thread before the worker starts, and the finally block
        // below is the only place that hides it.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // ServerUtilities is built in "StatusWithResult" mode, and its result is cast
                    // to a map holding an Integer under "status". The call blocks, which is why it
                    // runs on a worker thread.
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>)
                            new ServerUtilities(ProfilePasswordChangeActivity.this,"StatusWithResult")
                                    .Post("https://www.shipping-portal.example/api/odata/aspnet_Users/Func.ChangePassword",
                                            strPostJson);
                    // Toasts and preference writes for the reply are posted to the UI thread,
                    // because the worker must not touch views.
                    runOnUiThread(new Runnable() { public void run() {
                        int status = (Integer) mapResult.get("status");
                        if(status == 200){
                            String newPwd = newPassword;
                            SharedPreferences.Editor PE = Application.getPreferences().edit();
                            // Keeps the stored password in step with the server. commit writes
                            // synchronously before the success toast.
                            PE.putString("Password", newPwd);
                            PE.commit();
                            tm.ShowToast(getString(R.string.modify_done_pwd));
                        }
                        else if (status == 404){
                            tm.ShowToast("Cannot find current user!");
                        }
                        else if (status == 406){
                            tm.ShowToast(getString(R.string.password_error));
                        }
                        else if(status == 400 || status == 500){
                            tm.ShowToast(getString(R.string.book_error_500));
                        }
                    } });

                } catch (final IOException e) {
                    runOnUiThread(new Runnable() { public void run() {
                        tm.ShowToast(getString(R.string.modify_failed));
                        } });
                    e.printStackTrace();

                } finally {
                    // This is queued after the result runnable, so the indicator is hidden once
                    // the outcome toast has been posted, on every exit from the try.
                    runOnUiThread(new Runnable() { public void run() {
                        progress_wheel.setVisibility(View.GONE);
                        img_circle_bg.setVisibility(View.GONE);
                        } });
                }
            }};
        thread.start();
    }
    private void InitView(){
        edit_old_password = (EditText)findViewById(R.id.edit_old_password);
        edit_new_password = (EditText)findViewById(R.id.edit_new_password);
        edit_confirm_new_password = (EditText)findViewById(R.id.edit_confirm_new_password);
        progress_wheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView)findViewById(R.id.img_circle_bg);

    }
}
