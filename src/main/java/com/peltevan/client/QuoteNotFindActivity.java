/*
 * Sends a freight quote request for a route that returned no acceptable price, using the route
 * names in the "mapData" extra and the shipment kind in "type". onCreate reads the extras first
 * because InitView depends on them. InitView fills the route labels, titles the screen by
 * "source", and shows or hides the size inputs by type. SetEvent wires the close and send buttons
 * and a leading-dot fix on both numeric fields. PostNotFind builds the JSON body and posts it on a
 * worker thread, and the screen closes only on the "OK" and "HAVE_SAME_QUOTE" replies.
 */
package com.peltevan.client;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteNotFindActivity extends AppCompatActivity {
    /**
     * Holds route names keyed LocFromChinese, LocFromEnglish, LocToChinese and LocToEnglish. Only
     * the English pair is posted to the server.
     */
    private HashMap<String, String> mapData;
    /**
     * Compared against "air", "ocean_cy" and "ocean_cfs". It selects both the visible inputs and
     * the DeliveryMethod and ConsignType that are sent.
     */
    private String type;
    /**
     * Compared against "search" and "result". It changes only the title text.
     */
    private String source;

    private TextView txt_not_found_title;
    private ImageView img_close;
    private TextView txt_loc_from;
    private TextView txt_loc_from_eng;
    private TextView txt_loc_to;
    private TextView txt_loc_to_eng;
    private RelativeLayout rly_vol;
    private RelativeLayout rly_cbm;
    private EditText edit_vol;
    private EditText edit_cbm;
    private TextView txt_unit;
    private TextView txt_desc;
    private EditText edit_message;
    private Button btn_send;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private ToastManagement tm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_not_find);
        // All three extras are read here, before InitView, which uses type, source and mapData.
        Bundle bundle = this.getIntent().getExtras();
        type = bundle.getString("type");
        source = bundle.getString("source");
        mapData = (HashMap<String, String>) bundle.getSerializable("mapData");
        tm = new ToastManagement(QuoteNotFindActivity.this);
        InitView();
        SetEvent();
    }
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
    private void SetEvent(){
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard using the tapped button's window token before posting.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                PostNotFind();
            }
        });
        edit_vol.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the field's whole text becomes a lone ".", it is replaced with "0." and the
                // cursor moves to the end, so typing ".5" ends as "0.5". setText triggers this
                // watcher again, but "0." has two characters, so the replacement does not repeat.
                if(s.toString().length()==1 && s.toString().equals(".")){
                    edit_vol.setText("0.");
                    edit_vol.setSelection(edit_vol.getText().length());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        edit_cbm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Applies the same leading-dot rule as the volume field.
                if(s.toString().length()==1 && s.toString().equals(".")){
                    edit_cbm.setText("0.");
                    edit_cbm.setSelection(edit_cbm.getText().length());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    private void PostNotFind(){
        // The indicator is shown before the JSON is built. The worker's finally block hides it.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LocationDeparture", mapData.get("LocFromEnglish"));
            jsonObject.put("LocationArrival", mapData.get("LocToEnglish"));
            jsonObject.put("UserMessage", edit_message.getText().toString());
            // An empty field is sent as JSON null rather than 0. Otherwise the text is parsed as a
            // double, so "0.5" is sent as 0.5.
            if (edit_vol.getText().toString().equals(""))
                jsonObject.put("Vol", JSONObject.NULL);
            else
                jsonObject.put("Vol", Double.parseDouble(edit_vol.getText().toString()));
            if (edit_cbm.getText().toString().equals(""))
                jsonObject.put("CBM", JSONObject.NULL);
            else
                jsonObject.put("CBM", Double.parseDouble(edit_cbm.getText().toString()));
            // Air maps to DeliveryMethod 2 with a null ConsignType. Both ocean kinds use
            // DeliveryMethod 1 and differ only in ConsignType, CY or CFS. Any other type adds
            // neither key.
            if (type.equals("air")) {
                jsonObject.put("DeliveryMethod", 2);
                jsonObject.put("ConsignType", JSONObject.NULL);
            } else if (type.equals("ocean_cy")) {
                jsonObject.put("DeliveryMethod", 1);
                jsonObject.put("ConsignType", "CY");
            } else if (type.equals("ocean_cfs")) {
                jsonObject.put("DeliveryMethod", 1);
                jsonObject.put("ConsignType", "CFS");//併櫃
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // In "string" mode the response is turned into text and compared against three
                    // known replies.
                    String result = new ServerUtilities(QuoteNotFindActivity.this, "string")
                            .Post("https://www.shipping-portal.example/api/odata/Freight/Func.Requirement_Post",
                                    strPostJson).toString();
                    // ERROR keeps the screen open so the user can send again. The two accepted
                    // replies show a toast and finish, and any other string shows nothing.
                    if(result.equals("ERROR")){
                        runOnUiThread(new Runnable() { public void run() {
                            tm.ShowToast(getString(R.string.search_result_return_error));
                        } });
                    }
                    else if(result.equals("HAVE_SAME_QUOTE")){
                        // A duplicate request is reported but handled like success, closing the
                        // screen.
                        runOnUiThread(new Runnable() { public void run() {
                            tm.ShowToast(getString(R.string.search_result_have_same_return));
                            finish();
                        } });
                    }
                    else if(result.equals("OK")){
                        runOnUiThread(new Runnable() { public void run() {
                            tm.ShowToast(getString(R.string.search_result_return_success));
                            finish();
                        } });
                    }
                } catch (IOException e) {
                    runOnUiThread(new Runnable() { public void run() {
                        tm.ShowToast(getString(R.string.search_result_return_error));
                    } });
                    e.printStackTrace();
                } finally{
                    // Runs on every exit from the try, including after finish has been queued, so
                    // the indicator is cleared in each case.
                    runOnUiThread(new Runnable() { public void run() {
                        progress_wheel.setVisibility(View.GONE);
                        img_circle_bg.setVisibility(View.GONE);
                    } });
                }
            }
        };
        thread.start();
    }
    /**
     * Looks up every view, then configures them from source, type and mapData. It therefore has to
     * run after onCreate has read those extras.
     */
    private void InitView(){
        txt_not_found_title = (TextView)findViewById(R.id.txt_not_found_title);
        img_close = (ImageView)findViewById(R.id.img_close);
        edit_message = (EditText)findViewById(R.id.edit_message);
        txt_loc_from = (TextView)findViewById(R.id.txt_loc_from);
        txt_loc_from_eng = (TextView)findViewById(R.id.txt_loc_from_eng);
        txt_loc_to  = (TextView)findViewById(R.id.txt_loc_to);
        txt_loc_to_eng  = (TextView)findViewById(R.id.txt_loc_to_eng);
        rly_vol  = (RelativeLayout)findViewById(R.id.rly_vol);
        rly_cbm  = (RelativeLayout)findViewById(R.id.rly_cbm);
        edit_vol  = (EditText)findViewById(R.id.edit_vol);
        edit_cbm = (EditText)findViewById(R.id.edit_cbm);
        txt_unit  = (TextView)findViewById(R.id.txt_unit);
        txt_desc  = (TextView)findViewById(R.id.txt_desc);
        btn_send  = (Button)findViewById(R.id.btn_send);
        progress_wheel  = (ProgressWheel)findViewById(R.id.progress_wheel);
        img_circle_bg  = (ImageView)findViewById(R.id.img_circle_bg);

        if (source.equals("search")) {
            txt_not_found_title.setText(getString(R.string.quote_not_find));
        } else if (source.equals("result")) {
            txt_not_found_title.setText(getString(R.string.prices_dissatisfied));
        }
        edit_vol = (EditText)findViewById(R.id.edit_vol);
        edit_cbm = (EditText)findViewById(R.id.edit_cbm);
        // Air and CFS show both size rows, with the unit label set to KG or TON. CY hides both
        // rows and makes the description INVISIBLE rather than GONE, so it still keeps its space
        // in the layout.
        if (type.equals("air")) {
            rly_vol.setVisibility(View.VISIBLE);
            rly_cbm.setVisibility(View.VISIBLE);
            txt_desc.setVisibility(View.VISIBLE);
            txt_unit.setText("KG");
        } else if (type.equals("ocean_cy")) {
            rly_vol.setVisibility(View.GONE);
            rly_cbm.setVisibility(View.GONE);
            txt_desc.setVisibility(View.INVISIBLE);
        } else if (type.equals("ocean_cfs")) {
            rly_vol.setVisibility(View.VISIBLE);
            rly_cbm.setVisibility(View.VISIBLE);
            txt_desc.setVisibility(View.VISIBLE);
            txt_unit.setText("TON");
        }
        txt_loc_from.setText(mapData.get("LocFromChinese"));
        txt_loc_from_eng.setText(mapData.get("LocFromEnglish"));
        txt_loc_to.setText(mapData.get("LocToChinese"));
        txt_loc_to_eng.setText(mapData.get("LocToEnglish"));

        // Only the exact locale string en_US hides the Chinese place names. Any other locale,
        // en_GB for example, shows both the Chinese and the English lines.
        if(Locale.getDefault().toString().equals("en_US")){
            txt_loc_from.setVisibility(View.GONE);
            txt_loc_to.setVisibility(View.GONE);
        }else{
            txt_loc_from.setVisibility(View.VISIBLE);
            txt_loc_to.setVisibility(View.VISIBLE);
        }
    }
}
