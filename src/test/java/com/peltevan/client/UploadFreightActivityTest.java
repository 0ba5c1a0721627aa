/*
 * Tests UploadFreightActivity, the forwarder's form for air (uploadType 1) and ocean (uploadType
 * 2) quotes, both new and loaded from a jsonResult. Each test fills fields through the
 * QuoteTestSupport helpers, leaves a price field to trigger the quote check whose answer appears
 * in txt_send_status, then sends and reads the stored quote back through APICall. setUp logs in a
 * forwarder and loads reference data before each test. open, text and quoted are package-level
 * statics so other tests can share them.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.peltevan.client.unit.APICall;
import com.peltevan.client.unit.DBOpen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static com.peltevan.client.QuoteTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Posting a new air or ocean quote, restricting it to one buyer and editing one. */
@RunWith(RobolectricTestRunner.class)
public class UploadFreightActivityTest {

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.TAIWAN);
        // The login helper is handed a bare activity built only to give it a context.
        logInForwarderWithReferenceData(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * A null jsonResult opens an empty form for a new quote; a quote's JSON opens it in the manage
     * mode with every field filled in.
     */
    static UploadFreightActivity open(int uploadType, String jsonResult) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UploadFreightActivity.class);
        intent.putExtra("uploadType", uploadType);
        if (jsonResult != null)
            intent.putExtra("jsonResult", jsonResult);
        return Robolectric.buildActivity(UploadFreightActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The location is spliced into the query as given, so callers pass it already percent-encoded,
     * with %20 for a space and %3B for a semicolon.
     */
    static String quoted(String function, String other) throws Exception {
        return new APICall("Freight/Func." + function).fetchObject("(currentCriteria='F',queryLocation='" + other + "')").toString();
    }

    @Test
    public void postNewAirQuote() throws Exception {
        UploadFreightActivity form = open(1, null);
        assertEquals("Post an air freight quote", text(form, R.id.toolbar_title));
        pick(form, R.id.txt_from_loc, "hong");
        pick(form, R.id.txt_to_loc, "angel");
        pick(form, R.id.txt_carrier, "eva");
        assertEquals("長榮航空\nEVA Air", text(form, R.id.txt_carrier));
        form.findViewById(R.id.btn_currency).performClick();
        pickInDialog("US dollar");
        closingDayAndDeadline(form, "Wed");
        chooseInSheet(form, R.id.btn_public, 0);
        EditText price = (EditText) form.findViewById(R.id.edit_weight_100_up);
        price.requestFocus();
        price.setText("88");
        // Moving focus off the price field is what starts the quote check; typing alone does not.
        form.findViewById(R.id.edit_min_freight).requestFocus();
        // The form is verified once it is complete: no one quotes this route yet.
        waitFor(() -> text(form, R.id.txt_send_status).equals("New quote"));

        form.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "The quote is posted".equals(ShadowToast.getTextOfLatestToast()));
        // The departure is now offered as a popular airport for this arrival.
        assertTrue(quoted("GetAirports_Quoted", "LOS%20ANGELES%3BU.S.A.").contains("香港;中國/HONG KONG;CHINA/HKG"));
        form.onBackPressed();
        // Leaving after a post asks the caller to refresh its list.
        assertTrue(org.robolectric.Shadows.shadowOf(form).getResultIntent().getBooleanExtra("isBackNeedRefresh", false));
    }

    @Test
    public void postNewOceanQuoteNotPublic() throws Exception {
        UploadFreightActivity form = open(2, null);
        pick(form, R.id.txt_from_loc, "kaoh");
        pick(form, R.id.txt_to_loc, "hamb");
        pick(form, R.id.txt_carrier, "wan hai");
        chooseInSheet(form, R.id.btn_consign_type, 1);
        ((EditText) form.findViewById(R.id.edit_cbm)).setText("42");
        ((EditText) form.findViewById(R.id.edit_voyage)).setText("30");
        closingDayAndDeadline(form, "Fri");
        // Option 1 of the visibility sheet is Not public; option 0 is public to all, and option 2
        // opens the single-buyer dialog.
        chooseInSheet(form, R.id.btn_public, 1);
        assertEquals("Not public", text(form, R.id.btn_public));

        form.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "The quote is posted".equals(ShadowToast.getTextOfLatestToast()));
        // Not public: the stand-in holds it but offers no one its route.
        assertEquals("[]", quoted("GetPorts_Quoted", "HAMBURG%3BGERMANY"));
    }

    @Test
    public void restrictQuoteToOneBuyer() throws Exception {
        UploadFreightActivity form = open(1, null);
        form.findViewById(R.id.edit_restriction).requestFocus();
        // Focus is also set on the shadow because the sheet's handling reads the activity's
        // current focus.
        org.robolectric.Shadows.shadowOf(form).setCurrentFocus(form.findViewById(R.id.edit_restriction));
        chooseInSheet(form, R.id.btn_public, 2);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText account = (EditText) dialog.findViewById(R.id.edit_account);

        account.setText("no one@peltevan.example");
        dialog.findViewById(R.id.btn_check).performClick();
        // An account containing a space is refused on the spot with a toast, with no wait, before
        // any lookup.
        assertEquals("An account has no spaces", ShadowToast.getTextOfLatestToast());

        account.setText("forwarder@peltevan.example");
        dialog.findViewById(R.id.btn_check).performClick();
        // The forwarder's own account is not a buyer, so the check reports no buyer.
        waitFor(() -> ((TextView) dialog.findViewById(R.id.txt_account_status)).getText().toString().equals("No such buyer account"));

        account.setText("Buyer@Peltevan.example");
        dialog.findViewById(R.id.btn_check).performClick();
        // The mixed-case spelling is accepted, and the OK button appears only once the account is
        // confirmed.
        waitFor(() -> ((TextView) dialog.findViewById(R.id.txt_account_status)).getText().toString().equals("The account exists"));
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.btn_ok).getVisibility());
        dialog.findViewById(R.id.btn_ok).performClick();
        // The visibility button then shows the account in the spelling that was typed.
        assertEquals("Buyer@Peltevan.example", text(form, R.id.btn_public));
    }

    @Test
    public void editMyAirQuote() throws Exception {
        JsonArray quote = new APICall("Freight/Func.Quotation_GetAir").fetchObject("(Serial=501)");
        UploadFreightActivity form = open(1, quote.toString());
        assertEquals("Manage air freight quote", text(form, R.id.toolbar_title));
        assertEquals("台北;台灣\nTAIPEI;TAIWAN", text(form, R.id.txt_from_loc));
        assertEquals("中華航空\nChina Airlines", text(form, R.id.txt_carrier));
        assertEquals("120.0", text(form, R.id.edit_weight_45_up));
        assertEquals("Public to all", text(form, R.id.btn_public));
        // The loaded quote shows how many buyers have it in their favourites.
        assertEquals("2", text(form, R.id.txt_favorite_num));

        EditText price = (EditText) form.findViewById(R.id.edit_weight_45_up);
        price.requestFocus();
        price.setText("125");
        form.findViewById(R.id.edit_min_freight).requestFocus();
        // The check sees the price just typed, so the quote counts as changed.
        waitFor(() -> text(form, R.id.txt_send_status).equals("Updated quote"));
        form.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "The quote is posted".equals(ShadowToast.getTextOfLatestToast()));
        String stored = new APICall("Freight/Func.Quotation_GetAir").fetchObject("(Serial=501)").toString();
        // The new price lands in the 45 to 99 kg bracket, which is the field edit_weight_45_up.
        assertTrue(stored, stored.contains("\"MinKGs\":45,\"MaxKGs\":99,\"Price\":125}"));
        // Loaded as public to all, it stays public to all.
        assertTrue(stored, stored.contains("\"IsShow\":true,\"ACL\":\"\""));
    }

    @Test
    public void aLoadedCostThatTheLocalListLacksOpensWithNoName() throws Exception {
        // Clearing the local other-expense list means the loaded costs cannot be matched to a
        // name.
        new DBOpen(RuntimeEnvironment.getApplication()).DeleteOtherExpense();
        UploadFreightActivity air = open(1, new APICall("Freight/Func.Quotation_GetAir").fetchObject("(Serial=501)").toString());
        View cost = ((ViewGroup) air.findViewById(R.id.lly_other_costs)).getChildAt(0);
        // In a cost row txt_weight_range holds the cost's name, empty here, while the price is
        // still shown.
        assertEquals("", text(cost, R.id.txt_weight_range));
        assertEquals("20.0", text(cost, R.id.txt_price));
        UploadFreightActivity ocean = open(2, new APICall("Freight/Func.Quotation_GetSea").fetchObject("(Serial=601)").toString());
        assertEquals("30.0", text(((ViewGroup) ocean.findViewById(R.id.lly_other_costs)).getChildAt(0), R.id.txt_price));
    }

    @Test
    public void leavingWhileTheQuoteIsChecked() throws Exception {
        // An air and an ocean quote of the forwarder's, each with a price field and the field after it.
        String[][] quotes = {{"1", "Quotation_GetAir", "502"}, {"2", "Quotation_GetSea", "601"}};
        // Each pair is a price field and the field that takes focus after it, matching the quote
        // at the same index.
        int[][] fields = {{R.id.edit_weight_45_up, R.id.edit_min_freight}, {R.id.edit_cy20_price, R.id.edit_voyage}};
        for (int i = 0; i < quotes.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadFreightActivity.class)
                    .putExtra("uploadType", Integer.parseInt(quotes[i][0]))
                    .putExtra("jsonResult", new APICall("Freight/Func." + quotes[i][1]).fetchObject("(Serial=" + quotes[i][2] + ")").toString());
            ActivityController<UploadFreightActivity> controller = Robolectric.buildActivity(UploadFreightActivity.class, intent).setup();
            controller.get().findViewById(fields[i][0]).requestFocus();
            // Copied into a local because the lambda can capture only effectively final variables,
            // and i changes each pass.
            int next = fields[i][1];
            // The focus move starts the quote check as the screen is left; the test requires the
            // helper to return null.
            assertNull(Wait.crashAfterLeaving(controller, () -> controller.get().findViewById(next).requestFocus()));
        }
    }

    @Test
    public void airFormRefusesWhatItChecksAndTheSameQuoteTwice() throws Exception {
        UploadFreightActivity form = open(1, null);
        pick(form, R.id.txt_from_loc, "taipei");
        pick(form, R.id.txt_to_loc, "tokyo");
        pick(form, R.id.txt_carrier, "china air");
        chooseInSheet(form, R.id.btn_public, 0);
        EditText price = (EditText) form.findViewById(R.id.edit_weight_45_up);
        price.requestFocus();
        price.setText("99");
        form.findViewById(R.id.edit_min_freight).requestFocus();
        // This forwarder already quotes that route with that carrier.
        waitFor(() -> text(form, R.id.txt_send_status).equals("You already have this quote"));

        form.findViewById(R.id.btn_send).performClick();
        // Sending without a currency only raises a toast.
        assertEquals("Choose the currency", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.btn_currency).performClick();
        pickInDialog("US dollar");
        closingDayAndDeadline(form, "Mon");
        form.findViewById(R.id.btn_send).performClick();
        // With currency and closing days set, the send starts and announces it with a toast.
        assertEquals("Posting the quote…", ShadowToast.getTextOfLatestToast());
        // The stand-in refuses the same quote twice (409), which the form passes over in silence.
        waitFor(() -> form.findViewById(R.id.btn_send).isEnabled());
        // The toast is unchanged once the send button is enabled again, so no success message
        // followed.
        assertEquals("Posting the quote…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editMyOceanQuote() throws Exception {
        JsonArray quote = new APICall("Freight/Func.Quotation_GetSea").fetchObject("(Serial=601)");
        UploadFreightActivity form = open(2, quote.toString());
        assertEquals("Manage ocean freight quote", text(form, R.id.toolbar_title));
        assertEquals("基隆;台灣\nKEELUNG;TAIWAN", text(form, R.id.txt_from_loc));
        assertEquals("CY (container)", text(form, R.id.btn_consign_type));
        assertEquals("800.0", text(form, R.id.edit_cy20_price));
        // Each closing day is followed by a space, hence the trailing one.
        assertEquals("Tue Fri ", text(form, R.id.btn_closing_day));
        // Leaving a price unchanged verifies the quote: nothing has changed.
        EditText price = (EditText) form.findViewById(R.id.edit_cy20_price);
        price.requestFocus();
        form.findViewById(R.id.edit_voyage).requestFocus();
        waitFor(() -> text(form, R.id.txt_send_status).equals("Nothing has changed"));

        ((EditText) form.findViewById(R.id.edit_voyage)).setText("4");
        form.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "The quote is posted".equals(ShadowToast.getTextOfLatestToast()));
        String stored = new APICall("Freight/Func.Quotation_GetSea").fetchObject("(Serial=601)").toString();
        // Only the voyage changed, and the quote keeps its public-to-all setting.
        assertTrue(stored, stored.contains("\"Voyage\":4"));
        assertTrue(stored, stored.contains("\"IsShow\":true,\"ACL\":\"\""));
    }
}
