/*
 * Tests SearchLocationActivity, the picker for ports, airports and carriers. Before each test it
 * fixes the Taiwan locale, logs in the forwarder and loads the reference tables. open() starts the
 * picker with the four string extras it reads. grid() lays out one section row of the default list
 * to reach its chip grid. One test reads the popular chips, taps one and checks the returned
 * intent. The other checks the current-location chip, a touch on the side bar, and the positions
 * AlphaIndexer gives for each section.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static com.peltevan.client.QuoteTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Picking a port, airport or carrier from the list. */
@RunWith(RobolectricTestRunner.class)
public class SearchLocationActivityTest {

    @Before
    public void setUp() throws Exception {
        // The default locale is set first so every test sees the same one, whatever the machine's
        // locale is.
        Locale.setDefault(Locale.TAIWAN);
        // A bare Activity serves as the context that the login and the local table inserts need.
        logInForwarderWithReferenceData(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * method is, for example, ocean or air, locType is to, and orderType is buy or sale.
     * queryLocation holds the other end in the two-line form, or is empty.
     */
    static SearchLocationActivity open(String method, String locType, String orderType, String queryLocation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchLocationActivity.class);
        intent.putExtra("method", method);
        intent.putExtra("locType", locType);
        intent.putExtra("orderType", orderType);
        intent.putExtra("queryLocation", queryLocation);
        return Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
    }

    /** The chip grid of one section row of the default list. */
    static GridView grid(SearchLocationActivity picker, int position) {
        // Each call makes a new row view from the adapter, so the grid reflects the adapter's
        // current data rather than a view on screen.
        ListView list = (ListView) picker.findViewById(R.id.list_location);
        return (GridView) list.getAdapter().getView(position, null, list).findViewById(R.id.gv_location);
    }

    /**
     * Opens the ocean arrival picker for a buy order from Kaohsiung and waits until the popular
     * row, position 1, has at least two chips. It checks their order and that Tokyo is absent,
     * then taps the first chip. The picker must answer RESULT_OK with Shanghai's two-line name and
     * orderType echoed as buy.
     */
    @Test
    public void pickPopularPortForTheOtherEnd() throws Exception {
        SearchLocationActivity picker = open("ocean", "to", "buy", "高雄;台灣\nKAOHSIUNG;TAIWAN");
        assertEquals("Arrival port", ((TextView) picker.findViewById(R.id.toolbar_title)).getText().toString());
        // Popular: the ports that live quotes from Kaohsiung go to; Tokyo's quote has expired.
        waitFor(() -> grid(picker, 1).getAdapter().getCount() >= 2);
        GridView popular = grid(picker, 1);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < popular.getAdapter().getCount(); i++)
            names.add(((TextView) popular.getAdapter().getView(i, null, popular).findViewById(R.id.txt_city_name)).getText().toString());
        assertEquals(java.util.Arrays.asList("上海", "寧波"), names.subList(0, 2));
        org.junit.Assert.assertFalse(names.contains("東京"));
        // Position 0, the first popular chip, Shanghai, is tapped.
        popular.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("上海;中國\nSHANGHAI;CHINA", result.getStringExtra("locName"));
        assertEquals("buy", result.getStringExtra("orderType"));
    }

    /**
     * Opens an air arrival picker for a sale order with no other end. It expects the
     * current-location row, position 3, to hold one chip, then checks the side bar and the section
     * positions.
     */
    @Test
    public void currentLocationAndSideBar() throws Exception {
        SearchLocationActivity picker = open("air", "to", "sale", "");
        // ip-api places this machine in Taipei.
        waitFor(() -> grid(picker, 3).getAdapter().getCount() == 1);
        GridView current = grid(picker, 3);
        assertEquals("台北", ((TextView) current.getAdapter().getView(0, null, current).findViewById(R.id.txt_city_name)).getText().toString());

        // The side bar's heart (second label) jumps to the recently used section.
        View sideBar = picker.findViewById(R.id.sideBar);
        // The bar is treated as 29 equal labels, and 1.5 label heights is the middle of the second
        // one. For a 290-pixel bar, y is 15, which falls inside the heart's label.
        float y = sideBar.getHeight() * 1.5f / 29;
        long now = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("\u2764", ((TextView) picker.findViewById(R.id.txt_letter)).getText().toString());
        // AlphaIndexer gives the list position of a label's section header, and the heart maps to
        // row 4.
        assertEquals(4, picker.AlphaIndexer("\u2764"));
        ListView list = (ListView) picker.findViewById(R.id.list_location);
        assertEquals("Recently used", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.txt_title)).getText().toString());
        // The recently used row, made again for a new view, still shows its chips.
        org.junit.Assert.assertNotNull(grid(picker, 5).getAdapter());
        // A letter jumps to its country's header (China's C comes first, at 6, then Germany's G).
        assertEquals(6, picker.AlphaIndexer("C"));
        // Q has no section in the list, so the indexer answers -1.
        assertEquals(8, picker.AlphaIndexer("G"));
        assertEquals(-1, picker.AlphaIndexer("Q"));
    }
}
