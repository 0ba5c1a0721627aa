/*
 * Runs CargoPositionActivity against the server through the Wait helpers. One test covers the
 * paged shipment list, the status filter in the options menu's action sheet and the start of the
 * detail screen for a tapped shipment. The other test clears the preferences so that the first
 * query fails. Wait.settle is called after each test.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.model.CargoModel;
import com.peltevan.client.system.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My shipments, paged, with the status filter; opened from the truck orders. */
@RunWith(RobolectricTestRunner.class)
public class CargoPositionActivityTest {

    @After
    public void settle() throws Exception {
        Wait.settle();
    }

    @Test
    public void pagesFiltersAndOpensAShipment() throws Exception {
        Wait.logInBuyer();
        final CargoPositionActivity activity = Robolectric.buildActivity(CargoPositionActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lstCargoPosition);
        // The adapter is set after the first reply, and the first page holds 30 shipments.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30);

        // Scrolling to the end loads the next page, which is the last.
        list.setSelection(29);
        // 30 + 3 = 33, so the last page holds three shipments.
        Wait.until(() -> list.getAdapter().getCount() == 33);

        shadowOf(activity).clickMenuItem(R.id.filter);
        // The action sheet is added as a fragment tagged "actionSheet" after the menu tap, so the
        // test waits for it before reading its dialog.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("actionSheet") != null);
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("actionSheet")).getDialog();
        ViewGroup buttons = (ViewGroup) sheet.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup column = (ViewGroup) buttons.getChildAt(0);
        // The buttons sit in the first child of the content view. The third must carry the sending
        // label; checking this before tapping makes a reordered sheet fail here.
        assertEquals(activity.getString(R.string.sending), ((TextView) column.getChildAt(2)).getText().toString());
        column.getChildAt(2).performClick();

        // The filter leaves one shipment on the way.
        Wait.until(() -> list.getAdapter().getCount() == 1);
        CargoModel onTheWay = (CargoModel) list.getAdapter().getItem(0);
        assertEquals("TK2001", onTheWay.getTrackingNumber());
        assertEquals("2026/12/17", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_date)).getText().toString());

        // Tapping the row starts the detail screen with Type "3" and the shipment's two maps,
        // keyed as the detail screen reads them.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CargoPositionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("Type"));
        assertEquals("TK2001", ((HashMap<?, ?>) detail.getSerializableExtra("mapChildCargoInfo")).get("trackingNum"));
        assertEquals("Keelung Haulage", ((HashMap<?, ?>) detail.getSerializableExtra("mapGroupCargoInfo")).get("transportCompany"));
    }

    @Test
    public void loggedOutTheListFailsAndSaysSo() throws Exception {
        // With no stored account, the list query fails and only the query_fail toast appears.
        Application.getPreferences().edit().clear().commit();
        CargoPositionActivity activity = Robolectric.buildActivity(CargoPositionActivity.class).setup().get();

        Wait.until(() -> activity.getString(R.string.query_fail).equals(ShadowToast.getTextOfLatestToast()));
    }
}
