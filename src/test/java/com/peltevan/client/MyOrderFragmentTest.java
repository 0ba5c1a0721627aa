/*
 * Drives MyOrderFragment as the buyer or the forwarder and checks what it shows: the air, ocean
 * and truck child fragments, their status tabs, rows and dialogs, and the activities it starts.
 * The fragment is either hosted alone in a bare FragmentActivity through open, or reached through
 * BodyActivity's order tab. In either case, list, find and row reach into a child fragment's
 * ViewPager, pick one tab's ExpandableListView and locate an order in it by OrderId. Several tests
 * save a wrong password to preferences so that a request is refused while the order data stays as
 * the other tests expect.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peltevan.client.ratingbar.ColoredRatingBar;
import com.peltevan.client.system.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My orders, and how its lists answer the chat rooms: opened from the main screen's order tab,
 * or hosted as BodyActivity.ShowOrder hosts it (argument orderType), against the backend stand-in's orders of the buyer 1001 and the forwarder
 * 2001 (data/search_orders.json, data/bargain_orders.json).
 */
@RunWith(RobolectricTestRunner.class)
public class MyOrderFragmentTest {

    /**
     * Account ids are taken from CargoDetailActivityTest, so both test classes log in as the same
     * two users whose orders the data holds.
     */
    static final String BUYER = CargoDetailActivityTest.BUYER, FORWARDER = CargoDetailActivityTest.FORWARDER;

    /**
     * These are set by open or by the test itself. The controller is only used by
     * leavingWhileARatingIsSent, which hands it to Wait.crashAfterLeaving; the BodyActivity tests
     * never set it.
     */
    ActivityController<FragmentActivity> controller;
    FragmentActivity activity;
    MyOrderFragment fragment;

    /**
     * Runs after every test so that work one test started can finish before the next test begins.
     */
    @After
    public void settle() throws Exception {
        Wait.settle();
    }

    /**
     * Logs the user in, builds and sets up a bare FragmentActivity, and adds MyOrderFragment with
     * commitNow, so the fragment's view and its child fragments exist when this returns. orderType
     * picks the child that is shown first. A second call in the same test replaces activity,
     * controller and fragment with fresh ones.
     */
    void open(String user, String orderType) throws Exception {
        CargoDetailActivityTest.login(user);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        fragment = new MyOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("orderType", orderType);
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Wait.settle();
    }

    /** The air or ocean child list's view. */
    View child(String type) {
        // Child fragments are found by type plus "_my_order", the same tags that
        // switchesBetweenAirOceanAndTruck checks.
        return activity.getSupportFragmentManager().findFragmentByTag(type + "_my_order").getView();
    }

    /**
     * Moves the pager to the tab first if needed, then takes that tab's page from the adapter's
     * views list. Any type other than "air" is cast to the ocean adapter, so only "air" and
     * "ocean" work here. As these tests use them, tab 0 holds price-pending orders, 1 orders
     * awaiting payment, 2 those to confirm, 3 those to rate and 4 completed ones.
     */
    ExpandableListView list(String type, int tab) {
        ViewPager pager = (ViewPager) child(type).findViewById(R.id.view_pager);
        if (pager.getCurrentItem() != tab)
            pager.setCurrentItem(tab);
        View page = type.equals("air") ? ((MyOrderAirFragment.LetsCargoPagerAdapter) pager.getAdapter()).views.get(tab)
                : ((MyOrderOceanFragment.LetsCargoPagerAdapter) pager.getAdapter()).views.get(tab);
        return (ExpandableListView) page.findViewById(R.id.expandable_list);
    }

    /** The row of one order on a tab, as the list draws it, once the tab has loaded it. */
    View row(String type, int tab, String orderId) throws Exception {
        // find waits until the order is present. getChildView is then called with a null
        // convertView, so a fresh row is inflated each time and reflects the adapter's current
        // data. This is why tests call row again inside Wait.until to see a reload.
        int[] at = find(type, tab, orderId);
        ExpandableListView list = list(type, tab);
        return list.getExpandableListAdapter().getChildView(at[0], at[1], false, null, list);
    }

    /**
     * The condition fetches the list and adapter again on every try, because a reload may replace
     * the adapter, and it treats a null adapter as not loaded yet. It scans group by group and
     * child by child, so the first match wins if an OrderId repeats. The indices go into an array
     * because the lambda cannot assign local variables.
     */
    int[] find(String type, int tab, String orderId) throws Exception {
        int[] at = new int[2];
        Wait.until(() -> {
            ExpandableListAdapter adapter = list(type, tab).getExpandableListAdapter();
            for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                    if (orderId.equals(((Map<?, ?>) adapter.getChild(g, c)).get("OrderId"))) {
                        at[0] = g;
                        at[1] = c;
                        return true;
                    }
            return false;
        });
        return at;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Resolves resource strings from the running application, so assertions follow the app's
     * resources rather than copied text.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void switchesBetweenAirOceanAndTruck() throws Exception {
        // UserLoc is saved before BodyActivity is built, and the test then expects the truck
        // choice in the selector to be visible.
        CargoDetailActivityTest.login(BUYER);
        Application.getPreferences().edit().putString("UserLoc", "TAIWAN").commit();
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class).setup().get();
        activity = body;
        // Clicking the order tab brings up MyOrderFragment. There is no direct handle to it, so it
        // is picked out of the activity's fragments, the last match winning.
        body.findViewById(R.id.rly_order).performClick();
        Wait.settle();
        for (Fragment shown : body.getSupportFragmentManager().getFragments())
            if (shown instanceof MyOrderFragment)
                fragment = (MyOrderFragment) shown;
        View v = fragment.getView();
        assertEquals("Air orders", text(v, R.id.toolbar_title));
        assertEquals(View.VISIBLE, v.findViewById(R.id.rly_select_truck).getVisibility());

        // Clicking the title opens the selector. Each choice then swaps which child fragment is
        // hidden, as the isHidden checks after each switch show.
        v.findViewById(R.id.rly_title_selector).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.lly_selector).getVisibility());
        v.findViewById(R.id.rly_select_ocean).performClick();
        Wait.settle();
        assertEquals("Ocean orders", text(v, R.id.toolbar_title));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("air_my_order").isHidden());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("ocean_my_order").isHidden());

        v.findViewById(R.id.rly_title_selector).performClick();
        v.findViewById(R.id.rly_select_truck).performClick();
        Wait.settle();
        assertEquals("Truck orders", text(v, R.id.toolbar_title));
        Fragment truck = activity.getSupportFragmentManager().findFragmentByTag("truck_my_order");
        assertFalse(truck.isHidden());
        // Opened from the selector, the truck child gets an empty PageStatus, whereas
        // MyOrderTruckFragmentTest opens it with PageStatus "1" or "2" to show one shipment.
        assertEquals("", truck.getArguments().getString("PageStatus"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ocean_my_order").isHidden());
        // "My shipments" shows on the truck orders alone.
        for (String tag : new String[] {"air_my_order", "ocean_my_order"})
            assertEquals(View.GONE, activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.txt_cargo_position).getVisibility());
    }

    @Test
    public void redDotsForUnreadMessagesAndOnAPush() throws Exception {
        // The forwarder writes in the chat rooms of air order 30006 and ocean order 30010, so the
        // buyer who logs in next has unread messages of both types and both red dots are awaited.
        CargoDetailActivityTest.login(FORWARDER);
        ChatRoomTest.send("30006", "Thank you for the good rating.");
        ChatRoomTest.send("30010", "Please rate when the goods have arrived.");
        CargoDetailActivityTest.login(BUYER);
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class).setup().get();
        activity = body;
        body.findViewById(R.id.rly_order).performClick();
        Wait.settle();
        // getRootView gives the window root, from which the selector's views and the child
        // fragments' views can all be found.
        View v = body.findViewById(R.id.lly_selector).getRootView();
        Wait.until(() -> v.findViewById(R.id.img_red_point_air).getVisibility() == View.VISIBLE
                && v.findViewById(R.id.img_red_point_ocean).getVisibility() == View.VISIBLE);

        // Picking a type clears its dot at once; an ocean push asks again.
        v.findViewById(R.id.rly_title_selector).performClick();
        // The dot is checked before settling, because picking the type hides it at once. The ocean
        // message broadcast sent afterwards is expected to bring it back once the fragment has
        // queried again.
        v.findViewById(R.id.rly_select_ocean).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.img_red_point_ocean).getVisibility());
        Wait.settle();
        body.sendBroadcast(new Intent("com.peltevan.client.message.ocean"));
        Wait.until(() -> v.findViewById(R.id.img_red_point_ocean).getVisibility() == View.VISIBLE);
    }

    @Test
    public void iconLegendOpensAndCloses() throws Exception {
        open(BUYER, "air");
        fragment.getView().findViewById(R.id.img_desc).performClick();
        // getLatestDialog returns the most recently shown dialog, so it is read right after the
        // click that opens it.
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        legend.findViewById(R.id.img_close).performClick();
        assertFalse(legend.isShowing());
    }

    @Test
    public void airOrdersByStatusTab() throws Exception {
        open(BUYER, "air");
        // The carrier, freight and forwarder are on the child row, while the route is on the group
        // header, drawn with getGroupView at the indices find returned. An order with no price yet
        // shows dashes in place of the amount.
        View pending = row("air", 0, "30001");
        assertEquals("EVA Air", text(pending, R.id.txt_carrier_english));
        assertEquals("長榮航空", text(pending, R.id.txt_carrier_chinese));
        assertEquals("$-- USD", text(pending, R.id.txt_total_freight));
        assertEquals("forwarder@peltevan.example", text(pending, R.id.txt_forwarder_id));
        int[] at = find("air", 0, "30001");
        View group = list("air", 0).getExpandableListAdapter().getGroupView(at[0], false, null, list("air", 0));
        assertEquals("台北,台灣", text(group, R.id.txt_loc_from));
        assertEquals("HONG KONG,CHINA", text(group, R.id.txt_loc_to_eng));

        // On the payment tab the order-number row is visible and shows the id with an AO- prefix.
        View payment = row("air", 1, "30002");
        assertEquals(View.VISIBLE, payment.findViewById(R.id.rly_order_number).getVisibility());
        assertEquals("AO-30002", text(payment, R.id.txt_order_number));

        // A completed order shows its price with one decimal and its completion date, and the
        // rated field reads transaction_complete.
        View completed = row("air", 4, "30006");
        assertEquals("$608.0 USD", text(completed, R.id.txt_total_freight));
        assertEquals("2026/11/28", text(completed, R.id.txt_complete_date));
        assertEquals(string(R.string.transaction_complete), text(completed, R.id.txt_rated));
    }

    @Test
    public void oceanOrdersByStatusTab() throws Exception {
        open(BUYER, "ocean");
        View row = row("ocean", 0, "30009");
        assertEquals("Evergreen Line", text(row, R.id.txt_carrier_english));
        assertEquals("$800.0 USD", text(row, R.id.txt_total_freight));
        int[] at = find("ocean", 0, "30009");
        View group = list("ocean", 0).getExpandableListAdapter().getGroupView(at[0], false, null, list("ocean", 0));
        // For the ocean order the unread marker is on the group header, not on the child row.
        assertEquals(View.VISIBLE, group.findViewById(R.id.txt_unread).getVisibility());

        // An ocean order on tab 3 that has not been rated yet shows the no_rated text.
        View rating = row("ocean", 3, "30010");
        assertEquals(string(R.string.no_rated), text(rating, R.id.txt_rated));
    }

    @Test
    public void ratesTheForwarderFromTheList() throws Exception {
        open(BUYER, "air");
        // The dialog names the account being rated, here the forwarder. Pressing OK with zero
        // stars only toasts score_send_first. With four stars the send succeeds, and the row is
        // read again inside the wait until it shows wait_rated after the lists reload.
        row("air", 3, "30004").findViewById(R.id.txt_rated).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(FORWARDER, ((TextView) dialog.findViewById(R.id.txt_account)).getText().toString());
        // No star chosen yet: nothing is sent.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(string(R.string.score_send_first), ShadowToast.getTextOfLatestToast());
        ((ColoredRatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        dialog.findViewById(R.id.btn_ok).performClick();
        Wait.until(() -> string(R.string.score_send_success).equals(ShadowToast.getTextOfLatestToast()));
        // The lists reload: the buyer now waits for the forwarder's rating.
        Wait.until(() -> text(row("air", 3, "30004"), R.id.txt_rated).equals(string(R.string.wait_rated)));
    }

    @Test
    public void leavingWhileARatingIsSent() throws Exception {
        // Repeats the check for the forwarder on air order 30004 and for the buyer on ocean order
        // 30010, both on tab 3. The password is changed only after the list has loaded and the
        // dialog is open, so only the send fails. crashAfterLeaving is given the controller and
        // the click, and it is expected to return null.
        for (String[] order : new String[][]{{FORWARDER, "air", "30004"}, {BUYER, "ocean", "30010"}}) {
            open(order[0], order[1]);
            row(order[1], 3, order[2]).findViewById(R.id.txt_rated).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((ColoredRatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
            // The stand-in refuses a wrong password, so the order stays unrated for the other tests.
            Application.getPreferences().edit().putString("Password", "wrong").commit();
            assertNull(Wait.crashAfterLeaving(controller, () -> dialog.findViewById(R.id.btn_ok).performClick()));
        }
    }

    @Test
    public void payAndConfirmBookingAreComingSoon() throws Exception {
        open(BUYER, "air");
        // The row's action label depends on tab and role: the buyer sees go_pay on tab 1, and the
        // forwarder sees confirm on tab 2. Each click only toasts a coming-soon message. The
        // settle between the two opens lets the first activity's work finish before the second
        // login.
        View pay = row("air", 1, "30002").findViewById(R.id.txt_rated);
        assertEquals(string(R.string.go_pay), ((TextView) pay).getText().toString());
        pay.performClick();
        assertEquals("Payment, Coming soon", ShadowToast.getTextOfLatestToast());
        Wait.settle();

        open(FORWARDER, "air");
        View confirm = row("air", 2, "30003").findViewById(R.id.txt_rated);
        assertEquals(string(R.string.confirm), ((TextView) confirm).getText().toString());
        confirm.performClick();
        assertEquals("Book, Coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pricePendingHelpScreen() throws Exception {
        open(BUYER, "air");
        // The help icon on a price-pending row starts MyOrderDescActivity. That intent then builds
        // the activity, whose panel is expected to have a background and whose close button
        // finishes it.
        View help = row("air", 0, "30001").findViewById(R.id.img_desc);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyOrderDescActivity.class.getName(), started.getComponent().getClassName());

        Activity desc = Robolectric.buildActivity(MyOrderDescActivity.class, started).setup().get();
        assertNotNull(desc.findViewById(R.id.rly_desc).getBackground());
        desc.findViewById(R.id.btn_close).performClick();
        assertTrue(desc.isFinishing());
    }

    @Test
    public void aCancelledOrderLeavesTheListOnReturn() throws Exception {
        // Clicks the forwarder's order 30008 the way a tap would. The group is expanded first so
        // that getFlatListPosition can turn the packed group and child position into a list
        // position. The chat room is started for a result, with no className extra.
        open(FORWARDER, "air");
        View row = row("air", 0, "30008");
        int[] at = find("air", 0, "30008");
        ExpandableListView list = list("air", 0);
        list.expandGroup(at[0]);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), 0);
        Intent chat = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(chat.getStringExtra("className"));

        // Cancelling from the chat room finishes it with RESULT_OK and isBackNeedRefresh set to
        // true.
        AirChatRoomActivity room = Robolectric.buildActivity(AirChatRoomActivity.class, chat).setup().get();
        Wait.settle();
        ChatRoomTest.cancel(room);
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        assertTrue(shadowOf(room).getResultIntent().getBooleanExtra("isBackNeedRefresh", false));

        // Handing that result back to the host activity is what triggers the reload. The wait
        // passes once no child on tab 0 has OrderId 30008.
        shadowOf(activity).receiveResult(chat, Activity.RESULT_OK, shadowOf(room).getResultIntent());
        Wait.until(() -> {
            ExpandableListAdapter adapter = list("air", 0).getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++)
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                    if ("30008".equals(((Map<?, ?>) adapter.getChild(g, c)).get("OrderId")))
                        return false;
            return true;
        });
    }

    @Test
    public void aPushReloadKeepsTheSelectedTabHighlighted() throws Exception {
        // list is called only to move the pager to tab 2. After the air push reloads the list, the
        // tab strip's first child holds one TextView per tab. The selected tab's text colour must
        // still differ from tab 0's, which shows the highlight survived the reload.
        open(BUYER, "air");
        list("air", 2);
        Wait.settle();
        activity.sendBroadcast(new Intent("com.peltevan.client.message.air"));
        Wait.settle();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) child("air").findViewById(R.id.tabs)).getChildAt(0);
        int selected = ((TextView) tabs.getChildAt(2)).getCurrentTextColor();
        assertFalse(selected == ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void aFailedQueryShowsNoDataAndSaysSo() throws Exception {
        // Built by hand instead of with open, so that the wrong password can be saved between
        // login and the fragment's first query. The refused query toasts query_fail and shows
        // rly_no_data, which is found from the list's grandparent, the page root.
        CargoDetailActivityTest.login(BUYER);
        Application.getPreferences().edit().putString("Password", "wrong").commit();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new MyOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("orderType", "ocean");
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Wait.settle();
        assertEquals(string(R.string.query_fail), ShadowToast.getTextOfLatestToast());
        View page = (View) list("ocean", 0).getParent().getParent();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rly_no_data).getVisibility());
    }
}
