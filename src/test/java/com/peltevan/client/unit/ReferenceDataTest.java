package com.peltevan.client.unit;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The reference-data download of the start-up and the settings screen: fetched through APICall
 * from the backend stand-in, stored by DBManager and DBOpen, read back as the pickers read it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceDataTest {

    @Test
    public void downloadStoresWhatThePickersRead() throws Exception {
        Locale.setDefault(Locale.TAIWAN);
        DBManager dbManager = new DBManager(RuntimeEnvironment.getApplication());
        DBOpen dbOpen = new DBOpen(RuntimeEnvironment.getApplication());

        // No one is logged in at the first start.
        JsonArray districts = new APICall("Freight/Func.GetDistricts").fetchObject("()");
        JsonArray ports = new APICall("Freight/Func.GetPorts").fetchObject("()");
        JsonArray airports = new APICall("Freight/Func.GetAirports").fetchObject("()");
        JsonArray airCarriers = new APICall("Freight/Func.Quotation_GetCarrier").fetchObject("(DeliveryMethod=2)");
        JsonArray expenses = new APICall("Freight/Func.Quotation_GetExpenseList").fetchObject("()?$orderby=DisplayOrder");
        JsonArray oceanCarriers = new APICall("Freight/Func.Quotation_GetCarrier").fetchObject("(DeliveryMethod=1)");

        assertEquals(ports.size(), dbManager.InsertData("tOceanShippingLoc", ports));
        assertEquals(airports.size(), dbManager.InsertData("tAirportsLoc", airports));
        dbOpen.AddAirCarrier(airCarriers);
        dbOpen.AddOceanCarrier(oceanCarriers);
        dbOpen.AddOtherExpense(expenses);
        dbOpen.AddCityData(districts);

        assertEquals(String.valueOf(airCarriers.size()), dbOpen.GetAirCarrierQuantity());
        assertEquals(String.valueOf(oceanCarriers.size()), dbOpen.GetOceanCarrierQuantity());
        assertEquals(String.valueOf(expenses.size()), dbOpen.GetOtherExpenseQuantity());
        assertTrue(dbOpen.GetAllRoute("ocean").contains("華東"));
        assertEquals(Arrays.asList("上海", "寧波"), dbOpen.GetCountryCity("中國", "ocean"));
        assertEquals("上海;中國\nSHANGHAI;CHINA-CNSHA", dbOpen.GetLocName("華東", "中國", "上海", "ocean"));
        assertEquals("東京;日本\nTOKYO;JAPAN-NRT", dbOpen.GetLocName("日本線", "日本", "東京", "air"));
        // Districts are stored with "臺" as "台", so the city of a district reads back that way.
        assertEquals("台北市", dbOpen.GetCurrentCity("大安區"));
        assertEquals(2, dbOpen.GetDistrict("台北市").size());

        // The expenses come in display order.
        assertEquals(1, expenses.get(0).getAsJsonObject().get("ExpenseId").getAsInt());
        assertEquals(3, expenses.get(1).getAsJsonObject().get("ExpenseId").getAsInt());

        // An unknown function gives no array.
        assertNull(new APICall("Freight/Func.GetNothing").fetchObject("()"));
    }
}
