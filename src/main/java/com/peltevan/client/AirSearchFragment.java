/*
 * Drives a three-page air freight search screen: page 0 searches by departure and arrival
 * location, page 1 lists available lines loaded from the server, and page 2 searches by vendor
 * account or company. onActivityCreated wires the views, starts the line query and installs the
 * grid adapter. Clicks then open picker activities, whose results come back through
 * onActivityResult with request codes 199 to 202. Each search posts JSON on a plain background
 * thread, shows a progress overlay, and hands the response text to a result activity. UI updates
 * from those threads go through runOnUi, which drops them once the fragment has lost its activity.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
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

public class AirSearchFragment extends Fragment {

	/**
	 * The three pages inflated by InitViewPager. Their order in views (air, route, vendor) fixes
	 * the page indices 0, 1 and 2 used by the tab listeners and SetTitleStyle.
	 */
	private View view_air_search, view_route_search, view_vendor_search;
	/**
	 * Underline indicators for the three tab headers. SetTitleStyle shows the one under the
	 * selected tab and hides the one under the tab being left.
	 */
	private View line_left, line_center, line_right;
	/**
	 * Backing list of the route grid. It is filled on the UI thread by QueryAirAvailableLines,
	 * each entry holding the keys Line, Line_Cn and DepartureCountry, and it is read by position
	 * when a grid cell is clicked.
	 */
	private ArrayList<HashMap<String, String>> aryAvailableLines;
	private boolean isRouteListShow;
	private SimpleAdapter adapterRoute;
	private DBOpen dbOpen;
	private DBManager dbManager;
	private ToastManagement tm;
	/**
	 * strFromLoc and strToLoc hold the full picked location, expected to be two parts separated by
	 * a newline; the search button splits them into the English and Chinese fields.
	 */
	private String strFromLoc, strToLoc, strLocFromEnglish, strLocToEnglish, strLocFromChinese, strLocToChinese;
	private TextView txt_from_loc, txt_to_loc, txt_route_status;
	private ProgressWheel progress_wheel;
	private List<View> views;
	private ViewPager view_pager;
	private int currIndex; // 当前页卡编号
	private TextView txt_search_way, txt_search_route, txt_search_vendor;
	private RelativeLayout rly_search_way, rly_search_route, rly_search_vendor;
	private Button btn_search, btn_search_vendor;
	private ImageView img_loc_from, img_loc_to, img_circle_bg;
	private GridView gv_route;
	private EditText edit_vendor_account, edit_vendor_company;
	/**
	 * UserId and userRole are read once at creation. PostAirportData uses them to decide what to
	 * show when a location search finds nothing.
	 */
	private SharedPreferences pref;
	private String UserId, userRole;

	/**
	 * Inflates only the outer layout holding the pager, tab headers and progress overlay; the
	 * three page layouts are inflated later in InitViewPager.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_air_search, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();
		dbOpen = new DBOpen(getActivity());
		dbManager = new DBManager(getActivity());
		strFromLoc = "";
		strToLoc = "";
		pref = Application.getPreferences();
		UserId = pref.getString("UserId", "");
		userRole = pref.getString("UserRole", "");
		// InitViewPager must run first because it inflates the pages and assigns every widget
		// field that InitTextView, SetEvent and SetRouteAdapter use.
		InitViewPager(v);
		InitTextView();
		isRouteListShow = true;
		// The list must exist before the query starts, since the runnable the query posts appends
		// to it.
		aryAvailableLines = new ArrayList<HashMap<String, String>>();
		// tm is created before QueryAirAvailableLines because every result path of that thread
		// shows a toast through it.
		tm = new ToastManagement(getActivity());
		SetEvent();
		// The query delivers its rows through a runnable posted to the main thread, which cannot
		// run until this method returns. As a result, adapterRoute is already set by
		// SetRouteAdapter below by the time notifyDataSetChanged is called.
		QueryAirAvailableLines();
		SetRouteAdapter();
	}

	/**
	 * Handles four request codes. 199 (recent searches) and 200 (line result screen) both return a
	 * from/to pair, while 201 and 202 return one location name for the departure or arrival field.
	 * Every accepted result switches the pager back to the location page; other codes and non-OK
	 * results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == getActivity().RESULT_OK && requestCode == 199) { // 最近搜索条款返回
			view_pager.setCurrentItem(0);
			Bundle bundleResult = data.getExtras();
			// Under en_US the full value is kept in strFromLoc/strToLoc for the search button,
			// while the view shows only the text after the first newline. For "Xx\nYy", indexOf
			// gives 2 and the view gets "Yy"; with no newline, indexOf is -1 and the whole string
			// is shown.
			if (Locale.getDefault().toString().equals("en_US")) { // 英文版取后半部分
				strFromLoc = bundleResult.get("from").toString();
				txt_from_loc.setText(PublicTools
						.SetSearchLocString(strFromLoc.substring(strFromLoc
								.indexOf("\n") + 1, strFromLoc.length())));
				strToLoc = bundleResult.get("to").toString();
				txt_to_loc.setText(PublicTools
						.SetSearchLocString(strToLoc.substring(strToLoc
								.indexOf("\n") + 1, strToLoc.length())));
			} else {
				// In other locales the whole returned value goes to the view, and the search
				// button reads it back from there.
				txt_from_loc.setText(PublicTools.SetSearchLocString(bundleResult
						.get("from").toString()));
				txt_to_loc.setText(PublicTools.SetSearchLocString(bundleResult
						.get("to").toString()));
			}
		} else if (resultCode == getActivity().RESULT_OK && requestCode == 200) { // 特殊线路返回
			view_pager.setCurrentItem(0);
			Bundle bundleResult = data.getExtras();
			// Same handling as for request 199.
			if (Locale.getDefault().toString().equals("en_US")) { // 英文版取后半部分
				strFromLoc = bundleResult.get("from").toString();
				txt_from_loc.setText(PublicTools
						.SetSearchLocString(strFromLoc.substring(strFromLoc
								.indexOf("\n") + 1, strFromLoc.length())));
				strToLoc = bundleResult.get("to").toString();
				txt_to_loc.setText(PublicTools
						.SetSearchLocString(strToLoc.substring(strToLoc
								.indexOf("\n") + 1, strToLoc.length())));
			} else {
				txt_from_loc.setText(PublicTools.SetSearchLocString(bundleResult
						.get("from").toString()));
				txt_to_loc.setText(PublicTools.SetSearchLocString(bundleResult
						.get("to").toString()));
			}
		} else if (resultCode == getActivity().RESULT_OK && requestCode == 201) { // 出发地
			view_pager.setCurrentItem(0);
			Bundle bundleResult = data.getExtras();
			if (Locale.getDefault().toString().equals("en_US")) { // 英文版出发地取后半部分
				// Only the departure side changes here; strToLoc and the arrival view keep their
				// earlier values.
				strFromLoc = bundleResult.get("locName").toString();
				txt_from_loc.setText(PublicTools
						.SetSearchLocString(strFromLoc.substring(strFromLoc
								.indexOf("\n") + 1, strFromLoc.length())));
			} else {
				txt_from_loc.setText(PublicTools
						.SetSearchLocString(bundleResult.get("locName")
								.toString()));
			}
		} else if (resultCode == getActivity().RESULT_OK && requestCode == 202) { // 目的地
			view_pager.setCurrentItem(0);
			Bundle bundleResult = data.getExtras();
			if (Locale.getDefault().toString().equals("en_US")) { // 英文版目的地取后半部分
				strToLoc = bundleResult.get("locName").toString();
				txt_to_loc.setText(PublicTools
						.SetSearchLocString(strToLoc.substring(strToLoc
								.indexOf("\n") + 1, strToLoc.length())));
			} else {
				txt_to_loc.setText(PublicTools
						.SetSearchLocString(bundleResult.get("locName")
								.toString()));
			}
		}
	}

	// 跳转到最近搜索记录
	public void ToSearchRecord() {
		// Request code 199 routes the picked record back to onActivityResult, which fills both
		// location fields.
		Intent intent = new Intent(getActivity(), AirSearchRecordActivity.class);
		startActivityForResult(intent, 199);
	}

	/**
	 * Loads the available air lines once, on a new thread, with a GET authenticated by HTTP Basic
	 * using the stored user name and password. On HTTP 200 it reads the "value" array of the JSON
	 * body. Any other status, an IOException, or a RuntimeException (such as a missing or
	 * non-array "value") puts the error text in txt_route_status and shows a toast.
	 */
	private void QueryAirAvailableLines() {
		String strService = "https://www.shipquote.example/api/odata/Freight/Func.Quotation_GetAvailableLines(DeliveryMethod=2,ConsignType='')";
		Log.i("YOzURL", strService);
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {

					URL url = new URL(
							"https://www.shipquote.example/api/odata/Freight/Func.Quotation_GetAvailableLines(DeliveryMethod=2,ConsignType='')");
					connection = (HttpURLConnection) url
							.openConnection();
					connection.setRequestMethod("GET");
					SharedPreferences pref = Application.getPreferences();
					String authoriza = pref.getString("UserName", "") + ":"
							+ pref.getString("Password", "");
					// The header value is "Basic " followed by the Base64 of "name:password",
					// built from the platform default charset bytes.
					String basicAuth = "Basic "
							+ new String(new Base64().encode(authoriza
									.getBytes()));
					connection.setRequestProperty("Authorization", basicAuth);
					if (connection.getResponseCode() == 200) {

						JsonReader reader = new JsonReader(
								new InputStreamReader(connection
										.getInputStream()));
						JsonParser parser = new JsonParser();
						// The whole body is parsed into a tree before the reader is closed, so
						// only the parsed array crosses to the UI thread.
						final JsonElement rootElements = parser.parse(reader);
						reader.close();
						final JsonArray result = rootElements.getAsJsonObject()
								.get("value").getAsJsonArray();
						runOnUi(new Runnable() {

							@Override
							public void run() {
								if (result == null) {
									tm.ShowToast(getString(R.string.search_route_error));
									txt_route_status
											.setText(getString(R.string.search_route_error));
								} else {
									// An empty array keeps the status view visible and sets it to
									// the no-data text; a non-empty one hides it so the grid
									// shows.
									if (result.size() > 0) {
										txt_route_status.setVisibility(View.GONE);
									}else{
										txt_route_status.setText(getString(R.string.no_data));
									}
									for (int i = 0; i < result.size(); i++) {
										HashMap<String, String> mapLine = new HashMap<String, String>();
										// Each row needs Line, Line_Cn and DepartureCountry as
										// string members. Line and DepartureCountry are later sent
										// by PostAirLine, and Line_Cn or Line is shown in the
										// grid.
										mapLine.put("Line", result.get(i)
												.getAsJsonObject().get("Line")
												.getAsString());
										mapLine.put("Line_Cn", result.get(i)
												.getAsJsonObject()
												.get("Line_Cn").getAsString());
										mapLine.put("DepartureCountry", result
												.get(i).getAsJsonObject()
												.get("DepartureCountry")
												.getAsString());
										aryAvailableLines.add(mapLine);
									}
									// Rows are appended to the list already bound to the adapter,
									// so notifying it is enough and no new adapter is built.
									adapterRoute.notifyDataSetChanged();
								}
							}
						});
					} else { // 检索失败
						runOnUi(new Runnable() {

							@Override
							public void run() {
								tm.ShowToast(getString(R.string.search_route_error));
								txt_route_status
										.setText(getString(R.string.search_route_error));
							}
						});
					}
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
					runOnUi(new Runnable() {

						@Override
						public void run() {
							tm.ShowToast(getString(R.string.search_route_error));
							txt_route_status
									.setText(getString(R.string.search_route_error));
						}
					});
				} finally {
					// Runs on every path, including failures before the response code is read,
					// whenever a connection was opened.
					if (connection != null) connection.disconnect();
				}
			}
		};
		thread.start();
	}

	/**
	 * Binds the grid to aryAvailableLines, showing Line_Cn under the zh_CN locale and Line
	 * otherwise. PostAirLine uses the same locale test to pick the label it sends on to the result
	 * screen.
	 */
	private void SetRouteAdapter() {
		if (Locale.getDefault().toString().equals("zh_CN")) {
			adapterRoute = new SimpleAdapter(getActivity(), aryAvailableLines,
					R.layout.item_route_search_new,
					new String[] { "Line_Cn" },
					new int[] { R.id.txt_filter_condition });
		} else {
			adapterRoute = new SimpleAdapter(getActivity(), aryAvailableLines,
					R.layout.item_route_search_new,
					new String[] { "Line" },
					new int[] { R.id.txt_filter_condition });
		}
		gv_route.setAdapter(adapterRoute);
		gv_route.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// A visible progress wheel means a request is in flight, so further taps are
				// ignored rather than starting a second PostAirLine.
				if (progress_wheel.getVisibility() != View.VISIBLE) { // 正在请求时禁止点击
					PostAirLine(aryAvailableLines.get(position));
				}
			}
		});
	}

	/**
	 * Wires the location-page and vendor-page controls. All listeners read fields set by InitView,
	 * so this must follow InitViewPager.
	 */
	private void SetEvent() {
		txt_from_loc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SearchLocationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("method", "air");
				bundle.putString("locType", "from");
				bundle.putString("orderType", "buy");
				// The opposite end's current text is passed as queryLocation: the picker gets the
				// arrival text when choosing a departure, and vice versa.
				bundle.putString("queryLocation", txt_to_loc.getText()
						.toString());
				intent.putExtras(bundle);
				// Request code 201 brings the pick back to the departure branch of
				// onActivityResult.
				startActivityForResult(intent, 201);
				getActivity().overridePendingTransition(R.anim.anim_from_enter,
						R.anim.anim_from_exit);
			}
		});
		txt_to_loc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SearchLocationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("method", "air");
				bundle.putString("locType", "to");
				bundle.putString("orderType", "buy");
				bundle.putString("queryLocation", txt_from_loc.getText()
						.toString());
				intent.putExtras(bundle);
				// Request code 202 brings the pick back to the arrival branch of onActivityResult.
				startActivityForResult(intent, 202);
				getActivity().overridePendingTransition(R.anim.anim_from_enter,
						R.anim.anim_from_exit);
			}
		});
		img_loc_from.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The route dialog writes straight into the given text view and leaves strFromLoc
				// and strToLoc untouched, which the search button compensates for.
				DialogUnit.ShowRouteDialog(getActivity(), "air", txt_from_loc);
			}
		});
		img_loc_to.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUnit.ShowRouteDialog(getActivity(), "air", txt_to_loc);
			}
		});
		// Resolves both endpoints and splits each into Chinese and English parts. It then records
		// the pair in the local recent-search store if it is not already there, and posts the
		// search.
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Outside en_US the views hold the full text, so they are read back here.
					// Under en_US the views show only the English half, so the values kept by
					// onActivityResult are used unless the view itself contains a newline.
					if (!Locale.getDefault().toString().equals("en_US")) {
						strFromLoc = txt_from_loc.getText().toString().trim();
						strToLoc = txt_to_loc.getText().toString().trim();
					}
					// A route-dialog pick writes the full "Chinese\nEnglish" text only into the view.
					if (txt_from_loc.getText().toString().contains("\n")) strFromLoc = txt_from_loc.getText().toString().trim();
					if (txt_to_loc.getText().toString().contains("\n")) strToLoc = txt_to_loc.getText().toString().trim();
				} catch (Exception e) {
					tm.ShowToast(getString(R.string.fill_field));
					return;
				}
				// If either end is still empty, for example before any pick, the search stops with
				// the fill-field toast.
				if (strFromLoc.equals("") || strToLoc.equals("")) {
					tm.ShowToast(getString(R.string.fill_field));
				} else {
					try {
						// Everything after the first newline is the English name and everything
						// before it the Chinese name: "Xx\nYy" gives index 2, English "Yy" and
						// Chinese "Xx". A value with no newline gives index -1, so substring(0,
						// -1) throws and the auto_field toast is shown instead.
						strLocFromEnglish = strFromLoc.substring(
								strFromLoc.indexOf("\n") + 1,
								strFromLoc.length());
						strLocFromChinese = strFromLoc.substring(0,
								strFromLoc.indexOf("\n"));
						strLocToEnglish = strToLoc.substring(
								strToLoc.indexOf("\n") + 1, strToLoc.length());
						strLocToChinese = strToLoc.substring(0,
								strToLoc.indexOf("\n"));
					} catch (Exception e) {
						tm.ShowToast(getString(R.string.auto_field));
						return;
					}
					DBOpen db = new DBOpen(getActivity());
					// A new record is written only when CheckAirRepeat returns -1, so a pair it
					// reports as present is not added again.
					if (db.CheckAirRepeat(strFromLoc, strToLoc) == -1) {
						db.AddAirSearchRecode(strFromLoc, strToLoc);
					}
					HashMap<String, String> params = new HashMap<String, String>();
					// Both halves of each endpoint go into the map, but PostAirportData sends only
					// the English halves; the Chinese halves travel to the next screen inside the
					// same map.
					params.put("LocFromChinese", strLocFromChinese);
					params.put("LocFromEnglish", strLocFromEnglish);
					params.put("LocToChinese", strLocToChinese);
					params.put("LocToEnglish", strLocToEnglish);
					PostAirportData(params);
				}
			}
		});
		btn_search_vendor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String vendor_account = edit_vendor_account.getText()
						.toString().trim();
				String vendor_company = edit_vendor_company.getText()
						.toString().trim();
				// Both inputs are trimmed first, so a field holding only spaces counts as empty;
				// at least one must be filled.
				if (vendor_account.equals("") && vendor_company.equals("")) {
					tm.ShowToast(getString(R.string.enter_at_least_one));
				} else {
					QueryByVendorAir(vendor_account, vendor_company);
				}
			}
		});
	}

	/**
	 * Posts the runnable to the UI thread while the fragment still has its activity.
	 */
	private void runOnUi(final Runnable runnable) {
		// Checked before posting so nothing is queued once the fragment is detached.
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again at run time because the fragment can lose its activity between
				// posting and execution; in that case the runnable is dropped silently.
				if (getActivity() != null) runnable.run();
			}
		});
	}

	// 发送查询请求
	private void PostAirportData(final HashMap<String, String> mapAirportData) {
		// Shows the progress overlay on the calling main thread; the worker's finally block hides
		// it again whenever an activity is still attached.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		final JSONObject jsonObject = new JSONObject();
		try {
			// Only the English names are sent. Lang is added under zh_CN and omitted otherwise.
			jsonObject.put("LocationDeparture",
					mapAirportData.get("LocFromEnglish"));
			jsonObject.put("LocationArrival",
					mapAirportData.get("LocToEnglish"));
			if (Locale.getDefault().toString().equals("zh_CN")) {
				jsonObject.put("Lang", "zh-CN");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					String result = new ServerUtilities(getActivity(), "json")
							.Post("https://www.shipquote.example/api/odata/Freight/Func.Query_Air?$orderby=hasPointReward%20desc",
									strPostJson).toString();
					// The response is compared as text: exactly "ERROR" is a failure, exactly "[]"
					// means no matches, and any other text is passed on as the result.
					if (result.equals("ERROR")) { // 检索失败
						runOnUi(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					} else if (result.equals("[]")) {// 无数据
						runOnUi(new Runnable() {
							@Override
							public void run() {
								// The English names are passed to dbOpen's update calls before the
								// role check, even though nothing was found.
								dbOpen.UpdateAirSearchLocFrom(mapAirportData
										.get("LocFromEnglish"));
								dbOpen.UpdateAirSearchLocTo(mapAirportData
										.get("LocToEnglish"));
								// 若为代理则不提供出价
								if (userRole.equals("海空貨運代理")) {
									// For the role compared above, only the no-data toast is
									// shown. Otherwise a signed-out user (empty UserId) is asked
									// to log in, and a signed-in one is sent to
									// QuoteNotFindActivity with the search map.
									tm.ShowToast(getString(R.string.no_data));
								} else { // 未登录状态
									if (UserId.equals("")) {
										tm.ShowToast(getString(R.string.quote_not_find_plz_login));
									} else { // 已登录
										Intent intent = new Intent(
												getActivity(),
												QuoteNotFindActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("mapData",
												mapAirportData);
										bundle.putString("type", "air");
										bundle.putString("source", "search");
										intent.putExtras(bundle);
										startActivity(intent);
									}
								}
							}
						});
					} else { // 检索成功
						// Returning here still runs the finally block, whose UI post is then
						// dropped by runOnUi.
						if (getActivity() == null) return; // the user has left
						dbOpen.UpdateAirSearchLocFrom(mapAirportData
								.get("LocFromEnglish"));
						dbOpen.UpdateAirSearchLocTo(mapAirportData
								.get("LocToEnglish"));
						// The raw response text is added to the same map that carries the location
						// names, and the whole HashMap goes as one serializable extra.
						mapAirportData.put("result", result);
						Intent intent = new Intent(getActivity(),
								AirSearchResultActivity.class);
						intent.putExtra("mapAirData", mapAirportData);
						intent.putExtra("type", "");
						// startActivity is called from the worker thread here, unlike the toast
						// paths, which go through runOnUi.
						startActivity(intent);
					}
				} catch (IOException e) {
					// An IOException from the post shows a different message than the ERROR marker
					// does.
					runOnUi(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.check_query_fail));
						}
					});
					e.printStackTrace();
				} finally {
					// Hiding the overlay in finally also re-enables taps on the route grid, which
					// checks the wheel's visibility.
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

	// 线路查询
	private void PostAirLine(final HashMap<String, String> mapLine) {
		// Uses the same overlay and threading pattern as PostAirportData, but the body carries the
		// line's DepartureCountry and Line values. Any non-ERROR response counts as success,
		// including an empty array.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("CountryFrom", mapLine.get("DepartureCountry"));
			jsonObject.put("Line", mapLine.get("Line"));
			if (Locale.getDefault().toString().equals("zh_CN")) {
				jsonObject.put("Lang", "zh-CN");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					String result = new ServerUtilities(getActivity(), "json")
							.Post("https://www.shipquote.example/api/odata/Freight/Func.Query_ByLine_Air",
									strPostJson).toString();
					if (result.equals("ERROR")) { // 检索失败
						runOnUi(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					} else { // 检索成功
						if (getActivity() == null) return; // the user has left
						Intent intent = new Intent(getActivity(),
								AirResultByLineActivity.class);
						Bundle bundle = new Bundle();
						// The label matches what the grid showed for this line, chosen by the same
						// zh_CN test as in SetRouteAdapter.
						if (Locale.getDefault().toString().equals("zh_CN")) {
							bundle.putString("line", mapLine.get("Line_Cn"));
						} else {
							bundle.putString("line", mapLine.get("Line"));
						}
						bundle.putString("result", result);
						bundle.putSerializable("mapLine", mapLine);
						intent.putExtras(bundle);
						// Request code 200 lets the line result screen send a from/to pair back,
						// which onActivityResult puts on the location page.
						startActivityForResult(intent, 200);
					}
				} catch (IOException e) {
					runOnUi(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
					e.printStackTrace();
				} finally {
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
	
	// 代理公司主账号查询
	private void QueryByVendorAir(final String vendor_account,
			final String vendor_company) {
		// Posts both vendor fields, one of which may be empty, with the same overlay and error
		// handling as the other searches. A non-ERROR response opens SearchVendorResultActivity
		// carrying the raw result and both inputs.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("AccountIs", vendor_account);
			jsonObject.put("CompanyLike", vendor_company);
			if (Locale.getDefault().toString().equals("zh_CN")) {
				jsonObject.put("Lang", "zh-CN");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					String result = new ServerUtilities(getActivity(), "json")
							.Post("https://www.shipquote.example/api/odata/Freight/Func.Query_ByVendor_Air",
									strPostJson).toString();
					if (result.equals("ERROR")) { // 检索失败
						runOnUi(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
					} else { // 检索成功
						if (getActivity() == null) return; // the user has left
						Intent intent = new Intent(getActivity(),
								SearchVendorResultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("result", result);
						bundle.putString("type", "air");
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
				} finally {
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


	private void InitTextView() {
		// Tab header i selects pager page i; the indices match the order of views in
		// InitViewPager.
		rly_search_way.setOnClickListener(new MyOnClickListener(0));
		rly_search_route.setOnClickListener(new MyOnClickListener(1));
		rly_search_vendor.setOnClickListener(new MyOnClickListener(2));
	}

	private void SetTitleStyle(int position) {
		// Must run before currIndex is updated, because currIndex still names the tab being left.
		// Moving from 0 to 2 greys txt_search_way and hides line_left, then colours
		// txt_search_vendor and shows line_right.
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
	 * Holds a page index fixed at construction. A click moves the pager, and the resulting page
	 * change is styled through YOzOnPageChangeListener.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int tabIndex) {
			index = tabIndex;
		}

		@Override
		public void onClick(View v) {
			view_pager.setCurrentItem(index);
		}
	}

	// 初始化ViewPager
	private void InitViewPager(View v) {
		view_pager = (ViewPager) v.findViewById(R.id.view_pager);
		// Pages are inflated without a parent because the pager adapter attaches them. They must
		// exist before InitView looks up widgets inside them.
		view_air_search = getActivity().getLayoutInflater().inflate(
				R.layout.view_air_search_by_airport, null);
		view_route_search = getActivity().getLayoutInflater().inflate(
				R.layout.view_route_search_new, null);
		view_vendor_search = getActivity().getLayoutInflater().inflate(
				R.layout.view_vendor_search, null);

		// InitView needs both the outer view and the three inflated pages, so it sits between
		// inflation and adapter setup.
		InitView(v);

		views = new ArrayList<View>();
		views.add(view_air_search);
		views.add(view_route_search);
		views.add(view_vendor_search);
		// 填充ViewPager的数据适配器
		view_pager.setAdapter(new YOzPagerAdapter(views));
		// Page 0, the location search, is shown first, matching currIndex's default of 0.
		view_pager.setCurrentItem(0);
		view_pager.setOnPageChangeListener(new YOzOnPageChangeListener());
	}

	/**
	 * Header and overlay widgets come from the outer layout, while each page's controls are looked
	 * up in that page's own view, since the pages are not yet attached when this runs.
	 */
	private void InitView(View v) {
		rly_search_way = (RelativeLayout) v.findViewById(R.id.rly_search_way);
		txt_search_way = (TextView) v.findViewById(R.id.txt_search_way);
		line_left = v.findViewById(R.id.line_left);
		rly_search_route = (RelativeLayout) v
				.findViewById(R.id.rly_search_route);
		txt_search_route = (TextView) v.findViewById(R.id.txt_search_route);
		line_center = v.findViewById(R.id.line_center);
		rly_search_vendor = (RelativeLayout) v
				.findViewById(R.id.rly_search_vendor);
		txt_search_vendor = (TextView) v.findViewById(R.id.txt_search_vendor);
		line_right = v.findViewById(R.id.line_right);

		btn_search = (Button) view_air_search.findViewById(R.id.btn_search);
		txt_from_loc = (TextView) view_air_search
				.findViewById(R.id.txt_from_loc);
		txt_to_loc = (TextView) view_air_search.findViewById(R.id.txt_to_loc);
		img_loc_from = (ImageView) view_air_search
				.findViewById(R.id.img_loc_from);
		img_loc_to = (ImageView) view_air_search.findViewById(R.id.img_loc_to);

		gv_route = (GridView) view_route_search.findViewById(R.id.gv_route);
		txt_route_status = (TextView) view_route_search.findViewById(R.id.txt_route_status);
		edit_vendor_account = (EditText) view_vendor_search
				.findViewById(R.id.edit_vendor_account);
		edit_vendor_company = (EditText) view_vendor_search
				.findViewById(R.id.edit_vendor_company);
		btn_search_vendor = (Button) view_vendor_search
				.findViewById(R.id.btn_search_vendor);

		progress_wheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) v.findViewById(R.id.img_circle_bg);

	}

	/**
	 * Only page selection matters here; the scroll callbacks are left empty.
	 */
	public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// Order matters: SetTitleStyle reads the old currIndex before it is overwritten.
			SetTitleStyle(position);
			currIndex = position;
		}
	}
}
