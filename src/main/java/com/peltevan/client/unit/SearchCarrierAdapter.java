/*
 * Supplies rows to a pinned-section list from a list of maps. A row whose "type" is "head" becomes
 * a pinned section header, and every other row shows its "carrierName" split into two text lines.
 * The list view calls getItemViewType for each position. That choice sets the layout getView
 * inflates and whether isItemViewTypePinned keeps the row pinned at the top. The list is kept by
 * reference, not copied.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltevan.client.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Row maps must contain "type" and "carrierName". A missing "type" throws when the view type is
 * looked up.
 */
public class SearchCarrierAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> aryCarrier;
    private String type;

    public SearchCarrierAdapter(ArrayList<HashMap<String, String>> aryCarrier, Context context, String type) {
        this.context = context;
        this.aryCarrier = aryCarrier;
        this.type = type;
    }

    @Override
    public int getCount() {
        return aryCarrier.size();
    }

    @Override
    public Object getItem(int position) {
        return aryCarrier.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // The holder only gathers this bind's view lookups and is not stored on the row.
        CarrierItem item = new CarrierItem();
        // A recycled convertView always matches this position's type, because getViewTypeCount and
        // getItemViewType keep header views and body views in separate pools.
        if (rowView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            if (getItemViewType(position) == 0) {
                rowView = layoutInflater.inflate(R.layout.item_search_loc_header, null);
            } else if (getItemViewType(position) == 1) {
                rowView = layoutInflater.inflate(R.layout.item_search_loc_body, null);
            }
        }
        if (getItemViewType(position) == 0) {
            item.txt_title = (TextView)rowView.findViewById(R.id.txt_title);
            item.txt_title.setText(aryCarrier.get(position).get("carrierName").toString());
        } else if (getItemViewType(position) == 1) {
            item.txt_chinese = (TextView)rowView.findViewById(R.id.txt_chinese);
            item.txt_english = (TextView)rowView.findViewById(R.id.txt_english);
            try {
                String carrierName = aryCarrier.get(position).get("carrierName").toString();
                // The name is split at the first newline, with the text before it going to
                // txt_chinese and the text after it going to txt_english. Example: "X\nY" gives
                // "X" and "Y". With no newline, indexOf returns -1, substring(0, -1) throws, and
                // the catch shows the whole name on the first line.
                String carrierChinese = carrierName.substring(0, carrierName.indexOf("\n"));
                String carrierEnglish = carrierName.substring(carrierName.indexOf("\n") + 1, carrierName.length());
                item.txt_chinese.setText(carrierChinese);
                item.txt_english.setText(carrierEnglish);
            } catch (Exception e) {
                String carrierName = aryCarrier.get(position).get("carrierName");
                item.txt_chinese.setText(carrierName != null ? carrierName : "");
                item.txt_english.setText("");
            }
        }
        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact string "head" is a header. Any other value, including an empty one, is
        // treated as a body row.
        return (aryCarrier.get(position).get("type").toString().equals("head")) ? 0 : 1;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 0;
    }

    static class CarrierItem{
        TextView txt_title;
        TextView txt_chinese;
        TextView txt_english;
    }

}
