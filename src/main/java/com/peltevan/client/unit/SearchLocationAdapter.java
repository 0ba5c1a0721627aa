/*
 * Supplies rows to a pinned-section location picker. Each map in the main list names a row type: a
 * pinned header, an ordinary two-language location row, or one of three rows that hold a grid of
 * cities (popular, current, recorded). Tapping a city in any grid trims its "locName", stores it
 * in the caller's intent extras, and finishes the hosting Activity with RESULT_OK, which returns
 * the value to the screen that started it. The popular and current lists can be replaced through
 * setters and are read again on each bind. The recorded grid's adapter is built once and reused.
 */
package com.peltevan.client.unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltevan.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The context must be an Activity and the intent must already carry extras, because grid clicks
 * cast the context and add to getExtras().
 */
public class SearchLocationAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> aryLoc;
    private ArrayList<HashMap<String, String>> aryPopularCity;
    private ArrayList<HashMap<String, String>> aryCurrentCity;
    private ArrayList<HashMap<String, String>> aryRecordCity;
    private SimpleAdapter adapterPopularCity;
    private SimpleAdapter adapterCurrentCity;
    private SimpleAdapter adapterRecordCity;
    private Intent intent;

    public SearchLocationAdapter(ArrayList<HashMap<String, String>> aryLoc, ArrayList<HashMap<String, String>> aryPopularCity, ArrayList<HashMap<String, String>> aryCurrentCity, ArrayList<HashMap<String, String>> aryRecordCity, Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        this.aryLoc = aryLoc;
        this.aryPopularCity = aryPopularCity;
        this.aryCurrentCity = aryCurrentCity;
        this.aryRecordCity = aryRecordCity;
    }

    /**
     * The new list is used the next time the popular grid row is bound, because getView creates a
     * new SimpleAdapter for that row on every bind.
     */
    public void SetPopularCity(ArrayList<HashMap<String, String>> aryPopularCity) {
        this.aryPopularCity = aryPopularCity;
    }

    public void SetCurrentCity(ArrayList<HashMap<String, String>> aryCurrentCity) {
        this.aryCurrentCity = aryCurrentCity;
    }

    @Override
    public int getCount() {
        return aryLoc.size();
    }

    @Override
    public Object getItem(int position) {
        return aryLoc.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LocationItem item = new LocationItem();
        if (rowView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            if (getItemViewType(position) == 0) {
                rowView = layoutInflater.inflate(R.layout.item_search_loc_header, null);
            } else if (getItemViewType(position) == 1) {
                rowView = layoutInflater.inflate(R.layout.item_search_loc_body, null);
            } else if (getItemViewType(position) == 2 || getItemViewType(position) == 3 || getItemViewType(position) == 4) {
                rowView = layoutInflater.inflate(R.layout.item_search_location_special_body, null);
            }
        }
        // A recycled view always matches this position's type, because getViewTypeCount returns 5
        // and types 2 to 4 share one layout.
        if (getItemViewType(position) == 0) {
            item.txt_title = (TextView)rowView.findViewById(R.id.txt_title);
            item.txt_title.setText(aryLoc.get(position).get("locName").toString());
        } else if (getItemViewType(position) == 1) {
            item.txt_chinese = (TextView)rowView.findViewById(R.id.txt_chinese);
            item.txt_english = (TextView)rowView.findViewById(R.id.txt_english);
            // In the en_US locale only the English line is shown, with 15 px of padding above and
            // below to keep the row height.
            if (Locale.getDefault().toString().equals("en_US")) {
                item.txt_chinese.setVisibility(View.GONE);
                item.txt_english.setPadding(0, 15, 0, 15);
            } else {
                item.txt_chinese.setVisibility(View.VISIBLE);
            }
            try {
                String loc = aryLoc.get(position).get("locName").toString();
                // The expected form is "A;B\nC;D-E". The Chinese line becomes "A(B)". The English
                // half "C;D-E" becomes "C (D)-E": the part before ';', then the part up to the
                // last '-' in brackets, then the rest from that '-'. If any separator is missing,
                // substring throws and the catch shows the raw name on the English line.
                String locChinese = loc.substring(0, loc.indexOf(";")) + "(" + loc.substring(loc.indexOf(";") + 1, loc.indexOf("\n")) + ")";
                String locEnglish = loc.substring(loc.indexOf("\n") + 1, loc.length());
                locEnglish = locEnglish.substring(0, locEnglish.indexOf(";")) + " (" + locEnglish.substring(locEnglish.indexOf(";") + 1, locEnglish.lastIndexOf("-")) + ")" + locEnglish.substring(locEnglish.lastIndexOf("-"), locEnglish.length());
                item.txt_chinese.setText(locChinese);
                item.txt_english.setText(locEnglish);
            } catch (Exception e) {
                item.txt_chinese.setText("");
                item.txt_english.setText(aryLoc.get(position).get("locName"));
            }
        } else if (getItemViewType(position) == 2) {
            item.gv_location = (GridView)rowView.findViewById(R.id.gv_location);
            // The grid binds each city map's "shortName" to txt_city_name. The list field is read
            // again on each bind, so a list passed to SetPopularCity takes effect here.
            adapterPopularCity = new SimpleAdapter(context, aryPopularCity, R.layout.item_location_city, new String[] { "shortName" }, new int[] { R.id.txt_city_name });
            item.gv_location.setAdapter(adapterPopularCity);
            item.gv_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The part after the last '-' is dropped before the name is returned. Example:
                    // "A;B\nC;D-E" becomes "A;B\nC;D". A name with no '-' gives lastIndexOf -1 and
                    // throws.
                    String locName = aryPopularCity.get(position).get("locName");
                    locName = locName.substring(0, locName.lastIndexOf("-"));
                    Bundle bundle = intent.getExtras();
                    bundle.putString("locName", locName);
                    intent.putExtras(bundle);
                    ((Activity) context).setResult(-1, intent);
                    ((Activity) context).finish();
                }
            });
        } else if (getItemViewType(position) == 3) {
            item.gv_location = (GridView)rowView.findViewById(R.id.gv_location);
            adapterCurrentCity = new SimpleAdapter(context, aryCurrentCity, R.layout.item_location_city, new String[] { "shortName" }, new int[] { R.id.txt_city_name });
            item.gv_location.setAdapter(adapterCurrentCity);
            item.gv_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String locName = aryCurrentCity.get(position).get("locName");
                    locName = locName.substring(0, locName.lastIndexOf("-"));
                    Bundle bundle = intent.getExtras();
                    bundle.putString("locName", locName);
                    intent.putExtras(bundle);
                    ((Activity) context).setResult(-1, intent);
                    ((Activity) context).finish();
                }
            });
        } else if (getItemViewType(position) == 4) {
            item.gv_location = (GridView)rowView.findViewById(R.id.gv_location);
            // Built only on the first bind, so it stays tied to the list that existed at that
            // time. Later binds reuse the same adapter.
            if (adapterRecordCity == null) {
                adapterRecordCity = new SimpleAdapter(context, aryRecordCity, R.layout.item_location_city, new String[] { "shortName" }, new int[] { R.id.txt_city_name });
            }
                item.gv_location.setAdapter(adapterRecordCity);
                item.gv_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String locName = aryRecordCity.get(position).get("locName");
                        locName = locName.substring(0, locName.lastIndexOf("-"));
                        Bundle bundle = intent.getExtras();
                        bundle.putString("locName", locName);
                        intent.putExtras(bundle);
                        ((Activity) context).setResult(-1, intent);
                        ((Activity) context).finish();
                    }
                });
        }
        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        String type = aryLoc.get(position).get("type").toString();
        // The mapping is "head" to 0, "popular" to 2, "current" to 3, "record" to 4, and any other
        // value to 1 (an ordinary location). Only 0 is pinned.
        return type.equals("head") ? 0 : (type.equals("popular") ? 2 : (type.equals("current") ? 3 : (type.equals("record") ? 4 : 1)));
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 0;
    }

    static class LocationItem{
        TextView txt_title;
        TextView txt_chinese;
        TextView txt_english;
        GridView gv_location;
    }

}
