/*
 * Exercises the air freight screens against backend responses. SearchFreightActivity is used to
 * switch between transport modes, pick airports, browse routes and search vendors.
 * AirSearchResultActivity and AirResultByLineActivity list and resort quotes.
 * AirSearchDetailActivity shows one quote, toggles a favourite, contacts the seller and emails a
 * PDF. Screens are chained by taking the intent one screen started and building the next screen
 * from its extras, using the static helpers imported from FreightSearch. setUp fixes a Taiwan
 * locale, clears earlier toasts and logs the buyer in, and every test ends with Wait.settle.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.peltevan.client.system.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Locale;

import static com.peltevan.client.FreightSearch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Air freight search: the search screen, its results, routes, vendors and one quote. */
@RunWith(RobolectricTestRunner.class)
public class AirSearchTest {

    /**
     * Places are written as Chinese name;country, a slash, then English name;country. In the
     * Taiwan locale the to field shows both halves on two lines; in English only the part after
     * the slash is shown.
     */
    static final String TAIPEI = "台北;台灣/TAIPEI;TAIWAN", HONG_KONG = "香港;中國/HONG KONG;CHINA";

    @Before
    public void setUp() {
        // Labels are compared as they appear in Chinese; tests that need English set Locale.US
        // first thing.
        Locale.setDefault(Locale.TAIWAN);
        // Clears the toast record so getTextOfLatestToast cannot return a toast from an earlier
        // test.
        ShadowToast.reset();
        Wait.logInBuyer();
    }

    @After
    public void tearDown() throws Exception {
        Wait.settle();
    }

    private static Intent search(int type) {
        // A searchType of 1 opens the air tab, as the title and the visible "air_search" fragment
        // in switchBetweenAirOceanAndTruck confirm.
        return new Intent().putExtra("searchType", type);
    }

    @Test
    public void switchBetweenAirOceanAndTruck() {
        Locale.setDefault(Locale.US);
        Application.getPreferences().edit().putString("UserLoc", "TAIWAN").commit();
        SearchFreightActivity screen = open(SearchFreightActivity.class, search(1));
        assertEquals(screen.getString(R.string.menu_air_transport), text(screen, R.id.toolbar_title));
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("air_search").isVisible());
        int[] choices = {R.id.rly_select_ocean, R.id.rly_select_truck};
        int[] titles = {R.string.menu_ocean_shipment, R.string.menu_truck};
        String[] tags = {"ocean_search", "truck_search"};
        // For ocean and then truck, the test opens the title selector, picks the mode and idles
        // the main looper so the fragment switch runs, then checks the title and the visible
        // fragment. After both switches the air fragment must be hidden.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.rly_title_selector).performClick();
            screen.findViewById(choices[i]).performClick();
            shadowOf(screen.getMainLooper()).idle();
            assertEquals(screen.getString(titles[i]), text(screen, R.id.toolbar_title));
            assertTrue(screen.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
        }
        assertFalse(screen.getSupportFragmentManager().findFragmentByTag("air_search").isVisible());
    }

    @Test
    public void pickBothAirportsAndSearchInEnglish() throws Exception {
        Locale.setDefault(Locale.US);
        SearchFreightActivity screen = open(SearchFreightActivity.class, search(1));
        QuoteTestSupport.logInForwarderWithReferenceData(screen);
        // The forwarder helper runs first; the buyer is logged back in so that the picks and the
        // search run under the buyer account.
        Wait.logInBuyer();
        QuoteTestSupport.pick(screen, R.id.txt_from_loc, "TAIPEI");
        QuoteTestSupport.pick(screen, R.id.txt_to_loc, "HONG KONG");
        // English shows the English half only.
        assertEquals("TAIPEI;TAIWAN", text(screen, R.id.txt_from_loc));
        screen.findViewById(R.id.btn_search).performClick();
        // The search button starts the result screen, and that screen is built from the started
        // intent's extras; two quotes match this route.
        Intent results = started(screen, AirSearchResultActivity.class);
        AirSearchResultActivity list = open(AirSearchResultActivity.class, results.getExtras());
        assertEquals(2, ((ListView) list.findViewById(R.id.lst_air_search_result)).getCount());
    }

    @Test
    public void resortTheResultsByThe300KgPrice() throws Exception {
        // The result screen is built directly, with "mapAirData" holding both places and the
        // answer to the query posted with this JSON body, and with an empty "type" extra.
        AirSearchResultActivity screen = open(AirSearchResultActivity.class, new Intent().putExtra("type", "")
                .putExtra("mapAirData", places(TAIPEI, HONG_KONG, post("Query_Air?$orderby=hasPointReward%20desc",
                        "{\"LocationDeparture\":\"TAIPEI;TAIWAN\",\"LocationArrival\":\"HONG KONG;CHINA\"}"))));
        ListView list = (ListView) screen.findViewById(R.id.lst_air_search_result);
        assertEquals(2, list.getCount());
        // In the Taiwan locale the title ends with the arrival's Chinese name.
        assertTrue(text(screen, R.id.toolbar_title).endsWith(" 香港"));
        // Blue Wing gives no +300 kg price, so only Harbour Freight is left.
        shadowOf(screen).clickMenuItem(R.id.sequence);
        tapInDialog(R.id.rly_300);
        // Resorting finishes after the click returns, so the test polls until the list has shrunk
        // from 2 rows to 1.
        Screens.waitFor(() -> list.getCount() == 1);
        assertEquals("Harbour Freight Ltd.", text(Screens.row(list, 0), R.id.txt_company));
    }

    @Test
    public void browseRoutesAndUseARouteAsSearchInput() throws Exception {
        SearchFreightActivity screen = open(SearchFreightActivity.class, search(1));
        GridView routes = (GridView) screen.findViewById(R.id.gv_route);
        Screens.waitFor(() -> routes.getCount() > 0);
        // Stays -1 until a row's filter text reads CHINA; if several rows match, the last one
        // wins.
        int china = -1;
        for (int i = 0; i < routes.getCount(); i++)
            if (text(Screens.row(routes, i), R.id.txt_filter_condition).equals("CHINA"))
                china = i;
        Screens.tap(routes, china);
        Intent byLine = started(screen, AirResultByLineActivity.class);
        assertEquals("CHINA", byLine.getStringExtra("line"));

        // The route's quotes; a row's "more" brings its places back to the search page.
        AirResultByLineActivity lines = open(AirResultByLineActivity.class, byLine.getExtras());
        ListView list = (ListView) lines.findViewById(R.id.lst_air_search_result);
        assertEquals(2, list.getCount());
        Screens.tap(list, 0);
        // A row's dialog "more" entry finishes the route screen with a result whose "to" extra
        // holds both halves, joined by a newline.
        tapInDialog(R.id.rly_more);
        assertTrue(lines.isFinishing());
        Intent back = shadowOf(lines).getResultIntent();
        assertTrue(back.getStringExtra("to").endsWith("\nHONG KONG;CHINA"));
        // Robolectric does not deliver results, so the result intent is handed back to the search
        // screen against the intent it started for a result.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, back);
        assertEquals("香港;中國\nHONG KONG;CHINA", text(screen, R.id.txt_to_loc));
    }

    @Test
    public void resortARoutesQuotesByRating() throws Exception {
        // The route map carries the same keys a route row hands over, "Line", "Line_Cn" and
        // "DepartureCountry", along with the by-line query result.
        HashMap<String, String> line = new HashMap<>();
        line.put("Line", "CHINA");
        line.put("Line_Cn", "中國線");
        line.put("DepartureCountry", "TAIWAN");
        AirResultByLineActivity screen = open(AirResultByLineActivity.class, new Intent().putExtra("line", "CHINA").putExtra("mapLine", line)
                .putExtra("result", post("Query_ByLine_Air", "{\"CountryFrom\":\"TAIWAN\",\"Line\":\"CHINA\"}")));
        ListView list = (ListView) screen.findViewById(R.id.lst_air_search_result);
        shadowOf(screen).clickMenuItem(R.id.sequence);
        tapInDialog(R.id.rly_rating);
        // Sorting by rating reorders the rows in place, so the test polls until the first row is
        // Harbour Freight Ltd., then checks its shown rating.
        Screens.waitFor(() -> text(Screens.row(list, 0), R.id.txt_company).equals("Harbour Freight Ltd."));
        assertEquals("(4.5)", text(Screens.row(list, 0), R.id.txt_star));
    }

    @Test
    public void searchByForwarderAccount() throws Exception {
        SearchFreightActivity screen = open(SearchFreightActivity.class, search(1));
        screen.findViewById(R.id.rly_search_vendor).performClick();
        shadowOf(screen.getMainLooper()).idle();
        // Neither field: the screen asks for one.
        screen.findViewById(R.id.btn_search_vendor).performClick();
        // With both vendor fields empty, the button only shows this toast; filling the company
        // name alone is enough to search.
        assertEquals(screen.getString(R.string.enter_at_least_one), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_vendor_company)).setText("blue wing");
        screen.findViewById(R.id.btn_search_vendor).performClick();
        Intent vendor = started(screen, SearchVendorResultActivity.class);
        SearchVendorResultActivity list = open(SearchVendorResultActivity.class, vendor.getExtras());
        ListView rows = (ListView) list.findViewById(R.id.lst_air_search_result);
        assertEquals(2, rows.getCount());
        // A row opens its detail.
        Screens.tap(rows, 0);
        Intent detail = started(list, AirSearchDetailActivity.class);
        // The detail intent started from a vendor row carries "fromClass" set to "Vendor".
        assertEquals("Vendor", detail.getStringExtra("fromClass"));
    }

    @Test
    public void leavingBeforeTheAnswerComes() throws Exception {
        // Built through a controller, with an explicit component intent, so the test keeps hold of
        // the lifecycle and can move the screen on after setup.
        ActivityController<SearchFreightActivity> controller = Robolectric.buildActivity(SearchFreightActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchFreightActivity.class).putExtras(search(1))).setup();
        SearchFreightActivity screen = controller.get();
        screen.findViewById(R.id.rly_search_vendor).performClick();
        ((EditText) screen.findViewById(R.id.edit_vendor_company)).setText("blue wing");
        // The vendor search click runs through Wait.crashAfterLeaving together with the
        // controller; a null return is the passing case.
        assertNull(Wait.crashAfterLeaving(controller, () -> screen.findViewById(R.id.btn_search_vendor).performClick()));
    }

    @Test
    public void aQuoteTheForwarderPostsShowsInTheBuyersSearch() throws Exception {
        Member.logIn("2001", "forwarder@peltevan.example", "forward123", "海空貨運代理", "forwarder@peltevan.example");
        // The forwarder posts a Frankfurt to Hong Kong quote and keeps its serial; the buyer's
        // search on that route must then show exactly that one quote.
        int serial = ManagementFreightTest.postAirQuote("FRANKFURT;GERMANY", "HONG KONG;CHINA");
        Wait.logInBuyer();
        AirSearchResultActivity screen = open(AirSearchResultActivity.class, new Intent().putExtra("type", "")
                .putExtra("mapAirData", places("法蘭克福;德國/FRANKFURT;GERMANY", HONG_KONG, post("Query_Air?$orderby=hasPointReward%20desc",
                        "{\"LocationDeparture\":\"FRANKFURT;GERMANY\",\"LocationArrival\":\"HONG KONG;CHINA\"}"))));
        ListView list = (ListView) screen.findViewById(R.id.lst_air_search_result);
        assertEquals(1, list.getCount());
        assertEquals("China Airlines", text(Screens.row(list, 0), R.id.txt_carrier_english).trim());
        Screens.tap(list, 0);
        AirSearchDetailActivity detail = open(AirSearchDetailActivity.class, started(screen, AirSearchDetailActivity.class).getExtras());
        assertEquals("Harbour Freight Ltd.", text(detail, R.id.txt_company_name));
        assertTrue(text(detail, R.id.txt_valid_date).contains("2030/01/31"));
        // The forwarder, who posted the quote, is logged back in before the quote is dropped by
        // its serial.
        Member.logIn("2001", "forwarder@peltevan.example", "forward123", "海空貨運代理", "forwarder@peltevan.example");
        ManagementFreightTest.drop(serial);
    }

    private static AirSearchDetailActivity detail(int serial) throws Exception {
        AirSearchResultActivity results = open(AirSearchResultActivity.class, new Intent().putExtra("type", "")
                .putExtra("mapAirData", places(TAIPEI, HONG_KONG, post("Query_Air?$orderby=hasPointReward%20desc",
                        "{\"LocationDeparture\":\"TAIPEI;TAIWAN\",\"LocationArrival\":\"HONG KONG;CHINA\"}"))));
        ListView list = (ListView) results.findViewById(R.id.lst_air_search_result);
        // Serial 101 maps to the first row of the Taipei to Hong Kong results and any other serial
        // to the second, so detail(101) and detail(102) open the two quotes in list order.
        Screens.tap(list, serial == 101 ? 0 : 1);
        return open(AirSearchDetailActivity.class, started(results, AirSearchDetailActivity.class).getExtras());
    }

    @Test
    public void viewOneQuote() throws Exception {
        AirSearchDetailActivity screen = detail(101);
        assertEquals("Harbour Freight Ltd.", text(screen, R.id.txt_company_name));
        assertEquals("EVA Air", text(screen, R.id.txt_carrier_english).trim());
        // The quote shows exactly one row of other costs.
        assertEquals(1, ((android.widget.LinearLayout) screen.findViewById(R.id.lly_other_cost)).getChildCount());
    }

    @Test
    public void addAndRemoveAFavourite() throws Exception {
        AirSearchDetailActivity screen = detail(102);
        ImageView heart = (ImageView) screen.findViewById(R.id.img_favorite);
        // The heart is compared by the resource its drawable was made from. The first click must
        // change it and the second must bring it back; both changes happen later, so each one is
        // polled.
        int before = shadowOf(heart.getDrawable()).getCreatedFromResId();
        heart.performClick();
        Screens.waitFor(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() != before);
        heart.performClick();
        Screens.waitFor(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == before);
        // The static refresh flag on the result screen is left set after the favourite changes.
        assertTrue(AirSearchResultActivity.isNeedRefresh);
    }

    private static int orders() throws Exception {
        // Counts the buyer's orders with DeliveryMethod 2 and Status 1 by splitting the JSON text
        // on "OrderId", which yields one more piece than there are orders. For example, 2 orders
        // give 3 pieces; since both counts carry the same extra 1, their difference is the change
        // in orders.
        return new com.peltevan.client.unit.APICall("User_Order/Func.Get_Orders").fetchObject("(DeliveryMethod=2,Status=1)")
                .toString().split("\"OrderId\"").length;
    }

    @Test
    public void contactTheSeller() throws Exception {
        AirSearchDetailActivity screen = detail(101);
        int before = orders();
        screen.findViewById(R.id.btn_contact_now).performClick();
        // Contacting the seller asks for confirmation. A second dialog then appears, recognised by
        // its subtitle view, and its OK starts BodyActivity on the air orders.
        tapInDialog(R.id.btn_ok);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_subtitle) != null);
        tapInDialog(R.id.btn_ok);
        Intent orders = started(screen, BodyActivity.class);
        assertEquals("order", orders.getStringExtra("Type"));
        assertEquals("air", orders.getStringExtra("OrderType"));
        // The orders screens list it: one order more in progress.
        assertEquals(before + 1, orders());
    }

    @Test
    public void emailTheQuoteAsPdf() throws Exception {
        AirSearchDetailActivity screen = detail(101);
        // The export menu item asks for confirmation before the PDF is emailed and the success
        // toast is shown.
        shadowOf(screen).clickMenuItem(R.id.export);
        tapInDialog(R.id.btn_ok);
        Member.toast(R.string.search_detail_pdf_send_success);
    }
}
