/*
 * Sets a new password for the account whose id arrives as the "uid" intent extra, after checking
 * that both fields are non-blank and equal. ResetPassword puts that id into the request path and
 * posts the new password as JSON on a worker thread. Any reply text that begins with "{" counts as
 * success. Success then removes the stored UserId from preferences and starts the sign-up or
 * log-in screen. A finally block hides the progress indicator on every path.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

public class ResetPasswordActivity extends AppCompatActivity {

	private EditText newPasswordView;
    private EditText newPasswordConfirmView;
	private ToastManagement tm;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * The account id from the launching intent, placed as-is between the parentheses of the
     * request path.
     */
    private String uid;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
        uid = getIntent().getExtras().getString("uid");
        InitView();

		tm = new ToastManagement(ResetPasswordActivity.this);
		findViewById(R.id.btn_Modify_Pwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The checks run in order: new field blank, confirm field blank, then mismatch.
                // Only the first rule that fails is shown.
                if (isEmpty(newPasswordView)) {
                    String msg = getResources().getString(R.string.alert_input_password_new);
                    tm.ShowToast(msg);
                }
                else if (isEmpty(newPasswordConfirmView)) {
                    String msg = getResources().getString(R.string.alert_input_password_confirm);
                    tm.ShowToast(msg);
                }
                else if (!newPasswordView.getText().toString()
                        .equals(newPasswordConfirmView.getText().toString())) {
                    String msg = getResources().getString(R.string.alert_input_password_nomatch);
                    tm.ShowToast(msg);
                }
                else
                    ResetPassword();
			}
		});
        Tracker t = ((Application)getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.password_reset));//設定顯示螢幕名稱
        t.send(new HitBuilders.AppViewBuilder().build());
	}
    private void InitView() {
        newPasswordView = (EditText)findViewById(R.id.et_Password_New);
        newPasswordConfirmView = (EditText)findViewById(R.id.et_Password_Confirm);
        progress_wheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView)findViewById(R.id.img_circle_bg);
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
    private void ResetPassword(){
        // The id is joined into the path without encoding, so uid 42 appears as (42) just before
        // /Func.ResetPassword.
        final String serverUrl = "https://www.shipping-portal.example/api/odata/aspnet_Users(" + uid + ")/Func.ResetPassword";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("newPassword", newPasswordView.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // ServerUtilities is built in "login" mode here, and its result is read as a
                    // string.
                    String result = new ServerUtilities(ResetPasswordActivity.this,"login")
                            .Post(serverUrl, strPostJson).toString();
                    // Success is judged only by whether the reply starts with "{". Any other text,
                    // an empty reply included, takes the failure toast.
                    if(!result.startsWith("{")){
                        runOnUiThread(new Runnable() { public void run() {
                            tm.ShowToast(getString(R.string.modify_failed));
                        } });
                    }
                    else{
                        runOnUiThread(new Runnable() { public void run() {
                            tm.ShowToast(getString(R.string.preference_update_success));
                            // The update toast is followed by clearing the stored UserId and then
                            // the reset confirmation, before the sign-up or log-in screen is
                            // started.
                            SharedPreferences.Editor PE = Application.getPreferences().edit();
                            PE.remove("UserId");
                            PE.commit();
                            tm.ShowToast(getString(R.string.password_reset_done));
                            Intent intent = new Intent(ResetPasswordActivity.this, SignUpOrLogInActivity.class);
                            startActivity(intent);
                        } });

                    }
                } catch (IOException e) {
                    runOnUiThread(new Runnable() { public void run() {
                        tm.ShowToast(getString(R.string.modify_failed));
                    } });
                    e.printStackTrace();
                } finally{
                    // Runs after either runnable above or after an IOException, so the indicator
                    // is cleared on every exit from the try.
                    runOnUiThread(new Runnable() { public void run() {
                        progress_wheel.setVisibility(View.GONE);
                        img_circle_bg.setVisibility(View.GONE);
                    } });
                }
            }
        };
        thread.start();
    }
    /**
     * Trims before measuring, so a field of only spaces counts as empty. A length is never
     * negative, so "<= 0" acts as "== 0".
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() <= 0;
    }
}
