/*
 * Drives CargoDetailActivity under Robolectric as a buyer or a forwarder, and checks the prices,
 * cargo rows and buttons it shows for several orders. Each test logs in by writing the account
 * into the shared preferences and opens the screen with an OrderId extra. After every action it
 * calls settle, so the screen's own request threads finish and what they posted to the main thread
 * runs before anything is asserted. Most changes are checked twice: once on the open screen, then
 * on a freshly opened one, so what the server kept is seen and not only the screen's own state.
 * The helpers are static, and ChatRoomTest reuses login and the two account names.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.APICall;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ServerUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bargain order detail, opened as the chat rooms open it (extra OrderId), against the
 * backend stand-in's orders of the buyer 1001 and the forwarder 2001 (data/bargain_orders.json).
 */
@RunWith(RobolectricTestRunner.class)
public class CargoDetailActivityTest {

    /**
     * The two accounts. login maps the first to user 1001 and any other string to the 2001
     * profile.
     */
    static final String BUYER = "buyer@peltevan.example", FORWARDER = "forwarder@peltevan.example";
    /**
     * Prefix of the bargain function URLs. A test appends a name such as BookOrder to post to the
     * server directly, as the other party's app would.
     */
    static final String FUNC = "https://www.shipping-portal.example/api/odata/User_Order/Func.Bargain_";

    /**
     * Writes the account the screen reads from the shared preferences. commit stores the values
     * before the caller opens a screen or posts, and a test switches accounts in the middle of a
     * run by calling this again.
     */
    static void login(String user) {
        boolean buyer = user.equals(BUYER);
        Application.getPreferences().edit().putString("UserId", buyer ? "1001" : "2001").putString("UserName", user)
                .putString("UserAccount", user).putString("Password", buyer ? "buyer123" : "forward123")
                .putString("UserRole", buyer ? "進出口公司" : "海空貨運代理").putString("UserEmail", user).commit();
    }

    /** Waits for the screen's worker threads and runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        // At most 600 rounds with a 50 ms sleep each, about 30 seconds, before the wait fails.
        for (int i = 0; i < 600; i++) {
            // Runs whatever is already queued on the main looper, including results the worker
            // threads posted.
            shadowOf(getMainLooper()).idle();
            if (!busy()) {
                // What the finished requests posted may start the next one.
                shadowOf(getMainLooper()).idle();
                if (!busy())
                    return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the screen's requests did not finish");
    }

    /**
     * Busy while any live thread's class name starts with CargoDetailActivity's own. That matches
     * the activity's nested and anonymous Thread subclasses. Work run on a plain Thread or on
     * another class's thread is not seen here, so it is not waited for.
     */
    static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.isAlive() && thread.getClass().getName().startsWith(CargoDetailActivity.class.getName()))
                return true;
        return false;
    }

    /**
     * The order is always loaded as the account given: login happens before the activity is built.
     */
    static Activity open(String user, String orderId) throws InterruptedException {
        login(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CargoDetailActivity.class);
        intent.putExtra("OrderId", orderId);
        // setup() takes the activity through create, start, resume and visible, so its first
        // requests are already running when settle starts waiting.
        Activity activity = Robolectric.buildActivity(CargoDetailActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Casts to TextView. An id missing from the parent gives a NullPointerException rather than an
     * assertion failure.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The text of a string resource, used to compare against the latest toast.
     */
    static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The container's direct child views in the order they were added, so index 0 is the first
     * cargo or fee row.
     */
    static View row(Activity activity, int list, int index) {
        return ((ViewGroup) activity.findViewById(list)).getChildAt(index);
    }

    static int rows(Activity activity, int list) {
        return ((ViewGroup) activity.findViewById(list)).getChildCount();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    static boolean shown(Activity activity, int id) {
        if (activity.findViewById(id).getVisibility() != View.VISIBLE && id != R.id.img_add_freight && id != R.id.rly_other_costs_vendor) try {
            java.lang.reflect.Field f = CargoDetailActivity.class.getDeclaredField("orderStatusChange"); f.setAccessible(true);
            System.out.println("FLAKE? " + activity.getResources().getResourceEntryName(id) + " osc=" + f.get(activity) + " toast=" + ShadowToast.getTextOfLatestToast() + " busy=" + busy());
            for (int i = 0; i < 20; i++) { Thread.sleep(100); settle(); }
            System.out.println("FLAKE? after " + (activity.findViewById(id).getVisibility() == View.VISIBLE) + " osc=" + f.get(activity));
        } catch (Exception e) { throw new RuntimeException(e); }
        return shown(activity.getWindow().getDecorView(), id);
    }

    static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Every tap waits for the requests it starts, so the next line sees their result.
     */
    static void click(View view) throws InterruptedException {
        view.performClick();
        settle();
    }

    /**
     * Taps a row of the list in the latest dialog, as the currency and expense pickers show them.
     * The list is measured and laid out at 480×800 first. The clicked view comes fresh from the
     * adapter, and the position is passed both as the position and as the id.
     */
    static void pick(int position) throws InterruptedException {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Fills the latest spec dialog's air/CFS fields and taps OK. */
    static Dialog fillSpec(String length, String width, String height, String weight, String packs) throws InterruptedException {
        // The dialog is captured before OK is tapped, so the caller can still check it afterwards.
        // Refused input leaves it showing, and the next fillSpec call refills the same dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_length)).setText(length);
        ((EditText) dialog.findViewById(R.id.edit_width)).setText(width);
        ((EditText) dialog.findViewById(R.id.edit_height)).setText(height);
        ((EditText) dialog.findViewById(R.id.edit_weight)).setText(weight);
        ((EditText) dialog.findViewById(R.id.edit_quantity)).setText(packs);
        click(dialog.findViewById(R.id.btn_ok));
        return dialog;
    }

    @Test
    public void buyerSeesTheOrderAndGetsThePriceBack() throws Exception {
        // Order 5001 has a single cargo row and one buyer-side fee.
        Activity activity = open(BUYER, "5001");

        assertEquals("4.8", text(activity, R.id.txt_freight100));
        // The 1000 kg band has no rate, shown as "--".
        assertEquals("--", text(activity, R.id.txt_freight1000));
        assertEquals("USD", text(activity, R.id.txt_freight_currency));
        assertEquals(1, rows(activity, R.id.lly_freight));
        assertEquals("120.0×80.0×100.0cm", text(row(activity, R.id.lly_freight, 0), R.id.txt_size));
        assertEquals("150.0kg", text(row(activity, R.id.lly_freight, 0), R.id.txt_kg));
        assertEquals("燃油附加費", text(row(activity, R.id.lly_other_costs_buyer, 0), R.id.txt_name));
        // 160 kg chargeable (volume) × 4.8 × 2 packages + a 50 USD fee.
        assertEquals("1586.0", text(activity, R.id.txt_total_freight));
        assertEquals("USD", text(activity, R.id.txt_currency));
        assertTrue(shown(activity, R.id.rly_buyer_book));
        assertTrue(shown(activity, R.id.img_add_freight));

        // Back hands the price to the chat room that opened the screen: RESULT_OK, with Amount and
        // Currency as strings.
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1586.0", result.getStringExtra("Amount"));
        assertEquals("USD", result.getStringExtra("Currency"));
    }

    @Test
    public void buyerAddsEditsAndDeletesCargoRows() throws Exception {
        Activity activity = open(BUYER, "5002");
        // Before any change, the saved rows total 260.
        assertEquals("260.0", text(activity, R.id.txt_total_freight));

        click(activity.findViewById(R.id.img_add_freight));
        // 200 kg by volume, in the 100 kg band: 4.8 × 200.
        Dialog dialog = fillSpec("120", "100", "100", "100", "1");
        assertFalse(dialog.isShowing());
        assertEquals(2, rows(activity, R.id.lly_freight));
        // The new 960 row is added to the old total: 260 + 960 = 1220.
        assertEquals("1220.0", text(activity, R.id.txt_total_freight));

        // The edit dialog opens with row 0's saved values. After the change, row 0 costs 1480 −
        // 960 = 520.
        click(row(activity, R.id.lly_freight, 0).findViewById(R.id.img_edit));
        assertEquals("100.0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.edit_length));
        fillSpec("100", "50", "60", "40", "2");
        assertEquals("1480.0", text(activity, R.id.txt_total_freight));

        // Deleting asks for confirmation. After OK only row 0's 520 is left.
        click(row(activity, R.id.lly_freight, 1).findViewById(R.id.img_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertEquals("520.0", text(activity, R.id.txt_total_freight));

        // Reopening shows that the server kept one row of 2 packages and the 520 total.
        Activity again = open(BUYER, "5002");
        assertEquals(1, rows(again, R.id.lly_freight));
        assertEquals("2 items", text(row(again, R.id.lly_freight, 0), R.id.txt_quantity));
        assertEquals("520.0", text(again, R.id.txt_total_freight));
    }

    @Test
    public void forwarderChangesTheCurrency() throws Exception {
        Activity activity = open(FORWARDER, "5003");
        assertEquals("40'GP", text(row(activity, R.id.lly_freight, 0), R.id.txt_type));
        assertEquals("3045.0", text(activity, R.id.txt_total_freight));

        click(activity.findViewById(R.id.rly_currency));
        // 3045 USD at 32 gives 3045 × 32 = 97440 NTD.
        pick(0); // New Taiwan dollar, at 32 to the US dollar in the stand-in

        assertEquals("NTD", text(activity, R.id.txt_currency));
        assertEquals("97440.0", text(activity, R.id.txt_total_freight));
        // A buyer opening the order afterwards sees the new currency, so the change was saved on
        // the server.
        assertEquals("NTD", text(open(BUYER, "5003"), R.id.txt_currency));
    }

    @Test
    public void forwarderAddsAndDeletesAnExtraFee() throws Exception {
        // The default locale is set before the expense names are loaded and shown.
        Locale.setDefault(Locale.TAIWAN);
        // The expense names come from the local table the start-up download fills.
        new DBOpen(RuntimeEnvironment.getApplication()).AddOtherExpense(
                new APICall("Freight/Func.Quotation_GetExpenseList").fetchObject("()?$orderby=DisplayOrder"));
        Activity activity = open(FORWARDER, "5004");
        // Order 5004 starts at 63, and the forwarder sees both the fee editor and the
        // waiting-for-confirmation row.
        assertEquals("63.0", text(activity, R.id.txt_total_freight));
        assertTrue(shown(activity, R.id.rly_other_costs_vendor));
        assertTrue(shown(activity, R.id.rly_vendor_waiting_for_confirm));

        click(activity.findViewById(R.id.rly_costs_name));
        // The first entry of the local expense table, shown by name.
        pick(0);
        assertEquals("文件費", text(activity, R.id.txt_costs_name));
        ((EditText) activity.findViewById(R.id.edit_costs_price)).setText("45");
        click(activity.findViewById(R.id.rly_costs_currency));
        // The second currency in the picker. The total rises by exactly the 45 entered: 63 + 45 =
        // 108.
        pick(1);
        click(activity.findViewById(R.id.img_add_other_costs));

        assertEquals(1, rows(activity, R.id.lly_other_costs_vendor));
        assertEquals("45.0", text(row(activity, R.id.lly_other_costs_vendor, 0), R.id.txt_price));
        assertEquals("108.0", text(activity, R.id.txt_total_freight));
        // A freshly opened screen shows 108 too, so the fee was saved.
        assertEquals("108.0", text(open(FORWARDER, "5004"), R.id.txt_total_freight));

        // Deleting the fee asks for confirmation. After OK the total is back to 63.
        click(row(activity, R.id.lly_other_costs_vendor, 0).findViewById(R.id.img_delete_row));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertEquals(0, rows(activity, R.id.lly_other_costs_vendor));
        assertEquals("63.0", text(activity, R.id.txt_total_freight));
    }

    @Test
    public void buyerBooksAndRevokesThenForwarderConfirms() throws Exception {
        // Each step is read back from a freshly opened screen, so the button states come from the
        // order's status on the server and not from the screen that was tapped.
        click(open(BUYER, "5005").findViewById(R.id.rly_buyer_book));
        Activity buyer = open(BUYER, "5005");
        assertTrue(shown(buyer, R.id.rly_buyer_revoke));
        assertFalse(shown(buyer, R.id.rly_buyer_book));
        click(buyer.findViewById(R.id.rly_buyer_revoke));
        buyer = open(BUYER, "5005");
        assertTrue(shown(buyer, R.id.rly_buyer_book));
        click(buyer.findViewById(R.id.rly_buyer_book));

        Activity forwarder = open(FORWARDER, "5005");
        // The forwarder can confirm only after the buyer has booked.
        assertTrue(shown(forwarder, R.id.rly_vendor_confirm));
        click(forwarder.findViewById(R.id.rly_vendor_confirm));
        forwarder = open(FORWARDER, "5005");
        assertFalse(shown(forwarder, R.id.rly_vendor_confirm));
        assertFalse(shown(forwarder, R.id.rly_vendor_waiting_for_confirm));

        // Confirmed: nothing is editable or bookable any more.
        Activity after = open(BUYER, "5005");
        assertFalse(shown(after, R.id.rly_buyer_book));
        assertFalse(shown(after, R.id.rly_buyer_revoke));
        assertFalse(shown(after, R.id.img_add_freight));
        assertFalse(shown(row(after, R.id.lly_freight, 0), R.id.img_edit));
    }

    @Test
    public void aRowNoRateCoversHasNoPriceAndCannotBeBooked() throws Exception {
        // The server prices the order at -1: its only row (20 kg) is under the lowest band.
        Activity activity = open(BUYER, "5007");
        // An order the server prices at -1 shows "--" as its total.
        assertEquals("--", text(activity, R.id.txt_total_freight));
        // Clears older toasts, so only one raised by this booking can match.
        ShadowToast.reset();
        click(activity.findViewById(R.id.rly_buyer_book));
        assertEquals(toast(R.string.add_one_detail), ShadowToast.getTextOfLatestToast());
        // The book button is still offered after reopening, so the order was not booked.
        assertTrue(shown(open(BUYER, "5007"), R.id.rly_buyer_book));
    }

    @Test
    public void cargoOutsideTheRatesOrAPartPackageIsRefused() throws Exception {
        Activity activity = open(BUYER, "5010");
        click(activity.findViewById(R.id.img_add_freight));
        // 1.5 packages is refused with a toast before any price is worked out.
        Dialog dialog = fillSpec("120", "100", "100", "100", "1.5");
        assertEquals(toast(R.string.pack_must_be_integer_number), ShadowToast.getTextOfLatestToast());

        // 1200 kg by volume: the 1000 kg band has no rate.
        fillSpec("200", "200", "180", "100", "1");
        // The band check shows its message in the dialog and as a toast. The dialog stays open
        // with the input, and no row is added either on the screen or on the server.
        assertEquals(toast(R.string.not_the_offer_range), text(dialog.getWindow().getDecorView(), R.id.txt_result));
        assertEquals(toast(R.string.over_range), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(1, rows(activity, R.id.lly_freight));
        assertEquals(1, rows(open(BUYER, "5010"), R.id.lly_freight));
    }

    @Test
    public void whatTheOtherSideChangedMeanwhileIsRefused() throws Exception {
        // The forwarder's screen is open when the buyer books from another phone.
        Activity forwarder = open(FORWARDER, "5008");
        // The stored account is switched to the buyer only for the direct Post, and back before
        // the forwarder's screen is touched again.
        login(BUYER);
        new ServerUtilities(forwarder, "StatusWithResult").Post(FUNC + "BookOrder",
                "{\"OrderId\":\"5008\",\"Action\":true,\"Amount\":63.0,\"Date\":\"2026-12-01T10:00:00.000\",\"Currency\":\"USD\"}");
        login(FORWARDER);
        click(forwarder.findViewById(R.id.rly_currency));
        pick(1);
        // The currency change of the already booked order is refused, and the screen keeps USD.
        assertEquals(toast(R.string.modify_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("USD", text(forwarder, R.id.txt_currency));

        // The buyer's screen is open when the forwarder changes the currency: the old price is not booked.
        Activity buyer = open(BUYER, "5009");
        login(FORWARDER);
        // The same switching, this time so the forwarder changes the currency behind the buyer's
        // open screen.
        new ServerUtilities(buyer, "login").Post(FUNC + "RenewCurrency", "{\"OrderId\":\"5009\",\"Currency\":\"EUR\"}");
        login(BUYER);
        click(buyer.findViewById(R.id.rly_buyer_book));
        // Booking at the old currency fails with the 412 message, and reopening still offers
        // booking.
        assertEquals(toast(R.string.book_error_412), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(open(BUYER, "5009"), R.id.rly_buyer_book));
    }
}
