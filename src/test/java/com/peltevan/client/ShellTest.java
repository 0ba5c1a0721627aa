/*
 * Robolectric tests of the app shell beyond start-up. Covered are a reset-password link routed
 * through WelcomeActivity, then the reset form and a login with the new password, and a refused
 * reset. Also covered are the role choice after the introduction, the promotion event page and the
 * task site whose URL carries the account, the location-change dialog, the placeholder e-mail
 * reminder, the home tiles, and the mail icon. Each test first prepares the stored user and
 * preferences, then builds the activity and follows the intents recorded by the activity's shadow.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.peltevan.client.system.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell: reset link, role choice, events, location, e-mail reminder, home. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Sets the text directly on the EditText, with no key events.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Runs pending fragment transactions first so a HomeFragment added during setup is attached,
     * then returns its view. Throws AssertionError when none is found.
     */
    private static View home(BodyActivity body) {
        body.getSupportFragmentManager().executePendingTransactions();
        for (Fragment fragment : body.getSupportFragmentManager().getFragments())
            if (fragment instanceof HomeFragment)
                return fragment.getView();
        throw new AssertionError("no home tab");
    }

    @Test
    public void resetLinkOpensTheResetScreenAndTheNewPasswordLogsIn() throws Exception {
        // The link names the target activity and the user id as query parameters. WelcomeActivity
        // must turn it into a ResetPasswordActivity start carrying uid as a string extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.shipping-portal.example/reset?act=com.peltevan.client.ResetPasswordActivity&uid=1104"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, link).setup().get();
        // The reset screen is started after setup returns, so the test peeks until an intent is
        // queued and only then consumes it.
        Member.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent reset = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("1104", reset.getStringExtra("uid"));

        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        // The two passwords differ by two swapped digits, so the first click must be rejected with
        // the no-match toast.
        type(activity, R.id.et_Password_New, "reset456");
        type(activity, R.id.et_Password_Confirm, "reset465");
        activity.findViewById(R.id.btn_Modify_Pwd).performClick();
        assertEquals(activity.getString(R.string.alert_input_password_nomatch), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_Password_Confirm, "reset456");
        activity.findViewById(R.id.btn_Modify_Pwd).performClick();
        // Once the pair matches, the done toast is shown and the login screen is started.
        Member.toast(R.string.password_reset_done);
        assertEquals(SignUpOrLogInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The login account belongs to uid 1104, so a stored UserId of 1104 shows the new password
        // took effect for that user.
        SignUpOrLogInActivity login = Robolectric.setupActivity(SignUpOrLogInActivity.class);
        type(login, R.id.et_account, "reset@peltevan.example");
        type(login, R.id.et_password, "reset456");
        login.findViewById(R.id.btn_login).performClick();
        Wait.until(login::isFinishing);
        assertEquals("1104", Application.getPreferences().getString("UserId", ""));
        Wait.settle();
    }

    @Test
    public void resetRefusedByTheServerIsNotReportedAsDone() throws Exception {
        // The reset for uid 9999 is refused: the modify_failed toast appears and no screen is
        // started.
        Intent reset = new Intent().putExtra("uid", "9999");
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        type(activity, R.id.et_Password_New, "another1");
        type(activity, R.id.et_Password_Confirm, "another1");
        activity.findViewById(R.id.btn_Modify_Pwd).performClick();
        Member.toast(R.string.modify_failed);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void afterTheIntroductionTheUserChoosesARole() throws Exception {
        // Moving the pager to item 4 is enough to start the role choice; no button is clicked.
        WelcomeIntroductionActivity intro = Robolectric.setupActivity(WelcomeIntroductionActivity.class);
        ((ViewPager) intro.findViewById(R.id.view_pager)).setCurrentItem(4);
        Intent choice = shadowOf(intro).getNextStartedActivity();
        assertEquals(RoleSelectorActivity.class.getName(), choice.getComponent().getClassName());

        RoleSelectorActivity roles = Robolectric.buildActivity(RoleSelectorActivity.class, choice).setup().get();
        // The vendor role leads to sign-up or login. A fresh selector is built for the buyer path,
        // which goes straight to BodyActivity.
        roles.findViewById(R.id.btn_vendor).performClick();
        assertEquals(SignUpOrLogInActivity.class.getName(), shadowOf(roles).getNextStartedActivity().getComponent().getClassName());
        RoleSelectorActivity again = Robolectric.setupActivity(RoleSelectorActivity.class);
        again.findViewById(R.id.btn_buyer).performClick();
        assertEquals(BodyActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promotionEventOpensAndItsTaskSiteCarriesTheAccount() throws Exception {
        // With a buyer logged in, BodyActivity starts the event page by itself after setup, so the
        // test waits for that intent.
        Wait.logInBuyer();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        Wait.until(() -> shadowOf(body).peekNextStartedActivity() != null);
        Intent event = shadowOf(body).getNextStartedActivity();
        assertEquals(ActivityDescActivity.class.getName(), event.getComponent().getClassName());
        // ShowType is a string extra: 1 for the event page, 2 for the task site below.
        assertEquals("1", event.getStringExtra("ShowType"));
        ActivityDescActivity page = Robolectric.buildActivity(ActivityDescActivity.class, event).setup().get();
        WebView web = (WebView) page.findViewById(R.id.wv_activity_info);
        assertEquals("https://www.promo-host.example/events/7?lang=zh-TW", shadowOf(web).getLastLoadedUrl());

        AccountTest.profileTab(body).findViewById(R.id.rly_daily_task).performClick();
        Intent tasks = shadowOf(body).getNextStartedActivity();
        assertEquals("2", tasks.getStringExtra("ShowType"));
        ActivityDescActivity site = Robolectric.buildActivity(ActivityDescActivity.class, tasks).setup().get();
        // Auth is the Base64 of account and password joined by a colon, with no line wrapping, and
        // each padding '=' percent-encoded as %3D. Here the 31 input bytes leave 2 padding
        // characters, giving %3D%3D.
        String auth = Base64.encodeToString("buyer@peltevan.example:buyer123".getBytes(), Base64.NO_WRAP);
        assertEquals("https://www.promo-host.example/events/7/tasks?Auth=" + auth.replace("=", "%3D") + "&lang=zh-CN",
                shadowOf((WebView) site.findViewById(R.id.wv_activity_info)).getLastLoadedUrl());
        Wait.settle();
    }

    @Test
    public void newLocationIsOfferedAndTakenOn() throws Exception {
        Wait.logInBuyer();
        // UserLoc differs from currentCountry and oldCountry is set, so BodyActivity offers the
        // new country in a dialog during setup.
        Application.getPreferences().edit().putString("UserLoc", "JAPAN").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("currentCountryPreferences", 0).edit()
                .putString("currentCountry", "TAIWAN").putString("oldCountry", "JAPAN").commit();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txt_prompt)).getText().toString().contains("TAIWAN"));
        // Accepting copies the current country into UserLoc and starts BodyActivity again.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("TAIWAN", Application.getPreferences().getString("UserLoc", ""));
        assertEquals(BodyActivity.class.getName(), AccountTest.next(body));
        Wait.settle();
    }

    @Test
    public void placeholderEmailIsRemindedAndLeadsToTheProfile() throws Exception {
        // The stored e-mail is a placeholder, and promptHomeBuyer is pre-set to 1. The latest
        // dialog after setup is then the e-mail reminder, whose OK leads to the profile screen.
        Member.logIn("1101", "profile@peltevan.example", "profile123", "進出口公司", "TBD20161101@mail-host.example");
        RuntimeEnvironment.getApplication().getSharedPreferences("promptPreferences", 0).edit().putString("promptHomeBuyer", "1").commit();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(ProfileDataActivity.class.getName(), AccountTest.next(body));
        Wait.settle();
    }

    @Test
    public void homeTilesOpenTheirScreens() throws Exception {
        Wait.logInBuyer();
        Application.getPreferences().edit().putString("UserLoc", "TAIWAN").commit();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        View home = home(body);
        home.findViewById(R.id.rly_sea).performClick();
        Intent search = shadowOf(body).getNextStartedActivity();
        assertEquals(SearchFreightActivity.class.getName(), search.getComponent().getClassName());
        // The sea tile passes searchType 2 as an int extra; the truck tile below passes 3.
        assertEquals(2, search.getExtras().getInt("searchType"));
        home.findViewById(R.id.rly_truck).performClick();
        assertEquals(3, shadowOf(body).getNextStartedActivity().getExtras().getInt("searchType"));
        home.findViewById(R.id.rly_clearance).performClick();
        assertEquals(ClearanceStatus.class.getName(), AccountTest.next(body));
        home.findViewById(R.id.rly_bonus_shop).performClick();
        assertEquals(BonusShopActivity.class.getName(), AccountTest.next(body));
        // The express tile answers with the construction toast.
        home.findViewById(R.id.rly_express).performClick();
        assertEquals(body.getString(R.string.menu_toast_construction), ShadowToast.getTextOfLatestToast());
        Wait.settle();
    }

    @Test
    public void mailIconOpensNoticesOrAsksGuestsToLogIn() throws Exception {
        // A guest tapping the mail icon is sent to sign-up or login; once a buyer is logged in,
        // the same icon opens the notices screen.
        BodyActivity guest = Robolectric.setupActivity(BodyActivity.class);
        home(guest).findViewById(R.id.img_broadcast).performClick();
        assertEquals(SignUpOrLogInActivity.class.getName(), AccountTest.next(guest));
        Wait.settle();

        Wait.logInBuyer();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        home(body).findViewById(R.id.img_broadcast).performClick();
        assertEquals(BroadCastActivity.class.getName(), AccountTest.next(body));
        Wait.settle();
    }
}
