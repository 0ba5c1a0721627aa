/*
 * Opens the route picker on a bare activity over a seeded port table, walks it from route to
 * country to city through the newest dialog each time, and checks the location text that the last
 * pick writes into a plain TextView.
 */
package com.peltevan.client.unit;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DialogUnitTest {

    private static ListView pick(String expectedFirst, int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_search);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Checks the first row so each pick is known to land on the expected level.
        assertEquals(expectedFirst, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_filter_condition)).getText().toString());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertFalse(dialog.isShowing());
        return list;
    }

    @Test
    public void routeCountryCityPickWritesTheLocation() {
        Locale.setDefault(Locale.TAIWAN);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DBManager(activity).InsertData("tOceanShippingLoc", DBOpenTest.json(DBOpenTest.PORTS));
        TextView txt_loc = new TextView(activity);

        DialogUnit.ShowRouteDialog(activity, "ocean", txt_loc);
        // Position 1 of the city list is 寧波, not the first-listed 上海, which is what the final text
        // shows.
        pick("華東", 0);
        pick("中國", 0);
        pick("上海", 1);

        assertEquals("寧波;中國\nNINGBO;CHINA", txt_loc.getText().toString());
    }
}
