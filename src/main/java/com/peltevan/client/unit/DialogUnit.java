/*
 * Runs a three-step picker that narrows a location from route to country to city, each step in its
 * own untitled dialog that lists strings from DBOpen for the given type. Choosing a row stores the
 * pick in a static field, closes that dialog and only then queries and shows the next one,
 * filtered by the pick just made. The final city click asks GetLocName for a name built from all
 * three static picks and writes its part before the last '-' into txt_loc. The static fields are
 * shared by every call and keep the last picks after the dialogs close.
 */
package com.peltevan.client.unit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltevan.client.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogUnit {

    /**
     * Set at the first step and read again at the last, so a second picker opened before the first
     * finishes would overwrite the route used by the first.
     */
    public static String strRoute;
    public static String strCountry;
    public static String strCity;

    /**
     * Returns as soon as the route dialog is shown; the country and city dialogs are created
     * later, inside the click listeners, and the result reaches the caller only through txt_loc
     * and the static fields.
     */
    public static void ShowRouteDialog(Context context, final String type, final TextView txt_loc) {
        //Route Search Setting
        final DBOpen dbOpen = new DBOpen(context);
        final ArrayList<String> aryRoute = dbOpen.GetAllRoute(type);
        ArrayList<HashMap<String, String>> aryRouteItems = new ArrayList<>();

        // Each string is wrapped in a single-key map because SimpleAdapter binds map values by
        // key, here "route", to the TextView id given in its "to" array.
        for (int i = 0; i < aryRoute.size(); i++) {
            HashMap<String, String> mapRouteItem = new HashMap<>();
            mapRouteItem.put("route", aryRoute.get(i));
            aryRouteItems.add(mapRouteItem);
        }

        final Dialog dialogRoute = new Dialog(context);
        // The feature request has to be made before setContentView, as Android rejects window
        // features once content is set.
        dialogRoute.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRoute.setContentView(R.layout.dialog_route_search);
        // A transparent window background lets the dialog layout's own background and shape show
        // instead of the default dialog frame.
        dialogRoute.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //내용 설정
        SimpleAdapter routeAdapter = new SimpleAdapter(
                context, aryRouteItems, R.layout.item_route_search,
                new String[]{"route"},
                new int[]{R.id.txt_filter_condition}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base SimpleAdapter binds the text first; the override then forces white text
                // on every row, including recycled ones.
                View view = super.getView(position, convertView, parent);

                TextView txt_filter_condition = (TextView)view.findViewById(R.id.txt_filter_condition);
                txt_filter_condition.setTextColor(Color.parseColor("#FFFFFF"));
                return view;
            }
        };

        ListView list_route_search = (ListView) dialogRoute.findViewById(R.id.list_search);
        list_route_search.setAdapter(routeAdapter);
        list_route_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes aryRoute directly because the adapter's list was built from
                // it in the same order.
                strRoute = aryRoute.get(position);
                // The route dialog closes before the country dialog opens, so only one picker is
                // on screen at a time.
                dialogRoute.dismiss();

                //Country Search Setting
                final ArrayList<String> aryCountry = dbOpen.GetRouteCountry(aryRoute.get(position), type);
                ArrayList<HashMap<String, String>> aryCountryItems = new ArrayList<>();

                for (int i = 0; i < aryCountry.size(); i++) {
                    HashMap<String, String> mapCountryItem = new HashMap<>();
                    mapCountryItem.put("country", aryCountry.get(i));
                    aryCountryItems.add(mapCountryItem);
                }

                // Every step reuses the same dialog layout and list id, so all three levels look
                // alike and differ only in their data.
                final Dialog dialogCountry = new Dialog(context);
                dialogCountry.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCountry.setContentView(R.layout.dialog_route_search);
                dialogCountry.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                //내용 설정
                SimpleAdapter CountryAdapter = new SimpleAdapter(
                        context, aryCountryItems, R.layout.item_route_search,
                        new String[]{"country"},
                        new int[]{R.id.txt_filter_condition}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        TextView txt_filter_condition = (TextView)view.findViewById(R.id.txt_filter_condition);
                        txt_filter_condition.setTextColor(Color.parseColor("#FFFFFF"));
                        return view;
                    }
                };

                ListView list_country_search = (ListView) dialogCountry.findViewById(R.id.list_search);
                list_country_search.setAdapter(CountryAdapter);
                list_country_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The country pick is stored before the city query, and GetCountryCity
                        // receives the country just chosen.
                        strCountry = aryCountry.get(position);
                        dialogCountry.dismiss();

                        //City Search Setting
                        final ArrayList<String> aryCity = dbOpen.GetCountryCity(aryCountry.get(position), type);
                        ArrayList<HashMap<String, String>> aryCityItems = new ArrayList<>();

                        for (int i = 0; i < aryCity.size(); i++) {
                            HashMap<String, String> mapCityItem = new HashMap<>();
                            mapCityItem.put("city", aryCity.get(i));
                            aryCityItems.add(mapCityItem);
                        }

                        final Dialog dialogCity = new Dialog(context);
                        dialogCity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogCity.setContentView(R.layout.dialog_route_search);
                        dialogCity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        //내용 설정
                        SimpleAdapter CityAdapter = new SimpleAdapter(
                                context, aryCityItems, R.layout.item_route_search,
                                new String[]{"city"},
                                new int[]{R.id.txt_filter_condition}) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);

                                TextView txt_filter_condition = (TextView)view.findViewById(R.id.txt_filter_condition);
                                txt_filter_condition.setTextColor(Color.parseColor("#FFFFFF"));
                                return view;
                            }
                        };

                        ListView list_city_search = (ListView) dialogCity.findViewById(R.id.list_search);
                        list_city_search.setAdapter(CityAdapter);
                        list_city_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The last click completes the static triple that GetLocName reads
                                // on the next line.
                                strCity = aryCity.get(position);
                                dialogCity.dismiss();

                                String loc = dbOpen.GetLocName(strRoute, strCountry, strCity, type);
                                // Keeps everything before the last '-', e.g. "A-B-C" becomes
                                // "A-B"; the name must contain at least one '-' for substring to
                                // succeed.
                                loc = loc.substring(0, loc.lastIndexOf("-"));
                                txt_loc.setText(loc);

                            }
                        });

                        // Shown only after its list, adapter and listener are set up, so the first
                        // click already finds a working handler.
                        dialogCity.show();
                    }
                });

                dialogCountry.show();
            }

        });

        // Showing the route dialog is the only step run directly by the caller; each later step
        // depends on the user picking a row in the one before.
        dialogRoute.show();
    }
}
