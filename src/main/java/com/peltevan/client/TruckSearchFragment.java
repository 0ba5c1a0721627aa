/*
 * Lets the user pick an import or export trade type and a departure and arrival location, then
 * asks a remote service for truck prices and opens a results screen. Locations come back through
 * onActivityResult: request 201 (search history) sets both ends, while 581 and 582 set only the
 * departure or the arrival. mapFrom and mapTo hold the chosen City and Region, and the text views
 * show them. The search button calls GetTransportPrice, which does the HTTP call on a background
 * thread and posts each outcome back through runOnUi. On success it records the address pair in
 * DBOpen and starts TruckSearchResultActivity.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ToastManagement;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class TruckSearchFragment extends Fragment{
    private TextView txt_from_loc, txt_to_loc, txt_trade_type_loc;
    private Button btn_search;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    /**
     * Both maps use the keys "City" and "Region". They stay null until a location result arrives
     * or the trade type is switched, and the success path in GetTransportPrice reads both.
     */
    private HashMap<String, String> mapFrom, mapTo;
    private ToastManagement tm;
    private DBOpen dbOpen;
    /**
     * Either "I" or "E". It starts as "I" in onActivityCreated, is sent to the location picker and
     * goes into the price query.
     */
    private String tradeType;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_truck_search, container, false);
    }
        
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        // Views must be bound before SetEvent attaches listeners to them. tm and dbOpen are
        // created afterwards and are only used once a click or result arrives.
        InitView(v);
        SetEvent();
        tm = new ToastManagement(getActivity());
        dbOpen = new DBOpen(getActivity());
        tradeType = "I";
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Result of ToSearchRecord: the extras carry CityFrom, RegionFrom, CityTo and RegionTo,
        // and both maps are refilled from them.
        if(resultCode == activity.RESULT_OK && requestCode == 201){
            String strFrom, strTo;
            if(mapFrom == null)
                mapFrom = new HashMap<String, String>();
            else
                mapFrom.clear();
            if(mapTo == null)
                mapTo = new HashMap<String, String>();
            else
                mapTo.clear();
            Bundle bundleResult = data.getExtras();
            mapFrom.put("City", bundleResult.get("CityFrom").toString());
            mapFrom.put("Region", bundleResult.get("RegionFrom").toString());
            mapTo.put("City", bundleResult.get("CityTo").toString());
            mapTo.put("Region", bundleResult.get("RegionTo").toString());
            
            strFrom = mapFrom.get("City") + mapFrom.get("Region");
            strTo = mapTo.get("City") + mapTo.get("Region");
            
            // A line break at index above 0 sends the text through
            // PublicTools.SetSearchTruckLocString. Example: City "X" and Region "\nY" give "X\nY",
            // where the break is at 1. A text starting with "\n" has index 0 and is shown
            // unchanged.
            if(strFrom.indexOf("\n") > 0)
                txt_from_loc.setText(PublicTools.SetSearchTruckLocString(strFrom));
            else
                txt_from_loc.setText(strFrom);
            if(strTo.indexOf("\n") > 0)
                txt_to_loc.setText(PublicTools.SetSearchTruckLocString(strTo));
            else
                txt_to_loc.setText(strTo);
        }
        else if(activity.RESULT_OK == resultCode && requestCode == 581){
            String strCity, strRegion, strFrom;
            Bundle bundleResult = data.getExtras();
            strCity = bundleResult.get("City").toString();
            strRegion = bundleResult.get("Region").toString();
            
            if(mapFrom == null)
                mapFrom = new HashMap<String, String>();
            else
                mapFrom.clear();
            mapFrom.put("City", strCity);
            mapFrom.put("Region", strRegion);
            
            strFrom = strCity + strRegion;
            if(strFrom.indexOf("\n") > 0)
                txt_from_loc.setText(PublicTools.SetSearchTruckLocString(strFrom));
            else
                txt_from_loc.setText(strFrom);
            
        }
        else if(activity.RESULT_OK == resultCode && requestCode == 582){
            String strCity, strRegion, strTo;
            Bundle bundleResult = data.getExtras();
            strCity = bundleResult.get("City").toString();
            strRegion = bundleResult.get("Region").toString();
            
            if(mapTo == null)
                mapTo = new HashMap<String, String>();
            else
                mapTo.clear();
            mapTo.put("City", strCity);
            mapTo.put("Region", strRegion);
            
            strTo = strCity + strRegion;
            if(strTo.indexOf("\n") > 0)
                txt_to_loc.setText(PublicTools.SetSearchTruckLocString(strTo));
            else
                txt_to_loc.setText(strTo);
        }
    }
    
    /**
     * Public entry point that opens the search history. Its reply is handled by the request code
     * 201 branch of onActivityResult.
     */
    public void ToSearchRecord(){
        Intent intent = new Intent(getActivity(), TruckSearchRecordActivity.class);
        
        TruckSearchFragment.this.startActivityForResult(intent, 201);
    }
    
    /**
     * Posts the runnable to the UI thread while the fragment still has its activity.
     */
    private void runOnUi(final Runnable runnable){
        Activity activity = getActivity();
        if(activity == null) return;
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // Checked again inside the posted task because the fragment can lose its activity
                // between posting and running.
                if(getActivity() != null) runnable.run();
            }
        });
    }
    
    private void GetTransportPrice(){
        // Addresses are built from the displayed texts, not from the maps. If encoding throws,
        // they remain empty strings and the query is still sent.
        String fromAddr = "", toAddr = "";
        try {
            // Multi-line locations send only the part after the first line break
            if(txt_from_loc.getText().toString().indexOf("\n") > 0)
                fromAddr = URLEncoder.encode(txt_from_loc.getText().toString().substring(txt_from_loc.getText().toString().indexOf("\n") + 1, txt_from_loc.getText().toString().length()), "UTF-8");
            else
                fromAddr = URLEncoder.encode(txt_from_loc.getText().toString(), "UTF-8");
            if(txt_to_loc.getText().toString().indexOf("\n") > 0)
                toAddr = URLEncoder.encode(txt_to_loc.getText().toString().substring(txt_to_loc.getText().toString().indexOf("\n") + 1, txt_to_loc.getText().toString().length()), "UTF-8");
            else
                toAddr = URLEncoder.encode(txt_to_loc.getText().toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            
            e.printStackTrace();
        }
        
        // Each encoded address is placed inside single quotes in the function-call path. tradeType
        // is inserted as is.
        final String serverUrl = "https://www.shipping-rates.example/api/odata/Transportation_Request/Func.Query_Truck(addressDEP='"+fromAddr+"',addressARR='"+toAddr+"',tradeType='"+tradeType+"')";
        Log.i("YOzURL", serverUrl);
        
        // The spinner and its backdrop are shown on the UI thread before the thread starts, and
        // the finally block always hides them again.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        
        Thread thread = new Thread(){
            
            @Override
            public void run(){
                HttpURLConnection connection = null;
                
                try{
                    URL url = new URL(serverUrl);
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setRequestMethod("GET");
                    
                    SharedPreferences pref = Application.getPreferences();
                    // Basic authentication from the stored credentials: "UserName:Password" is
                    // Base64-encoded and prefixed with "Basic ". Missing preferences give just
                    // ":".
                    String originalInput = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
                    String encodedString = "Basic " + new String(new Base64().encode(originalInput.getBytes()));
                    connection.setRequestProperty("Authorization", encodedString);
                    
                    // Only 200, 404, 400 and 500 get a reaction. Any other status ends with the
                    // spinner hidden and no message.
                    if(connection.getResponseCode() == 200){
                        
                        InputStream is = connection.getInputStream();
                        JsonReader reader = new JsonReader(new InputStreamReader(is));
                        JsonParser parser = new JsonParser();
                        // Parsing happens on the worker thread. Reading fields and starting the
                        // next screen are done later on the UI thread.
                        final JsonElement rootElement = parser.parse(reader);
                        reader.close();
                        
                        runOnUi(new Runnable(){
                            
                            @Override
                            public void run(){
                                // Deleting any matching pair before adding it keeps each pair once
                                // in the history, carrying the newest timestamp.
                                dbOpen.DeleteTruckAddressRepeat(mapFrom.get("City"), mapFrom.get("Region"), mapTo.get("City"), mapTo.get("Region"));
                                dbOpen.AddTruckPairAddress(mapFrom.get("City"), mapFrom.get("Region"), mapTo.get("City"), mapTo.get("Region"), dbOpen.CurrentDateAndTime());
                                
                                // The root must be an object with a "Prices" array, and each
                                // element must have modelId, modelName, Price, maxLoad and maxCBM.
                                // Numbers are stored via String.valueOf(double), so 1200 becomes
                                // "1200.0".
                                JsonArray jsonAryPrice = rootElement.getAsJsonObject().get("Prices").getAsJsonArray();
                                ArrayList<HashMap<String, String>> aryPrice = new ArrayList<HashMap<String, String>>();
                                for(int i = 0; i < jsonAryPrice.size(); i++){
                                    HashMap<String, String> mapPrice = new HashMap<String, String>();
                                    mapPrice.put("modelId", jsonAryPrice.get(i).getAsJsonObject().get("modelId").getAsString());
                                    mapPrice.put("modelName", jsonAryPrice.get(i).getAsJsonObject().get("modelName").getAsString());
                                    mapPrice.put("Price", String.valueOf(jsonAryPrice.get(i).getAsJsonObject().get("Price").getAsDouble()));
                                    mapPrice.put("maxLoad", String.valueOf(jsonAryPrice.get(i).getAsJsonObject().get("maxLoad").getAsDouble()));
                                    mapPrice.put("maxCBM", String.valueOf(jsonAryPrice.get(i).getAsJsonObject().get("maxCBM").getAsDouble()));
                                    
                                    aryPrice.add(mapPrice);
                                }
                                
                                Intent intent = new Intent(TruckSearchFragment.this.getActivity(), TruckSearchResultActivity.class);
                                Bundle bundle = new Bundle();
                                // The price list and both maps go to the results screen as
                                // Serializable extras.
                                bundle.putSerializable("aryPrice", aryPrice);
                                bundle.putSerializable("mapFrom", mapFrom);
                                bundle.putSerializable("mapTo", mapTo);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    }
                    else if(connection.getResponseCode() == 404){
                        
                        runOnUi(new Runnable(){
                            
                            @Override
                            public void run(){
                                tm.ShowToast("抱歉，找不到給定區域的卡拖車報價");
                            }
                        });
                    }
                    else if(connection.getResponseCode() == 400){
                        
                        runOnUi(new Runnable(){
                            
                            @Override
                            public void run(){
                                tm.ShowToast("其他錯誤");
                            }
                        });
                    }
                    else if(connection.getResponseCode() == 500){
                        
                        runOnUi(new Runnable(){
                            
                            @Override
                            public void run(){
                                tm.ShowToast("非預期的錯誤，請回報");
                            }
                        });
                    }
                }
                catch(IOException e){
                    
                    // Covers failures while connecting, reading the status or parsing the stream.
                    // It shows the network-error string instead of a status message.
                    runOnUi(new Runnable(){
                        
                        @Override
                        public void run(){
                            tm.ShowToast(getString(R.string.chat_error_check_network));
                        }
                    });
                    
                    e.printStackTrace();
                }
                finally
                {
                    // Runs for every outcome, success included: it closes the connection and hides
                    // the spinner.
                    if(connection != null) connection.disconnect();
                    runOnUi(new Runnable(){
                        
                        @Override
                        public void run(){
                            progress_wheel.setVisibility(View.GONE);
                            img_circle_bg.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        
        thread.start();
    }
    
    private void SetEvent(){
        txt_trade_type_loc.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The action-sheet theme is applied to the host activity before the sheet is
                // built.
                getActivity().setTheme(R.style.ActionSheetStyleiOS7);
                String[] listShippingWayStr = {"進口", "出口"};
                
                ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setCancelButtonTitle("Cancel")
                .setOtherButtonTitles(listShippingWayStr)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener()
                {
                    
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel){}
                    
                    public void onOtherButtonClick(ActionSheet actionSheet, int index)
                    {
                        // Index 0 maps to "I" and index 1 to "E". Choosing the current type does
                        // nothing. Switching clears both maps and both location texts, so the
                        // search button then reports an empty field until new locations are
                        // picked.
                        if(index == 0){
                            if(!tradeType.equals("I")){
                                if(mapFrom == null)
                                    mapFrom = new HashMap<String, String>();
                                else
                                    mapFrom.clear();
                                if(mapTo == null)
                                    mapTo = new HashMap<String, String>();
                                else
                                    mapTo.clear();
                                txt_trade_type_loc.setText("進口");
                                txt_from_loc.setText("");
                                txt_to_loc.setText("");
                                tradeType = "I";
                            }
                        }
                        else if(index == 1){
                            if(!tradeType.equals("E")){
                                if(mapFrom == null)
                                    mapFrom = new HashMap<String, String>();
                                else
                                    mapFrom.clear();
                                if(mapTo == null)
                                    mapTo = new HashMap<String, String>();
                                else
                                    mapTo.clear();
                                txt_trade_type_loc.setText("出口");
                                txt_from_loc.setText("");
                                txt_to_loc.setText("");
                                tradeType = "E";
                            }
                        }
                    }
                }).show();
            }
        });
        
        txt_from_loc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchLocationTruckActivity.class);
                Bundle bundle = new Bundle();
                // The picker gets "type" ("from" or "to") and the current tradeType, and replies
                // under request code 581.
                bundle.putString("type", "from");
                bundle.putString("tradeType", tradeType);
                intent.putExtras(bundle);
                
                TruckSearchFragment.this.startActivityForResult(intent, 581);
            }
        });
        
        txt_to_loc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchLocationTruckActivity.class);
                Bundle bundle = new Bundle();
                // Same as the departure picker but with "to", replying under 582.
                bundle.putString("type", "to");
                bundle.putString("tradeType", tradeType);
                intent.putExtras(bundle);
                
                TruckSearchFragment.this.startActivityForResult(intent, 582);
            }
        });
        
        btn_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String fromLoc = txt_from_loc.getText().toString();
                String toLoc = txt_to_loc.getText().toString();
                
                // Only the displayed texts are checked. Both must be non-empty before a query is
                // sent.
                if(fromLoc.equals("") || toLoc.equals("")){
                    tm.ShowToast(getString(R.string.fill_field));
                }
                else{
                    GetTransportPrice();
                }
            }
        });
    }
    
    private void InitView(View v){
        // Binds every widget used by SetEvent and GetTransportPrice from the inflated
        // view_truck_search layout.
        txt_from_loc = (TextView)v.findViewById(R.id.txt_from_loc);
        txt_to_loc = (TextView)v.findViewById(R.id.txt_to_loc);
        txt_trade_type_loc = (TextView)v.findViewById(R.id.txt_trade_type_loc);
        btn_search = (Button)v.findViewById(R.id.btn_search);
        progress_wheel = (ProgressWheel)v.findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView)v.findViewById(R.id.img_circle_bg);
    }
}
