/*
 * Builds and submits a sea-freight quote form: route, carrier, consign type (CY container prices
 * or CFS per-CBM price), extra charges, closing weekdays, voyage days, visibility and expiry date.
 * onActivityCreated binds the views and wires every listener, then fills the form in one of three
 * ways chosen by intent extras: blank, prefilled route from a serialized map, or a full existing
 * quote parsed from JSON. A set of is*Complete flags records which parts are filled, and
 * CheckQuoteStatus sends a verification request once they all hold. The send button validates
 * everything and posts the quote on a background thread, and both network paths return to the UI
 * through runOnUi.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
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
 * The host activity must be an UploadFreightActivity, because a successful upload casts
 * getActivity() to that type to flag a refresh.
 */
public class UploadFreightOceanFragment extends Fragment
{
    private TextView txt_favorite_num, txt_match_num, txt_from_loc, txt_carrier, txt_costs_name, txt_costs_currency, txt_to_loc;
    private EditText edit_cbm, edit_cbm_min, edit_cy20_price, edit_cy40_price, edit_cy40hq_price, edit_cy45_price, edit_costs_price, edit_restriction, edit_voyage;
    private Button btn_consign_type, btn_closing_day, btn_public, btn_deadline, btn_send;
    private ImageView img_add_other_costs, img_circle_bg;
    private LinearLayout lly_other_costs, lly_cfs, lly_cy;
    private RelativeLayout rly_costs_name, rly_costs_currency;
    private View view_status, view_status_mask;
    private Animation anim_shift_up_order_update_status, anim_shift_right;
    private DBManager dbManager;
    private DBOpen dbOpen;
    /**
     * Each list holds string maps. The expense-name list has keys expenseId and name. The currency
     * list has currency_chinese and currency_english. Selected extra charges add a price key.
     * Closing days hold seven entries, Sunday first, each with a display name and a code of "0" or
     * "1". The name list stays null until a consign type is known.
     */
    private ArrayList<HashMap<String, String>> ary_other_expense_name = null, ary_currency = null, ary_other_expense_select = null, ary_closing_day = null;
    private TextView txt_send_status;
    /**
     * Completion flags for the auto-check. CheckQuoteStatus needs every selector flag true and at
     * least one of the five price flags true. Price flags change only when a price field loses
     * focus or the consign type switches.
     */
    private boolean isFromComplete, isToComplete, isCarrierComplete, isCBMComplete, isCY20Complete, isCY40Complete, isCY40HQComplete, isCY45Complete;
    /**
     * isComefromManagement is true only when the form was loaded from an existing quote's JSON. It
     * changes the wording shown after a NO_MATCH verification result.
     */
    private boolean isConsignTypeComplete, isPublicComplete, isClosingDayComplete, isComefromManagement;
    private Animation shakeAnim;
    /**
     * The toast shown after a successful upload. onActivityCreated picks it from the launch
     * extras, so it has to be set before any send can happen.
     */
    private String success_message;
    /**
     * Route data passed in by the launching screen. Its keys locFrom, locTo, ConsignType and
     * ClosingDay are read when uploadType is 2 and no jsonResult extra is present.
     */
    private HashMap<String,String> mapQuoteData;
    private ToastManagement tm;
    private ProgressWheel progress_wheel;
    /**
     * Server serial of the quote being edited. It stays 0 for a new quote, and both request
     * builders turn that 0 into -1. Any other value is sent unchanged, so the request edits the
     * existing quote.
     */
    private int Serial = 0;
    
    /**
     * Only inflates the layout, with attachToRoot false so the container attaches it. Views are
     * looked up later in onActivityCreated through getView(), so nothing here may touch fields.
     */
    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        //результатом инфлатовании ресурса рабочей области
        View v = inflater.inflate ( R.layout.view_upload_freight_ocean, container, false );
        return v;
    }

    /**
     * Runs once the view exists. It creates the helpers, binds views, installs listeners, then
     * fills the form according to the intent extras. Finally it draws any preloaded extra-charge
     * rows. The order matters: the views must be bound before the prefill code writes into them.
     */
    @Override
    public void onActivityCreated ( Bundle savedInstanceState )
    {
        super.onActivityCreated ( savedInstanceState );
        View v = getView();
        shakeAnim = AnimationUtils.loadAnimation ( getActivity(), R.anim.anim_shake_view );
        dbOpen = new DBOpen ( getActivity() );
        dbManager = new DBManager ( getActivity() );
        // Created before InitView and GetQuoteData because GetQuoteData appends loaded charges
        // here and SetAdapter iterates it. Both of those would throw on a null list.
        ary_other_expense_select = new ArrayList<HashMap<String, String>>();
        tm = new ToastManagement ( getActivity() );
        ary_currency = PublicTools.SetCurrency ( getActivity() );
        // InitView must run first because EventHandler attaches listeners to the bound views. Any
        // prefill below also relies on those views.
        InitView ( v );
        EventHandler();
        // uploadType 2 means the form starts with data. Any other value, or no extras at all,
        // falls to the blank-form branch at the bottom.
        if ( getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getInt ( "uploadType" ) == 2 )
        {
            // With no jsonResult extra the data comes from the serialized mapQuoteData. With a
            // jsonResult the form edits an existing quote loaded from JSON.
            if ( getActivity().getIntent().getExtras().getString ( "jsonResult" ) == null )
            {
                success_message = getString ( R.string.quote_upload_success_send_to_buyer );
                // An unchecked cast of the serializable extra. A missing extra yields null, which
                // the next check sends to the blank closing-day path.
                mapQuoteData = ( HashMap<String, String> ) getActivity().getIntent().getExtras().getSerializable ( "mapQuoteData" );
                if ( mapQuoteData != null )
                {
                    txt_from_loc.setText ( mapQuoteData.get ( "locFrom" ) );
                    txt_to_loc.setText ( mapQuoteData.get ( "locTo" ) );
                    String strConsignType = mapQuoteData.get ( "ConsignType" );
                    // ConsignType must be present, or equals throws on null. A value that is
                    // neither CY nor CFS leaves the consign button, the panels and the
                    // expense-name list untouched, so that list stays null.
                    if ( strConsignType.equals ( "CY" ) )
                    {
                        btn_consign_type.setText ( getString ( R.string.consign_type_cy ) );
                        lly_cfs.setVisibility ( View.GONE );
                        lly_cy.setVisibility ( View.VISIBLE );
                        ary_other_expense_name = SearchOtherExpense ( "CY" );
                    }
                    else if ( strConsignType.equals ( "CFS" ) )
                    {
                        btn_consign_type.setText ( getString ( R.string.consign_type_cfs ) );
                        lly_cfs.setVisibility ( View.VISIBLE );
                        lly_cy.setVisibility ( View.GONE );
                        ary_other_expense_name = SearchOtherExpense ( "CFS" );
                    }
                    //set closing day
                    ary_closing_day = new ArrayList<HashMap<String, String>>();
                    // An empty ClosingDay becomes seven zeros so the fixed-offset parsing below
                    // has a full string. Any non-empty value must be at least 13 characters long,
                    // or substring throws.
                    String strClosingDay = mapQuoteData.get ( "ClosingDay" );
                    if ( strClosingDay.equals ( "" ) )
                    {
                        strClosingDay = "0,0,0,0,0,0,0";
                    }
                    // The string is read as seven comma-separated codes at even offsets 0 to 12,
                    // Sunday first. A character other than "0" or "1" leaves closing_day_code
                    // unset, and the join loop below then throws on null.
                    HashMap<String, String> mapClosingDay = new HashMap<String, String>();
                    mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_sunday ) );
                    if ( strClosingDay.substring ( 0, 1 ).equals ( "0" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "0" );
                    }
                    else if ( strClosingDay.substring ( 0, 1 ).equals ( "1" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "1" );
                    }
                    ary_closing_day.add ( mapClosingDay );
                    mapClosingDay = new HashMap<String, String>();
                    mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_monday ) );
                    if ( strClosingDay.substring ( 2, 3 ).equals ( "0" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "0" );
                    }
                    else if ( strClosingDay.substring ( 2, 3 ).equals ( "1" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "1" );
                    }
                    ary_closing_day.add ( mapClosingDay );
                    mapClosingDay = new HashMap<String, String>();
                    mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_tuesday ) );
                    if ( strClosingDay.substring ( 4, 5 ).equals ( "0" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "0" );
                    }
                    else if ( strClosingDay.substring ( 4, 5 ).equals ( "1" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "1" );
                    }
                    ary_closing_day.add ( mapClosingDay );
                    mapClosingDay = new HashMap<String, String>();
                    mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_wednesday ) );
                    if ( strClosingDay.substring ( 6, 7 ).equals ( "0" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "0" );
                    }
                    else if ( strClosingDay.substring ( 6, 7 ).equals ( "1" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "1" );
                    }
                    ary_closing_day.add ( mapClosingDay );
                    mapClosingDay = new HashMap<String, String>();
                    mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_thursday ) );
                    if ( strClosingDay.substring ( 8, 9 ).equals ( "0" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "0" );
                    }
                    else if ( strClosingDay.substring ( 8, 9 ).equals ( "1" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "1" );
                    }
                    ary_closing_day.add ( mapClosingDay );
                    mapClosingDay = new HashMap<String, String>();
                    mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_friday ) );
                    if ( strClosingDay.substring ( 10, 11 ).equals ( "0" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "0" );
                    }
                    else if ( strClosingDay.substring ( 10, 11 ).equals ( "1" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "1" );
                    }
                    ary_closing_day.add ( mapClosingDay );
                    mapClosingDay = new HashMap<String, String>();
                    mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_saturday ) );
                    if ( strClosingDay.substring ( 12, 13 ).equals ( "0" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "0" );
                    }
                    else if ( strClosingDay.substring ( 12, 13 ).equals ( "1" ) )
                    {
                        mapClosingDay.put ( "closing_day_code", "1" );
                    }
                    ary_closing_day.add ( mapClosingDay );
                    String closing_day = "";
                    // Joins the names of the days coded "1", each followed by a space. Example:
                    // "1,0,0,0,0,1,0" gives the Sunday and Friday strings, as in "Sun Fri ".
                    for ( int i = 0; i < ary_closing_day.size(); i++ )
                    {
                        if ( ary_closing_day.get ( i ).get ( "closing_day_code" ).equals ( "1" ) )
                        {
                            closing_day += ary_closing_day.get ( i ).get ( "closing_day" ) + " ";
                        }
                    }
                    btn_closing_day.setText ( closing_day );
                    // The closing-day flag is set only when at least one day is selected. In this
                    // branch the carrier, public and price flags stay false, so the auto-check
                    // waits for the user to fill those.
                    if ( !btn_closing_day.getText().toString().trim().equals ( "" ) )
                    {
                        isClosingDayComplete = true;
                    }
                    //标记页面数据为完成
                    isFromComplete = true;
                    isToComplete = true;
                    isConsignTypeComplete = true;
                }
                else
                {
                    // mapQuoteData was absent, so the form starts blank with the all-zero
                    // closing-day list, just like the non-prefill branch.
                    success_message = getString ( R.string.quote_upload_success );
                    //set closing day
                    SetClosingDay();
                }
            }
            else
            {
                // Editing an existing quote: the favorite and match counters become visible and
                // the success toast uses the generic text.
                isComefromManagement = true;
                success_message = getString ( R.string.quote_upload_success );
                v.findViewById ( R.id.lly_favorite_num ).setVisibility ( View.VISIBLE );
                v.findViewById ( R.id.lly_match_num ).setVisibility ( View.VISIBLE );
                // Must come before the price checks below, which read the edit fields that
                // GetQuoteData fills.
                GetQuoteData();
                //标记页面数据为完成
                isFromComplete = true;
                isToComplete = true;
                isCarrierComplete = true;
                isConsignTypeComplete = true;
                isPublicComplete = true;
                isClosingDayComplete = true;
                // An else-if chain, so at most one price flag is set here. That is enough for
                // CheckQuoteStatus, which needs any one of them. The others are set later by focus
                // changes.
                if ( !edit_cy20_price.getText().toString().trim().equals ( "" ) )
                {
                    isCY20Complete = true;
                }
                else if ( !edit_cy40_price.getText().toString().trim().equals ( "" ) )
                {
                    isCY40Complete = true;
                }
                else if ( !edit_cy40hq_price.getText().toString().trim().equals ( "" ) )
                {
                    isCY40HQComplete = true;
                }
                else if ( !edit_cy45_price.getText().toString().trim().equals ( "" ) )
                {
                    isCY45Complete = true;
                }
                else if ( !edit_cbm.getText().toString().trim().equals ( "" ) )
                {
                    isCBMComplete = true;
                }
            }
        }
        else
        {
            // Blank form: only the closing-day list is created, all codes "0". No flags are set,
            // so nothing is auto-verified until the user fills every part.
            success_message = getString ( R.string.quote_upload_success );
            //set closing day
            SetClosingDay();
        }
        // Draws one row per entry already in ary_other_expense_select. The list is non-empty only
        // after GetQuoteData has loaded expenses.
        SetAdapter();
    }

    /**
     * Request codes match the pickers started in EventHandler: 100 is departure, 101 is arrival,
     * 102 is carrier. Cancelled pickers change nothing, so the flags stay as they were.
     */
    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult ( requestCode, resultCode, data );
        if ( resultCode == Activity.RESULT_OK && requestCode == 100 )
        {
            // The picker must return a locName extra; toString on a missing value throws. The
            // shown text is later cut at its first newline before it is sent.
            Bundle bundleResult = data.getExtras();
            txt_from_loc.setText ( bundleResult.get ( "locName" ).toString() );
            isFromComplete = true;
            //进入判断报价数据是否完整状态
            CheckQuoteStatus();
        }
        else if ( resultCode == Activity.RESULT_OK && requestCode == 101 )
        {
            Bundle bundleResult = data.getExtras();
            txt_to_loc.setText ( bundleResult.get ( "locName" ).toString() );
            isToComplete = true;
            //进入判断报价数据是否完整状态
            CheckQuoteStatus();
        }
        else if ( resultCode == Activity.RESULT_OK && requestCode == 102 )
        {
            Bundle bundleResult = data.getExtras();
            // The carrier text is expected to contain a newline. CheckQuoteStatus and the
            // upload-success handler both split it at the first "\n".
            txt_carrier.setText ( bundleResult.get ( "carrierName" ).toString() );
            isCarrierComplete = true;
            //进入判断报价数据是否完整状态
            CheckQuoteStatus();
        }
    }

    /**
     * Parses the jsonResult extra, a JSON array whose first object is the quote. It writes each
     * field into the form, fills ary_other_expense_select with the stored charges, and rebuilds
     * ary_closing_day from the server string. Every key read here must exist, or Gson throws.
     */
    private void GetQuoteData()
    {
        Bundle bundle = getActivity().getIntent().getExtras();
        JsonParser jsonParser = new JsonParser();
        JsonArray jsonResult = ( JsonArray ) jsonParser.parse ( bundle.getString ( "jsonResult" ) );
        // Only element 0 is used. Storing its Serial makes later verify and upload requests target
        // this quote rather than create a new one.
        JsonObject jsonObjectResult = jsonResult.get ( 0 ).getAsJsonObject();
        // get Serial
        Serial = jsonObjectResult.get ( "Serial" ).getAsInt();
        // set total number of match and favorite
        txt_match_num.setText ( String.valueOf ( jsonObjectResult.get ( "TotalMatched" ).getAsInt() ) );
        txt_favorite_num.setText ( String.valueOf ( jsonObjectResult.get ( "TotalFavored" ).getAsInt() ) );
        //get LocFrom
        String LocFrom = jsonObjectResult.get ( "LocationDeparture" ).getAsString();
        // The stored location is cut before its last ";" and then looked up locally. Example:
        // "Shanghai;China;X" searches for "Shanghai;China". The first local match is used. In the
        // zh_CN locale that match has the form "cityCN;countryCN\ncityEN;countryEN-code".
        LocFrom = SearchKeyword ( LocFrom.substring ( 0, LocFrom.lastIndexOf ( ";" ) ) );
        // Drops the trailing "-code" so only the names remain. A lookup result without "-",
        // including the empty string for no match, makes substring(0, -1) throw.
        LocFrom = LocFrom.substring ( 0, LocFrom.lastIndexOf ( "-" ) ).trim();
        txt_from_loc.setText ( LocFrom );
        //get LocTo
        String LocTo = jsonObjectResult.get ( "LocationArrival" ).getAsString();
        LocTo = SearchKeyword ( LocTo.substring ( 0, LocTo.lastIndexOf ( ";" ) ) );
        LocTo = LocTo.substring ( 0, LocTo.lastIndexOf ( "-" ) ).trim();
        txt_to_loc.setText ( LocTo );
        //get Carrier
        String Carrier = jsonObjectResult.get ( "Carrier" ).getAsString();
        // Swaps "Name - CODE" into "CODE\nName". Example: "Alpha Line - ALP" becomes "ALP\nAlpha
        // Line". This relies on exactly one space on each side of the last dash. CheckQuoteStatus
        // reverses the swap.
        Carrier = Carrier.substring ( Carrier.lastIndexOf ( "-" ) + 2, Carrier.length() ) + "\n" + Carrier.substring ( 0, Carrier.lastIndexOf ( "-" ) - 1 );
        txt_carrier.setText ( Carrier );
        //get valid date
        btn_deadline.setText ( jsonObjectResult.get ( "ValidDate" ).getAsString() );
        //voyage
        edit_voyage.setText ( String.valueOf ( jsonObjectResult.get ( "Voyage" ).getAsInt() ) );
        //CBM min
        Double MinCBM = jsonObjectResult.get ( "MinCBM" ).getAsDouble();
        // A MinCBM of 0 means unset, so the field stays empty instead of showing "0.0".
        if ( MinCBM != 0 )
        {
            edit_cbm_min.setText ( String.valueOf ( MinCBM ) );
        }
        //ConsignType 与 Freight 
        String ConsignType = jsonObjectResult.get ( "ConsignType" ).getAsString();
        // Same handling as the prefill branch. The consign type also picks which local expense
        // names can be matched to the loaded charges below, so it must run before that loop.
        if ( ConsignType.equals ( "CY" ) )
        {
            btn_consign_type.setText ( getString ( R.string.consign_type_cy ) );
            lly_cfs.setVisibility ( View.GONE );
            lly_cy.setVisibility ( View.VISIBLE );
            ary_other_expense_name = SearchOtherExpense ( "CY" );
        }
        else if ( ConsignType.equals ( "CFS" ) )
        {
            btn_consign_type.setText ( getString ( R.string.consign_type_cfs ) );
            lly_cfs.setVisibility ( View.VISIBLE );
            lly_cy.setVisibility ( View.GONE );
            ary_other_expense_name = SearchOtherExpense ( "CFS" );
        }
        // A hidden quote shows the no-public text. A shown quote with an empty ACL is public to
        // everyone, and any other ACL is shown as the designated account.
        if ( jsonObjectResult.get ( "IsShow" ).getAsBoolean() )
        {
            String ACL = jsonObjectResult.get ( "ACL" ).getAsString();
            if ( ACL.equals ( "" ) )
            {
                btn_public.setText ( getString ( R.string.quote_upload_all_public ) );
            }
            else
            {
                btn_public.setText ( ACL );
            }
        }
        else
        {
            btn_public.setText ( getString ( R.string.quote_upload_no_public ) );
        }
        // Restriction may be JSON null. Calling getAsString on a JsonNull would throw, so a null
        // leaves the field empty.
        if ( !jsonObjectResult.get ( "Restriction" ).isJsonNull() )
        {
            edit_restriction.setText ( jsonObjectResult.get ( "Restriction" ).getAsString() );
        }
        //Freight - 20GP | 40GP | 40HQ | 45HQ | CBM
        JsonObject jsonObjectFreight = jsonObjectResult.get ( "Freight" ).getAsJsonObject();
        // The Freight object must carry all five prices. Zero marks a size with no price; only
        // non-zero values reach the fields, so the form shows blanks for them.
        Double Price_20 = jsonObjectFreight.get ( "Price_20" ).getAsDouble();
        Double Price_40 = jsonObjectFreight.get ( "Price_40" ).getAsDouble();
        Double Price_40HQ = jsonObjectFreight.get ( "Price_40HQ" ).getAsDouble();
        Double Price_45 = jsonObjectFreight.get ( "Price_45" ).getAsDouble();
        Double Price_CBM = jsonObjectFreight.get ( "Price_CBM" ).getAsDouble();
        if ( Price_20 != 0 )
        {
            edit_cy20_price.setText ( String.valueOf ( Price_20 ) );
        }
        if ( Price_40 != 0 )
        {
            edit_cy40_price.setText ( String.valueOf ( Price_40 ) );
        }
        if ( Price_40HQ != 0 )
        {
            edit_cy40hq_price.setText ( String.valueOf ( Price_40HQ ) );
        }
        if ( Price_45 != 0 )
        {
            edit_cy45_price.setText ( String.valueOf ( Price_45 ) );
        }
        if ( Price_CBM != 0 )
        {
            edit_cbm.setText ( String.valueOf ( Price_CBM ) );
        }
        //Other Expense
        JsonArray jsonArrayOtherExpenses = jsonObjectResult.get ( "OtherExpenses" ).getAsJsonArray();
        // Each stored charge becomes a map with expenseId, price and currency_english, matching
        // the shape the add-cost button builds. That lets PostQuoteData serialise both kinds of
        // entry the same way.
        for ( int i = 0; i < jsonArrayOtherExpenses.size(); i++ )
        {
            HashMap<String, String> mapOtherExpenses = new HashMap<String, String>();
            String ExpenseId = String.valueOf ( jsonArrayOtherExpenses.get ( i ).getAsJsonObject().get ( "ExpenseId" ).getAsInt() );
            String Amount = String.valueOf ( jsonArrayOtherExpenses.get ( i ).getAsJsonObject().get ( "Amount" ).getAsDouble() );
            String Currency = jsonArrayOtherExpenses.get ( i ).getAsJsonObject().get ( "Currency" ).getAsString();
            mapOtherExpenses.put ( "expenseId", ExpenseId );
            mapOtherExpenses.put ( "price", Amount );
            mapOtherExpenses.put ( "currency_english", Currency );
            // An id the local expense list lacks keeps an empty name.
            mapOtherExpenses.put ( "name", "" );
            // Matches by id against the names loaded for the current consign type. This is why the
            // consign type must be resolved first; a null name list would throw here.
            for ( int j = 0; j < ary_other_expense_name.size(); j++ )
            {
                if ( ary_other_expense_name.get ( j ).get ( "expenseId" ).equals ( ExpenseId ) )
                {
                    mapOtherExpenses.put ( "name", ary_other_expense_name.get ( j ).get ( "name" ) );
                    break;
                }
            }
            ary_other_expense_select.add ( mapOtherExpenses );
        }
        //ClosingDay
        ary_closing_day = new ArrayList<HashMap<String, String>>();
        // Unlike the prefill branch, an empty string gets no default here. The server value must
        // have the full 13-character form, or substring throws.
        String strClosingDay = jsonObjectResult.get ( "ClosingDay" ).getAsString();
        HashMap<String, String> mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_sunday ) );
        if ( strClosingDay.substring ( 0, 1 ).equals ( "0" ) )
        {
            mapClosingDay.put ( "closing_day_code", "0" );
        }
        else if ( strClosingDay.substring ( 0, 1 ).equals ( "1" ) )
        {
            mapClosingDay.put ( "closing_day_code", "1" );
        }
        ary_closing_day.add ( mapClosingDay );
        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_monday ) );
        if ( strClosingDay.substring ( 2, 3 ).equals ( "0" ) )
        {
            mapClosingDay.put ( "closing_day_code", "0" );
        }
        else if ( strClosingDay.substring ( 2, 3 ).equals ( "1" ) )
        {
            mapClosingDay.put ( "closing_day_code", "1" );
        }
        ary_closing_day.add ( mapClosingDay );
        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_tuesday ) );
        if ( strClosingDay.substring ( 4, 5 ).equals ( "0" ) )
        {
            mapClosingDay.put ( "closing_day_code", "0" );
        }
        else if ( strClosingDay.substring ( 4, 5 ).equals ( "1" ) )
        {
            mapClosingDay.put ( "closing_day_code", "1" );
        }
        ary_closing_day.add ( mapClosingDay );
        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_wednesday ) );
        if ( strClosingDay.substring ( 6, 7 ).equals ( "0" ) )
        {
            mapClosingDay.put ( "closing_day_code", "0" );
        }
        else if ( strClosingDay.substring ( 6, 7 ).equals ( "1" ) )
        {
            mapClosingDay.put ( "closing_day_code", "1" );
        }
        ary_closing_day.add ( mapClosingDay );
        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_thursday ) );
        if ( strClosingDay.substring ( 8, 9 ).equals ( "0" ) )
        {
            mapClosingDay.put ( "closing_day_code", "0" );
        }
        else if ( strClosingDay.substring ( 8, 9 ).equals ( "1" ) )
        {
            mapClosingDay.put ( "closing_day_code", "1" );
        }
        ary_closing_day.add ( mapClosingDay );
        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_friday ) );
        if ( strClosingDay.substring ( 10, 11 ).equals ( "0" ) )
        {
            mapClosingDay.put ( "closing_day_code", "0" );
        }
        else if ( strClosingDay.substring ( 10, 11 ).equals ( "1" ) )
        {
            mapClosingDay.put ( "closing_day_code", "1" );
        }
        ary_closing_day.add ( mapClosingDay );
        mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_saturday ) );
        if ( strClosingDay.substring ( 12, 13 ).equals ( "0" ) )
        {
            mapClosingDay.put ( "closing_day_code", "0" );
        }
        else if ( strClosingDay.substring ( 12, 13 ).equals ( "1" ) )
        {
            mapClosingDay.put ( "closing_day_code", "1" );
        }
        ary_closing_day.add ( mapClosingDay );
        String closing_day = "";
        // Same join as in onActivityCreated. This branch does not check for an empty result; the
        // caller sets isClosingDayComplete regardless.
        for ( int i = 0; i < ary_closing_day.size(); i++ )
        {
            if ( ary_closing_day.get ( i ).get ( "closing_day_code" ).equals ( "1" ) )
            {
                closing_day += ary_closing_day.get ( i ).get ( "closing_day" ) + " ";
            }
        }
        btn_closing_day.setText ( closing_day );
    }

    /**
     * Finds location rows whose full name contains the keyword and returns the first one formatted
     * for display, or "" when none match. The zh_CN locale builds a two-line Chinese/English label
     * ending in "-code". Other locales return fLocName as stored.
     */
    private String SearchKeyword ( String keyword )
    {
        ArrayList<String> recordsList = new ArrayList<String>();
        // Single quotes are doubled so the keyword stays inside the SQL literal. Example: "Xi'an"
        // becomes "Xi''an". The % wildcards make this a substring match.
        String sql = "SELECT * FROM tOceanShippingLoc WHERE fLocNameFull LIKE '%" + keyword.replaceAll ( "'", "''" ) + "%';";
        Cursor cursor = new DBManager ( getActivity() ).QueryBySQL ( sql );
        cursor.moveToFirst();
        // The cursor is walked by count after moveToFirst. With zero rows the loop body never
        // runs, so no column is read from an empty cursor.
        if ( Locale.getDefault().toString().equals ( "zh_CN" ) )
        {
            for ( int i = 0; i < cursor.getCount(); i++ )
            {
                // 匹配语言为中文的情形
                String locName = cursor.getString ( cursor.getColumnIndex ( "fChineseCityCN" ) ) + ";" +
                                 cursor.getString ( cursor.getColumnIndex ( "fChineseCountryCN" ) ) + "\n" +
                                 cursor.getString ( cursor.getColumnIndex ( "fEnglishCity" ) ) + ";" +
                                 cursor.getString ( cursor.getColumnIndex ( "fEnglishCountry" ) ) + "-" +
                                 cursor.getString ( cursor.getColumnIndex ( "fCode" ) );
                recordsList.add ( locName );
                cursor.moveToNext();
            }
        }
        else
        {
            // 匹配除中文其他语言的情形
            for ( int i = 0; i < cursor.getCount(); i++ )
            {
                String locName = cursor.getString ( cursor.getColumnIndex ( "fLocName" ) );
                recordsList.add ( locName );
                cursor.moveToNext();
            }
        }
        cursor.close();
        // Only the first match matters. Callers that cut at "-" need a non-empty result.
        return recordsList.size() == 0 ? "" : recordsList.get ( 0 );
    }

    /**
     * Appends one row view per selected charge to lly_other_costs. It does not clear the container
     * first, so callers that redraw must call removeAllViews before it, as the delete handler
     * does.
     */
    private void SetAdapter()
    {
        for ( int i = 0; i < ary_other_expense_select.size(); i++ )
        {
            // Inflated with a null parent, so layout params from the row XML's root are not
            // applied until addView.
            View view = getActivity().getLayoutInflater().inflate ( R.layout.item_quote_update_price, null );
            TextView txt_weight_range = ( TextView ) view.findViewById ( R.id.txt_weight_range );
            TextView txt_price = ( TextView ) view.findViewById ( R.id.txt_price );
            TextView txt_currency = ( TextView ) view.findViewById ( R.id.txt_currency );
            ImageView img_delete_row = ( ImageView ) view.findViewById ( R.id.img_delete_row );
            //设置内容
            txt_weight_range.setText ( ary_other_expense_select.get ( i ).get ( "name" ).toString() );
            txt_price.setText ( ary_other_expense_select.get ( i ).get ( "price" ).toString() );
            txt_currency.setText ( ary_other_expense_select.get ( i ).get ( "currency_english" ).toString() );
            // The row index is captured for the delete dialog. Indices shift after a removal,
            // which is why deleting rebuilds every row rather than removing just one view.
            final int fI = i;
            img_delete_row.setOnClickListener ( new View.OnClickListener()
            {
                public void onClick ( View v )
                {
                    String message = getString ( R.string.quote_upload_delete_price_msg04 ) + " " +
                                     ary_other_expense_select.get ( fI ).get ( "name" ) + "，" + getString ( R.string.quote_update_price ) + " " +
                                     ary_other_expense_select.get ( fI ).get ( "price" ) + ary_other_expense_select.get ( fI ).get ( "currency_english" ) + " " +
                                     getString ( R.string.quote_upload_delete_price_msg03 );
                    final Dialog dialog = new Dialog ( getActivity() );
                    dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
                    dialog.setCancelable ( true );
                    dialog.setContentView ( R.layout.dialog_go_myorder );
                    dialog.getWindow().setBackgroundDrawableResource ( android.R.color.transparent );
                    ( ( TextView ) dialog.findViewById ( R.id.txt_title ) ).setText ( getString ( R.string.delete_data_row ) );
                    ( ( TextView ) dialog.findViewById ( R.id.txt_subtitle ) ).setText ( message );
                    dialog.findViewById ( R.id.btn_ok ).setOnClickListener ( new View.OnClickListener()
                    {
                        @Override
                        public void onClick ( View v )
                        {
                            dialog.dismiss();
                            //remove elements
                            ary_other_expense_select.remove ( fI );
                            // Clearing and redrawing all rows re-captures each row's index against
                            // the shortened list. Without this, stale indices would delete or show
                            // the wrong charge.
                            lly_other_costs.removeAllViews();
                            SetAdapter();
                        }
                    } );
                    dialog.findViewById ( R.id.btn_cancel ).setOnClickListener ( new View.OnClickListener()
                    {
                        @Override
                        public void onClick ( View v )
                        {
                            dialog.dismiss();
                        }
                    } );
                    dialog.show();
                }
            } );
            //添加View
            lly_other_costs.addView ( view );
        }
    }

    /**
     * Loads the charge names that apply to one consign type from the local table. The query keeps
     * rows with delivery method 1 whose cargo type equals the type or is empty, so rows that name
     * no cargo type appear for both CY and CFS.
     */
    private ArrayList<HashMap<String, String>> SearchOtherExpense ( String type )
    {
        ArrayList<HashMap<String, String>> aryOtherExpense = new ArrayList<HashMap<String, String>>();
        String sql = "SELECT * FROM tOtherExpense WHERE fDeliveryMethod=1 AND ( fCargoType='" + type + "' OR fCargoType='' ) ;";
        Cursor cursor = dbManager.QueryBySQL ( sql );
        // A null cursor yields an empty list rather than null, so the add-cost dialog still opens
        // but shows nothing.
        if ( cursor != null )
        {
            cursor.moveToFirst();
            for ( int i = 0; i < cursor.getCount(); i++ )
            {
                HashMap<String, String> mapOtherExpense = new HashMap<String, String>();
                mapOtherExpense.put ( "expenseId", cursor.getString ( cursor.getColumnIndex ( "fExpenseId" ) ) );
                // The zh_CN locale shows fNameCN. Other locales show fName. The chosen name is
                // what duplicate checks and id lookups compare against later.
                if ( Locale.getDefault().toString().equals ( "zh_CN" ) )
                {
                    mapOtherExpense.put ( "name", cursor.getString ( cursor.getColumnIndex ( "fNameCN" ) ) );
                }
                else
                {
                    mapOtherExpense.put ( "name", cursor.getString ( cursor.getColumnIndex ( "fName" ) ) );
                }
                aryOtherExpense.add ( mapOtherExpense );
                cursor.moveToNext();
            }
            cursor.close();
        }
        return aryOtherExpense;
    }

    /**
     * 判断海运报价数据是否完整
     */
    private void CheckQuoteStatus()
    {
        // Runs after each completing edit. The verification request is built only when every
        // selector flag holds and at least one price flag holds, so partial forms never reach the
        // server.
        if ( isFromComplete && isToComplete && isCarrierComplete && isConsignTypeComplete && isPublicComplete && isClosingDayComplete &&
                ( isCBMComplete || isCY20Complete || isCY40Complete || isCY40HQComplete || isCY45Complete ) )
        {
            HashMap<String, Object> mapCheckData = new HashMap<String, Object>();
            // From
            String strFromLoc = txt_from_loc.getText().toString().trim();
            // To
            String strToLoc = txt_to_loc.getText().toString().trim();
            // Carrier
            String strCarrier = txt_carrier.getText().toString().trim();
            // Keeps the part after the first newline, the English line of a two-line label.
            // Example: "上海;中国\nShanghai;China" becomes "Shanghai;China". A label without a newline
            // is kept whole, since indexOf returns -1 and +1 gives 0.
            strFromLoc = strFromLoc.substring ( strFromLoc.indexOf ( "\n" ) + 1, strFromLoc.length() );
            strToLoc = strToLoc.substring ( strToLoc.indexOf ( "\n" ) + 1, strToLoc.length() );
            // Reverses the display swap: "ALP\nAlpha Line" becomes "Alpha Line - ALP". A carrier
            // text without a newline makes substring(0, -1) throw.
            strCarrier = strCarrier.substring ( strCarrier.indexOf ( "\n" ) + 1, strCarrier.length() ) + " - " +
                         strCarrier.substring ( 0, strCarrier.indexOf ( "\n" ) );
            //put
            mapCheckData.put ( "LocationDeparture", strFromLoc );
            mapCheckData.put ( "LocationArrival", strToLoc );
            mapCheckData.put ( "Carrier", strCarrier );
            // Consign Type
            String strConsignType = "";
            // The wire value is derived from the localized button text. If the text matches
            // neither string, an empty ConsignType is sent.
            if ( btn_consign_type.getText().toString().equals ( getString ( R.string.consign_type_cy ) ) )
            {
                strConsignType = "CY";
            }
            else if ( btn_consign_type.getText().toString().equals ( getString ( R.string.consign_type_cfs ) ) )
            {
                strConsignType = "CFS";
            }
            //put
            mapCheckData.put ( "ConsignType", strConsignType );
            // Closing Day
            String strClosingDay = "";
            // Serialises the seven codes with commas between them and none after the last.
            // Example: Monday only gives "0,1,0,0,0,0,0", the same layout the parsers read.
            for ( int i = 0; i < ary_closing_day.size(); i++ )
            {
                strClosingDay += ary_closing_day.get ( i ).get ( "closing_day_code" );
                if ( i != ary_closing_day.size() - 1 )
                {
                    strClosingDay += ",";
                }
            }
            //put
            mapCheckData.put ( "ClosingDay", strClosingDay );
            // Prices
            String Price_20 = edit_cy20_price.getText().toString().trim();
            String Price_40 = edit_cy40_price.getText().toString().trim();
            String Price_40HQ = edit_cy40hq_price.getText().toString().trim();
            String Price_45 = edit_cy45_price.getText().toString().trim();
            String Price_CBM = edit_cbm.getText().toString().trim();
            // put
            try
            {
                // An empty field becomes the Integer 0 and anything else a parsed Double.
                // JSONObject accepts both. A non-numeric entry jumps to the catch and no request
                // is sent.
                if ( Price_20.equals ( "" ) )
                {
                    mapCheckData.put ( "Price_20", 0 );
                }
                else
                {
                    mapCheckData.put ( "Price_20", Double.parseDouble ( Price_20 ) );
                }
                if ( Price_40.equals ( "" ) )
                {
                    mapCheckData.put ( "Price_40", 0 );
                }
                else
                {
                    mapCheckData.put ( "Price_40", Double.parseDouble ( Price_40 ) );
                }
                if ( Price_40HQ.equals ( "" ) )
                {
                    mapCheckData.put ( "Price_40HQ", 0 );
                }
                else
                {
                    mapCheckData.put ( "Price_40HQ", Double.parseDouble ( Price_40HQ ) );
                }
                if ( Price_45.equals ( "" ) )
                {
                    mapCheckData.put ( "Price_45", 0 );
                }
                else
                {
                    mapCheckData.put ( "Price_45", Double.parseDouble ( Price_45 ) );
                }
                if ( Price_CBM.equals ( "" ) )
                {
                    mapCheckData.put ( "Price_CBM", 0 );
                }
                else
                {
                    mapCheckData.put ( "Price_CBM", Double.parseDouble ( Price_CBM ) );
                }
                //IsShow | ACL
                if ( btn_public.getText().toString().trim().equals ( getString ( R.string.quote_update_public_to_all ) ) ||
                        btn_public.getText().toString().trim().equals ( getString ( R.string.quote_update_not_public ) ) )
                {
                    //put
                    mapCheckData.put ( "ACL", "" );
                }
                else
                {
                    //put
                    mapCheckData.put ( "ACL", btn_public.getText().toString().trim().toLowerCase() );
                }
                // A new quote verifies with Serial -1. An edited quote sends its own serial so the
                // server can tell it apart from its current state.
                if ( Serial == 0 )
                {
                    //put
                    mapCheckData.put ( "Serial", -1 );
                }
                else
                {
                    //put
                    mapCheckData.put ( "Serial", Serial );
                }
                //进入检查报价状态状态
                PostCheckQuoteData ( mapCheckData );
            }
            catch ( NumberFormatException nfe )
            {
                // Reached only when a price field holds text that Double cannot parse. The request
                // is skipped and the flags keep their values.
                tm.ShowToast ( "Number format error" );
            }
        }
    }

    /**
     * 设置Closing Day
     */
    private void SetClosingDay()
    {
        //set closing day
        ary_closing_day = new ArrayList<HashMap<String, String>>();
        // Builds the seven-day list Sunday first with every code "0". It does not set
        // isClosingDayComplete; that flag waits for the closing-day dialog's OK.
        HashMap<String, String> mapClosingDay = new HashMap<String, String>();
        mapClosingDay.put ( "closing_day", getString ( R.string.quote_upload_sunday ) );
        mapClosingDay.put ( "closing_day_code", "0" );
        ary_closing_day.add ( mapClosingDay );
        HashMap<String, String> mapClosingDay1 = new HashMap<String, String>();
        mapClosingDay1.put ( "closing_day", getString ( R.string.quote_upload_monday ) );
        mapClosingDay1.put ( "closing_day_code", "0" );
        ary_closing_day.add ( mapClosingDay1 );
        HashMap<String, String> mapClosingDay2 = new HashMap<String, String>();
        mapClosingDay2.put ( "closing_day", getString ( R.string.quote_upload_tuesday ) );
        mapClosingDay2.put ( "closing_day_code", "0" );
        ary_closing_day.add ( mapClosingDay2 );
        HashMap<String, String> mapClosingDay3 = new HashMap<String, String>();
        mapClosingDay3.put ( "closing_day", getString ( R.string.quote_upload_wednesday ) );
        mapClosingDay3.put ( "closing_day_code", "0" );
        ary_closing_day.add ( mapClosingDay3 );
        HashMap<String, String> mapClosingDay4 = new HashMap<String, String>();
        mapClosingDay4.put ( "closing_day", getString ( R.string.quote_upload_thursday ) );
        mapClosingDay4.put ( "closing_day_code", "0" );
        ary_closing_day.add ( mapClosingDay4 );
        HashMap<String, String> mapClosingDay5 = new HashMap<String, String>();
        mapClosingDay5.put ( "closing_day", getString ( R.string.quote_upload_friday ) );
        mapClosingDay5.put ( "closing_day_code", "0" );
        ary_closing_day.add ( mapClosingDay5 );
        HashMap<String, String> mapClosingDay6 = new HashMap<String, String>();
        mapClosingDay6.put ( "closing_day", getString ( R.string.quote_upload_saturday ) );
        mapClosingDay6.put ( "closing_day_code", "0" );
        ary_closing_day.add ( mapClosingDay6 );
    }

    /**
     * 发送状态信息背景色以及文字
     */
    private void ChangePercentage ( int loadingColor )
    {
        // Colours the status bar with the result colour, then slides the mask view right to reveal
        // it.
        view_status.setBackgroundColor ( loadingColor );
        view_status_mask.startAnimation ( anim_shift_right );
    }

    /**
     * Posts the runnable to the UI thread while the fragment still has its activity.
     */
    private void runOnUi ( final Runnable runnable )
    {
        // Background threads call this to touch views. The first check avoids posting once the
        // fragment is detached. The second check, inside the posted task, covers detachment while
        // the task waited in the queue.
        Activity activity = getActivity();
        if ( activity == null ) return;
        activity.runOnUiThread ( new Runnable()
        {
            @Override
            public void run()
            {
                if ( getActivity() != null ) runnable.run();
            }
        } );
    }

    /**
     * Sends the completed form to the verification endpoint on a new thread and shows the server's
     * verdict as a coloured status message. The send button stays disabled and the progress views
     * visible until the finally block restores them, whatever the outcome.
     */
    private void PostCheckQuoteData ( final HashMap<String, Object> mapCheckData )
    {
        // The busy state is set on the UI thread before the worker starts. The worker's finally
        // block is the only place that clears it.
        progress_wheel.setVisibility ( View.VISIBLE );
        img_circle_bg.setVisibility ( View.VISIBLE );
        btn_send.setEnabled ( false );
        //组合Json字符串
        JSONObject jsonObject = new JSONObject();
        try
        {
            // LocationDeparture
            jsonObject.put ( "LocationDeparture", mapCheckData.get ( "LocationDeparture" ) );
            // LocationArrival
            jsonObject.put ( "LocationArrival", mapCheckData.get ( "LocationArrival" ) );
            // Carrier
            jsonObject.put ( "Carrier", mapCheckData.get ( "Carrier" ) );
            // Serial
            jsonObject.put ( "Serial", mapCheckData.get ( "Serial" ) );
            // ACL
            jsonObject.put ( "ACL", mapCheckData.get ( "ACL" ) );
            // ClosingDay
            jsonObject.put ( "ClosingDay", mapCheckData.get ( "ClosingDay" ) );
            // ConsignType
            jsonObject.put ( "ConsignType", mapCheckData.get ( "ConsignType" ) );
            //Freight
            JSONObject jsonObjectFreight = new JSONObject();
            // Price_20
            jsonObjectFreight.put ( "Price_20", mapCheckData.get ( "Price_20" ) );
            // Price_40
            jsonObjectFreight.put ( "Price_40", mapCheckData.get ( "Price_40" ) );
            // Price_40HQ
            jsonObjectFreight.put ( "Price_40HQ", mapCheckData.get ( "Price_40HQ" ) );
            // Price_45
            jsonObjectFreight.put ( "Price_45", mapCheckData.get ( "Price_45" ) );
            // Price_CBM
            jsonObjectFreight.put ( "Price_CBM", mapCheckData.get ( "Price_CBM" ) );
            jsonObject.put ( "Freight", jsonObjectFreight );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        // A JSONException is only printed, so a partly built object may still be sent. The string
        // is made final for the worker thread.
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    // 发送网络请求
                    ServerUtilities serverPost = new ServerUtilities ( getActivity(), "string" );
                    // The endpoint answers with a plain status word. ERROR shows a network toast;
                    // each other known word maps to its own colour and status text. An
                    // unrecognised word changes nothing before the finally reset.
                    Object stringBuilder = serverPost.Post ( "https://www.quote-portal.example/api/odata/Freight/Func.Quotation_VerifySea", strPostJson );
                    String result = stringBuilder.toString();
                    if ( result.equals ( "ERROR" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                tm.ShowToast ( getString ( R.string.quote_upload_network ) );
                            }
                        } );
                    }
                    else if ( result.equals ( "HAVE_SAME_QUOTE" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                ChangePercentage ( Color.parseColor ( "#AC91E0" ) );
                                txt_send_status.setTextColor ( Color.parseColor ( "#AC91E0" ) );
                                txt_send_status.setText ( R.string.quote_upload_has_same );
                                txt_send_status.startAnimation ( anim_shift_up_order_update_status );
                            }
                        } );
                    }
                    else if ( result.equals ( "HAVE_SOMEONE_POST" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                ChangePercentage ( Color.parseColor ( "#FF9CA6" ) );
                                txt_send_status.setTextColor ( Color.parseColor ( "#FF9CA6" ) );
                                txt_send_status.setText ( R.string.quote_upload_has_same_company );
                                txt_send_status.startAnimation ( anim_shift_up_order_update_status );
                            }
                        } );
                    }
                    else if ( result.equals ( "NO_MATCH" ) )
                    {
                        // 没有匹配到当前的报价数据
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                ChangePercentage ( Color.parseColor ( "#26B275" ) );
                                // A quote with no match is reported as new for fresh uploads and
                                // as an update when editing an existing quote.
                                if ( !isComefromManagement )
                                {
                                    txt_send_status.setTextColor ( Color.parseColor ( "#26B275" ) );
                                    txt_send_status.setText ( R.string.quote_upload_new );
                                    txt_send_status.startAnimation ( anim_shift_up_order_update_status );
                                }
                                else
                                {
                                    txt_send_status.setTextColor ( Color.parseColor ( "#26B275" ) );
                                    txt_send_status.setText ( R.string.update_quote );
                                    txt_send_status.startAnimation ( anim_shift_up_order_update_status );
                                }
                            }
                        } );
                    }
                    else if ( result.equals ( "NOT_MODIFIED" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                ChangePercentage ( Color.parseColor ( "#CC0033" ) );
                                txt_send_status.setTextColor ( Color.parseColor ( "#CC0033" ) );
                                txt_send_status.setText ( R.string.quote_upload_has_be_favorite );
                                txt_send_status.startAnimation ( anim_shift_up_order_update_status );
                            }
                        } );
                    }
                    else if ( result.equals ( "OK" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                ChangePercentage ( Color.parseColor ( "#FFAA4C" ) );
                                txt_send_status.setTextColor ( Color.parseColor ( "#FFAA4C" ) );
                                txt_send_status.setText ( R.string.quote_upload_match );
                                txt_send_status.startAnimation ( anim_shift_up_order_update_status );
                            }
                        } );
                    }
                }
                catch ( IOException e )
                {
                    // An IOException from Post shows a connectivity toast. The finally block still
                    // restores the controls.
                    runOnUi ( new Runnable()
                    {
                        public void run()
                        {
                            tm.ShowToast ( getString ( R.string.quote_upload_check_network ) );
                        }
                    } );
                    e.printStackTrace();
                }
                finally
                {
                    // Runs after every outcome, including early toasts, so the send button is
                    // always re-enabled once the request ends.
                    runOnUi ( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            btn_send.setEnabled ( true );
                            progress_wheel.setVisibility ( View.GONE );
                            img_circle_bg.setVisibility ( View.GONE );
                        }
                    } );
                }
            }
        };
        // 开启新线程，必须要调用start()方法，否则不会启动这条线程
        thread.start();
    }

    /**
     * 发送abroid报价信息
     */
    private void PostQuoteData ( final HashMap<String, Object> mapSendData )
    {
        // Uploads the validated quote map as JSON on a new thread. The map must hold every key
        // read here, and OtherExpenses must be the list of charge maps. Busy UI handling matches
        // the verification request.
        progress_wheel.setVisibility ( View.VISIBLE );
        img_circle_bg.setVisibility ( View.VISIBLE );
        btn_send.setEnabled ( false );
        //组合Json字符串
        JSONObject jsonObject = new JSONObject();
        try
        {
            // LocationDeparture
            jsonObject.put ( "LocationDeparture", mapSendData.get ( "LocationDeparture" ) );
            // LocationArrival
            jsonObject.put ( "LocationArrival", mapSendData.get ( "LocationArrival" ) );
            // Carrier
            jsonObject.put ( "Carrier", mapSendData.get ( "Carrier" ) );
            // Restriction
            jsonObject.put ( "Restriction", mapSendData.get ( "Restriction" ) );
            // MinCBM
            jsonObject.put ( "MinCBM", mapSendData.get ( "MinCBM" ) );
            // ClosingDay
            jsonObject.put ( "ClosingDay", mapSendData.get ( "ClosingDay" ) );
            // ConsignType
            jsonObject.put ( "ConsignType", mapSendData.get ( "ConsignType" ) );
            // Voyage
            jsonObject.put ( "Voyage", mapSendData.get ( "Voyage" ) );
            // IsShow
            jsonObject.put ( "IsShow", mapSendData.get ( "IsShow" ) );
            jsonObject.put ( "ValidDate", mapSendData.get ( "ValidDate" ) );
            jsonObject.put ( "Serial", mapSendData.get ( "Serial" ) );
            jsonObject.put ( "IsAllowLateCome", mapSendData.get ( "IsAllowLateCome" ) );
            jsonObject.put ( "IsAllowMonthlyPay", mapSendData.get ( "IsAllowMonthlyPay" ) );
            jsonObject.put ( "ACL", mapSendData.get ( "ACL" ) );
            // Currency 统一为美元
            jsonObject.put ( "Currency", "USD" );
            //Freight
            JSONObject jsonObjectFreight = new JSONObject();
            // Price_20
            jsonObjectFreight.put ( "Price_20", mapSendData.get ( "Price_20" ) );
            // Price_40
            jsonObjectFreight.put ( "Price_40", mapSendData.get ( "Price_40" ) );
            // Price_40HQ
            jsonObjectFreight.put ( "Price_40HQ", mapSendData.get ( "Price_40HQ" ) );
            // Price_45
            jsonObjectFreight.put ( "Price_45", mapSendData.get ( "Price_45" ) );
            // Price_CBM
            jsonObjectFreight.put ( "Price_CBM", mapSendData.get ( "Price_CBM" ) );
            jsonObject.put ( "Freight", jsonObjectFreight );
            //Other Expenses
            JSONArray jsonArrayOtherExpenses = new JSONArray();
            // Each charge must have a numeric expenseId string and a parseable price. A missing
            // expenseId makes toString throw. Both add paths store the expenseId as a string and
            // the price as the text of a double.
            for ( int i = 0; i < ( ( ArrayList<HashMap<String, String>> ) mapSendData.get ( "OtherExpenses" ) ).size(); i++ )
            {
                JSONObject jsonObjectOtherExpenses = new JSONObject();
                jsonObjectOtherExpenses.put ( "ExpenseId", Integer.valueOf ( ( ( HashMap<String, String> ) ( ( ArrayList<HashMap<String, String>> ) mapSendData.get ( "OtherExpenses" ) ).get ( i ) ).get ( "expenseId" ).toString() ) );
                jsonObjectOtherExpenses.put ( "Currency", ( ( HashMap<String, String> ) ( ( ArrayList<HashMap<String, String>> ) mapSendData.get ( "OtherExpenses" ) ).get ( i ) ).get ( "currency_english" ) );
                jsonObjectOtherExpenses.put ( "Amount", Double.valueOf ( ( ( HashMap<String, String> ) ( ( ArrayList<HashMap<String, String>> ) mapSendData.get ( "OtherExpenses" ) ).get ( i ) ).get ( "price" ).toString() ) );
                jsonArrayOtherExpenses.put ( jsonObjectOtherExpenses );
            }
            jsonObject.put ( "OtherExpenses", jsonArrayOtherExpenses );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        // Serialised on the UI thread, so the worker sends a snapshot. Later edits to the charge
        // list do not affect this request.
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    // 发送网络请求
                    ServerUtilities serverPost = new ServerUtilities ( getActivity(), "string" );
                    Object stringBuilder = serverPost.Post ( "https://www.quote-portal.example/api/odata/Freight/Func.Quotation_PostSea", strPostJson );
                    String result = stringBuilder.toString();
                    // ERROR and IOException give the same failure toast. POINTS_NOT_ENOUGH and
                    // QUOTE_OFF_SHELVE have their own messages. Only OK records the route and
                    // marks the parent activity for refresh.
                    if ( result.equals ( "ERROR" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                tm.ShowToast ( getString ( R.string.quote_upload_fail ) );
                            }
                        } );
                    }
                    else if ( result.equals ( "POINTS_NOT_ENOUGH" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                tm.ShowToast ( getString ( R.string.quote_upload_point_not_enough ) );
                            }
                        } );
                    }
                    else if ( result.equals ( "QUOTE_OFF_SHELVE" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                tm.ShowToast ( getString ( R.string.quote_upload_not_find_buyer ) );
                            }
                        } );
                    }
                    else if ( result.equals ( "OK" ) )
                    {
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                //更新Ocean内容
                                dbOpen.UpdateOceanUploadLocFrom ( mapSendData.get ( "LocationDeparture" ).toString() );
                                dbOpen.UpdateOceanUploadLocTo ( mapSendData.get ( "LocationArrival" ).toString() );
                                // Stores the first line of the carrier label in the local table.
                                // Example: "ALP\nAlpha Line" stores "ALP". The sent locations are
                                // stored in the cut form used in the request.
                                String strCarrier = txt_carrier.getText().toString().trim();
                                strCarrier = strCarrier.substring ( 0, strCarrier.indexOf ( "\n" ) );
                                dbOpen.UpdateOceanUploadCarrier ( strCarrier );
                                //发送成功，提示用户，设置标志->true
                                tm.ShowToast ( success_message );
                                ( ( UploadFreightActivity ) getActivity() ).SetBackNeedRefresh ( true );
                            }
                        } );
                    }
                }
                catch ( IOException e )
                {
                    // Any IOException during the post shows the same toast as a server ERROR.
                    runOnUi ( new Runnable()
                    {
                        public void run()
                        {
                            tm.ShowToast ( getString ( R.string.quote_upload_fail ) );
                        }
                    } );
                    e.printStackTrace();
                }
                finally
                {
                    runOnUi ( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            btn_send.setEnabled ( true );
                            progress_wheel.setVisibility ( View.GONE );
                            img_circle_bg.setVisibility ( View.GONE );
                        }
                    } );
                }
            }
        };
        // 开启新线程，必须要调用start()方法，否则不会启动这条线程
        thread.start();
    }

    /**
     * Asks the server whether an account exists and updates the designate-account dialog from the
     * boolean "value" in the JSON reply. A true reply reveals OK and hides Cancel; false shakes
     * the input and does the reverse. Non-200 replies and exceptions only stop the spinner and
     * show a toast.
     */
    private void GetCheckBuyerExists ( final EditText edit_account,
                                       final ImageView img_account_status,
                                       final TextView txt_account_status,
                                       final ProgressWheel progress_wheel,
                                       final Button btn_ok,
                                       final Button btn_cancel,
                                       final RelativeLayout rly_account_status )
    {
        // The raw text is used with only quotes doubled. Example: a'b becomes a''b inside
        // ID='...'. The caller has already rejected empty input and spaces.
        String account = edit_account.getText().toString();
        // 单引号按OData规则转义
        final String serverUrl = "https://www.quote-portal.example/api/odata/Freight/Func.Quotation_CheckBuyerExists(ID='" + account.replace ( "'", "''" ) + "')";
        //开始获取客户账户信息状态
        img_account_status.setVisibility ( View.INVISIBLE );
        // The previous result is hidden and the spinner shown before the request, so a stale
        // verdict is never visible during a new check.
        txt_account_status.setVisibility ( View.INVISIBLE );
        progress_wheel.setVisibility ( View.VISIBLE );
        Thread thread = new Thread()
        {
            public void run()
            {
                // Declared outside the try so the finally block can disconnect even when the
                // request fails part way.
                HttpURLConnection connection = null;
                try
                {
                    // 构造URL
                    URL url = new URL ( serverUrl );
                    connection = ( HttpURLConnection ) url.openConnection();
                    connection.setRequestMethod ( "GET" );
                    //Add Authorization
                    SharedPreferences pref = Application.getPreferences();
                    // Sends HTTP Basic credentials built from the stored preferences as
                    // "name:password", Base64-encoded. Missing preferences give empty strings on
                    // both sides of the colon.
                    String userCredentials = pref.getString ( "UserName", "" ) + ":" + pref.getString ( "Password", "" );
                    String basicAuth = "Basic " + new String ( new Base64().encode ( userCredentials.getBytes() ) );
                    connection.setRequestProperty ( "Authorization", basicAuth );
                    //判断通讯状态
                    if ( connection.getResponseCode() == 200 )
                    {
                        // The body must be a JSON object with a boolean "value" key. Anything else
                        // throws and is handled by the generic catch.
                        JsonReader reader = new JsonReader ( new InputStreamReader ( connection.getInputStream() ) );
                        JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse ( reader );
                        reader.close();
                        final boolean result = rootElement.getAsJsonObject().get ( "value" ).getAsBoolean();
                        //getActivity方法负责将子线运行结果在主线程中显示
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                //停止获取客户账户信息状态
                                progress_wheel.setVisibility ( View.INVISIBLE );
                                //显示账户验证状态信息
                                img_account_status.setVisibility ( View.VISIBLE );
                                txt_account_status.setVisibility ( View.VISIBLE );
                                if ( result )
                                {
                                    img_account_status.setImageDrawable ( getResources().getDrawable ( R.drawable.icon_has_account ) );
                                    txt_account_status.setText ( getString ( R.string.has_account ) );
                                    txt_account_status.setTextColor ( Color.parseColor ( "#00913A" ) );
                                    btn_ok.setVisibility ( View.VISIBLE );
                                    btn_cancel.setVisibility ( View.GONE );
                                }
                                else
                                {
                                    edit_account.startAnimation ( shakeAnim );
                                    img_account_status.setImageDrawable ( getResources().getDrawable ( R.drawable.icon_none_account ) );
                                    txt_account_status.setText ( getString ( R.string.no_such_account ) );
                                    txt_account_status.setTextColor ( Color.parseColor ( "#C30D23" ) );
                                    btn_ok.setVisibility ( View.GONE );
                                    btn_cancel.setVisibility ( View.VISIBLE );
                                }
                            }
                        } );
                    }
                    else
                    {
                        // A non-200 status is treated as invalid input, not as a network problem.
                        runOnUi ( new Runnable()
                        {
                            public void run()
                            {
                                progress_wheel.setVisibility ( View.INVISIBLE );
                                tm.ShowToast ( getString ( R.string.quote_upload_field_error ) );
                            }
                        } );
                    }
                }
                catch ( Exception e )
                {
                    // Catches every exception, including parse errors, and reports them as a
                    // network problem.
                    runOnUi ( new Runnable()
                    {
                        public void run()
                        {
                            progress_wheel.setVisibility ( View.INVISIBLE );
                            tm.ShowToast ( getString ( R.string.quote_upload_check_network ) );
                        }
                    } );
                    e.printStackTrace();
                }
                finally
                {
                    // Always releases the connection, whatever happened above.
                    if ( connection != null )
                    {
                        connection.disconnect();
                    }
                }
            }
        };
        // 开启新线程，必须要调用start()方法，否则不会启动这条线程
        thread.start();
    }

    /**
     * Installs every listener in the form: location and carrier pickers, price-field
     * normalisation, consign-type switching, extra-charge entry, closing days, visibility, expiry
     * date and the send button. Most completing actions end in CheckQuoteStatus so verification
     * fires as soon as the form is whole.
     */
    private void EventHandler()
    {
        // From
        txt_from_loc.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                // 打开查询城际地点页面
                Intent intent = new Intent ( getActivity(), SearchLocationActivity.class );
                Bundle bundle = new Bundle();
                bundle.putString ( "method", "ocean" );
                bundle.putString ( "locType", "from" );
                bundle.putString ( "orderType", "sale" );
                // The picker receives the opposite endpoint's current label as queryLocation. The
                // arrival picker does the same the other way round.
                bundle.putString ( "queryLocation", txt_to_loc.getText().toString() );
                intent.putExtras ( bundle );
                // The result comes back through onActivityResult with request code 100.
                startActivityForResult ( intent, 100 );
                getActivity().overridePendingTransition ( R.anim.anim_from_enter, R.anim.anim_from_exit );
            }
        } );
        // To
        txt_to_loc.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                // 打开查询城际地点页面
                Intent intent = new Intent ( getActivity(), SearchLocationActivity.class );
                Bundle bundle = new Bundle();
                bundle.putString ( "method", "ocean" );
                bundle.putString ( "locType", "to" );
                bundle.putString ( "orderType", "sale" );
                bundle.putString ( "queryLocation", txt_from_loc.getText().toString() );
                intent.putExtras ( bundle );
                // Arrival uses request code 101, matched in onActivityResult.
                startActivityForResult ( intent, 101 );
                getActivity().overridePendingTransition ( R.anim.anim_from_enter, R.anim.anim_from_exit );
            }
        } );
        // Carrier
        txt_carrier.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                Intent intent = new Intent ( getActivity(), SearchLocationActivity.class );
                Bundle bundle = new Bundle();
                bundle.putString ( "method", "ocean" );
                bundle.putString ( "locType", "carrier" );
                bundle.putString ( "orderType", "sale" );
                intent.putExtras ( bundle );
                // The carrier picker reuses the location search screen with locType "carrier" and
                // request code 102. No query location is passed.
                startActivityForResult ( intent, 102 );
                getActivity().overridePendingTransition ( R.anim.anim_from_enter, R.anim.anim_from_exit );
            }
        } );
        // CBM
        edit_cbm.setOnFocusChangeListener ( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange ( View v, boolean hasFocus )
            {
                // Work happens only when focus leaves the field. Clearing the field drops its flag
                // but does not re-run the check.
                if ( !hasFocus )
                {
                    if ( edit_cbm.getText().toString().trim().equals ( "" ) )
                    {
                        isCBMComplete = false;
                    }
                    else
                    {
                        isCBMComplete = true;
                        // Rewrites the text in Double form. Example: "12" becomes "12.0" and
                        // "0.50" becomes "0.5". Text that is not a number makes parseDouble throw
                        // here.
                        edit_cbm.setText ( Double.parseDouble ( edit_cbm.getText().toString() ) + "" );
                        CheckQuoteStatus();
                    }
                }
            }
        } );
        edit_cbm.addTextChangedListener ( new TextWatcher()
        {
            @Override
            public void onTextChanged ( CharSequence s, int start, int before, int count )
            {
                // A lone "." becomes "0." with the cursor at the end. The setText re-enters this
                // watcher with two characters, so it does not loop.
                if ( ( s.toString().length() == 1 ) && ( s.toString().equals ( "." ) ) )
                {
                    edit_cbm.setText ( "0." );
                    edit_cbm.setSelection ( edit_cbm.getText().length() );
                }
            }

            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged ( Editable s )
            {
            }
        } );
        // CY20
        edit_cy20_price.setOnFocusChangeListener ( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange ( View v, boolean hasFocus )
            {
                if ( !hasFocus )
                {
                    // Same focus rule as CBM, for the 20-foot price and its flag.
                    if ( edit_cy20_price.getText().toString().trim().equals ( "" ) )
                    {
                        isCY20Complete = false;
                    }
                    else
                    {
                        isCY20Complete = true;
                        edit_cy20_price.setText ( Double.parseDouble ( edit_cy20_price.getText().toString() ) + "" );
                        CheckQuoteStatus();
                    }
                }
            }
        } );
        edit_cy20_price.addTextChangedListener ( new TextWatcher()
        {
            @Override
            public void onTextChanged ( CharSequence s, int start, int before, int count )
            {
                if ( ( s.toString().length() == 1 ) && ( s.toString().equals ( "." ) ) )
                {
                    edit_cy20_price.setText ( "0." );
                    edit_cy20_price.setSelection ( edit_cy20_price.getText().length() );
                }
            }

            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged ( Editable s )
            {
            }
        } );
        // CY40
        edit_cy40_price.setOnFocusChangeListener ( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange ( View v, boolean hasFocus )
            {
                if ( !hasFocus )
                {
                    // Same focus rule, for the 40-foot price and its flag.
                    if ( edit_cy40_price.getText().toString().trim().equals ( "" ) )
                    {
                        isCY40Complete = false;
                    }
                    else
                    {
                        isCY40Complete = true;
                        edit_cy40_price.setText ( Double.parseDouble ( edit_cy40_price.getText().toString() ) + "" );
                        CheckQuoteStatus();
                    }
                }
            }
        } );
        edit_cy40_price.addTextChangedListener ( new TextWatcher()
        {
            @Override
            public void onTextChanged ( CharSequence s, int start, int before, int count )
            {
                if ( ( s.toString().length() == 1 ) && ( s.toString().equals ( "." ) ) )
                {
                    edit_cy40_price.setText ( "0." );
                    edit_cy40_price.setSelection ( edit_cy40_price.getText().length() );
                }
            }

            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged ( Editable s )
            {
            }
        } );
        // CY40HQ
        edit_cy40hq_price.setOnFocusChangeListener ( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange ( View v, boolean hasFocus )
            {
                if ( !hasFocus )
                {
                    // Same focus rule, for the 40-foot HQ price and its flag.
                    if ( edit_cy40hq_price.getText().toString().trim().equals ( "" ) )
                    {
                        isCY40HQComplete = false;
                    }
                    else
                    {
                        isCY40HQComplete = true;
                        edit_cy40hq_price.setText ( Double.parseDouble ( edit_cy40hq_price.getText().toString() ) + "" );
                        CheckQuoteStatus();
                    }
                }
            }
        } );
        edit_cy40hq_price.addTextChangedListener ( new TextWatcher()
        {
            @Override
            public void onTextChanged ( CharSequence s, int start, int before, int count )
            {
                if ( ( s.toString().length() == 1 ) && ( s.toString().equals ( "." ) ) )
                {
                    edit_cy40hq_price.setText ( "0." );
                    edit_cy40hq_price.setSelection ( edit_cy40hq_price.getText().length() );
                }
            }

            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged ( Editable s )
            {
            }
        } );
        // CY45
        edit_cy45_price.setOnFocusChangeListener ( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange ( View v, boolean hasFocus )
            {
                if ( !hasFocus )
                {
                    // Same focus rule, for the 45-foot price and its flag.
                    if ( edit_cy45_price.getText().toString().trim().equals ( "" ) )
                    {
                        isCY45Complete = false;
                    }
                    else
                    {
                        isCY45Complete = true;
                        edit_cy45_price.setText ( Double.parseDouble ( edit_cy45_price.getText().toString() ) + "" );
                        CheckQuoteStatus();
                    }
                }
            }
        } );
        edit_cy45_price.addTextChangedListener ( new TextWatcher()
        {
            @Override
            public void onTextChanged ( CharSequence s, int start, int before, int count )
            {
                if ( ( s.toString().length() == 1 ) && ( s.toString().equals ( "." ) ) )
                {
                    edit_cy45_price.setText ( "0." );
                    edit_cy45_price.setSelection ( edit_cy45_price.getText().length() );
                }
            }

            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged ( Editable s )
            {
            }
        } );
        // Consign Type
        btn_consign_type.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                // The action sheet takes its style from the activity theme, so the theme is set
                // just before building it.
                getActivity().setTheme ( R.style.ActionSheetStyleiOS7 );
                final String[] listShippingWayStr = new String[]
                {
                    getString ( R.string.consign_type_cy ), getString ( R.string.consign_type_cfs )
                };
                ActionSheet.createBuilder ( getActivity(), getActivity().getSupportFragmentManager() )
                .setCancelButtonTitle ( "Cancel" )
                .setOtherButtonTitles ( listShippingWayStr )
                .setCancelableOnTouchOutside ( true )
                .setListener ( new ActionSheet.ActionSheetListener()
                {
                    public void onDismiss ( ActionSheet actionSheet, boolean isCancel )
                    {
                    }

                    public void onOtherButtonClick ( ActionSheet actionSheet, int index )
                    {
                        // Choices are matched by text. Picking the type already shown does
                        // nothing, so entered prices and charges survive a repeated pick.
                        if ( listShippingWayStr[index].equals ( getString ( R.string.consign_type_cy ) ) )
                        {
                            if ( !btn_consign_type.getText().toString().equals ( getString ( R.string.consign_type_cy ) ) )
                            {
                                lly_cfs.setVisibility ( View.GONE );
                                lly_cy.setVisibility ( View.VISIBLE );
                                //Clear data
                                edit_cy20_price.setText ( "" );
                                edit_cy40_price.setText ( "" );
                                edit_cy40hq_price.setText ( "" );
                                edit_cy45_price.setText ( "" );
                                edit_cbm.setText ( "" );
                                edit_cbm_min.setText ( "" );
                                btn_consign_type.setText ( getString ( R.string.consign_type_cy ) );
                                // Switching type reloads the allowed charge names and discards
                                // chosen charges and the draft fields, because charges are tied to
                                // the cargo type.
                                ary_other_expense_name = SearchOtherExpense ( "CY" );
                                ary_other_expense_select.clear();
                                lly_other_costs.removeAllViews();
                                txt_costs_name.setText ( "" );
                                txt_costs_currency.setText ( "" );
                                edit_costs_price.setText ( "" );
                                /**
                                 * set valid
                                 */
                                isConsignTypeComplete = true;
                                // Every price field was just cleared, so all price flags reset.
                                // CheckQuoteStatus then waits until a price is entered again.
                                isCBMComplete = false;
                                isCY20Complete = false;
                                isCY40Complete = false;
                                isCY40HQComplete = false;
                                isCY45Complete = false;
                                //Call check quote status
                                CheckQuoteStatus();
                            }
                        }
                        else if ( listShippingWayStr[index].equals ( getString ( R.string.consign_type_cfs ) ) )
                        {
                            if ( !btn_consign_type.getText().toString().trim().equals ( getString ( R.string.consign_type_cfs ) ) )
                            {
                                // set valid
                                isConsignTypeComplete = true;
                                lly_cfs.setVisibility ( View.VISIBLE );
                                lly_cy.setVisibility ( View.GONE );
                                //Clear data
                                edit_cy20_price.setText ( "" );
                                edit_cy40_price.setText ( "" );
                                edit_cy40hq_price.setText ( "" );
                                edit_cy45_price.setText ( "" );
                                edit_cbm.setText ( "" );
                                edit_cbm_min.setText ( "" );
                                btn_consign_type.setText ( getString ( R.string.consign_type_cfs ) );
                                ary_other_expense_name = SearchOtherExpense ( "CFS" );
                                ary_other_expense_select.clear();
                                lly_other_costs.removeAllViews();
                                txt_costs_name.setText ( "" );
                                txt_costs_currency.setText ( "" );
                                edit_costs_price.setText ( "" );
                                /**
                                 * set valid
                                 */
                                isConsignTypeComplete = true;
                                isCBMComplete = false;
                                isCY20Complete = false;
                                isCY40Complete = false;
                                isCY40HQComplete = false;
                                isCY45Complete = false;
                                //Call check quote status
                                CheckQuoteStatus();
                            }
                        }
                    }
                } ).show();
            }
        } );
        rly_costs_name.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                // The list is null until a consign type has been chosen, so the user is asked to
                // pick one first.
                if ( null == ary_other_expense_name )
                {
                    tm.ShowToast ( getString ( R.string.quote_upload_select_shipping_way ) );
                }
                else
                {
                    final Dialog dialog = new Dialog ( getActivity() );
                    dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
                    dialog.getWindow().setBackgroundDrawableResource ( android.R.color.transparent );
                    dialog.setContentView ( R.layout.dialog_other_expense );
                    ( ( TextView ) dialog.findViewById ( R.id.txt_title ) ).setText ( R.string.quote_upload_select_other_cost );
                    ListView list_other_expense = ( ListView ) dialog.findViewById ( R.id.list );
                    // Lists the charge names for the current consign type. Picking one only fills
                    // the draft name; nothing is added until the add button is pressed.
                    SimpleAdapter adapter = new SimpleAdapter ( getActivity(), ary_other_expense_name,
                            R.layout.item_other_expense, new String[]
                            {
                                "name"
                            }, new int[]
                            {
                                R.id.txt_other_expense
                            } );
                    list_other_expense.setAdapter ( adapter );
                    list_other_expense.setOnItemClickListener ( new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick ( AdapterView<?> parent, View view, int position, long id )
                        {
                            txt_costs_name.setText ( ary_other_expense_name.get ( position ).get ( "name" ) );
                            dialog.dismiss();
                        }
                    } );
                    dialog.show();
                }
            }
        } );
        rly_costs_currency.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                final Dialog dialog = new Dialog ( getActivity() );
                dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
                dialog.getWindow().setBackgroundDrawableResource ( android.R.color.transparent );
                dialog.setContentView ( R.layout.dialog_other_expense );
                ( ( TextView ) dialog.findViewById ( R.id.txt_title ) ).setText ( R.string.quote_upload_select_other_cost_currency );
                ListView list_other_expense_currency = ( ListView ) dialog.findViewById ( R.id.list );
                // Shows the currency_chinese labels. The add button later maps the chosen label
                // back to its currency_english code.
                SimpleAdapter adapter = new SimpleAdapter ( getActivity(),
                        ary_currency,
                        R.layout.item_other_expense, new String[]
                        {
                            "currency_chinese"
                        }, new int[]
                        {
                            R.id.txt_other_expense
                        } );
                list_other_expense_currency.setAdapter ( adapter );
                list_other_expense_currency.setOnItemClickListener ( new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick ( AdapterView<?> parent, View view, int position, long id )
                    {
                        txt_costs_currency.setText ( ary_currency.get ( position ).get ( "currency_chinese" ) );
                        dialog.dismiss();
                    }
                } );
                dialog.show();
            }
        } );
        edit_costs_price.addTextChangedListener ( new TextWatcher()
        {
            @Override
            public void onTextChanged ( CharSequence s, int start, int before, int count )
            {
                if ( ( s.toString().length() == 1 ) && ( s.toString().equals ( "." ) ) )
                {
                    edit_costs_price.setText ( "0." );
                    edit_costs_price.setSelection ( edit_costs_price.getText().length() );
                }
            }

            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged ( Editable s )
            {
            }
        } );
        img_add_other_costs.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                //若输入数据为空，提示用户
                if ( txt_costs_name.getText().toString().trim().equals ( "" ) ||
                        edit_costs_price.getText().toString().trim().equals ( "" ) ||
                        txt_costs_currency.getText().toString().trim().equals ( "" ) )
                {
                    tm.ShowToast ( getString ( R.string.quote_upload_enter_left_field ) );
                }
                else
                {
                    //进行相同费用名称的检查
                    for ( int i = 0; i < ary_other_expense_select.size(); i++ )
                    {
                        // A charge whose name is already in the list is refused. The lookup
                        // compares names, not ids.
                        if ( ary_other_expense_select.get ( i ).get ( "name" ).equals ( txt_costs_name.getText().toString().trim() ) )
                        {
                            tm.ShowToast ( getString ( R.string.quote_upload_not_add_other_cost ) );
                            return;
                        }
                    }
                    HashMap<String, String> mapOtherExpense = new HashMap<String, String>();
                    // Copies name and id from the allowed list. Because the draft name can only
                    // come from that list, a match is expected.
                    for ( int i = 0; i < ary_other_expense_name.size(); i++ )
                    {
                        if ( txt_costs_name.getText().toString().trim().equals ( ary_other_expense_name.get ( i ).get ( "name" ) ) )
                        {
                            mapOtherExpense.put ( "name", ary_other_expense_name.get ( i ).get ( "name" ) );
                            mapOtherExpense.put ( "expenseId", ary_other_expense_name.get ( i ).get ( "expenseId" ) );
                            break;
                        }
                    }
                    // Both currency forms are stored: the row shows currency_english and the
                    // upload sends it.
                    for ( int i = 0; i < ary_currency.size(); i++ )
                    {
                        if ( txt_costs_currency.getText().toString().trim().equals ( ary_currency.get ( i ).get ( "currency_chinese" ) ) )
                        {
                            mapOtherExpense.put ( "currency_chinese", ary_currency.get ( i ).get ( "currency_chinese" ) );
                            mapOtherExpense.put ( "currency_english", ary_currency.get ( i ).get ( "currency_english" ) );
                            break;
                        }
                    }
                    // Stored in Double text form. Example: "5" becomes "5.0". Text that does not
                    // parse throws here.
                    mapOtherExpense.put ( "price", "" + Double.parseDouble ( edit_costs_price.getText().toString() ) );
                    ary_other_expense_select.add ( mapOtherExpense );
                    //根据数据自动添加布局
                    final int i = ary_other_expense_select.size() - 1;
                    // Builds the new row directly rather than calling SetAdapter, which would
                    // duplicate the existing rows. The delete handler then rebuilds all rows
                    // through SetAdapter.
                    View view = getActivity().getLayoutInflater().inflate ( R.layout.item_quote_update_price, null );
                    TextView txt_weight_range = ( TextView ) view.findViewById ( R.id.txt_weight_range );
                    TextView txt_price = ( TextView ) view.findViewById ( R.id.txt_price );
                    TextView txt_currency = ( TextView ) view.findViewById ( R.id.txt_currency );
                    ImageView img_delete_row = ( ImageView ) view.findViewById ( R.id.img_delete_row );
                    //设置内容
                    txt_weight_range.setText ( ary_other_expense_select.get ( i ).get ( "name" ).toString() );
                    txt_price.setText ( ary_other_expense_select.get ( i ).get ( "price" ).toString() );
                    txt_currency.setText ( ary_other_expense_select.get ( i ).get ( "currency_english" ).toString() );
                    final int fI = i;
                    img_delete_row.setOnClickListener ( new View.OnClickListener()
                    {
                        public void onClick ( View v )
                        {
                            String message = getString ( R.string.quote_upload_delete_price_msg04 ) + " " +
                                             ary_other_expense_select.get ( fI ).get ( "name" ) + "，" + getString ( R.string.quote_update_price ) + " " +
                                             ary_other_expense_select.get ( fI ).get ( "price" ) + ary_other_expense_select.get ( fI ).get ( "currency_english" ) + " " +
                                             getString ( R.string.quote_upload_delete_price_msg03 );
                            final Dialog dialog = new Dialog ( getActivity() );
                            dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
                            dialog.setCancelable ( true );
                            dialog.getWindow().setBackgroundDrawableResource ( android.R.color.transparent );
                            dialog.setContentView ( R.layout.dialog_go_myorder );
                            ( ( TextView ) dialog.findViewById ( R.id.txt_title ) ).setText ( getString ( R.string.delete_data_row ) );
                            ( ( TextView ) dialog.findViewById ( R.id.txt_subtitle ) ).setText ( message );
                            dialog.findViewById ( R.id.btn_ok ).setOnClickListener ( new View.OnClickListener()
                            {
                                @Override
                                public void onClick ( View v )
                                {
                                    dialog.dismiss();
                                    //remove elements
                                    ary_other_expense_select.remove ( fI );
                                    // Same rebuild as in SetAdapter, keeping every row's captured
                                    // index in step with the list.
                                    lly_other_costs.removeAllViews();
                                    SetAdapter();
                                }
                            } );
                            dialog.findViewById ( R.id.btn_cancel ).setOnClickListener ( new View.OnClickListener()
                            {
                                @Override
                                public void onClick ( View v )
                                {
                                    dialog.dismiss();
                                }
                            } );
                            dialog.show();
                        }
                    } );
                    //添加View
                    lly_other_costs.addView ( view );
                    //清空之前的数据项
                    txt_costs_name.setText ( "" );
                    // The draft fields are cleared so the send button's leftover-draft warning
                    // does not fire for a charge already added.
                    txt_costs_currency.setText ( "" );
                    edit_costs_price.setText ( "" );
                    tm.ShowToast ( getString ( R.string.quote_upload_data_success ) );
                }
            }
        } );
        // Closing Day
        btn_closing_day.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                // Not cancellable, so the only exit is OK. Checkbox taps write straight into
                // ary_closing_day, so the changes apply even when nothing is selected.
                final Dialog dialog = new Dialog ( getActivity() );
                dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
                dialog.setContentView ( R.layout.dialog_quote_closing_day );
                dialog.setCancelable ( false );
                ( ( TextView ) dialog.findViewById ( R.id.txt_title ) ).setText ( R.string.select_closing_day );
                dialog.findViewById ( R.id.btn_ok ).setOnClickListener ( new View.OnClickListener()
                {
                    @Override
                    public void onClick ( View v )
                    {
                        //组合日期字串
                        String closing_day = "";
                        // Rebuilds the button label from the codes. Example: Saturday alone gives
                        // that day's name plus a space.
                        for ( int i = 0; i < ary_closing_day.size(); i++ )
                        {
                            if ( ary_closing_day.get ( i ).get ( "closing_day_code" ).equals ( "1" ) )
                            {
                                closing_day += ary_closing_day.get ( i ).get ( "closing_day" ) + " ";
                            }
                        }
                        btn_closing_day.setText ( closing_day );
                        dialog.dismiss();
                        // Set even when every day is unchecked. The send button still rejects an
                        // empty label.
                        isClosingDayComplete = true;
                        //進入判断报价数据状态
                        CheckQuoteStatus();
                    }
                } );
                ListView list_closing_day = ( ListView ) dialog.findViewById ( R.id.list );
                SimpleAdapter adapter = new SimpleAdapter ( getActivity(), ary_closing_day,
                        R.layout.item_quote_closing_day, new String[]
                        {
                            "closing_day"
                        }, new int[]
                        {
                            R.id.txt_closing_day
                        } )
                {
                    @Override
                    public View getView ( final int position, View convertView, ViewGroup parent )
                    {
                        View view = super.getView ( position, convertView, parent );
                        final CheckBox chk_closing_day = ( CheckBox ) view.findViewById ( R.id.chk_closing_day );
                        // Rows may be recycled, so each checkbox carries its current position as a
                        // tag. Its listener reads that tag rather than a captured index.
                        chk_closing_day.setTag ( position );
                        if ( ary_closing_day.get ( position ).get ( "closing_day_code" ).equals ( "1" ) )
                        {
                            chk_closing_day.setChecked ( true );
                        }
                        else
                        {
                            chk_closing_day.setChecked ( false );
                        }
                        // Tapping anywhere on the row flips the checkbox and its stored code. The
                        // flip also fires onCheckedChanged, which writes the same code again.
                        view.findViewById ( R.id.rly_closing_day ).setOnClickListener ( new View.OnClickListener()
                        {
                            @Override
                            public void onClick ( View v )
                            {
                                //修改checkbox状态
                                if ( chk_closing_day.isChecked() )
                                {
                                    chk_closing_day.setChecked ( false );
                                    ary_closing_day.get ( position ).put ( "closing_day_code", "0" );
                                }
                                else
                                {
                                    chk_closing_day.setChecked ( true );
                                    ary_closing_day.get ( position ).put ( "closing_day_code", "1" );
                                }
                            }
                        } );
                        chk_closing_day.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener()
                        {

                            @Override
                            public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
                            {
                                // Reads the position from the tag so that a reused view updates
                                // the right day.
                                int position = ( ( Integer ) buttonView.getTag() ).intValue();
                                if ( isChecked == false )
                                {
                                    chk_closing_day.setChecked ( false );
                                    ary_closing_day.get ( position ).put ( "closing_day_code", "0" );
                                }
                                else
                                {
                                    chk_closing_day.setChecked ( true );
                                    ary_closing_day.get ( position ).put ( "closing_day_code", "1" );
                                }
                            }
                        } );
                        return view;
                    }
                };
                list_closing_day.setAdapter ( adapter );
                dialog.show();
            }
        } );
        // public
        btn_public.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                // Set for the same reason as in the consign-type sheet.
                getActivity().setTheme ( R.style.ActionSheetStyleiOS7 );
                final String[] publicStatus = new String[]
                {
                    getString ( R.string.quote_update_public_to_all ),
                    getString ( R.string.quote_update_not_public ),
                    getString ( R.string.quote_update_designated_public )
                };
                ActionSheet.createBuilder ( getActivity(), getActivity().getSupportFragmentManager() )
                .setCancelButtonTitle ( "Cancel" )
                .setOtherButtonTitles ( publicStatus )
                .setCancelableOnTouchOutside ( true )
                .setListener ( new ActionSheet.ActionSheetListener()
                {
                    public void onDismiss ( ActionSheet actionSheet, boolean isCancel )
                    {
                    }

                    public void onOtherButtonClick ( ActionSheet actionSheet, int index )
                    {
                        // Index 0 is public to all and index 1 is not public; both are applied at
                        // once. Index 2 opens the account dialog, and the button only changes
                        // after that account is verified.
                        if ( index == 0 || index == 1 )
                        {
                            btn_public.setText ( publicStatus[index] );
                            //标记公开标志为完成
                            isPublicComplete = true;
                            //进入判断报价数据是否完整状态
                            CheckQuoteStatus();
                        }
                        else
                        {
                            // 指定公开为Others
                            final Dialog dialog = new Dialog ( getActivity() );
                            dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
                            dialog.setContentView ( R.layout.dialog_quote_public );
                            // Used to hide the keyboard when the dialog closes through OK or
                            // Cancel.
                            final InputMethodManager imm = ( InputMethodManager ) getActivity().getSystemService ( getActivity().INPUT_METHOD_SERVICE );
                            final EditText edit_account = ( EditText ) dialog.findViewById ( R.id.edit_account );
                            final RelativeLayout rly_account_status = ( RelativeLayout ) dialog.findViewById ( R.id.rly_account_status );
                            final ImageView img_account_status = ( ImageView ) dialog.findViewById ( R.id.img_account_status );
                            final TextView txt_account_status = ( TextView ) dialog.findViewById ( R.id.txt_account_status );
                            final Button btn_ok = ( Button ) dialog.findViewById ( R.id.btn_ok );
                            final Button btn_cancel = ( Button ) dialog.findViewById ( R.id.btn_cancel );
                            final ProgressWheel progress_wheel = ( ProgressWheel ) dialog.findViewById ( R.id.progress_wheel );
                            Button btn_check = ( Button ) dialog.findViewById ( R.id.btn_check );
                            //设置初始按钮状态
                            btn_ok.setVisibility ( View.GONE );
                            // OK stays hidden until a check returns true, so an unverified account
                            // cannot be chosen.
                            btn_cancel.setVisibility ( View.VISIBLE );
                            //输入数据刷新操作按钮
                            btn_check.setOnClickListener ( new View.OnClickListener()
                            {
                                @Override
                                public void onClick ( View v )
                                {
                                    //开始验证账户
                                    if ( edit_account.getText().toString().equals ( "" ) )
                                    {
                                        tm.ShowToast ( getString ( R.string.enter_account_plz ) );
                                    }
                                    else
                                    {
                                        // Empty input and input with spaces are refused before any
                                        // network call.
                                        boolean isWhitespace = edit_account.getText().toString().contains ( " " );
                                        if ( isWhitespace )
                                        {
                                            tm.ShowToast ( getString ( R.string.account_has_white_space ) );
                                        }
                                        else
                                        {
                                            // 账户验证
                                            GetCheckBuyerExists ( edit_account, img_account_status, txt_account_status, progress_wheel, btn_ok, btn_cancel, rly_account_status );
                                        }
                                    }
                                }
                            } );
                            //输入数据即刷新操作按钮
                            edit_account.addTextChangedListener ( new TextWatcher()
                            {
                                @Override
                                public void onTextChanged ( CharSequence userInput, int start, int before, int count )
                                {
                                    // Any edit cancels the last verification: OK hides again and
                                    // the status returns to the please-verify prompt, or
                                    // disappears when the field is empty.
                                    if ( edit_account.getText().toString().equals ( "" ) )
                                    {
                                        rly_account_status.setVisibility ( View.INVISIBLE );
                                    }
                                    else
                                    {
                                        rly_account_status.setVisibility ( View.VISIBLE );
                                        img_account_status.setImageDrawable ( getResources().getDrawable ( R.drawable.icon_search_account ) );
                                        txt_account_status.setText ( getString ( R.string.verify_account_plz ) );
                                        txt_account_status.setTextColor ( Color.parseColor ( "#595757" ) );
                                    }
                                    //设置按钮状态
                                    btn_ok.setVisibility ( View.GONE );
                                    btn_cancel.setVisibility ( View.VISIBLE );
                                }

                                @Override
                                public void beforeTextChanged ( CharSequence s, int start, int count, int after )
                                {
                                }

                                @Override
                                public void afterTextChanged ( Editable s )
                                {
                                }
                            } );
                            btn_ok.setOnClickListener ( new View.OnClickListener()
                            {
                                @Override
                                public void onClick ( View v )
                                {
                                    //关闭键盘
                                    imm.hideSoftInputFromWindow ( getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                                    // The verified account text becomes the button label. The
                                    // upload later sends it lowercased as ACL with IsShow true.
                                    btn_public.setText ( edit_account.getText().toString() );
                                    //标记公开标志为完成
                                    isPublicComplete = true;
                                    //进入判断报价数据是否完整状态
                                    CheckQuoteStatus();
                                    dialog.dismiss();
                                }
                            } );
                            btn_cancel.setOnClickListener ( new View.OnClickListener()
                            {
                                @Override
                                public void onClick ( View v )
                                {
                                    //关闭键盘
                                    imm.hideSoftInputFromWindow ( getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                                    // Closes without changing btn_public or the public flag.
                                    dialog.dismiss();
                                }
                            } );
                            dialog.show();
                        }
                    }
                } ).show();
            }
        } );
        // valid date
        btn_deadline.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                final Dialog dialog = new Dialog ( getActivity() );
                dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
                dialog.getWindow().setBackgroundDrawableResource ( android.R.color.transparent );
                dialog.setContentView ( R.layout.dialog_deadline );
                // The date is written as year/month/day with slashes. The upload sends the button
                // text as it is.
                final SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy/MM/dd" );
                Calendar nextYear = Calendar.getInstance();
                // Selectable dates run from today to two years ahead, with today preselected.
                nextYear.add ( Calendar.YEAR, 2 );
                final CalendarPickerView calendar = ( CalendarPickerView ) dialog.findViewById ( R.id.calendar_deadline );
                final Date today = new Date();
                calendar.init ( today, nextYear.getTime() ).withSelectedDate ( today );
                dialog.findViewById ( R.id.btn_ok ).setOnClickListener ( new View.OnClickListener()
                {
                    @Override
                    public void onClick ( View v )
                    {
                        // OK always writes the selected date. Cancel leaves the previous text,
                        // which may be empty and would then block sending.
                        btn_deadline.setText ( sdf.format ( calendar.getSelectedDate() ) );
                        dialog.dismiss();
                    }
                } );
                dialog.findViewById ( R.id.btn_cancel ).setOnClickListener ( new View.OnClickListener()
                {
                    @Override
                    public void onClick ( View v )
                    {
                        dialog.dismiss();
                    }
                } );
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom ( dialog.getWindow().getAttributes() );
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.show();
                // Applied after show so the full-width layout takes effect on the window the
                // dialog created.
                dialog.getWindow().setAttributes ( lp );
            }
        } );
        // CBM when CFS
        edit_cbm_min.addTextChangedListener ( new TextWatcher()
        {
            @Override
            public void onTextChanged ( CharSequence s, int start, int before, int count )
            {
                // Same lone-dot rule as the price fields. The minimum CBM has no completion flag
                // and is read only when sending.
                if ( ( s.toString().length() == 1 ) && ( s.toString().equals ( "." ) ) )
                {
                    edit_cbm_min.setText ( "0." );
                    edit_cbm_min.setSelection ( edit_cbm_min.getText().length() );
                }
            }

            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged ( Editable s )
            {
            }
        } );
        // send
        btn_send.setOnClickListener ( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                // Validates the form step by step, stopping at the first gap with a toast, and
                // fills mapSendData for PostQuoteData. This path ignores the is*Complete flags and
                // re-checks the field texts itself.
                final HashMap<String, Object> mapSendData = new HashMap<String, Object>();
                // From
                String strFromLoc = txt_from_loc.getText().toString().trim();
                // To
                String strToLoc = txt_to_loc.getText().toString().trim();
                // Carrier
                String strCarrier = txt_carrier.getText().toString().trim();
                // Checks run in order: departure, arrival, carrier, consign type, prices, closing
                // days, voyage, visibility and expiry date.
                if ( strFromLoc.equals ( "" ) )
                {
                    tm.ShowToast ( getString ( R.string.quote_upload_no_enter_from ) );
                }
                else if ( strToLoc.equals ( "" ) )
                {
                    tm.ShowToast ( getString ( R.string.quote_upload_no_enter_to ) );
                }
                else if ( strCarrier.equals ( "" ) )
                {
                    tm.ShowToast ( getString ( R.string.quote_upload_no_enter_carrier ) );
                }
                else
                {
                    // Same label cutting and carrier reassembly as CheckQuoteStatus. A carrier
                    // label without a newline throws here.
                    strFromLoc = strFromLoc.substring ( strFromLoc.indexOf ( "\n" ) + 1, strFromLoc.length() );
                    strToLoc = strToLoc.substring ( strToLoc.indexOf ( "\n" ) + 1, strToLoc.length() );
                    strCarrier = strCarrier.substring ( strCarrier.indexOf ( "\n" ) + 1, strCarrier.length() ) + " - " +
                                 strCarrier.substring ( 0, strCarrier.indexOf ( "\n" ) );
                    //put
                    mapSendData.put ( "LocationDeparture", strFromLoc );
                    mapSendData.put ( "LocationArrival", strToLoc );
                    mapSendData.put ( "Carrier", strCarrier );
                    // Consign Type
                    String strConsignType = "";
                    if ( btn_consign_type.getText().toString().equals ( getString ( R.string.consign_type_cy ) ) )
                    {
                        strConsignType = "CY";
                    }
                    else if ( btn_consign_type.getText().toString().equals ( getString ( R.string.consign_type_cfs ) ) )
                    {
                        strConsignType = "CFS";
                    }
                    // An unrecognised consign button text is treated as no type chosen.
                    if ( strConsignType.equals ( "" ) )
                    {
                        tm.ShowToast ( getString ( R.string.quote_upload_no_enter_shipping_way ) );
                    }
                    else
                    {
                        // ConsignType
                        mapSendData.put ( "ConsignType", strConsignType );
                        // Prices
                        String Price_20 = edit_cy20_price.getText().toString().trim();
                        String Price_40 = edit_cy40_price.getText().toString().trim();
                        String Price_40HQ = edit_cy40hq_price.getText().toString().trim();
                        String Price_45 = edit_cy45_price.getText().toString().trim();
                        String Price_CBM = edit_cbm.getText().toString().trim();
                        // CBM Min
                        String MinCBM = edit_cbm_min.getText().toString().trim();
                        // CY
                        if ( strConsignType.equals ( "CY" ) )
                        {
                            // CY needs at least one container price. Empty ones are sent as 0, and
                            // the CFS-only fields are zeroed so stale values are not sent.
                            if ( Price_20.equals ( "" ) && Price_40.equals ( "" ) && Price_40HQ.equals ( "" ) && Price_45.equals ( "" ) )
                            {
                                tm.ShowToast ( getString ( R.string.quote_upload_no_enter_price ) );
                                return;
                            }
                            // put
                            if ( Price_20.equals ( "" ) )
                            {
                                mapSendData.put ( "Price_20", 0 );
                            }
                            else
                            {
                                mapSendData.put ( "Price_20", Double.parseDouble ( Price_20 ) );
                            }
                            if ( Price_40.equals ( "" ) )
                            {
                                mapSendData.put ( "Price_40", 0 );
                            }
                            else
                            {
                                mapSendData.put ( "Price_40", Double.parseDouble ( Price_40 ) );
                            }
                            if ( Price_40HQ.equals ( "" ) )
                            {
                                mapSendData.put ( "Price_40HQ", 0 );
                            }
                            else
                            {
                                mapSendData.put ( "Price_40HQ", Double.parseDouble ( Price_40HQ ) );
                            }
                            if ( Price_45.equals ( "" ) )
                            {
                                mapSendData.put ( "Price_45", 0 );
                            }
                            else
                            {
                                mapSendData.put ( "Price_45", Double.parseDouble ( Price_45 ) );
                            }
                            mapSendData.put ( "Price_CBM", 0 );
                            mapSendData.put ( "MinCBM", 0 );
                        }
                        // CFS
                        else if ( strConsignType.equals ( "CFS" ) )
                        {
                            // CFS requires the per-CBM price. The minimum CBM is optional and
                            // defaults to 0, and the container prices are zeroed.
                            if ( Price_CBM.equals ( "" ) )
                            {
                                tm.ShowToast ( getString ( R.string.quote_upload_no_enter_price ) );
                                return;
                            }
                            // put
                            mapSendData.put ( "Price_CBM", Double.parseDouble ( Price_CBM ) );
                            if ( MinCBM.equals ( "" ) )
                            {
                                mapSendData.put ( "MinCBM", 0 );
                            }
                            else
                            {
                                mapSendData.put ( "MinCBM", Double.parseDouble ( MinCBM ) );
                            }
                            mapSendData.put ( "Price_20", 0 );
                            mapSendData.put ( "Price_40", 0 );
                            mapSendData.put ( "Price_40HQ", 0 );
                            mapSendData.put ( "Price_45", 0 );
                        }
                        //Other Expenses
                        mapSendData.put ( "OtherExpenses", ary_other_expense_select );
                        //Restriction
                        // put
                        mapSendData.put ( "Restriction", edit_restriction.getText().toString().trim() );
                        // Closing Day
                        if ( btn_closing_day.getText().toString().trim().equals ( "" ) )
                        {
                            tm.ShowToast ( getString ( R.string.quote_upload_no_enter_closing_day ) );
                        }
                        else
                        {
                            // The closing-day label was non-empty, so at least one code is "1".
                            // Serialised as seven comma-separated codes.
                            String strClosingDay = "";
                            for ( int i = 0; i < ary_closing_day.size(); i++ )
                            {
                                strClosingDay += ary_closing_day.get ( i ).get ( "closing_day_code" );
                                if ( i != ary_closing_day.size() - 1 )
                                {
                                    strClosingDay += ",";
                                }
                            }
                            //put
                            mapSendData.put ( "ClosingDay", strClosingDay );
                            // Voyage
                            String strVoyage = edit_voyage.getText().toString().trim();
                            if ( strVoyage.equals ( "" ) )
                            {
                                tm.ShowToast ( getString ( R.string.quote_upload_no_enter_expected_day ) );
                            }
                            else
                            {
                                // Voyage must be a whole number. Example: "30" is accepted while
                                // "30.5" shows the numeric-days toast and aborts.
                                try
                                {
                                    //put
                                    mapSendData.put ( "Voyage", Integer.valueOf ( strVoyage ).intValue() );
                                }
                                catch ( Exception e )
                                {
                                    tm.ShowToast ( getString ( R.string.quote_upload_expected_day_num ) );
                                    return;
                                }
                                // Maps the visibility label to IsShow and ACL. Both not-public
                                // strings hide the quote; any text other than the three fixed
                                // labels is a designated account, sent lowercased.
                                if ( btn_public.getText().toString().trim().equals ( "" ) )
                                {
                                    tm.ShowToast ( getString ( R.string.quote_upload_no_enter_public ) );
                                }
                                else
                                {
                                    //IsShow
                                    if ( btn_public.getText().toString().trim().equals ( getString ( R.string.quote_update_public_to_all ) ) )
                                    {
                                        mapSendData.put ( "IsShow", true );
                                        //put
                                        mapSendData.put ( "ACL", "" );
                                    }
                                    else if ( btn_public.getText().toString().trim().equals ( getString ( R.string.quote_upload_no_public ) ) ||
                                            btn_public.getText().toString().trim().equals ( getString ( R.string.quote_update_not_public ) ) )
                                    {
                                        mapSendData.put ( "IsShow", false );
                                        //put
                                        mapSendData.put ( "ACL", "" );
                                    }
                                    else
                                    {
                                        //put - IsShow
                                        mapSendData.put ( "IsShow", true );
                                        //put - ACL
                                        mapSendData.put ( "ACL", btn_public.getText().toString().trim().toLowerCase() );
                                    }
                                    // The expiry date is required; the remaining flags are fixed
                                    // to false.
                                    if ( btn_deadline.getText().toString().trim().equals ( "" ) )
                                    {
                                        tm.ShowToast ( getString ( R.string.quote_upload_no_enter_expiration_date ) );
                                    }
                                    else
                                    {
                                        //Validdate
                                        //put
                                        mapSendData.put ( "ValidDate", btn_deadline.getText().toString().trim() );
                                        //Serial :Auto == -1 | update == N
                                        if ( Serial == 0 )
                                        {
                                            //put
                                            mapSendData.put ( "Serial", -1 );
                                        }
                                        else
                                        {
                                            //put
                                            mapSendData.put ( "Serial", Serial );
                                        }
                                        //IsAllowLateCome
                                        //put
                                        mapSendData.put ( "IsAllowLateCome", false );
                                        //IsAllowMonthlyPay
                                        //put
                                        mapSendData.put ( "IsAllowMonthlyPay", false );
                                        //Judge feilds
                                        if ( !txt_costs_name.getText().toString().trim().equals ( "" ) ||
                                                !edit_costs_price.getText().toString().trim().equals ( "" ) ||
                                                !txt_costs_currency.getText().toString().trim().equals ( "" ) )
                                        {
                                            // Leftover text in any draft charge field triggers a
                                            // prompt before uploading, since an unadded charge
                                            // would be lost.
                                            final Dialog dialog = new Dialog ( getActivity() );
                                            dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
                                            dialog.setContentView ( R.layout.dialog_check_field );
                                            dialog.findViewById ( R.id.btn_continue ).setOnClickListener ( new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick ( View v )
                                                {
                                                    // Continue only closes the prompt so the user can
                                                    // finish or clear the draft. The upload happens
                                                    // through the cancel button.
                                                    dialog.dismiss();
                                                }
                                            } );
                                            dialog.findViewById ( R.id.btn_cancel ).setOnClickListener ( new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick ( View v )
                                                {
                                                    dialog.dismiss();
                                                    // 发送网络请求
                                                    tm.ShowToast ( getString ( R.string.quote_uploading ) );
                                                    // Uploads with the map built above; the draft charge
                                                    // is not included.
                                                    PostQuoteData ( mapSendData );
                                                }
                                            } );
                                            dialog.show();
                                        }
                                        else
                                        {
                                            // No draft text remains, so the upload starts at once.
                                            tm.ShowToast ( getString ( R.string.quote_uploading ) );
                                            // 发送网络请求
                                            PostQuoteData ( mapSendData );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } );
    }

    /**
     * Binds every view field from the fragment layout and loads the status animations. It must run
     * before EventHandler and before any prefill code writes to these views.
     */
    private void InitView ( View v )
    {
        // from favorite & match
        txt_favorite_num = ( TextView ) v.findViewById ( R.id.txt_favorite_num );
        txt_match_num = ( TextView ) v.findViewById ( R.id.txt_match_num );
        //from
        txt_from_loc = ( TextView ) v.findViewById ( R.id.txt_from_loc );
        txt_to_loc = ( TextView ) v.findViewById ( R.id.txt_to_loc );
        //carrier
        txt_carrier = ( TextView ) v.findViewById ( R.id.txt_carrier );
        //Consign Type
        btn_consign_type = ( Button ) v.findViewById ( R.id.btn_consign_type );
        lly_cfs = ( LinearLayout ) v.findViewById ( R.id.lly_cfs );
        lly_cy = ( LinearLayout ) v.findViewById ( R.id.lly_cy );
        //cbm
        edit_cbm = ( EditText ) v.findViewById ( R.id.edit_cbm );
        edit_cbm_min = ( EditText ) v.findViewById ( R.id.edit_cbm_min );
        edit_cy20_price = ( EditText ) v.findViewById ( R.id.edit_cy20_price );
        edit_cy40_price = ( EditText ) v.findViewById ( R.id.edit_cy40_price );
        edit_cy40hq_price = ( EditText ) v.findViewById ( R.id.edit_cy40hq_price );
        edit_cy45_price = ( EditText ) v.findViewById ( R.id.edit_cy45_price );
        rly_costs_name = ( RelativeLayout ) v.findViewById ( R.id.rly_costs_name );
        txt_costs_name = ( TextView ) v.findViewById ( R.id.txt_costs_name );
        edit_costs_price = ( EditText ) v.findViewById ( R.id.edit_costs_price );
        rly_costs_currency = ( RelativeLayout ) v.findViewById ( R.id.rly_costs_currency );
        txt_costs_currency = ( TextView ) v.findViewById ( R.id.txt_costs_currency );
        img_add_other_costs = ( ImageView ) v.findViewById ( R.id.img_add_other_costs );
        //other expense
        lly_other_costs = ( LinearLayout ) v.findViewById ( R.id.lly_other_costs );
        //Restriction
        edit_restriction = ( EditText ) v.findViewById ( R.id.edit_restriction );
        //closing day
        btn_closing_day = ( Button ) v.findViewById ( R.id.btn_closing_day );
        //Voyage -- day
        edit_voyage = ( EditText ) v.findViewById ( R.id.edit_voyage );
        //public
        btn_public = ( Button ) v.findViewById ( R.id.btn_public );
        //Validate date
        btn_deadline = ( Button ) v.findViewById ( R.id.btn_deadline );
        //发送按钮
        btn_send = ( Button ) v.findViewById ( R.id.btn_send );
        //上传信息状态效果
        view_status = v.findViewById ( R.id.view_status );
        view_status_mask = v.findViewById ( R.id.view_status_mask );
        //上传信息状态文字
        txt_send_status = ( TextView ) v.findViewById ( R.id.txt_send_status );
        // The status-text animation is loaded once and reused for every verification result.
        anim_shift_up_order_update_status = AnimationUtils.loadAnimation ( getActivity(), R.anim.anim_shift_up_order_update_status );
        // Plays the animation once at start-up, before any status text has been set.
        txt_send_status.startAnimation ( anim_shift_up_order_update_status );
        //向右平移的动画
        anim_shift_right = AnimationUtils.loadAnimation ( getActivity(), R.anim.anim_shift_right );
        //上传信息状态等待动画
        progress_wheel = ( ProgressWheel ) v.findViewById ( R.id.progress_wheel );
        // 背景光效果
        img_circle_bg = ( ImageView ) v.findViewById ( R.id.img_circle_bg );
    }
}
