/*
 * Robolectric tests of the forwarder's quote management tab in BodyActivity. They cover on-shelf
 * and off-shelf lists, switching from air to ocean, the filter screens, editing, deleting, mailing
 * a PDF, and failures after a quote vanishes or the login is refused. setUp fixes the locale and
 * logs in a forwarder with reference data. open builds the main screen, taps the tab and stores
 * its fragment view, which child, list and started build on. Screens started from the tab are only
 * recorded, so tests build them from the captured intent and hand their results back with
 * receiveResult.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.APICall;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ServerUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Map;

import static com.peltevan.client.QuoteTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Managing my quotes as a forwarder: browse, filter, edit, delete, PDF. */
@RunWith(RobolectricTestRunner.class)
public class ManagementFreightTest {

    /**
     * host and tab are set by open and used by the instance helpers, so those must run after open.
     */
    BodyActivity host;
    View tab;

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.TAIWAN);
        // A bare Activity is built only to serve as the context for the login before any screen
        // under test exists.
        logInForwarderWithReferenceData(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Opens the management tab of the main screen. */
    void open() throws InterruptedException {
        host = Robolectric.buildActivity(BodyActivity.class).setup().get();
        // Tapping the management entry attaches ManagementFreightFragment, whose view appears only
        // after creation, hence the wait.
        host.findViewById(R.id.rly_management_freight).performClick();
        // Ends only when the tab view is found and the child tagged air_management is attached,
        // since the list helpers start from that child.
        waitFor(() -> {
            for (Fragment fragment : host.getSupportFragmentManager().getFragments())
                if (fragment instanceof ManagementFreightFragment && fragment.getView() != null)
                    tab = fragment.getView();
            return tab != null && child("air_management") != null;
        });
    }

    /** The next screen the tab starts (the main screen's own event page aside). */
    ShadowActivity.IntentForResult started() throws InterruptedException {
        // Starts of ActivityDescActivity are removed and ignored; peek leaves the first other
        // start queued for the get below.
        waitFor(() -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(host).peekNextStartedActivityForResult()) != null
                    && next.intent.getComponent().getClassName().equals(ActivityDescActivity.class.getName()))
                shadowOf(host).getNextStartedActivityForResult();
            return next != null;
        });
        // Removes the entry the wait stopped at, so a second call sees the following start.
        return shadowOf(host).getNextStartedActivityForResult();
    }

    Fragment child(String tag) {
        // Returns null until the child with that tag is attached; open's wait covers
        // air_management.
        return host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The list of one page (0 on shelf, 1 off shelf) of a child, once both have loaded. */
    ListView list(String tag, int page) throws InterruptedException {
        ViewPager pager = (ViewPager) child(tag).getView().findViewById(R.id.view_pager);
        // Both pages must exist and both lists must have an adapter, so callers can take page 0 or
        // 1 without another wait.
        waitFor(() -> pager.getChildCount() == 2 && ((ListView) pager.getChildAt(0).findViewById(R.id.list_quote)).getAdapter() != null
                && ((ListView) pager.getChildAt(1).findViewById(R.id.list_quote)).getAdapter() != null);
        return (ListView) pager.getChildAt(page).findViewById(R.id.list_quote);
    }

    /** The list of the filter page with this title, once its options are in. */
    static ListView filterPage(Activity filter, String title) throws InterruptedException {
        ViewPager pages = (ViewPager) filter.findViewById(R.id.view_pager);
        // A one-element array lets the lambda keep the page it finds; a later page with the same
        // title overwrites an earlier one.
        ListView[] page = new ListView[1];
        waitFor(() -> {
            for (int i = 0; i < pages.getChildCount(); i++)
                if (text(pages.getChildAt(i), R.id.txt_status).equals(title))
                    page[0] = (ListView) pages.getChildAt(i).findViewById(R.id.list_filter);
            // A page with the right title but no adapter yet keeps the wait going while its
            // options load.
            return page[0] != null && page[0].getAdapter() != null;
        });
        return page[0];
    }

    /**
     * Builds each row fresh and returns the first index whose from and to texts both match
     * exactly, or -1; callers test the result with >= 0 or < 0.
     */
    static int row(ListView list, String from, String to) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.txt_from).equals(from) && text(row, R.id.txt_to).equals(to))
                return i;
        }
        return -1;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Posts an air quote as the upload screen does and returns its serial. */
    static int postAirQuote(String from, String to) throws Exception {
        // Built like an upload-screen body with one price band from 45 to 99 kg; Serial is sent as
        // -1, and the real serial is looked up afterwards.
        String body = "{\"LocationDeparture\":\"" + from + "\",\"LocationArrival\":\"" + to + "\",\"Carrier\":\"China Airlines - 中華航空\","
                + "\"Restriction\":\"\",\"MinFreight\":0,\"ClosingDay\":\"0,1,0,0,0,0,0\",\"IsShow\":true,\"ValidDate\":\"2030/01/31\",\"Serial\":-1,"
                + "\"IsAllowLateCome\":false,\"IsAllowMonthlyPay\":false,\"ACL\":\"\",\"Currency\":\"USD\","
                + "\"Freight\":[{\"MinKGs\":45,\"MaxKGs\":99,\"Price\":88.0}],\"OtherExpenses\":[]}";
        // The "string" mode gives the reply as text, and any reply but OK fails the test before
        // the lookup.
        assertEquals("OK", new ServerUtilities(RuntimeEnvironment.getApplication(), "string")
                .Post("https://www.quote-portal.example/api/odata/Freight/Func.Quotation_PostAir", body).toString());
        // The first listed quote whose arrival ends with "/" plus to gives the serial; for to =
        // TOKYO;JAPAN, an arrival ending "/TOKYO;JAPAN" matches.
        for (JsonElement quote : new APICall("Freight/Func.Quotation_GetList").fetchObject("(DeliveryMethod=2,NearExpired=null,IsExpired=false,Carriers='',Lines='')"))
            if (quote.getAsJsonObject().get("LocationArrival").getAsString().endsWith("/" + to))
                return quote.getAsJsonObject().get("Serial").getAsInt();
        throw new AssertionError("not posted");
    }

    static void drop(int serial) throws Exception {
        // The serial is sent as a one-element array, e.g. 57 gives {"Serial":[57]}.
        new ServerUtilities(RuntimeEnvironment.getApplication(), "StatusWithResult")
                .Post("https://www.quote-portal.example/api/odata/Freight/Func.Quotation_Drop", "{\"Serial\":[" + serial + "]}");
    }

    @Test
    public void browseMyQuotesOnAndOffShelfAndSwitchToOcean() throws Exception {
        open();
        ListView onShelf = list("air_management", 0), offShelf = list("air_management", 1);
        View mine = onShelf.getAdapter().getView(row(onShelf, "台北", "東京"), null, onShelf);
        assertEquals("日本線", text(mine, R.id.txt_route));
        assertEquals("China Airlines", text(mine, R.id.txt_carrier_english));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.img_pdf).getVisibility());
        // The expired quote, shown to one buyer, is off shelf, without the PDF button.
        View expired = offShelf.getAdapter().getView(row(offShelf, "台北", "法蘭克福"), null, offShelf);
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.img_pdf).getVisibility());
        assertEquals("2020/05/02", text(expired, R.id.txt_date));
        assertEquals(View.VISIBLE, expired.findViewById(R.id.img_three_people).getVisibility());
        View airPage = child("air_management").getView();
        // The header count is built from the adapter's own row count, so the check holds for
        // however many quotes the server lists.
        assertEquals("On shelf(" + onShelf.getAdapter().getCount() + " quotes)", text(airPage, R.id.txt_on_shelf));

        // Picking ocean hides the air child and shows the ocean child rather than replacing it,
        // which the wait checks.
        tab.findViewById(R.id.rly_title_selector).performClick();
        tab.findViewById(R.id.rly_select_ocean).performClick();
        waitFor(() -> child("air_management").isHidden() && !child("ocean_management").isHidden());
        assertEquals("Manage ocean freight quote", ((TextView) tab.findViewById(R.id.toolbar_title)).getText().toString());
        // list waits on the ocean child's own pager, which fills only after the switch.
        assertTrue(row(list("ocean_management", 0), "基隆", "上海") >= 0);
        assertTrue(row(list("ocean_management", 1), "高雄", "東京") >= 0);
    }

    @Test
    public void filterMyAirQuotesByCarrierAndSort() throws Exception {
        open();
        list("air_management", 0);
        tab.findViewById(R.id.img_filter).performClick();
        // An empty strFilterSelect03 in the request shows that no carrier was chosen before.
        ShadowActivity.IntentForResult request = started();
        assertEquals("", request.intent.getStringExtra("strFilterSelect03"));
        // The filter is built from the captured intent, because the tap only records the start.
        Activity filter = Robolectric.buildActivity(QuoteManagementFilterAirActivity.class, request.intent).setup().get();
        ListView sort = filterPage(filter, "Sort by");
        // Position 3 of the sort page is tapped; the reopened filter later reports it as "Most
        // viewed".
        sort.getAdapter().getView(3, null, sort).performClick();
        // The carriers come from the server: tap China Airlines on the carrier page.
        filter.findViewById(R.id.img_filter03).performClick();
        ListView carriers = filterPage(filter, "Airline");
        int china = -1;
        for (int i = 0; i < carriers.getAdapter().getCount(); i++)
            if (text(carriers.getAdapter().getView(i, null, carriers), R.id.txt_filter_condition).equals("中華航空"))
                china = i;
        carriers.getAdapter().getView(china, null, carriers).performClick();
        filter.findViewById(R.id.btn_send).performClick();
        // Sending finishes the filter; its result is then handed to the host under the original
        // request so the tab's result handling runs.
        waitFor(filter::isFinishing);
        shadowOf(host).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        ListView onShelf = list("air_management", 0);
        assertTrue(row(onShelf, "台北", "東京") >= 0);
        for (int i = 0; i < onShelf.getAdapter().getCount(); i++)
            assertEquals("China Airlines", text(onShelf.getAdapter().getView(i, null, onShelf), R.id.txt_carrier_english));
        // An empty off-shelf page shows the carrier filter applies there too, not only on shelf.
        assertEquals(0, list("air_management", 1).getAdapter().getCount());
        // The choices go back in when the filter opens again.
        tab.findViewById(R.id.img_filter).performClick();
        Intent again = started().intent;
        // The chosen carrier comes back as the combined "English - Chinese" text used when
        // posting.
        assertEquals("China Airlines - 中華航空", again.getStringExtra("strFilterSelect03"));
        assertEquals("Most viewed", again.getStringExtra("strFilterSelect01"));
    }

    @Test
    public void tapMyQuoteToEditIt() throws Exception {
        open();
        ListView onShelf = list("air_management", 0);
        int mine = row(onShelf, "台北", "東京");
        // The row view is built fresh and passed with the index as both position and id.
        onShelf.performItemClick(onShelf.getAdapter().getView(mine, null, onShelf), mine, mine);
        Intent edit = started().intent;
        // uploadType 1 opens the form as the air management screen, matching the title asserted
        // below; the ocean add button sends 2.
        assertEquals(1, edit.getIntExtra("uploadType", 0));
        Activity form = Robolectric.buildActivity(UploadFreightActivity.class, edit).setup().get();
        assertEquals("Manage air freight quote", ((TextView) form.findViewById(R.id.toolbar_title)).getText().toString());
        // The form shows the carrier as Chinese over English, the reverse order of the "English -
        // Chinese" text that is posted.
        assertEquals("中華航空\nChina Airlines", ((TextView) form.findViewById(R.id.txt_carrier)).getText().toString());
    }

    @Test
    public void deleteMyQuote() throws Exception {
        // The quote deleted here is one freshly posted, so the Taipei–Tokyo quote other tests look
        // for stays listed.
        int serial = postAirQuote("TOKYO;JAPAN", "FRANKFURT;GERMANY");
        open();
        ListView onShelf = list("air_management", 0);
        int mine = row(onShelf, "東京", "法蘭克福");
        // The listener is called directly with a null view; the long press opens a confirm dialog
        // whose OK asks for the delete.
        onShelf.getOnItemLongClickListener().onItemLongClick(onShelf, null, mine, mine);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "The quote has been taken down".equals(ShadowToast.getTextOfLatestToast()));
        // The server is queried for the serial itself, so the test checks the delete reached it,
        // not only the toast.
        assertEquals(0, new APICall("Freight/Func.Quotation_GetAir").fetchObject("(Serial=" + serial + ")").size());
        // The row leaves the list only after a reload, so it is polled for.
        waitFor(() -> row(onShelf, "東京", "法蘭克福") < 0);
    }

    @Test
    public void emailMyQuoteAsPdf() throws Exception {
        open();
        ListView onShelf = list("air_management", 0);
        onShelf.getAdapter().getView(row(onShelf, "台北", "東京"), null, onShelf).findViewById(R.id.img_pdf).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // lly_email holds one row per address, and the first starts with the logged-in forwarder's
        // address.
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.lly_email);
        assertEquals("forwarder@peltevan.example", text(rows.getChildAt(0), R.id.edit_email));
        // img_add appends a second address row, which the test then fills as a TextView.
        dialog.findViewById(R.id.img_add).performClick();
        // A harmless slip: an address without its domain is refused before anything is sent.
        ((TextView) rows.getChildAt(1)).setText("agent@");
        // An invalid address is refused while the dialog stays open, so the same dialog can be
        // corrected and sent.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("The e-mail address is not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((TextView) rows.getChildAt(1)).setText("agent@harbour.example");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "The PDF has been sent".equals(ShadowToast.getTextOfLatestToast()));
        // The addresses are kept for the autocomplete.
        assertEquals("[agent@harbour.example]", new DBOpen(host).GetEmailAddress("2001", "agent").toString());
        onShelf.getAdapter().getView(row(onShelf, "台北", "東京"), null, onShelf).findViewById(R.id.img_pdf).performClick();
        AutoCompleteTextView first = (AutoCompleteTextView)
                ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.lly_email)).getChildAt(0);
        // Typing the prefix "age" makes the autocomplete offer the stored address as a map under
        // the "email" key.
        first.setText("age");
        assertEquals("agent@harbour.example", ((Map<?, ?>) first.getAdapter().getItem(0)).get("email"));
    }

    @Test
    public void aQuoteGoneMeanwhileCannotBeDeletedOrSent() throws Exception {
        postAirQuote("LOS ANGELES;U.S.A.", "TOKYO;JAPAN");
        open();
        ListView onShelf = list("air_management", 0);
        int stale = row(onShelf, "洛杉磯", "東京");
        // The row view is taken before the drop, so it still belongs to the removed quote when
        // clicked.
        View row = onShelf.getAdapter().getView(stale, null, onShelf);
        // The serial is read from the adapter's item map and dropped on the server behind the
        // screen's back.
        drop(Integer.parseInt(((Map<?, ?>) onShelf.getAdapter().getItem(stale)).get("Serial").toString()));

        row.findViewById(R.id.img_pdf).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Both actions go out with the stale serial, and each refusal has its own toast.
        waitFor(() -> "This quote has been taken off the shelf".equals(ShadowToast.getTextOfLatestToast()));

        onShelf.getOnItemLongClickListener().onItemLongClick(onShelf, null, stale, stale);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "The item could not be deleted".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Switches the tab as the first test does and waits until the ocean child is visible.
     */
    void showOcean() throws InterruptedException {
        tab.findViewById(R.id.rly_title_selector).performClick();
        tab.findViewById(R.id.rly_select_ocean).performClick();
        waitFor(() -> !child("ocean_management").isHidden());
    }

    @Test
    public void aQuotePostedFromTheTabShowsInMyList() throws Exception {
        open();
        showOcean();
        list("ocean_management", 0);
        tab.findViewById(R.id.img_add_freight).performClick();
        ShadowActivity.IntentForResult request = started();
        // The add button in ocean mode sends 2, not the 1 used when editing an air quote.
        assertEquals(2, request.intent.getIntExtra("uploadType", 0));
        UploadFreightActivity form = Robolectric.buildActivity(UploadFreightActivity.class, request.intent).setup().get();
        // pick, chooseInSheet and closingDayAndDeadline come from QuoteTestSupport; places and
        // carrier are chosen by typed fragments.
        pick(form, R.id.txt_from_loc, "kaoh");
        pick(form, R.id.txt_to_loc, "angel");
        pick(form, R.id.txt_carrier, "yang");
        chooseInSheet(form, R.id.btn_consign_type, 1);
        ((TextView) form.findViewById(R.id.edit_cbm)).setText("39");
        ((TextView) form.findViewById(R.id.edit_voyage)).setText("18");
        closingDayAndDeadline(form, "Mon");
        chooseInSheet(form, R.id.btn_public, 0);
        form.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "The quote is posted".equals(ShadowToast.getTextOfLatestToast()));
        // The form's result is read after backing out and passed to the host, so the ocean list
        // can refresh.
        form.onBackPressed();
        shadowOf(host).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        ListView onShelf = list("ocean_management", 0);
        // The new Kaohsiung–Los Angeles row is polled for because the list refills after the
        // result.
        waitFor(() -> row(onShelf, "高雄", "洛杉磯") >= 0);
    }

    @Test
    public void filterMyOceanQuotesByLine() throws Exception {
        open();
        showOcean();
        list("ocean_management", 0);
        tab.findViewById(R.id.img_filter).performClick();
        ShadowActivity.IntentForResult request = started();
        // In ocean mode the filter button starts the ocean filter screen rather than the air one.
        assertEquals(QuoteManagementFilterOceanActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity filter = Robolectric.buildActivity(QuoteManagementFilterOceanActivity.class, request.intent).setup().get();
        filter.findViewById(R.id.img_filter04).performClick();
        ListView lines = filterPage(filter, "Line");
        for (int i = 0; i < lines.getAdapter().getCount(); i++)
            if (text(lines.getAdapter().getView(i, null, lines), R.id.txt_filter_condition).equals("日本線"))
                lines.getAdapter().getView(i, null, lines).performClick();
        filter.findViewById(R.id.btn_send).performClick();
        waitFor(filter::isFinishing);
        shadowOf(host).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        ListView onShelf = list("ocean_management", 0);
        // The Keelung–Shanghai quote leaves the on-shelf list, while the off-shelf Kaohsiung–Tokyo
        // quote must stay.
        waitFor(() -> row(onShelf, "基隆", "上海") < 0);
        assertTrue(row(list("ocean_management", 1), "高雄", "東京") >= 0);
    }

    @Test
    public void aRefusedLoginLeavesTheListsAndFilterEmpty() throws Exception {
        // Only the stored password is changed, so the tab's queries go out with the forwarder's
        // name and a wrong password.
        Application.getPreferences().edit().putString("Password", "wrong").commit();
        open();
        // The air and ocean lists, on and off shelf, each say so.
        waitFor(() -> ShadowToast.shownToastCount() == 4 && "The query failed".equals(ShadowToast.getTextOfLatestToast()));
        // The toasts are reset so the filter's own failures are counted from zero.
        ShadowToast.reset();
        tab.findViewById(R.id.img_filter).performClick();
        Activity filter = Robolectric.buildActivity(QuoteManagementFilterAirActivity.class, started().intent).setup().get();
        waitFor(() -> "The query failed".equals(ShadowToast.getTextOfLatestToast()));
        // The carrier page keeps waiting for its options; sending fails the same way and the screen stays.
        filter.findViewById(R.id.btn_send).performClick();
        // Two toasts since the reset: the filter's failed query and the failed send.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(filter.isFinishing());
    }
}
