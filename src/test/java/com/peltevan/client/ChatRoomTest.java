/*
 * Opens AirChatRoomActivity and OceanChatRoomActivity with the extras an order list row passes,
 * and checks loading, sending and failed messages, price updates, rating, cancelling and the
 * result handed back to the list. Accounts are switched with CargoDetailActivityTest.login. The
 * other party acts either through a direct post to the server or through a second room opened as
 * that user. Pushes are imitated by setting Constant.pushType and sending the room's broadcast
 * action. Changing the stored password makes the server refuse requests, which reaches the failure
 * paths. Rows are read as fresh adapter views, so they show the adapter's current data.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.model.Constant;
import com.peltevan.client.ratingbar.ColoredRatingBar;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ServerUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat rooms, opened with the extras the order lists give (mapGroup, mapChild,
 * className), against the backend stand-in's orders and messages (data/orders_messages.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    static final String BUYER = CargoDetailActivityTest.BUYER, FORWARDER = CargoDetailActivityTest.FORWARDER;
    static final String FUNC = "https://www.shipping-portal.example/api/odata/User_Order/Func.";

    @After
    public void settle() throws Exception {
        // The rooms and the tests set these static fields, so they are cleared after each test so
        // that none of them carries over to the next.
        Wait.settle();
        Constant.pushType = null;
        Constant.currentOrderId = null;
    }

    /** Sends a chat message as the logged-in user, as the other party's app does. */
    static void send(String orderId, String message) throws Exception {
        // The JSON is built by concatenation, so a message with a quote or a backslash would make
        // it invalid. The server must answer the string "OK".
        String reply = new ServerUtilities(RuntimeEnvironment.getApplication(), "string")
                .Post(FUNC + "Chat_Send", "{\"OrderId\":\"" + orderId + "\",\"Message\":\"" + message + "\"}").toString();
        assertEquals("OK", reply);
    }

    /** The extras a list row gives its chat room. */
    static Intent extras(Class<?> room, String orderId, String from, String to, String id, double freight, String className) {
        // A freight of 0 or less gives "$-- USD"; 608 gives "$608.0 USD". TotalFreight is freight
        // + "", for example "-1.0". className is only set when it is given.
        HashMap<String, String> group = new HashMap<>();
        group.put("LocFrom", from);
        group.put("LocTo", to);
        HashMap<String, Object> child = new HashMap<>();
        child.put("OrderId", orderId);
        child.put("ID", id);
        child.put("TotalFreight", freight + "");
        child.put("TotalFreightText", freight <= 0 ? "$-- USD" : "$" + freight + " USD");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), room);
        intent.putExtra("mapGroup", group);
        intent.putExtra("mapChild", child);
        if (className != null)
            intent.putExtra("className", className);
        return intent;
    }

    static AirChatRoomActivity air(String user, String orderId, double freight, String className) throws Exception {
        return open(AirChatRoomActivity.class, user, orderId, freight, className);
    }

    static OceanChatRoomActivity ocean(String user, String orderId, double freight, String className) throws Exception {
        return open(OceanChatRoomActivity.class, user, orderId, freight, className);
    }

    static <T extends Activity> T open(Class<T> type, String user, String orderId, double freight, String className) throws Exception {
        CargoDetailActivityTest.login(user);
        // The room is given the other party's account as its ID extra, and a fixed route.
        String other = user.equals(BUYER) ? FORWARDER : BUYER;
        T room = Robolectric.buildActivity(type, extras(type, orderId, "台北,台灣", "香港,中國", other, freight, className)).setup().get();
        Wait.settle();
        return room;
    }

    static ListView messages(Activity room) {
        return (ListView) room.findViewById(R.id.list_message);
    }

    static View row(Activity room, int position) {
        ListView list = messages(room);
        // A new view with no convertView, so it holds the adapter's current data; it is not the
        // row drawn on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String last(Activity room) {
        // The last row's text. On an empty list the index is -1.
        return text(row(room, messages(room).getCount() - 1), R.id.txt_message);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Types and taps send without waiting, so the caller decides what to wait for.
     */
    static void type(Activity room, String message) {
        ((EditText) room.findViewById(R.id.edit_message)).setText(message);
        room.findViewById(R.id.btn_send).performClick();
    }

    /** The forwarder's menu item, then OK in the confirmation dialog. */
    static void cancel(Activity room) throws Exception {
        room.onOptionsItemSelected(new RoboMenuItem(R.id.order_cancel));
        // The menu item opens a confirmation dialog, and its OK performs the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Wait.settle();
    }

    /**
     * Asserts RESULT_OK, then returns the intent the list would receive.
     */
    static Intent backResult(Activity room) {
        room.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        return shadowOf(room).getResultIntent();
    }

    @Test
    public void opensTheChatOfAListRow() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30001", -1, null);
        assertEquals("台北,台灣", text(room.getWindow().getDecorView(), R.id.txt_loc_from));
        // A freight of -1 is shown as "$ --" in the room.
        assertEquals("$ --", text(room.getWindow().getDecorView(), R.id.txt_total_freight));
        assertEquals(FORWARDER, text(room.getWindow().getDecorView(), R.id.txt_forwarder_id));
        // Opening the room records its order as the current one.
        assertEquals("30001", Constant.currentOrderId);
        Wait.until(() -> messages(room).getCount() >= 3);
        assertEquals("Hello, can you take 300 kg to Hong Kong next week?", text(row(room, 0), R.id.txt_message));
        assertEquals("12-02 09:05", text(row(room, 0), R.id.txt_date));
    }

    @Test
    public void readsTheHistoryAndOlderMessagesOnScroll() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30007", 608, "Completed");
        ListView list = messages(room);
        // 30007 has 105 messages. The room first loads the newest 100, Message 6 to Message 105.
        Wait.until(() -> list.getCount() == 100);
        assertEquals("Message 6", text(row(room, 0), R.id.txt_message));
        assertEquals("Message 105", last(room));
        // Own messages on the right (the "me" row has the sending icons), the other party's left.
        assertTrue(row(room, 0).findViewById(R.id.img_sending) == null);
        assertTrue(row(room, 1).findViewById(R.id.img_sending) != null);

        scrollToTop(list);
        // The five older messages are placed before the others, so Message 6 moves to index 5.
        Wait.until(() -> list.getCount() == 105);
        assertEquals("Message 1", text(row(room, 0), R.id.txt_message));
        assertEquals("Message 6", text(row(room, 5), R.id.txt_message));
    }

    /** What the list tells its scroll listener when the user has scrolled up to its first row. */
    static void scrollToTop(ListView list) throws Exception {
        // The scroll listener is read from AbsListView's private field, because the list offers no
        // getter for it.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
        // First visible row 0 with 10 rows showing out of all of them is the top, and the idle
        // state that follows triggers the load of older messages.
        listener.onScroll(list, 0, 10, list.getCount());
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void sendsAMessageTheOtherPartyReads() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30001", -1, null);
        Wait.until(() -> messages(room).getCount() >= 3);
        type(room, "Is Tuesday the 22nd fine?");
        // The own row's sending icon turns GONE when the server has taken the message.
        Wait.until(() -> row(room, messages(room).getCount() - 1).findViewById(R.id.img_sending).getVisibility() == View.GONE);

        AirChatRoomActivity other = air(FORWARDER, "30001", -1, null);
        Wait.until(() -> last(other).equals("Is Tuesday the 22nd fine?"));
        // On the forwarder's side the message is the other party's row, which has no sending icon.
        assertTrue(row(other, messages(other).getCount() - 1).findViewById(R.id.img_sending) == null);
    }

    @Test
    public void aFailedFetchDoesNotStopLaterMessages() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30001", -1, null);
        Wait.until(() -> messages(room).getCount() >= 3);
        // A new-message push while the session is refused (password changed elsewhere).
        Constant.pushType = "71";
        Application.getPreferences().edit().putString("Password", "changed").commit();
        room.sendBroadcast(new Intent("com.peltevan.client.message.air"));
        Wait.settle();
        // The refused fetch after the push is reported with a toast.
        assertEquals(string(R.string.chat_message_reception_fail), ShadowToast.getTextOfLatestToast());

        // The forwarder sends, then login restores the buyer with the right password before the
        // second push.
        CargoDetailActivityTest.login(FORWARDER);
        send("30001", "Tuesday works for us.");
        CargoDetailActivityTest.login(BUYER);
        room.sendBroadcast(new Intent("com.peltevan.client.message.air"));
        Wait.until(() -> last(room).equals("Tuesday works for us."));
    }

    @Test
    public void deletesOrResendsAFailedMessage() throws Exception {
        OceanChatRoomActivity room = ocean(BUYER, "30011", 800, null);
        // The session is refused (password changed elsewhere): both messages fail.
        Application.getPreferences().edit().putString("Password", "changed").commit();
        type(room, "First try");
        type(room, "Second try");
        Wait.settle();
        int count = messages(room).getCount();
        // With both sends refused, the error icon shows on the first try, the second row from the
        // end.
        assertEquals(View.VISIBLE, row(room, count - 2).findViewById(R.id.img_send_error).getVisibility());
        // The password is restored, so the resend below can succeed.
        Application.getPreferences().edit().putString("Password", "buyer123").commit();

        row(room, count - 2).findViewById(R.id.img_send_error).performClick();
        // Item 0 deletes the row without sending: one row fewer, and Second try is last.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(count - 1, messages(room).getCount());
        assertEquals("Second try", last(room));

        // After the delete, that index holds the Second try row. Item 1 resends it, and its error
        // icon goes once the send succeeds.
        row(room, count - 2).findViewById(R.id.img_send_error).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Wait.until(() -> row(room, messages(room).getCount() - 1).findViewById(R.id.img_sending).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(room, count - 2).findViewById(R.id.img_send_error).getVisibility());

        OceanChatRoomActivity other = ocean(FORWARDER, "30011", 800, null);
        Wait.until(() -> last(other).equals("Second try"));
    }

    @Test
    public void copiesAMessage() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30001", -1, null);
        Wait.until(() -> messages(room).getCount() >= 3);
        // A long press on a message copies its text to the clipboard and says so with a toast.
        row(room, 1).findViewById(R.id.txt_message).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Yes. Please add your cargo sizes so I can price it.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.copy_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratesFromTheStatusButton() throws Exception {
        AirChatRoomActivity room = air(FORWARDER, "30005", 1536, "Completed");
        TextView button = (TextView) room.findViewById(R.id.btn_transaction_complete);
        Wait.until(() -> button.getVisibility() == View.VISIBLE);
        // Before the forwarder rates, the status button reads no_rated.
        assertEquals(string(R.string.no_rated), button.getText().toString());
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(BUYER, ((TextView) dialog.findViewById(R.id.txt_account)).getText().toString());
        // OK with no stars is refused with a toast, and the rating is not sent.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(string(R.string.score_send_first), ShadowToast.getTextOfLatestToast());
        ((ColoredRatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Both parties have rated: the order is complete.
        Wait.until(() -> button.getText().toString().equals(string(R.string.transaction_complete)));
        // After rating, back tells the list to refresh.
        assertTrue(backResult(room).getBooleanExtra("isBackNeedRefresh", false));
    }

    @Test
    public void cargoDetailHandsBackThePrice() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30007", 0, "Completed");
        room.findViewById(R.id.txt_cargo_detail).performClick();
        // The cargo detail opens for a result, with only the order id passed on.
        Intent detail = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals("30007", detail.getStringExtra("OrderId"));

        Activity cargo = Robolectric.buildActivity(CargoDetailActivity.class, detail).setup().get();
        Wait.settle();
        cargo.onBackPressed();
        // The detail's back result is handed to the room as onActivityResult would receive it. The
        // room shows Amount and Currency as "$1536.0 USD" and marks the list for refresh.
        shadowOf(room).receiveResult(detail, shadowOf(cargo).getResultCode(), shadowOf(cargo).getResultIntent());
        assertEquals("$1536.0 USD", ((TextView) room.findViewById(R.id.txt_total_freight)).getText().toString());
        assertTrue(backResult(room).getBooleanExtra("isBackNeedRefresh", false));
    }

    @Test
    public void aPricePushRefreshesThePrice() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30002", 608, "Completed");
        // The forwarder adds a fuel surcharge of 40 USD.
        CargoDetailActivityTest.login(FORWARDER);
        // The price is changed on the server as the forwarder. The room only learns of it through
        // the push below.
        assertEquals("OK", new ServerUtilities(room, "string").Post(FUNC + "Bargain_RenewFee",
                "{\"OrderId\":\"30002\",\"ExpenseId\":5,\"Currency\":\"USD\",\"Amount\":40}").toString());
        CargoDetailActivityTest.login(BUYER);

        Constant.pushType = "78";
        room.sendBroadcast(new Intent("com.peltevan.client.message.air"));
        TextView price = (TextView) room.findViewById(R.id.txt_total_freight);
        // 608 + 40 = 648.
        Wait.until(() -> price.getText().toString().equals("$648.0 USD"));
    }

    @Test
    public void theForwarderCancelsAnOrderInProgress() throws Exception {
        CargoDetailActivityTest.login(BUYER);
        // The buyer writes first, so the order has a chat message before the cancel.
        send("30012", "Please cancel, the shipment moved to next month.");
        OceanChatRoomActivity room = ocean(FORWARDER, "30012", -1, null);
        cancel(room);
        assertTrue(room.isFinishing());
        // A successful cancel finishes the room and tells the list to refresh.
        assertTrue(shadowOf(room).getResultIntent().getBooleanExtra("isBackNeedRefresh", false));

        // A second, stale screen cannot cancel it again.
        OceanChatRoomActivity stale = ocean(FORWARDER, "30012", -1, null);
        // The cancel told the buyer in the chat.
        assertEquals(string(R.string.chat_delete_order_message), last(stale));
        // The order is already cancelled, so this cancel fails: the room stays open and shows a
        // toast.
        cancel(stale);
        assertFalse(stale.isFinishing());
        assertEquals(string(R.string.chat_delete_order_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backHandsTheListItsRefreshFlag() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30001", -1, null);
        // getBooleanExtra defaults to true here, so false means the flag was set and left false.
        assertFalse(backResult(room).getBooleanExtra("isBackNeedRefresh", true));

        AirChatRoomActivity pushed = air(BUYER, "30001", -1, null);
        Constant.pushType = "74";
        pushed.sendBroadcast(new Intent("com.peltevan.client.message.air"));
        Wait.settle();
        pushed.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // After push type 74, Up (android.R.id.home) finishes the room with the refresh flag set.
        assertTrue(shadowOf(pushed).getResultIntent().getBooleanExtra("isBackNeedRefresh", false));
        assertTrue(pushed.isFinishing());
    }

    @Test
    public void olderMessagesThatFailToLoadAreReported() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30007", 1536, "Completed");
        Wait.until(() -> messages(room).getCount() == 100);
        Application.getPreferences().edit().putString("Password", "changed").commit();
        scrollToTop(messages(room));
        Wait.settle();
        assertEquals(string(R.string.chat_history_message_fail), ShadowToast.getTextOfLatestToast());
        // A refused load of older messages shows a toast and leaves the 100 rows unchanged.
        assertEquals(100, messages(room).getCount());
    }

    @Test
    public void aFailedMessageStaysOneRowWhenOlderOnesLoadAndIsResent() throws Exception {
        AirChatRoomActivity room = air(BUYER, "30007", 1536, "Completed");
        Wait.until(() -> messages(room).getCount() == 100);
        Application.getPreferences().edit().putString("Password", "changed").commit();
        type(room, "Not sent");
        Wait.settle();
        Application.getPreferences().edit().putString("Password", "buyer123").commit();
        // The failed message is the 101st row, index 100. Its view is kept, because after older
        // messages load it no longer sits at that index.
        View failed = row(room, 100);
        scrollToTop(messages(room));
        Wait.until(() -> messages(room).getCount() > 101);
        Wait.settle();
        int count = messages(room).getCount();
        assertEquals(1, count(room, "Not sent"));
        // Whatever older message now sits at index 100, so it can be checked that the resend
        // neither removed nor duplicated it.
        String atOldPlace = text(row(room, 100), R.id.txt_message);

        // The row drawn before the older messages came is the one resent and moved.
        failed.findViewById(R.id.img_send_error).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Wait.until(() -> row(room, count - 1).findViewById(R.id.img_sending).getVisibility() == View.GONE);
        // The resend moves the message to the end and adds no row: the count is the same, each
        // text appears once, and Not sent is last.
        assertEquals(count, messages(room).getCount());
        assertEquals(1, count(room, "Not sent"));
        assertEquals(1, count(room, atOldPlace));
        assertEquals("Not sent", last(room));
    }

    /**
     * Counts the rows whose message text equals the given one, by a scan over fresh views.
     */
    static int count(Activity room, String message) {
        int rows = 0;
        for (int i = 0; i < messages(room).getCount(); i++)
            if (text(row(room, i), R.id.txt_message).equals(message))
                rows++;
        return rows;
    }
}
