/*
 * Drives a form for entering an air freight quote, either new or loaded from an existing quote,
 * and sends it to the server. onActivityCreated picks the mode from the intent extras, then fills
 * the shared lists ary_price, ary_other_expense_select and ary_closing_day, which SetAdapter
 * renders into the form. The location and carrier pickers return through onActivityResult. They,
 * the price fields and the visibility choice set five completion flags, and once all are true
 * CheckQuoteStatus posts a verification request whose reply colors the status bar. The send button
 * validates the fields, rebuilds the lists into one map and hands it to PostQuoteData, which posts
 * it on a worker thread.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBManager;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.timessquare.CalendarPickerView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside UploadFreightActivity, which PostQuoteData casts getActivity() to after a successful
 * upload. Network calls run on plain threads, and every view change they cause goes back through
 * runOnUi.
 */
public class UploadFreightAirFragment extends Fragment {
    /**
     * Filled from TotalFavored and TotalMatched only when an existing quote is loaded from
     * jsonResult, and their rows are made visible only in that mode.
     */
    private TextView txt_favorite_num;
    private TextView txt_match_num;
    /**
     * Each location label may hold several lines. Send and verification use only the text after
     * the first line break, and with no line break indexOf gives -1, so the whole text is used.
     */
    private TextView txt_from_loc;
    private TextView txt_to_loc;
    /**
     * Shows the carrier as two lines, with the part after the stored value's last hyphen on top.
     * Send and verification rebuild "lower line - upper line" from it, so the label has to keep
     * that line break.
     */
    private TextView txt_carrier;
    /**
     * Shows the localized currency label (currency_chinese). The value sent to the server is found
     * by matching this label in ary_currency and taking its currency_english.
     */
    private Button btn_currency;
    /**
     * These five fields are the freight bands. On send they become 45-99, 100-299, 300-499,
     * 500-999 and 1000-99999 kg. A blank field means that band is left out.
     */
    private EditText edit_weight_45_up;
    private EditText edit_weight_100_up;
    private EditText edit_weight_300_up;
    private EditText edit_weight_500_up;
    private EditText edit_weight_1000_up;
    /**
     * The cost name, price and currency inputs form a staging row. The add button moves it into
     * ary_other_expense_select and clears it, and any non-blank leftover triggers a dialog at send
     * time.
     */
    private RelativeLayout rly_costs_name;
    private TextView txt_costs_name;
    private EditText edit_costs_price;
    private RelativeLayout rly_costs_currency;
    private TextView txt_costs_currency;
    private ImageView img_add_other_costs;
    /**
     * Holds one row view per entry of ary_other_expense_select, in the same order. The delete
     * handlers rely on that order, because they remove by list index and then rebuild every row.
     */
    private LinearLayout lly_other_costs;
    private EditText edit_restriction;
    private EditText edit_min_freight;
    /**
     * The button's text is the visibility state itself: one of the two fixed labels, or a verified
     * buyer account. Send and verification read it back by comparing it with those labels.
     */
    private Button btn_public;
    private Button btn_deadline;
    /**
     * Shows the names of the checked days separated by spaces. ary_closing_day holds the real
     * state, and the label is only rebuilt from it when a quote is loaded or when OK is pressed in
     * the day dialog.
     */
    private Button btn_closing_day;
    private Button btn_send;
    /**
     * Shaken on the account field when the buyer check reports that no such account exists.
     */
    private Animation shakeAnim;
    /**
     * anim_shift_up_order_update_status plays on the status text each time a verification reply
     * arrives. anim_shift_right slides the mask over the colored status bar in ChangePercentage.
     */
    private Animation anim_shift_up_order_update_status;
    private Animation anim_shift_right;
    /**
     * dbOpen stores the last uploaded departure, arrival and carrier after a successful post.
     * dbManager reads the local other-expense catalog.
     */
    private DBOpen dbOpen;
    private DBManager dbManager;
    /**
     * These flags gate CheckQuoteStatus, which runs only when all five are true. No code in this
     * class sets one back to false. In edit mode all five start true, so any later picker or price
     * change triggers verification at once.
     */
    private boolean isFromComplete;
    private boolean isToComplete;
    private boolean isCarrierComplete;
    private boolean isPriceComplete;
    private boolean isPublicComplete;
    /**
     * Toast text shown after a successful upload. onActivityCreated picks the variant from the
     * launch mode before anything can be posted.
     */
    private String success_message;
    private View view_status;
    private View view_status_mask;
    private TextView txt_send_status;
    private ToastManagement tm;
    /**
     * Freight bands with keys min, max and price. GetQuoteData stores them as strings, while send
     * stores Integer bounds and a Double price. SetPriceList reads them through toString, so both
     * forms parse.
     */
    private ArrayList<HashMap<String, Object>> ary_price = null;
    /**
     * Other expenses picked for this quote, each a map with name, expenseId, price (a decimal
     * string) and currency_english. The add handler also stores currency_chinese.
     */
    private ArrayList<HashMap<String, String>> ary_other_expense_select = null;
    /**
     * The expense catalog loaded by SearchOtherExpense. Each entry has expenseId and a name
     * localized for zh_CN or the default locale, and it feeds both the picker dialog and the name
     * lookups.
     */
    private ArrayList<HashMap<String, String>> ary_other_expense_name = null;
    /**
     * Currency table from PublicTools.SetCurrency. Each entry pairs the currency_english code that
     * the server uses with the currency_chinese label that the form shows.
     */
    private ArrayList<HashMap<String, String>> ary_currency = null;
    /**
     * Always seven entries, Sunday first and Saturday last, each with a display name and a
     * closing_day_code of "0" or "1". GetQuoteData, the day dialog and send all address days by
     * this position.
     */
    private ArrayList<HashMap<String, String>> ary_closing_day = null;
    /**
     * True only when the quote was opened from an existing record. It changes the status text
     * shown for a NO_MATCH verification reply.
     */
    private boolean isComeFromManagement;
    /**
     * The server id of the quote being edited. It stays 0 for a new quote, and send and
     * verification turn 0 into -1 in the payload.
     */
    private int Serial = 0;
    /**
     * The progress wheel on the form, shown while a verification or upload post is running. The
     * account dialog has its own local wheel of the same name.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * Optional preset route passed in by the caller for a new quote. Its locFrom and locTo prefill
     * the two location labels.
     */
    private HashMap<String, String> mapQuoteData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container. Lookups happen later in
        // onActivityCreated through getView(), once the activity exists.
        return inflater.inflate(R.layout.view_upload_freight_air, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Root view of the fragment. InitView and the edit-mode visibility changes both search it.
        View v = getView();

        shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shake_view);
        //Initiate DBOpen
        dbOpen = new DBOpen(getActivity());
        // Both database helpers are created before SearchOtherExpense runs further down, which
        // needs dbManager.
        dbManager = new DBManager(getActivity());
        //Creat Array
        ary_price = new ArrayList<HashMap<String, Object>>();
        // These lists must exist before GetQuoteData appends loaded bands and expenses, and before
        // the add-cost handler appends new rows.
        ary_other_expense_select = new ArrayList<HashMap<String, String>>();

        //Creat toast
        tm = new ToastManagement(getActivity());

        //Initiate Class and Variable
        InitView(v);

        //Event Handler
        EventHandler();

        //Initiate Currency
        ary_currency = PublicTools.SetCurrency(getActivity());

        //Initiate Other Expense
        ary_other_expense_name = SearchOtherExpense();

        //Get Bundle
        if (getActivity().getIntent().getExtras() != null
                && getActivity().getIntent().getExtras().getInt("uploadType") == 1) {
            // Reached only when uploadType is 1. By this point InitView has bound the views, and
            // ary_currency and ary_other_expense_name are loaded, which GetQuoteData needs for its
            // currency and expense-name lookups.
            if (getActivity().getIntent().getExtras().getString("jsonResult") == null) {
                success_message = getString(R.string.quote_upload_success_send_to_buyer);
                // New quote sent to a buyer. The preset route, when present, fills both locations,
                // so only the carrier, price and visibility flags remain to be set before
                // verification can run.
                mapQuoteData = (HashMap<String, String>) getActivity().getIntent().getExtras().getSerializable("mapQuoteData");
                if (mapQuoteData != null) {
                    txt_from_loc.setText(mapQuoteData.get("locFrom"));
                    txt_to_loc.setText(mapQuoteData.get("locTo"));

                    // Resets all seven days to unchecked, because a new quote starts with no
                    // closing day chosen.
                    SetClosingDay();

                    isFromComplete = true;
                    isToComplete = true;
                } else {
                    // No preset route was passed, so the form starts empty and the plain success
                    // message is used.
                    SetClosingDay();
                    success_message = getString(R.string.quote_upload_success);
                }
            } else {
                // A jsonResult extra means an existing quote is being edited. Its counters become
                // visible and every field is filled from the JSON.
                isComeFromManagement = true;
                success_message = getString(R.string.quote_upload_success);

                v.findViewById(R.id.lly_favorite_num).setVisibility(View.VISIBLE);
                v.findViewById(R.id.lly_match_num).setVisibility(View.VISIBLE);

                //Load the existing quote
                GetQuoteData();

                // The loaded quote already has every required field, so all five flags start true.
                isFromComplete = true;
                isToComplete = true;
                isCarrierComplete = true;
                isPriceComplete = true;
                isPublicComplete = true;
            }
        } else {
            // Without extras, or with any other uploadType, the form starts blank with all days
            // unchecked.
            SetClosingDay();
            success_message = getString(R.string.quote_upload_success);
        }

        //Set Adapter
        SetAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes match the ones EventHandler uses for the three pickers: 100 for
        // departure, 101 for arrival and 102 for carrier. A result other than RESULT_OK leaves the
        // label and its flag unchanged. Each accepted pick sets its flag and then tries
        // verification.
        if (resultCode == getActivity().RESULT_OK && requestCode == 100) {
            Bundle bundleResult = data.getExtras();
            txt_from_loc.setText(bundleResult.get("locName").toString());
            isFromComplete = true;
            CheckQuoteStatus();
        } else if (resultCode == getActivity().RESULT_OK && requestCode == 101) {
            Bundle bundleResult = data.getExtras();
            txt_to_loc.setText(bundleResult.get("locName").toString());
            isToComplete = true;
            CheckQuoteStatus();
        } else if (resultCode == getActivity().RESULT_OK && requestCode == 102) {
            Bundle bundleResult = data.getExtras();
            txt_carrier.setText(bundleResult.get("carrierName").toString());
            isCarrierComplete = true;
            CheckQuoteStatus();
        }
    }

    /**
     * Fills the form and the shared lists from the first object of the jsonResult array. It must
     * run after ary_currency and ary_other_expense_name are loaded and before SetAdapter, which
     * renders the bands and expenses collected here.
     */
    private void GetQuoteData() {
        Bundle bundle = getActivity().getIntent().getExtras();

        JsonParser jsonParser = new JsonParser();
        JsonArray jsonResult = (JsonArray) jsonParser.parse(bundle.getString("jsonResult"));
        JsonObject jsonObjectResult = jsonResult.get(0).getAsJsonObject();
        // A nonzero Serial marks this as an edit, so send and verification pass the real id
        // instead of -1.
        Serial = jsonObjectResult.get("Serial").getAsInt();
        txt_match_num.setText(String.valueOf(jsonObjectResult.get("TotalMatched").getAsInt()));
        txt_favorite_num.setText(String.valueOf(jsonObjectResult.get("TotalFavored").getAsInt()));

        String LocFrom = jsonObjectResult.get("LocationDeparture").getAsString();
        // The text before the last semicolon is searched in the local airport table, and
        // everything from the last hyphen of the first hit is dropped. In zh_CN a hit looks like
        // "city;country\nEnglishCity;EnglishCountry-code", which becomes a two-line label without
        // the code.
        LocFrom = SearchKeyword(LocFrom.substring(0, LocFrom.lastIndexOf(";")));
        LocFrom = LocFrom.substring(0, LocFrom.lastIndexOf("-")).trim();
        txt_from_loc.setText(LocFrom);

        String LocTo = jsonObjectResult.get("LocationArrival").getAsString();
        LocTo = SearchKeyword(LocTo.substring(0, LocTo.lastIndexOf(";")));
        LocTo = LocTo.substring(0, LocTo.lastIndexOf("-")).trim();
        txt_to_loc.setText(LocTo);

        String Carrier = jsonObjectResult.get("Carrier").getAsString();
        // Swaps the two parts around the last hyphen onto two lines. "Name - CODE" gives
        // "CODE\nName", and send and verification turn that back into "Name - CODE".
        Carrier = Carrier.substring(Carrier.lastIndexOf("-") + 2, Carrier.length()) + "\n" + Carrier.substring(0, Carrier.lastIndexOf("-") - 1);
        txt_carrier.setText(Carrier);

        // ValidDate is shown as received. Send later passes the button text back unchanged, and
        // the deadline picker writes the yyyy/MM/dd form into the same button.
        btn_deadline.setText(jsonObjectResult.get("ValidDate").getAsString());

        String FreightCurrency = jsonObjectResult.get("Currency").getAsString();
        // Maps the stored code to its localized label. If no entry matches, the button keeps
        // whatever text it already had.
        for (int i = 0; i < ary_currency.size(); i++) {
            if (ary_currency.get(i).get("currency_english").equals(FreightCurrency)) {
                btn_currency.setText(ary_currency.get(i).get("currency_chinese"));
                break;
            }
        }

        // IsShow false means not public. IsShow true with an empty ACL means public to all, and
        // with a non-empty ACL the button shows that account.
        if (jsonObjectResult.get("IsShow").getAsBoolean()) {
            String ACL = jsonObjectResult.get("ACL").getAsString();
            if (ACL.equals("")) {
                btn_public.setText(R.string.quote_upload_all_public);
            } else {
                btn_public.setText(ACL);
            }
        } else {
            btn_public.setText(R.string.quote_upload_no_public);
        }

        // Both fields are optional in the record. A JSON null leaves the input blank, and a blank
        // min freight is sent as 0.
        if (!jsonObjectResult.get("Restriction").isJsonNull()) {
            edit_restriction.setText(jsonObjectResult.get("Restriction").getAsString());
        }

        if (!jsonObjectResult.get("MinFreight").isJsonNull()) {
            // The amount goes through getAsDouble, so a stored whole number such as 50 is shown as
            // "50.0".
            edit_min_freight.setText(String.valueOf(jsonObjectResult.get("MinFreight").getAsDouble()));
        }

        JsonArray jsonArrayOtherExpenses = jsonObjectResult.get("OtherExpenses").getAsJsonArray();

        for (int i = 0; i < jsonArrayOtherExpenses.size(); i++) {
            HashMap<String, String> mapOtherExpenses = new HashMap<String, String>();
            // Each expense row keeps its id, amount and currency. The display name comes from the
            // local expense list, matched by id, and stays empty if no entry has that id.
            String ExpenseId = String.valueOf(jsonArrayOtherExpenses.get(i).getAsJsonObject().get("ExpenseId").getAsInt());
            String Amount = String.valueOf(jsonArrayOtherExpenses.get(i).getAsJsonObject().get("Amount").getAsDouble());
            String Currency = jsonArrayOtherExpenses.get(i).getAsJsonObject().get("Currency").getAsString();
            mapOtherExpenses.put("expenseId", ExpenseId);
            mapOtherExpenses.put("price", Amount);
            mapOtherExpenses.put("currency_english", Currency);
            mapOtherExpenses.put("name", "");
            for (int j = 0; j < ary_other_expense_name.size(); j++) {
                if (ary_other_expense_name.get(j).get("expenseId").equals(ExpenseId)) {
                    mapOtherExpenses.put("name", ary_other_expense_name.get(j).get("name"));
                    break;
                }
            }

            ary_other_expense_select.add(mapOtherExpenses);
        }

        // Each band keeps its bounds and price as strings plus the quote's single currency.
        // SetPriceList parses them back to choose which of the five fields gets the price.
        JsonArray jsonArrayFreight = jsonObjectResult.get("Freight").getAsJsonArray();

        for (int i = 0; i < jsonArrayFreight.size(); i++) {
            HashMap<String, Object> mapFreight = new HashMap<String, Object>();
            String MaxKGs = String.valueOf(jsonArrayFreight.get(i).getAsJsonObject().get("MaxKGs").getAsInt());
            String MinKGs = String.valueOf(jsonArrayFreight.get(i).getAsJsonObject().get("MinKGs").getAsInt());
            String Price = String.valueOf(jsonArrayFreight.get(i).getAsJsonObject().get("Price").getAsDouble());
            mapFreight.put("max", MaxKGs);
            mapFreight.put("min", MinKGs);
            mapFreight.put("price", Price);
            mapFreight.put("currency", FreightCurrency);
            mapFreight.put("weight_range", MinKGs + " ~ " + MaxKGs + " kg");
            ary_price.add(mapFreight);
        }

        // ClosingDay holds one digit per day at even positions 0 to 12, Sunday first. For example
        // "1,0,0,0,0,0,1" checks Sunday and Saturday, which is the same form send produces when it
        // joins the codes with commas.
        ary_closing_day = new ArrayList<HashMap<String, String>>();
        String strClosingDay = jsonObjectResult.get("ClosingDay").getAsString();

        HashMap<String, String> mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put("closing_day", getString(R.string.quote_upload_sunday));
        if (strClosingDay.substring(0, 1).equals("0")) {
            mapClosingDay.put("closing_day_code", "0");
        } else if (strClosingDay.substring(0, 1).equals("1")) {
            mapClosingDay.put("closing_day_code", "1");
        }
        ary_closing_day.add(mapClosingDay);

        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put("closing_day", getString(R.string.quote_upload_monday));
        if (strClosingDay.substring(2, 3).equals("0")) {
            mapClosingDay.put("closing_day_code", "0");
        } else if (strClosingDay.substring(2, 3).equals("1")) {
            mapClosingDay.put("closing_day_code", "1");
        }
        ary_closing_day.add(mapClosingDay);

        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put("closing_day", getString(R.string.quote_upload_tuesday));
        if (strClosingDay.substring(4, 5).equals("0")) {
            mapClosingDay.put("closing_day_code", "0");
        } else if (strClosingDay.substring(4, 5).equals("1")) {
            mapClosingDay.put("closing_day_code", "1");
        }
        ary_closing_day.add(mapClosingDay);

        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put("closing_day", getString(R.string.quote_upload_wednesday));
        if (strClosingDay.substring(6, 7).equals("0")) {
            mapClosingDay.put("closing_day_code", "0");
        } else if (strClosingDay.substring(6, 7).equals("1")) {
            mapClosingDay.put("closing_day_code", "1");
        }
        ary_closing_day.add(mapClosingDay);

        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put("closing_day", getString(R.string.quote_upload_thursday));
        if (strClosingDay.substring(8, 9).equals("0")) {
            mapClosingDay.put("closing_day_code", "0");
        } else if (strClosingDay.substring(8, 9).equals("1")) {
            mapClosingDay.put("closing_day_code", "1");
        }
        ary_closing_day.add(mapClosingDay);

        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put("closing_day", getString(R.string.quote_upload_friday));
        if (strClosingDay.substring(10, 11).equals("0")) {
            mapClosingDay.put("closing_day_code", "0");
        } else if (strClosingDay.substring(10, 11).equals("1")) {
            mapClosingDay.put("closing_day_code", "1");
        }
        ary_closing_day.add(mapClosingDay);

        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put("closing_day", getString(R.string.quote_upload_saturday));
        if (strClosingDay.substring(12, 13).equals("0")) {
            mapClosingDay.put("closing_day_code", "0");
        } else if (strClosingDay.substring(12, 13).equals("1")) {
            mapClosingDay.put("closing_day_code", "1");
        }
        ary_closing_day.add(mapClosingDay);

        // Builds the button label from the checked days, with a trailing space. For Sunday and
        // Saturday checked it reads "Sunday Saturday ", and send trims it before testing for
        // empty.
        String closing_day = "";
        for (int d = 0; d < ary_closing_day.size(); d++) {
            if (ary_closing_day.get(d).get("closing_day_code").equals("1")) {
                closing_day += ary_closing_day.get(d).get("closing_day") + " ";
            }
        }
        btn_closing_day.setText(closing_day);
    }


    /**
     * Returns the first airport row whose full name contains the keyword, formatted for the
     * current locale, or an empty string when nothing matches. A new DBManager is created for each
     * call.
     */
    private String SearchKeyword(String keyword) {
        ArrayList<String> recordsList = new ArrayList<>();
        // Single quotes are doubled so that a name such as O'Hare stays inside the SQL string
        // literal.
        String sql = "SELECT * FROM tAirportsLoc" + " WHERE fLocNameFull LIKE '%" + keyword.replaceAll("'", "''") + "%';";

        DBManager dbManager_loc = new DBManager(getActivity());
        Cursor cursor = dbManager_loc.QueryBySQL(sql);

        cursor.moveToFirst();
        // In zh_CN the result is a two-line label, with Chinese city and country above and the
        // English names and code below. Every other locale uses the stored fLocName as it is.
        if (Locale.getDefault().toString().equals("zh_CN")) {
            for (int i = 0; i < cursor.getCount(); i++) {
                String locName = cursor.getString(cursor.getColumnIndex("fChineseCityCN")) + ";" +
                        cursor.getString(cursor.getColumnIndex("fChineseCountryCN")) + "\n" +
                        cursor.getString(cursor.getColumnIndex("fEnglishCity")) + ";" +
                        cursor.getString(cursor.getColumnIndex("fEnglishCountry")) + "-" +
                        cursor.getString(cursor.getColumnIndex("fCode"));

                recordsList.add(locName);
                cursor.moveToNext();
            }
        } else {
            for (int i = 0; i < cursor.getCount(); i++) {
                String locName = cursor.getString(cursor.getColumnIndex("fLocName"));

                recordsList.add(locName);
                cursor.moveToNext();
            }
        }
        cursor.close();

        // Only the first match is used. The caller cuts this string at its last hyphen.
        return recordsList.size() == 0 ? "" : recordsList.get(0);
    }

    /**
     * Renders the bands into the price fields and the expenses into row views. In edit mode this
     * is where the data GetQuoteData collected becomes visible.
     */
    private void SetAdapter() {
        //Price
        SetPriceList();

        //Other Expense
        SetOtherExpense();
    }


    /**
     * Chooses a field by the band's range. A band of 300 to 499 fills the 300 field. A band of 45
     * to 150 matches no test, because 150 is not below 100 and 45 is below 100, so it is skipped.
     * Prices appear as Java doubles, so 12 shows as "12.0".
     */
    private void SetPriceList() {
        for (int i = 0; i < ary_price.size(); i++) {
            int minWeight = Integer.parseInt(ary_price.get(i).get("min").toString());
            int maxWeight = Integer.parseInt(ary_price.get(i).get("max").toString());
            double price = Double.parseDouble(ary_price.get(i).get("price").toString());

            if (minWeight >= 45 && maxWeight < 100) {
                edit_weight_45_up.setText("" + price);
            } else if (minWeight >= 100 && maxWeight < 300) {
                edit_weight_100_up.setText("" + price);
            } else if (minWeight >= 300 && maxWeight < 500) {
                edit_weight_300_up.setText("" + price);
            } else if (minWeight >= 500 && maxWeight < 1000) {
                edit_weight_500_up.setText("" + price);
            } else if (minWeight >= 1000 && maxWeight < 100000) {
                edit_weight_1000_up.setText("" + price);
            }
        }
    }


    /**
     * Adds one row view per selected expense. It does not clear lly_other_costs itself, so the
     * delete handler calls removeAllViews first to avoid duplicated rows.
     */
    private void SetOtherExpense() {
        for (int i = 0; i < ary_other_expense_select.size(); i++) {

            View view = getActivity().getLayoutInflater().inflate(R.layout.item_quote_update_price, null);
            TextView txt_weight_range = (TextView) view.findViewById(R.id.txt_weight_range);
            TextView txt_price = (TextView) view.findViewById(R.id.txt_price);
            TextView txt_currency = (TextView) view.findViewById(R.id.txt_currency);
            ImageView img_delete_row = (ImageView) view.findViewById(R.id.img_delete_row);

            txt_weight_range.setText(ary_other_expense_select.get(i).get("name").toString());
            txt_price.setText(ary_other_expense_select.get(i).get("price").toString());
            txt_currency.setText(ary_other_expense_select.get(i).get("currency_english").toString());

            // The row's delete handler captures its list index. Every deletion rebuilds all rows,
            // so the indices are renumbered after each removal.
            final int fI = i;
            img_delete_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = getString(R.string.quote_upload_delete_price_msg04) + " " +
                            ary_other_expense_select.get(fI).get("name") + "，" +
                            getString(R.string.quote_update_price) + " " +
                            ary_other_expense_select.get(fI).get("price") +
                            ary_other_expense_select.get(fI).get("currency_english") + " " +
                            getString(R.string.quote_upload_delete_price_msg03);

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_go_myorder);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    ((TextView) dialog.findViewById(R.id.txt_title)).setText(getString(R.string.delete_data_row));
                    ((TextView) dialog.findViewById(R.id.txt_subtitle)).setText(message);
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Removes the entry first and then redraws every row from the list,
                            // which keeps views and list positions aligned.
                            ary_other_expense_select.remove(fI);
                            lly_other_costs.removeAllViews();
                            SetOtherExpense();
                        }
                    });
                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            lly_other_costs.addView(view);
        }
    }

    /**
     * Sets the price flag as soon as any one of the five fields holds non-blank text. Clearing all
     * fields later does not reset the flag.
     */
    private void CheckPriceStatus() {
        if (!edit_weight_45_up.getText().toString().trim().equals("") ||
                !edit_weight_100_up.getText().toString().trim().equals("") ||
                !edit_weight_300_up.getText().toString().trim().equals("") ||
                !edit_weight_500_up.getText().toString().trim().equals("") ||
                !edit_weight_1000_up.getText().toString().trim().equals("")) {
            isPriceComplete = true;
            CheckQuoteStatus();
        }
    }

    private void EventHandler() {
        // The three pickers share SearchLocationActivity and differ only in locType and request
        // code. Their results come back through onActivityResult.
        txt_from_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("method", "air");
                bundle.putString("locType", "from");
                bundle.putString("orderType", "sale");
                // The other end of the route is passed along as queryLocation. The arrival picker
                // below does the same with the departure text.
                bundle.putString("queryLocation", txt_to_loc.getText().toString());
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
                getActivity().overridePendingTransition(R.anim.anim_from_enter, R.anim.anim_from_exit);
            }
        });

        txt_to_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("method", "air");
                bundle.putString("locType", "to");
                bundle.putString("orderType", "sale");
                bundle.putString("queryLocation", txt_from_loc.getText().toString());
                intent.putExtras(bundle);
                startActivityForResult(intent, 101);
                getActivity().overridePendingTransition(R.anim.anim_from_enter, R.anim.anim_from_exit);
            }
        });

        txt_carrier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("method", "air");
                bundle.putString("locType", "carrier");
                bundle.putString("orderType", "sale");
                intent.putExtras(bundle);
                startActivityForResult(intent, 102);
                getActivity().overridePendingTransition(R.anim.anim_from_enter, R.anim.anim_from_exit);
            }
        });

        //Press to change currency
        btn_currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a currency only changes the button label. It sets no completion flag
                // and does not run verification.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.dialog_other_expense);
                ((TextView) dialog.findViewById(R.id.txt_title)).setText(getString(R.string.quote_update_select_currency));

                ListView list_other_expense_currency = (ListView) dialog.findViewById(R.id.list);
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), ary_currency, R.layout.item_other_expense,
                        new String[]{"currency_chinese"}, new int[]{R.id.txt_other_expense});
                list_other_expense_currency.setAdapter(adapter);
                list_other_expense_currency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        btn_currency.setText(ary_currency.get(position).get("currency_chinese"));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        //Price of 45kg and up
        edit_weight_45_up.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lone "." typed into an empty field becomes "0." with the cursor at the end, so
                // the text parses as a number. Calling setText here runs the watcher again, but
                // "0." has length 2, so it does not loop.
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_weight_45_up.setText("0.");
                    edit_weight_45_up.setSelection(edit_weight_45_up.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Price of 100kg and up
        edit_weight_100_up.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_weight_100_up.setText("0.");
                    edit_weight_100_up.setSelection(edit_weight_100_up.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Price of 300kg and up
        edit_weight_300_up.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_weight_300_up.setText("0.");
                    edit_weight_300_up.setSelection(edit_weight_300_up.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Price of 500kg and up
        edit_weight_500_up.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_weight_500_up.setText("0.");
                    edit_weight_500_up.setSelection(edit_weight_500_up.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Price of 1000kg and up
        edit_weight_1000_up.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_weight_1000_up.setText("0.");
                    edit_weight_1000_up.setSelection(edit_weight_1000_up.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Focus changed
        edit_weight_45_up.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Verification is tried when a price field loses focus, not on every keystroke.
                // The same listener is attached to all five fields below.
                if (!hasFocus) CheckPriceStatus();
            }
        });

        //Focus changed
        edit_weight_100_up.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) CheckPriceStatus();
            }
        });

        //Focus changed
        edit_weight_300_up.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) CheckPriceStatus();
            }
        });

        //Focus changed
        edit_weight_500_up.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) CheckPriceStatus();
            }
        });

        //Focus changed
        edit_weight_1000_up.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) CheckPriceStatus();
            }
        });

        //Press to enter costs name
        rly_costs_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists the catalog names. Picking one fills the staging name label, and the add
                // button later looks up the expense id by that exact name.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.dialog_other_expense);
                ((TextView) dialog.findViewById(R.id.txt_title)).setText(R.string.quote_upload_select_other_cost);

                ListView list_other_expense = (ListView) dialog.findViewById(R.id.list);
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), ary_other_expense_name, R.layout.item_other_expense,
                        new String[]{"name"}, new int[]{R.id.txt_other_expense});
                list_other_expense.setAdapter(adapter);
                list_other_expense.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        txt_costs_name.setText(ary_other_expense_name.get(position).get("name"));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        //Press to enter costs currency
        rly_costs_currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists the localized currency labels for the staging row. The add button maps the
                // chosen label back to its code.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.dialog_other_expense);
                ((TextView) dialog.findViewById(R.id.txt_title)).setText(R.string.quote_upload_select_other_cost_currency);

                ListView list_other_expense_currency = (ListView) dialog.findViewById(R.id.list);
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), ary_currency, R.layout.item_other_expense,
                        new String[]{"currency_chinese"}, new int[]{R.id.txt_other_expense});
                list_other_expense_currency.setAdapter(adapter);
                list_other_expense_currency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        txt_costs_currency.setText(ary_currency.get(position).get("currency_chinese"));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        //Price of other costs
        edit_costs_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_costs_price.setText("0.");
                    edit_costs_price.setSelection(edit_costs_price.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Press to add Costs
        img_add_other_costs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cost is added only when name, price and currency are all non-blank. Otherwise
                // a toast asks for the missing fields.
                if (!txt_costs_name.getText().toString().trim().equals("") &&
                        !edit_costs_price.getText().toString().trim().equals("") &&
                        !txt_costs_currency.getText().toString().trim().equals("")) {

                    // Each expense name may appear once. A second cost with a name already in the
                    // list is rejected with a toast.
                    boolean haveSameExpenseName = false;
                    for (int i = 0; i < ary_other_expense_select.size(); i++) {
                        if (ary_other_expense_select.get(i).get("name").equals(txt_costs_name.getText().toString().trim())) {
                            haveSameExpenseName = true;
                            break;
                        }
                    }

                    if (!haveSameExpenseName) {
                        HashMap<String, String> mapOtherExpense = new HashMap<String, String>();

                        // The id is found by exact name match in the catalog. Since the name comes
                        // from the catalog dialog, this normally finds an entry.
                        for (int i = 0; i < ary_other_expense_name.size(); i++) {
                            if (txt_costs_name.getText().toString().trim().equals(ary_other_expense_name.get(i).get("name"))) {
                                mapOtherExpense.put("name", ary_other_expense_name.get(i).get("name"));
                                mapOtherExpense.put("expenseId", ary_other_expense_name.get(i).get("expenseId"));
                                break;
                            }
                        }

                        for (int i = 0; i < ary_currency.size(); i++) {
                            if (txt_costs_currency.getText().toString().trim().equals(ary_currency.get(i).get("currency_chinese"))) {
                                mapOtherExpense.put("currency_chinese", ary_currency.get(i).get("currency_chinese"));
                                mapOtherExpense.put("currency_english", ary_currency.get(i).get("currency_english"));
                                break;
                            }
                        }

                        // The price is normalized through Double. Typed "5" is stored as "5.0",
                        // and "0." from the dot watcher as "0.0".
                        mapOtherExpense.put("price", Double.valueOf(Double.parseDouble(edit_costs_price.getText().toString().trim())).toString());
                        ary_other_expense_select.add(mapOtherExpense);
                        // Index of the entry just added. Its delete handler uses this index, and
                        // the rebuild after any deletion replaces the handler with one that holds
                        // the renumbered index.
                        int fI = ary_other_expense_select.size() - 1;

                        View view = getActivity().getLayoutInflater().inflate(R.layout.item_quote_update_price, null);
                        TextView txt_weight_range = (TextView) view.findViewById(R.id.txt_weight_range);
                        TextView txt_price = (TextView) view.findViewById(R.id.txt_price);
                        TextView txt_currency = (TextView) view.findViewById(R.id.txt_currency);
                        ImageView img_delete_row = (ImageView) view.findViewById(R.id.img_delete_row);

                        txt_weight_range.setText(ary_other_expense_select.get(fI).get("name").toString());
                        txt_price.setText(ary_other_expense_select.get(fI).get("price").toString());
                        txt_currency.setText(ary_other_expense_select.get(fI).get("currency_english").toString());
                        img_delete_row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String message = getString(R.string.quote_upload_delete_price_msg04) + " " +
                                        ary_other_expense_select.get(fI).get("name") + "，" +
                                        getString(R.string.quote_update_price) + " " +
                                        ary_other_expense_select.get(fI).get("price") +
                                        ary_other_expense_select.get(fI).get("currency_english") + " " +
                                        getString(R.string.quote_upload_delete_price_msg03);

                                final Dialog dialog = new Dialog(getActivity());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(true);
                                dialog.setContentView(R.layout.dialog_go_myorder);
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                ((TextView) dialog.findViewById(R.id.txt_title)).setText(getString(R.string.delete_data_row));
                                ((TextView) dialog.findViewById(R.id.txt_subtitle)).setText(message);
                                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        ary_other_expense_select.remove(fI);
                                        lly_other_costs.removeAllViews();
                                        SetOtherExpense();
                                    }
                                });
                                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });

                        lly_other_costs.addView(view);
                        // The staging inputs are cleared so that send does not see them as an
                        // unfinished cost.
                        txt_costs_name.setText("");
                        txt_costs_currency.setText("");
                        edit_costs_price.setText("");

                        tm.ShowToast(getString(R.string.quote_upload_data_success));
                    } else {
                        tm.ShowToast(getString(R.string.quote_upload_not_add_other_cost));
                    }
                } else {
                    tm.ShowToast(getString(R.string.quote_upload_enter_left_field));
                }
            }
        });

        //Set Closing Day
        btn_closing_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_quote_closing_day);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // The dialog cannot be cancelled, so it closes only through OK, which rebuilds the
                // button label. Toggles write straight into ary_closing_day rather than into a
                // copy.
                dialog.setCancelable(false);

                //Set Title
                ((TextView) dialog.findViewById(R.id.txt_title)).setText(R.string.select_departure_day);

                //Click to confirm
                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String closing_day = "";
                        for (int d = 0; d < ary_closing_day.size(); d++) {
                            if (ary_closing_day.get(d).get("closing_day_code").equals("1")) {
                                closing_day += ary_closing_day.get(d).get("closing_day") + " ";
                            }
                        }
                        btn_closing_day.setText(closing_day);
                        dialog.dismiss();
                    }
                });

                //Set List
                ListView list_closing_day = (ListView) dialog.findViewById(R.id.list);
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), ary_closing_day, R.layout.item_quote_closing_day,
                        new String[]{"closing_day"}, new int[]{R.id.txt_closing_day}) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        final CheckBox chk_closing_day = (CheckBox) view.findViewById(R.id.chk_closing_day);
                        // The tag is set before setChecked. A checked listener left on a recycled
                        // row therefore reads the position now shown and writes the value that row
                        // already has.
                        chk_closing_day.setTag(position);
                        if (ary_closing_day.get(position).get("closing_day_code").equals("1")) {
                            chk_closing_day.setChecked(true);
                        } else {
                            chk_closing_day.setChecked(false);
                        }

                        // Tapping anywhere on the row flips the checkbox and stores the matching
                        // code. The checkbox's own listener then fires and writes the same value
                        // again.
                        view.findViewById(R.id.rly_closing_day).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (chk_closing_day.isChecked()) {
                                    chk_closing_day.setChecked(false);
                                    ary_closing_day.get(position).put("closing_day_code", "0");
                                } else {
                                    chk_closing_day.setChecked(true);
                                    ary_closing_day.get(position).put("closing_day_code", "1");
                                }
                            }
                        });

                        chk_closing_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The position is read from the tag rather than the captured one,
                                // so a reused view writes to the day it currently shows.
                                int fPosition = (Integer) buttonView.getTag();
                                if (!isChecked) {
                                    chk_closing_day.setChecked(false);
                                    ary_closing_day.get(fPosition).put("closing_day_code", "0");
                                } else {
                                    chk_closing_day.setChecked(true);
                                    ary_closing_day.get(fPosition).put("closing_day_code", "1");
                                }
                            }
                        });
                        return view;
                    }
                };

                list_closing_day.setAdapter(adapter);

                //Show Dialog
                dialog.show();
            }
        });

        //Set Public
        btn_public.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action sheet style is applied to the activity theme before the sheet is
                // built from it.
                getActivity().setTheme(R.style.ActionSheetStyleiOS7);

                final String[] publicStatus = {getString(R.string.quote_update_public_to_all), getString(R.string.quote_update_not_public), getString(R.string.quote_update_designated_public)};
                ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                        .setCancelButtonTitle("Cancel")
                        .setOtherButtonTitles(publicStatus)
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean b) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Index 0 makes the quote public to all and index 1 makes it not
                                // public. Both set the flag at once. Index 2 opens a dialog where
                                // a specific buyer account has to be verified before it can be
                                // chosen.
                                if (index == 0 || index == 1) {
                                    btn_public.setText(publicStatus[index]);
                                    isPublicComplete = true;
                                    CheckQuoteStatus();
                                } else {
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_quote_public);

                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                                    final EditText edit_account = (EditText) dialog.findViewById(R.id.edit_account);
                                    final RelativeLayout rly_account_status = (RelativeLayout) dialog.findViewById(R.id.rly_account_status);
                                    final ImageView img_account_status = (ImageView) dialog.findViewById(R.id.img_account_status);
                                    final TextView txt_account_status = (TextView) dialog.findViewById(R.id.txt_account_status);
                                    final Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
                                    final Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                                    final ProgressWheel progress_wheel = (ProgressWheel) dialog.findViewById(R.id.progress_wheel);
                                    Button btn_check = (Button) dialog.findViewById(R.id.btn_check);

                                    // OK stays hidden until GetCheckBuyerExists reports that the
                                    // account exists, so only a verified name can be confirmed.
                                    btn_ok.setVisibility(View.GONE);
                                    btn_cancel.setVisibility(View.VISIBLE);
                                    btn_check.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (edit_account.getText().toString().equals("")) {
                                                tm.ShowToast(getString(R.string.enter_account_plz));
                                            } else {
                                                // Only the space character is rejected here. The
                                                // account is trimmed again when the check URL is
                                                // built.
                                                boolean isWhitespace = edit_account.getText().toString().contains(" ");
                                                if (isWhitespace) {
                                                    tm.ShowToast(getString(R.string.account_has_white_space));
                                                } else {
                                                    GetCheckBuyerExists(edit_account, img_account_status, txt_account_status, progress_wheel, btn_ok, btn_cancel, rly_account_status);
                                                }
                                            }
                                        }
                                    });

                                    edit_account.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence userInput, int start, int before, int count) {
                                            // Any edit hides OK again and resets the status to
                                            // "verify please", so text changed after a successful
                                            // check has to be checked again.
                                            if (edit_account.getText().toString().equals("")) {
                                                rly_account_status.setVisibility(View.INVISIBLE);
                                            } else {
                                                rly_account_status.setVisibility(View.VISIBLE);
                                                img_account_status.setImageDrawable(getResources().getDrawable(R.drawable.icon_search_account));
                                                txt_account_status.setText(getString(R.string.verify_account_plz));
                                                txt_account_status.setTextColor(Color.parseColor("#595757"));
                                            }
                                            btn_ok.setVisibility(View.GONE);
                                            btn_cancel.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                        }

                                    });
                                    btn_ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The confirmed account text becomes the button label.
                                            // Send and verification lowercase it into ACL.
                                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            btn_public.setText(edit_account.getText().toString());
                                            isPublicComplete = true;
                                            CheckQuoteStatus();
                                            dialog.dismiss();
                                        }
                                    });

                                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                }
                            }
                        }).show();
            }
        });

        //Click on Deadline
        btn_deadline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.dialog_deadline);

                // The calendar allows dates from today to two years ahead and starts with today
                // selected. The choice is written as yyyy/MM/dd.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                Calendar nextYear = Calendar.getInstance();
                nextYear.add(Calendar.YEAR, 2);
                final CalendarPickerView calendar = (CalendarPickerView) dialog.findViewById(R.id.calendar_deadline);
                Date today = new Date();
                calendar.init(today, nextYear.getTime()).withSelectedDate(today);

                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btn_deadline.setText(sdf.format(calendar.getSelectedDate()));
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The width is copied and set to full screen after show(), so the calendar dialog
                // spans the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });

        //Min Freight
        edit_min_freight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same lone-dot handling as the price fields, so min freight always parses.
                if (s.toString().length() == 1 && s.toString().equals(".")) {
                    edit_min_freight.setText("0.");
                    edit_min_freight.setSelection(edit_min_freight.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Click on upload
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: from, to, carrier, currency, prices, closing day,
                // visibility, deadline. The first failure shows its toast and stops the upload.
                final HashMap<String, Object> mapSendData = new HashMap<String, Object>();

                String strFromLoc = txt_from_loc.getText().toString().trim();
                String strToLoc = txt_to_loc.getText().toString().trim();
                String strCarrier = txt_carrier.getText().toString().trim();

                if (strFromLoc.equals("")) {
                    tm.ShowToast(getString(R.string.quote_upload_no_enter_from));
                } else if (strToLoc.equals("")) {
                    tm.ShowToast(getString(R.string.quote_upload_no_enter_to));
                } else if (strCarrier.equals("")) {
                    tm.ShowToast(getString(R.string.quote_upload_no_enter_carrier));
                } else {
                    // Location labels keep only the part after the first line break. The carrier
                    // "CODE\nName" becomes "Name - CODE", as in CheckQuoteStatus.
                    strFromLoc = strFromLoc.substring(strFromLoc.indexOf("\n") + 1, strFromLoc.length());
                    strToLoc = strToLoc.substring(strToLoc.indexOf("\n") + 1, strToLoc.length());
                    strCarrier = strCarrier.substring(strCarrier.indexOf("\n") + 1, strCarrier.length()) + " - " + strCarrier.substring(0, strCarrier.indexOf("\n"));
                    mapSendData.put("LocationDeparture", strFromLoc);
                    mapSendData.put("LocationArrival", strToLoc);
                    mapSendData.put("Carrier", strCarrier);
                    // A label that matches no currency sends an empty code. Only a blank button
                    // stops the upload.
                    if (!btn_currency.getText().toString().trim().equals("")) {
                        String Currency = "";
                        for (int i = 0; i < ary_currency.size(); i++) {
                            if (ary_currency.get(i).get("currency_chinese").equals(btn_currency.getText().toString())) {
                                Currency = ary_currency.get(i).get("currency_english");
                                break;
                            }
                        }
                        mapSendData.put("Currency", Currency);
                    } else {
                        tm.ShowToast(getString(R.string.quote_upload_no_enter_currency));
                        return;
                    }

                    //Freight
                    ary_price.clear();
                    if (!edit_weight_45_up.getText().toString().equals("")) {
                        HashMap<String, Object> mapPrice = new HashMap<String, Object>();
                        mapPrice.put("min", 45);
                        mapPrice.put("max", 99);
                        mapPrice.put("price", Double.parseDouble(edit_weight_45_up.getText().toString()));
                        ary_price.add(mapPrice);
                    }

                    if (!edit_weight_100_up.getText().toString().equals("")) {
                        HashMap<String, Object> mapPrice = new HashMap<String, Object>();
                        mapPrice.put("min", 100);
                        mapPrice.put("max", 299);
                        mapPrice.put("price", Double.parseDouble(edit_weight_100_up.getText().toString()));
                        ary_price.add(mapPrice);
                    }

                    if (!edit_weight_300_up.getText().toString().equals("")) {
                        HashMap<String, Object> mapPrice = new HashMap<String, Object>();
                        mapPrice.put("min", 300);
                        mapPrice.put("max", 499);
                        mapPrice.put("price", Double.parseDouble(edit_weight_300_up.getText().toString()));
                        ary_price.add(mapPrice);
                    }

                    if (!edit_weight_500_up.getText().toString().equals("")) {
                        HashMap<String, Object> mapPrice = new HashMap<String, Object>();
                        mapPrice.put("min", 500);
                        mapPrice.put("max", 999);
                        mapPrice.put("price", Double.parseDouble(edit_weight_500_up.getText().toString()));
                        ary_price.add(mapPrice);
                    }

                    if (!edit_weight_1000_up.getText().toString().equals("")) {
                        HashMap<String, Object> mapPrice = new HashMap<String, Object>();
                        mapPrice.put("min", 1000);
                        mapPrice.put("max", 99999);
                        mapPrice.put("price", Double.parseDouble(edit_weight_1000_up.getText().toString()));
                        ary_price.add(mapPrice);
                    }

                    // At least one band must be priced.
                    if (ary_price.size() == 0) {
                        tm.ShowToast(getString(R.string.quote_upload_no_enter_price));
                        return;
                    }

                    mapSendData.put("Freight", ary_price);
                    mapSendData.put("OtherExpenses", ary_other_expense_select);
                    mapSendData.put("Restriction", edit_restriction.getText().toString().trim());

                    // A blank min freight is sent as the integer 0.
                    if (edit_min_freight.getText().toString().trim().equals("")) {
                        mapSendData.put("MinFreight", 0);
                    } else {
                        mapSendData.put("MinFreight", Double.valueOf(edit_min_freight.getText().toString().trim()));
                    }

                    //Closing Day
                    if (btn_closing_day.getText().toString().trim().equals("")) {
                        tm.ShowToast(getString(R.string.quote_upload_no_enter_closing_day));
                        return;
                    }
                    // Joins the seven codes with commas, Sunday first. Sunday and Saturday checked
                    // gives "1,0,0,0,0,0,1".
                    String strClosingDay = "";
                    for (int d = 0; d < ary_closing_day.size(); d++) {
                        strClosingDay += ary_closing_day.get(d).get("closing_day_code");
                        if (d != ary_closing_day.size() - 1) {
                            strClosingDay += ",";
                        }
                    }
                    mapSendData.put("ClosingDay", strClosingDay);

                    //Public or not
                    if (btn_public.getText().toString().trim().equals("")) {
                        tm.ShowToast(getString(R.string.quote_upload_no_enter_public));
                        return;
                    } else if (btn_public.getText().toString().trim().equals(getString(R.string.quote_update_public_to_all))) {
                        mapSendData.put("IsShow", true);
                        mapSendData.put("ACL", "");
                    } else if (btn_public.getText().toString().trim().equals(getString(R.string.quote_update_not_public))) {
                        mapSendData.put("IsShow", false);
                        mapSendData.put("ACL", "");
                    } else {
                        mapSendData.put("IsShow", true);
                        mapSendData.put("ACL", btn_public.getText().toString().trim().toLowerCase());
                    }

                    //Deadline
                    if (btn_deadline.getText().toString().trim().equals("")) {
                        tm.ShowToast(getString(R.string.quote_upload_no_enter_expiration_date));
                        return;
                    }

                    mapSendData.put("ValidDate", btn_deadline.getText().toString().trim());

                    // 0 means a new quote and is sent as -1. Otherwise the loaded Serial is sent.
                    if (Serial == 0) {
                        mapSendData.put("Serial", -1);
                    } else {
                        mapSendData.put("Serial", Serial);
                    }

                    //Late arrival and monthly pay not allowed
                    mapSendData.put("IsAllowLateCome", false);
                    mapSendData.put("IsAllowMonthlyPay", false);

                    // When the staging cost row is empty the quote posts at once. Otherwise a
                    // dialog warns about the unadded cost.
                    if (txt_costs_name.getText().toString().trim().equals("") &&
                            edit_costs_price.getText().toString().trim().equals("") &&
                            txt_costs_currency.getText().toString().trim().equals("")) {
                        tm.ShowToast(getString(R.string.quote_uploading));
                        PostQuoteData(mapSendData);
                    } else {
                        Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_check_field);
                        // Continue only closes the dialog, so the user can add the pending cost.
                        // Cancel posts the quote without it.
                        dialog.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                tm.ShowToast(getString(R.string.quote_uploading));
                                PostQuoteData(mapSendData);
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Sends route, carrier, bands, ACL and Serial for verification, but only once all five flags
     * are true. It is called after every picker result, price focus loss and visibility choice.
     */
    private void CheckQuoteStatus() {
        if (isFromComplete && isToComplete && isCarrierComplete && isPriceComplete && isPublicComplete) {
            HashMap<String, Object> mapCheckData = new HashMap<String, Object>();

            String strFromLoc = txt_from_loc.getText().toString().trim();
            String strToLoc = txt_to_loc.getText().toString().trim();
            String strCarrier = txt_carrier.getText().toString().trim();
            // The same line-break handling as send, so verification checks the exact values that
            // would be uploaded.
            strFromLoc = strFromLoc.substring(strFromLoc.indexOf("\n") + 1, strFromLoc.length());
            strToLoc = strToLoc.substring(strToLoc.indexOf("\n") + 1, strToLoc.length());
            strCarrier = strCarrier.substring(strCarrier.indexOf("\n") + 1, strCarrier.length()) + " - " + strCarrier.substring(0, strCarrier.indexOf("\n"));

            mapCheckData.put("LocationDeparture", strFromLoc);
            mapCheckData.put("LocationArrival", strToLoc);
            mapCheckData.put("Carrier", strCarrier);
            // The bands are read from the price fields as they stand, with the bounds the upload
            // uses, so the check sees the prices just typed.
            ArrayList<HashMap<String, Object>> aryCheckPrice = new ArrayList<HashMap<String, Object>>();
            EditText[] editPrices = {edit_weight_45_up, edit_weight_100_up, edit_weight_300_up, edit_weight_500_up, edit_weight_1000_up};
            int[][] weightBands = {{45, 99}, {100, 299}, {300, 499}, {500, 999}, {1000, 99999}};
            for (int i = 0; i < editPrices.length; i++) {
                if (!editPrices[i].getText().toString().equals("")) {
                    HashMap<String, Object> mapPrice = new HashMap<String, Object>();
                    mapPrice.put("min", weightBands[i][0]);
                    mapPrice.put("max", weightBands[i][1]);
                    mapPrice.put("price", Double.parseDouble(editPrices[i].getText().toString()));
                    aryCheckPrice.add(mapPrice);
                }
            }
            mapCheckData.put("Freight", aryCheckPrice);
            // Unlike send, no IsShow is sent. Both fixed labels give an empty ACL, and any other
            // text is sent lowercased.
            if (btn_public.getText().toString().trim().equals(getString(R.string.quote_update_public_to_all)) || btn_public.getText().toString().trim().equals(getString(R.string.quote_update_not_public))) {
                mapCheckData.put("ACL", "");
            } else {
                mapCheckData.put("ACL", btn_public.getText().toString().trim().toLowerCase());
            }

            // 0 is sent as -1, as in send.
            if (Serial == 0) {
                mapCheckData.put("Serial", -1);
            } else {
                mapCheckData.put("Serial", Serial);
            }

            PostCheckQuoteData(mapCheckData);
        }
    }

    /**
     * Posts the runnable to the UI thread while the fragment still has its activity.
     */
    private void runOnUi(final Runnable runnable) {
        Activity activity = getActivity();
        // With no activity at post time the runnable is dropped without running.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is checked again on the UI thread because the fragment may have
                // been detached while the runnable waited.
                if (getActivity() != null) runnable.run();
            }
        });
    }

    /**
     * Builds the verification JSON on the UI thread, posts it on a worker thread, and maps the
     * reply string to a color and a status text. An unrecognized reply changes no status, but the
     * finally block still restores the button and the wheel.
     */
    private void PostCheckQuoteData(HashMap<String, Object> mapCheckData) {
        txt_send_status.setText("");
        // The send button is disabled while the check runs and is re-enabled in the worker's
        // finally block.
        btn_send.setEnabled(false);
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LocationDeparture", mapCheckData.get("LocationDeparture"));
            jsonObject.put("LocationArrival", mapCheckData.get("LocationArrival"));
            jsonObject.put("Carrier", mapCheckData.get("Carrier"));
            jsonObject.put("Serial", mapCheckData.get("Serial"));
            jsonObject.put("ACL", mapCheckData.get("ACL"));

            JSONArray jsonArrayFreight = new JSONArray();
            // Each band holds Integer bounds and a Double price, as CheckQuoteStatus reads them from
            // the price fields.
            for (int i = 0; i < ((ArrayList<HashMap<String, Object>>) mapCheckData.get("Freight")).size(); i++) {
                JSONObject jsonObjectFreight = new JSONObject();
                jsonObjectFreight.put("MinKGs", ((ArrayList<HashMap<String, Object>>) mapCheckData.get("Freight")).get(i).get("min"));
                jsonObjectFreight.put("MaxKGs", ((ArrayList<HashMap<String, Object>>) mapCheckData.get("Freight")).get(i).get("max"));
                jsonObjectFreight.put("Price", ((ArrayList<HashMap<String, Object>>) mapCheckData.get("Freight")).get(i).get("price"));
                jsonArrayFreight.put(jsonObjectFreight);
            }

            jsonObject.put("Freight", jsonArrayFreight);
        } catch (JSONException e) {
            // On a JSONException the object keeps whatever was added before the failure and is
            // still posted.
            e.printStackTrace();
        }

        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // This runs off the main thread, so every view change goes through
                    // runOnUi.
                    ServerUtilities su = new ServerUtilities(getActivity(), "string");
                    String result = su.Post("https://www.cargo-platform.example/api/odata/Freight/Func.Quotation_VerifyAir", strPostJson).toString();
                    // ERROR is reported as a network toast. Each other known reply sets the bar
                    // and the text to one shared color and replays the shift-up animation.
                    if (result.equals("ERROR")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.quote_upload_network));
                            }
                        });
                    } else if (result.equals("HAVE_SAME_QUOTE")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ChangePercentage(Color.parseColor("#AC91E0"));
                                txt_send_status.setTextColor(Color.parseColor("#AC91E0"));
                                txt_send_status.setText(R.string.quote_upload_has_same);
                                txt_send_status.startAnimation(anim_shift_up_order_update_status);
                            }
                        });
                    } else if (result.equals("HAVE_SOMEONE_POST")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ChangePercentage(Color.parseColor("#FF9CA6"));
                                txt_send_status.setTextColor(Color.parseColor("#FF9CA6"));
                                txt_send_status.setText(R.string.quote_upload_has_same_company);
                                txt_send_status.startAnimation(anim_shift_up_order_update_status);
                            }
                        });
                    } else if (result.equals("NO_MATCH")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ChangePercentage(Color.parseColor("#26B275"));
                                // The same color is used in both modes. Only the text differs,
                                // reading as a new quote or as an update of an existing one.
                                if (!isComeFromManagement) {
                                    txt_send_status.setTextColor(Color.parseColor("#26B275"));
                                    txt_send_status.setText(R.string.quote_upload_new);
                                    txt_send_status.startAnimation(anim_shift_up_order_update_status);
                                } else {
                                    txt_send_status.setTextColor(Color.parseColor("#26B275"));
                                    txt_send_status.setText(R.string.update_quote);
                                    txt_send_status.startAnimation(anim_shift_up_order_update_status);
                                }
                            }
                        });
                    } else if (result.equals("NOT_MODIFIED")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ChangePercentage(Color.parseColor("#CC0033"));
                                txt_send_status.setTextColor(Color.parseColor("#CC0033"));
                                txt_send_status.setText(R.string.quote_upload_has_be_favorite);
                                txt_send_status.startAnimation(anim_shift_up_order_update_status);
                            }
                        });
                    } else if (result.equals("OK")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ChangePercentage(Color.parseColor("#FFAA4C"));
                                txt_send_status.setTextColor(Color.parseColor("#FFAA4C"));
                                txt_send_status.setText(R.string.quote_upload_match);
                                txt_send_status.startAnimation(anim_shift_up_order_update_status);
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.quote_upload_check_network));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // Runs on success, on a known or unknown reply and on IOException, so the form
                    // is never left disabled after a completed request.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            btn_send.setEnabled(true);
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Loads the expense catalog for rows whose fDeliveryMethod is 2. A null cursor yields an empty
     * list, and the name column follows the zh_CN or default locale.
     */
    private ArrayList<HashMap<String, String>> SearchOtherExpense() {
        ArrayList<HashMap<String, String>> aryOtherExpense = new ArrayList<HashMap<String, String>>();

        String sql = "SELECT * FROM tOtherExpense WHERE fDeliveryMethod=2 ;";
        Cursor cursor = dbManager.QueryBySQL(sql);
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                HashMap<String, String> mapOtherExpense = new HashMap<String, String>();
                mapOtherExpense.put("expenseId", cursor.getString(cursor.getColumnIndex("fExpenseId")));
                if (Locale.getDefault().toString().equals("zh_CN")) {
                    mapOtherExpense.put("name", cursor.getString(cursor.getColumnIndex("fNameCN")));
                } else {
                    mapOtherExpense.put("name", cursor.getString(cursor.getColumnIndex("fName")));
                }

                aryOtherExpense.add(mapOtherExpense);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return aryOtherExpense;
    }

    /**
     * Serializes the send map to JSON and posts it on a worker thread. On OK it records the route
     * and carrier locally and marks the activity for refresh. Every outcome re-enables the form in
     * the finally block.
     */
    private void PostQuoteData(final HashMap<String, Object> mapSendData) {
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        btn_send.setEnabled(false);

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LocationDeparture", mapSendData.get("LocationDeparture"));
            jsonObject.put("LocationArrival", mapSendData.get("LocationArrival"));
            jsonObject.put("Carrier", mapSendData.get("Carrier"));
            jsonObject.put("Restriction", mapSendData.get("Restriction"));
            jsonObject.put("MinFreight", mapSendData.get("MinFreight"));
            jsonObject.put("ClosingDay", mapSendData.get("ClosingDay"));
            jsonObject.put("IsShow", mapSendData.get("IsShow"));
            jsonObject.put("ValidDate", mapSendData.get("ValidDate"));
            jsonObject.put("Serial", mapSendData.get("Serial"));
            jsonObject.put("IsAllowLateCome", mapSendData.get("IsAllowLateCome"));
            jsonObject.put("IsAllowMonthlyPay", mapSendData.get("IsAllowMonthlyPay"));
            jsonObject.put("ACL", mapSendData.get("ACL"));
            jsonObject.put("Currency", mapSendData.get("Currency"));
            JSONArray jsonArrayFreight = new JSONArray();
            // Bands come from ary_price as rebuilt by send, so min and max are Integers and price
            // is a Double.
            for (int i = 0; i < ((ArrayList<HashMap<String, Object>>) mapSendData.get("Freight")).size(); i++) {
                JSONObject jsonObjectFreight = new JSONObject();
                jsonObjectFreight.put("MinKGs", ((ArrayList<HashMap<String, Object>>) mapSendData.get("Freight")).get(i).get("min"));
                jsonObjectFreight.put("MaxKGs", ((ArrayList<HashMap<String, Object>>) mapSendData.get("Freight")).get(i).get("max"));
                jsonObjectFreight.put("Price", ((ArrayList<HashMap<String, Object>>) mapSendData.get("Freight")).get(i).get("price"));
                jsonArrayFreight.put(jsonObjectFreight);
            }

            JSONArray jsonArrayOtherExpenses = new JSONArray();
            for (int i = 0; i < ((ArrayList<HashMap<String, String>>) mapSendData.get("OtherExpenses")).size(); i++) {
                JSONObject jsonObjectOtherExpenses = new JSONObject();
                // The stored id and price strings are converted back to numbers. For example "7"
                // and "5.0" become ExpenseId 7 and Amount 5.0.
                jsonObjectOtherExpenses.put("ExpenseId", Integer.valueOf(((ArrayList<HashMap<String, String>>) mapSendData.get("OtherExpenses")).get(i).get("expenseId").toString()));
                jsonObjectOtherExpenses.put("Currency", ((ArrayList<HashMap<String, String>>) mapSendData.get("OtherExpenses")).get(i).get("currency_english"));
                jsonObjectOtherExpenses.put("Amount", Double.valueOf(((ArrayList<HashMap<String, String>>) mapSendData.get("OtherExpenses")).get(i).get("price").toString()));
                jsonArrayOtherExpenses.put(jsonObjectOtherExpenses);
            }
            jsonObject.put("Freight", jsonArrayFreight);
            jsonObject.put("OtherExpenses", jsonArrayOtherExpenses);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ServerUtilities su = new ServerUtilities(getActivity(), "string");
                    String result = su.Post("https://www.cargo-platform.example/api/odata/Freight/Func.Quotation_PostAir", strPostJson).toString();
                    if (result.equals("ERROR")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.quote_upload_fail));
                            }
                        });
                    } else if (result.equals("POINTS_NOT_ENOUGH")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.quote_upload_point_not_enough));
                            }
                        });
                    } else if (result.equals("QUOTE_OFF_SHELVE")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                tm.ShowToast(getString(R.string.quote_upload_not_find_buyer));
                            }
                        });
                    } else if (result.equals("OK")) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // The stored locations are the line-break-stripped values that
                                // were sent, not the full labels.
                                dbOpen.UpdateAirUploadLocFrom(mapSendData.get("LocationDeparture").toString());
                                dbOpen.UpdateAirUploadLocTo(mapSendData.get("LocationArrival").toString());

                                String strCarrier = txt_carrier.getText().toString().trim();
                                // Only the carrier label's first line, the part shown on top, is
                                // stored locally.
                                strCarrier = strCarrier.substring(0, strCarrier.indexOf("\n"));
                                dbOpen.UpdateAirUploadCarrier(strCarrier);

                                tm.ShowToast(success_message);

                                ((UploadFreightActivity) getActivity()).SetBackNeedRefresh(true);
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.quote_upload_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            btn_send.setEnabled(true);
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Checks whether a buyer account exists by making a GET request with Basic auth built from the
     * stored UserName and Password. The response body is {"value": true|false}. An exception
     * stops the wheel and shows a toast.
     */
    private void GetCheckBuyerExists(final EditText edit_account, final ImageView img_account_status, final TextView txt_account_status, final ProgressWheel progress_wheel, final Button btn_ok, final Button btn_cancel, final RelativeLayout rly_account_status) {
        // Queries the server on a worker thread for whether the typed account exists, and updates
        // the dialog views passed in. OK becomes visible only when the reply is true.
        String account = edit_account.getText().toString().trim();
        //Escape single quotes for the OData string literal
        final String serverUrl = "https://www.cargo-platform.example/api/odata/Freight/Func.Quotation_CheckBuyerExists(ID='" + account.replace("'", "''") + "')";
        progress_wheel.setVisibility(View.VISIBLE);
        img_account_status.setVisibility(View.INVISIBLE);
        txt_account_status.setVisibility(View.INVISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(serverUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    //Get username and password
                    SharedPreferences pref = Application.getPreferences();
                    // The credentials come from shared preferences. A missing entry gives an empty
                    // string, so the header is still built.
                    String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));

                    connection.setRequestProperty("Authorization", basicAuth);
                    // On a non-200 reply or an exception, the status icon and text stay hidden,
                    // because only the 200 path makes them visible again.
                    if (connection.getResponseCode() == 200) {
                        JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement;
                        try {
                            rootElement = parser.parse(reader);
                        } finally {
                            reader.close();
                        }
                        // Read before switching threads so that the UI runnable only uses the
                        // captured boolean.
                        boolean result = rootElement.getAsJsonObject().get("value").getAsBoolean();
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                progress_wheel.setVisibility(View.INVISIBLE);
                                img_account_status.setVisibility(View.VISIBLE);
                                txt_account_status.setVisibility(View.VISIBLE);

                                // True shows the found-account state and swaps Cancel for OK.
                                // False shakes the field and keeps only Cancel.
                                if (result) {
                                    img_account_status.setImageDrawable(getResources().getDrawable(R.drawable.icon_has_account));
                                    txt_account_status.setText(getString(R.string.has_account));
                                    txt_account_status.setTextColor(Color.parseColor("#00913A"));
                                    btn_ok.setVisibility(View.VISIBLE);
                                    btn_cancel.setVisibility(View.GONE);
                                } else {
                                    edit_account.startAnimation(shakeAnim);
                                    img_account_status.setImageDrawable(getResources().getDrawable(R.drawable.icon_none_account));
                                    txt_account_status.setText(getString(R.string.no_such_account));
                                    txt_account_status.setTextColor(Color.parseColor("#C30D23"));
                                    btn_ok.setVisibility(View.GONE);
                                    btn_cancel.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                progress_wheel.setVisibility(View.GONE);
                                tm.ShowToast(getString(R.string.quote_upload_field_error));
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            progress_wheel.setVisibility(View.INVISIBLE);
                            tm.ShowToast(getString(R.string.quote_upload_check_network));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // The connection is released whether the request succeeded or threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Rebuilds ary_closing_day with all seven days unchecked, Sunday to Saturday. That order must
     * match the positions GetQuoteData parses and the join that send performs.
     */
    private void SetClosingDay() {
        ary_closing_day = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put("closing_day", getString(R.string.quote_upload_sunday));
        mapClosingDay.put("closing_day_code", "0");
        ary_closing_day.add(mapClosingDay);

        HashMap<String, String> mapClosingDay1 = new HashMap<String, String>();
        mapClosingDay1.put("closing_day", getString(R.string.quote_upload_monday));
        mapClosingDay1.put("closing_day_code", "0");
        ary_closing_day.add(mapClosingDay1);

        HashMap<String, String> mapClosingDay2 = new HashMap<String, String>();
        mapClosingDay2.put("closing_day", getString(R.string.quote_upload_tuesday));
        mapClosingDay2.put("closing_day_code", "0");
        ary_closing_day.add(mapClosingDay2);

        HashMap<String, String> mapClosingDay3 = new HashMap<String, String>();
        mapClosingDay3.put("closing_day", getString(R.string.quote_upload_wednesday));
        mapClosingDay3.put("closing_day_code", "0");
        ary_closing_day.add(mapClosingDay3);

        HashMap<String, String> mapClosingDay4 = new HashMap<String, String>();
        mapClosingDay4.put("closing_day", getString(R.string.quote_upload_thursday));
        mapClosingDay4.put("closing_day_code", "0");
        ary_closing_day.add(mapClosingDay4);

        HashMap<String, String> mapClosingDay5 = new HashMap<String, String>();
        mapClosingDay5.put("closing_day", getString(R.string.quote_upload_friday));
        mapClosingDay5.put("closing_day_code", "0");
        ary_closing_day.add(mapClosingDay5);

        HashMap<String, String> mapClosingDay6 = new HashMap<String, String>();
        mapClosingDay6.put("closing_day", getString(R.string.quote_upload_saturday));
        mapClosingDay6.put("closing_day_code", "0");
        ary_closing_day.add(mapClosingDay6);
    }

    /**
     * Colors the status bar by verification result and slides the mask across it.
     */
    private void ChangePercentage(int loadingColor) {
        view_status.setBackgroundColor(loadingColor);
        view_status_mask.startAnimation(anim_shift_right);
    }

    /**
     * Binds every form view and loads the status animations. It must run before EventHandler
     * attaches listeners and before any post touches the status views.
     */
    private void InitView(View v) {
        txt_favorite_num = (TextView) v.findViewById(R.id.txt_favorite_num);
        txt_match_num = (TextView) v.findViewById(R.id.txt_match_num);
        txt_from_loc = (TextView) v.findViewById(R.id.txt_from_loc);
        txt_to_loc = (TextView) v.findViewById(R.id.txt_to_loc);
        txt_carrier = (TextView) v.findViewById(R.id.txt_carrier);
        btn_currency = (Button) v.findViewById(R.id.btn_currency);
        edit_weight_45_up = (EditText) v.findViewById(R.id.edit_weight_45_up);
        edit_weight_100_up = (EditText) v.findViewById(R.id.edit_weight_100_up);
        edit_weight_300_up = (EditText) v.findViewById(R.id.edit_weight_300_up);
        edit_weight_500_up = (EditText) v.findViewById(R.id.edit_weight_500_up);
        edit_weight_1000_up = (EditText) v.findViewById(R.id.edit_weight_1000_up);
        rly_costs_name = (RelativeLayout) v.findViewById(R.id.rly_costs_name);
        txt_costs_name = (TextView) v.findViewById(R.id.txt_costs_name);
        edit_costs_price = (EditText) v.findViewById(R.id.edit_costs_price);
        rly_costs_currency = (RelativeLayout) v.findViewById(R.id.rly_costs_currency);
        txt_costs_currency = (TextView) v.findViewById(R.id.txt_costs_currency);
        img_add_other_costs = (ImageView) v.findViewById(R.id.img_add_other_costs);
        lly_other_costs = (LinearLayout) v.findViewById(R.id.lly_other_costs);
        edit_restriction = (EditText) v.findViewById(R.id.edit_restriction);
        edit_min_freight = (EditText) v.findViewById(R.id.edit_min_freight);
        btn_closing_day = (Button) v.findViewById(R.id.btn_closing_day);
        btn_public = (Button) v.findViewById(R.id.btn_public);
        btn_deadline = (Button) v.findViewById(R.id.btn_deadline);
        btn_send = (Button) v.findViewById(R.id.btn_send);

        view_status = v.findViewById(R.id.view_status);
        view_status_mask = v.findViewById(R.id.view_status_mask);
        txt_send_status = (TextView) v.findViewById(R.id.txt_send_status);
        anim_shift_up_order_update_status = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shift_up_order_update_status);
        // The status text animates once when the form opens. Later runs happen with each
        // verification reply.
        txt_send_status.startAnimation(anim_shift_up_order_update_status);
        anim_shift_right = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shift_right);
        progress_wheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) v.findViewById(R.id.img_circle_bg);
    }
}
