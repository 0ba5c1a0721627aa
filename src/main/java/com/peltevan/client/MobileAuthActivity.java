/*
 * Runs phone-number verification during sign-up. The user picks a country code from an action
 * sheet, enters a number, asks for an SMS code, and then submits a four-character code to continue
 * to SignUpInfoActivity. SetEvent's click handlers check the inputs, copy them into the
 * countryCode, phone and cord fields, and call PostAuthMobileCheck or PostAuthMobileValidate.
 * Those methods post JSON on a background thread and use runOnUiThread to update the send button,
 * toasts and progress views. A receiver registered in onCreate fills the code box from incoming
 * SMS text, and a two-minute timer keeps the send button disabled after a successful send.
 */
package com.peltevan.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.SingUpDialogFragment;
import com.peltevan.client.unit.ToastManagement;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAuthActivity extends AppCompatActivity {
    private EditText et_mobile;
    private EditText et_security_code;
    private Button btn_send_security_code;
    private Button btn_next;
    private TextView txt_privacy;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private RelativeLayout rly_country_code;
    private TextView txt_country_code;

    /**
     * Digits after the first '+' in the chosen country label, for example a label ending in "+886"
     * gives "886". If the label has no '+', indexOf returns -1, so substring starts at 0 and the
     * whole label is kept.
     */
    private String countryCode;
    /**
     * Trimmed code text, set only just before PostAuthMobileValidate sends it as AuthCode.
     */
    private String cord;
    /**
     * Raw, untrimmed et_mobile text, refreshed by both the send and next click handlers before
     * each request.
     */
    private String phone;
    private ToastManagement tm;
    /**
     * Stays null until the first status-200 reply to the send request. onDestroy cancels it so
     * that later ticks stop writing to the button.
     */
    private CountDownTimer countDownTimer;

    /**
     * The receiver checks intent actions against this same string, and onCreate builds the
     * IntentFilter from it.
     */
    private static final String MSG_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Pulls the verification code out of an incoming SMS and puts it in et_security_code, so the
     * user does not have to type it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MSG_RECEIVED)) {
                Bundle bundle = intent.getExtras();
                // The "pdus" extra holds the raw message parts. The array is sized for all of
                // them, but only the first part is decoded and read.
                Object messages[] = (Object[]) bundle.get("pdus");
                SmsMessage smsMessage[] = new SmsMessage[messages.length];
                smsMessage[0] = SmsMessage.createFromPdu((byte[]) messages[0]);
                String strMessageBody;
                try {
                    strMessageBody = smsMessage[0].getMessageBody();
                    // For the English format, the code is the four characters starting two past
                    // the first 'r'. For "Please enter 1234", the first 'r' is at index 11, so the
                    // substring covers 13 to 17, which is "1234".
                    if (strMessageBody.startsWith("Please enter")) {
                        strMessageBody = strMessageBody.substring(strMessageBody.indexOf("r") + 2, strMessageBody.indexOf("r") + 6);
                        et_security_code.setText(strMessageBody);
                    } else if (strMessageBody.startsWith("【找好运】")) {
                        strMessageBody = strMessageBody.substring(strMessageBody.indexOf("：") + 1, strMessageBody.indexOf("：") + 5);
                        et_security_code.setText(strMessageBody);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // InitView must run before SetEvent and SetSpannable, because both read the view fields it
        // assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_auth);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // Tints the back arrow with the same dark colour that a chosen country label is given.
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        InitView();
        SetEvent();
        tm = new ToastManagement(MobileAuthActivity.this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mBroadcastReceiver, new IntentFilter(MSG_RECEIVED));
        SetSpannable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause so the stats library can time how long this page is in
        // the foreground.
        StatService.onResume(this);
    }

    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the toolbar up button, which closes the screen. Other items return
        // false so that other handlers still get a chance at them.
        boolean bReturn = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                bReturn = true;
                break;
            default:
                bReturn = false;
                break;
        }
        return bReturn;
    }

    /**
     * Turns the privacy sentence into three tappable links, each opening a local .htm document in
     * a dialog. The start and end offsets are fixed character positions in
     * R.string.signup_privacy, so any change to that string's wording in either language means
     * updating these numbers as well.
     */
    private void SetSpannable() {
        SpannableString sp = new SpannableString(getString(R.string.signup_privacy));
        // The match is exact, so only "en_US" uses the first set of offsets. Every other locale,
        // including other English ones, falls through to the second set.
        if (Locale.getDefault().toString().equals("en_US")) {
            ActivitySpannable clientAgreeSpan = new ActivitySpannable("UserTerms_zh-TW.htm");
            sp.setSpan(clientAgreeSpan, 68, 85, 18);
            ActivitySpannable privacyPolicySpan = new ActivitySpannable("Privacy_zh-TW.htm");
            sp.setSpan(privacyPolicySpan, 89, 103, 18);
            ActivitySpannable personalDataAgreeSpan = new ActivitySpannable("PersonalData_zh-TW.htm");
            // This span stops one character before the end of the text, while the other branch's
            // last span runs to sp.length().
            sp.setSpan(personalDataAgreeSpan, 115, sp.length() - 1, 18);
        } else {
            ActivitySpannable clientAgreeSpan = new ActivitySpannable("UserTerms_zh-TW.htm");
            sp.setSpan(clientAgreeSpan, 19, 26, 18);
            ActivitySpannable privacyPolicySpan = new ActivitySpannable("Privacy_zh-TW.htm");
            sp.setSpan(privacyPolicySpan, 28, 33, 18);
            ActivitySpannable personalDataAgreeSpan = new ActivitySpannable("PersonalData_zh-TW.htm");
            sp.setSpan(personalDataAgreeSpan, 34, sp.length(), 18);
        }

        txt_privacy.setText(sp);
        // Without LinkMovementMethod the spans are drawn but taps never reach
        // ClickableSpan.onClick.
        txt_privacy.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Disables the send button and shows the time left on it for 120000 ms, updating every 1000
     * ms. onFinish turns it back into a "send again" button.
     */
    private void Countdown() {
        btn_send_security_code.setEnabled(false);
        // 計時2分鐘
        countDownTimer = new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The first part is minutes within the hour and the second is seconds within the
                // minute. With 95000 ms left, that is 1 minute and 95 − 60 = 35 seconds, so the
                // label reads "01:35".
                btn_send_security_code.setText("" + String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                                .toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes(millisUntilFinished))));
            }

            public void onFinish() {
                btn_send_security_code.setText(getString(R.string.send_again));
                btn_send_security_code.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    /**
     * Asks the server to send an SMS code to countryCode and phone. The post runs on a new Thread
     * because Android forbids network calls on the main thread. Every outcome either restores the
     * send button or starts the countdown, since the click handler disabled the button before
     * calling here.
     */
    private void PostAuthMobileCheck() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CountryCode", countryCode);
            jsonObject.put("MobileNum", phone);
            jsonObject.put("Platform", "M");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A final copy so the anonymous Thread can capture the request body.
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ServerUtilities su = new ServerUtilities(MobileAuthActivity.this, "StatusWithResult");
                    String strURL = "https://www.shipping-app.example/api/odata/aspnet_Users/Func.AuthMobile_Send";
                    HashMap<String, Object> mapAuthMobile = (HashMap<String, Object>) su.Post(strURL, strPostJson);
                    // The status is unboxed from the map returned by su.Post. Each non-200 branch
                    // re-enables the button with "send again" and shows a toast specific to that
                    // status.
                    int status = (int) mapAuthMobile.get("status");
                    if (status == 410) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btn_send_security_code.setText(getString(R.string.send_again));
                                btn_send_security_code.setEnabled(true);
                                tm.ShowToast(getString(R.string.number_is_already_in_use));
                            }
                        });
                    } else if (status == 406) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btn_send_security_code.setText(getString(R.string.send_again));
                                btn_send_security_code.setEnabled(true);
                                tm.ShowToast(getString(R.string.phone_format_error));
                            }
                        });
                    } else if (status == 415) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btn_send_security_code.setText(getString(R.string.send_again));
                                btn_send_security_code.setEnabled(true);
                                tm.ShowToast(getString(R.string.country_code_error));
                            }
                        });
                    } else if (status == 405) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btn_send_security_code.setText(getString(R.string.send_again));
                                btn_send_security_code.setEnabled(true);
                                tm.ShowToast(getString(R.string.request_denied));
                            }
                        });
                    } else if (status == 413) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btn_send_security_code.setText(getString(R.string.send_again));
                                btn_send_security_code.setEnabled(true);
                                tm.ShowToast(getString(R.string.quota_exceeded));
                            }
                        });
                    } else if (status == 200) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // On success the button stays disabled, and Countdown takes over
                                // its label until the two minutes run out.
                                Countdown();

                                tm.ShowToast(getString(R.string.code_send));
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btn_send_security_code.setText(getString(R.string.send_again));
                                btn_send_security_code.setEnabled(true);
                                tm.ShowToast(getString(R.string.unexpected_error));
                            }
                        });
                    }
                } catch (IOException e) {
                    // A network failure resets the button the same way the error statuses do, so
                    // the user can try again.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            tm.ShowToast(getString(R.string.number_check_error));
                            btn_send_security_code.setText(getString(R.string.send_again));
                            btn_send_security_code.setEnabled(true);
                        }
                    });
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Submits the entered code for checking. A progress overlay is shown first, and the finally
     * block hides it again on every path that completes or throws IOException. This request sends
     * Platform as "Android", while the send request uses "M".
     */
    private void PostAuthMobileValidate() {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CountryCode", countryCode);
            jsonObject.put("MobileNum", phone);
            jsonObject.put("AuthCode", cord);
            jsonObject.put("Platform", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ServerUtilities su = new ServerUtilities(MobileAuthActivity.this, "StatusWithResult");
                    String strURL = "https://www.shipping-app.example/api/odata/aspnet_Users/Func.AuthMobile_Validate";
                    HashMap<String, Object> mapAuthMobile = (HashMap<String, Object>) su.Post(strURL, strPostJson);
                    // The result is read before the status because the 403 branch needs it to tell
                    // which kind of rejection this is.
                    final String result = mapAuthMobile.get("result").toString();
                    int status = (int) mapAuthMobile.get("status");
                    if (status == 200) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tm.ShowToast(getString(R.string.code_success));
                                Intent intent = new Intent(MobileAuthActivity.this, SignUpInfoActivity.class);
                                Bundle bundle = new Bundle();
                                // Passes the country digits and number joined by a space, such as
                                // "886 912345678", on to the next screen as "phoneNumber".
                                bundle.putString("phoneNumber", countryCode + " " + phone);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                // finish() takes this screen off the back stack, so pressing back
                                // from the next screen does not return here.
                                finish();
                            }
                        });
                    } else if (status == 403) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // For a 403, only the "Invalid" and "Expired" results show a
                                // toast. Any other result value shows nothing.
                                if (result.equals("Invalid")) {
                                    // 驗證錯誤
                                    tm.ShowToast(getString(R.string.code_error));
                                } else if (result.equals("Expired")) {
                                    // 驗證碼過期，請重新獲取
                                    tm.ShowToast(getString(R.string.code_expired));
                                }
                            }
                        });
                    } else if (status == 404) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // 沒有對應的驗證記錄
                                tm.ShowToast(getString(R.string.code_no_record));
                            }
                        });
                    } else if (status == 406) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // 號碼或國碼格式錯誤
                                tm.ShowToast(getString(R.string.mobile_num_format_error));
                            }
                        });
                    } else if (status == 410) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // 手機號碼被使用
                                tm.ShowToast(getString(R.string.number_is_already_in_use));
                            }
                        });
                    } else if (status == 400) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // 驗證出現問題
                                tm.ShowToast(getString(R.string.something_error));
                            }
                        });
                    } else if (status == 500) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tm.ShowToast(getString(R.string.unexpected_error));
                            }
                        });
                    }

                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.something_error));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // These runnables are posted after the status branch's own runnable, so the
                    // overlay is hidden after that branch's toast or startActivity has been
                    // queued.
                    runOnUiThread(new Runnable() {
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
     * Wires the three interactive controls. The two buttons check their inputs in a fixed order
     * and stop at the first empty field, showing a toast for it.
     */
    private void SetEvent() {
        btn_send_security_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty label means no country has been chosen yet in the action sheet.
                if (txt_country_code.getText().toString().equals("")) {
                    tm.ShowToast(getString(R.string.select_country_code));
                } else if (et_mobile.getText().toString().equals("")) {
                    tm.ShowToast(getString(R.string.alert_input_cellphone));
                } else {
                    countryCode = txt_country_code.getText().toString();
                    countryCode = countryCode.substring(countryCode.indexOf("+") + 1, countryCode.length());
                    // Disabling the button before the request starts stops repeated taps from
                    // sending several SMS requests while one is still pending.
                    btn_send_security_code.setEnabled(false);
                    btn_send_security_code.setText(getString(R.string.sending_code));
                    phone = et_mobile.getText().toString();
                    PostAuthMobileCheck();
                }
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_country_code.getText().toString().equals("")) {
                    tm.ShowToast(getString(R.string.select_country_code));
                } else if (et_mobile.getText().toString().equals("")) {
                    tm.ShowToast(getString(R.string.alert_input_cellphone));
                } else if (et_security_code.getText().toString().equals("")) {
                    tm.ShowToast(getString(R.string.enter_auth));
                } else if (et_security_code.getText().toString().trim().length() != 4) {
                    tm.ShowToast(getString(R.string.enter_full_code));
                } else {
                    cord = et_security_code.getText().toString().trim();
                    phone = et_mobile.getText().toString();
                    countryCode = txt_country_code.getText().toString();
                    countryCode = countryCode.substring(countryCode.indexOf("+") + 1, countryCode.length());
                    PostAuthMobileValidate();
                }
            }
        });

        rly_country_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The theme is set before the builder is created so the ActionSheet picks up this
                // style.
                setTheme(R.style.ActionSheetStyleiOS7);
                // The index passed to onOtherButtonClick points straight into this array, so the
                // order of the entries sets which label gets chosen.
                final String listShippingWayStr[] = new String[]{getString(R.string.country_code_cn),
                        getString(R.string.country_code_tw)};
                ActionSheet.createBuilder(MobileAuthActivity.this,
                        getSupportFragmentManager())
                        .setCancelButtonTitle("Cancel")
                        .setOtherButtonTitles(listShippingWayStr)
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet,
                                                  boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(
                                    ActionSheet actionSheet, int index) {
                                // Sets the label that the click handlers later strip down to the
                                // digits after '+'.
                                txt_country_code.setText(listShippingWayStr[index]);
                                txt_country_code.setTextColor(Color.parseColor("#3E3A39"));
                            }
                        }).show();
            }
        });

    }

    /**
     * Binds every view field. The other methods and listeners assume these are non-null.
     */
    private void InitView() {
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_security_code = (EditText) findViewById(R.id.et_security_code);
        btn_send_security_code = (Button) findViewById(R.id.btn_send_security_code);
        txt_privacy = (TextView) findViewById(R.id.txt_privacy);
        btn_next = (Button) findViewById(R.id.btn_next);
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        rly_country_code = (RelativeLayout) findViewById(R.id.rly_country_code);
        txt_country_code = (TextView) findViewById(R.id.txt_country_code);
    }

    /**
     * A link span that opens the document named by actName in a SingUpDialogFragment.
     */
    class ActivitySpannable extends ClickableSpan {
        String actName;

        public ActivitySpannable(String actName) {
            this.actName = actName;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Because super is not called, ClickableSpan's default link colour and underline are
            // not applied. The link is drawn only in this colour and in fake bold.
            ds.setColor(Color.parseColor("#66A3E0"));
            ds.setFakeBoldText(true);
        }

        @Override
        public void onClick(View widget) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the soft keyboard before the dialog opens so the keyboard does not cover it.
            inputMethodManager.hideSoftInputFromWindow(widget.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            SingUpDialogFragment singUpDialogFragment = SingUpDialogFragment.newInstance(10, 2.0F, false, false, actName);
            // This uses the framework getFragmentManager(), not the support manager that the
            // ActionSheet uses, and it adds the dialog under the tag "blur".
            singUpDialogFragment.show(getFragmentManager(), "blur");
        }
    }
}
