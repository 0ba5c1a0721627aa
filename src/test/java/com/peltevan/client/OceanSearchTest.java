/*
 * Drives the ocean freight search screens under Robolectric: the search form with its route
 * dialogs, the result list, the list by shipping line, search by forwarder account, and the detail
 * of one quote. Each next screen is opened by hand from the extras of the intent the previous
 * screen started, because Robolectric only records started intents and does not launch them.
 * results() builds the result screen from a posted sea query, and detail() taps that list's first
 * row and reopens the detail it starts. Each test starts in the Taiwan locale with toasts cleared
 * and a buyer logged in, and settles pending work afterwards.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Locale;

import static com.peltevan.client.FreightSearch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ocean freight search: ports by route dialogs, results, lines, vendors and one quote. */
@RunWith(RobolectricTestRunner.class)
public class OceanSearchTest {

    /**
     * Each port holds a Chinese and an English "city;country" pair, separated by "/"; the English
     * halves match LocationDeparture and LocationArrival in the query that results() posts.
     */
    static final String KEELUNG = "基隆;台灣/KEELUNG;TAIWAN", SHANGHAI = "上海;中國/SHANGHAI;CHINA";

    @Before
    public void setUp() {
        // Fixed before any screen opens so that locale-dependent text matches the Chinese strings
        // the tests assert; the English-search test overrides it.
        Locale.setDefault(Locale.TAIWAN);
        // Cleared so that a toast left from earlier work cannot satisfy a later toast assertion.
        ShadowToast.reset();
        Wait.logInBuyer();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for outstanding background calls so they cannot run into the next test.
        Wait.settle();
    }

    /**
     * The query orders by hasPointReward descending, so rewarded quotes come first; the result
     * screen reads its ports and consign type from the mapOceanData extra.
     */
    private static OceanSearchResultActivity results() throws Exception {
        HashMap<String, String> map = places(KEELUNG, SHANGHAI, post("Query_Sea?$orderby=hasPointReward%20desc",
                "{\"LocationDeparture\":\"KEELUNG;TAIWAN\",\"LocationArrival\":\"SHANGHAI;CHINA\",\"ConsignType\":\"CY\"}"));
        // The result screen expects the consign type next to the ports; CY matches the ConsignType
        // in the posted query.
        map.put("ConsignType", "CY");
        return open(OceanSearchResultActivity.class, new Intent().putExtra("mapOceanData", map).putExtra("type", ""));
    }

    private static OceanSearchDetailActivity detail() throws Exception {
        OceanSearchResultActivity results = results();
        // The row tap only records a start of the detail screen; its extras are then fed to open()
        // so that the detail loads the tapped quote.
        Screens.tap((ListView) results.findViewById(R.id.lst_ocean_search_result), 0);
        return open(OceanSearchDetailActivity.class, started(results, OceanSearchDetailActivity.class).getExtras());
    }

    @Test
    public void pickPortsByRouteDialogsAndSearchInEnglish() throws Exception {
        // Overrides setUp's Taiwan locale for this test only.
        Locale.setDefault(Locale.US);
        SearchFreightActivity screen = open(SearchFreightActivity.class, new Intent().putExtra("searchType", 2));
        // Loads reference data under a forwarder login; the buyer must log back in afterwards,
        // because the search runs as the buyer.
        QuoteTestSupport.logInForwarderWithReferenceData(screen);
        Wait.logInBuyer();
        // Each port is picked through three dialogs in turn; on the departure side the first two
        // levels both read 台灣.
        screen.findViewById(R.id.img_loc_from).performClick();
        pickInRouteDialog("台灣");
        pickInRouteDialog("台灣");
        pickInRouteDialog("基隆");
        screen.findViewById(R.id.img_loc_to).performClick();
        pickInRouteDialog("華東");
        pickInRouteDialog("中國");
        pickInRouteDialog("上海");
        // Even in the US locale the field shows the Chinese pair on the first line and the English
        // pair on the second.
        assertEquals("上海;中國\nSHANGHAI;CHINA", text(screen, R.id.txt_to_loc));
        // Takes the first entry of the consign-type sheet.
        QuoteTestSupport.chooseInSheet(screen, R.id.btn_consign_type, 0);
        screen.findViewById(R.id.btn_search).performClick();
        OceanSearchResultActivity list = open(OceanSearchResultActivity.class, started(screen, OceanSearchResultActivity.class).getExtras());
        ListView rows = (ListView) list.findViewById(R.id.lst_ocean_search_result);
        // Harbour Freight's quote tops the list.
        assertEquals("Harbour Freight Ltd.", text(Screens.row(rows, 0), R.id.txt_company));
    }

    @Test
    public void resortResultsBy45HqLeavesNoneAndTheLegendOpens() throws Exception {
        OceanSearchResultActivity screen = results();
        ListView rows = (ListView) screen.findViewById(R.id.lst_ocean_search_result);
        // None of these quotes gives a 45'HQ price.
        shadowOf(screen).clickMenuItem(R.id.sequence);
        tapInDialog(R.id.rly_45hq);
        // The list is polled, since it changes after the re-sort rather than at the tap.
        Screens.waitFor(() -> rows.getCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rly_no_data).getVisibility());
        // The icon legend.
        shadowOf(screen).clickMenuItem(R.id.icon_desc);
        // The icon legend opens as a dialog, and its close image dismisses it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tapInDialog(R.id.img_close);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void browseLinesResortAndUseALineAsSearchInput() throws Exception {
        SearchFreightActivity screen = open(SearchFreightActivity.class, new Intent().putExtra("searchType", 2));
        GridView lines = (GridView) screen.findViewById(R.id.gv_route);
        // The line grid fills only after its data loads, so the test waits for a first cell before
        // tapping.
        Screens.waitFor(() -> lines.getCount() > 0);
        Screens.tap(lines, 0);
        Intent byLine = started(screen, OceanResultByLineActivity.class);
        // The first line is CHINA, passed on in the "line" extra.
        assertEquals("CHINA", byLine.getStringExtra("line"));
        OceanResultByLineActivity list = open(OceanResultByLineActivity.class, byLine.getExtras());
        ListView rows = (ListView) list.findViewById(R.id.lst_ocean_search_result);
        assertEquals(3, rows.getCount());
        // Shortest voyage first (Keelung and Kaohsiung to Shanghai, 3 and 4 days, then Ningbo).
        shadowOf(list).clickMenuItem(R.id.sequence);
        tapInDialog(R.id.rly_voyage_day);
        // Sorting by voyage days moves the Ningbo quote last, to index 2 of the 3 rows.
        Screens.waitFor(() -> text(Screens.row(rows, 2), R.id.txt_loc_to_eng).contains("NINGBO"));
        // A row's "more" fills the port page.
        Screens.tap(rows, 0);
        // "More" on a row finishes the line list with a result; the next line delivers it to the
        // search form, as if the startActivityForResult call had returned.
        tapInDialog(R.id.rly_more);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("上海;中國\nSHANGHAI;CHINA", text(screen, R.id.txt_to_loc));
        // The form takes both the destination port and the CY consign type from the chosen line.
        assertTrue(text(screen, R.id.btn_consign_type).startsWith("CY"));
    }

    @Test
    public void searchByForwarderAccountShowsTheReward() throws Exception {
        SearchFreightActivity screen = open(SearchFreightActivity.class, new Intent().putExtra("searchType", 2));
        screen.findViewById(R.id.rly_search_vendor).performClick();
        // Runs queued main-looper tasks so that the vendor search panel is ready before the
        // account is typed.
        shadowOf(screen.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.edit_vendor_account)).setText("forwarder@peltevan.example");
        screen.findViewById(R.id.btn_search_vendor).performClick();
        SearchVendorResultActivity list = open(SearchVendorResultActivity.class, started(screen, SearchVendorResultActivity.class).getExtras());
        ListView rows = (ListView) list.findViewById(R.id.lst_air_search_result);
        // Serials 201 and 203 must be the first two rows, and at least four rows come back.
        assertTrue(rows.getCount() >= 4);
        // Serial 201 is rewarded, 203 is not.
        assertEquals(View.VISIBLE, Screens.row(rows, 0).findViewById(R.id.img_reward).getVisibility());
        assertEquals(View.GONE, Screens.row(rows, 1).findViewById(R.id.img_reward).getVisibility());
    }

    @Test
    public void addAndRemoveAFavouriteFromTheResults() throws Exception {
        OceanSearchResultActivity screen = results();
        ListView rows = (ListView) screen.findViewById(R.id.lst_ocean_search_result);
        // The heart is compared by the resource id it was drawn from, so the first tap must change
        // it and the second must restore it.
        int before = heart(rows);
        Screens.row(rows, 0).findViewById(R.id.img_favorite).performClick();
        Screens.waitFor(() -> heart(rows) != before);
        Screens.row(rows, 0).findViewById(R.id.img_favorite).performClick();
        Screens.waitFor(() -> heart(rows) == before);
    }

    private static int heart(ListView rows) {
        // getCreatedFromResId gives the resource id the drawable was inflated from, which
        // identifies which heart image is shown.
        return shadowOf(((ImageView) Screens.row(rows, 0).findViewById(R.id.img_favorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void viewOneQuote() throws Exception {
        // A device in UTC reads the quote's own day.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        OceanSearchDetailActivity screen = detail();
        // Restored once the detail screen has loaded, so that later steps and tests see the
        // original zone.
        java.util.TimeZone.setDefault(zone);
        assertEquals("Harbour Freight Ltd.", text(screen, R.id.txt_company_name));
        assertEquals("forwarder@peltevan.example", text(screen, R.id.txt_company_id));
        assertTrue(text(screen, R.id.txt_valid_date).contains("2027/12/31"));
    }

    private static int orders() throws Exception {
        // Counts orders with DeliveryMethod=1 and Status=1 by splitting the JSON text on
        // "OrderId": n orders give n+1 parts (two orders give 3, none gives 1), and tests only
        // compare counts.
        return new com.peltevan.client.unit.APICall("User_Order/Func.Get_Orders").fetchObject("(DeliveryMethod=1,Status=1)")
                .toString().split("\"OrderId\"").length;
    }

    @Test
    public void contactTheSeller() throws Exception {
        OceanSearchDetailActivity screen = detail();
        int before = orders();
        screen.findViewById(R.id.btn_contact_now).performClick();
        // The first OK confirms contacting the seller; a second dialog with a subtitle follows,
        // and its OK starts BodyActivity on the orders.
        tapInDialog(R.id.btn_ok);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_subtitle) != null);
        tapInDialog(R.id.btn_ok);
        Intent orders = started(screen, BodyActivity.class);
        // The orders screen is told to show ocean orders.
        assertEquals("ocean", orders.getStringExtra("OrderType"));
        // The orders screens list it: one order more in progress.
        assertEquals(before + 1, orders());
    }

    @Test
    public void emailTheQuoteAsPdfAfterATypo() throws Exception {
        OceanSearchDetailActivity screen = detail();
        // The export menu opens a mail dialog prefilled with the buyer's address.
        shadowOf(screen).clickMenuItem(R.id.export);
        EditText mail = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_email);
        assertEquals("buyer@peltevan.example", mail.getText().toString());
        // An address without a dot in its domain is refused with the format-error toast, and the
        // dialog stays open for a correction.
        mail.setText("buyer@peltevan");
        tapInDialog(R.id.btn_ok);
        assertEquals(screen.getString(R.string.search_detail_mail_format_error), ShadowToast.getTextOfLatestToast());
        mail.setText("buyer@peltevan.example");
        tapInDialog(R.id.btn_ok);
        // After the corrected address, the send-success string is checked through Member.toast.
        Member.toast(R.string.search_detail_pdf_send_success);
    }
}
