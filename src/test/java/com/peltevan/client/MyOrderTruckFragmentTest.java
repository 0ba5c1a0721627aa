/*
 * Hosts MyOrderTruckFragment alone in a FragmentActivity under the tag truck_my_order, with
 * PageStatus, OrderNum and TrackingNum arguments. The tests check its four status tabs, the cancel
 * flow, the photo album, and how a PageStatus argument either opens one shipment on the map or
 * toasts when it cannot. open adds the fragment synchronously, loaded waits for one tab's adapter
 * and then settles, and list, child and noData read views from the pager's pages. Most tests log
 * in as the buyer first; the failure tests change or clear the saved credentials instead.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.APICall;
import com.peltevan.client.unit.ServerUtilities;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My truck orders, hosted as MyOrderFragment hosts them (arguments PageStatus, OrderNum,
 * TrackingNum), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTruckFragmentTest {

    @After
    public void settle() throws Exception {
        Wait.settle();
    }

    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private MyOrderTruckFragment fragment;

    /**
     * Unlike MyOrderFragmentTest.open, this neither logs in nor settles, so callers log in before
     * it and wait afterwards with loaded or Wait.until. The tag is the one MyOrderFragment gives
     * its truck child.
     */
    private void open(String pageStatus, String orderNum, String trackingNum) {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        fragment = new MyOrderTruckFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PageStatus", pageStatus);
        bundle.putString("OrderNum", orderNum);
        bundle.putString("TrackingNum", trackingNum);
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "truck_my_order").commitNow();
    }

    /**
     * Reads a tab's page from the adapter's views list without moving the pager. To load a tab
     * other than the first, a test either sets the pager's item first or relies on a push that
     * reloads every tab.
     */
    private ExpandableListView list(int tab) {
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.view_pager);
        View page = ((MyOrderTruckFragment.LetsCargoPagerAdapter) pager.getAdapter()).views.get(tab);
        return (ExpandableListView) page.findViewById(R.id.expandable_list);
    }

    /**
     * rly_no_data is looked up from the list's grandparent, the page root.
     */
    private View noData(int tab) {
        return ((View) list(tab).getParent().getParent()).findViewById(R.id.rly_no_data);
    }

    /**
     * After settling, the adapter is fetched again rather than reusing the one first seen, in case
     * the load replaced it.
     */
    private ExpandableListAdapter loaded(final int tab) throws Exception {
        // The spinner is switched on through the page's own queue, which may run after the
        // answer, so the load is over when the worker threads are.
        Wait.until(() -> list(tab).getExpandableListAdapter() != null);
        Wait.settle();
        return list(tab).getExpandableListAdapter();
    }

    /**
     * Inflates a fresh child row with no convertView, so it mirrors the adapter's current data.
     * group and child are indices, not ids.
     */
    private View child(int tab, int group, int child) {
        return list(tab).getExpandableListAdapter().getChildView(group, child, false, null, list(tab));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRequestsAndReloadsEveryTabOnAPush() throws Exception {
        // Tab 0 has two groups of this user's requests. The first group's header shows its date
        // and a new-status marker. Its first row has an NTD price with one decimal, and its second
        // row has no price yet, shown as "$ --".
        Wait.logInBuyer();
        open("", "", "");

        ExpandableListAdapter requests = loaded(0);
        // The other user's request is not shown.
        assertEquals(2, requests.getGroupCount());
        View group = requests.getGroupView(0, false, null, list(0));
        assertEquals("2026/12/22", text(group, R.id.txt_date));
        assertEquals(View.VISIBLE, group.findViewById(R.id.txt_new_status).getVisibility());
        View row = child(0, 0, 0);
        assertEquals("$ 3200.0 NTD", text(row, R.id.txt_total_freight));
        assertEquals("08時", text(row, R.id.txt_depart_time));
        assertEquals("$ --", text(child(0, 0, 1), R.id.txt_total_freight));

        // A truck push reloads all four tabs.
        activity.sendBroadcast(new Intent("com.peltevan.client.message.truck"));
        // Tab 3 is read without moving the pager, because the push reloaded it too. It holds
        // DN-0003 and its car number; the row's cancel button carries a status label instead, and
        // the actual arrival-time row is visible.
        ExpandableListAdapter arrived = loaded(3);
        View arrivedGroup = arrived.getGroupView(0, false, null, list(3));
        assertEquals("DN-0003", text(arrivedGroup, R.id.txt_order_num));
        assertEquals("KLB-8890", text(arrivedGroup, R.id.txt_car_num));
        View arrivedRow = child(3, 0, 0);
        assertEquals("抵達", ((Button) arrivedRow.findViewById(R.id.btn_cancel_order)).getText().toString());
        assertEquals("2026/12/10 16:40", text(arrivedRow, R.id.txt_arrive_real_time));
        assertEquals(View.VISIBLE, arrivedRow.findViewById(R.id.rly_arrive_real_time).getVisibility());
        assertEquals("DN-0002", text(loaded(2).getGroupView(0, false, null, list(2)), R.id.txt_order_num));

        // All my shipments open from here.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.txt_cargo_position).getVisibility());
        // The shipments link is shown on the truck list and starts CargoPositionActivity.
        fragment.getView().findViewById(R.id.txt_cargo_position).performClick();
        assertEquals(CargoPositionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushOpensThatShipmentOnTheMap() throws Exception {
        Wait.logInBuyer();
        // PageStatus "1" with an order number and tracking number makes the fragment start
        // CargoPositionDetailActivity for a result, with Type "3" and the matching group and child
        // maps as extras. The test waits for that start because it only comes after the tab has
        // loaded.
        open("1", "DN-0002", "TK2001");

        Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CargoPositionDetailActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("3", map.getStringExtra("Type"));
        assertEquals("TK2001", ((HashMap<?, ?>) map.getSerializableExtra("mapChildCargoInfo")).get("trackingNum"));
        assertEquals("25.0478", ((HashMap<?, ?>) map.getSerializableExtra("mapGroupCargoInfo")).get("Lat"));
    }

    @Test
    public void aPushWhileTheListCannotLoadSaysSo() throws Exception {
        // The session is refused (password changed elsewhere), so the in-transit tab never loads.
        Wait.logInBuyer();
        // The password is changed after login but before open, so the first query already fails.
        // The fragment toasts query_fail and starts no map activity.
        Application.getPreferences().edit().putString("Password", "changed").commit();
        open("1", "DN-0002", "TK2001");

        Wait.settle();
        assertEquals(activity.getString(R.string.query_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPushForAnOrderNoLongerThereSaysSo() throws Exception {
        Wait.logInBuyer();
        // With PageStatus "2", the test waits for tab 3, where DN-0003 is listed. For tracking
        // number TK9999 it then expects the not-found toast and no started activity.
        open("2", "DN-0003", "TK9999");

        loaded(3);
        assertEquals("找不到此訂單，請確認貨物狀態是否已變更", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelsARequestAfterTheCheck() throws Exception {
        Wait.logInBuyer();
        open("", "", "");
        // Group 1 of tab 0 starts with two requests. Cancelling its second one through the
        // confirmation dialog leaves one, whose price is then checked. A direct List query for
        // Status=1 confirms that RQ-1001-04 is gone on the server side too.
        loaded(0);
        assertEquals(2, list(0).getExpandableListAdapter().getChildrenCount(1));

        child(0, 1, 1).findViewById(R.id.btn_cancel_order).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否取消此訂單?", ((TextView) dialog.findViewById(R.id.txt_subtitle)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();

        Wait.until(() -> list(0).getExpandableListAdapter().getChildrenCount(1) == 1);
        assertEquals("$ 5400.0 NTD", text(child(0, 1, 0), R.id.txt_total_freight));
        for (JsonElement group : new APICall("Transportation_Request/Func.List").fetchObject("(Status=1)"))
            for (JsonElement order : group.getAsJsonObject().getAsJsonArray("Orders"))
                assertFalse(order.getAsJsonObject().get("OrderId").getAsString().equals("RQ-1001-04"));
    }

    @Test
    public void leavingWhileACancelIsSent() throws Exception {
        // Opens the confirmation for the first request, then saves a wrong password before
        // pressing OK, so only the cancel request is refused. crashAfterLeaving runs the click
        // with the controller and is expected to return null.
        Wait.logInBuyer();
        open("", "", "");
        loaded(0);
        child(0, 0, 0).findViewById(R.id.btn_cancel_order).performClick();
        // The stand-in refuses a wrong password, so the request stays for the other tests.
        Application.getPreferences().edit().putString("Password", "wrong").commit();
        assertNull(Wait.crashAfterLeaving(controller, () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick()));
    }

    @Test
    public void aRequestCancelledMeanwhileIsNotFound() throws Exception {
        // Cancels RQ-1001-05 directly with a StatusWithResult post and expects status 200, while
        // the loaded list still shows it as the third row of group 0. Cancelling that row from the
        // list afterwards gets the not-found toast.
        Wait.logInBuyer();
        open("", "", "");
        loaded(0);
        // Cancelled from elsewhere after the list was loaded.
        HashMap<?, ?> first = (HashMap<?, ?>) new ServerUtilities(activity, "StatusWithResult")
                .Post("https://www.shipping-portal.example/api/odata/Transportation_Request/Func.Cancel", "{\"orderId\":\"RQ-1001-05\"}");
        assertEquals(200, first.get("status"));

        child(0, 0, 2).findViewById(R.id.btn_cancel_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Wait.until(() -> "找不到此訂單".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelsADispatchedOrderWhichThenWaits() throws Exception {
        Wait.logInBuyer();
        open("", "", "");
        ((ViewPager) fragment.getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        loaded(1);
        Button cancelling = (Button) child(1, 0, 1).findViewById(R.id.btn_cancel_order);
        assertEquals("取消中", cancelling.getText().toString());
        // A row already being cancelled asks nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        cancelling.performClick();
        assertTrue(ShadowDialog.getLatestDialog() == before);

        child(1, 0, 0).findViewById(R.id.btn_cancel_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        Wait.until(() -> ((Button) child(1, 0, 0).findViewById(R.id.btn_cancel_order)).getText().toString().equals("取消中"));
    }

    @Test
    public void anOrdersCargoPhotosOpenInTheAlbumAndFullScreen() throws Exception {
        Wait.logInBuyer();
        open("", "", "");
        ((ViewPager) fragment.getView().findViewById(R.id.view_pager)).setCurrentItem(2);
        loaded(2);
        assertEquals(View.GONE, child(2, 0, 1).findViewById(R.id.img_photo).getVisibility());

        View photo = child(2, 0, 0).findViewById(R.id.img_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // Only the GOODS attachments are cargo photos.
        assertEquals(2, ((ArrayList<?>) album.getSerializableExtra("aryPhoto")).size());

        AlbumActivity albumActivity = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
        ListView photos = (ListView) albumActivity.findViewById(R.id.list_photo);
        // The ListView is not attached to a real window, so measure and layout are called by hand
        // to create the child views that getChildAt returns. Clicking the second photo starts
        // PhotoViewActivity with that photo's URL and memo as extras.
        photos.measure(0, 0);
        photos.layout(0, 0, 480, 1600);
        assertEquals("Seal number 55120", text(photos.getChildAt(1), R.id.txt_memo));
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        Intent full = shadowOf(albumActivity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("https://www.shipping-portal.example/api/photos/TK2001-2.png", full.getStringExtra("URL"));
        assertEquals("Seal number 55120", full.getStringExtra("Memo"));
    }

    @Test
    public void loggedOutTheListFailsAndSaysSo() throws Exception {
        // Clearing every preference leaves no logged-in user, so the first query fails: the
        // no-data view shows, query_fail is toasted, and tab 0 never gets an adapter.
        Application.getPreferences().edit().clear().commit();
        open("", "", "");

        Wait.until(() -> noData(0).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.query_fail), ShadowToast.getTextOfLatestToast());
        assertNull(list(0).getExpandableListAdapter());
    }
}
