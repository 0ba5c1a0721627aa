/*
 * Robolectric tests of the launch path. On a first run WelcomeActivity fills the local reference
 * database and preferences, then moves to the introduction; on a later run it checks the version
 * and moves to BodyActivity. The introduction pager handles back per page, and its last page leads
 * to the role choice. BodyActivity shows or hides tabs by the stored UserRole and swaps fragments
 * on tab clicks. Launched screens are read from the application shadow through nextStarted, and
 * logIn writes the user preferences directly so BodyActivity sees a logged-in user.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.peltevan.client.unit.DBOpen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up, the introduction and the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    /**
     * Skips queued intents with no component and returns the first explicit one, or null once the
     * queue is empty; the skipped intents are consumed.
     */
    private static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null)
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent;
    }

    /** Launches the launcher activity and returns the screen it goes on to. */
    private static Intent startApp() throws InterruptedException {
        // setup() runs create, start and resume. The welcome screen finishes on its own, and the
        // screen it started is read only after that.
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Screens.waitFor(welcome::isFinishing);
        return nextStarted();
    }

    @Test
    public void firstStartDownloadsTheReferenceDataThenShowsTheIntroduction() throws Exception {
        Intent next = startApp();
        // On a first run the next screen is the introduction.
        assertEquals(WelcomeIntroductionActivity.class.getName(), next.getComponent().getClassName());

        DBOpen dbOpen = new DBOpen(RuntimeEnvironment.getApplication());
        // The quantities come back as strings, one per reference table filled during the first
        // run.
        assertEquals("2", dbOpen.GetAirCarrierQuantity());
        assertEquals("3", dbOpen.GetOceanCarrierQuantity());
        assertEquals("4", dbOpen.GetOtherExpenseQuantity());
        // A location is looked up by region, country, city and transport mode, and the result
        // holds both language forms on two lines.
        assertEquals("上海;中國\nSHANGHAI;CHINA-CNSHA",
                dbOpen.GetLocName("華東", "中國", "上海", "ocean"));
        // The districts are stored too, so the truck pickers find them.
        assertEquals("台北市", dbOpen.GetCurrentCity("信義區"));
        // The first run writes dataPref and the current country as well, without the user choosing
        // one.
        SharedPreferences dataPref = RuntimeEnvironment.getApplication().getSharedPreferences("dataPref", 0);
        assertEquals(12, dataPref.getInt("count", 0));
        assertEquals("TAIWAN", RuntimeEnvironment.getApplication()
                .getSharedPreferences("currentCountryPreferences", 0).getString("currentCountry", ""));
    }

    @Test
    public void laterStartChecksTheVersionAndOpensTheMainScreen() throws Exception {
        // The first launch runs to completion, so the second WelcomeActivity takes the later-start
        // path.
        startApp();
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The get_version text is read right after setup, before waiting for the screen to finish.
        assertEquals(welcome.getString(R.string.get_version), ((TextView) welcome.findViewById(R.id.txt_initial)).getText().toString());
        Screens.waitFor(welcome::isFinishing);
        assertEquals(BodyActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The version check leaves its result in the static VersionData.VersionNum.
        assertEquals("1", com.peltevan.client.unit.VersionData.VersionNum);
    }

    @Test
    public void introductionPagesLeadToTheRoleChoice() throws Exception {
        WelcomeIntroductionActivity intro = Robolectric.buildActivity(WelcomeIntroductionActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);

        // Back on the first page asks before leaving the app.
        intro.onBackPressed();
        // On the first page, back opens a confirmation dialog rather than finishing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Back on a later page goes one page back instead.
        pager.setCurrentItem(2);
        intro.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(intro.isFinishing());

        // The start button is searched for among the pager's attached pages, because neighbouring
        // pages stay attached; only a visible one counts.
        pager.setCurrentItem(3);
        View start = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_start);
            if (button != null && button.getVisibility() == View.VISIBLE)
                start = button;
        }
        // start stays null, and this click throws, if no visible start button is found.
        start.performClick();
        assertTrue(intro.isFinishing());
        // The role choice comes between the introduction and the main screen.
        assertEquals(RoleSelectorActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Writes every user key in one commit; UserAccount and UserEmail both get the name argument.
     */
    private static void logIn(String id, String name, String password, String role) {
        com.peltevan.client.system.Application.getPreferences().edit().putString("UserId", id).putString("UserName", name)
                .putString("UserAccount", name).putString("Password", password).putString("UserRole", role)
                .putString("UserEmail", name).commit();
    }

    @Test
    public void mainTabsFollowTheRole() throws Exception {
        // With no user stored, the order, quote-return and freight-management tabs are all hidden.
        Activity guest = Robolectric.buildActivity(BodyActivity.class).setup().get();
        assertEquals(View.GONE, guest.findViewById(R.id.rly_order).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.rly_quote_return).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.rly_management_freight).getVisibility());

        // The buyer role shows quote-return but not freight management; the forwarder role below
        // shows the reverse.
        logIn("1001", "buyer@peltevan.example", "buyer123", "進出口公司");
        BodyActivity buyer = Robolectric.buildActivity(BodyActivity.class).setup().get();
        assertEquals(View.VISIBLE, buyer.findViewById(R.id.rly_quote_return).getVisibility());
        assertEquals(View.GONE, buyer.findViewById(R.id.rly_management_freight).getVisibility());
        buyer.findViewById(R.id.rly_order).performClick();
        // Tab clicks commit fragment transactions, which run on the main looper; idling it applies
        // them before the fragment manager is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(buyer.getSupportFragmentManager().findFragmentById(R.id.fl_body) != null);
        assertTrue(visible(buyer, MyOrderFragment.class));
        // Going back home must leave MyOrderFragment hidden or removed; visible reports false in
        // both cases.
        buyer.findViewById(R.id.rly_home).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(visible(buyer, HomeFragment.class));
        assertFalse(visible(buyer, MyOrderFragment.class));

        logIn("2001", "forwarder@peltevan.example", "forward123", "海空貨運代理");
        BodyActivity forwarder = Robolectric.buildActivity(BodyActivity.class).setup().get();
        assertEquals(View.GONE, forwarder.findViewById(R.id.rly_quote_return).getVisibility());
        assertEquals(View.VISIBLE, forwarder.findViewById(R.id.rly_management_freight).getVisibility());
        forwarder.findViewById(R.id.rly_management_freight).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(visible(forwarder, ManagementFreightFragment.class));
    }

    /**
     * True when an attached fragment of that type is not hidden. A removed fragment is absent from
     * getFragments, and a null entry fails isInstance.
     */
    private static boolean visible(BodyActivity activity, Class<?> type) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && !fragment.isHidden())
                return true;
        return false;
    }
}
