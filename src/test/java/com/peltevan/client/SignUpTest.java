/*
 * Robolectric tests of registration. MobileAuthActivity sends a code to a mobile number, fills the
 * code in from an SMS broadcast, and starts SignUpInfoActivity with the country code and number. A
 * wrong code and the form for a number never validated are refused. The privacy link opens a
 * document dialog, and a full sign-up with a role is followed by a login that stores the role and
 * e-mail. choose taps a line of an action sheet, and pdu builds the raw SMS bytes the broadcast
 * carries.
 */
package com.peltevan.client;

import android.app.DialogFragment;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ServerUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Ask for the SMS code, the code from the SMS, verify it, the documents, sign up and log in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps line `line` (0 = first choice) of the action sheet the view opens. */
    private static void choose(android.app.Activity activity, int id, int line) throws Exception {
        // Opens the sheet and waits until a dialog is showing. It then clicks the child at index
        // line of the first view in the dialog's content frame, which relies on the rows sitting
        // directly inside that first view.
        activity.findViewById(id).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) sheet.getChildAt(0)).getChildAt(line).performClick();
    }

    /** A GSM SMS-DELIVER PDU carrying this (ASCII) text in the 7-bit alphabet. */
    private static byte[] pdu(String text) {
        // The fixed header ends with text.length(), a count of characters rather than of packed
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : new int[]{0x00, 0x04, 0x04, 0x81, 0x21, 0x43, 0x00, 0x00, 0x61, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00, text.length()})
            out.write(b);
        // bits counts the pending low bits held in value; each character adds 7, and every full
        // byte is written out and shifted away.
        int bits = 0, value = 0;
        for (char c : text.toCharArray()) {
            // c & 0x7f keeps 7 bits, so only ASCII text survives unchanged.
            value |= (c & 0x7f) << bits;
            // Trace: 'P' (0x50) leaves 7 bits pending. 'l' (0x6c) shifted by 7 makes value 0x3650
            // with 14 bits, so byte 0x50 is written and 6 bits (0x36) stay pending.
            for (bits += 7; bits >= 8; bits -= 8, value >>= 8)
                out.write(value & 0xff);
        }
        // Fewer than 8 leftover bits form a final partial byte; 8 characters pack into exactly 7
        // bytes and need none.
        if (bits > 0)
            out.write(value);
        return out.toByteArray();
    }

    @Test
    public void smsCodeFillsInAndOpensTheSignUpForm() throws Exception {
        MobileAuthActivity activity = Robolectric.setupActivity(MobileAuthActivity.class);
        choose(activity, R.id.rly_country_code, 1);
        assertEquals(activity.getString(R.string.country_code_tw), text(activity, R.id.txt_country_code));
        type(activity, R.id.et_mobile, "912340057");
        activity.findViewById(R.id.btn_send_security_code).performClick();
        Member.toast(R.string.code_send);
        // After a send the button is disabled, so a second code cannot be requested straight away.
        assertFalse(activity.findViewById(R.id.btn_send_security_code).isEnabled());

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra holds an array of raw PDUs, here a single one. The code in the message,
        // 0057, is the last four digits of the number typed above.
        sms.putExtra("pdus", new Object[]{pdu("Please enter 0057 to confirm your number.")});
        activity.sendBroadcast(sms);
        Wait.until(() -> text(activity, R.id.et_security_code).equals("0057"));

        activity.findViewById(R.id.btn_next).performClick();
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignUpInfoActivity.class.getName(), form.getComponent().getClassName());
        // phoneNumber joins the country code and the number with one space.
        assertEquals("886 912340057", form.getStringExtra("phoneNumber"));
        Wait.settle();
    }

    @Test
    public void aWrongCodeIsRefusedAndSignUpNeedsAValidatedNumber() throws Exception {
        MobileAuthActivity activity = Robolectric.setupActivity(MobileAuthActivity.class);
        choose(activity, R.id.rly_country_code, 1);
        type(activity, R.id.et_mobile, "912340059");
        activity.findViewById(R.id.btn_send_security_code).performClick();
        Member.toast(R.string.code_send);
        // 9999 is not the code sent, so the next step is refused with code_error and the screen
        // stays open.
        type(activity, R.id.et_security_code, "9999");
        activity.findViewById(R.id.btn_next).performClick();
        Member.toast(R.string.code_error);
        assertFalse(activity.isFinishing());
        Wait.settle();

        // The sign-up form of a number that was never validated is refused.
        Intent start = new Intent().putExtra("phoneNumber", "886 912340059");
        // Every field is filled validly and the passwords match, so the refusal can only come from
        // the number never having been validated.
        SignUpInfoActivity form = Robolectric.buildActivity(SignUpInfoActivity.class, start).setup().get();
        type(form, R.id.tv_Identity, "wuting");
        type(form, R.id.tv_Password, "secret59");
        type(form, R.id.tv_Password_Confirm, "secret59");
        type(form, R.id.tv_Contact, "Wu Ting");
        type(form, R.id.tv_Email, "wu.ting@jade-river.example");
        type(form, R.id.tv_Company, "Jade River Trading");
        choose(form, R.id.btn_role, 0);
        form.findViewById(R.id.btn_Register).performClick();
        Member.toast(R.string.sign_up_eeror_msg_10);
        Wait.settle();
    }

    @Test
    public void policyLinkShowsTheDocument() throws Exception {
        MobileAuthActivity activity = Robolectric.setupActivity(MobileAuthActivity.class);
        TextView privacy = (TextView) activity.findViewById(R.id.txt_privacy);
        Spanned text = (Spanned) privacy.getText();
        // The second clickable span in the privacy text opens the policy. Pending transactions are
        // run so that the dialog fragment tagged blur can be found.
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(privacy);
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("blur");
        WebView page = (WebView) dialog.getDialog().findViewById(R.id.wv_terms);
        assertEquals("file:///android_asset/Privacy_en.htm", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void signUpWithARoleThenLogInWithIt() throws Exception {
        // The code is sent and validated straight through ServerUtilities, so the number counts as
        // validated before the form opens; the code 0058 again matches the number's last four
        // digits.
        ServerUtilities server = new ServerUtilities(Robolectric.setupActivity(android.app.Activity.class), "StatusWithResult");
        server.Post("https://www.shipping-app.example/api/odata/aspnet_Users/Func.AuthMobile_Send", "{\"CountryCode\":\"886\",\"MobileNum\":\"912340058\",\"Platform\":\"M\"}");
        server.Post("https://www.shipping-app.example/api/odata/aspnet_Users/Func.AuthMobile_Validate", "{\"CountryCode\":\"886\",\"MobileNum\":\"912340058\",\"AuthCode\":\"0058\",\"Platform\":\"Android\"}");

        Intent start = new Intent().putExtra("phoneNumber", "886 912340058");
        SignUpInfoActivity activity = Robolectric.buildActivity(SignUpInfoActivity.class, start).setup().get();
        assertEquals("886 912340058", text(activity, R.id.txt_mobile));
        type(activity, R.id.tv_Identity, "zhaolei");
        type(activity, R.id.tv_Password, "jade2026");
        type(activity, R.id.tv_Password_Confirm, "jade2026");
        type(activity, R.id.tv_Contact, "Zhao Lei");
        type(activity, R.id.tv_Email, "zhao.lei@jade-river.example");
        type(activity, R.id.tv_Company, "Jade River Trading");
        choose(activity, R.id.btn_role, 0);
        // The confirmation is changed after the role choice, to check that a mismatch still blocks
        // registration; it is restored before the second click.
        type(activity, R.id.tv_Password_Confirm, "jade2062");
        activity.findViewById(R.id.btn_Register).performClick();
        assertEquals(activity.getString(R.string.alert_input_password_nomatch), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(activity, R.id.tv_Password_Confirm, "jade2026");
        activity.findViewById(R.id.btn_Register).performClick();
        Member.toast(R.string.sign_up_success);
        assertEquals(SignUpOrLogInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SignUpOrLogInActivity login = Robolectric.setupActivity(SignUpOrLogInActivity.class);
        // The login uses the identity chosen at sign-up, not the e-mail.
        type(login, R.id.et_account, "zhaolei");
        type(login, R.id.et_password, "jade2026");
        login.findViewById(R.id.btn_login).performClick();
        Wait.until(login::isFinishing);
        assertEquals("進出口公司", Application.getPreferences().getString("UserRole", ""));
        assertEquals("zhao.lei@jade-river.example", Application.getPreferences().getString("UserEmail", ""));
        // The new member's Me tab shows its counters, all zero.
        TextView points = (TextView) AccountTest.profileTab(Robolectric.setupActivity(BodyActivity.class)).findViewById(R.id.txt_bonus_point);
        // The new member's bonus point counter must settle at 0.
        Wait.until(() -> points.getText().toString().equals("0"));
        Wait.settle();
    }
}
