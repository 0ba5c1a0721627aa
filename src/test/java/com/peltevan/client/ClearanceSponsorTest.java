package com.peltevan.client;

import android.view.View;
import android.widget.EditText;

import com.peltevan.client.system.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CB6: the clearance sponsor screen that a Status "9" row opens, and its contact form. */
@RunWith(RobolectricTestRunner.class)
public class ClearanceSponsorTest {

    /** Logs in as the buyer the way the login screen stores it. */
    static void logInBuyer() {
        Application.getPreferences().edit().putString("UserId", "1001").putString("UserName", "buyer@peltevan.example")
                .putString("UserAccount", "buyer@peltevan.example").putString("Password", "buyer123")
                .putString("UserRole", "進出口公司").putString("UserEmail", "buyer@peltevan.example").commit();
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    @Test
    public void formIsPrefilledFromTheProfileAndSendConfirms() throws Exception {
        logInBuyer();
        ClearanceSponsorActivity activity = Robolectric.buildActivity(ClearanceSponsorActivity.class).setup().get();
        final EditText name = (EditText) activity.findViewById(R.id.edit_name);
        await(() -> name.getText().length() > 0);

        assertEquals("Lin Mei", name.getText().toString());
        assertEquals("buyer@peltevan.example", ((EditText) activity.findViewById(R.id.edit_mail)).getText().toString());
        assertEquals("Formosa Trading Co.", ((EditText) activity.findViewById(R.id.edit_company)).getText().toString());

        activity.findViewById(R.id.rly_contact_now).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rly_sponsor).getVisibility());

        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("申請完成，將會有客服人員與您聯繫", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
