/*
 * Drives the buyer's quote-return tab on BodyActivity under Robolectric. Each test first posts a
 * freight request through ServerUtilities, then opens the tab and reads the tab's private
 * expandable list by reflection. It finds the request's group by the end of its LocationArrival
 * value and reads children by their map keys. It then acts on the list as the user would, by a
 * click or by a long press confirmed in the latest dialog. The first test follows a returned quote
 * into AirSearchDetailActivity. The second deletes one quote and then the whole request.
 */
package com.peltevan.client;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.peltevan.client.unit.ServerUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The buyer's quote returns, a returned quote's detail, deleting a quote or a request. */
@RunWith(RobolectricTestRunner.class)
public class QuoteReturnTest {

    /** Posts a quote request as the buyer would from the search screens. */
    private static void request(BodyActivity context, int method, String from, String to, String consignType) throws Exception {
        // Values are spliced in as they are, with no escaping, so callers pass plain strings such
        // as "TAIPEI;TAIWAN". Vol and CBM are fixed at one and the message is empty. The tests
        // below use method 2 with the air list and method 1 with the ocean list.
        String body = "{\"DeliveryMethod\":" + method + ",\"LocationDeparture\":\"" + from + "\",\"LocationArrival\":\"" + to
                + "\",\"ConsignType\":\"" + consignType + "\",\"UserMessage\":\"\",\"Vol\":\"1\",\"CBM\":\"1\"}";
        // The request is posted before the tab is opened, so the tab's first fetch can already
        // include it.
        new ServerUtilities(context, "string").Post("https://www.quote-service.example/api/odata/Freight/Func.Requirement_Post", body);
    }

    private static QuoteReturnFragment tab(BodyActivity body) {
        // The tap only schedules a fragment transaction, and executePendingTransactions runs it
        // now so getFragments below already holds the tab.
        body.findViewById(R.id.rly_quote_return).performClick();
        body.getSupportFragmentManager().executePendingTransactions();
        // The first QuoteReturnFragment found is returned. With none added, the test fails here
        // with an AssertionError instead of going on with a null.
        for (Fragment fragment : body.getSupportFragmentManager().getFragments())
            if (fragment instanceof QuoteReturnFragment)
                return (QuoteReturnFragment) fragment;
        throw new AssertionError("no quote-return tab");
    }

    private static ExpandableListView list(QuoteReturnFragment tab, String name) throws Exception {
        // The lists are private fields of the fragment, read by the name given, such as
        // air_list_quote_return. A renamed field fails here with NoSuchFieldException.
        java.lang.reflect.Field field = QuoteReturnFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (ExpandableListView) field.get(tab);
    }

    /** The group of the request to this English destination, waiting until the list shows it. */
    private static int group(ExpandableListView list, String to) throws Exception {
        // A one-slot array lets the lambda store the index it finds, and it stays -1 until a
        // match.
        final int[] found = {-1};
        Wait.until(() -> {
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            // A null adapter, before the data has arrived, counts as no groups. The match is on a
            // slash plus the name, so "HONG KONG;CHINA" matches a value ending in "/HONG
            // KONG;CHINA". With several matches the last index wins.
            for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++)
                if (((Map<?, ?>) adapter.getGroup(i)).get("LocationArrival").toString().endsWith("/" + to))
                    found[0] = i;
            return found[0] >= 0;
        });
        return found[0];
    }

    private static String child(ExpandableListView list, int group, int child, String key) {
        // Each child is a map, and the value under the key is read as text, so isNew gives "true"
        // and Serial gives its digits, such as "601".
        return ((Map<?, ?>) list.getExpandableListAdapter().getChild(group, child)).get(key).toString();
    }

    private static void longPress(ExpandableListView list, long packed) {
        // The listener is called directly with a null view. The flat position is derived from the
        // packed one, so the listener gets both the index and the packed position a real long
        // press would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getFlatListPosition(packed), packed);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    /**
     * Posts an air request from Taipei to Hong Kong and expects two quotes under its group, the
     * first marked new. Tapping that first quote must start AirSearchDetailActivity with fromClass
     * Order and a mapAirData whose result_detail holds the quote's serial.
     */
    @Test
    public void returnedQuotesShowWithNewMarksAndOpenTheirDetail() throws Exception {
        Wait.logInBuyer();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        request(body, 2, "TAIPEI;TAIWAN", "HONG KONG;CHINA", "");
        QuoteReturnFragment tab = tab(body);
        ExpandableListView air = list(tab, "air_list_quote_return");
        int group = group(air, "HONG KONG;CHINA");
        assertEquals(2, air.getExpandableListAdapter().getChildrenCount(group));
        assertEquals("true", child(air, group, 0, "isNew"));

        // The group is expanded first so that its child has its own row in the flat list that
        // performItemClick addresses.
        air.expandGroup(group);
        long packed = ExpandableListView.getPackedPositionForChild(group, 0);
        air.performItemClick(null, air.getFlatListPosition(packed), packed);
        // The start may come after the click returns. peek leaves the intent queued until one
        // carrying mapAirData is there, and getNextStartedActivity then takes it.
        Wait.until(() -> shadowOf(body).peekNextStartedActivity() != null
                && shadowOf(body).peekNextStartedActivity().hasExtra("mapAirData"));
        Intent detail = shadowOf(body).getNextStartedActivity();
        assertEquals(AirSearchDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Order", detail.getStringExtra("fromClass"));
        assertTrue(((HashMap<?, ?>) detail.getSerializableExtra("mapAirData")).get("result_detail").toString().contains(child(air, group, 0, "Serial")));
        Wait.settle();
    }

    /**
     * Posts an ocean CY request from Keelung to Shanghai and reads it in the ocean list. It
     * deletes the first quote by long press, then long-presses the group row, and expects the
     * whole request to leave the list.
     */
    @Test
    public void deletingOneQuoteAndThenTheRequestUpdatesTheList() throws Exception {
        Wait.logInBuyer();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        request(body, 1, "KEELUNG;TAIWAN", "SHANGHAI;CHINA", "CY");
        QuoteReturnFragment tab = tab(body);
        // The ocean list is brought up by tapping rly_ocean before its field is read.
        tab.getView().findViewById(R.id.rly_ocean).performClick();
        ExpandableListView ocean = list(tab, "ocean_list_quote_return");
        int group = group(ocean, "SHANGHAI;CHINA");
        // The listed CY quote and the forwarder's own posted one (601).
        assertEquals(2, ocean.getExpandableListAdapter().getChildrenCount(group));
        assertEquals("601", child(ocean, group, 1, "Serial"));

        // After child 0 goes, only the forwarder's quote 601 should remain, so the wait is for a
        // count of one. The group index is looked up again on each check in case the rebuilt list
        // moved it.
        longPress(ocean, ExpandableListView.getPackedPositionForChild(group, 0));
        Wait.until(() -> ocean.getExpandableListAdapter().getChildrenCount(group(ocean, "SHANGHAI;CHINA")) == 1);
        // A long press on the group row, not a child, deletes the request itself. Its position is
        // recomputed from the list as it now stands.
        longPress(ocean, ExpandableListView.getPackedPositionForGroup(group(ocean, "SHANGHAI;CHINA")));
        // Unlike group(), this loop expects the adapter to be set already. It passes once no
        // group's arrival ends in /SHANGHAI;CHINA.
        Wait.until(() -> {
            ExpandableListAdapter adapter = ocean.getExpandableListAdapter();
            for (int i = 0; i < adapter.getGroupCount(); i++)
                if (((Map<?, ?>) adapter.getGroup(i)).get("LocationArrival").toString().endsWith("/SHANGHAI;CHINA"))
                    return false;
            return true;
        });
        Wait.settle();
    }
}
