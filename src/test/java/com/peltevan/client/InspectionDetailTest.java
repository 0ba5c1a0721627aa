/*
 * Robolectric tests of the inspection detail screen, opened with only a DeclareNum extra after
 * ClearanceSponsorTest.logInBuyer. A tab's text is read from the first child of the tab strip. A
 * page is found by laying the ViewPager out at a fixed 480 by 800 and taking the child whose left
 * edge matches the scroll position. Rows are built straight from each list's adapter. Each test
 * waits for its data before checking tab counts, header and row fields, the album a photo icon
 * opens, or the toast for a declaration without inspections.
 */
package com.peltevan.client;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

import static com.peltevan.client.ClearanceSponsorTest.logInBuyer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A declaration's inspection detail, opened with the extra ClearanceStatus gives. */
@RunWith(RobolectricTestRunner.class)
public class InspectionDetailTest {

    /**
     * Only DeclareNum is passed, and setup runs the screen through its start-up callbacks; the
     * data shows later, hence the waits in each test.
     */
    private InspectionDetailActivity open(String declareNum) {
        Intent intent = new Intent().putExtra("DeclareNum", declareNum);
        return Robolectric.buildActivity(InspectionDetailActivity.class, intent).setup().get();
    }

    private static String tab(InspectionDetailActivity activity, int i) {
        // The strip's first child holds one TextView per tab, so i indexes the tabs; i = 1 gives
        // "抽批(1)" in the first test.
        return ((TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i)).getText().toString();
    }

    /** The given page of the pager: its header and list. */
    private static View page(InspectionDetailActivity activity, int i) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Passing false moves straight to page i with no scroll animation, so the layout below
        // puts that page at the final scroll position.
        pager.setCurrentItem(i, false);
        // Without an explicit measure and layout the pager's children would have no positions
        // here, and no child would match.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        // The pager also keeps neighbouring pages as children, in no set order; the shown one sits
        // where the pager has scrolled, e.g. page 1 at width 480 has left 480 when scrollX is 480.
        for (int c = 0; c < pager.getChildCount(); c++)
            if (pager.getChildAt(c).getLeft() == pager.getScrollX())
                return pager.getChildAt(c);
        // null is returned when no laid-out child lines up with the scroll position.
        return null;
    }

    private static View row(View page, int position) {
        ListView list = (ListView) page.findViewById(R.id.list_inspection_detail);
        // Passing null as convertView makes the adapter inflate a fresh row for the position,
        // whatever the list has drawn.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsTheInspectionsByTypeWithTheirResults() throws Exception {
        logInBuyer();
        final InspectionDetailActivity activity = open("CW 15 601 0001");
        // Tab titles gain a bracketed count only once the data is in, so "(" marks the load as
        // done.
        Member.waitFor(() -> tab(activity, 0).contains("("));

        assertEquals("書面(2)", tab(activity, 0));
        assertEquals("抽批(1)", tab(activity, 1));
        assertEquals("未覆(1)", tab(activity, 2));
        View written = page(activity, 0);
        assertEquals("CW 15 601 0001", ((TextView) written.findViewById(R.id.txt_declare_num)).getText().toString());
        assertEquals("Keelung West CY", ((TextView) written.findViewById(R.id.txt_container_yard)).getText().toString());
        assertEquals("合格", ((TextView) row(written, 0).findViewById(R.id.txt_status)).getText().toString());
        // A passed written inspection hides both its date row and its photo icon; the failed
        // random-pick row below carries the memo instead.
        assertEquals(View.GONE, row(written, 0).findViewById(R.id.lly_insp_date).getVisibility());
        assertEquals(View.GONE, row(written, 0).findViewById(R.id.img_photo).getVisibility());
        View randomPick = row(page(activity, 1), 0);
        assertEquals("不合格", ((TextView) randomPick.findViewById(R.id.txt_status)).getText().toString());
        assertEquals("Labels missing on 3 cartons", ((TextView) randomPick.findViewById(R.id.txt_memo)).getText().toString());
    }

    @Test
    public void aPhotoIconOpensTheAlbumWithThePhotos() throws Exception {
        logInBuyer();
        final InspectionDetailActivity activity = open("CW 15 601 0001");
        // Waiting for the exact second tab text also ensures that page's single row exists before
        // it is read.
        Member.waitFor(() -> tab(activity, 1).equals("抽批(1)"));
        View photo = row(page(activity, 1), 0).findViewById(R.id.img_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());

        photo.performClick();
        // The click only records the intent; the album is then built from that same intent, so the
        // extras checked are the ones the screen receives.
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        ArrayList<HashMap<String, String>> photos = (ArrayList<HashMap<String, String>>) album.getSerializableExtra("aryPhoto");
        assertEquals(2, photos.size());
        assertEquals("https://www.shipping-portal.example/api/photos/AP150003-1.png", photos.get(0).get("URL"));
        assertEquals("Label missing", photos.get(0).get("Memo"));

        // Building AlbumActivity from the captured intent checks that it lists aryPhoto as sent:
        // two rows, the second with its memo.
        AlbumActivity albumActivity = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
        ListView shown = (ListView) albumActivity.findViewById(R.id.list_photo);
        assertEquals(2, shown.getAdapter().getCount());
        assertEquals("Carton opened", ((TextView) shown.getAdapter().getView(1, null, shown).findViewById(R.id.txt_memo)).getText().toString());
    }

    @Test
    public void aDeclarationWithoutInspectionsSaysSo() throws Exception {
        logInBuyer();
        open("CW 15 601 0003");
        // Any toast ends the wait, and the assertion then pins its text, so a different first
        // toast fails here.
        Member.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("查無此報單的報驗資料", ShadowToast.getTextOfLatestToast());
    }
}
