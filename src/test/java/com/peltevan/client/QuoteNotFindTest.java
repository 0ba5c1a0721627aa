/*
 * Opens the form that asks forwarders for a quote, with mapData holding the ports and with "type"
 * and "source" extras as the search or result screens would set them, then sends it and reads the
 * toast that answers. The source sets the title and the type sets the unit and whether a volume
 * row shows. A sent request is kept on the server, so the same request again is refused as a
 * duplicate; a refusal while logged out leaves the form open.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Asking forwarders for a quote when none fits: the form as the search and result
 * screens open it, sent to the stand-in, which keeps the request.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteNotFindTest {

    @Before
    public void setUp() {
        Locale.setDefault(Locale.TAIWAN);
        ShadowToast.reset();
    }

    /**
     * The Chinese port names are fixed here, while the English names vary per test.
     */
    private static Activity open(String type, String source, String fromEnglish, String toEnglish) {
        HashMap<String, String> mapData = new HashMap<>();
        mapData.put("LocFromChinese", "上海;中國");
        mapData.put("LocFromEnglish", fromEnglish);
        mapData.put("LocToChinese", "洛杉磯;美國");
        mapData.put("LocToEnglish", toEnglish);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuoteNotFindActivity.class)
                .putExtra("mapData", mapData).putExtra("type", type).putExtra("source", source);
        return Robolectric.buildActivity(QuoteNotFindActivity.class, intent).setup().get();
    }

    /**
     * Waits for any toast at all, so a toast left over from earlier would answer at once; this is
     * why setUp and the duplicate check reset toasts first.
     */
    private static String send(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_send).performClick();
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void askForAnOceanCfsQuoteFromAnEmptySearch() throws Exception {
        Wait.logInBuyer();
        Activity activity = open("ocean_cfs", "search", "SHANGHAI;CHINA", "LOS ANGELES;U.S.A.");
        // Opened from a search, the form shows the quote_not_find title, and the CFS type measures
        // in TON.
        assertEquals(activity.getString(R.string.quote_not_find), ((TextView) activity.findViewById(R.id.txt_not_found_title)).getText().toString());
        assertEquals("TON", ((TextView) activity.findViewById(R.id.txt_unit)).getText().toString());

        EditText vol = activity.findViewById(R.id.edit_vol);
        // A volume typed as "." alone is completed to "0.".
        vol.setText(".");
        // A lone decimal point is completed to "0.".
        assertEquals("0.", vol.getText().toString());
        vol.setText("2.5");
        ((EditText) activity.findViewById(R.id.edit_cbm)).setText("3");
        ((EditText) activity.findViewById(R.id.edit_message)).setText("Pallets, weekly");

        assertEquals(activity.getString(R.string.search_result_return_success), send(activity));
        // A successful send closes the form.
        Screens.waitFor(activity::isFinishing);

        // The stand-in kept it: the same request again is refused as a duplicate.
        ShadowToast.reset();
        // Opening from "result" does not matter here: the same ports and type count as the same
        // request.
        Activity again = open("ocean_cfs", "result", "SHANGHAI;CHINA", "LOS ANGELES;U.S.A.");
        assertEquals(activity.getString(R.string.search_result_have_same_return), send(again));
        Screens.waitFor(again::isFinishing);
    }

    @Test
    public void askForAnAirQuoteFromTheResults() throws Exception {
        Wait.logInBuyer();
        Activity activity = open("air", "result", "TAIPEI;TAIWAN", "TOKYO;JAPAN");
        // Opened from results, the title changes to prices_dissatisfied, and the air type measures
        // in KG.
        assertEquals(activity.getString(R.string.prices_dissatisfied), ((TextView) activity.findViewById(R.id.txt_not_found_title)).getText().toString());
        assertEquals("KG", ((TextView) activity.findViewById(R.id.txt_unit)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_vol)).setText("120");

        assertEquals(activity.getString(R.string.search_result_return_success), send(activity));
        Screens.waitFor(activity::isFinishing);
    }

    @Test
    public void refusedRequestsKeepTheFormOpen() throws Exception {
        // Logged out: the stand-in refuses it and the form stays for another try.
        Activity activity = open("ocean_cy", "search", "KEELUNG;TAIWAN", "HAMBURG;GERMANY");
        // The CY type hides the volume row.
        assertEquals(View.GONE, activity.findViewById(R.id.rly_vol).getVisibility());
        assertEquals(activity.getString(R.string.search_result_return_error), send(activity));
        assertFalse(activity.isFinishing());
        // The progress wheel is hidden once the refused call returns.
        Screens.waitFor(() -> activity.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
    }
}
