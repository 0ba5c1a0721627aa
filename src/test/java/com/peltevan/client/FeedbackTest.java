/*
 * Fills the contact-us form under Robolectric and sends it. fill sets name, mobile, mail and
 * content but leaves the topic empty. The first test picks a topic from the sheet, then expects a
 * success toast and a cleared form. The second sends without a login and expects first a topic
 * toast, then a mail-format toast, with the form left as typed.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Contact us with a topic chosen from the sheet. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Works for EditText fields too, since they are TextViews.
     */
    private static String text(FeedbackActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the mail address varies between callers, so one test can pass a malformed one.
     */
    private static FeedbackActivity fill(String mail) {
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Lin Mei");
        ((EditText) activity.findViewById(R.id.edit_mobile)).setText("0912345678");
        ((EditText) activity.findViewById(R.id.edit_mail)).setText(mail);
        ((EditText) activity.findViewById(R.id.edit_content)).setText("Can I pay my orders in US dollars?");
        return activity;
    }

    @Test
    public void messageWithChosenTopicSent() throws Exception {
        Member.logIn("1001", "buyer@peltevan.example", "buyer123", "進出口公司", "buyer@peltevan.example");
        final FeedbackActivity activity = fill("buyer@peltevan.example");
        activity.findViewById(R.id.rly_theme).performClick();
        Member.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) sheet.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.contact_us_platform_problems), text(activity, R.id.txt_theme));

        activity.findViewById(R.id.toolbar_send).performClick();
        Member.toast(R.string.contact_us_comments_send_success);
        // Sent: the form is cleared for the next message.
        assertEquals("", text(activity, R.id.txt_theme));
        assertEquals("", text(activity, R.id.edit_content));
    }

    @Test
    public void missingTopicOrBadMailIsNotSent() throws Exception {
        // No login here, and the address has no dot after the domain name.
        FeedbackActivity activity = fill("buyer@peltevan");
        activity.findViewById(R.id.toolbar_send).performClick();
        // A missing topic is reported before the address is checked.
        assertEquals(activity.getString(R.string.select_topic), ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.txt_theme)).setText(activity.getString(R.string.contact_us_solutions));
        activity.findViewById(R.id.toolbar_send).performClick();
        assertEquals(activity.getString(R.string.search_detail_mail_format_error), ShadowToast.getTextOfLatestToast());
        // A rejected send leaves the typed fields as they were.
        assertEquals("Lin Mei", text(activity, R.id.edit_name));
    }
}
