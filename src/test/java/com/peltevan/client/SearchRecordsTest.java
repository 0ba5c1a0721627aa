/*
 * Tests the four search-record screens (ocean, air, truck and street), each filled through DBOpen
 * before it opens. Rows are laid out with Screens.row and tapped with Screens.tap. A tap must
 * finish the screen with RESULT_OK and the record's fields as extras, which result() checks. Rows
 * are deleted by a long press and the first button of the row's menu, or on the ocean screen by a
 * swipe over a visible list. Deletions are checked in both the list and the table.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.unit.DBOpen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The search records: each screen as the search screen opens it, with
 * the history the searches wrote, returning the row the user taps or deleting rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRecordsTest {

    /**
     * Locations are stored in the two-line form the pickers return: the Chinese name and country,
     * a newline, then the English name and country.
     */
    static final String SHANGHAI = "上海;中國\nSHANGHAI;CHINA";
    static final String LOS_ANGELES = "洛杉磯;美國\nLOS ANGELES;U.S.A.";
    static final String TOKYO = "東京;日本\nTOKYO;JAPAN";

    private DBOpen db;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.TAIWAN);
        // DBOpen on the application context writes the same tables the record screens read.
        db = new DBOpen(RuntimeEnvironment.getApplication());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Bundle result(Activity activity) {
        // A tap must both finish the screen and set RESULT_OK. The extras come back as a Bundle
        // for the key checks.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    /** Long-press a row, then tap the garbage icon of the menu it opens. */
    private static void deleteRow(ListView list, int position) {
        // The listener is called directly with a null view. The row is then laid out afresh from
        // the adapter, so a visible menu shows that the long press is kept in the adapter's state,
        // not only in an old view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ViewGroup row = (ViewGroup) Screens.row(list, position);
        ViewGroup menu = (ViewGroup) row.getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(0).performClick();
    }

    /** Swipe a laid-out row to the left, then tap the garbage icon it reveals. */
    private static void swipeDeleteRow(ListView list, int position) {
        // getChildAt counts the list's laid-out children, so position is an on-screen index. This
        // only works after the caller has made the list visible and laid it out.
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag presses 10 pixels in from the right edge, moves 50 pixels left, then moves to x
        // 20 and lifts there. On a 480-wide list it runs from 470 to 20.
        float[] xs = {list.getWidth() - 10, list.getWidth() - 60, 20, 20};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent event = MotionEvent.obtain(0, 0, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idling lets anything the gesture posted run before the menu's visibility is read.
        shadowOf(getMainLooper()).idle();
        View menu = ((ViewGroup) list.getChildAt(position)).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ((ViewGroup) menu).getChildAt(0).performClick();
    }

    /**
     * One CFS ocean record is shown with its Chinese origin, English destination and CFS label.
     * Tapping it returns from, to and fConsignType exactly as stored.
     */
    @Test
    public void reuseAnOceanSearch() {
        db.AddOceanSearchRecode(SHANGHAI, LOS_ANGELES, "CFS");
        Activity activity = Robolectric.buildActivity(OceanSearchRecordActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_search_record);

        View row = Screens.row(list, 0);
        // Each name's semicolon is shown as a comma, so 上海;中國 becomes 上海,中國.
        assertEquals("上海,中國", text(row, R.id.txt_chinese_from));
        assertEquals("LOS ANGELES,U.S.A.", text(row, R.id.txt_english_to));
        assertEquals(activity.getString(R.string.consign_type_cfs), text(row, R.id.txt_search_info));

        Screens.tap(list, 0);
        Bundle result = result(activity);
        assertEquals(SHANGHAI, result.getString("from"));
        assertEquals(LOS_ANGELES, result.getString("to"));
        assertEquals("CFS", result.getString("fConsignType"));
    }

    /**
     * Two CY records are listed. One is swiped away, then the menu's delete confirmed with OK
     * clears the other and shows the no-data view. A delete on the empty list only shows the
     * search_no_record toast.
     */
    @Test
    public void deleteOceanSearchesOneThenAll() {
        db.AddOceanSearchRecode(SHANGHAI, LOS_ANGELES, "CY");
        db.AddOceanSearchRecode(TOKYO, LOS_ANGELES, "CY");
        // visible() attaches the window so the list is measured and has children and a width for
        // the swipe. Idling lets the first layout finish.
        Activity activity = Robolectric.buildActivity(OceanSearchRecordActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_search_record);
        assertEquals(2, list.getCount());

        swipeDeleteRow(list, 0);
        assertEquals(1, list.getCount());
        // The count is checked in the table as well as in the list, so the deletion must reach the
        // database.
        assertEquals(1, db.SelectOceanSearchRecode().getCount());

        shadowOf(activity).clickMenuItem(R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(0, db.SelectOceanSearchRecode().getCount());
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rly_no_data).getVisibility());

        // With nothing left, clearing again only says so.
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals(activity.getString(R.string.search_no_record), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two air records are added and the one not from Shanghai is deleted. Tapping the row that
     * remains must return Shanghai to Tokyo.
     */
    @Test
    public void reuseAnAirSearchAfterDeletingAnother() {
        db.AddAirSearchRecode(TOKYO, LOS_ANGELES);
        db.AddAirSearchRecode(SHANGHAI, TOKYO);
        Activity activity = Robolectric.buildActivity(AirSearchRecordActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_search_record);
        assertEquals(2, list.getCount());

        // The row order is not assumed. If row 0 starts with 上海, row 1 is deleted, otherwise row 0
        // is.
        int shanghai = text(Screens.row(list, 0), R.id.txt_chinese_from).startsWith("上海") ? 0 : 1;
        deleteRow(list, 1 - shanghai);
        assertEquals(1, db.SelectAirSearchRecode().getCount());

        Screens.tap(list, 0);
        Bundle result = result(activity);
        assertEquals(SHANGHAI, result.getString("from"));
        assertEquals(TOKYO, result.getString("to"));
    }

    /**
     * Two truck address pairs are added with times a day apart. The later one lists first and is
     * deleted, and tapping the earlier one returns its city and district at both ends.
     */
    @Test
    public void reuseATruckSearchAfterDeletingAnother() {
        db.AddTruckPairAddress("臺北市", "大安區", "高雄市", "前鎮區", "2026-12-01 10:00:00");
        db.AddTruckPairAddress("新北市", "板橋區", "臺中市", "西屯區", "2026-12-02 10:00:00");
        Activity activity = Robolectric.buildActivity(TruckSearchRecordActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_search_record);

        // Newest first.
        assertEquals("新北市板橋區", text(Screens.row(list, 0), R.id.txt_chinese_from));
        deleteRow(list, 0);
        assertEquals(1, list.getCount());
        assertEquals(1, db.QueryTruckPairAddress().getCount());

        Screens.tap(list, 0);
        Bundle result = result(activity);
        assertEquals("臺北市", result.getString("CityFrom"));
        assertEquals("大安區", result.getString("RegionFrom"));
        assertEquals("高雄市", result.getString("CityTo"));
        assertEquals("前鎮區", result.getString("RegionTo"));
    }

    /**
     * Three street records are added, two of them in the district passed as extras. Only those two
     * list, newest first. After the newest is deleted, tapping the other returns its street and
     * door plate separately.
     */
    @Test
    public void reuseAStreetOfTheChosenDistrict() {
        db.AddSearchStreetRecord("臺北市", "大安區", "忠孝東路四段", "100號", "2026-12-01 10:00:00");
        db.AddSearchStreetRecord("臺北市", "大安區", "敦化南路二段", "5號", "2026-12-02 10:00:00");
        db.AddSearchStreetRecord("高雄市", "前鎮區", "中山二路", "1號", "2026-12-03 10:00:00");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetSearchRecordActivity.class)
                .putExtra("City", "臺北市").putExtra("Region", "大安區");
        Activity activity = Robolectric.buildActivity(StreetSearchRecordActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_search_record);

        assertEquals(2, list.getCount());
        // The row joins the street and the door plate into one label.
        assertEquals("敦化南路二段5號", text(Screens.row(list, 0), R.id.txt_street_name));
        deleteRow(list, 0);
        assertEquals(1, list.getCount());

        Screens.tap(list, 0);
        Bundle result = result(activity);
        assertEquals("忠孝東路四段", result.getString("Street"));
        assertEquals("100號", result.getString("DoorPlate"));
    }
}
