/*
 * Lets the user pick ocean quotation filters on four pager pages (sort order, near-expiry,
 * carrier, route) and hands two server query results back to the screen that opened it. onCreate
 * reads the previous selections from the intent extras, builds the two fixed lists locally and
 * asks the server for the carrier and line lists; getResult fills pages three and four when that
 * answer arrives. Pressing send runs two queries in sequence through the shared downloadType tag:
 * first with IsExpired=false, then, inside getResult, with IsExpired=true. After the second
 * answer, both JSON texts and the four selections go back through setResult. The isLoading flag
 * spans each request chain so that send is refused while a request is outstanding.
 */
package com.peltevan.client;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.YOzPagerAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives every server answer through getResult. Because one callback serves all three request
 * kinds, each request must set downloadType before it executes, and only one request may be in
 * flight at a time.
 */
public class QuoteManagementFilterOceanActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack
{
    /**
     * True from the start of a request chain until its last answer or an error. Send checks it to
     * refuse a second chain, and the filter-list load sets it too, so send waits until carriers
     * and lines have arrived.
     */
    private boolean isLoading = false;
    /**
     * Index of the pager page now shown, 0 to 3, kept by the page listener. Reset uses it to pick
     * which list to clear, and SetTitleStyle reads its old value before it is updated.
     */
    private int currIndex;
    /**
     * Tag of the request in flight: "filter", "filter_result_on_shelf" or
     * "filter_result_off_shelf". getResult branches on it, so it is overwritten before each
     * execute.
     */
    private String downloadType;
    private ToastManagement tm;

    /**
     * Current choice per page, with an empty string meaning none. These arrive in the extras,
     * preselect rows, are rewritten on send and are returned with the results. Page one holds a
     * sort label from resources, page two the expiring label, and pages three and four the raw
     * server values.
     */
    private String strFilterSelect01;
    private String strFilterSelect02;
    private String strFilterSelect03;
    private String strFilterSelect04;
    /**
     * Row data for each page's list. Every row map has FilterName and IsChecked set to the text
     * "true" or "false"; carrier rows also carry FilterNameText. Lists three and four stay null
     * until the filter answer arrives.
     */
    private ArrayList<HashMap<String, String>> aryFilter01;
    private ArrayList<HashMap<String, String>> aryFilter02;
    private ArrayList<HashMap<String, String>> aryFilter03;
    private ArrayList<HashMap<String, String>> aryFilter04;
    private SimpleAdapter adapterFilter01;
    private SimpleAdapter adapterFilter02;
    private SimpleAdapter adapterFilter03;
    private SimpleAdapter adapterFilter04;
    /**
     * Raw JSON text of the first (IsExpired=false) answer, held until the second answer arrives so
     * that both can be returned together.
     */
    private String strJsonArrayFilterResultOnShelf;
    /**
     * Raw JSON text of the second (IsExpired=true) answer.
     */
    private String strJsonArrayFilterResultOffShelf;

    private Button btn_cancel;
    private Button btn_send;
    private Button btn_reset_all;
    private Button btn_reset;
    private ImageView img_filter_point01;
    private ImageView img_filter_point02;
    private ImageView img_filter_point03;
    private ImageView img_filter_point04;
    private ImageView img_filter01;
    private ImageView img_filter02;
    private ImageView img_filter03;
    private ImageView img_filter04;
    /**
     * The progress spinner and its backdrop are shown only for the send chain. They are hidden on
     * its last answer or on any error.
     */
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private ViewPager view_pager;
    private View view_filter01;
    private View view_filter02;
    private View view_filter03;
    private View view_filter04;
    private ListView list_filter01;
    private ListView list_filter02;
    private ListView list_filter03;
    private ListView list_filter04;
    private TextView txt_filter_status01;
    private TextView txt_filter_status02;
    private TextView txt_filter_status03;
    private TextView txt_filter_status04;
    private TextView txt_filter_loading01;
    private TextView txt_filter_loading02;
    private TextView txt_filter_loading03;
    private TextView txt_filter_loading04;

    /**
     * Page views in pager order. Their positions are the same indexes used by currIndex, the tab
     * icons and the reset branches.
     */
    private List<View> views;


    /**
     * Order matters here. Views must be found before listeners attach, and the selections must be
     * read from the extras before SetUnloadAdapterData compares rows against them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_management_ocean_filter);

        InitView();
        SetEvent();

        Bundle bundle = this.getIntent().getExtras();

        // All four keys are expected in the extras as strings; an empty string is how "no
        // selection" is passed in.
        strFilterSelect01 = bundle.getString("strFilterSelect01");
        strFilterSelect02 = bundle.getString("strFilterSelect02");
        strFilterSelect03 = bundle.getString("strFilterSelect03");
        strFilterSelect04 = bundle.getString("strFilterSelect04");

        // Dots for pages three and four are lit here from the incoming selection because their
        // lists only exist after the server answer. Pages one and two get their dots from getView
        // when their rows are drawn.
        if(!strFilterSelect03.equals(""))
        {
            img_filter_point03.setVisibility(View.VISIBLE);
        }

        if(!strFilterSelect04.equals(""))
        {
            img_filter_point04.setVisibility(View.VISIBLE);
        }

        // Created before the query starts because getResult uses it to show the failure message.
        tm = new ToastManagement(QuoteManagementFilterOceanActivity.this);

        SetUnloadAdapterData();

        // Starts the carrier and line download; its answer arrives in getResult under the "filter"
        // tag.
        QueryOceanFilters();

        // Get tracker.
        Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(getString(R.string.quote_management_ocean_filter));
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Pairs with the StatService call in onPause so the analytics library can time how long this
     * screen stays in front.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }


    /**
     * Requests the carriers and lines that pages three and four offer. The filter fixes
     * DeliveryMethod=1, the same value the send queries use. The first element of the answer must
     * hold Carriers and Lines arrays.
     */
    private void QueryOceanFilters()
    {
        try
        {
            // Set before execute so that a send press during this download is refused with the
            // wait message.
            isLoading = true;
            downloadType = "filter";

            String strClassName = "Freight/Func.Quotation_GetFilters";
            String strFilter = "(DeliveryMethod=1)";
            String strDestination = "";

            HashMap<String, String> param = new HashMap<>();
            param.put("ClassName", strClassName);
            param.put("Filter", strFilter);
            param.put("Destination", strDestination);

            // Each request uses a new worker with this activity as its callback target.
            BackgroundWorker_Get bgWorker = new BackgroundWorker_Get(this);
            bgWorker.execute(param);
        }
        catch(Exception e)
        {
        }
    }


    /**
     * First query of the send chain. Take DeliveryMethod 1, NearExpired null, IsExpired false, no
     * carrier or line and no sort: the filter becomes
     * (DeliveryMethod=1,NearExpired=null,IsExpired=false,Carriers='',Lines=''). A chosen sort
     * clause is appended after the closing parenthesis.
     */
    private void QueryOceanFiltersOnShelfResult(String DeliveryMethod, String NearExpired, String IsExpired, String Carriers, String Lines, String Orderby)
    {
        try
        {
            isLoading = true;

            // The spinner stays up across both queries; only the second answer or an error hides
            // it.
            progress_wheel.setVisibility(View.VISIBLE);
            img_circle_bg.setVisibility(View.VISIBLE);

            downloadType = "filter_result_on_shelf";
            String strClassName = "Freight/Func.Quotation_GetList";

            // Carrier and line values are percent-encoded because they are placed inside quotes in
            // a filter that travels in the request. A space becomes %20, for instance, so ABC -
            // Name is sent as ABC%20-%20Name.
            String strEncodeCarriers = Uri.encode(Carriers);
            String strEncodeLines = Uri.encode(Lines);

            String strFilter = "(DeliveryMethod=" + DeliveryMethod
                    + ",NearExpired=" + NearExpired
                    + ",IsExpired=" + IsExpired
                    + ",Carriers=\'" + strEncodeCarriers
                    + "\',Lines=\'" + strEncodeLines
                    + "\')" + Orderby;
            String strDestination = "";

            HashMap<String, String> param = new HashMap<>();
            param.put("ClassName", strClassName);
            param.put("Filter", strFilter);
            param.put("Destination", strDestination);

            BackgroundWorker_Get bgWorker = new BackgroundWorker_Get(this);
            bgWorker.execute(param);
        }
        catch(Exception e)
        {
        }
    }


    /**
     * Second query of the chain, built the same way as the first but tagged off-shelf. It does not
     * touch isLoading or the spinner, because the first query already set them and the chain is
     * still running.
     */
    private void QueryOceanFiltersOffShelfResult(String DeliveryMethod, String NearExpired, String IsExpired, String Carriers, String Lines, String Orderby)
    {
        try
        {
            downloadType = "filter_result_off_shelf";
            String strClassName = "Freight/Func.Quotation_GetList";

            String strEncodeCarriers = Uri.encode(Carriers);
            String strEncodeLines = Uri.encode(Lines);

            String strFilter = "(DeliveryMethod=" + DeliveryMethod
                    + ",NearExpired=" + NearExpired
                    + ",IsExpired=" + IsExpired
                    + ",Carriers=\'" + strEncodeCarriers
                    + "\',Lines=\'" + strEncodeLines
                    + "\')" + Orderby;
            String strDestination = "";

            HashMap<String, String> param = new HashMap<>();
            param.put("ClassName", strClassName);
            param.put("Filter", strFilter);
            param.put("Destination", strDestination);

            BackgroundWorker_Get bgWorker = new BackgroundWorker_Get(this);
            bgWorker.execute(param);
        }
        catch(Exception e)
        {
        }
    }


    /**
     * Single callback for all three requests, routed by downloadType. A null result means the
     * request failed: the flag and spinner are cleared so the user can retry, and the screen stays
     * open. In the send chain, the on-shelf branch starts the off-shelf query and the off-shelf
     * branch closes the screen.
     */
    @Override
    public void getResult(JsonArray result)
    {
        if (result == null)
        {
            //查詢發生錯誤
            isLoading = false;
            progress_wheel.setVisibility(View.GONE);
            img_circle_bg.setVisibility(View.GONE);
            tm.ShowToast(getString(R.string.query_fail));
        }
        else
        {
            // Filter-list answer. It builds the carrier and line lists fresh, after which pages
            // three and four can be selected and reset.
            if (downloadType.equals("filter"))
            {
                // Pages three and four show a loading label until this point; pages one and two
                // hide theirs in InitView.
                txt_filter_loading03.setVisibility(View.GONE);
                txt_filter_loading04.setVisibility(View.GONE);

                aryFilter03 = new ArrayList<HashMap<String, String>>();
                aryFilter04 = new ArrayList<HashMap<String, String>>();

                // Expects the first element of the answer to be an object whose Carriers array
                // holds strings; each string becomes one row.
                JsonArray aryCarrier = result.get(0).getAsJsonObject().get("Carriers").getAsJsonArray();

                for (int z = 0; z < aryCarrier.size(); z++)
                {
                    HashMap<String, String> mapFilter03 = new HashMap<>();
                    // FilterName keeps the full server value. That value is what gets compared
                    // with the incoming selection and sent in queries.
                    mapFilter03.put("FilterName", aryCarrier.get(z).getAsString());

                    //Carrier：顯示文字取最後一個 "-" 之後的名稱
                    String strCarrier = mapFilter03.get("FilterName");
                    // Worked example: in ABC - Name the last hyphen is at index 4. Starting at
                    // index 6 skips the hyphen and the space after it, so the label shows Name.
                    strCarrier = strCarrier.substring(strCarrier.lastIndexOf("-") + 2, strCarrier.length());
                    mapFilter03.put("FilterNameText", strCarrier);

                    // Preselects the row whose full value equals the selection passed in.
                    if (strFilterSelect03.equals(aryCarrier.get(z).getAsString()))
                    {
                        mapFilter03.put("IsChecked", "true");
                    }
                    else
                    {
                        mapFilter03.put("IsChecked", "false");
                    }

                    aryFilter03.add(mapFilter03);
                }

                // Carrier rows bind the trimmed FilterNameText to the label, while FilterName
                // stays in the row map for queries.
                adapterFilter03 = new SimpleAdapter(QuoteManagementFilterOceanActivity.this, aryFilter03, R.layout.item_quote_management_filter, new String[]{"FilterNameText"}, new int[]{R.id.txt_filter_condition})
                {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent)
                    {
                        // The base call fills the label from the row map. The code below then
                        // styles the row, because a recycled convertView may still carry the look
                        // of another row.
                        View view = super.getView(position, convertView, parent);

                        // Checked rows show the tick and blue text. Unchecked rows hide the tick
                        // but keep its space (INVISIBLE) and use dark text.
                        if (aryFilter03.get(position).get("IsChecked").equals("true"))
                        {
                            view.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
                            TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                            txt_filter_condition.setTextColor(Color.parseColor("#66A3E0"));
                        }
                        else if (aryFilter03.get(position).get("IsChecked").equals("false"))
                        {
                            view.findViewById(R.id.img_checked).setVisibility(View.INVISIBLE);
                            TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                            txt_filter_condition.setTextColor(Color.parseColor("#3E3A39"));
                        }

                        //設定選樣的時候是否要填滿藍點點
                        boolean isSelect = false;
                        // Each draw rescans the whole list so the page's dot shows whether any
                        // carrier is chosen. A reset that clears all rows turns the dot off on the
                        // next draw.
                        for(int z = 0; z < aryFilter03.size(); z++)
                        {
                            if(aryFilter03.get(z).get("IsChecked").equals("true"))
                            {
                                isSelect = true;
                                break;
                            }
                        }

                        if(isSelect)
                        {
                            img_filter_point03.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            img_filter_point03.setVisibility(View.INVISIBLE);
                        }

                        // Clicking a row makes it the only checked row: all rows are cleared
                        // first, then this one is set, so at most one carrier is chosen. Clicking
                        // the checked row again keeps it checked; only the reset buttons clear it.
                        // The listener is attached to the row view itself and is replaced each
                        // time the row is drawn.
                        view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                for (int y = 0; y < aryFilter03.size(); y++)
                                {
                                    aryFilter03.get(y).put("IsChecked", "false");
                                }

                                aryFilter03.get(position).put("IsChecked", "true");

                                // Redraws the list, which reruns getView and so updates ticks,
                                // colours and the page dot.
                                adapterFilter03.notifyDataSetChanged();
                            }
                        });

                        return view;
                    }
                };
                list_filter03.setAdapter(adapterFilter03);

                // Lines come from the same first element; unlike carriers, their text is shown
                // unchanged.
                JsonArray aryLine = result.get(0).getAsJsonObject().get("Lines").getAsJsonArray();

                for (int z = 0; z < aryLine.size(); z++)
                {
                    HashMap<String, String> mapFilter04 = new HashMap<>();
                    mapFilter04.put("FilterName", aryLine.get(z).getAsString());

                    if (strFilterSelect04.equals(aryLine.get(z).getAsString()))
                    {
                        mapFilter04.put("IsChecked", "true");
                    }
                    else
                    {
                        mapFilter04.put("IsChecked", "false");
                    }

                    aryFilter04.add(mapFilter04);
                }

                // Line rows bind FilterName directly, so the label shows the same value that is
                // sent in queries.
                adapterFilter04 = new SimpleAdapter(QuoteManagementFilterOceanActivity.this, aryFilter04, R.layout.item_quote_management_filter, new String[]{"FilterName"}, new int[]{R.id.txt_filter_condition})
                {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent)
                    {
                        View view = super.getView(position, convertView, parent);

                        if (aryFilter04.get(position).get("IsChecked").equals("true"))
                        {
                            view.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
                            TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                            txt_filter_condition.setTextColor(Color.parseColor("#66A3E0"));
                        }
                        else if (aryFilter04.get(position).get("IsChecked").equals("false"))
                        {
                            view.findViewById(R.id.img_checked).setVisibility(View.INVISIBLE);
                            TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                            txt_filter_condition.setTextColor(Color.parseColor("#3E3A39"));
                        }

                        //設定選樣的時候是否要填滿藍點點
                        boolean isSelect = false;
                        for(int z = 0; z < aryFilter04.size(); z++)
                        {
                            if(aryFilter04.get(z).get("IsChecked").equals("true"))
                            {
                                isSelect = true;
                                break;
                            }
                        }

                        if(isSelect)
                        {
                            img_filter_point04.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            img_filter_point04.setVisibility(View.INVISIBLE);
                        }

                        // Same single-choice rule as for carriers: clear every row, then check the
                        // one clicked.
                        view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                for (int y = 0; y < aryFilter04.size(); y++)
                                {
                                    aryFilter04.get(y).put("IsChecked", "false");
                                }

                                aryFilter04.get(position).put("IsChecked", "true");

                                adapterFilter04.notifyDataSetChanged();
                            }
                        });

                        return view;
                    }
                };
                list_filter04.setAdapter(adapterFilter04);

                // The flag is cleared only after both lists are in place, so send can read them.
                isLoading = false;
            }
            else if (downloadType.equals("filter_result_on_shelf"))
            {
                // Saved as text so it can go into the result Bundle after the second answer.
                strJsonArrayFilterResultOnShelf = result.toString();

                String DeliveryMethod = "1";
                String NearExpired;
                String IsExpired = "true";
                String Carriers;
                String Lines;
                String Orderby = "";

                // Finds the checked sort row. If none is checked, Orderby stays empty and no sort
                // clause is added.
                for (int z = 0; z < aryFilter01.size(); z++)
                {
                    if (aryFilter01.get(z).get("IsChecked").equals("true"))
                    {
                        Orderby = aryFilter01.get(z).get("FilterName");
                        break;
                    }
                }

                // Maps the shown sort label to a query clause by comparing it with the same
                // resource strings the rows were built from. Hit-count sorting is the one
                // descending order, with its space encoded as %20.
                if (Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_from_location)))
                {
                    Orderby = "?$orderby=LocationDeparture";
                }
                else if (Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_to_location)))
                {
                    Orderby = "?$orderby=LocationArrival";
                }
                else if (Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_carrier)))
                {
                    Orderby = "?$orderby=Carrier";
                }
                else if (Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_hit_times)))
                {
                    Orderby = "?$orderby=ClickCount%20desc";
                }
                else if (Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_post_day)))
                {
                    Orderby = "?$orderby=ValidDate";
                }

                // Page two has a single row at index 0. When it is unchecked, the literal text
                // null is sent for NearExpired, not an empty value.
                if (aryFilter02.get(0).get("IsChecked").equals("true"))
                {
                    NearExpired = "true";
                }
                else
                {
                    NearExpired = "null";
                }

                Carriers = "";
                Lines = "";

                // Both lists exist only after the filter answer; if that download failed, carriers
                // and lines stay empty.
                if(aryFilter03 != null && aryFilter04 != null)
                {
                    for (int z = 0; z < aryFilter03.size(); z++)
                    {
                        if (aryFilter03.get(z).get("IsChecked").equals("true"))
                        {
                            Carriers = aryFilter03.get(z).get("FilterName");
                            break;
                        }
                    }

                    for (int z = 0; z < aryFilter04.size(); z++)
                    {
                        if (aryFilter04.get(z).get("IsChecked").equals("true"))
                        {
                            Lines = aryFilter04.get(z).get("FilterName");
                            break;
                        }
                    }
                }

                // Uses the same DeliveryMethod, NearExpired, carrier, line and sort as the first
                // query; only IsExpired differs.
                QueryOceanFiltersOffShelfResult(DeliveryMethod, NearExpired, IsExpired, Carriers, Lines, Orderby);
            }
            else if (downloadType.equals("filter_result_off_shelf"))
            {
                strJsonArrayFilterResultOffShelf = result.toString();

                progress_wheel.setVisibility(View.GONE);
                img_circle_bg.setVisibility(View.GONE);

                isLoading = false;

                //回到列表頁面 準備呼叫重新整理
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("strJsonArrayFilterResultOnShelf", strJsonArrayFilterResultOnShelf);
                bundle.putString("strJsonArrayFilterResultOffShelf", strJsonArrayFilterResultOffShelf);

                bundle.putString("strFilterSelect01", strFilterSelect01);
                bundle.putString("strFilterSelect02", strFilterSelect02);
                bundle.putString("strFilterSelect03", strFilterSelect03);
                bundle.putString("strFilterSelect04", strFilterSelect04);

                intent.putExtras(bundle);

                // Only this path sets RESULT_OK; the cancel button finishes without setting a
                // result.
                setResult(RESULT_OK, intent);

                finish();
            }
        }
    }


    /**
     * Wires the buttons, tab icons and pager. It can run before the lists exist because each
     * listener reads the lists only when clicked.
     */
    private void SetEvent()
    {
        // Closes without calling setResult, so the caller receives RESULT_CANCELED and no data.
        btn_cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                QuoteManagementFilterOceanActivity.this.finish();
            }
        });

        // Clears only the list on the page now shown, chosen by currIndex. Dots are not hidden
        // directly: notifyDataSetChanged redraws the rows, and getView then turns the page's dot
        // off.
        btn_reset.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //filter 1
                if (currIndex == 0)
                {
                    for (int z = 0; z < aryFilter01.size(); z++)
                    {
                        aryFilter01.get(z).put("IsChecked", "false");
                    }

                    adapterFilter01.notifyDataSetChanged();
                }
                //filter 2
                else if (currIndex == 1)
                {
                    for (int z = 0; z < aryFilter02.size(); z++)
                    {
                        aryFilter02.get(z).put("IsChecked", "false");
                    }

                    adapterFilter02.notifyDataSetChanged();
                }
                //filter 3
                else if (currIndex == 2)
                {
                    // Pages three and four may have no list yet, if the filter answer has not
                    // arrived or failed; the null check skips them.
                    if (aryFilter03 != null)
                    {
                        for (int z = 0; z < aryFilter03.size(); z++)
                        {
                            aryFilter03.get(z).put("IsChecked", "false");
                        }

                        adapterFilter03.notifyDataSetChanged();
                    }
                }
                //filter 4
                else if (currIndex == 3)
                {
                    if (aryFilter04 != null)
                    {
                        for (int z = 0; z < aryFilter04.size(); z++)
                        {
                            aryFilter04.get(z).put("IsChecked", "false");
                        }

                        adapterFilter04.notifyDataSetChanged();
                    }
                }
            }
        });

        // Clears every list and hides all four dots at once. Setting the dots directly also covers
        // pages three and four when their lists do not exist and so cannot be redrawn.
        btn_reset_all.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                for (int z = 0; z < aryFilter01.size(); z++)
                {
                    aryFilter01.get(z).put("IsChecked", "false");
                }

                for (int z = 0; z < aryFilter02.size(); z++)
                {
                    aryFilter02.get(z).put("IsChecked", "false");
                }

                // Lists three and four are created in the same branch of getResult, so they are
                // checked together.
                if(aryFilter03 != null && aryFilter04 != null)
                {
                    for (int z = 0; z < aryFilter03.size(); z++)
                    {
                        aryFilter03.get(z).put("IsChecked", "false");
                    }

                    for (int z = 0; z < aryFilter04.size(); z++)
                    {
                        aryFilter04.get(z).put("IsChecked", "false");
                    }

                    adapterFilter03.notifyDataSetChanged();
                    adapterFilter04.notifyDataSetChanged();
                }

                img_filter_point01.setVisibility(View.INVISIBLE);
                img_filter_point02.setVisibility(View.INVISIBLE);
                img_filter_point03.setVisibility(View.INVISIBLE);
                img_filter_point04.setVisibility(View.INVISIBLE);

                adapterFilter01.notifyDataSetChanged();
                adapterFilter02.notifyDataSetChanged();
            }
        });

        // Collects the current choices, records them in strFilterSelect01 to 04 for the return
        // Bundle and starts the on-shelf query. It is refused with a toast while any request is
        // still running, including the initial carrier and line download.
        btn_send.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(!isLoading)
                {
                    // Set here, before the query starts, so that a quick second press sees it.
                    isLoading = true;

                    String DeliveryMethod = "1";
                    String NearExpired;
                    // False for the first query; getResult later sends the same criteria again
                    // with true.
                    String IsExpired = "false";
                    String Carriers;
                    String Lines;
                    String Orderby = "";

                    for(int z = 0; z < aryFilter01.size(); z++)
                    {
                        if(aryFilter01.get(z).get("IsChecked").equals("true"))
                        {
                            Orderby = aryFilter01.get(z).get("FilterName");
                            break;
                        }
                    }

                    // Each recognised sort label becomes both a query clause and the stored
                    // selection. Anything else, including no checked row, clears the stored sort
                    // selection.
                    if(Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_from_location)))
                    {
                        Orderby = "?$orderby=LocationDeparture";
                        strFilterSelect01 = QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_from_location);
                    }
                    else if(Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_to_location)))
                    {
                        Orderby = "?$orderby=LocationArrival";
                        strFilterSelect01 = QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_to_location);
                    }
                    else if(Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_carrier)))
                    {
                        Orderby = "?$orderby=Carrier";
                        strFilterSelect01 = QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_carrier);
                    }
                    else if(Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_hit_times)))
                    {
                        Orderby = "?$orderby=ClickCount%20desc";
                        strFilterSelect01 = QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_hit_times);
                    }
                    else if(Orderby.equals(QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_post_day)))
                    {
                        Orderby = "?$orderby=ValidDate";
                        strFilterSelect01 = QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_post_day);
                    }
                    else
                    {
                        strFilterSelect01 = "";
                    }

                    // The one near-expiry row decides NearExpired. When it is unchecked, the
                    // literal text null is sent and the stored selection becomes empty.
                    if(aryFilter02.get(0).get("IsChecked").equals("true"))
                    {
                        NearExpired = "true";
                        strFilterSelect02 = QuoteManagementFilterOceanActivity.this.getString(R.string.quote_management_expiring);
                    }
                    else
                    {
                        NearExpired = "null";
                        strFilterSelect02 = "";
                    }

                    Carriers = "";
                    Lines = "";

                    // When the lists are loaded, the stored carrier and line selections are
                    // cleared and then filled from the checked rows. When they are not loaded, the
                    // stored selections keep the values passed in, while the query sends empty
                    // carriers and lines.
                    if(aryFilter03!= null && aryFilter04 != null)
                    {
                        strFilterSelect03 = "";
                        strFilterSelect04 = "";

                        for(int z = 0; z < aryFilter03.size(); z++)
                        {
                            if(aryFilter03.get(z).get("IsChecked").equals("true"))
                            {
                                Carriers = aryFilter03.get(z).get("FilterName");
                                // Stores the full carrier value, not the trimmed label, so it
                                // matches FilterName when rows are preselected.
                                strFilterSelect03 = Carriers;
                                break;
                            }
                        }

                        for(int z = 0; z < aryFilter04.size(); z++)
                        {
                            if(aryFilter04.get(z).get("IsChecked").equals("true"))
                            {
                                Lines = aryFilter04.get(z).get("FilterName");
                                strFilterSelect04 = Lines;
                                break;
                            }
                        }
                    }

                    QueryOceanFiltersOnShelfResult(DeliveryMethod, NearExpired, IsExpired, Carriers, Lines, Orderby);
                }
                else
                {
                    tm.ShowToast(getString(R.string.quote_management_wait_loading));
                }
            }
        });

        // Tapping a tab icon moves the pager; the page listener then restyles the icons and
        // updates currIndex.
        img_filter01.setOnClickListener(new YOzOnClickListener(0));
        img_filter02.setOnClickListener(new YOzOnClickListener(1));
        img_filter03.setOnClickListener(new YOzOnClickListener(2));
        img_filter04.setOnClickListener(new YOzOnClickListener(3));

        // The order of these adds fixes the page indexes 0 to 3 used everywhere else.
        views = new ArrayList<View>();
        views.add(view_filter01);
        views.add(view_filter02);
        views.add(view_filter03);
        views.add(view_filter04);
        view_pager.setAdapter(new YOzPagerAdapter(views));
        view_pager.setCurrentItem(0);
        view_pager.setOnPageChangeListener(new YOzOnPageChangeListener());
    }


    /**
     * Keeps the tab icons and currIndex in step with the page shown; swipes and icon taps both end
     * here.
     */
    public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        /**
         * SetTitleStyle runs before currIndex is updated because it needs the old index to turn
         * that icon back to black. Example: moving from page 0 to page 2 sets icon one to black
         * and icon three to blue, then currIndex becomes 2.
         */
        @Override
        public void onPageSelected(int position)
        {
            SetTitleStyle(position);
            currIndex = position;
        }
    }


    /**
     * Tab-icon click handler bound to one fixed page index.
     */
    private class YOzOnClickListener implements View.OnClickListener
    {
        private int index = 0;

        public YOzOnClickListener(int i)
        {
            index = i;
        }

        public void onClick(View v)
        {
            view_pager.setCurrentItem(index);
        }
    }


    /**
     * Works in two steps. The icon of the previous page (currIndex) gets its black image, then the
     * icon of position gets its blue image. If both are the same index, the blue image wins
     * because it is set last.
     */
    private void SetTitleStyle(int position)
    {
        if (currIndex == 0)
        {
            img_filter01.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter01_black));
        }
        else if (currIndex == 1)
        {
            img_filter02.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter02_black));
        }
        else if (currIndex == 2)
        {
            img_filter03.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter05_black));
        }
        else if (currIndex == 3)
        {
            img_filter04.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter04_black));
        }

        if (position == 0)
        {
            img_filter01.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter01_blue02));
        }
        else if (position == 1)
        {
            img_filter02.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter02_blue02));
        }
        else if (position == 2)
        {
            img_filter03.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter05_blue02));
        }
        else if (position == 3)
        {
            img_filter04.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter04_blue02));
        }
    }


    /**
     * Builds the two lists that need no server data: five sort choices on page one and the single
     * near-expiry choice on page two. A row is preselected when its resource label equals the
     * incoming selection, so strFilterSelect01 and 02 must be read before this runs.
     */
    private void SetUnloadAdapterData()
    {
        aryFilter01 = new ArrayList<HashMap<String, String>>();
        aryFilter02 = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> mapFilter01 = new HashMap<>();
        HashMap<String, String> mapFilter02 = new HashMap<>();


        mapFilter01.put("FilterName", getString(R.string.quote_management_from_location));
        // The comparison uses the same resource string stored as FilterName, and send stores that
        // same string, so a returned selection matches exactly.
        if (strFilterSelect01.equals(getString(R.string.quote_management_from_location)))
        {
            mapFilter01.put("IsChecked", "true");
        }
        else
        {
            mapFilter01.put("IsChecked", "false");
        }
        aryFilter01.add(mapFilter01);

        // Each row needs a fresh map; reusing one would make every row share the same values.
        mapFilter01 = new HashMap<>();
        mapFilter01.put("FilterName", getString(R.string.quote_management_to_location));
        if (strFilterSelect01.equals(getString(R.string.quote_management_to_location)))
        {
            mapFilter01.put("IsChecked", "true");
        }
        else
        {
            mapFilter01.put("IsChecked", "false");
        }
        aryFilter01.add(mapFilter01);

        mapFilter01 = new HashMap<>();
        mapFilter01.put("FilterName", getString(R.string.quote_management_carrier));
        if (strFilterSelect01.equals(getString(R.string.quote_management_carrier)))
        {
            mapFilter01.put("IsChecked", "true");
        }
        else
        {
            mapFilter01.put("IsChecked", "false");
        }
        aryFilter01.add(mapFilter01);

        mapFilter01 = new HashMap<>();
        mapFilter01.put("FilterName", getString(R.string.quote_management_hit_times));
        if (strFilterSelect01.equals(getString(R.string.quote_management_hit_times)))
        {
            mapFilter01.put("IsChecked", "true");
        }
        else
        {
            mapFilter01.put("IsChecked", "false");
        }
        aryFilter01.add(mapFilter01);

        mapFilter01 = new HashMap<>();
        mapFilter01.put("FilterName", getString(R.string.quote_management_post_day));
        if (strFilterSelect01.equals(getString(R.string.quote_management_post_day)))
        {
            mapFilter01.put("IsChecked", "true");
        }
        else
        {
            mapFilter01.put("IsChecked", "false");
        }
        aryFilter01.add(mapFilter01);

        //aryFilter02
        mapFilter02.put("FilterName", getString(R.string.quote_management_expiring));
        // Page two's list has exactly one row, which send and getResult read as index 0.
        if (strFilterSelect02.equals(getString(R.string.quote_management_expiring)))
        {
            mapFilter02.put("IsChecked", "true");
        }
        else
        {
            mapFilter02.put("IsChecked", "false");
        }
        aryFilter02.add(mapFilter02);

        // The page one adapter and the page two adapter below follow the same pattern as the
        // carrier and line adapters. Each restyles on every draw, lights the dot if any row is
        // checked and allows a single choice on click.
        adapterFilter01 = new SimpleAdapter(QuoteManagementFilterOceanActivity.this, aryFilter01, R.layout.item_quote_management_filter, new String[]{"FilterName"}, new int[]{R.id.txt_filter_condition})
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);

                if (aryFilter01.get(position).get("IsChecked").equals("true"))
                {
                    view.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
                    TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                    txt_filter_condition.setTextColor(Color.parseColor("#66A3E0"));
                }
                else if (aryFilter01.get(position).get("IsChecked").equals("false"))
                {
                    view.findViewById(R.id.img_checked).setVisibility(View.INVISIBLE);
                    TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                    txt_filter_condition.setTextColor(Color.parseColor("#3E3A39"));
                }

                //設定選樣的時候是否要填滿藍點點
                boolean isSelect = false;
                for(int z = 0; z < aryFilter01.size(); z++)
                {
                    if(aryFilter01.get(z).get("IsChecked").equals("true"))
                    {
                        isSelect = true;
                        break;
                    }
                }

                if(isSelect)
                {
                    img_filter_point01.setVisibility(View.VISIBLE);
                }
                else
                {
                    img_filter_point01.setVisibility(View.INVISIBLE);
                }

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        for (int y = 0; y < aryFilter01.size(); y++)
                        {
                            aryFilter01.get(y).put("IsChecked", "false");
                        }

                        // position is the row this view was bound to in this getView call, and the
                        // listener is replaced on every draw, so the click marks the row now
                        // shown.
                        aryFilter01.get(position).put("IsChecked", "true");

                        adapterFilter01.notifyDataSetChanged();
                    }
                });

                return view;
            }
        };
        list_filter01.setAdapter(adapterFilter01);

        adapterFilter02 = new SimpleAdapter(QuoteManagementFilterOceanActivity.this, aryFilter02, R.layout.item_quote_management_filter, new String[]{"FilterName"}, new int[]{R.id.txt_filter_condition})
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);

                if (aryFilter02.get(position).get("IsChecked").equals("true"))
                {
                    view.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
                    TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                    txt_filter_condition.setTextColor(Color.parseColor("#66A3E0"));
                }
                else if (aryFilter02.get(position).get("IsChecked").equals("false"))
                {
                    view.findViewById(R.id.img_checked).setVisibility(View.INVISIBLE);
                    TextView txt_filter_condition = (TextView) view.findViewById(R.id.txt_filter_condition);
                    txt_filter_condition.setTextColor(Color.parseColor("#3E3A39"));
                }

                //設定選樣的時候是否要填滿藍點點
                boolean isSelect = false;
                for(int z = 0; z < aryFilter02.size(); z++)
                {
                    if(aryFilter02.get(z).get("IsChecked").equals("true"))
                    {
                        isSelect = true;
                        break;
                    }
                }

                if(isSelect)
                {
                    img_filter_point02.setVisibility(View.VISIBLE);
                }
                else
                {
                    img_filter_point02.setVisibility(View.INVISIBLE);
                }

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        for (int y = 0; y < aryFilter02.size(); y++)
                        {
                            aryFilter02.get(y).put("IsChecked", "false");
                        }

                        // With a single row, clicking checks it; only reset or reset-all can
                        // uncheck it.
                        aryFilter02.get(position).put("IsChecked", "true");

                        adapterFilter02.notifyDataSetChanged();
                    }
                });

                return view;
            }
        };
        list_filter02.setAdapter(adapterFilter02);
    }


    /**
     * Finds the activity's widgets and inflates one copy of the shared page layout per page, then
     * takes each page's list, title and loading label from its own copy. It must run before
     * SetEvent and SetUnloadAdapterData, which use these fields.
     */
    private void InitView()
    {
        progress_wheel = (ProgressWheel) this.findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);

        btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
        btn_send = (Button) this.findViewById(R.id.btn_send);
        btn_reset_all = (Button) this.findViewById(R.id.btn_reset_all);
        btn_reset = (Button) this.findViewById(R.id.btn_reset);
        img_filter_point01 = (ImageView) this.findViewById(R.id.img_filter_point01);
        img_filter_point02 = (ImageView) this.findViewById(R.id.img_filter_point02);
        img_filter_point03 = (ImageView) this.findViewById(R.id.img_filter_point03);
        img_filter_point04 = (ImageView) this.findViewById(R.id.img_filter_point04);
        img_filter01 = (ImageView) this.findViewById(R.id.img_filter01);
        img_filter02 = (ImageView) this.findViewById(R.id.img_filter02);
        img_filter03 = (ImageView) this.findViewById(R.id.img_filter03);
        img_filter04 = (ImageView) this.findViewById(R.id.img_filter04);
        view_pager = (ViewPager) this.findViewById(R.id.view_pager);

        // Inflated without a parent; the views reach the pager through the views list built in
        // SetEvent.
        view_filter01 = getLayoutInflater().inflate(R.layout.view_quote_management_filter, null);
        view_filter02 = getLayoutInflater().inflate(R.layout.view_quote_management_filter, null);
        view_filter03 = getLayoutInflater().inflate(R.layout.view_quote_management_filter, null);
        view_filter04 = getLayoutInflater().inflate(R.layout.view_quote_management_filter, null);

        list_filter01 = (ListView) view_filter01.findViewById(R.id.list_filter);
        list_filter02 = (ListView) view_filter02.findViewById(R.id.list_filter);
        list_filter03 = (ListView) view_filter03.findViewById(R.id.list_filter);
        list_filter04 = (ListView) view_filter04.findViewById(R.id.list_filter);

        txt_filter_status01 = (TextView) view_filter01.findViewById(R.id.txt_status);
        txt_filter_status02 = (TextView) view_filter02.findViewById(R.id.txt_status);
        txt_filter_status03 = (TextView) view_filter03.findViewById(R.id.txt_status);
        txt_filter_status04 = (TextView) view_filter04.findViewById(R.id.txt_status);

        // All pages share one layout, so each page's title is set here.
        txt_filter_status01.setText(R.string.quote_management_sort_way);
        txt_filter_status02.setText(R.string.quote_management_expiring);
        txt_filter_status03.setText(R.string.quote_management_ocean_company);
        txt_filter_status04.setText(R.string.quote_management_route);

        txt_filter_loading01 = (TextView) view_filter01.findViewById(R.id.txt_loading);
        txt_filter_loading02 = (TextView) view_filter02.findViewById(R.id.txt_loading);
        txt_filter_loading03 = (TextView) view_filter03.findViewById(R.id.txt_loading);
        txt_filter_loading04 = (TextView) view_filter04.findViewById(R.id.txt_loading);

        // Pages one and two are filled locally, so their loading labels are hidden at once. Pages
        // three and four keep theirs until the filter answer arrives.
        txt_filter_loading01.setVisibility(View.GONE);
        txt_filter_loading02.setVisibility(View.GONE);
    }
}
