/*
 * Tests the small pickers used by truck search: the county and container-yard picker, the district
 * picker and the street picker. Each picker is built with the extras its caller supplies and run
 * through setup, and each ends by finishing with RESULT_OK and the tapped value in its extras,
 * which result() checks and returns. Nested pickers are simulated by reading the started intent
 * and feeding a result back through receiveResult.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The truck search's small pickers: each screen with the extras its caller gives,
 * against the stand-in, returning what the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Before
    public void setUp() {
        // Fixed so that labels and the error text come out in Chinese, as the assertions expect.
        Locale.setDefault(Locale.TAIWAN);
    }

    /**
     * Must be called only after the tap that chooses a value: it fails unless the picker is
     * finishing with RESULT_OK.
     */
    private static Bundle result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    /**
     * Reads the txt_filter_condition label of one grid cell, the view each picker uses for its
     * choices.
     */
    private static String label(GridView grid, int position) {
        return ((TextView) Screens.row(grid, position).findViewById(R.id.txt_filter_condition)).getText().toString();
    }

    /**
     * Here "type" is "from" or "to" and "tradeType" is "I", "E" or empty; setup() runs create,
     * start and resume so that loading begins at once.
     */
    private static Activity openArea(String type, String tradeType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchLocationTruckActivity.class)
                .putExtra("type", type).putExtra("tradeType", tradeType);
        return Robolectric.buildActivity(SearchLocationTruckActivity.class, intent).setup().get();
    }

    @Test
    public void pickAPickUpDistrict() throws Exception {
        Activity activity = openArea("from", "I");
        GridView counties = activity.findViewById(R.id.gv_route);
        // The adapter is set only after the counties load, so its presence shows the data arrived.
        Screens.waitFor(() -> counties.getAdapter() != null);
        assertEquals("臺北市", label(counties, 0));

        // The county opens the district picker with its districts; the district comes back.
        Screens.tap(counties, 0);
        // Tapping a county starts the district picker for a result and passes that county's
        // districts in aryDistricts, two for the first county.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<?> districts = (ArrayList<?>) started.getSerializableExtra("aryDistricts");
        assertEquals(2, districts.size());
        // Simulates the district picker returning 信義區, after which the area picker finishes with
        // both the county and the district.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("Region", "信義區"));

        Bundle result = result(activity);
        assertEquals("臺北市", result.getString("City"));
        assertEquals("信義區", result.getString("Region"));
    }

    @Test
    public void pickADropOffContainerYard() throws Exception {
        Activity activity = openArea("to", "E");
        // rly_right switches to the container-yard tab.
        activity.findViewById(R.id.rly_right).performClick();
        ListView customs = activity.findViewById(R.id.list_quote);
        Screens.waitFor(() -> customs.getAdapter() != null);
        // Export drop-offs are departure yards, Taichung's included.
        assertEquals(3, customs.getCount());

        // Each customs row holds its own grid of yards, and index 1 of the first row is the one
        // tapped.
        GridView yards = Screens.row(customs, 0).findViewById(R.id.gv_name);
        assertEquals("東亞櫃場", label(yards, 1));
        Screens.tap(yards, 1);
        Bundle result = result(activity);
        // City joins the customs name and the yard with "-" and ends in a newline, while Region
        // carries the yard's address.
        assertEquals("基隆關-東亞櫃場\n", result.getString("City"));
        assertEquals("新北市汐止區大同路三段2號", result.getString("Region"));
    }

    @Test
    public void anUnknownTradeTypeLoadsNothing() throws Exception {
        // Neither import nor export: the server refuses the region type and both tabs say so.
        Activity activity = openArea("from", "");
        // The district tab and the yard tab each have their own status text, and the test waits
        // for both to show the load error.
        TextView districts = activity.findViewById(R.id.txt_route_status);
        TextView yards = activity.findViewById(R.id.txt_loading);
        Screens.waitFor(() -> districts.getText().toString().equals("資料載入錯誤") && yards.getText().toString().equals("資料載入錯誤"));
    }

    @Test
    public void pickADistrictOfTheCounty() {
        // Builds aryDistricts the way the area picker passes it: a list of maps keyed "District".
        ArrayList<HashMap<String, String>> districts = new ArrayList<>();
        for (String name : new String[]{"大安區", "信義區"}) {
            HashMap<String, String> district = new HashMap<>();
            district.put("District", name);
            districts.add(district);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchRegionActivity.class).putExtra("aryDistricts", districts);
        Activity activity = Robolectric.buildActivity(SearchRegionActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.gv_region);
        assertEquals("信義區", label(grid, 1));

        Screens.tap(grid, 1);
        assertEquals("信義區", result(activity).getString("Region"));
    }

    @Test
    public void pickAStreetFromTheDownloadedRoads() throws Exception {
        // The street picker needs both the county and the district to pick the roads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TruckStreetActivity.class)
                .putExtra("City", "臺北市").putExtra("Region", "大安區");
        Activity activity = Robolectric.buildActivity(TruckStreetActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_street);
        // The road table is downloaded once, then read locally for the chosen district.
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getCount());

        EditText search = activity.findViewById(R.id.edit_search);
        // The search text filters by substring: no match empties the list and shows txt_no_data,
        // and one match hides it again.
        search.setText("北京");
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_data).getVisibility());
        search.setText("復興");
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_no_data).getVisibility());

        Screens.tap(list, 0);
        // The tapped road is returned under "Street".
        assertEquals("復興南路一段", result(activity).getString("Street"));
    }
}
