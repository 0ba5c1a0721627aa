/*
 * Shows a fixed list of five sample ocean-freight quotes in a ListView, under a toolbar whose back
 * arrow closes the screen. onCreate finds the list, fills aryData with hard-coded rows, then binds
 * them through a SimpleAdapter. Its getView override first lets the column mapping copy the text
 * fields, then sets what that mapping can't express: star icons, a voyage length, currency, which
 * freight panel shows, and one weekday label per ClosingDay flag. aryData is the list the adapter
 * holds, so the order InitView, SetData, SetAdapter matters.
 */
package com.peltevan.client;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleListActivity extends AppCompatActivity {
    private ListView list_data;
    private SimpleAdapter adapter;
    /**
     * Rows as key-to-string maps. The adapter keeps this same list object, so SetData refills it
     * in place instead of replacing it.
     */
    private ArrayList<HashMap<String,String>> aryData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 設置返回鍵的圖案顏色
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP paints the dark gray only over the arrow's opaque pixels and keeps its
        // transparency, so only the arrow's color changes.
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // The tinted arrow becomes an up button whose clicks reach onOptionsItemSelected as
        // android.R.id.home. The title text is hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // InitView must run first because SetAdapter calls setAdapter on list_data. SetData must
        // come before SetAdapter so the adapter is built over a filled list.
        InitView();
        SetData();
        SetAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home button is handled. Returning false for any other item lets the framework
        // keep dispatching it.
        switch (item.getItemId())
        {
            case android.R.id.home:
                // 返回鍵
                finish();
                return true;
        }
        return false;
    }

    /**
     * Creates the adapter once and binds it to list_data. Later calls only notify it, which works
     * because aryData is still the list object the adapter was built with.
     */
    private void SetAdapter()
    {
        if (adapter == null)
        {
            // Keys in the first array pair by position with view ids in the second, so both arrays
            // must keep the same length and order. For example, the fourth key, Freight40HQ, fills
            // txt_cy40hq. ClosingDay has no pair here and is handled in getView.
            adapter = new SimpleAdapter(SimpleListActivity.this,aryData,R.layout.item_search_result,
                    new String[]{
                            "RatingText",
                            "Freight20",
                            "Freight40",
                            "Freight40HQ",
                            "Freight45HQ",
                            "FreightCBM",
                            "CompanyName",
                            "CarrierChinese",
                            "CarrierEnglish",
                            "LocationDepartureChineseText",
                            "LocationDepartureEnglishText",
                            "LocationArrivalChineseText",
                            "LocationArrivalEnglishText"
                    },
                    new int[]{
                            R.id.txt_star,
                            R.id.txt_cy20,
                            R.id.txt_cy40,
                            R.id.txt_cy40hq,
                            R.id.txt_cy45,
                            R.id.txt_cfs,
                            R.id.txt_company,
                            R.id.txt_carrier_chinese,
                            R.id.txt_carrier_english,
                            R.id.txt_loc_from,
                            R.id.txt_loc_from_eng,
                            R.id.txt_loc_to,
                            R.id.txt_loc_to_eng}){

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // super.getView inflates or reuses the row and binds the thirteen mapped
                    // texts, and everything below overrides or adds to that row. Rows are
                    // recycled, so any visibility or image set here must be set on every call.
                    // Otherwise a value left from an earlier row would show.
                    View view = super.getView(position, convertView, parent);
                    ImageView img_reward = (ImageView) view.findViewById(R.id.img_reward);
                    ImageView img_star01 = (ImageView) view.findViewById(R.id.img_star01);
                    ImageView img_star02 = (ImageView) view.findViewById(R.id.img_star02);
                    ImageView img_star03 = (ImageView) view.findViewById(R.id.img_star03);
                    ImageView img_star04 = (ImageView) view.findViewById(R.id.img_star04);
                    ImageView img_star05 = (ImageView) view.findViewById(R.id.img_star05);
                    TextView txt_monday = (TextView) view.findViewById(R.id.txt_monday);
                    TextView txt_tuesday = (TextView) view.findViewById(R.id.txt_tuesday);
                    TextView txt_wednesday = (TextView) view.findViewById(R.id.txt_wednesday);
                    TextView txt_thursday = (TextView) view.findViewById(R.id.txt_thursday);
                    TextView txt_friday = (TextView) view.findViewById(R.id.txt_friday);
                    TextView txt_saturday = (TextView) view.findViewById(R.id.txt_saturday);
                    TextView txt_sunday = (TextView) view.findViewById(R.id.txt_sunday);
                    ImageView img_favorite = (ImageView) view.findViewById(R.id.img_favorite);
                    TextView txt_voyage = (TextView) view.findViewById(R.id.txt_voyage);
                    // Every row shows the same "5" plus the localized day word. No row key
                    // supplies the voyage length.
                    txt_voyage.setText("5 "+getString(R.string.day));
                    ImageView img_carrier = (ImageView) view.findViewById(R.id.img_carrier);
                    img_carrier.setImageResource(R.drawable.icon_gray_sea02);
                    LinearLayout lly_freight_air = (LinearLayout) view.findViewById(R.id.lly_freight_air);
                    LinearLayout lly_freight_ocean_cy = (LinearLayout) view.findViewById(R.id.lly_freight_ocean_cy);
                    LinearLayout lly_freight_ocean_cfs = (LinearLayout) view.findViewById(R.id.lly_freight_ocean_cfs);
                    // The air panel is INVISIBLE, so it still takes layout space, while the CFS
                    // panel is GONE and collapses. Only the CY container-price panel shows, and
                    // every row's FreightCBM is empty.
                    lly_freight_air.setVisibility(View.INVISIBLE);
                    lly_freight_ocean_cy.setVisibility(View.VISIBLE);
                    lly_freight_ocean_cfs.setVisibility(View.GONE);
                    TextView txt_currency_cy = (TextView) view.findViewById(R.id.txt_currency_cy);
                    txt_currency_cy.setText("USD");
                    img_reward.setVisibility(View.GONE);
                    img_favorite.setImageResource(R.drawable.icon_black_heart);

                    // Every row gets four full stars and one gray one. RatingText only reaches
                    // txt_star as text.
                    img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                    img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));

                    // 結關日以逗號分隔，依序為週日至週六
                    String strClosingDay = aryData.get(position).get("ClosingDay").toString();
                    // A flag that is neither "1" nor "0" leaves that label's visibility as the
                    // recycled view had it.
                    if (strClosingDay.substring(0, 1).equals("1"))
                        txt_sunday.setVisibility(View.VISIBLE);
                    else if(strClosingDay.substring(0, 1).equals("0"))
                        txt_sunday.setVisibility(View.GONE);


                    if (strClosingDay.substring(2, 3).equals("1"))
                        txt_monday.setVisibility(View.VISIBLE);
                    else if(strClosingDay.substring(2, 3).equals("0"))
                        txt_monday.setVisibility(View.GONE);

                    if (strClosingDay.substring(4, 5).equals("1"))
                        txt_tuesday.setVisibility(View.VISIBLE);
                    else if(strClosingDay.substring(4, 5).equals("0"))
                        txt_tuesday.setVisibility(View.GONE);

                    if (strClosingDay.substring(6, 7).equals("1"))
                        txt_wednesday.setVisibility(View.VISIBLE);
                    else if(strClosingDay.substring(6, 7).equals("0"))
                        txt_wednesday.setVisibility(View.GONE);

                    if (strClosingDay.substring(8, 9).equals("1"))
                        txt_thursday.setVisibility(View.VISIBLE);
                    else if(strClosingDay.substring(8, 9).equals("0"))
                        txt_thursday.setVisibility(View.GONE);

                    if (strClosingDay.substring(10, 11).equals("1"))
                        txt_friday.setVisibility(View.VISIBLE);
                    else if(strClosingDay.substring(10, 11).equals("0"))
                        txt_friday.setVisibility(View.GONE);

                    if (strClosingDay.substring(12, 13).equals("1"))
                        txt_saturday.setVisibility(View.VISIBLE);
                    else if(strClosingDay.substring(12, 13).equals("0"))
                        txt_saturday.setVisibility(View.GONE);
                    return view;
                }
            };
            list_data.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills aryData with five hard-coded quotes. A repeat call clears the existing list instead of
     * allocating a new one, so the adapter keeps a valid reference. Every row needs a ClosingDay
     * key, because getView reads it for each position.
     */
    private void SetData()
    {
        if (aryData == null)
            aryData = new ArrayList<>();
        else
            aryData.clear();

        HashMap<String,String> mapData = new HashMap<>();
        // Flags run Sunday to Saturday. This row closes on Monday, Tuesday, Thursday and Friday.
        mapData.put("ClosingDay","0,1,1,0,1,1,0");
        mapData.put("RatingText","4.0");
        mapData.put("Freight20","500");
        mapData.put("Freight40","700");
        mapData.put("Freight40HQ","1000");
        mapData.put("Freight45HQ","1100");
        // The empty CBM freight still gets a key, so the adapter binds an empty string to txt_cfs.
        // getView hides that panel anyway.
        mapData.put("FreightCBM","");
        mapData.put("CompanyName","範例貨運企業");
        mapData.put("CarrierChinese","長榮海運股份有限公司");
        mapData.put("CarrierEnglish","Evergreen Marine Corp Ltd");
        // Place texts hold city and country separated by a semicolon and are shown exactly as
        // stored.
        mapData.put("LocationDepartureChineseText","基隆;台灣");
        mapData.put("LocationDepartureEnglishText", "KEELUNG;TAIWAN");
        mapData.put("LocationArrivalChineseText","新加坡;新加坡");
        mapData.put("LocationArrivalEnglishText","SINGAPORE;SINGAPORE");
        aryData.add(mapData);

        HashMap<String,String> mapData1 = new HashMap<>();
        // Only the Tuesday flag differs from the first row, so this row hides the Tuesday label.
        mapData1.put("ClosingDay","0,1,0,0,1,1,0");
        mapData1.put("RatingText","4.0");
        mapData1.put("Freight20","600");
        mapData1.put("Freight40","800");
        mapData1.put("Freight40HQ","1100");
        mapData1.put("Freight45HQ","1300");
        mapData1.put("FreightCBM","");
        mapData1.put("CompanyName","範例貨運企業");
        mapData1.put("CarrierChinese","長榮海運股份有限公司");
        mapData1.put("CarrierEnglish","Evergreen Marine Corp Ltd");
        mapData1.put("LocationDepartureChineseText","花蓮;台灣");
        mapData1.put("LocationDepartureEnglishText", "HUALIAN;TAIWAN");
        mapData1.put("LocationArrivalChineseText","曼谷;泰國");
        mapData1.put("LocationArrivalEnglishText","BANGKOK;THAILAND");
        aryData.add(mapData1);

        HashMap<String,String> mapData2 = new HashMap<>();
        mapData2.put("ClosingDay","0,1,1,1,1,1,0");
        mapData2.put("RatingText","4.0");
        mapData2.put("Freight20","800");
        mapData2.put("Freight40","900");
        mapData2.put("Freight40HQ","1000");
        mapData2.put("Freight45HQ","1100");
        mapData2.put("FreightCBM","");
        mapData2.put("CompanyName","範例貨運企業");
        mapData2.put("CarrierChinese","長榮海運股份有限公司");
        mapData2.put("CarrierEnglish","Evergreen Marine Corp Ltd");
        mapData2.put("LocationDepartureChineseText","高雄;台灣");
        mapData2.put("LocationDepartureEnglishText", "KAOHSIUNG;TAIWAN");
        mapData2.put("LocationArrivalChineseText","河內;越南");
        mapData2.put("LocationArrivalEnglishText","HANOI;VIETNAM");
        aryData.add(mapData2);

        HashMap<String,String> mapData3 = new HashMap<>();
        mapData3.put("ClosingDay","0,1,1,0,0,1,0");
        mapData3.put("RatingText","4.0");
        mapData3.put("Freight20","800");
        mapData3.put("Freight40","900");
        mapData3.put("Freight40HQ","1200");
        mapData3.put("Freight45HQ","1300");
        mapData3.put("FreightCBM","");
        mapData3.put("CompanyName","範例貨運企業");
        mapData3.put("CarrierChinese","長榮海運股份有限公司");
        mapData3.put("CarrierEnglish","Evergreen Marine Corp Ltd");
        mapData3.put("LocationDepartureChineseText","台中;台灣");
        mapData3.put("LocationDepartureEnglishText", "TAICHUNG;TAIWAN");
        mapData3.put("LocationArrivalChineseText","檳城;馬來西亞");
        mapData3.put("LocationArrivalEnglishText","PENANG;MALAYSIA");
        aryData.add(mapData3);

        HashMap<String,String> mapData4 = new HashMap<>();
        mapData4.put("ClosingDay","0,1,1,1,0,1,0");
        mapData4.put("RatingText","4.0");
        mapData4.put("Freight20","800");
        mapData4.put("Freight40","900");
        mapData4.put("Freight40HQ","1200");
        mapData4.put("Freight45HQ","1300");
        mapData4.put("FreightCBM","");
        mapData4.put("CompanyName","範例貨運企業");
        mapData4.put("CarrierChinese","長榮海運股份有限公司");
        mapData4.put("CarrierEnglish","Evergreen Marine Corp Ltd");
        mapData4.put("LocationDepartureChineseText","蘇澳;台灣");
        mapData4.put("LocationDepartureEnglishText", "SUAO;TAIWAN");
        mapData4.put("LocationArrivalChineseText","馬尼拉;菲律賓");
        mapData4.put("LocationArrivalEnglishText","MANILA;PHILIPPINES");
        aryData.add(mapData4);
    }

    private void InitView()
    {
        list_data = (ListView) findViewById(R.id.list_data);
    }
}
