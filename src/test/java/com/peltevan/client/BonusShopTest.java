/*
 * Tests the bonus shop screens against the backend: the gift list and points, the redeem form,
 * shipping addresses, the redemption history, and the cases the shop or the server refuses. login
 * writes the same preference keys the app reads for the two known accounts. waitFor polls the main
 * looper with short sleeps so that answers from background threads can land. points reads the
 * account's current total directly over HTTP, so tests can compare points before and after.
 * openRedeem and chooseAddressAndDate drive the redeem form in a fixed order: wait for the
 * prefill, type the contact, return an address as a result, then accept the date dialog. Saved
 * addresses live in a local table reached through DBOpen.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.APICall;
import com.peltevan.client.unit.DBOpen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bonus shop against the backend stand-in: gifts and points, redeeming, the shipping
 * addresses and the redemption history.
 */
@RunWith(RobolectricTestRunner.class)
public class BonusShopTest {

    static final String BUYER = "buyer@peltevan.example";
    static final String FORWARDER = "forwarder@peltevan.example";

    /** Writes the preferences the login screen writes, for an account the stand-in holds. */
    static void login(String account) {
        // Any account other than BUYER gets the forwarder's id, password and role.
        boolean buyer = account.equals(BUYER);
        Application.getPreferences().edit()
                .putString("UserId", buyer ? "1001" : "2001")
                .putString("UserName", account)
                .putString("UserAccount", account)
                .putString("Password", buyer ? "buyer123" : "forward123")
                .putString("UserRole", buyer ? "進出口公司" : "海空貨運代理")
                .putString("UserEmail", account)
                .commit();
    }

    /** Runs the main looper until the condition holds, while background threads answer. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows at most 600 rounds of 50 ms, about 30 seconds. The looper is idled before each
        // check so posted callbacks run; the condition is checked once more after the last idle,
        // and only then does the loop fail.
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static void waitForToast(String text) throws Exception {
        // Only the latest toast counts, and it must match the text exactly.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts the rows of a list show in the given view. */
    static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Each row's view is asked from the adapter with no view to reuse, so every row is read,
        // including rows the list never laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(text(list.getAdapter().getView(i, null, list), id));
        return texts;
    }

    /** The points the stand-in holds for the logged-in account. */
    static int points() throws Exception {
        // Requests the user record with HTTP Basic authentication built from the stored "UserName"
        // and "Password", then reads "RewardPointsTotal" from the JSON answer.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.app-server.example/api/odata/User_Profile/Func.Get_UserRecord()").openConnection();
        String credentials = Application.getPreferences().getString("UserName", "") + ":" + Application.getPreferences().getString("Password", "");
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        return JsonParser.parseReader(new InputStreamReader(conn.getInputStream())).getAsJsonObject().get("RewardPointsTotal").getAsInt();
    }

    /** The redeem screen as the shop opens it for the tote bag (300 points). */
    private static BonusShopExchangeNowActivity openRedeem(int giftId, int point, String name) throws Exception {
        // The extras mirror the ones the shop puts in its intent. "good_point" is joined without
        // spaces, so 800 gives "Redeem for800points", and after one increase the form shows
        // "Redeem for1600points".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BonusShopExchangeNowActivity.class)
                .putExtra("good_gift_id", giftId).putExtra("point", point)
                .putExtra("good_name", name).putExtra("good_point", "Redeem for" + point + "points");
        BonusShopExchangeNowActivity activity = Robolectric.buildActivity(BonusShopExchangeNowActivity.class, intent).setup().get();
        // The contact prefill runs first; typing before it answers could be overwritten.
        waitFor(() -> activity.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Lin Mei");
        ((EditText) activity.findViewById(R.id.edit_mobile_number)).setText("0912345678");
        return activity;
    }

    /** Picks the address as the address screen hands it back, and today as the shipping date. */
    private static void chooseAddressAndDate(BonusShopExchangeNowActivity activity, String address) {
        activity.findViewById(R.id.rly_address).performClick();
        // Robolectric only records the address screen's start, so the test answers it with
        // RESULT_OK and an "Address" extra, as the address screen does.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BonusShopExchangeAddressActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("Address", address));

        activity.findViewById(R.id.rly_send_date).performClick();
        // Accepting the date dialog unchanged keeps today's date, which
        // redeemingTakesThePointsAndShowsInTheHistory later reads back as "ShippingDay" in
        // yyyy/MM/dd form.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    private static void pick(BonusShopExchangeAddressAddActivity activity, int row, String name) {
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.gv_name);
        // Matches items by their text form, so any item whose text contains "=" plus the name plus
        // "}" is clicked. The pick must close the dialog, and the name is used as the assertion
        // message to show which pick failed.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItem(i).toString().contains("=" + name + "}"))
                grid.performItemClick(null, i, i);
        assertFalse(name, dialog.isShowing());
    }

    @Test
    public void shopShowsGiftsAndPointsAndOpensTheRedeemScreen() throws Exception {
        login(BUYER);
        BonusShopActivity activity = Robolectric.buildActivity(BonusShopActivity.class).setup().get();
        LinearLayout goods = (LinearLayout) activity.findViewById(R.id.lly_goods);
        TextView point = (TextView) activity.findViewById(R.id.txt_point);
        // The gifts and the point header both arrive later than setup, so the test waits for both
        // before reading either.
        waitFor(() -> goods.getChildCount() > 0 && point.getText().length() > 0);

        // Gift type 1 only: the coupon (type 2) is not in the shop.
        assertEquals(4, goods.getChildCount());
        assertEquals("Harbour tote bag", text(goods.getChildAt(0), R.id.txt_good_name));
        assertEquals("Redeem for 300 points", text(goods.getChildAt(0), R.id.txt_good_point));
        assertEquals("Out of stock, being restocked", text(goods.getChildAt(3), R.id.txt_good_num));
        // The header is compared with the total read straight from the server, not with a fixed
        // number.
        assertEquals("Remaining points : " + points() + " points", point.getText().toString());
        // The gift's picture loads (the stand-in's 64 px placeholder).
        android.widget.ImageView picture = (android.widget.ImageView) goods.getChildAt(0).findViewById(R.id.img_goods);
        // Polls until the first gift's picture is a bitmap 64 pixels wide.
        waitFor(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);

        goods.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BonusShopExchangeNowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("good_gift_id", 0));
        assertEquals(300, intent.getIntExtra("point", 0));
        assertEquals("Harbour tote bag", intent.getStringExtra("good_name"));
    }

    @Test
    public void redeemingTakesThePointsAndShowsInTheHistory() throws Exception {
        login(BUYER);
        int before = points();
        BonusShopExchangeNowActivity activity = openRedeem(1, 300, "Harbour tote bag");
        chooseAddressAndDate(activity, "台灣臺北市大安區羅斯福路12號");
        activity.findViewById(R.id.btn_send).performClick();
        // Sending the form finishes the screen only once the server accepts it; the balance must
        // then drop by exactly the tote bag's 300 points.
        waitFor(activity::isFinishing);

        assertEquals("Redeemed: the gift will be shipped to you", ShadowToast.getTextOfLatestToast());
        assertEquals(before - 300, points());
        // Orders the history by RedeemDate, newest first, and expands the gift, so the first entry
        // is this redemption together with its gift name.
        JsonObject latest = new APICall("RedeemGifts/Func.GetRedeemHistory")
                .fetchObject("()?$expand=Server_RedeemGifts&$orderby=RedeemDate%20desc").get(0).getAsJsonObject();
        assertEquals("Harbour tote bag", latest.getAsJsonObject("Server_RedeemGifts").get("Name").getAsString());
        assertEquals("台灣臺北市大安區羅斯福路12號", latest.get("Address").getAsString());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), latest.get("ShippingDay").getAsString());
        // A fresh redemption has Status 0.
        assertEquals(0, latest.get("Status").getAsInt());
    }

    @Test
    public void addingAnAddressFromTheAddressList() throws Exception {
        login(BUYER);
        ActivityController<BonusShopExchangeAddressActivity> list = Robolectric.buildActivity(BonusShopExchangeAddressActivity.class).setup();
        list.get().findViewById(R.id.btn_add_address).performClick();
        BonusShopExchangeAddressAddActivity add = Robolectric.buildActivity(BonusShopExchangeAddressAddActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // The district list is downloaded once into the local table.
        waitFor(() -> add.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);

        pick(add, R.id.rly_province, "台灣");
        pick(add, R.id.rly_city, "臺北市");
        pick(add, R.id.rly_area, "信義區");
        ((EditText) add.findViewById(R.id.edit_street)).setText("松仁路100號");
        add.findViewById(R.id.toolbar_save).performClick();

        assertTrue(add.isFinishing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The address list is checked after the address screen is paused and resumed, as happens
        // when returning to it from the add screen.
        list.pause().resume();
        assertEquals(List.of("台灣臺北市信義區松仁路100號"), column((ListView) list.get().findViewById(R.id.list_address), android.R.id.text1));
    }

    @Test
    public void choosingASavedAddressFillsTheRedeemForm() throws Exception {
        login(BUYER);
        DBOpen dbOpen = new DBOpen(RuntimeEnvironment.getApplication());
        // Seeds two local addresses, so row 1 of the list is the Shenzhen one.
        dbOpen.AddShippingAddress("台灣高雄市前鎮區中山二路5號");
        dbOpen.AddShippingAddress("廣東省深圳市南山區科技園1號");
        BonusShopExchangeNowActivity redeem = openRedeem(1, 300, "Harbour tote bag");
        redeem.findViewById(R.id.rly_address).performClick();
        ShadowActivity.IntentForResult started = shadowOf(redeem).getNextStartedActivityForResult();

        ActivityController<BonusShopExchangeAddressActivity> controller = Robolectric.buildActivity(BonusShopExchangeAddressActivity.class, started.intent);
        // The calling activity is set before setup, so a tap on a row finishes the screen with a
        // result. Opened from the profile, where no result is wanted, the screen stays open.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(redeem, BonusShopExchangeNowActivity.class));
        BonusShopExchangeAddressActivity addresses = controller.setup().get();
        ListView list = (ListView) addresses.findViewById(R.id.list_address);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertTrue(addresses.isFinishing());
        // The address screen's result code and intent are handed back by hand, because Robolectric
        // does not deliver them.
        shadowOf(redeem).receiveResult(started.intent, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        assertEquals("廣東省深圳市南山區科技園1號", text(redeem.getWindow().getDecorView(), R.id.txt_address));
    }

    @Test
    public void historyShowsTheRedemptions() throws Exception {
        login(BUYER);
        BonusExchangeRecordActivity activity = Robolectric.buildActivity(BonusExchangeRecordActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_exchange_history);
        waitFor(() -> list.getAdapter() != null);

        int row = column(list, R.id.txt_name).indexOf("Travel mug");
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("150 points", text(view, R.id.txt_point));
        assertEquals("×1", text(view, R.id.txt_quantity));
        // History dates are shown as yyyy-MM-dd HH:mm followed by "placed".
        assertEquals("2026-02-27 10:15 placed", text(view, R.id.txt_date));
        assertEquals("Shipped", text(view, R.id.txt_status));
    }

    // ---- rules and error paths ----

    @Test
    public void loggedOutShopHidesPointsAndAsksForLogin() throws Exception {
        BonusShopActivity activity = Robolectric.buildActivity(BonusShopActivity.class).setup().get();
        LinearLayout goods = (LinearLayout) activity.findViewById(R.id.lly_goods);
        waitFor(() -> goods.getChildCount() > 0);

        // With no account stored, the point header is hidden. A tap on a gift only shows the login
        // toast, and no screen is started.
        assertEquals(View.GONE, activity.findViewById(R.id.rly_point).getVisibility());
        goods.getChildAt(0).performClick();
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shopRefusesGiftsOutOfStockOrBeyondThePoints() throws Exception {
        // The forwarder holds 200 points. The fourth gift is refused because it is out of stock,
        // and the first, at 300 points, because it costs more than the forwarder holds.
        login(FORWARDER); // 200 points
        BonusShopActivity activity = Robolectric.buildActivity(BonusShopActivity.class).setup().get();
        LinearLayout goods = (LinearLayout) activity.findViewById(R.id.lly_goods);
        waitFor(() -> goods.getChildCount() > 0 && text(activity.getWindow().getDecorView(), R.id.txt_point).length() > 0);

        goods.getChildAt(3).performClick();
        assertEquals("Out of stock, being restocked", ShadowToast.getTextOfLatestToast());
        goods.getChildAt(0).performClick();
        assertEquals("You do not have enough points for this gift", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void redeemNeedsEveryFieldAndEnoughPoints() throws Exception {
        login(FORWARDER); // 200 points
        BonusShopExchangeNowActivity activity = openRedeem(2, 800, "Container model 1:50");
        // The quantity starts at 1. One increase makes it 2, so 2 × 800 = 1600 points are needed.
        // Two decreases go 2 → 1 → 1, because the quantity does not go below 1.
        activity.findViewById(R.id.img_add).performClick();
        assertEquals("Redeem for1600points", text(activity.getWindow().getDecorView(), R.id.txt_need_point));
        activity.findViewById(R.id.img_less).performClick();
        activity.findViewById(R.id.img_less).performClick();
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.txt_quantity));

        // With no address or date chosen yet, sending only shows the fill-every-field toast.
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());

        chooseAddressAndDate(activity, "台灣臺北市大安區羅斯福路12號");
        activity.findViewById(R.id.btn_send).performClick();
        // 800 points against 200 held: the server refuses, the form stays open and the balance is
        // still 200.
        waitForToast("You do not have enough points");
        assertFalse(activity.isFinishing());
        assertEquals(200, points());
    }

    @Test
    public void addressesCanBeEditedAndDeletedFromTheProfile() throws Exception {
        // No login is needed here, since the addresses are read from and written to the local
        // table.
        DBOpen dbOpen = new DBOpen(RuntimeEnvironment.getApplication());
        dbOpen.AddShippingAddress("台灣高雄市前鎮區中山二路5號");
        dbOpen.AddShippingAddress("廣東省深圳市南山區科技園1號");
        // Opened from the profile: no result is wanted, so a tap keeps the screen open.
        BonusShopExchangeAddressActivity activity = Robolectric.buildActivity(BonusShopExchangeAddressActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_address);
        list.performItemClick(null, 0, 0);
        assertFalse(activity.isFinishing());

        // A long press on row 0 opens a menu whose item 0 edits the address. The edit dialog is
        // prefilled with the stored text, and its positive button saves the change.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit_address = editText(edit.getWindow().getDecorView());
        assertEquals("台灣高雄市前鎮區中山二路5號", edit_address.getText().toString());
        edit_address.setText("台灣高雄市前鎮區中山二路7號");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // A long press on row 1, then menu item 1, deletes that address. One row is left, both in
        // the list and in the table.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of("台灣高雄市前鎮區中山二路7號"), column(list, android.R.id.text1));
        Cursor cursor = dbOpen.QueryShippingAddress();
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    /**
     * Searches the view tree depth first and returns the first EditText found, or null if there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void addressNeedsEveryPart() throws Exception {
        login(BUYER);
        BonusShopExchangeAddressAddActivity add = Robolectric.buildActivity(BonusShopExchangeAddressAddActivity.class).setup().get();
        waitFor(() -> add.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
        // Only the province is picked, so the missing city and area make saving refuse with a
        // toast and leave the local table empty.
        pick(add, R.id.rly_province, "台灣");
        ((EditText) add.findViewById(R.id.edit_street)).setText("松仁路100號");
        add.findViewById(R.id.toolbar_save).performClick();

        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        Cursor cursor = new DBOpen(add).QueryShippingAddress();
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void historyRefusedShowsTheFailure() throws Exception {
        login(BUYER);
        // A wrong stored password makes the server refuse the history request, so the failure
        // toast shows and the list never gets an adapter.
        Application.getPreferences().edit().putString("Password", "wrong").commit();
        BonusExchangeRecordActivity activity = Robolectric.buildActivity(BonusExchangeRecordActivity.class).setup().get();
        waitForToast("The redemption history could not be loaded");
        assertNull(((ListView) activity.findViewById(R.id.list_exchange_history)).getAdapter());
    }
}
