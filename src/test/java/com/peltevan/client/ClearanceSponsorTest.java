/*
 * Drives the clearance sponsor screen under Robolectric after a login made through Member.logIn,
 * and checks the contact form that the screen fills from the member's profile. The first test
 * reads the four prefilled fields, opens the form, sends it, and expects a toast and the activity
 * finishing. The second logs in a member whose profile has no company and expects the name filled
 * while the company stays empty. logInBuyer is static so ClearanceStatusTest can reuse the same
 * account.
 */
package com.peltevan.client;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The clearance sponsor screen that a Status "9" row opens, and its contact form. */
@RunWith(RobolectricTestRunner.class)
public class ClearanceSponsorTest {

    /**
     * Shared with ClearanceStatusTest through a static import, so both suites query as the same
     * account.
     */
    static void logInBuyer() {
        Member.logIn("1001", "buyer@peltevan.example", "buyer123", "進出口公司", "buyer@peltevan.example");
    }

    @Test
    public void formIsPrefilledFromTheProfileAndSendConfirms() throws Exception {
        logInBuyer();
        ClearanceSponsorActivity activity = Robolectric.buildActivity(ClearanceSponsorActivity.class).setup().get();
        final EditText name = (EditText) activity.findViewById(R.id.edit_name);
        // Only the name field is polled; the other three field checks below rely on their values
        // arriving along with it.
        Member.waitFor(() -> name.getText().length() > 0);

        assertEquals("Lin Mei", name.getText().toString());
        assertEquals("886 912345678", ((EditText) activity.findViewById(R.id.edit_phone)).getText().toString());
        assertEquals("buyer@peltevan.example", ((EditText) activity.findViewById(R.id.edit_mail)).getText().toString());
        assertEquals("Formosa Trading Co.", ((EditText) activity.findViewById(R.id.edit_company)).getText().toString());

        // Tapping contact-now must hide the sponsor panel before the send button is used.
        activity.findViewById(R.id.rly_contact_now).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rly_sponsor).getVisibility());

        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("申請完成，將會有客服人員與您聯繫", ShadowToast.getTextOfLatestToast());
        // Sending closes the screen: isFinishing is already true right after the click.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMemberWithNoCompanyGetsTheRestOfTheFormFilled() throws Exception {
        Member.logIn("1105", "member@peltevan.example", "member123", "進出口公司", "member@peltevan.example");
        ClearanceSponsorActivity activity = Robolectric.buildActivity(ClearanceSponsorActivity.class).setup().get();
        final EditText name = (EditText) activity.findViewById(R.id.edit_name);
        Member.waitFor(() -> name.getText().length() > 0);

        assertEquals("Lee Hua", name.getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_company)).getText().toString());
    }
}
