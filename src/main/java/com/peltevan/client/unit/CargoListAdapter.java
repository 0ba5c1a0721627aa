/*
 * Binds CargoModel items to cargo_item rows. Each row shows a coloured status badge, the tracking
 * number, the from and to locations, a memo line and the last update date reformatted as
 * yyyy/MM/dd. addItems appends later result pages and refreshes the list. A null list shows zero
 * rows until addItems creates one.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltevan.client.R;
import com.peltevan.client.model.CargoModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CargoListAdapter extends BaseAdapter {
    private ArrayList<CargoModel> cargoInfoList;
    private Context context;

    public CargoListAdapter(ArrayList<CargoModel> OrderQuoteList, Context context) {
        this.cargoInfoList = OrderQuoteList;
        this.context = context;
    }

    public int getCount() {
        // A null list reports zero rows rather than throwing.
        return cargoInfoList == null ? 0 : cargoInfoList.size();
    }

    public Object getItem(int position) {
        return cargoInfoList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // A new holder is filled on every call. The tag set below is never read back here, so each
        // bind repeats all the findViewById lookups.
        CargoItem item = new CargoItem();

        if (rowView == null) {
            // Inflating with a null parent means the layout root's own layout params are not
            // applied.
            rowView = LayoutInflater.from(context).inflate(R.layout.cargo_item, null);
        }

        item.txt_cargo_status = (TextView) rowView.findViewById(R.id.txt_cargo_status);
        item.txt_declare_num = (TextView) rowView.findViewById(R.id.txt_declare_num);
        item.txt_loc_from = (TextView) rowView.findViewById(R.id.txt_loc_from);
        item.txt_loc_to = (TextView) rowView.findViewById(R.id.txt_loc_to);
        item.txt_date = (TextView) rowView.findViewById(R.id.txt_date);
        item.txt_memo = (TextView) rowView.findViewById(R.id.txt_memo);

        CargoModel cargoInfo = (CargoModel) getItem(position);

        // Statuses other than "0", "1" and "2" leave the badge unchanged, so a recycled row keeps
        // the previous item's text and colour.
        if (cargoInfo.getStatus().equals("0")) {
            item.txt_cargo_status.setText(context.getString(R.string.no_release_short));
            item.txt_cargo_status.setBackgroundResource(R.drawable.bg_square_gray);
        } else if (cargoInfo.getStatus().equals("1")) {
            item.txt_cargo_status.setText(context.getString(R.string.sending_short));
            item.txt_cargo_status.setBackgroundResource(R.drawable.bg_square_yellow);
        } else if (cargoInfo.getStatus().equals("2")) {
            item.txt_cargo_status.setText(context.getString(R.string.arrived_short));
            item.txt_cargo_status.setBackgroundResource(R.drawable.bg_square_blue);
        }

        // The row's txt_declare_num view shows the tracking number.
        item.txt_declare_num.setText(cargoInfo.getTrackingNumber());

        item.txt_loc_from.setText(cargoInfo.getLocation_From());
        item.txt_loc_to.setText(cargoInfo.getLocation_To());


        //该货物限制报价单的修改次数
        item.txt_memo.setText(context.getString(R.string.quote_update_restriction) + cargoInfo.getMemo());

        // If the timestamp fails to parse, the date view is left as it was, so a recycled row can
        // show another item's date.
        SimpleDateFormat fmtIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date;
        String strValidDate = null;
        try {
            date = fmtIn.parse(cargoInfo.getLastUpdate());
            // The parsed instant is formatted in the device's default time zone, so the day shown
            // can differ from the day in the source text.
            SimpleDateFormat fmtIn1 = new SimpleDateFormat("yyyy/MM/dd");
            strValidDate = fmtIn1.format(date);
            item.txt_date.setText(strValidDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        rowView.setTag(item);

        return rowView;
    }

    /**
     * Null or empty results are ignored and cause no refresh. The list given to the constructor is
     * changed in place, so the caller's list grows as well.
     */
    public void addItems(ArrayList<CargoModel> result) {
        if (result != null && result.size() > 0) {
            if (this.cargoInfoList == null) this.cargoInfoList = new ArrayList<CargoModel>();
            this.cargoInfoList.addAll(result);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the row's six text views for a single bind.
     */
    static class CargoItem {
        TextView txt_cargo_status;
        TextView txt_declare_num;
        TextView txt_loc_from;
        TextView txt_loc_to;
        TextView txt_date;
        TextView txt_memo;
    }
}
