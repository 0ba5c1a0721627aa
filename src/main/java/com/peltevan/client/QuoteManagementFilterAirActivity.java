/*
 * Lets the user pick a sort order, an expiring flag, one carrier and one route for air quotations,
 * then fetches the matching on-shelf and off-shelf quotation lists and returns them, with the
 * picks, to the calling activity. onCreate reads the previous picks from the intent, builds the
 * two local filter lists and starts a request for the carrier and route choices. Every reply
 * arrives in getResult, which uses the shared downloadType string to tell which request it
 * answers. Pressing Send starts the on-shelf query, its reply starts the off-shelf query, and that
 * reply ends the activity with RESULT_OK. The isLoading flag stays set across that chain so Send
 * cannot start a second one.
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
 * Implements the worker's callback so that every request started here delivers its reply to
 * getResult.
 */
public class QuoteManagementFilterAirActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack
{
	private Button btn_cancel, btn_reset, btn_reset_all, btn_send;
	private ImageView img_filter_point01, img_filter_point02, img_filter_point03, img_filter_point04;
	private ImageView img_filter01, img_filter02, img_filter03, img_filter04;
	private ImageView img_circle_bg;
	private ViewPager view_pager;
	private View view_filter01, view_filter02, view_filter03, view_filter04;
	private ListView list_filter01, list_filter02, list_filter03, list_filter04;
	private SimpleAdapter adapterFilter01, adapterFilter02, adapterFilter03, adapterFilter04;
	private TextView txt_filter_status01, txt_filter_status02, txt_filter_status03, txt_filter_status04;
	private TextView txt_filter_loading01, txt_filter_loading02, txt_filter_loading03, txt_filter_loading04;
	private ProgressWheel progress_wheel;
	
	/**
	 * Row data for the four filter pages, one map per row with "FilterName" and "IsChecked"
	 * holding the text "true" or "false"; carrier rows also carry "FilterNameText". Lists 01 and
	 * 02 are built in onCreate, while 03 and 04 stay null until the carrier and route reply
	 * arrives, which is why reset and Send test them for null.
	 */
	private ArrayList<HashMap<String, String>> aryFilter01, aryFilter02, aryFilter03, aryFilter04;
	
	/**
	 * Pager pages in order, so a page index from 0 to 3 matches both currIndex and the filter
	 * number minus one.
	 */
	private List<View> views;
	/**
	 * Index of the page on screen; starts at 0, matching the pager opening on page 0, and
	 * SetTitleStyle reads it before it is replaced.
	 */
	private int currIndex;
	private ToastManagement tm;
	/**
	 * Raw JSON text of each result query; the on-shelf text is kept until the off-shelf reply
	 * arrives so both go back together.
	 */
	private String strJsonArrayFilterResultOnShelf, strJsonArrayFilterResultOffShelf;
	/**
	 * Current picks: for 01 and 02 the label of the chosen row, for 03 and 04 the full carrier or
	 * line value, and "" when nothing is picked. They are read from the intent on start, rewritten
	 * on Send and returned in the result.
	 */
	private String strFilterSelect01, strFilterSelect02, strFilterSelect03, strFilterSelect04;
	/**
	 * Names the outstanding request as "filter", "filter_result_on_shelf" or
	 * "filter_result_off_shelf"; each query method sets it before starting its worker because
	 * getResult branches on it.
	 */
	private String downloadType;
	/**
	 * True while a request runs and checked by Send; it is cleared on failure, after the carrier
	 * and route reply and after the off-shelf reply, but not between the two result queries.
	 */
	private boolean isLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quote_management_air_filter);
		
		// InitView has to run first, since SetEvent attaches listeners to, and fills the pager
		// with, the views that InitView looks up.
		InitView();
		SetEvent();
		// The extras must carry all four strFilterSelect keys, with "" meaning no pick; they are
		// read before SetUnloadAdapterData, which marks rows checked from them.
		Bundle bundle = this.getIntent().getExtras();
		strFilterSelect01 = bundle.getString("strFilterSelect01");
		strFilterSelect02 = bundle.getString("strFilterSelect02");
		strFilterSelect03 = bundle.getString("strFilterSelect03");
		strFilterSelect04 = bundle.getString("strFilterSelect04");
		// Dots for pages 3 and 4 are set here from the incoming picks because those lists do not
		// exist yet; dots for pages 1 and 2 are set by their adapters when rows are drawn.
		if(strFilterSelect03.equals("") == false)
			img_filter_point03.setVisibility(View.VISIBLE);
		if(strFilterSelect04.equals("") == false)
			img_filter_point04.setVisibility(View.VISIBLE);

		// tm has to exist before any reply can reach getResult, because a failed request shows a
		// toast through it.
		tm = new ToastManagement(this);
		// The local lists are built before the query starts, so pages 1 and 2 are usable while
		// carriers and lines are still loading.
		SetUnloadAdapterData();
		QueryAirFilters();
		
		//Google Analytics
		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		// Reports a screen view named by a string resource.
		t.setScreenName(getString(R.string.quote_management_air_filter));
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Paired with the pause call in onPause so the statistics service can time the visit.
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Requests the choices for pages 3 and 4; DeliveryMethod 2 is the same value both result
	 * queries use. No progress wheel is shown here; pages 3 and 4 show their loading text instead.
	 */
	private void QueryAirFilters()
	{
		try
		{
			isLoading = true;
			downloadType = "filter";
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ClassName", "Freight/Func.Quotation_GetFilters");
			params.put("Filter", "(DeliveryMethod=" + "2" + ")");
			params.put("Destination", "");

			new BackgroundWorker_Get(this).execute(params);
		}
		catch (Exception e){}
	}
	
	/**
	 * First of the two chained result queries, started by Send with IsExpired "false"; the
	 * progress wheel shown here stays up until the off-shelf reply or a failure.
	 */
	private void QueryAirFiltersOnShelfResult(String DeliveryMethod, String NearExpired, String IsExpired, String Carriers, String Lines, String Orderby)
	{
		try
		{
			isLoading = true;
			progress_wheel.setVisibility(View.VISIBLE);
			img_circle_bg.setVisibility(View.VISIBLE);
			downloadType = "filter_result_on_shelf";
			
			// Carrier and line values are URL-encoded because they sit inside quotes in the filter
			// text, e.g. Uri.encode("A B") gives "A%20B"; the sort suffix is appended after the
			// closing parenthesis.
			String enc_Carriers = Uri.encode(Carriers);
			String enc_Lines = Uri.encode(Lines);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ClassName", "Freight/Func.Quotation_GetList");		
			// Example: DeliveryMethod "2", NearExpired "true", IsExpired "false", Carriers "X",
			// Lines "" and Orderby "?$orderby=Carrier" give
			// (DeliveryMethod=2,NearExpired=true,IsExpired=false,Carriers='X',Lines='')?$orderby=Carrier.
			params.put("Filter", "(DeliveryMethod=" + DeliveryMethod + ",NearExpired=" + NearExpired + ",IsExpired=" + IsExpired + ",Carriers='" + enc_Carriers + "',Lines='" + enc_Lines + "')" + Orderby);
			params.put("Destination", "");

			new BackgroundWorker_Get(this).execute(params);
		}
		catch (Exception e){}
	}
	
	/**
	 * Second chained query, started only from getResult's on-shelf branch with IsExpired "true";
	 * it leaves isLoading and the progress wheel alone because the on-shelf query already set
	 * them.
	 */
	private void QueryAirFiltersOffShelfResult(String DeliveryMethod, String NearExpired, String IsExpired, String Carriers, String Lines, String Orderby)
	{
		try
		{
			downloadType = "filter_result_off_shelf";
			
			String enc_Carriers = Uri.encode(Carriers);
			String enc_Lines = Uri.encode(Lines);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ClassName", "Freight/Func.Quotation_GetList");		
			params.put("Filter", "(DeliveryMethod=" + DeliveryMethod + ",NearExpired=" + NearExpired + ",IsExpired=" + IsExpired + ",Carriers='" + enc_Carriers + "',Lines='" + enc_Lines + "')" + Orderby);
			params.put("Destination", "");

			new BackgroundWorker_Get(this).execute(params);
		}
		catch (Exception e){}
	}
	
	/**
	 * A null result means the request failed. The branch taken depends on downloadType as set by
	 * the last query started, so only one request may be outstanding at a time.
	 */
	public void getResult(JsonArray result)
	{
		// A failure at any stage ends the whole chain and clears the loading state, so the user
		// can press Send again.
		if(result == null)
		{
			//失敗也要停止讀取。
			isLoading = false;	progress_wheel.setVisibility(View.GONE); img_circle_bg.setVisibility(View.GONE);
			
			tm.ShowToast(getString(R.string.query_fail));
			return;
		}
		
		//讀取航空公司與航線
		if(downloadType.equals("filter"))
		{
			// Expects the reply's first element to be an object holding "Carriers" and "Lines"
			// string arrays; both row lists are created fresh here.
			txt_filter_loading03.setVisibility(View.GONE);
			txt_filter_loading04.setVisibility(View.GONE);
			
			aryFilter03 = new ArrayList<HashMap<String, String>>();
			aryFilter04 = new ArrayList<HashMap<String, String>>();
			
			JsonArray carrierArray = result.get(0).getAsJsonObject().get("Carriers").getAsJsonArray();
			for(int i = 0 ; i < carrierArray.size() ; i++)
			{
				HashMap<String, String> mapFilter03 = new HashMap<String, String>();
				mapFilter03.put("FilterName", carrierArray.get(i).getAsString());
				
				String strCarrier = mapFilter03.get("FilterName");
				// The display text keeps what follows the last "-" after skipping one more
				// character, e.g. "XX - Name" has "-" at index 3, so the substring from 5 is
				// "Name". With no "-", lastIndexOf gives -1 and only the first character is
				// dropped. The full value stays in FilterName, which is what gets compared and
				// sent.
				strCarrier = strCarrier.substring(strCarrier.lastIndexOf("-") + 2, strCarrier.length());
				mapFilter03.put("FilterNameText", strCarrier);
				
				// A row starts checked only when its full value equals the incoming pick exactly,
				// including case.
				if(strFilterSelect03.equals(carrierArray.get(i).getAsString()))
					mapFilter03.put("IsChecked", "true");
				else
					mapFilter03.put("IsChecked", "false");
				aryFilter03.add(mapFilter03);
			}
			
			// Shows the trimmed FilterNameText, while selection and the query use the full
			// FilterName.
			adapterFilter03 = new SimpleAdapter(QuoteManagementFilterAirActivity.this, aryFilter03, R.layout.item_quote_management_filter, new String[] {"FilterNameText"}, new int[] {R.id.txt_filter_condition})
			{
				@Override
				public View getView(final int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					// Both states are set explicitly because a recycled convertView may still
					// carry another row's check mark and colour.
					if(aryFilter03.get(position).get("IsChecked").equals("true"))
					{
						view.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.txt_filter_condition)).setTextColor(Color.parseColor("#66A3E0"));
					}
					else if(aryFilter03.get(position).get("IsChecked").equals("false"))
					{
						view.findViewById(R.id.img_checked).setVisibility(View.INVISIBLE);
						((TextView)view.findViewById(R.id.txt_filter_condition)).setTextColor(Color.parseColor("#3E3A39"));
					}
					
					//filter第1,2,3,4項目的圓點提示
					boolean isSelected = false;
					// The page 3 dot is recomputed on every row draw and is visible when any row
					// is checked.
					for(int i = 0 ; i < aryFilter03.size() ; i++)
					{
						if(aryFilter03.get(i).get("IsChecked").equals("true"))
						{
							isSelected = true;
							break;
						}
					}
					if(isSelected)
						img_filter_point03.setVisibility(View.VISIBLE);
					else
						img_filter_point03.setVisibility(View.INVISIBLE);
					
					view.setOnClickListener(new View.OnClickListener() 
					{
					    @Override
					    public void onClick(View v) 
					    {
					    	// Single choice: every row is cleared, then the tapped one is checked
					    	// and the list redrawn. position is final so the listener keeps its
					    	// row, and the listener is replaced each time a row view is reused.
					    	for(int i = 0 ; i < aryFilter03.size() ; i++)
					    		aryFilter03.get(i).put("IsChecked", "false");
					    	aryFilter03.get(position).put("IsChecked", "true");
					    	adapterFilter03.notifyDataSetChanged();
					    }
					});
					return view;
				}
			};
			list_filter03.setAdapter(adapterFilter03);
			
			// Routes are built like carriers but shown with the full value, without trimming.
			JsonArray lineArray = result.get(0).getAsJsonObject().get("Lines").getAsJsonArray();
			for(int i = 0 ; i < lineArray.size() ; i++)
			{
				HashMap<String, String> mapFilter04 = new HashMap<String, String>();
				mapFilter04.put("FilterName", lineArray.get(i).getAsString());
				
				if(strFilterSelect04.equals(lineArray.get(i).getAsString()))
					mapFilter04.put("IsChecked", "true");
				else
					mapFilter04.put("IsChecked", "false");
				aryFilter04.add(mapFilter04);
			}
			
			adapterFilter04 = new SimpleAdapter(QuoteManagementFilterAirActivity.this, aryFilter04, R.layout.item_quote_management_filter, new String[] {"FilterName"}, new int[] {R.id.txt_filter_condition})
			{
				@Override
				public View getView(final int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					if(aryFilter04.get(position).get("IsChecked").equals("true"))
					{
						view.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.txt_filter_condition)).setTextColor(Color.parseColor("#66A3E0"));
					}
					else if(aryFilter04.get(position).get("IsChecked").equals("false"))
					{
						view.findViewById(R.id.img_checked).setVisibility(View.INVISIBLE);
						((TextView)view.findViewById(R.id.txt_filter_condition)).setTextColor(Color.parseColor("#3E3A39"));
					}
					
					//filter第1,2,3,4項目的圓點提示
					boolean isSelected = false;
					for(int i = 0 ; i < aryFilter04.size() ; i++)
					{
						if(aryFilter04.get(i).get("IsChecked").equals("true"))
						{
							isSelected = true;
							break;
						}
					}
					if(isSelected)
						img_filter_point04.setVisibility(View.VISIBLE);
					else
						img_filter_point04.setVisibility(View.INVISIBLE);
					
					view.setOnClickListener(new View.OnClickListener() 
					{
					    @Override
					    public void onClick(View v) 
					    {
					    	for(int i = 0 ; i < aryFilter04.size() ; i++)
					    		aryFilter04.get(i).put("IsChecked", "false");
					    	aryFilter04.get(position).put("IsChecked", "true");
					    	adapterFilter04.notifyDataSetChanged();
					    }
					});
					return view;
				}
			};
			list_filter04.setAdapter(adapterFilter04);
			
			// isLoading is cleared only after both lists are in place, so a Send before then shows
			// the wait toast.
			isLoading = false;
		}
		else if(downloadType.equals("filter_result_on_shelf"))
		{
			// Kept as text so it can travel in the result bundle.
			strJsonArrayFilterResultOnShelf = result.toString();
			
			String DeliveryMethod = "2";
			String NearExpired = "";
			// This second query asks for expired quotations, where Send's query asked for
			// IsExpired "false".
			String IsExpired = "true";
			String Carriers = "";
			String Lines = "";
			String Orderby = "";
			// These options are taken from the selections saved at Send, so both queries use the
			// same options.
			Orderby = strFilterSelect01;
			// This mapping must match the one in Send. With "" (no sort picked) no branch matches
			// and Orderby stays empty, so no sort suffix is added; "%20" is the encoded space
			// before desc.
			if(Orderby.equals(getString(R.string.quote_management_from_location)))
				Orderby = "?$orderby=LocationDeparture";
			else if(Orderby.equals(getString(R.string.quote_management_to_location)))
				Orderby = "?$orderby=LocationArrival";
			else if(Orderby.equals(getString(R.string.quote_management_carrier)))
				Orderby = "?$orderby=Carrier";
			else if(Orderby.equals(getString(R.string.quote_management_hit_times)))
				Orderby = "?$orderby=ClickCount%20desc";
			else if(Orderby.equals(getString(R.string.quote_management_post_day)))
				Orderby = "?$orderby=ValidDate";

			// strFilterSelect02 holds the expiring label or "". Empty sends the literal text
			// "null".
			if(strFilterSelect02.equals("") == false)
				NearExpired = "true";
			else
				NearExpired = "null";
			
			// Uses the same null test as Send, so when the lists never loaded the carrier and line
			// stay empty, matching the on-shelf query.
			if(aryFilter03 != null && aryFilter04 != null)
			{
				Carriers = strFilterSelect03;
				Lines = strFilterSelect04;
			}
			QueryAirFiltersOffShelfResult(DeliveryMethod, NearExpired, IsExpired, Carriers, Lines, Orderby);
		}
		else if(downloadType.equals("filter_result_off_shelf"))
		{
			// Last stage: both JSON texts and the four picks go back to the caller with RESULT_OK.
			strJsonArrayFilterResultOffShelf = result.toString();
			progress_wheel.setVisibility(View.GONE); img_circle_bg.setVisibility(View.GONE);
			isLoading = false;
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("strJsonArrayFilterResultOnShelf", strJsonArrayFilterResultOnShelf);
			bundle.putString("strJsonArrayFilterResultOffShelf", strJsonArrayFilterResultOffShelf);
			bundle.putString("strFilterSelect01", strFilterSelect01);
			bundle.putString("strFilterSelect02", strFilterSelect02);
			bundle.putString("strFilterSelect03", strFilterSelect03);
			bundle.putString("strFilterSelect04", strFilterSelect04);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}

	/**
	 * Wires the buttons, the icons and the pager; called once from onCreate after InitView.
	 */
	private void SetEvent()
	{
		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	// Finishes without setResult, so the caller gets RESULT_CANCELED and no data.
		    	finish();
		    }
		});
		
		//將該頁面的filter重新設定
		btn_reset.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	// Clears only the page on screen, chosen by currIndex; pages 3 and 4 may still be
		    	// null while loading. The strFilterSelect fields keep their values until Send.
		    	if(currIndex == 0)
		    	{
		    		for(int i = 0 ; i < aryFilter01.size() ; i++)
		    			aryFilter01.get(i).put("IsChecked", "false");
		    		adapterFilter01.notifyDataSetChanged();
		    	}
		    	else if(currIndex == 1)
		    	{
		    		for(int i = 0 ; i < aryFilter02.size() ; i++)
		    			aryFilter02.get(i).put("IsChecked", "false");
		    		adapterFilter02.notifyDataSetChanged();
		    	}
		    	else if(currIndex == 2)
		    	{
		    		if(aryFilter03 != null)
		    		{
		    			for(int i = 0 ; i < aryFilter03.size() ; i++)
		    				aryFilter03.get(i).put("IsChecked", "false");
		    			adapterFilter03.notifyDataSetChanged();
		    		}
		    	}
		    	else if(currIndex == 3)
		    	{
		    		if(aryFilter04 != null)
		    		{
		    			for(int i = 0 ; i < aryFilter04.size() ; i++)
		    				aryFilter04.get(i).put("IsChecked", "false");
		    			adapterFilter04.notifyDataSetChanged();
		    		}
		    	}
		    	
		    }
		});
		
		//將設定全部重置
		btn_reset_all.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	// Clears every loaded list; the dots are also hidden directly, because getView
		    	// updates a dot only when a row of that list is drawn.
		    	for(int i = 0 ; i < aryFilter01.size() ; i++)
	    			aryFilter01.get(i).put("IsChecked", "false");
		    	for(int i = 0 ; i < aryFilter02.size() ; i++)
	    			aryFilter02.get(i).put("IsChecked", "false");
		    	if(aryFilter03 != null && aryFilter04 != null)
		    	{
			    	for(int i = 0 ; i < aryFilter03.size() ; i++)
		    			aryFilter03.get(i).put("IsChecked", "false");
			    	for(int i = 0 ; i < aryFilter04.size() ; i++)
		    			aryFilter04.get(i).put("IsChecked", "false");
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
		
		//將結果送回報價單頁面
		btn_send.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
				// Send is ignored while any request runs, including the initial carrier and route
				// load.
				if(isLoading == false)
				{
					isLoading = true;
					
					String DeliveryMethod = "2";
					String NearExpired = "";
					String IsExpired = "false";
					String Carriers = "";
					String Lines = "";
					String Orderby = "";
					// The first checked sort row wins; single-choice clicks keep at most one
					// checked anyway.
					for(int i = 0 ; i < aryFilter01.size() ; i++)
					{
						if(aryFilter01.get(i).get("IsChecked").equals("true"))
						{
							Orderby = aryFilter01.get(i).get("FilterName");
							break;
						}
					}
					// Each known label maps to a sort suffix and is saved as the pick; with no
					// checked row, Orderby stays "" and "" is saved.
					if(Orderby.equals(getString(R.string.quote_management_from_location)))
					{
						Orderby = "?$orderby=LocationDeparture";
						strFilterSelect01 = getString(R.string.quote_management_from_location);
					}
					else if(Orderby.equals(getString(R.string.quote_management_to_location)))
					{
						Orderby = "?$orderby=LocationArrival";
						strFilterSelect01 = getString(R.string.quote_management_to_location);
					}
					else if(Orderby.equals(getString(R.string.quote_management_carrier)))
					{
						Orderby = "?$orderby=Carrier";
						strFilterSelect01 = getString(R.string.quote_management_carrier);
					}
					else if(Orderby.equals(getString(R.string.quote_management_hit_times)))
					{
						Orderby = "?$orderby=ClickCount%20desc";
						strFilterSelect01 = getString(R.string.quote_management_hit_times);
					}
					else if(Orderby.equals(getString(R.string.quote_management_post_day)))
					{
						Orderby = "?$orderby=ValidDate";
						strFilterSelect01 = getString(R.string.quote_management_post_day);
					}
					else
						strFilterSelect01 = "";
					
					// Page 2 has exactly one row, built in SetUnloadAdapterData, so index 0 is the
					// expiring option.
					if(aryFilter02.get(0).get("IsChecked").equals("true"))
					{
						NearExpired = "true";
						strFilterSelect02 = getString(R.string.quote_management_expiring);
					}
					else
					{
						NearExpired = "null";
						strFilterSelect02 = "";
					}
					
					// Carrier and line picks are rebuilt only when both lists have loaded;
					// otherwise the query sends empty values, and strFilterSelect03 and 04 keep
					// what the intent passed in.
					if(aryFilter03 != null && aryFilter04 != null)
					{
						strFilterSelect03 = "";
						strFilterSelect04 = "";
						for(int i = 0 ; i < aryFilter03.size() ; i++)
						{
							if(aryFilter03.get(i).get("IsChecked").equals("true"))
							{
								Carriers = aryFilter03.get(i).get("FilterName");
								strFilterSelect03 = Carriers;
								break;
							}
						}
						for(int i = 0 ; i < aryFilter04.size() ; i++)
						{
							if(aryFilter04.get(i).get("IsChecked").equals("true"))
							{
								Lines = aryFilter04.get(i).get("FilterName");
								strFilterSelect04 = Lines;
								break;
							}
						}
					}
					// Starts the chain: the reply lands in getResult's on-shelf branch, which
					// starts the off-shelf query.
					QueryAirFiltersOnShelfResult(DeliveryMethod, NearExpired, IsExpired, Carriers, Lines, Orderby);
				}
				else
				{
					//下載中無法操作filter
					tm.ShowToast(getString(R.string.quote_management_wait_loading));
				}
		    }
		});
		
		//找到該filter頁面
		img_filter01.setOnClickListener(new YOzOnClickListener(0));
		// Tapping an icon turns the pager, and onPageSelected then updates the icons and
		// currIndex.
		img_filter02.setOnClickListener(new YOzOnClickListener(1));
		img_filter03.setOnClickListener(new YOzOnClickListener(2));
		img_filter04.setOnClickListener(new YOzOnClickListener(3));
		
		//設定關於view pager相關屬性
		views = new ArrayList<View>();
		views.add(view_filter01);
		views.add(view_filter02);
		views.add(view_filter03);
		views.add(view_filter04);
		// The order of the views added here defines the page index used by currIndex, the reset
		// button and the icon listeners.
		view_pager.setAdapter(new YOzPagerAdapter(views));
		view_pager.setCurrentItem(0);
		view_pager.setOnPageChangeListener(new YOzOnPageChangeListener());
	}
	
	//上方的title點選其他,則改成藍色的；原本目標則要變回黑色。
	private void SetTitleStyle(int position)
	{
		// Must run before currIndex takes the new position: the old page's icon is turned black
		// using currIndex, then the new page's icon turned blue. If the two are equal, blue wins
		// because it is set second.
		if(this.currIndex == 0)
			img_filter01.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_filter01_black));
		else if(this.currIndex == 1)
			img_filter02.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_filter02_black));
		else if(this.currIndex == 2)
			img_filter03.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_filter03_black));
		else if(this.currIndex == 3)
			img_filter04.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_filter04_black));

		if(position == 0)
			img_filter01.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_filter01_blue02));
		else if(position == 1)
			img_filter02.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_filter02_blue02));
		else if(position == 2)
			img_filter03.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_filter03_blue02));
		else if(position == 3)
			img_filter04.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_filter04_blue02));
	}
	
	/**
	 * Builds the fixed lists for pages 1 and 2 from string resources and needs strFilterSelect01
	 * and 02 already read, marking the row whose label equals the pick. Send and the on-shelf
	 * branch compare against the same resources, so a label change stays consistent across all
	 * three.
	 */
	private void SetUnloadAdapterData()
	{
		aryFilter01 = new ArrayList<HashMap<String, String>>();
		aryFilter02 = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> mapFilter01 = new HashMap<String, String>();
		HashMap<String, String> mapFilter02 = new HashMap<String, String>();
		
		mapFilter01.put("FilterName", getString(R.string.quote_management_from_location));
		if(strFilterSelect01.equals(getString(R.string.quote_management_from_location)))
			mapFilter01.put("IsChecked", "true");
		else
			mapFilter01.put("IsChecked", "false");
		aryFilter01.add(mapFilter01);
		// Each row gets its own map; reusing one map would make every row the same object.
		mapFilter01 = new HashMap<String, String>();

		mapFilter01.put("FilterName", getString(R.string.quote_management_to_location));
		if(strFilterSelect01.equals(getString(R.string.quote_management_to_location)))
			mapFilter01.put("IsChecked", "true");
		else
			mapFilter01.put("IsChecked", "false");
		aryFilter01.add(mapFilter01);
		mapFilter01 = new HashMap<String, String>();
		
		mapFilter01.put("FilterName", getString(R.string.quote_management_carrier));
		if(strFilterSelect01.equals(getString(R.string.quote_management_carrier)))
			mapFilter01.put("IsChecked", "true");
		else
			mapFilter01.put("IsChecked", "false");
		aryFilter01.add(mapFilter01);
		mapFilter01 = new HashMap<String, String>();
		
		mapFilter01.put("FilterName", getString(R.string.quote_management_hit_times));
		if(strFilterSelect01.equals(getString(R.string.quote_management_hit_times)))
			mapFilter01.put("IsChecked", "true");
		else
			mapFilter01.put("IsChecked", "false");
		aryFilter01.add(mapFilter01);
		mapFilter01 = new HashMap<String, String>();
		
		mapFilter01.put("FilterName", getString(R.string.quote_management_post_day));
		if(strFilterSelect01.equals(getString(R.string.quote_management_post_day)))
			mapFilter01.put("IsChecked", "true");
		else
			mapFilter01.put("IsChecked", "false");
		aryFilter01.add(mapFilter01);
		
		mapFilter02.put("FilterName", getString(R.string.quote_management_expiring));
		if(strFilterSelect02.equals(getString(R.string.quote_management_expiring)))
			mapFilter02.put("IsChecked", "true");
		else
			mapFilter02.put("IsChecked", "false");
		aryFilter02.add(mapFilter02);

		//列式條件
		adapterFilter01 = new SimpleAdapter(this, aryFilter01, R.layout.item_quote_management_filter, new String[] {"FilterName"}, new int[] {R.id.txt_filter_condition})
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				if(aryFilter01.get(position).get("IsChecked").equals("true"))
				{
					view.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.txt_filter_condition)).setTextColor(Color.parseColor("#66A3E0"));
				}
				else if(aryFilter01.get(position).get("IsChecked").equals("false"))
				{
					view.findViewById(R.id.img_checked).setVisibility(View.INVISIBLE);
					((TextView)view.findViewById(R.id.txt_filter_condition)).setTextColor(Color.parseColor("#3E3A39"));
				}
				
				//filter第1,2,3,4項目的圓點提示
				boolean isSelected = false;
				for(int i = 0 ; i < aryFilter01.size() ; i++)
				{
					if(aryFilter01.get(i).get("IsChecked").equals("true"))
					{
						isSelected = true;
						break;
					}
				}
				if(isSelected)
					img_filter_point01.setVisibility(View.VISIBLE);
				else
					img_filter_point01.setVisibility(View.INVISIBLE);
				
				view.setOnClickListener(new View.OnClickListener() 
				{
				    @Override
				    public void onClick(View v) 
				    {
				    	for(int i = 0 ; i < aryFilter01.size() ; i++)
				    		aryFilter01.get(i).put("IsChecked", "false");
				    	aryFilter01.get(position).put("IsChecked", "true");
				    	adapterFilter01.notifyDataSetChanged();
				    }
				});
				return view;
			}
		};
		
		list_filter01.setAdapter(adapterFilter01);

		// Page 2 has one row, so a tap always leaves it checked; only the reset buttons clear it.
		adapterFilter02 = new SimpleAdapter(this, aryFilter02, R.layout.item_quote_management_filter, new String[] {"FilterName"}, new int[] {R.id.txt_filter_condition})
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				if(aryFilter02.get(position).get("IsChecked").equals("true"))
				{
					view.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.txt_filter_condition)).setTextColor(Color.parseColor("#66A3E0"));
				}
				else if(aryFilter02.get(position).get("IsChecked").equals("false"))
				{
					view.findViewById(R.id.img_checked).setVisibility(View.INVISIBLE);
					((TextView)view.findViewById(R.id.txt_filter_condition)).setTextColor(Color.parseColor("#3E3A39"));
				}
				
				//filter第1,2,3,4項目的圓點提示
				boolean isSelected = false;
				for(int i = 0 ; i < aryFilter02.size() ; i++)
				{
					if(aryFilter02.get(i).get("IsChecked").equals("true"))
					{
						isSelected = true;
						break;
					}
				}
				if(isSelected)
					img_filter_point02.setVisibility(View.VISIBLE);
				else
					img_filter_point02.setVisibility(View.INVISIBLE);
				
				view.setOnClickListener(new View.OnClickListener() 
				{
				    @Override
				    public void onClick(View v) 
				    {
				    	for(int i = 0 ; i < aryFilter02.size() ; i++)
				    		aryFilter02.get(i).put("IsChecked", "false");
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
	 * The four pages inflate the same layout, so each lookup is scoped to its own page view.
	 * Loading text is hidden at once on pages 1 and 2 because their rows are local; pages 3 and 4
	 * wait for getResult.
	 */
	private void InitView()
	{
		progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_reset_all = (Button) findViewById(R.id.btn_reset_all);
		btn_reset = (Button) findViewById(R.id.btn_reset);
		
		img_filter_point01 = (ImageView) findViewById(R.id.img_filter_point01);
		img_filter_point02 = (ImageView) findViewById(R.id.img_filter_point02);
		img_filter_point03 = (ImageView) findViewById(R.id.img_filter_point03);
		img_filter_point04 = (ImageView) findViewById(R.id.img_filter_point04);
		img_filter01 = (ImageView) findViewById(R.id.img_filter01);
		img_filter02 = (ImageView) findViewById(R.id.img_filter02);
		img_filter03 = (ImageView) findViewById(R.id.img_filter03);
		img_filter04 = (ImageView) findViewById(R.id.img_filter04);
		
		view_pager = (ViewPager) findViewById(R.id.view_pager);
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
		txt_filter_status01.setText(R.string.quote_management_sort_way);
		txt_filter_status02.setText(R.string.quote_management_expiring);
		txt_filter_status03.setText(R.string.quote_management_air_company);
		txt_filter_status04.setText(R.string.quote_management_route);
		txt_filter_loading01 = (TextView) view_filter01.findViewById(R.id.txt_loading);
		txt_filter_loading02 = (TextView) view_filter02.findViewById(R.id.txt_loading);
		txt_filter_loading03 = (TextView) view_filter03.findViewById(R.id.txt_loading);
		txt_filter_loading04 = (TextView) view_filter04.findViewById(R.id.txt_loading);
		txt_filter_loading01.setVisibility(View.GONE);
		txt_filter_loading02.setVisibility(View.GONE);
	}
	
	/**
	 * Keeps the icons and currIndex in step with the page on screen, whether it was reached by a
	 * swipe or by an icon tap.
	 */
	public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener 
	{
		public void onPageScrollStateChanged(int state) 
		{}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{}

		public void onPageSelected(int position) 
		{
			SetTitleStyle(position);
			currIndex = position;
		}
	}

	/**
	 * Click listener bound to a fixed page index, one per top icon.
	 */
	private class YOzOnClickListener implements View.OnClickListener
	{
		private int index = 0;
		public YOzOnClickListener(int position){index = position;}
		
		public void onClick(View v)
		{
			view_pager.setCurrentItem(index);
		}
	}
}
