/*
 * Checks that TermsActivity picks its document by the default locale, using the actName extra only
 * when the locale has no document of its own, and how leaving it sets the result. open builds the
 * activity with those extras, and assertShows checks both the URL the WebView loaded and that the
 * asset exists and holds the privacy text.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A terms document opened with the extras actName and mapRegister. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    private static TermsActivity open(HashMap<String, String> map) {
        // Every test passes the zh-TW file as actName, so an English or simplified-Chinese locale
        // proves the activity overrides the named document.
        Intent intent = new Intent().putExtra("actName", "Privacy_zh-TW.htm").putExtra("mapRegister", map);
        return Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
    }

    private static void assertShows(Activity activity, String asset) throws Exception {
        WebView webView = (WebView) activity.findViewById(R.id.wv_terms);
        // The Robolectric shadow records the last URL given to the WebView, so no page is actually
        // rendered.
        assertEquals("file:///android_asset/" + asset, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open(asset)) {
            // Opening the asset fails the test if the chosen file is missing from the app's
            // assets.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Privacy policy"));
        }
    }

    @Test
    public void documentOfTheLocaleShownAndBackReturnsTheForm() throws Exception {
        // Set before open because the activity reads the locale during setup.
        Locale.setDefault(Locale.US);
        HashMap<String, String> map = new HashMap<>();
        map.put("account", "newmember");
        TermsActivity activity = open(map);
        assertShows(activity, "Privacy_en.htm");

        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // HashMap equality compares contents, so this shows the form's entries come back through
        // the result.
        assertEquals(map, shadow.getResultIntent().getSerializableExtra("mapRegister"));
    }

    @Test
    public void otherLocaleShowsTheNamedDocumentAndCloseReturnsNothing() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        TermsActivity activity = open(new HashMap<String, String>());
        assertShows(activity, "Privacy_zh-TW.htm");
        // A second activity is opened after changing the locale; the first one, built under the
        // German locale, stays in use for the close check.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertShows(open(new HashMap<String, String>()), "Privacy_zh-CN.htm");

        activity.findViewById(R.id.img_close).performClick();
        assertTrue(activity.isFinishing());
        // Closing sets no result of its own, so the code stays at RESULT_CANCELED, the default.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
