/*
 * Robolectric tests of the password-reset screen: each clears the shared preferences, sets up
 * ForgotPasswordActivity, types an address into the e-mail field and taps send. The first test
 * expects a successful request to leave a stored password that is neither empty nor "forgot123",
 * and then a profile query to return an object. The second test expects a blank address to be
 * refused with a toast, and an address no member uses to leave the password empty.
 */
package com.peltevan.client;

import android.widget.EditText;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.APICall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** A logged-out member asks for a new password by e-mail (the login screen starts it). */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void newPasswordIsStoredAndSignsIn() throws Exception {
        // Clearing first means only this test's reset can replace the empty default that
        // "Password" is read with below.
        Application.getPreferences().edit().clear().commit();
        ForgotPasswordActivity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);
        ((EditText) activity.findViewById(R.id.et_forgot_email)).setText("forgot@peltevan.example");
        activity.findViewById(R.id.btn_send).performClick();
        Member.toast(R.string.password_forgot_done);

        // The empty default serves as the "nothing stored" marker for both checks that follow.
        String password = Application.getPreferences().getString("Password", "");
        assertNotEquals("", password);
        assertNotEquals("forgot123", password);
        // The stand-in now takes the new password.
        Application.getPreferences().edit().putString("UserName", "forgot@peltevan.example").commit();
        // UserName is set only after the reset, so this query runs with the e-mail and whatever
        // password the reset stored; a non-null reply is the test's evidence of sign-in.
        assertNotNull(new APICall("User_Profile").fetchObject("?$expand=Company_Info,aspnet_Users"));
    }

    @Test
    public void emptyOrUnknownEmailChangesNothing() throws Exception {
        Application.getPreferences().edit().clear().commit();
        ForgotPasswordActivity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);
        ((EditText) activity.findViewById(R.id.et_forgot_email)).setText("  ");
        // The field holds only spaces, so the screen must trim the text to count it as empty; the
        // toast text is compared literally.
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("Please enter your E-mail.", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_forgot_email)).setText("nobody@peltevan.example");
        activity.findViewById(R.id.btn_send).performClick();
        // The reply for an unknown address is polled for by its exact toast text rather than
        // asserted at once.
        Member.waitFor(() -> "No member uses the e-mail address nobody@peltevan.example.".equals(ShadowToast.getTextOfLatestToast()));
        // The preferences were cleared at the start, so an empty password proves that neither
        // click stored one.
        assertEquals("", Application.getPreferences().getString("Password", ""));
    }
}
