/*
 * Drives BodyActivity's profile tab under Robolectric, both logged in and logged out. It checks
 * the header counters, that log out clears the stored account, log in through
 * SignUpOrLogInActivity, the notice badge, and the rows that start sub-screens. Each test first
 * puts the account in place (Member.logIn, Wait.logInBuyer or cleared preferences) and only then
 * builds BodyActivity. It then reaches the tab through profileTab and reads the screens it started
 * through next. Most tests end with Wait.settle.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltevan.client.model.Constant;
import com.peltevan.client.system.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab: header and counters, log out, log in, notices, sub-screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** BodyActivity's profile tab, opened from the bottom bar; returns the tab's view. */
    static View profileTab(BodyActivity body) {
        body.findViewById(R.id.rly_profile).performClick();
        // Clicking the bottom-bar row only queues the fragment change, so the pending transactions
        // are committed here. Without that, the fragment list could lack the profile fragment or
        // its view could still be null.
        body.getSupportFragmentManager().executePendingTransactions();
        // Scans every attached fragment because other tab fragments can be attached too, and
        // returns the view of the first ProfileMenuFragment found.
        for (Fragment fragment : body.getSupportFragmentManager().getFragments())
            if (fragment instanceof ProfileMenuFragment)
                return fragment.getView();
        // Fails with a clear message when no profile fragment is attached, instead of a null view
        // breaking a later findViewById.
        throw new AssertionError("no profile tab");
    }

    /** The next screen the activity started, past the promotion event BodyActivity opens by itself. */
    static String next(android.app.Activity activity) {
        // Each call takes the next intent from the shadow's queue in start order, so the loop
        // moves past every ActivityDescActivity intent in turn. If the queue runs out first, the
        // null intent throws on getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent.getComponent().getClassName().equals(ActivityDescActivity.class.getName()))
            intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void memberHeaderShowsCountersAndLogOutClearsTheAccount() throws Exception {
        Member.logIn("2001", "forwarder@peltevan.example", "forward123", "海空貨運代理", "forwarder@peltevan.example");
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        View tab = profileTab(body);
        TextView total = (TextView) tab.findViewById(R.id.txt_total_transaction);
        // The total counter is filled in later than the first layout, so the test polls until it
        // reads 31 before reading the account and rating texts.
        Wait.until(() -> total.getText().toString().equals("31"));
        assertEquals("forwarder@peltevan.example", ((TextView) tab.findViewById(R.id.txt_account)).getText().toString());
        assertEquals("4.8", ((TextView) tab.findViewById(R.id.txt_rating)).getText().toString());

        tab.findViewById(R.id.btn_logout).performClick();
        // Log out first asks for confirmation; pressing OK in the latest dialog is what actually
        // logs out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Member.toast(R.string.menu_success_logout);
        // The removed "UserName" preference is the sign that the account was cleared.
        assertFalse(Application.getPreferences().contains("UserName"));
        // After logging out, the tab starts BodyActivity again.
        assertEquals(BodyActivity.class.getName(), next(body));
        Wait.settle();
    }

    @Test
    public void refusedMemberDataIsReported() throws Exception {
        // This password is one the server refuses, so fetching member data fails and the tab must
        // show the failure toast.
        Member.logIn("1001", "buyer@peltevan.example", "stale-password", "進出口公司", "buyer@peltevan.example");
        profileTab(Robolectric.setupActivity(BodyActivity.class));
        Member.toast(R.string.member_data_get_fail);
        Wait.settle();
    }

    @Test
    public void logInFromTheProfileTabShowsTheAccount() throws Exception {
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        profileTab(body).findViewById(R.id.btn_login).performClick();
        // With no account stored, the tab's login button leads to the login screen.
        assertEquals(SignUpOrLogInActivity.class.getName(), next(body));

        // Robolectric only records the started intent, so the login screen is built here on its
        // own.
        SignUpOrLogInActivity login = Robolectric.setupActivity(SignUpOrLogInActivity.class);
        ((EditText) login.findViewById(R.id.et_account)).setText("buyer@peltevan.example");
        ((EditText) login.findViewById(R.id.et_password)).setText("buyer12");
        login.findViewById(R.id.btn_login).performClick();
        // The first try uses a wrong password and must stay on the screen with the password error;
        // the second try, with the right password, finishes the screen.
        Member.toast(R.string.password_error);
        ((EditText) login.findViewById(R.id.et_password)).setText("buyer123");
        login.findViewById(R.id.btn_login).performClick();
        Wait.until(login::isFinishing);
        Wait.settle();

        // Builds BodyActivity from the intent the login screen started, so any extras it set carry
        // over into the new tab.
        BodyActivity again = Robolectric.buildActivity(BodyActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        View tab = profileTab(again);
        assertEquals("buyer@peltevan.example", ((TextView) tab.findViewById(R.id.txt_account)).getText().toString());
        // The row under this id shows only once a buyer is logged in.
        assertEquals(View.VISIBLE, again.findViewById(R.id.rly_quote_return).getVisibility());
        Wait.settle();
    }

    @Test
    public void noticeBadgeOpensTheNoticesWhichMarkThemRead() throws Exception {
        Wait.logInBuyer();
        // Seeds the "unread" flag in the "Notification" preferences and the message text, before
        // the activity is built, so the badge and the notice screen have content.
        RuntimeEnvironment.getApplication().getSharedPreferences("Notification", 0).edit().putString("unread", "unread").commit();
        Constant.pushMessage = "Your air order was confirmed";
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        View tab = profileTab(body);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.img_broad_cast_new).getVisibility());
        tab.findViewById(R.id.img_broad_cast).performClick();
        Intent notices = shadowOf(body).getNextStartedActivity();
        assertEquals(BroadCastActivity.class.getName(), notices.getComponent().getClassName());

        BroadCastActivity screen = Robolectric.buildActivity(BroadCastActivity.class, notices).setup().get();
        assertEquals("Your air order was confirmed", ((TextView) screen.findViewById(R.id.txt_message)).getText().toString());
        // Opening the notices overwrites the flag with an empty string rather than removing it, so
        // the null default is never returned here.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("Notification", 0).getString("unread", null));
        Wait.settle();
    }

    @Test
    public void memberRowsOpenTheirScreensAndAskLoggedOutUsersToLogIn() throws Exception {
        Wait.logInBuyer();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        View tab = profileTab(body);
        // The two arrays are parallel: rows[i] must start screens[i], so their order has to match.
        int[] rows = {R.id.rly_profile, R.id.rly_favorite, R.id.rly_setting, R.id.rly_exchange_record, R.id.rly_share, R.id.rly_feedback};
        Class<?>[] screens = {ProfileInfoChangeActivity.class, FavoritesActivity.class, SystemSettingActivity.class,
                BonusExchangeRecordActivity.class, ShareActivityActivity.class, FeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(body));
        }
        Wait.settle();

        // Clearing every preference logs the buyer out, so the settings row must ask for a login
        // instead of opening the settings screen.
        Application.getPreferences().edit().clear().commit();
        BodyActivity guest = Robolectric.setupActivity(BodyActivity.class);
        profileTab(guest).findViewById(R.id.rly_setting).performClick();
        assertEquals(SignUpOrLogInActivity.class.getName(), next(guest));
        Wait.settle();
    }
}
