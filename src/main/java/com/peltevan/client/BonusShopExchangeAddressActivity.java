/*
 * Manages the shipping addresses kept in the local database: it lists them, lets the user edit or
 * delete one from a long-press menu, and opens a separate screen to add one. Edits and deletes go
 * through DBOpen and are followed by QueryAddress, which rebuilds the list from the table, as does
 * every resume. When the screen was started for a result, tapping an address hands its text back
 * to the caller and closes.
 */
package com.peltevan.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBOpen;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The saved shipping addresses (the local table tShippingAddress). When started for a result, a
 * tapped address is returned as the extra "Address". A long press edits or deletes an address,
 * and the add button opens BonusShopExchangeAddressAddActivity.
 */
public class BonusShopExchangeAddressActivity extends AppCompatActivity {

    private ListView list_address;
    private Button btn_add_address;
    private DBOpen dbOpen;
    /**
     * Rebuilt from scratch by each QueryAddress; list positions index straight into it.
     */
    private ArrayList<HashMap<String, String>> aryAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_shop_exchange_address);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // SRC_ATOP colours only the arrow's opaque pixels, so its shape stays and only its colour
        // changes.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Created here because onResume, which runs after onCreate, reads through it in
        // QueryAddress.
        dbOpen = new DBOpen(this);

        // InitView must run first, since SetEvent attaches listeners to the views it looks up.
        InitView();
        SetEvent();

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.shipping_address));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Reloaded on every resume, because the add screen stores its address and returns nothing.
        QueryAddress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                // Unhandled items return false so the system can process them.
                return false;
        }
    }

    /**
     * Reads column 0 as the row id and column 1 as the address text, so it depends on the column
     * order of the cursor DBOpen returns. A fresh adapter replaces the old one, and an empty table
     * leaves the empty view showing.
     */
    private void QueryAddress() {
        aryAddress = new ArrayList<>();
        Cursor cursor = dbOpen.QueryShippingAddress();

        while (cursor.moveToNext()) {
            HashMap<String, String> mapAddress = new HashMap<>();
            mapAddress.put("_id", cursor.getString(0));
            mapAddress.put("fAddress", cursor.getString(1));
            aryAddress.add(mapAddress);
        }
        cursor.close();

        list_address.setAdapter(new SimpleAdapter(this, aryAddress, android.R.layout.simple_list_item_1,
                new String[]{"fAddress"}, new int[]{android.R.id.text1}));
    }

    private void SetEvent() {
        list_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opened from the profile (no result wanted), a tap does nothing.
                if (getCallingActivity() != null) {
                    // Only the address text is returned, not its row id.
                    setResult(RESULT_OK, new Intent().putExtra("Address", aryAddress.get(position).get("fAddress")));
                    finish();
                }
            }
        });

        list_address.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken once here so the dialog keeps acting on the pressed row even after
                // QueryAddress has replaced aryAddress.
                final HashMap<String, String> mapAddress = aryAddress.get(position);

                new AlertDialog.Builder(BonusShopExchangeAddressActivity.this)
                        .setTitle(mapAddress.get("fAddress"))
                        .setItems(new String[]{getString(R.string.edit_address), getString(R.string.delete_message)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Item 0 is edit; any other choice deletes the row at
                                        // once, with no confirmation, and reloads the list.
                                        if (which == 0) {
                                            EditAddress(mapAddress);
                                        } else {
                                            dbOpen.DeleteShippingAddress(mapAddress.get("_id"));
                                            QueryAddress();
                                        }
                                    }
                                })
                        .show();
                // Consuming the long press keeps the ordinary item click from also firing.
                return true;
            }
        });

        btn_add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BonusShopExchangeAddressActivity.this, BonusShopExchangeAddressAddActivity.class));
            }
        });
    }

    /**
     * Opens a dialog prefilled with the current address text; OK writes the new text back under
     * the same row id.
     */
    private void EditAddress(final HashMap<String, String> mapAddress) {
        final EditText edit_address = new EditText(this);
        edit_address.setText(mapAddress.get("fAddress"));

        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_address)
                .setView(edit_address)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An emptied address is not stored.
                        if (!edit_address.getText().toString().trim().equals("")) {
                            // The blank check uses the trimmed text but the stored value is
                            // untrimmed, so " Lane 3 " is saved with its spaces.
                            dbOpen.UpdateShippingAddress(mapAddress.get("_id"), edit_address.getText().toString());
                            QueryAddress();
                        }
                    }
                })
                .show();
    }

    private void InitView() {
        list_address = (ListView) findViewById(R.id.list_address);
        // Shows txt_no_address in place of the list whenever the adapter holds no rows.
        list_address.setEmptyView(findViewById(R.id.txt_no_address));
        btn_add_address = (Button) findViewById(R.id.btn_add_address);
    }
}
