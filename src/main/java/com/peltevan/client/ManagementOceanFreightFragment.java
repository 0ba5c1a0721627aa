/*
 * Lists the signed-in user's ocean freight quotes in two swipeable pages: page 0 holds quotes
 * queried with IsExpired=false ("on shelf") and page 1 holds those queried with IsExpired=true
 * ("off shelf"). onActivityCreated binds the views (InitView), wires the listeners (SetEvent) and
 * starts both list queries (RefreshAllData). Each query runs on a worker thread and hands its JSON
 * array to the UI thread, where SetOnShelfListAdapter or SetOffShelfListAdapter turns every quote
 * into a string map for a SimpleAdapter. Tapping a row fetches that quote and opens the upload
 * screen with request code 2. Long-pressing a row asks whether to drop the quote, and the on-shelf
 * PDF icon collects e-mail addresses and posts an export request. The shared isLoading flag makes
 * row taps and GoFilter do nothing while a single-quote fetch is running.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.CustomAutoCompleteView;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.SizeUnitConverter;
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
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementOceanFreightFragment extends Fragment
{
	/**
	 * Holds the two page views from the views list, so page index 0 is the on-shelf list and index
	 * 1 is the off-shelf list.
	 */
	private ViewPager view_pager;
	/**
	 * Tab titles; the list builders rewrite their text with the current row count after every
	 * load.
	 */
	private TextView txt_on_shelf;
	private TextView txt_off_shelf;

	private View view_on_shelf;
	private View view_off_shelf;

	/**
	 * Underlines under the two tabs; SetTitleStyle keeps just the selected page's line visible.
	 */
	private View line_left;
	private View line_right;

	private RelativeLayout rly_on_shelf;
	private RelativeLayout rly_off_shelf;

	/**
	 * "No data" overlays, one inside each page layout, shown whenever that page's list is empty or
	 * its query result is null.
	 */
	private RelativeLayout rly_no_data_on;
	private RelativeLayout rly_no_data_off;

	/**
	 * Blocking spinner and its backdrop, shown during a single-quote fetch, a delete and a PDF
	 * export; the list queries use the swipe indicators instead.
	 */
	private ProgressWheel progress_wheel;
	private ImageView img_circle_bg;

	private ListView list_on_shelf;
	private ListView list_off_shelf;

	private SwipeRefreshLayout swipe_container_on;
	private SwipeRefreshLayout swipe_container_off;

	/**
	 * Page views in pager order; the pager adapter receives this list in InitView.
	 */
	private List<View> views;

	/**
	 * Static, so one value is shared by every instance of this fragment; it is set to true each
	 * time onActivityCreated runs.
	 */
	public static boolean isRefresh;
	/**
	 * Set to true only by QueryQuoteUpdateData and cleared in the finally blocks of all three
	 * query methods, so any list query finishing also clears it.
	 */
	private boolean isLoading = false;
	/**
	 * Page selected before the current change; SetTitleStyle reads it to restore the old tab's
	 * style, and it starts at 0 to match setCurrentItem(0).
	 */
	private int currIndex;

	private SharedPreferences pref;

	/**
	 * Each adapter is created on the first load and then kept; later loads clear and refill the
	 * same list objects it was built on, then call notifyDataSetChanged.
	 */
	private SimpleAdapter adapterOnShelf;
	private SimpleAdapter adapterOffShelf;
	private ArrayList<HashMap<String, String>> aryOnShelf;
	private ArrayList<HashMap<String, String>> aryOffShelf;
	/**
	 * Latest non-empty suggestion list from the database; the suggestion click handler looks up
	 * the tapped position in this list.
	 */
	private ArrayList<String> aryEmailAddress;
	private ArrayList<ArrayList<HashMap<String, Double>>> aryQuoteWeightRange;

	/**
	 * Filter choices sent to the filter screen so it can show them again; they start empty and are
	 * replaced by the values that screen returns.
	 */
	private String strFilterSelect01 = "";
	private String strFilterSelect02 = "";
	private String strFilterSelect03 = "";
	private String strFilterSelect04 = "";

	/**
	 * Both values are read from preferences once: userId keys the saved e-mail history in DBOpen,
	 * and userEmail fills the first row of the PDF dialog.
	 */
	private String userId;
	private String userEmail;
	private DBOpen dbOpen;
	private ToastManagement tm;
	/**
	 * Last raw list results; the worker threads write them and the UI-thread callbacks then pass
	 * them to the list builders.
	 */
	private JsonArray jsonArrayOnShelf;
	private JsonArray jsonArrayOffShelf;

	// 繼承 Fragment 時呼叫,使用 LayoutInflater 把 UI 更新(膨脹) 至指定的 layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// attachToRoot is false because the Fragment adds the returned view to the container
		// itself; attaching it here too would give it two parents.
		View view = inflater.inflate(R.layout.view_management_freight_detail, container, false);
		return view;
	}

	// 在此建立所需物件 (pref, dbOpen, tm), 初始化 UI 與事件, 並載入資料
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// getView() is non-null from here on because onCreateView has already returned the
		// inflated layout.
		super.onActivityCreated(savedInstanceState);
		final View v = getView();
		isRefresh = true;
		pref = Application.getPreferences();

		userId = pref.getString("UserId", "");
		userEmail = pref.getString("UserEmail", "");
		dbOpen = new DBOpen(getActivity());
		tm = new ToastManagement(getActivity());

		// 初始化 UI , findViewById
		InitView(v);
		// InitView must run first because SetEvent and RefreshAllData both use the views it looks
		// up.
		SetEvent();
		RefreshAllData();
	}

	/**
	 * Request code 0 comes back from the filter screen opened by GoFilter, and request code 2
	 * comes back from the upload screen opened by QueryQuoteUpdateData.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 篩選頁面所回傳之處理結果，雙json array，分別設定 OnShelfListAdapter , OffShelfListAdapter .
		if (requestCode == 0)
		{
			// A cancelled filter screen returns without changing the lists or the saved
			// selections.
			if (resultCode != getActivity().RESULT_OK)
				return;

			if (!data.getExtras().isEmpty())
			{
				Bundle bundle = data.getExtras();
				JsonParser jsonParser = new JsonParser();
				// These locals shadow the fields of the same name, so the filtered arrays go
				// straight to the adapters and the fields keep the last unfiltered query results.
				JsonArray jsonArrayOnShelf = (JsonArray) jsonParser.parse(bundle.getString("strJsonArrayFilterResultOnShelf"));
				JsonArray jsonArrayOffShelf = (JsonArray) jsonParser.parse(bundle.getString("strJsonArrayFilterResultOffShelf"));

				// The returned selections are stored so the next GoFilter call sends them back to
				// the filter screen.
				strFilterSelect01 = bundle.getString("strFilterSelect01");
				strFilterSelect02 = bundle.getString("strFilterSelect02");
				strFilterSelect03 = bundle.getString("strFilterSelect03");
				strFilterSelect04 = bundle.getString("strFilterSelect04");

				if (jsonArrayOnShelf.isJsonNull() || jsonArrayOffShelf.isJsonNull())
					return;

				SetOnShelfListAdapter(jsonArrayOnShelf);
				SetOffShelfListAdapter(jsonArrayOffShelf);
			}
		}
		// 從上傳報價資料頁面返回時，依據 isBackNeedRefresh 決定是否需要更新資料
		else if (requestCode == 2)
		{
			if (resultCode != getActivity().RESULT_OK)
				return;

			// Both lists are reloaded only when the upload screen reports a change, so backing out
			// with no edit keeps the current rows.
			if (data.getExtras() != null && data.getExtras().getBoolean("isBackNeedRefresh"))
				RefreshAllData();
		}
	}

	private void RefreshAllData()
	{
		// Both queries start their own threads and may finish in any order. For the on-shelf list
		// the URL ends in DeliveryMethod=1,NearExpired=null,IsExpired=false,Carriers='',Lines=''.
		QueryOnShelfData("1", "null", "false", "", "");
		QueryOffShelfData("1", "null", "true", "", "");
	}

	/**
	 * Posts the runnable to the UI thread while the fragment still has its activity.
	 */
	private void runOnUi(final Runnable runnable)
	{
		// The activity is checked both before posting and again when the runnable runs, because
		// the fragment can detach in between and then the view and resource calls inside would
		// have no activity.
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (getActivity() != null) runnable.run();
			}
		});
	}

	// 查詢報價列表, 字串參數須以 '' 包住
	public void QueryOnShelfData(String DeliveryMethod, String NearExpired, String IsExpired, String Carriers, String Lines)
	{
		// Parameters are pasted into the OData function call as text: DeliveryMethod, NearExpired
		// and IsExpired go in unquoted, so callers pass literals such as "null" and "false", while
		// Carriers and Lines are wrapped in single quotes.
		final String serverUrl = "https://www.freight-quotes.example/api/odata/Freight/Func.Quotation_GetList(DeliveryMethod=" + DeliveryMethod + ",NearExpired=" + NearExpired + ",IsExpired=" + IsExpired + ",Carriers='" + Carriers + "',Lines='" + Lines + "')";

		// Posting to the view's queue makes setRefreshing run on the UI thread after the view is
		// attached, so the indicator is shown even during the first load.
		swipe_container_on.post(new Runnable()
		{
			@Override
			public void run()
			{
				swipe_container_on.setRefreshing(true);
			}
		});

		// Network work must run off the main thread, because Android throws
		// NetworkOnMainThreadException for network calls on it.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				HttpURLConnection connection = null;
				try
				{
					URL url = new URL(serverUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					SharedPreferences pref = Application.getPreferences();
					String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
					// The Basic header is the Base64 encoding of "UserName:Password" read from
					// preferences, and it is rebuilt on every request so changed credentials take
					// effect on the next query.
					String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
					connection.setRequestProperty("Authorization", basicAuth);

					// Only HTTP 200 is parsed; any other status shows the query_fail toast and
					// leaves the current rows unchanged.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						// 將OData查到的資料存進jsonArray (JsonReader , JsonParser)
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement = parser.parse(reader);
						reader.close();
						// The OData response is an object whose "value" member holds the array of
						// quotes.
						final JsonArray result =  rootElement.getAsJsonObject().get("value").getAsJsonArray();
						jsonArrayOnShelf = result;

						// 更新 UI 顯示 , 依查詢結果顯示或隱藏無資料畫面
						runOnUi(new Runnable()
						{
							@Override
							public void run()
							{
								if (result == null)
								{
									rly_no_data_on.setVisibility(View.VISIBLE);
									tm.ShowToast(getString(R.string.data_loading_error));
								}
								else
								{
									// The empty-state overlay is set here from the result size and
									// set again by SetOnShelfListAdapter from the rebuilt list.
									if (result.size() > 0)
										rly_no_data_on.setVisibility(View.GONE);
									else
										rly_no_data_on.setVisibility(View.VISIBLE);

									SetOnShelfListAdapter(jsonArrayOnShelf);
								}
							}
						});
					}
					else
					{
						// 回應碼非 200 , query fail
						runOnUi(new Runnable()
						{
							@Override
							public void run()
							{
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					runOnUi(new Runnable()
					{
						@Override
						public void run()
						{
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
				}
				finally
				{
					// 結束 loading , 取消 setRefreshing
					if (connection != null)
						connection.disconnect();
					// This runs after success, a non-200 status or an IOException alike. It clears
					// both swipe indicators, so whichever of the two list queries finishes first
					// stops both spinners.
					runOnUi(new Runnable()
					{
						@Override
						public void run()
						{
							swipe_container_on.setRefreshing(false);
							swipe_container_off.setRefreshing(false);
							isLoading = false;
						}
					});
				}
			}
		};

		thread.start();
	}

	/**
	 * Mirrors QueryOnShelfData but writes jsonArrayOffShelf, the off-shelf overlay and the
	 * off-shelf adapter; its finally block likewise clears both indicators.
	 */
	private void QueryOffShelfData(String DeliveryMethod, String NearExpired, String IsExpired, String Carriers, String Lines)
	{
		final String serverUrl = "https://www.freight-quotes.example/api/odata/Freight/Func.Quotation_GetList(DeliveryMethod=" + DeliveryMethod + ",NearExpired=" + NearExpired + ",IsExpired=" + IsExpired + ",Carriers='" + Carriers + "',Lines='" + Lines + "')";

		swipe_container_off.post(new Runnable()
		{
			@Override
			public void run()
			{
				swipe_container_off.setRefreshing(true);
			}
		});

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				HttpURLConnection connection = null;
				try
				{
					URL url = new URL(serverUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					SharedPreferences pref = Application.getPreferences();
					String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
					String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
					connection.setRequestProperty("Authorization", basicAuth);

					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						// 將OData查到的資料存進jsonArray (JsonReader , JsonParser)
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement = parser.parse(reader);
						reader.close();
						final JsonArray result =  rootElement.getAsJsonObject().get("value").getAsJsonArray();
						jsonArrayOffShelf = result;

						runOnUi(new Runnable()
						{
							@Override
							public void run()
							{
								if (result == null)
								{
									rly_no_data_off.setVisibility(View.VISIBLE);
									tm.ShowToast(getString(R.string.data_loading_error));
								}
								else
								{
									if (result.size() > 0)
										rly_no_data_off.setVisibility(View.GONE);
									else
										rly_no_data_off.setVisibility(View.VISIBLE);

									SetOffShelfListAdapter(jsonArrayOffShelf);
								}
							}
						});
					}
					else
					{
						runOnUi(new Runnable()
						{
							@Override
							public void run()
							{
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					runOnUi(new Runnable()
					{
						@Override
						public void run()
						{
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
				}
				finally
				{
					if (connection != null)
						connection.disconnect();
					runOnUi(new Runnable()
					{
						@Override
						public void run()
						{
							isLoading = false;
							swipe_container_on.setRefreshing(false);
							swipe_container_off.setRefreshing(false);
						}
					});
				}
			}
		};

		thread.start();
	}


	/**
	 * Setting isLoading before the thread starts makes later row taps and GoFilter do nothing
	 * until a finally block clears it. The server returns the single sea quote for this Serial.
	 */
	private void QueryQuoteUpdateData(int Serial)
	{
		isLoading = true;
		final String serverUrl = "https://www.freight-quotes.example/api/odata/Freight/Func.Quotation_GetSea(Serial=" + Serial + ")";
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				HttpURLConnection connection = null;
				try
				{
					URL url = new URL(serverUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					SharedPreferences pref = Application.getPreferences();
					String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
					String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
					connection.setRequestProperty("Authorization", basicAuth);

					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement = parser.parse(reader);
						reader.close();
						final JsonArray result =  rootElement.getAsJsonObject().get("value").getAsJsonArray();

						// 啟動 UploadFreightActivity，uploadType 區別上傳類型.
						if (getActivity() == null) return;
						Intent intent = new Intent(getActivity(), UploadFreightActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("jsonResult", result.toString());
						bundle.putInt("uploadType", 2);	// 2：更新報價
						intent.putExtras(bundle);
						// The upload screen gets the quote JSON and uploadType 2. Its result comes
						// back to onActivityResult under request code 2, where isBackNeedRefresh
						// decides whether to reload.
						startActivityForResult(intent, 2);
					}
					else
					{
						runOnUi(new Runnable()
						{
							@Override
							public void run()
							{
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					runOnUi(new Runnable()
					{
						@Override
						public void run()
						{
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
				}
				finally
				{
					if (connection != null)
						connection.disconnect();
					runOnUi(new Runnable()
					{
						@Override
						public void run()
						{
							isLoading = false;
							progress_wheel.setVisibility(View.GONE);
							img_circle_bg.setVisibility(View.GONE);
						}
					});
				}
			}
		};

		thread.start();
	}

	// 將查詢結果轉為上架列表 item
	private void SetOnShelfListAdapter(JsonArray result)
	{
		// The list is reused rather than replaced because the adapter built on the first call
		// holds this exact object. Each element must be an object with every key read below; only
		// "Line" may be JSON null.
		if (aryOnShelf == null)
			aryOnShelf = new ArrayList<HashMap<String, String>>();
		else
			aryOnShelf.clear();

		for (int i = 0; i < result.size(); i++)
		{
			HashMap<String, String> mapOnShelf;
			mapOnShelf = new HashMap<String, String>();
			mapOnShelf.put("Serial", String.valueOf(result.get(i).getAsJsonObject().get("Serial").getAsInt()));

			// 船公司 process
			mapOnShelf.put("Carrier", String.valueOf(result.get(i).getAsJsonObject().get("Carrier").getAsString()));
			String carrier = mapOnShelf.get("Carrier");
			// Carrier is split at its last hyphen, which must have one space on each side: for
			// "Alpha Line - 阿爾法" the hyphen is at index 11, so the Chinese part starts at 13 and
			// the English part is substring(0, 10), "Alpha Line". With no hyphen, lastIndexOf
			// returns -1 and the English part is empty.
			String carrier_chinese = carrier.substring(carrier.lastIndexOf("-") + 2, carrier.length());
			String carrier_english = carrier.substring(0, Math.max(0, carrier.lastIndexOf("-") - 1));
			mapOnShelf.put("carrier_chinese", carrier_chinese);
			mapOnShelf.put("carrier_english", carrier_english);


			mapOnShelf.put("CY_CFS", String.valueOf(result.get(i).getAsJsonObject().get("CY_CFS").getAsString()));
			mapOnShelf.put("PostDate", String.valueOf(result.get(i).getAsJsonObject().get("PostDate").getAsString()));

			// post date
			String postDate = mapOnShelf.get("PostDate");
			// Characters 0–3, 5–6 and 8–9 are joined with slashes, so a date string with
			// separators at indexes 4 and 7 becomes year/month/day. The string must be at least 10
			// characters long.
			postDate = postDate.substring(0, 4)+"/"+postDate.substring(5, 7)+"/"+postDate.substring(8, 10);
			mapOnShelf.put("PostDateText", postDate);

			// 有效期限
			mapOnShelf.put("ValidDate", String.valueOf(result.get(i).getAsJsonObject().get("ValidDate").getAsString()));

			// LocFrom
			mapOnShelf.put("LocationDeparture", String.valueOf(result.get(i).getAsJsonObject().get("LocationDeparture").getAsString()));
			String locFrom = mapOnShelf.get("LocationDeparture");
			// Keeps the text before the first ';'. The string must contain a ';', because indexOf
			// returns -1 otherwise and substring(0, -1) throws.
			locFrom = locFrom.substring(0, locFrom.indexOf(";"));
			mapOnShelf.put("locFrom", locFrom);

			// LocTo
			mapOnShelf.put("LocationArrival", String.valueOf(result.get(i).getAsJsonObject().get("LocationArrival").getAsString()));
			String locTo = mapOnShelf.get("LocationArrival");
			String locToCityChinese = locTo.substring(0, locTo.indexOf(";")); //locTo Chinese
			// The Chinese arrival name is the text before the first ';' and the English name is
			// the text after the first '/', so "X;Y/Z" gives locTo "X" and LocToEnglish "Z". With
			// no '/', indexOf returns -1 and the whole string is kept.
			String LocToEnglish = locTo.substring(locTo.indexOf("/")+1, locTo.length()); //locTo English
			mapOnShelf.put("locTo", locToCityChinese);
			mapOnShelf.put("LocToEnglish", LocToEnglish);

			// 曝光次數
			mapOnShelf.put("ClickCount", result.get(i).getAsJsonObject().get("ClickCount").getAsString() + " " + getString(R.string.quote_management_times));


			if (result.get(i).getAsJsonObject().get("Line").isJsonNull())
				mapOnShelf.put("Line", getString(R.string.quote_management_no_line));
			else
				mapOnShelf.put("Line", String.valueOf(result.get(i).getAsJsonObject().get("Line").getAsString()));

			// The flag is stored as the text "true" or "false", which getView compares to decide
			// whether the people icon shows.
			mapOnShelf.put("hasACL", String.valueOf(result.get(i).getAsJsonObject().get("hasACL").getAsBoolean()));

			mapOnShelf.put("TotalMatched", String.valueOf(result.get(i).getAsJsonObject().get("TotalMatched").getAsInt()));
			mapOnShelf.put("TotalFavored", String.valueOf(result.get(i).getAsJsonObject().get("TotalFavored").getAsInt()));

			// The container prices are read from the nested Freight_Sea object and truncated to
			// int by getAsInt.
			mapOnShelf.put("Price_20", String.valueOf(result.get(i).getAsJsonObject().get("Freight_Sea").getAsJsonObject().get("Price_20").getAsInt()));
			mapOnShelf.put("Price_40", String.valueOf(result.get(i).getAsJsonObject().get("Freight_Sea").getAsJsonObject().get("Price_40").getAsInt()));
			mapOnShelf.put("Price_40HQ", String.valueOf(result.get(i).getAsJsonObject().get("Freight_Sea").getAsJsonObject().get("Price_40HQ").getAsInt()));
			mapOnShelf.put("Price_45", String.valueOf(result.get(i).getAsJsonObject().get("Freight_Sea").getAsJsonObject().get("Price_45").getAsInt()));
			mapOnShelf.put("Price_CBM", String.valueOf(result.get(i).getAsJsonObject().get("Freight_Sea").getAsJsonObject().get("Price_CBM").getAsInt()));

			aryOnShelf.add(mapOnShelf);
		}

		// Adapter and listeners are set up once; later calls only notify because the adapter
		// already points at aryOnShelf.
		if (adapterOnShelf == null)
		{
			adapterOnShelf = new SimpleAdapter(getActivity(), aryOnShelf, R.layout.item_quote_management,
					new String[]{"locFrom", "locTo", "Line", "carrier_chinese", "carrier_english", "ClickCount", "PostDateText", "TotalFavored", "TotalMatched"},
					new int[]{R.id.txt_from, R.id.txt_to, R.id.txt_route, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_clicks, R.id.txt_date, R.id.txt_favorite_num, R.id.txt_match_num})
			{
				@Override
				public View getView(final int position, View convertView, ViewGroup parent)
				{
					// super.getView binds the nine mapped keys to their TextViews; the icons are
					// then set for this row, including on recycled views.
					View view = super.getView(position, convertView, parent);
					ImageView img_three_people = (ImageView) view.findViewById(R.id.img_three_people);
					final ImageView img_pdf = (ImageView) view.findViewById(R.id.img_pdf);

					img_pdf.setVisibility(View.VISIBLE);
					img_pdf.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Serial and LocToEnglish are read from the map when the icon is
							// tapped, using the position captured when the row was bound.
							int Serial = Integer.parseInt(aryOnShelf.get(position).get("Serial"));
							String LocToEnglish = aryOnShelf.get(position).get("LocToEnglish");	// get Location To English for PDF export
							ShowEmailDialog(Serial, LocToEnglish);
						}
					});

					if (aryOnShelf.get(position).get("hasACL").equals("true"))
						img_three_people.setVisibility(View.VISIBLE);
					else if (aryOnShelf.get(position).get("hasACL").equals("false"))
						img_three_people.setVisibility(View.GONE);

					return view;
				}
			};

			list_on_shelf.setAdapter(adapterOnShelf);

			// 點擊 item 且非 loading 時查詢並更新報價 , 長按則跳出 dialog 確認刪除
			list_on_shelf.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Taps during a quote fetch are ignored, so only one update screen can be
					// opened at a time.
					if (!isLoading)
					{
						int Serial = Integer.parseInt(aryOnShelf.get(position).get("Serial"));
						QueryQuoteUpdateData(Serial);
					}
				}
			});
			list_on_shelf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					ConfirmDelete(Integer.parseInt(aryOnShelf.get(position).get("Serial")));
					// Returning true consumes the long press, so the item click listener does not
					// also fire and start a quote fetch.
					return true;
				}
			});
		}
		else
		{
			adapterOnShelf.notifyDataSetChanged();
		}

		if (aryOnShelf.size() == 0)
			rly_no_data_on.setVisibility(View.VISIBLE);
		else
			rly_no_data_on.setVisibility(View.GONE);

		// The title shows the row count, e.g. three rows give the on-shelf label + "(3" + the
		// quantity label + ")".
		txt_on_shelf.setText(getString(R.string.quote_management_on_shelves) + "(" + aryOnShelf.size() + getString(R.string.quantity) + ")");
	}

	private void SetOffShelfListAdapter(JsonArray result)
	{
		// Same flattening as the on-shelf list, except that no prices or English arrival name are
		// kept and the PDF icon is hidden.
		if (aryOffShelf == null)
			aryOffShelf = new ArrayList<HashMap<String, String>>();
		else
			aryOffShelf.clear();

		for (int i = 0; i < result.size(); i++)
		{
			HashMap<String, String> mapOffShelf = new HashMap<String, String>();
			mapOffShelf.put("Serial", String.valueOf(result.get(i).getAsJsonObject().get("Serial").getAsInt()));

			// 船公司 process
			mapOffShelf.put("Carrier", String.valueOf(result.get(i).getAsJsonObject().get("Carrier").getAsString()));
			String carrier = mapOffShelf.get("Carrier");
			// Same split as the on-shelf list: the text after the last " - " is the Chinese name
			// and the text before it is the English name. No hyphen gives an empty English name.
			String carrier_chinese = carrier.substring(carrier.lastIndexOf("-") + 2, carrier.length());
			String carrier_english = carrier.substring(0, Math.max(0, carrier.lastIndexOf("-") - 1));
			mapOffShelf.put("carrier_chinese", carrier_chinese);
			mapOffShelf.put("carrier_english", carrier_english);

			mapOffShelf.put("PostDate", String.valueOf(result.get(i).getAsJsonObject().get("PostDate").getAsString()));

			// post date process
			String postDate = mapOffShelf.get("PostDate");
			postDate = postDate.substring(0, 4)+"/"+postDate.substring(5, 7)+"/"+postDate.substring(8, 10);
			mapOffShelf.put("PostDateText", postDate);

			// 有效期限
			mapOffShelf.put("ValidDate", String.valueOf(result.get(i).getAsJsonObject().get("ValidDate").getAsString()));

			// route departure , arrival
			mapOffShelf.put("LocationDeparture", String.valueOf(result.get(i).getAsJsonObject().get("LocationDeparture").getAsString()));
			String locFrom = mapOffShelf.get("LocationDeparture");
			locFrom = locFrom.substring(0, locFrom.indexOf(";"));
			mapOffShelf.put("locFrom", locFrom);

			mapOffShelf.put("LocationArrival", String.valueOf(result.get(i).getAsJsonObject().get("LocationArrival").getAsString()));
			String locTo = mapOffShelf.get("LocationArrival");
			// Only the text before the first ';' is kept as the arrival name, so the string must
			// contain a ';'.
			locTo = locTo.substring(0, locTo.indexOf(";"));
			mapOffShelf.put("locTo", locTo);

			// 曝光次數
			mapOffShelf.put("ClickCount", String.valueOf(result.get(i).getAsJsonObject().get("ClickCount").getAsInt()) + " " + getString(R.string.quote_management_times));

			if (result.get(i).getAsJsonObject().get("Line").isJsonNull())
				mapOffShelf.put("Line", getString(R.string.quote_management_no_line));
			else
				mapOffShelf.put("Line", String.valueOf(result.get(i).getAsJsonObject().get("Line").getAsString()));

			mapOffShelf.put("hasACL", String.valueOf(result.get(i).getAsJsonObject().get("hasACL").getAsBoolean()));

			mapOffShelf.put("TotalMatched", String.valueOf(result.get(i).getAsJsonObject().get("TotalMatched").getAsInt()));
			mapOffShelf.put("TotalFavored", String.valueOf(result.get(i).getAsJsonObject().get("TotalFavored").getAsInt()));

			aryOffShelf.add(mapOffShelf);
		}

		if (adapterOffShelf == null)
		{
			adapterOffShelf = new SimpleAdapter(getActivity(), aryOffShelf, R.layout.item_quote_management,
					new String[]{"locFrom", "locTo", "Line", "carrier_chinese","carrier_english", "ClickCount", "PostDateText", "TotalFavored", "TotalMatched"},
					new int[]{R.id.txt_from, R.id.txt_to, R.id.txt_route, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_clicks, R.id.txt_date, R.id.txt_favorite_num, R.id.txt_match_num})
			{
				@Override
				public View getView(final int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					ImageView img_three_people = (ImageView) view.findViewById(R.id.img_three_people);
					ImageView img_pdf = (ImageView) view.findViewById(R.id.img_pdf);

					// INVISIBLE rather than GONE keeps the icon's space in the shared item layout,
					// so off-shelf rows line up like on-shelf rows.
					img_pdf.setVisibility(View.INVISIBLE);

					if (aryOffShelf.get(position).get("hasACL").equals("true"))
						img_three_people.setVisibility(View.VISIBLE);
					else if (aryOffShelf.get(position).get("hasACL").equals("false"))
						img_three_people.setVisibility(View.GONE);

					return view;
				}
			};

			list_off_shelf.setAdapter(adapterOffShelf);
			list_off_shelf.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (!isLoading)
					{
						int Serial = Integer.parseInt(aryOffShelf.get(position).get("Serial"));
						QueryQuoteUpdateData(Serial);
					}
				}
			});
			list_off_shelf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					ConfirmDelete(Integer.parseInt(aryOffShelf.get(position).get("Serial")));
					return true;
				}
			});
		}
		else
		{
			adapterOffShelf.notifyDataSetChanged();
		}

		if (aryOffShelf.size() == 0)
			rly_no_data_off.setVisibility(View.VISIBLE);
		else
			rly_no_data_off.setVisibility(View.GONE);

		// Same count title as the on-shelf tab, using the off-shelf label.
		txt_off_shelf.setText(getString(R.string.quote_management_off_shelves) + "(" + aryOffShelf.size() + getString(R.string.quantity) + ")");
	}

	private void ConfirmDelete(final int Serial)
	{
		// Reuses a generic two-button dialog layout and replaces its title and subtitle with the
		// remove texts.
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog_go_myorder);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		((TextView) dialog.findViewById(R.id.txt_title)).setText(getContext().getString(R.string.remove));
		((TextView) dialog.findViewById(R.id.txt_subtitle)).setText(getContext().getString(R.string.quote_confirm_delete));
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// The request body is {"Serial":[n]}, an array holding the single serial to drop.
				JSONObject jsonObject = new JSONObject();
				JSONArray jsonArraySerial = new JSONArray();
				jsonArraySerial.put(Serial);

				try {
					jsonObject.put("Serial", jsonArraySerial);
					RemoveQuoteData(jsonObject);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// 刪除報價 , 依回傳狀態碼顯示結果
	private void RemoveQuoteData(JSONObject jsonObject)
	{
		// Shows the blocking spinner, then posts the drop request on a worker thread and reports
		// the outcome on the UI thread.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// In "StatusWithResult" mode Post returns a map whose "status" entry is read
					// here as the HTTP status code.
					ServerUtilities serverUtilities = new ServerUtilities(getContext(), "StatusWithResult");
					HashMap<String, Object> hashMapResult = (HashMap<String, Object>) serverUtilities.Post("https://www.freight-quotes.example/api/odata/Freight/Func.Quotation_Drop", strPostJson);
					final int status = (int) hashMapResult.get("status");

					((Activity)getContext()).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
						// 200 reloads both lists, 400 and 500 show their own failure toasts, and
						// any other status shows no message.
						if (status == 200)
						{
							RefreshAllData();
							tm.ShowToast(getContext().getString(R.string.quote_delete_success));
						}
						else if (status == 400)
						{
							progress_wheel.setVisibility(View.GONE);
							img_circle_bg.setVisibility(View.GONE);
							tm.ShowToast(getContext().getString(R.string.quote_delete_fail));
						}
						else if (status == 500)
						{
							progress_wheel.setVisibility(View.GONE);
							img_circle_bg.setVisibility(View.GONE);
							tm.ShowToast(getContext().getString(R.string.sign_up_eeror_msg_12));
						}
						}
					});
				}
				catch (IOException e)
				{
					((Activity)getContext()).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							tm.ShowToast(getContext().getString(R.string.quote_delete_fail));
						}
					});
					e.printStackTrace();
				}
				finally
				{
					((Activity)getContext()).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							progress_wheel.setVisibility(View.GONE);
							img_circle_bg.setVisibility(View.GONE);
						}
					});
				}
			}
		};

		thread.start();
	}

	// 設定個人 email 輸出 pdf 到指定信箱
	private void ShowEmailDialog(final int Serial , final String LocToEnglish)
	{
		// The dialog starts with one address row filled with the user's own e-mail; the add icon
		// appends empty rows.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(R.layout.dialog_export_pdf);
		final LinearLayout lly_email = (LinearLayout) dialog.findViewById(R.id.lly_email);
		lly_email.addView(AddEmailRow(userEmail));
		ImageView img_add = (ImageView) dialog.findViewById(R.id.img_add);
		img_add.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each child of lly_email is one address row, so at most five addresses can be
				// entered.
				if (lly_email.getChildCount() >= 5)
					tm.ShowToast(getString(R.string.search_detail_limit_five_mail));
				else
					lly_email.addView(AddEmailRow(""));
			}
		});

		Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btn_ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ArrayList<String> aryEmail = new ArrayList<String>();
				// Blank rows are skipped. The first invalid address shows a toast and returns with
				// the dialog still open, so nothing is sent until every non-blank row is valid.
				for (int i = 0; i < lly_email.getChildCount(); i++)
				{
					EditText edit_email = (EditText) lly_email.getChildAt(i).findViewById(R.id.edit_email);
					String strEmail = edit_email.getText().toString().trim();

					if (!strEmail.equals(""))
					{
						if (!IsEmailValid(strEmail))
						{
							tm.ShowToast(getString(R.string.search_detail_mail_format_error));
							return;
						}
						else
							aryEmail.add(strEmail);
					}
				}

				dialog.dismiss();
				// Hides the soft keyboard left open by the address fields before the export
				// starts.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The list may be empty when every row was blank; it is sent as an empty DestEmail
				// array.
				PostExportPDF(aryEmail, Serial, LocToEnglish);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	// 新增一列信箱輸入框 (自訂 auto complete)
	private View AddEmailRow(final String userEmail)
	{
		// The parameter shadows the userEmail field: the first row passes the saved address and
		// added rows pass "".
		View view = getActivity().getLayoutInflater().inflate(R.layout.item_email_edit, null);
		final CustomAutoCompleteView edit_email = (CustomAutoCompleteView) view.findViewById(R.id.edit_email);
		// 45 dp is converted to pixels for the screen density, so the field has the same physical
		// height on every device.
		int edit_height = (int)SizeUnitConverter.convertDpToPixel(45.0f, getActivity());
		edit_email.setHeight(edit_height);
		edit_email.setText(userEmail);
		edit_email.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			// 依輸入內容從資料庫取得符合的信箱作為建議
			@Override
			public void onTextChanged(CharSequence userInput, int start,int before, int count)
			{
				// Every change queries the saved addresses that match the typed text. With no
				// match, an empty adapter replaces the old one, which clears stale suggestions.
				List<Map<String, String>> items = new ArrayList<>();
				if (dbOpen.GetEmailAddress(userId, userInput.toString()).size() > 0)
				{
					// Stored in the field so the suggestion click handler can map the tapped
					// position back to an address.
					aryEmailAddress = dbOpen.GetEmailAddress(userId, userInput.toString());
					for (int i = 0; i < aryEmailAddress.size(); i++)
					{
						Map<String, String> item = new HashMap<>();
						item.put("email", aryEmailAddress.get(i));
						items.add(item);
					}

					// The suggestion layout has two text views; both are bound to the address and
					// the second is hidden in getView.
					SimpleAdapter keywordAdapter = new SimpleAdapter(getActivity(), items,
							R.layout.item_auto_complete,
							new String[]{"email", "email"},
							new int[]{R.id.txt_chinese, R.id.txt_english})
					{
						@Override
						public View getView(int position, View convertView, ViewGroup parent)
						{
							View view = super.getView(position, convertView, parent);

							view.findViewById(R.id.txt_english).setVisibility(View.GONE);

							return view;
						}
					};

					edit_email.setAdapter(keywordAdapter);
				}
				else
				{
					SimpleAdapter keywordAdapter = new SimpleAdapter(getActivity(), items,
							R.layout.item_auto_complete,
							new String[]{"email", "email"},
							new int[]{R.id.txt_chinese, R.id.txt_english})
					{
						@Override
						public View getView(int position, View convertView, ViewGroup parent)
						{
							View view = super.getView(position, convertView, parent);

							view.findViewById(R.id.txt_english).setVisibility(View.GONE);

							return view;
						}
					};

					edit_email.setAdapter(keywordAdapter);
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		edit_email.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// The position indexes the last non-empty match list; any lookup exception is
					// caught and the field text is left unchanged.
					String email = aryEmailAddress.get(position);
					edit_email.setText(email);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		Animation animShiftUp = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shift_up);
		edit_email.setAnimation(animShiftUp);

		return edit_email;
	}


	boolean IsEmailValid(CharSequence email)
	{
		// The entire string must match Android's EMAIL_ADDRESS pattern, so leading or trailing
		// text makes it fail; callers trim before calling.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private void PostExportPDF(final ArrayList<String> aryEmail, final int Serial, final String LocToEnglish)
	{
		// Builds {"Serial":n,"LocationArrival":english arrival name,"DestEmail":[addresses]} and
		// posts it on a worker thread while the spinner is shown.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Serial", Serial);
			jsonObject.put("LocationArrival", LocToEnglish);
			JSONArray jsonArrayEmail = new JSONArray();

			for (int i = 0; i < aryEmail.size(); i++)
				jsonArrayEmail.put(aryEmail.get(i));

			jsonObject.put("DestEmail", jsonArrayEmail);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					ServerUtilities serverUtilities = new ServerUtilities(getActivity(), "string");
					// In "string" mode the reply text is compared to "OK" and "QUOTE_OFF_SHELVE";
					// any other text counts as a send failure.
					String result = serverUtilities.Post("https://www.freight-quotes.example/api/odata/Freight/Func.Query_GetPDF", strPostJson).toString();

					if (result.equals("OK"))
					{
						// Addresses are saved only after a successful send, and they become
						// suggestions for later address rows.
						dbOpen.AddEmailAddressRecord(userId, aryEmail);
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								tm.ShowToast(getString(R.string.search_detail_pdf_send_success));
							}
						});
					}
					else if (result.equals("QUOTE_OFF_SHELVE"))
					{
						// 報價已下架無法發送 PDF
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								tm.ShowToast(getString(R.string.search_detail_qoute_off_shelves));
							}
						});
					}
					else
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								tm.ShowToast(getString(R.string.search_detail_pdf_send_fail));
							}
						});
					}
				}
				catch (IOException e)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							tm.ShowToast(getString(R.string.search_detail_pdf_send_fail));
						}
					});
					e.printStackTrace();
				}
				finally
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							progress_wheel.setVisibility(View.GONE);
							img_circle_bg.setVisibility(View.GONE);
						}
					});
				}
			}
		};

		thread.start();
	}

	// ViewPager 更換設定
	private void SetTitleStyle(int position)
	{
		// Resets the previously selected tab using currIndex, then highlights the new one, so it
		// must run before onPageSelected updates currIndex.
		if (currIndex == 0)
		{
			txt_on_shelf.setTextColor(Color.parseColor("#727171"));
			line_left.setVisibility(View.GONE);
		}
		else if (currIndex == 1)
		{
			txt_off_shelf.setTextColor(Color.parseColor("#727171"));
			line_right.setVisibility(View.GONE);
		}

		if (position == 0)
		{
			txt_on_shelf.setTextColor(Color.parseColor("#66A3E0"));
			line_left.setVisibility(View.VISIBLE);
		}
		else if (position == 1)
		{
			txt_off_shelf.setTextColor(Color.parseColor("#66A3E0"));
			line_right.setVisibility(View.VISIBLE);
		}
	}

	public void GoFilter()
	{
		// Does nothing while a quote fetch is running; otherwise the current selections go to the
		// filter screen and its result returns under request code 0.
		if (!isLoading)
		{
			Intent intent = new Intent(getActivity(), QuoteManagementFilterOceanActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("strFilterSelect01", strFilterSelect01);
			bundle.putString("strFilterSelect02", strFilterSelect02);
			bundle.putString("strFilterSelect03", strFilterSelect03);
			bundle.putString("strFilterSelect04", strFilterSelect04);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}
	}

	// set 兩個 SwipeRefreshLayout 與分頁標題點擊
	private void SetEvent()
	{
		// A pull on either page reloads both lists, and the finally block of either query clears
		// both indicators.
		swipe_container_on.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				swipe_container_on.setRefreshing(true);
				RefreshAllData();
			}
		});

		swipe_container_on.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		swipe_container_off.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				swipe_container_off.setRefreshing(true);
				RefreshAllData();
			}
		});
		swipe_container_off.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);


		// Tapping a tab only moves the pager; the page change listener then restyles the tabs.
		rly_on_shelf.setOnClickListener(new MyOnClickListener(0));
		rly_off_shelf.setOnClickListener(new MyOnClickListener(1));
	}

	// 初始化定義各個需使用的 UI
	private void InitView(View v)
	{
		progress_wheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) v.findViewById(R.id.img_circle_bg);

		txt_on_shelf = (TextView) v.findViewById(R.id.txt_on_shelf);
		txt_off_shelf = (TextView) v.findViewById(R.id.txt_off_shelf);
		line_left = v.findViewById(R.id.line_left);
		line_right = v.findViewById(R.id.line_right);
		rly_on_shelf = (RelativeLayout) v.findViewById(R.id.rly_on_shelf);
		rly_off_shelf = (RelativeLayout) v.findViewById(R.id.rly_off_shelf);
		view_pager = (ViewPager) v.findViewById(R.id.view_pager);

		// Both pages inflate the same layout with no parent; the pager adapter gives them a parent
		// when it adds them.
		view_on_shelf = getActivity().getLayoutInflater().inflate(R.layout.view_listview, null);
		view_off_shelf = getActivity().getLayoutInflater().inflate(R.layout.view_listview, null);

		// The child ids are the same in both pages, so each lookup goes through its own page view
		// to get the right instance.
		rly_no_data_on = (RelativeLayout) view_on_shelf.findViewById(R.id.rly_no_data);
		rly_no_data_off = (RelativeLayout) view_off_shelf.findViewById(R.id.rly_no_data);

		list_on_shelf = (ListView) view_on_shelf.findViewById(R.id.list_quote);
		list_off_shelf = (ListView) view_off_shelf.findViewById(R.id.list_quote);

		swipe_container_on = (SwipeRefreshLayout) view_on_shelf.findViewById(R.id.swipe_container);
		swipe_container_off = (SwipeRefreshLayout) view_off_shelf.findViewById(R.id.swipe_container);

		views = new ArrayList<View>();
		views.add(view_on_shelf);
		views.add(view_off_shelf);

		view_pager.setAdapter(new YOzPagerAdapter(views));
		view_pager.setCurrentItem(0);
		view_pager.setOnPageChangeListener(new YOzOnPageChangeListener());
	}

	/**
	 * Moves the pager to the page index fixed when the listener is created: 0 for on shelf, 1 for
	 * off shelf.
	 */
	private class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;

		public MyOnClickListener(int i)
		{
			index = i;
		}
		public void onClick(View v)
		{
			view_pager.setCurrentItem(index);
		}
	}

	/**
	 * Only page selection matters here; scroll and state changes are ignored.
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
		@Override
		public void onPageSelected(int position)
		{
			SetTitleStyle(position);
			// Updated after SetTitleStyle, so the next change still knows which tab to reset.
			currIndex = position;
		}
	}
}
