/*
 * Drives the truck screens under Robolectric: the search form (searchType 3), the price list built
 * from its aryPrice extra, and the order form. Each screen is opened directly with the extras the
 * previous one started it with; open, text and started come from FreightSearch. Picker screens are
 * never run: area and street take the intent the form started for a result and answer it with the
 * extras the form reads. The order test checks what the list endpoint returns afterwards through
 * APICall.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.google.gson.JsonArray;
import com.peltevan.client.unit.APICall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static com.peltevan.client.FreightSearch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Truck search: import or export, the prices, a vehicle or container size, the order. */
@RunWith(RobolectricTestRunner.class)
public class TruckSearchTest {

    @Before
    public void setUp() {
        // Set before each screen opens, so labels and messages come out in the Chinese text the
        // assertions expect.
        Locale.setDefault(Locale.TAIWAN);
        ShadowToast.reset();
        Wait.logInBuyer();
    }

    @After
    public void tearDown() throws Exception {
        Wait.settle();
    }

    /** The area picker's answer for one end (request 581 from, 582 to). */
    private static void area(SearchFreightActivity screen, int field, String city, String region) {
        screen.findViewById(field).performClick();
        // Consumes the queued request; receiveResult is given that same intent so the answer
        // reaches the activity's result handling with the matching request.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("City", city).putExtra("Region", region));
    }

    /**
     * Builds the mapFrom and mapTo extras with the same City and Region keys that area answers
     * with.
     */
    private static HashMap<String, String> place(String city, String region) {
        HashMap<String, String> map = new HashMap<>();
        map.put("City", city);
        map.put("Region", region);
        return map;
    }

    @Test
    public void switchingToExportClearsBothAreas() {
        SearchFreightActivity screen = open(SearchFreightActivity.class, new Intent().putExtra("searchType", 3));
        area(screen, R.id.txt_from_loc, "臺北市", "中正區");
        // City and region are joined with no separator, for example 臺北市 plus 中正區.
        assertEquals("臺北市中正區", text(screen, R.id.txt_from_loc));
        QuoteTestSupport.chooseInSheet(screen, R.id.txt_trade_type_loc, 1);
        assertEquals("出口", text(screen, R.id.txt_trade_type_loc));
        // Choosing option 1 in the trade-type sheet empties the chosen departure area.
        assertEquals("", text(screen, R.id.txt_from_loc));
    }

    @Test
    public void searchTruckPrices() throws Exception {
        SearchFreightActivity screen = open(SearchFreightActivity.class, new Intent().putExtra("searchType", 3));
        screen.findViewById(R.id.btn_search).performClick();
        // Searching with no areas chosen only raises the fill_field toast.
        assertEquals(screen.getString(R.string.fill_field), ShadowToast.getTextOfLatestToast());
        area(screen, R.id.txt_from_loc, "臺北市", "中正區");
        area(screen, R.id.txt_to_loc, "基隆港東岸-東3碼頭\n", "基隆市中正區中正路1號");
        screen.findViewById(R.id.btn_search).performClick();
        // The result screen is built from the extras the search form started it with.
        TruckSearchResultActivity prices = open(TruckSearchResultActivity.class, started(screen, TruckSearchResultActivity.class).getExtras());
        // Three price rows come back for this route; the first price is printed as "$" followed by
        // the decimal value.
        assertEquals(3, ((LinearLayout) prices.findViewById(R.id.lly_price)).getChildCount());
        assertEquals("$2800.0", text(((LinearLayout) prices.findViewById(R.id.lly_price)).getChildAt(0), R.id.txt_freight));
        // A route without prices.
        area(screen, R.id.txt_to_loc, "高雄市", "前鎮區");
        screen.findViewById(R.id.btn_search).performClick();
        Screens.waitFor(() -> "抱歉，找不到給定區域的卡拖車報價".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bookA40FootContainer() throws Exception {
        // One price row for a full container, keyed by modelId CY.
        ArrayList<HashMap<String, String>> aryPrice = new ArrayList<>();
        HashMap<String, String> row = new HashMap<>();
        row.put("modelId", "CY");
        row.put("modelName", "整櫃");
        row.put("Price", "6500.0");
        row.put("maxLoad", "26.0");
        row.put("maxCBM", "67.0");
        aryPrice.add(row);
        TruckSearchResultActivity screen = open(TruckSearchResultActivity.class, new Intent().putExtra("aryPrice", aryPrice)
                .putExtra("mapFrom", place("臺北市", "中正區")).putExtra("mapTo", place("新北市", "板橋區")));
        View item = ((LinearLayout) screen.findViewById(R.id.lly_price)).getChildAt(0);
        // A full container needs its size first.
        item.findViewById(R.id.btn_book).performClick();
        assertEquals("請先選擇櫃型", ShadowToast.getTextOfLatestToast());
        item.findViewById(R.id.btn_cy40).performClick();
        // The 40' size shows its own limits, 55 CBM and 24000 KG, not the 67 and 26.0 that the row
        // carried.
        assertEquals("最大容積：55CBM，最大載重：24000KG", text(item, R.id.txt_desc));
        item.findViewById(R.id.btn_book).performClick();
        Intent order = started(screen, TruckSearchDetailActivity.class);
        assertEquals("整櫃(40')", order.getStringExtra("modelName"));
        // The order carries the id of the chosen size, not the row's CY.
        assertEquals("9f25d061-d512-4858-8b21-e9c5e4059eba", order.getStringExtra("modelId"));
    }

    /** Picks today in the date dialog, then the hour in the time picker that follows. */
    private static void dateAndTime(TruckSearchDetailActivity screen, int row, int hour) {
        screen.findViewById(row).performClick();
        // The date dialog opens on today, so confirming it at once picks today.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        time(screen, hour);
    }

    private static void time(TruckSearchDetailActivity screen, int hour) {
        // Idled first so the time picker's DialogFragment, added under the tag timePicker, is
        // attached and its dialog exists.
        shadowOf(screen.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        wheels(dialog.getWindow().getDecorView(), wheels);
        // Wheels are collected depth first, so the first is taken to be the hour and the second
        // the minute.
        wheels.get(0).setValue(hour);
        wheels.get(1).setValue(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled again so work the picker posted on confirming has run before the caller checks
        // fields.
        shadowOf(screen.getMainLooper()).idle();
    }

    private static void wheels(View view, List<NumberPicker> found) {
        // A NumberPicker is added without searching inside it, so the list holds only the outer
        // wheels.
        if (view instanceof NumberPicker)
            found.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                wheels(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * Answers the street picker as area does, with only a Street extra.
     */
    private static void street(TruckSearchDetailActivity screen, int field, String street) {
        screen.findViewById(field).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("Street", street));
    }

    @Test
    public void sendATruckOrderAfterSwappedTimes() throws Exception {
        // Another buyer than the one whose truck orders list other tests count.
        Member.logIn("1101", "profile@peltevan.example", "profile123", "進出口公司", "TBD20161101@mail-host.example");
        TruckSearchDetailActivity screen = open(TruckSearchDetailActivity.class, new Intent()
                .putExtra("mapFrom", place("臺北市", "中正區")).putExtra("mapTo", place("基隆市", "中正區"))
                .putExtra("modelId", "TPE-KEL-E-T8").putExtra("modelName", "8 噸貨車").putExtra("price", "4500.0")
                .putExtra("maxLoad", "8.0").putExtra("maxCBM", "35.0"));
        // Pick-up and drop-off both fall on today, at 18:00 and then 08:00, so the drop-off comes
        // ten hours before pick-up.
        dateAndTime(screen, R.id.rly_pick_up_date, 18);
        dateAndTime(screen, R.id.rly_discharge_date, 8);
        assertEquals("08:00", text(screen, R.id.txt_discharge_time));
        street(screen, R.id.txt_from_street, "忠孝西路一段");
        street(screen, R.id.txt_to_street, "文化路一段");
        ((EditText) screen.findViewById(R.id.edit_from_door_plate)).setText("100號");
        ((EditText) screen.findViewById(R.id.edit_to_door_plate)).setText("25號");
        ((EditText) screen.findViewById(R.id.edit_memo)).setText("Order from the truck test");
        // Drop-off before pick-up: the form says so and sends nothing.
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("取貨時間必須早於送達時間", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.rly_discharge_time).performClick();
        // Moving drop-off to 20:00 puts it two hours after the 18:00 pick-up, so the next send
        // goes through.
        time(screen, 20);
        screen.findViewById(R.id.btn_send).performClick();
        // The first OK confirms the order; the dialog that replaces it is the result, recognised
        // by having a txt_subtitle view.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_subtitle) != null);
        assertEquals("訂購成功", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent orders = started(screen, BodyActivity.class);
        // After the result dialog the form opens BodyActivity on the truck orders.
        assertEquals("truck", orders.getStringExtra("OrderType"));
        // The truck orders list now holds it.
        JsonArray groups = new APICall("Transportation_Request/Func.List").fetchObject("(Status=1)");
        // The stored departure joins city, region, street and door number, for example 臺北市 + 中正區 +
        // 忠孝西路一段 + 100號.
        assertTrue(groups.toString().contains("臺北市中正區忠孝西路一段100號"));
        assertTrue(groups.toString().contains("Order from the truck test"));
        // priced from the export row booked, not the import row of the same route
        assertTrue(groups.toString().contains("\"Amount\":4500,\"departAddress\":\"臺北市中正區忠孝西路一段100號\""));
    }
}
