/*
 * Opens CargoPositionDetailActivity with the two HashMap extras and the Type string that the truck
 * order list passes, then reads the Google map the activity fills: camera target, trail polyline
 * and markers. An arrived shipment (Type 4, status 2) draws its trail from start to end and
 * redraws it on refresh. A shipment on the way (Type 3, status 1) shows only the car marker and
 * places a call. An unknown tracking number fails both its first load and a refresh. Markers and
 * lines come from later server replies, so the tests poll for them with Wait.until.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shipment on the map with its trail, opened as the truck orders open it. */
@RunWith(RobolectricTestRunner.class)
public class CargoPositionDetailActivityTest {

    @After
    public void settle() throws Exception {
        Wait.settle();
    }

    /** The extras MyOrderTruckFragment gives for one of its orders (the keys it fills). */
    static Intent shipment(String type, String trackingNum, String status, String lastLatLng) {
        HashMap<String, String> group = new HashMap<>();
        group.put("transportCompany", "Keelung Haulage");
        group.put("driverName", "Lee Tsung");
        group.put("carNum", "KLA-2301");
        group.put("driverMobile", "0912000222");
        group.put("currentLoc", "Civic Blvd, Taipei");
        group.put("Lat", lastLatLng.split(",")[0]);
        group.put("Lng", lastLatLng.split(",")[1]);
        HashMap<String, Object> child = new HashMap<>();
        child.put("departAddress", "臺北市中正區忠孝西路一段100號");
        child.put("arriveAddress", "基隆市仁愛區港西街6號");
        child.put("Status", status);
        child.put("trackingNum", trackingNum);
        child.put("kmLeft", "18.5");
        return new Intent(RuntimeEnvironment.getApplication(), CargoPositionDetailActivity.class)
                .putExtra("mapGroupCargoInfo", group).putExtra("mapChildCargoInfo", child).putExtra("Type", type);
    }

    static GoogleMap map(Activity activity) {
        // The map lives in the MapFragment with id map in the activity's own fragment manager.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anArrivedShipmentShowsItsTrailFromStartToEnd() throws Exception {
        Wait.logInBuyer();
        final CargoPositionDetailActivity activity = Robolectric.buildActivity(CargoPositionDetailActivity.class,
                shipment("4", "TK3001", "2", "25.1310,121.7400")).setup().get();
        final GoogleMap map = map(activity);
        assertEquals(activity.getString(R.string.arrived), text(activity, R.id.txt_status));
        // Before any reply, the camera already targets the latitude taken from the extras.
        assertEquals(25.1310, map.getCameraPosition().target.latitude, 1e-9);

        Wait.until(() -> map.getPolylines().size() == 1);
        // The trail is one blue line of three points. The first of its two markers is the end, at
        // the last position with the destination icon, and the second is the start at 25.04.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(Color.BLUE, map.getPolylines().get(0).getColor());
        assertEquals(2, map.getMarkers().size());
        Marker end = map.getMarkers().get(0);
        assertEquals(activity.getString(R.string.last_position), end.getTitle());
        assertEquals(121.74, end.getPosition().longitude, 1e-9);
        assertEquals(R.drawable.icon_location_to, end.getIcon().getResourceId());
        assertEquals(25.04, map.getMarkers().get(1).getPosition().latitude, 1e-9);

        // The refresh shows what the server holds now, and draws the trail once again.
        activity.findViewById(R.id.img_refresh).performClick();
        Wait.until(() -> text(activity, R.id.txt_company).equals("Formosa Trucking"));
        assertEquals("Chang Ming", text(activity, R.id.txt_name));
        // After the redraw there is still one line and two markers, so the old ones were cleared
        // rather than added to.
        Wait.until(() -> map.getPolylines().size() == 1 && map.getMarkers().size() == 2);

        activity.findViewById(R.id.rly_info_switch).performClick();
        // The info switch expands the detail panel, and back returns RESULT_OK.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lly_info_detail).getVisibility());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aShipmentOnTheWayShowsTheCarAtItsLastPointAndCallsTheDriver() throws Exception {
        Wait.logInBuyer();
        CargoPositionDetailActivity activity = Robolectric.buildActivity(CargoPositionDetailActivity.class,
                shipment("3", "TK2001", "1", "25.0478,121.5170")).setup().get();
        final GoogleMap map = map(activity);
        // Built as the remaining label + kmLeft + the kilometre label, with no spaces added.
        assertEquals(activity.getString(R.string.remaining) + "18.5" + activity.getString(R.string.kilometer), text(activity, R.id.txt_km_left));

        // On the way, only one marker is drawn. Its icon is a bitmap rather than a resource, and
        // there is no trail line.
        Wait.until(() -> map.getMarkers().size() == 1);
        Marker car = map.getMarkers().get(0);
        assertEquals(activity.getString(R.string.current_location), car.getTitle());
        assertEquals(25.0478, car.getPosition().latitude, 1e-9);
        assertNotNull(car.getIcon().getBitmap());
        assertTrue(map.getPolylines().isEmpty());

        activity.findViewById(R.id.rly_phone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // Tapping the phone row dials with ACTION_CALL to "tel:" + driverMobile from the group
        // extras.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912000222", call.getDataString());
    }

    @Test
    public void aShipmentTheServerDoesNotKnowFailsToLoad() throws Exception {
        Wait.logInBuyer();
        CargoPositionDetailActivity activity = Robolectric.buildActivity(CargoPositionDetailActivity.class,
                shipment("3", "TK9001", "1", "23.0,120.2")).setup().get();

        // The first load and the refresh fail with different toasts, and no marker is left on the
        // map.
        Wait.until(() -> "Get path failed.".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.img_refresh).performClick();
        Wait.until(() -> "資料載入失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map(activity).getMarkers().isEmpty());
    }
}
