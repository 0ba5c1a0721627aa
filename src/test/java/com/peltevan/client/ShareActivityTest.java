/*
 * Robolectric tests of the referral screen, the invitation list opened from it, and the sample
 * quote list. Covered are the referral counters, the share panel whose channel buttons each start
 * an intent carrying the referral link, the copy and rate buttons, and the error paths. Five of
 * the seven tests log in as BUYER first, build the activity with setup(), then read its views or
 * the intents recorded by its shadow. Started intents are consumed in order with
 * getNextStartedActivity, so each click's intent is checked before the next click.
 */
package com.peltevan.client;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.peltevan.client.BonusShopTest.BUYER;
import static com.peltevan.client.BonusShopTest.column;
import static com.peltevan.client.BonusShopTest.login;
import static com.peltevan.client.BonusShopTest.text;
import static com.peltevan.client.BonusShopTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Referral statistics, sharing the referral link, rating the app, the invitation list and the
 * sample quote list, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Expected referral link: a fixed prefix with BUYER appended, so it only matches a screen
     * built for the logged-in BUYER.
     */
    private static final String LINK = "https://www.shipmate.example/Share/?p=" + BUYER;

    /**
     * Registers a PackageInfo carrying only the package name with the Robolectric package manager,
     * making that package count as installed for the rest of the test.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The text an app is handed, looking through a chooser. */
    private static String sharedText(Intent intent) {
        // A chooser wraps the real share intent in EXTRA_INTENT; unwrapping it lets one extras
        // lookup serve chooser and direct intents alike.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // An ACTION_VIEW intent carries its text in sms_body, any other intent in EXTRA_TEXT.
        return intent.getStringExtra(Intent.ACTION_VIEW.equals(intent.getAction()) ? "sms_body" : Intent.EXTRA_TEXT);
    }

    @Test
    public void referralStatisticsCountUp() throws Exception {
        login(BUYER);
        ShareActivityActivity activity = Robolectric.buildActivity(ShareActivityActivity.class).setup().get();
        // All four texts are checked in one condition because each counter finishes on its own.
        // 33% agrees with 1 completed out of 3 invited.
        View root = activity.getWindow().getDecorView();
        // The counters count up from 0 on their own threads.
        waitFor(() -> text(root, R.id.txt_rate).equals("33%") && text(root, R.id.txt_invited).equals("3")
                && text(root, R.id.txt_completed).equals("1") && text(root, R.id.txt_earn_point).equals("200"));
    }

    @Test
    public void theLinkIsSharedOnEveryChannel() throws Exception {
        login(BUYER);
        // These three channels need their package present, so that a click starts an intent rather
        // than the not-installed toast checked in sharingToAMissingAppSaysSo.
        install("com.facebook.katana");
        install("jp.naver.line.android");
        install("com.whatsapp");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // This package is registered through an activity component instead of install(), giving
        // the package manager a resolvable activity in it.
        pm.addActivityIfNotPresent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        ShareActivityActivity activity = Robolectric.buildActivity(ShareActivityActivity.class).setup().get();

        // Share now must reveal the rly_share panel before any channel is tried.
        activity.findViewById(R.id.btn_share_now).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rly_share).getVisibility());
        // packages and channels are parallel arrays: entry i is the package the intent of
        // channels[i] must target. A null entry (message and e-mail) skips the target check, but
        // the link check still runs.
        List<String> packages = Arrays.asList("com.facebook.katana", "com.tencent.mm", "jp.naver.line.android", null, null, "com.whatsapp");
        int[] channels = {R.id.lly_share_fb, R.id.lly_share_wechat, R.id.lly_share_line, R.id.lly_share_message, R.id.lly_share_email, R.id.lly_share_whatsapp};
        for (int i = 0; i < channels.length; i++) {
            activity.findViewById(channels[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The shared text is the assertion message so a failure shows it whole; the link must
            // come last, right after a newline.
            assertTrue(sharedText(intent), sharedText(intent).endsWith("\n" + LINK));
            // A chooser is unwrapped so the target is read from the inner intent.
            Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            // The target may be named by an explicit component or by package only; both forms are
            // accepted.
            if (packages.get(i) != null)
                assertEquals(packages.get(i), target.getComponent() != null ? target.getComponent().getPackageName() : target.getPackage());
        }

        // Copy puts the bare link alone on the clipboard, without the message text the other
        // channels add, and confirms with a toast.
        activity.findViewById(R.id.lly_share_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        // Back with the panel open must hide it again.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.rly_share).getVisibility());
    }

    @Test
    public void rateTheAppOpensTheStore() {
        login(BUYER);
        ShareActivityActivity activity = Robolectric.buildActivity(ShareActivityActivity.class).setup().get();
        activity.findViewById(R.id.btn_give_score).performClick();

        // Rating opens a VIEW intent on a market URI naming this app's package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.peltevan.client", intent.getDataString());
    }

    @Test
    public void invitationListShowsEachReferee() throws Exception {
        login(BUYER);
        ShareActivityActivity share = Robolectric.buildActivity(ShareActivityActivity.class).setup().get();
        // The list row starts ShareActivityListActivity; that recorded intent is handed to
        // buildActivity so the list screen gets the same extras.
        share.findViewById(R.id.rly_share_list).performClick();
        ShareActivityListActivity activity = Robolectric.buildActivity(ShareActivityListActivity.class,
                shadowOf(share).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_invitation);
        // Rows are read only once an adapter is attached, since the list is filled after setup
        // returns.
        waitFor(() -> list.getAdapter() != null);

        // Three referees with one status each. Names, dates and statuses are compared column by
        // column, so row order is checked too.
        assertEquals(Arrays.asList("Wang Jun", "Chang Ya-ting", "Huang Li"), column(list, R.id.txt_name));
        assertEquals(Arrays.asList("2026-11-02", "2026-11-20", "2026-12-01"), column(list, R.id.txt_date));
        assertEquals(Arrays.asList("Completed", "No trade yet", "Not verified"), column(list, R.id.txt_status));
        // getView with a null convertView inflates a fresh row; the first row, Completed, must
        // show its status in a fixed colour.
        TextView status = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_status);
        assertEquals(Color.parseColor("#c30d23"), status.getCurrentTextColor());
    }

    @Test
    public void sampleQuoteListShowsFiveRoutes() {
        // No login is needed, and the five rows are read straight after setup with no wait.
        SimpleListActivity activity = Robolectric.buildActivity(SimpleListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_data);

        assertEquals(5, list.getAdapter().getCount());
        assertEquals("KEELUNG;TAIWAN", column(list, R.id.txt_loc_from_eng).get(0));
        assertEquals("SUAO;TAIWAN", column(list, R.id.txt_loc_from_eng).get(4));
        assertEquals("500", column(list, R.id.txt_cy20).get(0));
        // On the first route the Sunday marker is hidden and the Monday one shown.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.txt_sunday).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_monday).getVisibility());
    }

    // ---- error paths ----

    @Test
    public void sharingToAMissingAppSaysSo() {
        // No package is installed here, so both channels report the missing app by toast, and no
        // intent is started at all.
        login(BUYER);
        ShareActivityActivity activity = Robolectric.buildActivity(ShareActivityActivity.class).setup().get();
        activity.findViewById(R.id.lly_share_fb).performClick();
        assertEquals("Not installed: Facebook", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.lly_share_whatsapp).performClick();
        assertEquals("Not installed: WhatsApp", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void statisticsRefusedShowTheFailure() throws Exception {
        // Without a login the statistics load is refused: a toast reports it and the invited
        // counter stays at 0.
        ShareActivityActivity activity = Robolectric.buildActivity(ShareActivityActivity.class).setup().get();
        waitFor(() -> "The referral statistics could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.txt_invited));
    }
}
