/*
 * Drives the favourites screen under Robolectric with the Wait helpers. One test opens an air
 * favourite and checks the detail intent. The other adds a favourite on the server, removes it
 * through the list's long-click dialog, and confirms the server no longer returns it. airList
 * reaches the activity's air ExpandableListView by reflection, and find maps a favourite's Serial
 * to the packed position that the list calls need.
 */
package com.peltevan.client;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.gson.JsonElement;
import com.peltevan.client.unit.APICall;
import com.peltevan.client.unit.ServerUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The favourites list, removing a favourite, a favourite's detail. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private static ExpandableListView airList(FavoritesActivity activity) throws Exception {
        // getDeclaredField finds the field whatever its access modifier, and setAccessible lets
        // get read it.
        java.lang.reflect.Field field = FavoritesActivity.class.getDeclaredField("air_list_view");
        field.setAccessible(true);
        return (ExpandableListView) field.get(activity);
    }

    /** The packed position of the air favourite with this serial, or -1. */
    private static long find(ExpandableListView list, int serial) {
        // A null adapter, before data arrives, gives -1 just like a missing serial, so Wait.until
        // can poll on it.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (((Map<?, ?>) adapter.getChild(g, c)).get("Serial").toString().equals(String.valueOf(serial)))
                    return ExpandableListView.getPackedPositionForChild(g, c);
        return -1;
    }

    @Test
    public void favouritesListOpensTheQuoteDetail() throws Exception {
        Wait.logInBuyer();
        FavoritesActivity activity = Robolectric.setupActivity(FavoritesActivity.class);
        ExpandableListView air = airList(activity);
        Wait.until(() -> find(air, 102) != -1);
        long packed = find(air, 102);
        // Expanding the group gives the child a flat position, which the click takes along with
        // the packed id.
        air.expandGroup(ExpandableListView.getPackedPositionGroup(packed));
        air.performItemClick(null, air.getFlatListPosition(packed), packed);
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AirSearchDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries fromClass set to Favorite.
        assertEquals("Favorite", detail.getStringExtra("fromClass"));
        Wait.settle();
    }

    @Test
    public void removingAFavouriteDropsItFromListAndServer() throws Exception {
        Wait.logInBuyer();
        // Adds serial 104 on the server first so the list has a favourite to remove; the bare
        // Activity only serves as the context ServerUtilities takes.
        new ServerUtilities(Robolectric.setupActivity(android.app.Activity.class), "string")
                .Post("https://www.freight-api.example/api/odata/Freight/Func.Favorite_Add", "{\"Serial\":104}");
        FavoritesActivity activity = Robolectric.setupActivity(FavoritesActivity.class);
        ExpandableListView air = airList(activity);
        Wait.until(() -> find(air, 104) != -1);
        long packed = find(air, 104);
        // The long-click listener is called directly with a null view, then the confirmation
        // dialog's OK is clicked.
        air.getOnItemLongClickListener().onItemLongClick(air, null, air.getFlatListPosition(packed), packed);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Wait.until(() -> find(air, 104) == -1);
        // Rechecks on the server: no FavoriteDetail entry in any air group may still have Serial
        // 104.
        for (JsonElement group : new APICall("Freight/Func.Favorite_Get_Air").fetchObject("()"))
            for (JsonElement quote : group.getAsJsonObject().getAsJsonArray("FavoriteDetail"))
                assertFalse(quote.getAsJsonObject().get("Serial").getAsInt() == 104);
        Wait.settle();
    }
}
