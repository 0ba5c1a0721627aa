/*
 * Robolectric tests of the freight search and search-detail screens when they refuse a request,
 * driven through the helpers imported from FreightSearch. Each test sets the login state it needs,
 * either with Wait.logInBuyer or by clearing the preferences. It then clicks through a screen and
 * checks either the toast or the next screen started, which started finds. setUp fixes the locale
 * and resets the recorded toasts before each test, and tearDown calls Wait.settle after it.
 */
package com.peltevan.client;

import android.content.Intent;
import android.widget.TextView;

import com.peltevan.client.system.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Locale;

import static com.peltevan.client.FreightSearch.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The freight search's refusals: places not picked, nothing found, logged out, a quote gone, an area without a price. */
@RunWith(RobolectricTestRunner.class)
public class FreightSearchErrorsTest {

    @Before
    public void setUp() {
        // The truck test compares a Traditional Chinese toast literally, so the locale is fixed
        // before any screen is created.
        Locale.setDefault(Locale.TAIWAN);
        ShadowToast.reset();
    }

    @After
    public void tearDown() throws Exception {
        Wait.settle();
    }

    /**
     * Opens the search in mode 1 and writes both place texts straight into the fields, bypassing
     * the pickers, so the caller decides whether each place has a second line after the newline.
     */
    private static SearchFreightActivity airSearch(String from, String to) {
        SearchFreightActivity screen = open(SearchFreightActivity.class, new Intent().putExtra("searchType", 1));
        ((TextView) screen.findViewById(R.id.txt_from_loc)).setText(from);
        ((TextView) screen.findViewById(R.id.txt_to_loc)).setText(to);
        screen.findViewById(R.id.btn_search).performClick();
        return screen;
    }

    @Test
    public void nothingFoundAsksTheBuyerForAQuoteOthersAreTold() throws Exception {
        // A place typed rather than picked has no English half.
        Wait.logInBuyer();
        // The origin has no newline-separated second half, and the screen answers with the
        // auto_field message.
        airSearch("Hong Kong", "台北;台灣\nTAIPEI;TAIWAN");
        Member.toast(R.string.auto_field);
        // No quotes from Hong Kong to Taipei: the buyer is offered to ask for one.
        SearchFreightActivity screen = airSearch("香港;中國\nHONG KONG;CHINA", "台北;台灣\nTAIPEI;TAIWAN");
        // started passes over any other recorded starts and returns the QuoteNotFindActivity
        // intent, whose mapData carries the English half of the origin.
        Intent ask = started(screen, QuoteNotFindActivity.class);
        assertEquals("air", ask.getStringExtra("type"));
        assertEquals("HONG KONG;CHINA", ((HashMap<?, ?>) ask.getSerializableExtra("mapData")).get("LocFromEnglish"));
        // Logged out: asked to log in.
        Application.getPreferences().edit().clear().commit();
        // With the preferences cleared the buyer is logged out, so the same search now ends in the
        // log-in toast instead of a quote request.
        airSearch("香港;中國\nHONG KONG;CHINA", "台北;台灣\nTAIPEI;TAIWAN");
        Member.toast(R.string.quote_not_find_plz_login);
    }

    /**
     * Builds the detail extras from a real detail reply for serial 101, then rewrites the serial
     * in its text. For example, serial 999 turns "Serial":101 into "Serial":999 while the rest of
     * the reply stays as served.
     */
    private static AirSearchDetailActivity detail(int serial) throws Exception {
        HashMap<String, String> map = places(AirSearchTest.TAIPEI, AirSearchTest.HONG_KONG, "[]");
        map.put("result_detail", post("Query_Air_Detail", "{\"Serial\":101}").replace("\"Serial\":101", "\"Serial\":" + serial));
        return open(AirSearchDetailActivity.class, new Intent().putExtra("mapAirData", map).putExtra("fromClass", "Search"));
    }

    @Test
    public void loggedOutHeartAndContactGoToTheLogin() throws Exception {
        Application.getPreferences().edit().clear().commit();
        // After each tap the test waits for SignUpOrLogInActivity, so both the heart and contact
        // must lead to the log-in screen when logged out.
        AirSearchDetailActivity screen = detail(101);
        screen.findViewById(R.id.img_favorite).performClick();
        started(screen, SignUpOrLogInActivity.class);
        screen.findViewById(R.id.btn_contact_now).performClick();
        started(screen, SignUpOrLogInActivity.class);
    }

    @Test
    public void aQuoteTakenOffTheShelfIsNeitherSentNorOrdered() throws Exception {
        Wait.logInBuyer();
        // The test relies on serial 999 not being a quote on the shelf, so export and contact are
        // each refused after their confirm dialogs.
        AirSearchDetailActivity screen = detail(999);
        shadowOf(screen).clickMenuItem(R.id.export);
        tapInDialog(R.id.btn_ok);
        Member.toast(R.string.search_detail_qoute_off_shelves);
        screen.findViewById(R.id.btn_contact_now).performClick();
        tapInDialog(R.id.btn_ok);
        Member.toast(R.string.contact_us_fail);
    }

    @Test
    public void truckAreasWithoutAPrice() throws Exception {
        Wait.logInBuyer();
        // With searchType 3, each place field starts a screen for a result instead of taking typed
        // text.
        SearchFreightActivity screen = open(SearchFreightActivity.class, new Intent().putExtra("searchType", 3));
        for (int field : new int[]{R.id.txt_from_loc, R.id.txt_to_loc}) {
            screen.findViewById(field).performClick();
            // The reply is paired with the exact request that field made, so the screen treats it
            // as that field's answer; both fields get the same city and region.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                    new Intent().putExtra("City", "臺北市").putExtra("Region", "中正區"));
        }
        screen.findViewById(R.id.btn_search).performClick();
        // The toast is polled for because the search does not answer within the click.
        Screens.waitFor(() -> "抱歉，找不到給定區域的卡拖車報價".equals(ShadowToast.getTextOfLatestToast()));
    }
}
