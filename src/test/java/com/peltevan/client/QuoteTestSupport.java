package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.APICall;
import com.peltevan.client.unit.DBManager;
import com.peltevan.client.unit.DBOpen;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** What the quote tests share: the forwarder's login, the local tables and the form's pickers. */
class QuoteTestSupport {

    /** Logs the forwarder in as the login screen will, and fills the local tables as the start-up does. */
    static void logInForwarderWithReferenceData(Activity context) throws Exception {
        Application.getPreferences().edit().putString("UserId", "2001").putString("UserName", "forwarder@peltevan.example")
                .putString("UserAccount", "forwarder@peltevan.example").putString("Password", "forward123")
                .putString("UserRole", "海空貨運代理").putString("UserEmail", "forwarder@peltevan.example").commit();
        DBManager dbManager = new DBManager(context);
        DBOpen dbOpen = new DBOpen(context);
        dbManager.InsertData("tOceanShippingLoc", new APICall("Freight/Func.GetPorts").fetchObject("()"));
        dbManager.InsertData("tAirportsLoc", new APICall("Freight/Func.GetAirports").fetchObject("()"));
        dbOpen.AddAirCarrier(new APICall("Freight/Func.Quotation_GetCarrier").fetchObject("(DeliveryMethod=2)"));
        dbOpen.AddOceanCarrier(new APICall("Freight/Func.Quotation_GetCarrier").fetchObject("(DeliveryMethod=1)"));
        dbOpen.AddOtherExpense(new APICall("Freight/Func.Quotation_GetExpenseList").fetchObject("()?$orderby=DisplayOrder"));
    }

    /** Runs the main looper until the condition holds (the app's worker threads post there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Screens.waitFor(condition);
    }

    /** Taps a picker field, searches the picker for the keyword and taps the first hit. */
    static void pick(Activity form, int field, String keyword) {
        form.findViewById(field).performClick();
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(SearchLocationActivity.class, request).setup().get();
        EditText search = (EditText) picker.findViewById(R.id.edit_search);
        // The user taps the search field (Robolectric keeps the activity's focused view itself).
        search.requestFocus();
        shadowOf(picker).setCurrentFocus(search);
        search.setText(keyword);
        ListView results = (ListView) picker.findViewById(R.id.list_search_result);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Taps the row of the latest dialog's list whose text is the given one. */
    static void pickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.txt_other_expense) != null
                    ? (TextView) row.findViewById(R.id.txt_other_expense) : (TextView) row.findViewById(R.id.txt_closing_day);
            if (label.getText().toString().equals(text)) {
                if (row.findViewById(R.id.rly_closing_day) != null)
                    row.findViewById(R.id.rly_closing_day).performClick();
                else
                    list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps a choice of the action sheet the button opens. */
    static void chooseInSheet(android.support.v4.app.FragmentActivity activity, int button, int index) {
        activity.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        ActionSheet sheet = (ActionSheet) activity.getSupportFragmentManager().findFragmentByTag("actionSheet");
        ViewGroup buttons = (ViewGroup) ((ViewGroup) sheet.getDialog().findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(index).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Ticks one departure day and takes today as the valid date. */
    static void closingDayAndDeadline(Activity form, String day) {
        form.findViewById(R.id.btn_closing_day).performClick();
        pickInDialog(day);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        form.findViewById(R.id.btn_deadline).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }
}
