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
 * The truck search's small pickers (TR2, OS17, TR7): each screen with the extras its caller gives,
 * against the stand-in, returning what the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Before
    public void setUp() {
        Locale.setDefault(Locale.TAIWAN);
    }

    private static Bundle result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    private static String label(GridView grid, int position) {
        return ((TextView) Screens.row(grid, position).findViewById(R.id.txt_filter_condition)).getText().toString();
    }

    @Test
    public void pickADistrictOfTheCounty() {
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TruckStreetActivity.class)
                .putExtra("City", "臺北市").putExtra("Region", "大安區");
        Activity activity = Robolectric.buildActivity(TruckStreetActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_street);
        // The road table is downloaded once, then read locally for the chosen district.
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getCount());

        EditText search = activity.findViewById(R.id.edit_search);
        search.setText("北京");
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_data).getVisibility());
        search.setText("復興");
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_no_data).getVisibility());

        Screens.tap(list, 0);
        assertEquals("復興南路一段", result(activity).getString("Street"));
    }
}
