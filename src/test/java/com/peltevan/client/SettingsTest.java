/*
 * Tests SystemSettingActivity and BodyActivity against the user-profile service: the push settings
 * saved on a first visit, and a language change that updates the server, the country preference
 * and BodyActivity's restart flag. It also covers a base-data update and its shown count, and the
 * update offer driven by the static VersionData fields. The default locale, the restart flag and
 * VersionNum are all static, so they are reset after each test to keep one test's changes out of
 * the next.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peltevan.client.unit.APICall;
import com.peltevan.client.unit.VersionData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: push and language settings, language, base data, the update offer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A language change sets the JVM's default locale and asks BodyActivity to restart: undo both. */
    @After
    public void restoreLocale() {
        // With VersionNum at 0, the version check shows the is_last_version toast rather than the
        // update dialog.
        java.util.Locale.setDefault(java.util.Locale.US);
        BodyActivity.isNeedRestartPage = false;
        VersionData.VersionNum = "0";
    }

    private static JsonObject pushSetting() throws Exception {
        // The first push-setting record is fetched anew on each call, so the waits below see the
        // server's latest values.
        return new APICall("User_Profile/Func.GetPushSetting").fetchObject("()").get(0).getAsJsonObject();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A first visit must fill AllowTransport on the server and leave PreferredLang as zh-TW. On a
     * second visit the screen shows 繁體中文, and picking the second language in the dialog finishes
     * the screen. That leaves zh-CN on the server, country CN saved and the restart flag set.
     */
    @Test
    public void firstVisitSavesDefaultsAndLanguageChoiceIsSaved() throws Exception {
        Member.logIn("2001", "forwarder@peltevan.example", "forward123", "海空貨運代理", "forwarder@peltevan.example");
        SystemSettingActivity activity = Robolectric.setupActivity(SystemSettingActivity.class);
        Wait.until(() -> !pushSetting().get("AllowTransport").isJsonNull());
        assertEquals("zh-TW", pushSetting().get("PreferredLang").getAsString());
        Wait.settle();

        SystemSettingActivity again = Robolectric.setupActivity(SystemSettingActivity.class);
        Wait.until(() -> text(again, R.id.txt_language).equals("繁體中文"));
        again.findViewById(R.id.rly_language).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        Wait.until(again::isFinishing);
        assertEquals("zh-CN", pushSetting().get("PreferredLang").getAsString());
        assertEquals("CN", RuntimeEnvironment.getApplication().getSharedPreferences("currentCountryPreferences", 0).getString("country", ""));
        assertTrue(BodyActivity.isNeedRestartPage);
        Wait.settle();
    }

    /**
     * Tapping update must show the success toast, store a positive count in dataPref and show that
     * count after the last_update label.
     */
    @Test
    public void updatingBaseDataShowsTheNewCount() throws Exception {
        Wait.logInBuyer();
        SystemSettingActivity activity = Robolectric.setupActivity(SystemSettingActivity.class);
        Wait.settle();
        activity.findViewById(R.id.btn_update).performClick();
        Member.toast(R.string.preference_update_success);
        int count = RuntimeEnvironment.getApplication().getSharedPreferences("dataPref", 0).getInt("count", 0);
        assertTrue(count > 0);
        // The label is the string followed directly by the number, so a count of 120 shows
        // last_update then 120.
        assertEquals(activity.getString(R.string.last_update) + count, text(activity, R.id.txt_data_total));
        Wait.settle();
    }

    /**
     * With VersionNum 0 the version row only shows the latest-version toast. With 999 and a file
     * URL it opens the update dialog, and OK must start an intent typed as an Android package
     * archive.
     */
    @Test
    public void newerVersionIsOfferedAndDownloadedForTheInstaller() throws Exception {
        Wait.logInBuyer();
        SystemSettingActivity activity = Robolectric.setupActivity(SystemSettingActivity.class);
        Wait.settle();
        VersionData.VersionNum = "0";
        activity.findViewById(R.id.rly_version).performClick();
        assertEquals(activity.getString(R.string.is_last_version), ShadowToast.getTextOfLatestToast());

        VersionData.VersionNum = "999";
        VersionData.FileUrl = "https://www.shipping-app.example/download/client.apk";
        activity.findViewById(R.id.rly_version).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_version), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    /**
     * Starting BodyActivity with VersionNum 999 must show the same update dialog straight away,
     * with no tap.
     */
    @Test
    public void bodyOffersTheUpdateOnStart() throws Exception {
        VersionData.VersionNum = "999";
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(body.getString(R.string.update_version), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        Wait.settle();
    }
}
