/*
 * Exercises the clearance status screen under Robolectric: paging its declaration list, switching
 * to exports, the filter dialog, the apply-by-mail button, row clicks, and the adapter's view
 * recycling. Every test except the no-login one logs in, then calls open to build the activity and
 * wait for the list adapter. Rows are then read through text, which renders a fresh row view.
 * scroll and scrollToEnd force a layout and run the main looper so the endless list asks for its
 * next page. pick and withText click entries in whichever dialog was shown last.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.model.DeclarationModel;
import com.peltevan.client.unit.DeclareListAdapter;
import com.peltevan.client.unit.EndlessListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static com.peltevan.client.ClearanceSponsorTest.logInBuyer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The clearance status screen, and where its rows lead. */
@RunWith(RobolectricTestRunner.class)
public class ClearanceStatusTest {

    /**
     * Set by open, and set directly by the no-login test. JUnit makes a new instance for each
     * test, so nothing carries over between tests.
     */
    private ClearanceStatus activity;
    private EndlessListView list;

    private void open() throws Exception {
        activity = Robolectric.buildActivity(ClearanceStatus.class).setup().get();
        list = (EndlessListView) activity.findViewById(R.id.lstDeclare);
        // Returns once the list has an adapter; tests then read list.getCount() directly, for
        // example 30 rows for the first page.
        Member.waitFor(() -> list.getAdapter() != null);
    }

    private String text(int position, int id) {
        // Renders the row with no recycled view and reads one child; the id must name a TextView
        // in the row layout or the cast throws.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Scrolls to the last row, which makes the list ask for the next page, and waits for it. */
    private void scrollToEnd() throws Exception {
        // The count taken before the request lets the condition notice growth. Any toast also
        // satisfies it, so a page request that ends in a message instead of rows still ends the
        // wait.
        final int before = list.getCount();
        scroll();
        Member.waitFor(() -> list.getCount() != before || ShadowToast.getTextOfLatestToast() != null);
    }

    private void scroll() {
        // Selecting the last row, then an explicit measure and layout at 480 by 800, gives the
        // list laid-out children down to the end. Idling the main looper runs whatever those steps
        // posted before returning.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search from view for the first TextView (Buttons included, as subclasses) whose
     * text equals text exactly; returns null when nothing matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks a line of the latest dialog (an ActionSheet or the consignee list). */
    private static void pick(String text) {
        // Idling first lets the dialog opened by the preceding click be shown, so getLatestDialog
        // returns it.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = (ListView) dialog.findViewById(R.id.list);
        // When the dialog has no R.id.list ListView, the text is searched anywhere in its window;
        // otherwise each adapter row is rendered as a TextView and compared.
        if (items == null) {
            withText(dialog.getWindow().getDecorView(), text).performClick();
        } else {
            // The loop has no break, so every matching row is clicked; each click passes the row
            // index as both position and id.
            for (int i = 0; i < items.getAdapter().getCount(); i++)
                if (((TextView) items.getAdapter().getView(i, null, items)).getText().toString().equals(text))
                    items.performItemClick(null, i, i);
        }
        // Idling again lets the selection's effects, such as the button label checked later, run
        // before the caller continues.
        shadowOf(getMainLooper()).idle();
    }

    private Dialog openFilter() {
        // Clicks the options item through the shadow and assumes the dialog that item opens is the
        // newest one.
        shadowOf(activity).clickMenuItem(R.id.filter);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void browsesImportsPageByPageAndExports() throws Exception {
        logInBuyer();
        open();
        // 30 rows is the first page; later counts build on it.
        assertEquals(30, list.getCount());
        assertEquals("CW 15 601 0001", text(1, R.id.txt_declare_num));
        assertEquals("Not released", text(1, R.id.txt_declare_type));
        // The clearance type is asserted exactly as shown, surrounding spaces included.
        assertEquals(" C3 ", text(1, R.id.txt_clearance_type));
        assertEquals("Customs broker：Kao Customs Brokers", text(1, R.id.txt_agent));
        assertEquals("Inspection failed", text(1, R.id.txt_inspection_status));
        assertEquals("NA", text(3, R.id.txt_clearance_type));
        // The memo is the restriction label resource followed directly by the value, here none.
        assertEquals(activity.getString(R.string.quote_update_restriction) + "none", text(3, R.id.txt_memo));

        scrollToEnd();
        // 37 = the first 30 rows plus 7 from the next page.
        assertEquals(37, list.getCount());

        // The exports tab replaces the list contents rather than appending: 37 rows become 4, and
        // the no-data panel stays hidden.
        activity.findViewById(R.id.rly_out).performClick();
        Member.waitFor(() -> list.getCount() == 4);
        assertEquals("EX 15 702 0001", text(0, R.id.txt_declare_num));
        assertEquals(View.GONE, activity.findViewById(R.id.rly_no_data).getVisibility());
    }

    @Test
    public void filterByTypeAndConsigneeWithAQuoteInTheName() throws Exception {
        logInBuyer();
        open();
        Dialog filter = openFilter();
        // Type and consignee are each chosen in a sheet opened by their own button inside the
        // filter dialog.
        filter.findViewById(R.id.btn_clearance_type).performClick();
        pick("C1");
        filter.findViewById(R.id.btn_agent).performClick();
        pick("O'Neil Imports");
        // The consignee button shows the pick, apostrophe included.
        assertEquals("O'Neil Imports", ((Button) filter.findViewById(R.id.btn_agent)).getText().toString());
        filter.findViewById(R.id.btn_ok).performClick();

        Member.waitFor(() -> list.getCount() == 1);
        assertEquals("CW 15 601 0002", text(0, R.id.txt_declare_num));
        // No toast appeared while the filtered query ran, and exactly one row matches both the
        // type and the consignee.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** ClearanceStatus:372: cancelling the dialog used to empty the active filter's text. */
    @Test
    public void cancellingTheFilterDialogKeepsTheFilterForTheNextPage() throws Exception {
        logInBuyer();
        open();
        Dialog filter = openFilter();
        filter.findViewById(R.id.btn_agent).performClick();
        pick("Formosa Trading Co.");
        filter.findViewById(R.id.btn_ok).performClick();
        // Both the filtered and the unfiltered first page have 30 rows, so waiting on the first
        // row's consignee is what tells them apart.
        Member.waitFor(() -> ((com.peltevan.client.model.DeclarationModel) list.getAdapter().getItem(0)).getConsignee().startsWith("Formosa"));
        assertEquals(30, list.getCount());

        // Cancel on a second filter dialog must leave the applied consignee in place.
        openFilter().findViewById(R.id.btn_cancel).performClick();
        scrollToEnd();
        assertNull(ShadowToast.getTextOfLatestToast());
        // 32 = the 30 filtered rows plus 2 more from the next filtered page, and row 31, the last
        // one, still belongs to the chosen consignee.
        assertEquals(32, list.getCount());
        assertEquals("Formosa Trading Co.", ((com.peltevan.client.model.DeclarationModel) list.getAdapter().getItem(31)).getConsignee());
    }

    /** Once the last page is in, a new filter still pages (EndlessListView stopped asking). */
    @Test
    public void aNewFilterPagesAgainAfterTheLastPage() throws Exception {
        logInBuyer();
        open();
        // Loads every page first, giving the same 37-row total as
        // browsesImportsPageByPageAndExports.
        scrollToEnd();
        assertEquals(37, list.getCount());
        // One more scroll at the end, after the last page has arrived.
        scroll();

        Dialog filter = openFilter();
        filter.findViewById(R.id.btn_agent).performClick();
        pick("Formosa Trading Co.");
        filter.findViewById(R.id.btn_ok).performClick();
        // The new filter resets the list to its 30-row first filtered page; paging must resume
        // from there to reach 32.
        Member.waitFor(() -> list.getCount() == 30);
        scrollToEnd();
        assertEquals(32, list.getCount());
    }

    @Test
    public void applyingOpensAFilledInEmail() throws Exception {
        logInBuyer();
        open();
        activity.findViewById(R.id.btn_add_clearance).performClick();
        // The apply button hands off through an intent rather than an in-app screen; the wait ends
        // once any activity start is recorded.
        Member.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@company.example", mail.getData().toString());
        // The subject is the profile name followed by a fixed phrase. The body has six
        // newline-joined lines (company, account, name, mobile, phone, email), each label ending
        // in a full-width colon.
        assertEquals("Lin Mei customs clearance service application", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Company：Formosa Trading Co.\nAccount：buyer@peltevan.example\nName：Lin Mei\nMobile：886 912345678\nPhone：02-2345-6789\nEmail：buyer@peltevan.example",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowsOpenTheSponsorOrTheInspectionDetailOrExplainWhyNot() throws Exception {
        logInBuyer();
        open();
        list.performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent it returns, so each click below is checked
        // against only its own start.
        assertEquals(ClearanceSponsorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(InspectionDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the row's declaration number under the DeclareNum extra.
        assertEquals("CW 15 601 0001", detail.getStringExtra("DeclareNum"));

        list.performItemClick(null, 2, 2);
        // Row 2 starts nothing; a toast is shown in its place.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("無報驗無法顯示明細", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutALoginTheQueryFails() throws Exception {
        activity = Robolectric.buildActivity(ClearanceStatus.class).setup().get();
        // Without a login, the first query ends in the query_fail toast.
        Member.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.query_fail), ShadowToast.getTextOfLatestToast());
        // The progress wheel may be hidden or gone, but it must not still be visible once the
        // failure shows.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.progress_wheel).getVisibility());
    }

    @Test
    public void aRecycledRowShowsItsOwnDeclarationLabel() {
        ArrayList<DeclarationModel> rows = new ArrayList<>();
        // Two rows built directly, without the server, that differ in several arguments, among
        // them the ninth (3 versus 1).
        rows.add(new DeclarationModel("2026-12-16T10:00:00Z", "1", "A", "", "0", "CW 1", "C1", "1", "3", "", "I", "0"));
        rows.add(new DeclarationModel("2026-12-16T09:00:00Z", "2", "B", "", "0", "CW 2", "C1", "1", "1", "", "I", "0"));
        DeclareListAdapter adapter = new DeclareListAdapter(rows, RuntimeEnvironment.getApplication());
        // Row 0's view is passed back as convertView for row 1, the way a ListView recycles rows.
        View recycled = adapter.getView(1, adapter.getView(0, null, null), null);
        View fresh = adapter.getView(1, null, null);
        // A label left over from row 0 would make the recycled view differ from the fresh one.
        assertEquals(((TextView) fresh.findViewById(R.id.txt_declare_type)).getText().toString(),
                ((TextView) recycled.findViewById(R.id.txt_declare_type)).getText().toString());
    }
}
