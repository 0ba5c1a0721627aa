/*
 * Runs a three-page ocean freight search screen: search by departure and arrival port, pick from a
 * grid of available routes, or search by vendor. onActivityCreated binds the widgets, reads the
 * login id and role from preferences, wires the listeners and starts a background fetch that fills
 * the route grid. Each search shows a progress overlay, builds a JSON body, posts it on a worker
 * thread and passes the response text to a result activity. All UI work from worker threads goes
 * through runOnUi, which drops it once the fragment has no activity. Results from the record list,
 * the route results and the location pickers (request codes 200 to 203) refill the from/to fields
 * and the consign type that the search button reads.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBManager;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.DialogUnit;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.YOzPagerAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class OceanSearchFragment extends Fragment {
	
	/**
	 * Pager pages inflated in InitViewPager; their order in views fixes their positions 0, 1 and
	 * 2.
	 */
	private View view_ocean_search;
	private View view_route_search;
	private View view_vendor_search;
	
	/**
	 * Tab underlines; SetTitleStyle keeps only the one for the selected page visible.
	 */
	private View line_left;
	private View line_center;
	private View line_right;
	
	private Button btn_search;
	private Button btn_consign_type; //貨運方式
	
    private ViewPager view_pager = null;
	private List<View> views = null;
	
	private RelativeLayout rly_search_way;
	private RelativeLayout rly_search_route;
	private TextView txt_search_way;
	private TextView txt_search_route;
	
	private RelativeLayout rly_search_vendor;
	private TextView txt_search_vendor;
	
	/**
	 * Last selected page, which SetTitleStyle reads to restyle the tab being left; it starts at 0,
	 * matching the setCurrentItem(0) in InitViewPager.
	 */
	private int currIndex;
	/**
	 * Holds "CY" or "CFS" once chosen and "" before that; it is sent as ConsignType and stored
	 * with each search record.
	 */
	private String strConsignType;
	
	private TextView txt_from_loc;
	private TextView txt_to_loc;
	private ImageView img_loc_from;
	private ImageView img_loc_to;
	
	private EditText edit_vendor_account;
	private EditText edit_vendor_company;
	
    private SharedPreferences pref;
    /**
     * An empty UserId means no login, which PostOceanData uses to choose between a toast and the
     * quote-not-found screen.
     */
    private String UserId;
    private String userRole;
	
	private String strLocFromEnglish;
	private String strLocToEnglish;
	/**
	 * Full location text in "Chinese\nEnglish" form; the search button splits it at the first
	 * newline into the Chinese and English fields above and below.
	 */
	private String strFromLoc;
	private String strToLoc;
	private ToastManagement tm;
	
	private String strLocFromChinese;
	private String strLocToChinese;
	
	private DBManager dbManager;
	private DBOpen dbOpen;
	
	private boolean isRouteListShow;
	
	private GridView gv_route;
	/**
	 * Route Search
	 */
	private TextView txt_route_status;
	/**
	 * Rows keyed Line, Line_Cn and DepartureCountry, shared by the grid adapter and its click
	 * handler; they are only changed on the UI thread.
	 */
	private ArrayList<HashMap<String, String>> aryAvailableLines;
	private SimpleAdapter adapterRoute;
	
	private Button btn_search_vendor;
	/**
	 * Its visibility also serves as the busy flag that the route grid checks before starting
	 * another query.
	 */
	private ProgressWheel progress_wheel;
	private ImageView img_circle_bg;
	
	
	/**
	 * Inflates without attaching; widget lookups wait for onActivityCreated, where getView()
	 * returns this view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.view_ocean_search, container, false);
		return view;
	}
	
	/**
	 * Order matters: InitViewPager fills the widget fields that InitTextView and SetEvent use. The
	 * route fetch can start before SetRouteAdapter because its callback is posted to this same
	 * main thread, so it runs only after this method has returned and adapterRoute is set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		
		dbOpen = new DBOpen(getActivity());
		dbManager = new DBManager(getActivity());
		
		// Empty strings keep later substring and database calls off null. With "" the search
		// button's substring(0, -1) throws and is caught, so the user sees the auto-field toast.
		strFromLoc = "";
		strToLoc = "";
		strConsignType = "";
		
        // Missing keys read as "".
        pref = Application.getPreferences();
        UserId = pref.getString("UserId", "");
        userRole = pref.getString("UserRole", "");
        
        InitViewPager(view);
        InitTextView();
        
        isRouteListShow = true;
        aryAvailableLines = new ArrayList<HashMap<String, String>>();
        
        tm = new ToastManagement(getActivity());
        
        SetEvent();
        QueryOceanAvailableLines();
        SetRouteAdapter();
	}
	
	/**
	 * Function of Query Available Lines API
	 */
	private void QueryOceanAvailableLines() {
		
		Thread thread = new Thread() {
			
			public void run() {
				
				try {
					
					URL url = new URL("https://www.freight-quotes.example/api/odata/Freight/Func.Quotation_GetAvailableLines(DeliveryMethod=1,ConsignType='CY')");
    				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    				try {

    				connection.setRequestMethod("GET");
    				SharedPreferences pref = Application.getPreferences();
    				String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
    				// HTTP Basic credentials: Base64 of "UserName:Password" taken from
    				// preferences, encoded with the platform default charset.
    				String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
    				connection.setRequestProperty ("Authorization", basicAuth);
    				
    				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
    					
    					JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
    					JsonParser parser = new JsonParser();
						JsonElement rootElement = parser.parse(reader);
						reader.close();
						// If the object has no "value" member, get returns null and the chained
						// call throws a NullPointerException; a non-array value throws
						// IllegalStateException. The RuntimeException catch below handles both.
						final JsonArray result = ((rootElement.getAsJsonObject()).get("value")).getAsJsonArray();

						// The list is filled here, on the UI thread, because the grid adapter
						// reads it there.
						runOnUi(new Runnable() {

							@Override
							public void run() {
								
								if(result == null)
								{
									tm.ShowToast(getString(R.string.search_route_error));
									txt_route_status.setText(getString(R.string.search_route_error));
								}
								else
								{
									// A non-empty list hides the status label; an empty array
									// leaves the label visible showing no_data.
									if(result.size() > 0)
										txt_route_status.setVisibility(View.GONE);
									else
										txt_route_status.setText(getString(R.string.no_data));
									
									for (int i = 0; i < result.size(); i++) {

										HashMap<String, String> mapLine = new HashMap<String, String>();
										mapLine.put("Line", result.get(i).getAsJsonObject().get("Line").getAsString());

										mapLine.put("Line_Cn", result.get(i).getAsJsonObject().get("Line_Cn").getAsString());
										mapLine.put("DepartureCountry", result.get(i).getAsJsonObject().get("DepartureCountry").getAsString());

										aryAvailableLines.add(mapLine);
									}
									
									// Without this the grid would keep showing its old, empty
									// contents.
									adapterRoute.notifyDataSetChanged();
								}
							}
							
						});
    				}
    				else
    				{
    					runOnUi(new Runnable() {

							@Override
							public void run() {
								
								tm.ShowToast(getString(R.string.search_route_error));
								txt_route_status.setText(getString(R.string.search_route_error));
							}
    					});
    				}
					
    				} finally {
    					// Runs for success and failure alike, so the connection is released on
    					// every path.
    					connection.disconnect();
    				}
				} catch (IOException | RuntimeException e) {
					
					e.printStackTrace();
					
					runOnUi(new Runnable() {

						@Override
						public void run() {
							
							tm.ShowToast(getString(R.string.search_route_error));
							txt_route_status.setText(getString(R.string.search_route_error));
						}
					});
				}
			}
		};
		
		thread.start();
	}
	
	//Search Record
	public void ToSearchRecord() {

		Intent intent = new Intent(getActivity(), OceanSearchRecordActivity.class);
		startActivityForResult(intent, 200);
	}
	
    /*
     * 設定Route的Adapter
     */
    private void SetRouteAdapter()
    {
    	if(Locale.getDefault().toString().equals("zh_CN")) 
    	{
    		adapterRoute = new SimpleAdapter(getActivity(), 
        								aryAvailableLines, 
        								R.layout.item_route_search_new, 
        								new String[] {"Line_Cn"}, 
        								new int[] {R.id.txt_filter_condition} );
        }
    	else
    	{
    		adapterRoute = new SimpleAdapter(getActivity(), 
					aryAvailableLines, 
					R.layout.item_route_search_new, 
					new String[] {"Line"}, 
					new int[] {R.id.txt_filter_condition} );
    		
    	}
    	gv_route.setAdapter(adapterRoute);
    	
    	gv_route.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// Taps are ignored while the progress wheel is visible, that is while any of the
				// three posts is running, so a double tap cannot start two queries.
				if(progress_wheel.getVisibility() != View.VISIBLE)
					PostOceanLine(aryAvailableLines.get(position));
			}
		});
    }
    
	/**
	 * Posts the runnable to the UI thread while the fragment still has its activity.
	 */
	private void runOnUi(final Runnable runnable) {
		// The activity is checked once before posting and again when the runnable runs, because
		// the fragment can detach between those two points.
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) runnable.run();
			}
		});
	}
	
    /**
     * Function of Post Search Data
     * @param mapOceanData
     */
	private void PostOceanData(HashMap<String, String> mapOceanData) {
		
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		/**
		 * Setting Data to JSON
		 */
		JSONObject jsonObject = new JSONObject();
		try {
			
			jsonObject.put("LocationDeparture", mapOceanData.get("LocFromEnglish"));
			jsonObject.put("LocationArrival", mapOceanData.get("LocToEnglish"));
			jsonObject.put("ConsignType", mapOceanData.get("ConsignType"));
			if(Locale.getDefault().toString().equals("zh_CN")) 
				jsonObject.put("Lang", "zh-CN");
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		// Made final so the worker thread can capture the body built on the UI thread.
		final String strPostJson = jsonObject.toString();
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				try {

					// The URL asks the server to order quotes by hasPointReward descending; the
					// returned object's toString() is compared against the sentinel strings below.
					String result = new ServerUtilities(getActivity(), "json").Post("https://www.freight-quotes.example/api/odata/Freight/Func.Query_Sea?$orderby=hasPointReward%20desc", strPostJson).toString();
					if (result.equals("ERROR"))
					{
						
						runOnUi(new Runnable() {
					
							@Override
							public void run() {
								
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					}
					else if(result.equals("HAVE_SAME_QUOTE"))
					{
						
						runOnUi(new Runnable() {
					
							@Override
							public void run() {
								
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					}
					else if(result.equals("[]"))
					{
						runOnUi(new Runnable() {
							
							@Override
							public void run() {
								
								dbOpen.UpdateOceanSearchLocFrom(mapOceanData.get("LocFromEnglish"));
								dbOpen.UpdateOceanSearchLocTo(mapOceanData.get("LocToEnglish"));
								
								// Users whose role equals this fixed string only get the no_data
								// toast and never see the quote-not-found screen.
								if(userRole.equals("\u6d77\u7a7a\u8ca8\u904b\u4ee3\u7406"))
								{
									//海空貨運代理
									tm.ShowToast(getString(R.string.no_data));
								}
								else
								{
									if(UserId.equals(""))
									{
										//未登入
										tm.ShowToast(getString(R.string.quote_not_find_plz_login));
									}
									else
									{
										Intent intent = new Intent(getActivity(), QuoteNotFindActivity.class);
										Bundle bundle = new Bundle();
										
										bundle.putSerializable("mapData", mapOceanData);
										bundle.putString("source", "search");
										
										// CY maps to ocean_cy and CFS to ocean_cfs; any other
										// value leaves the type extra unset.
										if((mapOceanData.get("ConsignType")).equals("CY"))
											bundle.putString("type", "ocean_cy");
										else
											if((mapOceanData.get("ConsignType")).equals("CFS"))
												bundle.putString("type", "ocean_cfs");
										
										intent.putExtras(bundle);
										startActivity(intent);
									}
								}
							}
						});
					}
					else
					{	
						// This runs on the worker thread. A detached fragment cannot start an
						// activity, so the method returns here, and the finally block still runs
						// and hides the overlay.
						if (getActivity() == null) return; // the user has left
						dbOpen.UpdateOceanSearchLocFrom(mapOceanData.get("LocFromEnglish"));
						dbOpen.UpdateOceanSearchLocTo(mapOceanData.get("LocToEnglish"));	
						
						// Adds the raw response to the caller's own map, which travels as a
						// Serializable HashMap extra.
						mapOceanData.put("result", result);
						
						Intent intent = new Intent(getActivity(), OceanSearchResultActivity.class);
						intent.putExtra("mapOceanData", mapOceanData);
						intent.putExtra("type", "");
						startActivity(intent);
					}
				
				} catch (IOException e) {
					
					runOnUi(new Runnable() {
						
						@Override
						public void run() {
							
						
							//錯誤訊息
							tm.ShowToast(getString(R.string.check_query_fail));
						}
					});
					e.printStackTrace();
					
				}
				finally
				{
					// Hides the overlay on every outcome, including the early return and the
					// IOException path.
					runOnUi(new Runnable() {

						@Override
						public void run() {
							
							progress_wheel.setVisibility(View.GONE);
	    					img_circle_bg.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Queries all quotes for one route. Any response other than "ERROR", including "[]", opens the
	 * by-line result screen. It uses request code 201, so a pick there comes back to
	 * onActivityResult as from/to with consign type CY.
	 */
	private void PostOceanLine(HashMap<String, String> mapLine) {
		
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		/**Setting Data to JSON*/
		JSONObject jsonObject = new JSONObject();
		try {
			
			jsonObject.put("CountryFrom", mapLine.get("DepartureCountry"));
			jsonObject.put("Line", mapLine.get("Line"));
			if(Locale.getDefault().toString().equals("zh_CN")) 
				jsonObject.put("Lang", "zh-CN");
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		final String strPostJson = jsonObject.toString();
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				try {

					String result = new ServerUtilities(getActivity(), "json").Post("https://www.freight-quotes.example/api/odata/Freight/Func.Query_ByLine_Sea?$orderby=hasPointReward%20desc", strPostJson).toString();
					if (result.equals("ERROR"))
					{
						
						runOnUi(new Runnable() {
					
							@Override
							public void run() {
								
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					}
					else
					{	
						if (getActivity() == null) return; // the user has left
						Intent intent = new Intent(getActivity(), OceanResultByLineActivity.class);
						Bundle bundle = new Bundle();
						
						// Uses the same locale rule as the grid, so the title matches the label
						// the user tapped.
						if(Locale.getDefault().toString().equals("zh_CN")) 
							bundle.putString("line", mapLine.get("Line_Cn"));
						else
							bundle.putString("line", mapLine.get("Line"));
						
						bundle.putString("result", result);
						bundle.putSerializable("mapLine", mapLine);
						intent.putExtras(bundle);
						startActivityForResult(intent, 201);
					}
				
				} catch (IOException e) {
					
					runOnUi(new Runnable() {
						
						@Override
						public void run() {
							
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
					e.printStackTrace();
					
				} 
				finally
				{
					runOnUi(new Runnable() {

						@Override
						public void run() {
							
							progress_wheel.setVisibility(View.GONE);
	    					img_circle_bg.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * The caller guarantees that at least one input is non-empty; the other is sent as "".
	 * AccountIs and CompanyLike carry the two inputs, and the inputs are also echoed to the result
	 * screen together with type "ocean".
	 */
	private void QueryByVendorOcean(String vendor_account, String vendor_company) {

		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		/**Setting Data to JSON*/
		JSONObject jsonObject = new JSONObject();
		try {
			
			jsonObject.put("AccountIs", vendor_account);
			jsonObject.put("CompanyLike", vendor_company);
			if(Locale.getDefault().toString().equals("zh_CN")) 
				jsonObject.put("Lang", "zh-CN");
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		final String strPostJson = jsonObject.toString();
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				try {

					// As in the other two posts, only the "ERROR" text is treated as failure;
					// every other response is handed to the result screen.
					String result = new ServerUtilities(getActivity(), "json").Post("https://www.freight-quotes.example/api/odata/Freight/Func.Query_ByVendor_Sea", strPostJson).toString();
					if (result.equals("ERROR"))
					{
						
						runOnUi(new Runnable() {
					
							@Override
							public void run() {
								
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					}
					else
					{
						// Same detach guard as the other posts; the finally block still clears the
						// overlay.
						if (getActivity() == null) return; // the user has left
						Intent intent = new Intent(getActivity(), SearchVendorResultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("result", result);
						bundle.putString("type", "ocean");
						bundle.putString("vendor_account", vendor_account);
						bundle.putString("vendor_company", vendor_company);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				
				} catch (IOException e) {
					runOnUi(new Runnable() {
						
						@Override
						public void run() {
							
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
					e.printStackTrace();
					
				} 
				finally
				{
					runOnUi(new Runnable() {

						@Override
						public void run() {
							
							progress_wheel.setVisibility(View.GONE);
	    					img_circle_bg.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Request codes: 200 is the search record, 201 the by-line result, 202 the from picker and 203
	 * the to picker. Each switches back to page 0. Under en_US the full text is stored and only
	 * the part after the first newline is shown: "A\nB" has indexOf 1, so substring(2) gives "B".
	 * Text with no newline gives indexOf -1, so the whole string is shown. Other locales show the
	 * full text and leave strFromLoc/strToLoc alone, so the search button reads them back from the
	 * views.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);	
		
		if (resultCode == getActivity().RESULT_OK && requestCode == 200) {

			view_pager.setCurrentItem(0);
			
			Bundle bundleResult = data.getExtras();
			
			// Any value other than "CFS" is treated as CY.
			if(bundleResult.get("fConsignType").toString().equals("CFS"))
				strConsignType = "CFS";
			else
				strConsignType = "CY";
			
			if(Locale.getDefault().toString().equals("en_US")) 
			{
				strFromLoc = bundleResult.get("from").toString();
				txt_from_loc.setText(PublicTools.SetSearchLocString(strFromLoc.substring(strFromLoc.indexOf("\n") + 1, strFromLoc.length())));
				
				strToLoc = bundleResult.get("to").toString();
				txt_to_loc.setText(PublicTools.SetSearchLocString(strToLoc.substring(strToLoc.indexOf("\n") + 1, strToLoc.length())));
				
			}
			else
			{
				txt_from_loc.setText(PublicTools.SetSearchLocString(bundleResult.get("from").toString()));
				txt_to_loc.setText(PublicTools.SetSearchLocString(bundleResult.get("to").toString()));
			}
			
			if(bundleResult.get("fConsignType").toString().equals("CY"))
				btn_consign_type.setText(getString(R.string.consign_type_cy));
			else
				btn_consign_type.setText(getString(R.string.consign_type_cfs));
		} 
		else if (resultCode == getActivity().RESULT_OK && requestCode == 201) {

			view_pager.setCurrentItem(0);
			
			Bundle bundleResult = data.getExtras();
			
			// Always CY, matching the ConsignType='CY' filter used when the route list was
			// fetched.
			strConsignType = "CY";
			btn_consign_type.setText(getString(R.string.consign_type_cy));
			
			
			if(Locale.getDefault().toString().equals("en_US")) 
			{
				strFromLoc = bundleResult.get("from").toString();
				txt_from_loc.setText(PublicTools.SetSearchLocString(strFromLoc.substring(strFromLoc.indexOf("\n") + 1, strFromLoc.length())));
				
				strToLoc = bundleResult.get("to").toString();
				txt_to_loc.setText(PublicTools.SetSearchLocString(strToLoc.substring(strToLoc.indexOf("\n") + 1, strToLoc.length())));
				
			}
			else
			{
				txt_from_loc.setText(PublicTools.SetSearchLocString(bundleResult.get("from").toString()));
				txt_to_loc.setText(PublicTools.SetSearchLocString(bundleResult.get("to").toString()));
			}
			
			txt_from_loc.clearFocus();
		} 
		else if (resultCode == getActivity().RESULT_OK && requestCode == 202) {

			view_pager.setCurrentItem(0);
			
			Bundle bundleResult = data.getExtras();
			
			if(Locale.getDefault().toString().equals("en_US")) 
			{
				// The 202 and 203 results carry a single locName extra for their own side only, so
				// the other location is left unchanged.
				strFromLoc = bundleResult.get("locName").toString();
				txt_from_loc.setText(PublicTools.SetSearchLocString(strFromLoc.substring(strFromLoc.indexOf("\n") + 1, strFromLoc.length())));
				
			}
			else
				txt_from_loc.setText(PublicTools.SetSearchLocString(bundleResult.get("locName").toString()));	
		} 
		else if (resultCode == getActivity().RESULT_OK && requestCode == 203) {

			view_pager.setCurrentItem(0);
			
			Bundle bundleResult = data.getExtras();
			
			if(Locale.getDefault().toString().equals("en_US")) 
			{
				strToLoc = bundleResult.get("locName").toString();
				txt_to_loc.setText(PublicTools.SetSearchLocString(strToLoc.substring(strToLoc.indexOf("\n") + 1, strToLoc.length())));	
			}
			else
				txt_to_loc.setText(PublicTools.SetSearchLocString(bundleResult.get("locName").toString()));	
		} 
	}
	
	/**
	 * 設置TitleStyle
	 * @param position
	 */
    private void SetTitleStyle(int position) {
	   
		if (currIndex == 0) {
			
			txt_search_way.setTextColor(Color.parseColor("#898A8A"));
			line_left.setVisibility(View.GONE);
			
		} else if (currIndex == 1) {
			
			txt_search_route.setTextColor(Color.parseColor("#898A8A"));
			line_center.setVisibility(View.GONE);
			
		} else if (currIndex == 2) {
			
			txt_search_vendor.setTextColor(Color.parseColor("#898A8A"));
			line_right.setVisibility(View.GONE);
		}
		
		if (position == 0) {
			
			txt_search_way.setTextColor(Color.parseColor("#66A3E0"));
			line_left.setVisibility(View.VISIBLE);
			
		} else if (position == 1) {
			
			txt_search_route.setTextColor(Color.parseColor("#66A3E0"));
			line_center.setVisibility(View.VISIBLE);
			
		} else if (position == 2) {
			
			txt_search_vendor.setTextColor(Color.parseColor("#66A3E0"));
			line_right.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * A tap on a tab header only moves the pager; the restyling then happens through
	 * onPageSelected.
	 */
	private void InitTextView() {
		
		rly_search_way.setOnClickListener(new MyOnClickListener(0));
		rly_search_route.setOnClickListener(new MyOnClickListener(1));
		rly_search_vendor.setOnClickListener(new MyOnClickListener(2));
	}

	/**
	 * The pages are inflated with no parent because the pager adapter attaches them. InitView must
	 * follow the inflation, since it looks up widgets inside the three pages.
	 */
	private void InitViewPager(View view) {
		
		view_pager = (ViewPager) view.findViewById(R.id.view_pager);
		
		view_ocean_search = getActivity().getLayoutInflater().inflate(R.layout.view_ocean_search_by_port, null);
		view_route_search = getActivity().getLayoutInflater().inflate(R.layout.view_route_search_new, null);
		view_vendor_search = getActivity().getLayoutInflater().inflate(R.layout.view_vendor_search, null);
		
		InitView(view);
		
		views = new ArrayList<View>();
		views.add(view_ocean_search);
		views.add(view_route_search);
		views.add(view_vendor_search);
		
		view_pager.setAdapter(new YOzPagerAdapter(views));
		view_pager.setCurrentItem(0);
		view_pager.setOnPageChangeListener(new YOzOnPageChangeListener());
	}

	/**
	 * Each instance is fixed to one page index given at construction.
	 */
	private class MyOnClickListener implements View.OnClickListener   {

		private int index = 0;

		public MyOnClickListener(int i) {

			index = i;
		}

		@Override
		public void onClick(View v) {

			view_pager.setCurrentItem(index);
		}
	}

	/**
	 * Only page selection matters here: it restyles the tabs and then records the new index, in
	 * that order.
	 */
	public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			SetTitleStyle(position);
			currIndex = position;
		}

	}
	
	private void SetEvent() {
		
		btn_consign_type.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Applies the action-sheet style to the activity before the sheet is built.
				getActivity().setTheme(R.style.ActionSheetStyleiOS7);
				final String[] listShippingWayStr = new String[] {getString(R.string.consign_type_cy), getString(R.string.consign_type_cfs)};
				 
				ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
		        .setCancelButtonTitle("Cancel")
		        .setOtherButtonTitles(listShippingWayStr)
		        .setCancelableOnTouchOutside(true)
		        .setListener(new ActionSheet.ActionSheetListener() {
		 
		            @Override
		            public void onDismiss(ActionSheet actionSheet, boolean b) {
		               
		            }
		 
		            @Override
		            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		                
		            	// Option 0 is CY and option 1 is CFS, following the array order. The code
		            	// is derived by comparing the label, so any label other than CY's gives
		            	// "CFS".
		            	btn_consign_type.setText(listShippingWayStr[index]);
		            	btn_consign_type.setTextColor(Color.BLACK);
		            	
		            	if(listShippingWayStr[index].equals(getString(R.string.consign_type_cy)))
		            		strConsignType = "CY";
		            	else
		            		strConsignType = "CFS";
		            }
		}).show();
			}
		});
		
		img_loc_from.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DialogUnit.ShowRouteDialog(getActivity(), "ocean", txt_from_loc);
			}
		});
		
		img_loc_to.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				DialogUnit.ShowRouteDialog(getActivity(), "ocean", txt_to_loc);
			}
		});
		
		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{	
				//判斷必填欄位是否填寫
				if(!txt_from_loc.getText().toString().trim().equals("") && !txt_to_loc.getText().toString().trim().equals("") && !btn_consign_type.getText().toString().trim().equals(""))
				{	
					//不是英文的狀況
					if(!Locale.getDefault().toString().equals("en_US")) 
					{
						strFromLoc = txt_from_loc.getText().toString().trim();
						strToLoc = txt_to_loc.getText().toString().trim();	
					}
					// A route-dialog pick writes the full "Chinese\nEnglish" text only into the view.
					if (txt_from_loc.getText().toString().contains("\n")) strFromLoc = txt_from_loc.getText().toString().trim();
					if (txt_to_loc.getText().toString().contains("\n")) strToLoc = txt_to_loc.getText().toString().trim();
					
					// Example: "A\nB" gives English "B" and Chinese "A". Without a newline the
					// English part becomes the whole text, but substring(0, -1) for the Chinese
					// part throws, so the toast shows and the search stops. A search therefore
					// only proceeds when both parts exist.
					try
					{
						//取中文、英文地點
						strLocFromEnglish = strFromLoc.substring(strFromLoc.indexOf("\n") + 1, strFromLoc.length());
						strLocFromChinese = strFromLoc.substring(0, strFromLoc.indexOf("\n"));
						
						strLocToEnglish = strToLoc.substring(strToLoc.indexOf("\n") + 1, strToLoc.length());
						strLocToChinese = strToLoc.substring(0, strToLoc.indexOf("\n"));
					}
					catch(Exception e)
					{
						//自動補齊
						tm.ShowToast(getString(R.string.auto_field));
						return;
					}
					
					//判斷是否重複
					DBOpen db = new DBOpen(getActivity());
					if(db.CheckOceanRepeat(strFromLoc, strToLoc, strConsignType) == -1)
						db.AddOceanSearchRecode(strFromLoc, strToLoc, strConsignType);
			
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("LocFromEnglish", strLocFromEnglish);
					params.put("LocToEnglish", strLocToEnglish);
					
					params.put("LocFromChinese", strLocFromChinese);
					params.put("LocToChinese", strLocToChinese);
					params.put("ConsignType", strConsignType);
					
					// Only the English names and the consign type go into the request body; the
					// Chinese names ride along in the map to later screens.
					PostOceanData(params);
				}
				else
					tm.ShowToast(getString(R.string.fill_field));
			}
		});
		
		// Sends the other field's current text as queryLocation; the pick returns under request
		// code 202 (203 for the arrival side).
		txt_from_loc.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("method", "ocean");
					bundle.putString("locType", "from");
					bundle.putString("orderType", "buy");
					bundle.putString("queryLocation", txt_to_loc.getText().toString());
					intent.putExtras(bundle);
					startActivityForResult(intent, 202);
					getActivity().overridePendingTransition(R.anim.anim_from_enter,R.anim.anim_from_exit);
				}
			});
		
		txt_to_loc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("method", "ocean");
				bundle.putString("locType", "to");
				bundle.putString("orderType", "buy");
				bundle.putString("queryLocation", txt_from_loc.getText().toString());
				intent.putExtras(bundle);
				startActivityForResult(intent, 203);
				getActivity().overridePendingTransition(R.anim.anim_from_enter,R.anim.anim_from_exit);
			}
		});
		
		// Needs at least one of account or company; blank input is trimmed to "" before the check.
		btn_search_vendor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				String vendor_account = edit_vendor_account.getText().toString().trim();
				String vendor_company = edit_vendor_company.getText().toString().trim();
				
				if(vendor_account.equals("") && vendor_company.equals(""))
					tm.ShowToast(getString(R.string.enter_at_least_one));
				else
					QueryByVendorOcean(vendor_account, vendor_company);
			}
		});
	}
	
	
	
	/**
	 * Tab headers, underlines and the progress overlay come from the fragment root; the form
	 * widgets come from the page view that holds them.
	 */
	private void InitView(View view) {
		
		rly_search_way = (RelativeLayout) view.findViewById(R.id.rly_search_way);
		txt_search_way = (TextView) view.findViewById(R.id.txt_search_way);
		line_left = view.findViewById(R.id.line_left);
		
		rly_search_route = (RelativeLayout) view.findViewById(R.id.rly_search_route);
		txt_search_route = (TextView) view.findViewById(R.id.txt_search_route);
		line_center = view.findViewById(R.id.line_center);
		
		rly_search_vendor = (RelativeLayout) view.findViewById(R.id.rly_search_vendor);
		txt_search_vendor = (TextView) view.findViewById(R.id.txt_search_vendor);
		line_right = view.findViewById(R.id.line_right);
		
		btn_consign_type = (Button) view_ocean_search.findViewById(R.id.btn_consign_type);
		btn_search = (Button) view_ocean_search.findViewById(R.id.btn_search);
		
		txt_from_loc = (TextView) view_ocean_search.findViewById(R.id.txt_from_loc);
		txt_to_loc = (TextView) view_ocean_search.findViewById(R.id.txt_to_loc);
		img_loc_from = (ImageView) view_ocean_search.findViewById(R.id.img_loc_from);
		img_loc_to = (ImageView) view_ocean_search.findViewById(R.id.img_loc_to);
		
		gv_route = (GridView) view_route_search.findViewById(R.id.gv_route);
		txt_route_status = (TextView) view_route_search.findViewById(R.id.txt_route_status);
		
		edit_vendor_account = (EditText) view_vendor_search.findViewById(R.id.edit_vendor_account);
		edit_vendor_company = (EditText) view_vendor_search.findViewById(R.id.edit_vendor_company);
		
		btn_search_vendor = (Button) view_vendor_search.findViewById(R.id.btn_search_vendor);
		
		progress_wheel =(ProgressWheel) view.findViewById(R.id.progress_wheel);	
		img_circle_bg = (ImageView) view.findViewById(R.id.img_circle_bg);
	}
}
