/*
 * Shows a customer's truck orders in four swipeable tabs, each backed by its own expandable list,
 * pull-to-refresh layout and empty-state panel inflated in InitView. A QueryStatusNN method
 * fetches one tab's data on a background thread with HTTP Basic credentials read from shared
 * preferences, then on the UI thread hands the Gson array to SetStatusNNAdapter, which reparses it
 * with org.json into parallel group and child lists and builds or refreshes that tab's adapter.
 * Per-tab isLoading flags keep fetches from overlapping when swipes, tab selection, a broadcast
 * that refreshes every tab, or the result of the map detail screen ask for data. Rows in the first
 * two tabs can cancel orders through a confirmation dialog, and rows in the last two open
 * CargoPositionDetailActivity. The PageStatus, OrderNum and TrackingNum arguments let the fragment
 * open one order's detail as soon as its tab finishes loading.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.peltevan.client.floating_expandable_listview.FloatingGroupExpandableListView;
import com.peltevan.client.floating_expandable_listview.WrapperExpandableListAdapter;
import com.peltevan.client.system.Application;
import com.peltevan.client.tab_strip.PagerSlidingTabStrip;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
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

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all four tabs' state in parallel fields suffixed 01 to 04, where suffix N always belongs
 * to pager page N-1, so changing one tab means editing the matching field, query, adapter builder
 * and listener together.
 */
public class MyOrderTruckFragment extends Fragment {
	
	/**
	 * Tab strip bound to view_pager in onActivityCreated; its SetTabTextColor is called by hand on
	 * start-up and on every page change to mark the selected tab.
	 */
	private PagerSlidingTabStrip tabs;
	private ViewPager view_pager;
	/**
	 * Four tab labels from string resources, in the same order as the pages in views, so
	 * getPageTitle(i) names page i.
	 */
	private String[] titles;
	/**
	 * Pager adapter serving the four pre-inflated page views; created only after InitView has
	 * filled views.
	 */
	private LetsCargoPagerAdapter letsCargoPagerAdapter;
	
	/**
	 * Backdrop shown together with progress_wheel while a cancel request runs, and hidden again
	 * when that request finishes.
	 */
	private ImageView img_circle_bg;
	private ProgressWheel progress_wheel;
	/**
	 * One pull-to-refresh layout per tab; each QueryStatusNN turns its spinner on at the start and
	 * off when the request ends.
	 */
	private SwipeRefreshLayout sr_status01, sr_status02, sr_status03, sr_status04;
	
	/**
	 * Per-tab panel made visible when a fetch fails or returns an empty array, and hidden when it
	 * returns at least one group.
	 */
	private RelativeLayout rly_no_data_status01, rly_no_data_status02, rly_no_data_status03, rly_no_data_status04;
	
	//可收合list元件
	private View view_status01, view_status02, view_status03, view_status04;
	/**
	 * The expandable lists, one per page, each taking a WrapperExpandableListAdapter around its
	 * SimpleExpandableListAdapter the first time data arrives.
	 */
	private FloatingGroupExpandableListView list_status01, list_status02, list_status03, list_status04;
	/**
	 * The four page roots in tab order; LetsCargoPagerAdapter indexes this list directly, so its
	 * order must match titles.
	 */
	private ArrayList<View> views;
	
	/**
	 * Deep-link target taken from the fragment arguments: pageStatus "1" or "2" picks tab 3 or 4,
	 * and orderNum/trackingNum name the group and child row to open once that tab loads; all three
	 * are reset to "" after a match so later refreshes don't reopen it.
	 */
	private String pageStatus, orderNum, trackingNum;
	
	/**
	 * Toast helper made in onActivityCreated; every error and status message in this fragment goes
	 * through it.
	 */
	private ToastManagement tm;
	
	/**
	 * Reads the deep-link arguments before the view exists, so getArguments() must be non-null;
	 * PageStatus must be present too, since onActivityCreated and the tab 3/4 finish handlers call
	 * equals on it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageStatus = getArguments().getString("PageStatus");
		orderNum = getArguments().getString("OrderNum");
		trackingNum = getArguments().getString("TrackingNum");
		return inflater.inflate(R.layout.view_my_order_detail, container, false);
	}
	
	/**
	 * Wires the screen in a fixed order: views are inflated, listeners attached, the pager bound,
	 * the first query chosen by pageStatus, and finally the refresh broadcast is registered.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();
		tm = new ToastManagement(getActivity());
		titles = new String[] { 
				getResources().getString(R.string.truck_order_status01),
				getResources().getString(R.string.truck_order_status02),
				getResources().getString(R.string.truck_order_status03),
				getResources().getString(R.string.truck_order_status04)
				};
		
		// InitView must run before SetEvent and the adapter, because both read the list, refresh
		// and page fields that InitView assigns.
		InitView(v);
		SetEvent();
		
		// The adapter keeps the views list built in InitView, so the pager shows exactly those
		// four pages.
		letsCargoPagerAdapter = new LetsCargoPagerAdapter(titles, views);
	    view_pager.setAdapter(letsCargoPagerAdapter);
		tabs.setViewPager(view_pager);
	    tabs.setOnPageChangeListener(new YOzOnPageChangeListener());
	    
	    // pageStatus "" loads tab 1 only; "1" jumps to tab 3 and "2" to tab 4 and loads just that
	    // tab, whose finish handler then looks for the linked order. Any other value loads nothing
	    // here and leaves tab 1 shown.
	    if(pageStatus.equals("")) {
			QueryStatus01();
			tabs.SetTabTextColor(0);
		}
		else if(pageStatus.equals("1")) {
			// The jump is smooth-scrolled and the tab colour is set by hand so the strip matches
			// the selected page straight away.
			view_pager.setCurrentItem(2, true);
			tabs.SetTabTextColor(2);
			QueryStatus03();
		}
		else if(pageStatus.equals("2")) {
			view_pager.setCurrentItem(3, true);
			tabs.SetTabTextColor(3);
			QueryStatus04();
		}
		
		// Any broadcast with this action triggers QueryAllData; it stays registered until
		// onDestroyView, which pairs this call with the unregister.
		getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter("com.peltevan.client.message.truck"));
	}
	
	/**
	 * Unregisters the receiver registered in onActivityCreated; the two calls must stay paired,
	 * because unregistering a receiver that isn't registered throws IllegalArgumentException.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mHandleMessageReceiver);
	}
	
	/**
	 * Request code 180 is the one GoMapDetail uses when it opens a tab 3 detail, so returning from
	 * that screen with RESULT_OK reloads tab 3 unless a tab 3 fetch is already running.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 180 && !isLoadingStatus03)
				QueryStatus03();
		}
	}
	
	//接收推播
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// Runs on the main thread, so reading the isLoading flags in QueryAllData needs no extra
		// synchronisation.
		@Override
		public void onReceive(Context context, Intent intent) {
			//收到訊息都重新整理
			QueryAllData();
		}
	};
	
	/**
	 * Refreshes every tab at once, skipping any tab whose fetch is still running so two requests
	 * never race to clear and refill the same lists.
	 */
	private void QueryAllData() {
		if(!isLoadingStatus01) QueryStatus01();
		if(!isLoadingStatus02) QueryStatus02();
		if(!isLoadingStatus03) QueryStatus03();
		if(!isLoadingStatus04) QueryStatus04();
	}
	
	/**
	 * Posts the runnable to the UI thread while the fragment still has its activity.
	 */
	private void runOnUi(final Runnable runnable) {
		// The first check avoids posting when the fragment is already detached; the second runs on
		// the UI thread, because the fragment can detach between posting and running, after which
		// getString and getActivity-based calls would fail.
		Activity activity = getActivity();
		if(activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null) runnable.run();
			}
		});
	}
	
	//---------- 狀態一 ----------
	private boolean isLoadingStatus01 = false;
	/**
	 * Fetches tab 1's groups on a new thread; every UI update goes through runOnUi, and the
	 * finally block always posts the flag reset, whatever happened in between.
	 */
	private void QueryStatus01() {
		// Set on the calling thread before the request starts, so a second refresh trigger
		// arriving right away already sees the tab as busy.
		isLoadingStatus01 = true;
		
		// Posted instead of called directly so the spinner starts after the layout has been
		// attached and measured; setRefreshing(true) on a layout that isn't laid out yet may show
		// nothing.
		sr_status01.post(new Runnable() {
		    @Override public void run() {
		    	sr_status01.setRefreshing(true);
		    } 
		});
		
		// Tab 1 reads Transportation_Request with Status=1, while tabs 2 to 4 read
		// Transportation_Orders with Status 0, 1 and 2; every query sorts by deliveryDay, newest
		// first.
		final String requestUrl = "https://www.shipping-portal.example/api/odata/Transportation_Request/Func.List(Status=1)?$orderby=deliveryDay%20desc";
		Log.i("YOzURL", requestUrl);
		
		Thread thread  =  new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(requestUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					
					//USER && PWD
					SharedPreferences pref = Application.getPreferences();
					// Builds "UserName:Password" from stored preferences, with "" for a missing
					// entry; for example user "a" and password "b" give "a:b".
					String accessUser = pref.getString("UserName", "") + ":" + pref.getString("Password", "");		
					// Base64 of the credential bytes with the "Basic " prefix; "a:b" (bytes 0x61
					// 0x3A 0x62) becomes "YTpi", so the header reads "Basic YTpi".
					String encoding = "Basic " + new String(new Base64().encode(accessUser.getBytes()));
					connection.setRequestProperty("Authorization", encoding);
					
					// Only HTTP 200 is parsed; any other code shows the failure toast and the
					// empty panel, and the old list contents stay in place.
					if (connection.getResponseCode() == 200) {
						// The reader is closed in its own finally so the stream is released even
						// if parsing throws, before the connection itself is disconnected below.
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement;
						try {
							rootElement = parser.parse(reader);
						} finally {
							reader.close();
						}
						// The body must be a JSON object holding a "value" array; the array is
						// handed to the UI thread, where it is turned into list rows.
						final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();
						
						runOnUi(new Runnable() {
							@Override
							public void run() {
								// An empty array counts as success: it shows the empty panel and
								// still rebuilds the adapter, so rows from an earlier load are
								// cleared.
								if(result == null) {
									tm.ShowToast(getString(R.string.query_fail));
									
									rly_no_data_status01.setVisibility(View.VISIBLE);
								}
								else { 
									if(result.size() > 0) {
										rly_no_data_status01.setVisibility(View.GONE);
									}
									else
										rly_no_data_status01.setVisibility(View.VISIBLE);
									
									// Called only on the UI thread, because it mutates the lists
									// the adapter is showing.
									SetStatus01Adapter(result);
								}
							}
						});
					}
					else {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.query_fail));
								
								rly_no_data_status01.setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (IOException e) {
					// Network and stream failures land here and get the same toast and empty panel
					// as a non-200 answer.
					e.printStackTrace();
					
					runOnUi(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.query_fail));
							
							rly_no_data_status01.setVisibility(View.VISIBLE);
						}
					});
					
				}
				finally {
					// Disconnect happens before the flag reset is posted, so a new query can only
					// start once this connection has been released.
					if (connection != null) connection.disconnect();
					// Posted after any success or error runnable, and the UI thread runs them in
					// post order, so the flag clears only after the data has been applied.
					runOnUi(new Runnable() {
						@Override
						public void run() {
							
							isLoadingStatus01 = false;
							
							sr_status01.setRefreshing(false);
						}
					});
				}
			}
		};
		// Each call starts a fresh thread; the isLoading checks in callers are what keep one tab
		// down to one running fetch.
		thread.start();
	}
	
	//---------- 狀態二 ----------
	private boolean isLoadingStatus02 = false;
	/**
	 * Same fetch flow as QueryStatus01 for tab 2, except that the rows are parsed by the shared
	 * SetStatusData into the fields used by the later tabs.
	 */
	private void QueryStatus02() {
		isLoadingStatus02 = true;
		
		sr_status02.post(new Runnable() {
		    @Override public void run() {
		    	sr_status02.setRefreshing(true);
		    } 
		});
		
		// Status=0 on Transportation_Orders; the rows' own Status field later picks between the
		// cancel and cancelling button states.
		final String requestUrl = "https://www.shipping-portal.example/api/odata/Transportation_Orders/Func.List(Status=0)?$orderby=deliveryDay%20desc";
		Log.i("YOzURL", requestUrl);
		
		Thread thread  =  new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(requestUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					
					//USER && PWD
					SharedPreferences pref = Application.getPreferences();
					// Same Basic credential as tab 1, rebuilt from preferences on every request so
					// a changed login takes effect on the next refresh.
					String accessUser = pref.getString("UserName", "") + ":" + pref.getString("Password", "");		
					String encoding = "Basic " + new String(new Base64().encode(accessUser.getBytes()));
					connection.setRequestProperty("Authorization", encoding);
					
					// Non-200 answers show the failure toast and empty panel and keep the current
					// rows.
					if (connection.getResponseCode() == 200) {
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement;
						try {
							rootElement = parser.parse(reader);
						} finally {
							reader.close();
						}
						// Root must be an object with a "value" array, as in the other tabs.
						final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();
						
						runOnUi(new Runnable() {
							@Override
							public void run() {
								if(result == null) {
									tm.ShowToast(getString(R.string.query_fail));
									
									rly_no_data_status02.setVisibility(View.VISIBLE);
								}
								else { 
									if(result.size() > 0) {
										rly_no_data_status02.setVisibility(View.GONE);
									}
									else
										rly_no_data_status02.setVisibility(View.VISIBLE);
									
									// Rebuilds the tab 2 lists in place and refreshes or creates
									// its adapter.
									SetStatus02Adapter(result);
								}
							}
						});
					}
					else {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.query_fail));
								
								rly_no_data_status02.setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
					
					runOnUi(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.query_fail));
							
							rly_no_data_status02.setVisibility(View.VISIBLE);
						}
					});
					
				}
				finally {
					// Releases the connection before posting the flag reset, as in tab 1.
					if (connection != null) connection.disconnect();
					runOnUi(new Runnable() {
						@Override
						public void run() {
							
							// Cleared on the UI thread so it is ordered after the data runnable
							// posted above.
							isLoadingStatus02 = false;
							
							sr_status02.setRefreshing(false);
						}
					});
				}
			}
		};
		thread.start();
	}
	
	//---------- 狀態三 ----------
	private boolean isLoadingStatus03 = false;
	/**
	 * Fetches tab 3 like the other tabs; its finish handler also resolves a pageStatus "1" deep
	 * link into one group and child row and opens that row's map detail.
	 */
	private void QueryStatus03() {
		isLoadingStatus03 = true;
		
		sr_status03.post(new Runnable() {
		    @Override public void run() {
		    	sr_status03.setRefreshing(true);
		    } 
		});
		
		// Status=1 on Transportation_Orders; child rows may then carry Status "0", "1" or "2",
		// which drive the button label in SetStatus03Adapter.
		final String requestUrl = "https://www.shipping-portal.example/api/odata/Transportation_Orders/Func.List(Status=1)?$orderby=deliveryDay%20desc";
		Log.i("YOzURL", requestUrl);
		
		Thread thread  =  new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(requestUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					
					//USER && PWD
					SharedPreferences pref = Application.getPreferences();
					// Same Basic credential built from stored preferences.
					String accessUser = pref.getString("UserName", "") + ":" + pref.getString("Password", "");		
					String encoding = "Basic " + new String(new Base64().encode(accessUser.getBytes()));
					connection.setRequestProperty("Authorization", encoding);
					
					if (connection.getResponseCode() == 200) {
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement;
						try {
							rootElement = parser.parse(reader);
						} finally {
							reader.close();
						}
						// The "value" array is the only part of the body that is read.
						final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();
						
						runOnUi(new Runnable() {
							@Override
							public void run() {
								if(result == null) {
									tm.ShowToast(getString(R.string.query_fail));
									
									rly_no_data_status03.setVisibility(View.VISIBLE);
								}
								else { 
									if(result.size() > 0) {
										rly_no_data_status03.setVisibility(View.GONE);
									}
									else
										rly_no_data_status03.setVisibility(View.VISIBLE);
									
									// Fills groupStatus03 and childStatus03, which the deep-link
									// search in the finally handler reads right after.
									SetStatus03Adapter(result);
								}
							}
						});
					}
					else {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.query_fail));
								
								rly_no_data_status03.setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
					
					runOnUi(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.query_fail));
							
							rly_no_data_status03.setVisibility(View.VISIBLE);
						}
					});
					
				}
				finally {
					// Connection released before the UI-side cleanup is queued.
					if (connection != null) connection.disconnect();
					runOnUi(new Runnable() {
						@Override
						public void run() {
							
							// Cleared before the deep-link check because GoMapDetail refuses to
							// open a tab 3 row while this flag is true; with the opposite order, a
							// found order would only show the "updating" toast.
							isLoadingStatus03 = false;
							
							sr_status03.setRefreshing(false);
							
							//判斷是否要開啟某張訂單
							if(pageStatus.equals("1") && groupStatus03 != null) {
								// First group whose orderNum equals the linked one; -1 when none
								// matches, e.g. orderNum "A2" against groups ["A1","A2"] gives 1.
								int GroupParentPosition = -1;
								
								// The null check above means this runs only after at least one tab
								// 3 load has succeeded; until then pageStatus stays "1" and a
								// later load searches again.
								for(int i = 0; i < groupStatus03.size(); i++) {
									if(orderNum.equals(groupStatus03.get(i).get("orderNum"))) {
										GroupParentPosition = i;
										break;
									}
								}
								
								int ChildPosition = -1;
								
								// Children are searched only inside the matched group, because a
								// trackingNum is matched together with its order; the child index
								// j lines up with childStatus03.get(GroupParentPosition).
								if(GroupParentPosition != -1) {
									for(int j = 0; j < childStatus03.get(GroupParentPosition).size(); j++) {
										if(trackingNum.equals(childStatus03.get(GroupParentPosition).get(j).get("trackingNum"))) {
											ChildPosition = j;
											break;
										}
									}
									
									// Clearing the three fields before opening means the next tab
									// 3 refresh, such as the one after returning from the detail
									// screen, won't open the same order again.
									if(ChildPosition != -1) {
										pageStatus = "";
										orderNum = "";
										trackingNum = "";
										//顯示細項地圖
										GoMapDetail(GroupParentPosition, ChildPosition, "3");
									}
								}
								
								// Runs when either search fails; the fields are kept in that case,
								// so each later tab 3 load searches again and shows this toast
								// again until a match is found.
								if(GroupParentPosition == -1 || ChildPosition == -1) tm.ShowToast("找不到此訂單，請確認貨物狀態是否已變更");
							}
						}
					});
				}
			}
		};
		// Starts tab 3's request thread.
		thread.start();
	}
	
	//---------- 狀態四 ----------
	private boolean isLoadingStatus04 = false;
	/**
	 * Tab 4 version of the fetch; its finish handler resolves a pageStatus "2" deep link the same
	 * way tab 3 handles "1".
	 */
	private void QueryStatus04() {
		isLoadingStatus04 = true;
		
		sr_status04.post(new Runnable() {
		    @Override public void run() {
		    	sr_status04.setRefreshing(true);
		    } 
		});
		
		// Status=2 on Transportation_Orders; rows here always get the arrived button and actual
		// arrival time in SetStatus04Adapter.
		final String requestUrl = "https://www.shipping-portal.example/api/odata/Transportation_Orders/Func.List(Status=2)?$orderby=deliveryDay%20desc";
		Log.i("YOzURL", requestUrl);
		
		Thread thread  =  new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(requestUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					
					//USER && PWD
					SharedPreferences pref = Application.getPreferences();
					// Same Basic credential built from stored preferences.
					String accessUser = pref.getString("UserName", "") + ":" + pref.getString("Password", "");		
					String encoding = "Basic " + new String(new Base64().encode(accessUser.getBytes()));
					connection.setRequestProperty("Authorization", encoding);
					
					if (connection.getResponseCode() == 200) {
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement;
						try {
							rootElement = parser.parse(reader);
						} finally {
							reader.close();
						}
						// Only the "value" array is handed on to the UI thread.
						final JsonArray result = rootElement.getAsJsonObject().get("value").getAsJsonArray();
						
						runOnUi(new Runnable() {
							@Override
							public void run() {
								if(result == null) {
									tm.ShowToast(getString(R.string.query_fail));
									
									rly_no_data_status04.setVisibility(View.VISIBLE);
								}
								else { 
									if(result.size() > 0) {
										rly_no_data_status04.setVisibility(View.GONE);
									}
									else
										rly_no_data_status04.setVisibility(View.VISIBLE);
									
									// Fills groupStatus04 and childStatus04 before the deep-link
									// search in the finally handler reads them.
									SetStatus04Adapter(result);
								}
							}
						});
					}
					else {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.query_fail));
								
								rly_no_data_status04.setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
					
					runOnUi(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.query_fail));
							
							rly_no_data_status04.setVisibility(View.VISIBLE);
						}
					});
					
				}
				finally {
					// Connection released before the UI cleanup is posted.
					if (connection != null) connection.disconnect();
					runOnUi(new Runnable() {
						@Override
						public void run() {
							
							// GoMapDetail does not check this flag for type "4", so the order of
							// this reset relative to the deep-link open below matters less than in
							// tab 3.
							isLoadingStatus04 = false;
							
							sr_status04.setRefreshing(false);
							
							//判斷是否要開啟某張訂單
							if(pageStatus.equals("2") && groupStatus04 != null) {
								// First group whose orderNum matches the link; -1 if none does.
								int GroupParentPosition = -1;
								
								for(int i = 0; i < groupStatus04.size(); i++) {
									if(orderNum.equals(groupStatus04.get(i).get("orderNum"))) {
										GroupParentPosition = i;
										break;
									}
								}
								
								// Child index within the matched group whose trackingNum matches,
								// or -1.
								int ChildPosition = -1;
								
								if(GroupParentPosition != -1) {
									for(int j = 0; j < childStatus04.get(GroupParentPosition).size(); j++) {
										if(trackingNum.equals(childStatus04.get(GroupParentPosition).get(j).get("trackingNum"))) {
											ChildPosition = j;
											break;
										}
									}
									
									// Resetting the link fields first stops later tab 4 refreshes
									// from reopening this order.
									if(ChildPosition != -1) {
										pageStatus = "";
										orderNum = "";
										trackingNum = "";
										//顯示細項地圖
										GoMapDetail(GroupParentPosition, ChildPosition, "4");
									}
								}
								
								// Shown when the order or tracking number is absent from the
								// freshly loaded tab 4 data; the link is kept and retried on the
								// next load.
								if(GroupParentPosition == -1 || ChildPosition == -1) tm.ShowToast("找不到此訂單，請確認貨物狀態是否已變更");
							}
						}
					});
				}
			}
		};
		// Starts tab 4's request thread.
		thread.start();
	}
	
	/**
	 * Created once per tab on the first successful load; non-null afterwards, which is also what
	 * onPageSelected checks to decide that a tab was already loaded.
	 */
	private SimpleExpandableListAdapter adapterStatus01, adapterStatus02, adapterStatus03, adapterStatus04;
	/**
	 * Group rows per tab, one string map per delivery group, keyed by the names the adapters bind;
	 * the same list instance is reused across reloads.
	 */
	private ArrayList<HashMap<String, String>> groupStatus01, groupStatus02, groupStatus03, groupStatus04; //父list
	/**
	 * Children per tab, where index i holds the rows of group i; the two lists must stay the same
	 * length and order, since adapters and GoMapDetail index both with one group position.
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> childStatus01, childStatus02, childStatus03, childStatus04; //子list(巢狀)
	/**
	 * Wrappers handed to the floating-group lists; kept as fields but only set once, when each
	 * adapter is created.
	 */
	private WrapperExpandableListAdapter wrapperAdapterStatus01, wrapperAdapterStatus02, wrapperAdapterStatus03, wrapperAdapterStatus04;
	
	//---------- 狀態一 ----------
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void SetStatus01Adapter(JsonArray result) {
		// Gson output is turned back into text so the org.json based parser can read it.
		String toString = result.toString();
		
		// Lists are cleared in place instead of replaced because the adapter holds references to
		// these exact instances; new lists would leave it showing the old rows after
		// notifyDataSetChanged.
		if(groupStatus01 != null && childStatus01 != null) {
			groupStatus01.clear();
			childStatus01.clear();
		}
		else {
			groupStatus01 = new ArrayList<HashMap<String, String>>();
			childStatus01 = new ArrayList<ArrayList<HashMap<String, Object>>>();
		}
		
		// Tab 1 uses its own parser because its groups carry only deliveryDay and isNew, without
		// the order, driver and location fields SetStatusData requires.
		SetStatus01Data(toString, groupStatus01, childStatus01);
		
		// The adapter is built only on the first load; later loads only call notifyDataSetChanged,
		// so changes to the mappings or overrides below take effect only for a freshly created
		// fragment view.
		if(adapterStatus01 == null) {
			adapterStatus01 = new SimpleExpandableListAdapter(
					getActivity(),
					groupStatus01,
					R.layout.item_truck_group,
					new String[] { "deliveryDay", "ChildDataQuantity" },
					new int[] { R.id.txt_date, R.id.txt_total_num },
					childStatus01,
					R.layout.item_truck_child,
					new String[] { "Amount", "departAddress", "departRegionName", "arriveAddress", "arriveRegionName", "modelName", "departTime", "arriveTime", "containerNum", "Memo" },
					new int[] { R.id.txt_total_freight, R.id.txt_from, R.id.txt_from_region, R.id.txt_to, R.id.txt_to_region, R.id.txt_car_model, R.id.txt_depart_time, R.id.txt_arrive_time, R.id.txt_container_num, R.id.txt_memo }
					)
					{
					// super binds deliveryDay and ChildDataQuantity; this override then hides the
					// order, driver and car sections that tab 1 has no data for.
					@Override
					public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
						View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);
						
						RelativeLayout rly_order_num = (RelativeLayout) groupRenderer.findViewById(R.id.rly_order_num);
						RelativeLayout rly_driver = (RelativeLayout) groupRenderer.findViewById(R.id.rly_driver);
						RelativeLayout rly_car_num = (RelativeLayout) groupRenderer.findViewById(R.id.rly_car_num);
						RelativeLayout rly_date = (RelativeLayout) groupRenderer.findViewById(R.id.rly_date);
						TextView txt_new_status = (TextView) groupRenderer.findViewById(R.id.txt_new_status);
						ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
						
						// Visibility is set on every bind, not once, because group views are
						// recycled between groups and between calls.
						rly_order_num.setVisibility(View.GONE);
						rly_driver.setVisibility(View.GONE);
						rly_car_num.setVisibility(View.GONE);
						rly_date.setVisibility(View.VISIBLE);
						
						// isNew is always "true" or "false" here, since the parser stores
						// getBoolean(...) + "", so exactly one branch sets the badge.
						if(groupStatus01.get(groupPosition).get("isNew").equals("true"))
							txt_new_status.setVisibility(View.VISIBLE);
						else if(groupStatus01.get(groupPosition).get("isNew").equals("false"))
							txt_new_status.setVisibility(View.GONE);
	
						// Arrow points down at 0 degrees when collapsed and is flipped 180 degrees
						// when expanded, redone on each bind because views are reused.
						if(isExpanded)
							img_arrow.setRotation(180);
						else
							img_arrow.setRotation(0);
						
						return groupRenderer;
					}
					
					@Override
					public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
						View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
						
						// The button is rebound on every call because a recycled row would
						// otherwise keep the listener of the row it last showed.
						Button btn_cancel_order = (Button) childRenderer.findViewById(R.id.btn_cancel_order);
						// A tap opens a confirmation dialog; only the OK button sends the cancel
						// request, and both buttons dismiss the dialog first.
						btn_cancel_order.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final Dialog dialog = new Dialog(getActivity());
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setCancelable(true);
								dialog.setContentView(R.layout.dialog_double_check);
								dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
								
								TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
								txt_title.setText(getString(R.string.chat_delete));
								TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
								txt_subtitle.setText("是否取消此訂單?");
								
								Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
								btn_ok.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										// Looks up OrderId by the positions captured at bind time;
										// if a reload changed the lists while the dialog was open,
										// these positions point at whatever row now sits there.
										CancelOrderStatus01(childStatus01.get(groupPosition).get(childPosition).get("OrderId").toString());
									}
								});
								
								Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
								btn_cancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								
								dialog.show();
							}
						});
						
						return childRenderer;
					}
				};
				
			// The floating-group list receives the wrapper, which takes the plain adapter, so
			// notifyDataSetChanged on adapterStatus01 is what later loads call.
			wrapperAdapterStatus01 = new WrapperExpandableListAdapter(adapterStatus01);
			list_status01.setAdapter(wrapperAdapterStatus01);
		}
		else {
			// Redraws from the lists just refilled in place above.
			adapterStatus01.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Tab 2 builder: groups also show order number and driver, and each child's Status decides
	 * whether its button cancels or shows the cancelling state.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void SetStatus02Adapter(JsonArray result) {
		// Text form of the Gson array for the org.json parser.
		String toString = result.toString();
		
		// Reused lists keep the adapter's references valid across reloads.
		if(groupStatus02 != null && childStatus02 != null) {
			groupStatus02.clear();
			childStatus02.clear();
		}
		else {
			groupStatus02 = new ArrayList<HashMap<String, String>>();
			childStatus02 = new ArrayList<ArrayList<HashMap<String, Object>>>();
		}
		
		// Shared parser for tabs 2 to 4; tab 2 uses its Status and trackingNum fields.
		SetStatusData(toString, groupStatus02, childStatus02);
		
		// Adapter and wrapper are created once; later loads only notify.
		if(adapterStatus02 == null) {
			adapterStatus02 = new SimpleExpandableListAdapter(
					getActivity(),
					groupStatus02,
					R.layout.item_truck_group,
					new String[] { "deliveryDay", "ChildDataQuantity", "orderNum", "driverName" },
					new int[] { R.id.txt_date, R.id.txt_total_num, R.id.txt_order_num, R.id.txt_driver },
					childStatus02,
					R.layout.item_truck_child,
					new String[] { "Amount", "departAddress", "departRegionName", "arriveAddress", "arriveRegionName", "modelName", "departTime", "arriveTime", "containerNum", "Memo" },
					new int[] { R.id.txt_total_freight, R.id.txt_from, R.id.txt_from_region, R.id.txt_to, R.id.txt_to_region, R.id.txt_car_model, R.id.txt_depart_time, R.id.txt_arrive_time, R.id.txt_container_num, R.id.txt_memo }
					)
					{
					@Override
					public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
						View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);
						
						RelativeLayout rly_order_num = (RelativeLayout) groupRenderer.findViewById(R.id.rly_order_num);
						RelativeLayout rly_driver = (RelativeLayout) groupRenderer.findViewById(R.id.rly_driver);
						RelativeLayout rly_car_num = (RelativeLayout) groupRenderer.findViewById(R.id.rly_car_num);
						RelativeLayout rly_date = (RelativeLayout) groupRenderer.findViewById(R.id.rly_date);
						TextView txt_new_status = (TextView) groupRenderer.findViewById(R.id.txt_new_status);
						ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
						
						// Tab 2 shows order number, driver and date sections but hides the car
						// number section.
						rly_order_num.setVisibility(View.VISIBLE);
						rly_driver.setVisibility(View.VISIBLE);
						rly_car_num.setVisibility(View.GONE);
						rly_date.setVisibility(View.VISIBLE);
						
						// Badge follows the "true"/"false" string stored by the parser.
						if(groupStatus02.get(groupPosition).get("isNew").equals("true"))
							txt_new_status.setVisibility(View.VISIBLE);
						else if(groupStatus02.get(groupPosition).get("isNew").equals("false"))
							txt_new_status.setVisibility(View.GONE);
						
						// Arrow rotation tracks the expanded state on each bind.
						if(isExpanded)
							img_arrow.setRotation(180);
						else
							img_arrow.setRotation(0);
						
						return groupRenderer;
					}
					
					@Override
					public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
						View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
						
						// Only two child statuses are handled: "0" makes the button a cancel
						// action, and "-1" shows a cancelling label whose empty listener replaces
						// any listener left from a recycled row; any other value leaves the button
						// untouched.
						Button btn_cancel_order = (Button) childRenderer.findViewById(R.id.btn_cancel_order);
						
						if(((HashMap)childStatus02.get(groupPosition).get(childPosition)).get("Status").equals("0")) {
							btn_cancel_order.setBackgroundResource(R.drawable.bg_pink_red);
							btn_cancel_order.setText("取消訂單");
							btn_cancel_order.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									final Dialog dialog = new Dialog(getActivity());
									dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialog.setCancelable(true);
									dialog.setContentView(R.layout.dialog_double_check);
									dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
									
									TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
									txt_title.setText(getString(R.string.chat_delete));
									TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
									txt_subtitle.setText("是否取消此訂單?");
									
									Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
									btn_ok.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// The cancel request for tab 2 is keyed by
											// trackingNum, unlike tab 1, which sends OrderId.
											CancelOrderStatus02(childStatus02.get(groupPosition).get(childPosition).get("trackingNum").toString());
										}
									});
									
									Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
									btn_cancel.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									
									dialog.show();
								}
							});
						}
						else if(((HashMap)childStatus02.get(groupPosition).get(childPosition)).get("Status").equals("-1")) {
							// The empty listener on the next lines is set deliberately so taps do
							// nothing while the cancellation is pending.
							btn_cancel_order.setBackgroundResource(R.drawable.bg_gray05);
							btn_cancel_order.setText("取消中");
							btn_cancel_order.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									//不做任何反應
								}
							});
						}
						
						return childRenderer;
					}
				};
				
			// Wrapped once and attached to the floating list.
			wrapperAdapterStatus02 = new WrapperExpandableListAdapter(adapterStatus02);
			list_status02.setAdapter(wrapperAdapterStatus02);
		}
		else {
			// Later reloads only notify the adapter.
			adapterStatus02.notifyDataSetChanged();
		}
	}
	
	/**
	 * Tab 3 builder: adds the car number to groups and shippingSpace to children, styles the
	 * button by delivery status and lets it or the row open the map detail.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void SetStatus03Adapter(JsonArray result) {
		// Text form of the Gson array for org.json.
		String toString = result.toString();
		
		// Lists are reused so the existing adapter and the deep-link search both see the new rows.
		if(groupStatus03 != null && childStatus03 != null) {
			groupStatus03.clear();
			childStatus03.clear();
		}
		else {
			groupStatus03 = new ArrayList<HashMap<String, String>>();
			childStatus03 = new ArrayList<ArrayList<HashMap<String, Object>>>();
		}
		
		// Fills the tab 3 lists, including aryPhoto and Status for every child.
		SetStatusData(toString, groupStatus03, childStatus03);
		
		// Built once on the first load; afterwards only notified.
		if(adapterStatus03 == null) {
			adapterStatus03 = new SimpleExpandableListAdapter(
					getActivity(),
					groupStatus03,
					R.layout.item_truck_group,
					new String[] { "deliveryDay", "ChildDataQuantity", "orderNum", "driverName", "carNum" },
					new int[] { R.id.txt_date, R.id.txt_total_num, R.id.txt_order_num, R.id.txt_driver, R.id.txt_car_num },
					childStatus03,
					R.layout.item_truck_child,
					new String[] { "Amount", "departAddress", "departRegionName", "arriveAddress", "arriveRegionName", "modelName", "departTime", "arriveTime", "containerNum", "Memo", "shippingSpace" },
					new int[] { R.id.txt_total_freight, R.id.txt_from, R.id.txt_from_region, R.id.txt_to, R.id.txt_to_region, R.id.txt_car_model, R.id.txt_depart_time, R.id.txt_arrive_time, R.id.txt_container_num, R.id.txt_memo, R.id.txt_shipping_space }
					)
					{
					@Override
					public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
						View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);
						
						RelativeLayout rly_order_num = (RelativeLayout) groupRenderer.findViewById(R.id.rly_order_num);
						RelativeLayout rly_driver = (RelativeLayout) groupRenderer.findViewById(R.id.rly_driver);
						RelativeLayout rly_car_num = (RelativeLayout) groupRenderer.findViewById(R.id.rly_car_num);
						RelativeLayout rly_date = (RelativeLayout) groupRenderer.findViewById(R.id.rly_date);
						TextView txt_new_status = (TextView) groupRenderer.findViewById(R.id.txt_new_status);
						ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
						
						// Tab 3 shows all four group sections.
						rly_order_num.setVisibility(View.VISIBLE);
						rly_driver.setVisibility(View.VISIBLE);
						rly_car_num.setVisibility(View.VISIBLE);
						rly_date.setVisibility(View.VISIBLE);
						
						// Badge follows the stored isNew string.
						if(groupStatus03.get(groupPosition).get("isNew").equals("true"))
							txt_new_status.setVisibility(View.VISIBLE);
						else if(groupStatus03.get(groupPosition).get("isNew").equals("false"))
							txt_new_status.setVisibility(View.GONE);
						
						// Arrow rotation follows the expanded state.
						if(isExpanded)
							img_arrow.setRotation(180);
						else
							img_arrow.setRotation(0);
						
						return groupRenderer;
					}
					
					@Override
					public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
						View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
						
						Button btn_cancel_order = (Button) childRenderer.findViewById(R.id.btn_cancel_order);
						ImageView img_photo = (ImageView) childRenderer.findViewById(R.id.img_photo);
						// aryPhoto is always present for rows built by SetStatusData, possibly
						// empty, because the parser stores a list even when no attachment matches.
						final ArrayList<HashMap<String, String>> aryPhoto = (ArrayList<HashMap<String, String>>) childStatus03.get(groupPosition).get(childPosition).get("aryPhoto");
						// The photo icon appears only when at least one GOODS attachment exists;
						// tapping it passes the list to AlbumActivity as a Serializable extra.
						if(aryPhoto.size() == 0) {
							img_photo.setVisibility(View.GONE);
						}
						else {
							img_photo.setVisibility(View.VISIBLE);
							img_photo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(), AlbumActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("aryPhoto", aryPhoto);
			    		    	    intent.putExtras(bundle);
			    		    	    startActivity(intent);
								}
							});
						}
						
						// Status "0", "1" and "2" each pick a colour and label; a "" status from a
						// null field gets none, so the row keeps the button look of the recycled
						// view.
						if(((HashMap)childStatus03.get(groupPosition).get(childPosition)).get("Status").equals("0")) {
							btn_cancel_order.setBackgroundResource(R.drawable.bg_square_gray);
							btn_cancel_order.setText("未取貨");
						}
						else if(((HashMap)childStatus03.get(groupPosition).get(childPosition)).get("Status").equals("1")) {
							btn_cancel_order.setBackgroundResource(R.drawable.bg_square_yellow);
							btn_cancel_order.setText("運送中");
						}
						else if(((HashMap)childStatus03.get(groupPosition).get(childPosition)).get("Status").equals("2")) {
							btn_cancel_order.setBackgroundResource(R.drawable.bg_square_blue);
							btn_cancel_order.setText("抵達");
						}
						
						// Made non-focusable so the row stays clickable in the list; a focusable
						// button inside a list row would take the row's clicks away.
						btn_cancel_order.setFocusable(false);
						// Unlike the row click in SetEvent, the button opens the map for any
						// status, including "0" and "".
						btn_cancel_order.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								GoMapDetail(groupPosition, childPosition, "3");
							}
						});
						
						RelativeLayout rly_shipping_space = (RelativeLayout) childRenderer.findViewById(R.id.rly_shipping_space);
						// shippingSpace is "" when the server sent null, and its row is then
						// hidden.
						if(((HashMap)childStatus03.get(groupPosition).get(childPosition)).get("shippingSpace").equals(""))
							rly_shipping_space.setVisibility(View.GONE);
						else
							rly_shipping_space.setVisibility(View.VISIBLE);
						
						return childRenderer;
					}
					
					// Reports children as selectable so taps reach the OnChildClickListener that
					// SetEvent sets on list_status03.
					@Override
					public boolean isChildSelectable(int groupPosition, int childPosition) {
						return true;
					}
				};
				
			// Wrapped once and attached to the floating list.
			wrapperAdapterStatus03 = new WrapperExpandableListAdapter(adapterStatus03);
			list_status03.setAdapter(wrapperAdapterStatus03);
		}
		else {
			// Later loads only notify the adapter.
			adapterStatus03.notifyDataSetChanged();
		}
	}
	
	/**
	 * Tab 4 builder: same group layout as tab 3, with an always-arrived button, the actual arrival
	 * time row, photos and a map link.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void SetStatus04Adapter(JsonArray result) {
		// Text form of the Gson array for org.json.
		String toString = result.toString();
		
		// Reused lists keep the adapter's references and the deep-link search valid.
		if(groupStatus04 != null && childStatus04 != null) {
			groupStatus04.clear();
			childStatus04.clear();
		}
		else {
			groupStatus04 = new ArrayList<HashMap<String, String>>();
			childStatus04 = new ArrayList<ArrayList<HashMap<String, Object>>>();
		}
		
		// Fills the tab 4 lists, including arriveTimeActual, which is bound to
		// txt_arrive_real_time.
		SetStatusData(toString, groupStatus04, childStatus04);
		
		// Created once, then only notified on later loads.
		if(adapterStatus04 == null) {
			adapterStatus04 = new SimpleExpandableListAdapter(
					getActivity(),
					groupStatus04,
					R.layout.item_truck_group,
					new String[] { "deliveryDay", "ChildDataQuantity", "orderNum", "driverName", "carNum" },
					new int[] { R.id.txt_date, R.id.txt_total_num, R.id.txt_order_num, R.id.txt_driver, R.id.txt_car_num },
					childStatus04,
					R.layout.item_truck_child,
					new String[] { "Amount", "departAddress", "departRegionName", "arriveAddress", "arriveRegionName", "modelName", "departTime", "arriveTime", "containerNum", "Memo", "arriveTimeActual", "shippingSpace" },
					new int[] { R.id.txt_total_freight, R.id.txt_from, R.id.txt_from_region, R.id.txt_to, R.id.txt_to_region, R.id.txt_car_model, R.id.txt_depart_time, R.id.txt_arrive_time, R.id.txt_container_num, R.id.txt_memo, R.id.txt_arrive_real_time, R.id.txt_shipping_space }
					)
					{
					@Override
					public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
						View groupRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);
						
						RelativeLayout rly_order_num = (RelativeLayout) groupRenderer.findViewById(R.id.rly_order_num);
						RelativeLayout rly_driver = (RelativeLayout) groupRenderer.findViewById(R.id.rly_driver);
						RelativeLayout rly_car_num = (RelativeLayout) groupRenderer.findViewById(R.id.rly_car_num);
						RelativeLayout rly_date = (RelativeLayout) groupRenderer.findViewById(R.id.rly_date);
						TextView txt_new_status = (TextView) groupRenderer.findViewById(R.id.txt_new_status);
						ImageView img_arrow = (ImageView) groupRenderer.findViewById(R.id.img_arrow);
						
						// All four group sections are shown in tab 4.
						rly_order_num.setVisibility(View.VISIBLE);
						rly_driver.setVisibility(View.VISIBLE);
						rly_car_num.setVisibility(View.VISIBLE);
						rly_date.setVisibility(View.VISIBLE);
						
						// Badge follows the stored isNew string.
						if(groupStatus04.get(groupPosition).get("isNew").equals("true"))
							txt_new_status.setVisibility(View.VISIBLE);
						else if(groupStatus04.get(groupPosition).get("isNew").equals("false"))
							txt_new_status.setVisibility(View.GONE);
						
						// Arrow rotation follows the expanded state.
						if(isExpanded)
							img_arrow.setRotation(180);
						else
							img_arrow.setRotation(0);
						
						return groupRenderer;
					}
					
					@Override
					public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
						View childRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
						
						Button btn_cancel_order = (Button) childRenderer.findViewById(R.id.btn_cancel_order);
						// The button is styled the same for every row because every row in this
						// tab comes from the Status=2 query.
						btn_cancel_order.setBackgroundResource(R.drawable.bg_blue_rounded06);
						btn_cancel_order.setText("抵達");
						
						// Shown on every bind so the actual arrival time bound by the adapter is
						// visible.
						RelativeLayout rly_arrive_real_time = (RelativeLayout) childRenderer.findViewById(R.id.rly_arrive_real_time);
						rly_arrive_real_time.setVisibility(View.VISIBLE);
						
						ImageView img_photo = (ImageView) childRenderer.findViewById(R.id.img_photo);
						// Present, possibly empty, for every tab 4 row.
						final ArrayList<HashMap<String, String>> aryPhoto = (ArrayList<HashMap<String, String>>) childStatus04.get(groupPosition).get(childPosition).get("aryPhoto");
						// Photo icon only when the row has GOODS attachments.
						if(aryPhoto.size() == 0) {
							img_photo.setVisibility(View.GONE);
						}
						else {
							img_photo.setVisibility(View.VISIBLE);
							img_photo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(), AlbumActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("aryPhoto", aryPhoto);
			    		    	    intent.putExtras(bundle);
			    		    	    startActivity(intent);
								}
							});
						}
						
						// Hidden when shippingSpace was null on the server and stored as "".
						RelativeLayout rly_shipping_space = (RelativeLayout) childRenderer.findViewById(R.id.rly_shipping_space);
						if(((HashMap)childStatus04.get(groupPosition).get(childPosition)).get("shippingSpace").equals(""))
							rly_shipping_space.setVisibility(View.GONE);
						else
							rly_shipping_space.setVisibility(View.VISIBLE);
						
						// Non-focusable so that row taps still reach the child click listener.
						btn_cancel_order.setFocusable(false);
						btn_cancel_order.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								GoMapDetail(groupPosition, childPosition, "4");
							}
						});
						
						return childRenderer;
					}
				};
				
			// Wrapped once and attached.
			wrapperAdapterStatus04 = new WrapperExpandableListAdapter(adapterStatus04);
			list_status04.setAdapter(wrapperAdapterStatus04);
		}
		else {
			// Later loads only notify the adapter.
			adapterStatus04.notifyDataSetChanged();
		}
	}
	
	//---------- 從JSON解析陣列資料:狀態一 ----------
	private void SetStatus01Data(String result, ArrayList<HashMap<String, String>> groupOrders, ArrayList<ArrayList<HashMap<String, Object>>> childOrders) {
		// A JSONException stops parsing at that element; groups already added stay, and the lists
		// stay aligned because each group and its child list are added together only after the
		// group's children parse.
		try {
			// Each array element is one group: a delivery day with its nested Orders.
			JSONArray jsonAirOrderData = new JSONArray(result);
			for(int i = 0; i < jsonAirOrderData.length(); i++){
				HashMap<String, String> groupData = new HashMap<String, String>();
							
				JSONObject value = jsonAirOrderData.getJSONObject(i);
				
				// deliveryDay is stored as sent; the group header shows it as-is.
				groupData.put("deliveryDay", value.getString("deliveryDay"));
				// Stored as "true" or "false" so getGroupView can compare strings.
				groupData.put("isNew", value.getBoolean("isNew") + "");
				
				ArrayList<HashMap<String, Object>> childListData = new ArrayList<HashMap<String, Object>>();
				// Orders is read with getString and reparsed, which works whether the server sends
				// a JSON array or a string holding one.
				JSONArray jsonAirOrderDetail = new JSONArray(value.getString("Orders"));
				for(int j = 0; j < jsonAirOrderDetail.length(); j++){
					HashMap<String, Object> childData = new HashMap<String, Object>();
					// The child map is added before it is filled; if a field is missing the
					// exception drops the whole group, so a half-filled child never reaches the
					// lists.
					childListData.add(childData);
					
					JSONObject orderDetail = jsonAirOrderDetail.getJSONObject(j);
					
					childData.put("OrderId", orderDetail.getString("OrderId"));
					// A null Amount shows "$ --"; otherwise the double is concatenated, so 1500
					// becomes "$ 1500.0 NTD".
					if(orderDetail.isNull("Amount"))
						childData.put("Amount", "$ --");
					else
						childData.put("Amount", "$ " + orderDetail.getDouble("Amount") + " NTD");
					// Every "/" in an address becomes a line break, so "Block A/Floor 3" prints on
					// two lines.
					childData.put("departAddress", orderDetail.getString("departAddress").replace("/", "\n"));
					childData.put("departRegionName", orderDetail.getString("departRegionName"));
					childData.put("arriveAddress", orderDetail.getString("arriveAddress").replace("/", "\n"));
					childData.put("arriveRegionName", orderDetail.getString("arriveRegionName"));
					childData.put("modelName", orderDetail.getString("modelName"));
					// The hour suffix is appended to the raw value, e.g. "9" becomes "9時".
					childData.put("departTime", orderDetail.getString("departTime") + "時");
					childData.put("arriveTime", orderDetail.getString("arriveTime") + "時");
					childData.put("containerNum", orderDetail.getString("containerNum"));
					childData.put("Memo", orderDetail.getString("Memo"));
				}
				// Count of this group's orders, shown in the header as text, e.g. 3 orders give
				// "3".
				groupData.put("ChildDataQuantity", childListData.size() + "");
				
				// Group and children are added together, keeping index i of both lists tied to the
				// same group.
				groupOrders.add(groupData);
				childOrders.add(childListData);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//---------- 從JSON解析陣列資料:狀態二、三、四 ----------
	private void SetStatusData(String result, ArrayList<HashMap<String, String>> groupOrders, ArrayList<ArrayList<HashMap<String, Object>>> childOrders) {
		// Same aligned add and exception behaviour as SetStatus01Data, with extra group fields for
		// the map screen and extra child fields for status, tracking and photos.
		try {
			// Each element is one order group with driver, vehicle and location data plus its
			// nested Orders.
			JSONArray jsonOrderData = new JSONArray(result);
			for(int i = 0; i < jsonOrderData.length(); i++){
				HashMap<String, String> groupData = new HashMap<String, String>();
							
				JSONObject value = jsonOrderData.getJSONObject(i);
				
				// orderNum is what the deep-link search matches; it must be present or the group
				// is dropped.
				groupData.put("orderNum", value.getString("orderNum"));
				groupData.put("driverName", value.getString("driverName"));
				// A null carNum is stored as "" so the header shows an empty field.
				if(value.isNull("carNum"))
					groupData.put("carNum", "");
				else
					groupData.put("carNum", value.getString("carNum"));
				
				groupData.put("deliveryDay", value.getString("deliveryDay"));
				groupData.put("isNew", value.getBoolean("isNew") + "");
				// A null currentLoc is stored as the four-letter text "null", not as "".
				if(value.isNull("currentLoc"))
					groupData.put("currentLoc", "null");
				else
					groupData.put("currentLoc", value.getString("currentLoc"));
				
				// Lat and Lng are always stored as strings: "0"/"0" for a null lastLatLng, the two
				// halves of a non-empty value, or fixed coordinates for an empty one.
				if(value.isNull("lastLatLng")) {
					groupData.put("Lat", "0");
					groupData.put("Lng", "0");
				}
				else {
				
				String lastLatLng = value.getString("lastLatLng");
		
				
				if(!lastLatLng.equals("")){
				// Splits at the first comma: "25.03,121.56" gives Lat "25.03" and Lng "121.56",
				// with no trimming of spaces.
				String Lat = lastLatLng.substring(0, lastLatLng.indexOf(","));
				String Lng = lastLatLng.substring(lastLatLng.indexOf(",") + 1, lastLatLng.length());
				groupData.put("Lat", Lat);
				groupData.put("Lng", Lng);
				}
				else{
				// Fallback pair used only when lastLatLng is an empty string, not when it is null.
				groupData.put("Lat", "22.794571");
				groupData.put("Lng", "120.2816385");
				}
				}
				// Carried in the group map for the detail screen that receives it through
				// GoMapDetail.
				groupData.put("transportCompany", value.getString("transportCompany"));
				groupData.put("driverMobile", value.getString("driverMobile"));
				
				ArrayList<HashMap<String, Object>> childListData = new ArrayList<HashMap<String, Object>>();
				// Orders reread as text and reparsed, as in the tab 1 parser.
				JSONArray jsonAirOrderDetail = new JSONArray(value.getString("Orders"));
				for(int j = 0; j < jsonAirOrderDetail.length(); j++){
					HashMap<String, Object> childData = new HashMap<String, Object>();
					childListData.add(childData);
					
					JSONObject orderDetail = jsonAirOrderDetail.getJSONObject(j);
					
					childData.put("OrderId", orderDetail.getString("OrderId"));
					if(orderDetail.isNull("Amount"))
						childData.put("Amount", "$ --");
					else
						childData.put("Amount", "$ " + orderDetail.getDouble("Amount") + " NTD");
					childData.put("departAddress", orderDetail.getString("departAddress").replace("/", "\n"));
					childData.put("departRegionName", orderDetail.getString("departRegionName"));
					childData.put("arriveAddress", orderDetail.getString("arriveAddress").replace("/", "\n"));
					childData.put("arriveRegionName", orderDetail.getString("arriveRegionName"));
					childData.put("modelName", orderDetail.getString("modelName"));
					childData.put("departTime", orderDetail.getString("departTime") + "時");
					childData.put("arriveTime", orderDetail.getString("arriveTime") + "時");
					childData.put("containerNum", orderDetail.getString("containerNum"));
					childData.put("Memo", orderDetail.getString("Memo"));
					// A null Status becomes "", which the tab 3 row click treats like "0" and
					// refuses to open the map for.
					if(orderDetail.isNull("Status"))
						childData.put("Status", "");
					else
						childData.put("Status", orderDetail.getString("Status"));
					childData.put("trackingNum", orderDetail.getString("trackingNum"));
					childData.put("kmLeft", orderDetail.getString("kmLeft"));
					
					if(orderDetail.isNull("arriveTimeActual"))
						childData.put("arriveTimeActual", "");
					else
						childData.put("arriveTimeActual", orderDetail.getString("arriveTimeActual"));
					if(orderDetail.isNull("shippingSpace"))
						childData.put("shippingSpace", "");
					else
						childData.put("shippingSpace", orderDetail.getString("shippingSpace"));
					
					// Attachments must be an array; only entries whose Category equals "GOODS"
					// become photos, each as a URL and Memo pair.
					JSONArray jsonAttachments = orderDetail.getJSONArray("Attachments");
					ArrayList<HashMap<String, String>> aryPhoto = new ArrayList<HashMap<String, String>>();
					for(int k = 0; k < jsonAttachments.length(); k++) {
						// The match is exact and case-sensitive.
						if(jsonAttachments.getJSONObject(k).getString("Category").equals("GOODS")){
							HashMap<String, String> mapPhoto = new HashMap<String, String>();
							mapPhoto.put("URL", jsonAttachments.getJSONObject(k).getString("imageURL"));
							mapPhoto.put("Memo", jsonAttachments.getJSONObject(k).getString("Memo"));
							aryPhoto.add(mapPhoto);
						}
					}
					// Stored even when empty, so the adapters can check size() without a null
					// test.
					childData.put("aryPhoto", aryPhoto);
				}
				// Order count for the header, as text.
				groupData.put("ChildDataQuantity", childListData.size() + "");
				
				groupOrders.add(groupData);
				childOrders.add(childListData);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//---------- 狀態一：取消訂單 ----------
	private void CancelOrderStatus01(String orderId) {
		// Cancels a tab 1 request by OrderId and reloads tab 1 when the server answers 200.
		final String requestUrl = "https://www.shipping-portal.example/api/odata/Transportation_Request/Func.Cancel";
		JSONObject jsonObject = new JSONObject();
		try {
			// Builds {"orderId": ...}; put only throws for invalid values, so the body is normally
			// sent with the id.
			jsonObject.put("orderId", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The overlay is shown on the UI thread before the thread starts and hidden by the finally
		// runnable, covering the whole request.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		final String strPostJson = jsonObject.toString();
		Thread thread  =  new Thread() {
			@Override
			public void run() {
				try {
					// ServerUtilities is created on the background thread with the mode text
					// "StatusWithResult"; its Post result is read as a map holding an Integer
					// under "status".
					ServerUtilities s = new ServerUtilities(getActivity(), "StatusWithResult");
					final HashMap<String, Object> mapResult = (HashMap<String, Object>) s.Post(requestUrl, strPostJson);
					
					//狀態回饋
					runOnUi(new Runnable() {
						@Override
						public void run() {
							// Unboxed on the UI thread; codes other than the ones listed fall
							// through with no message.
							int status = (Integer)mapResult.get("status");
							// Only 200 triggers a tab 1 reload; the other listed codes just show
							// their message and keep the current rows.
							if(status == 200) {
								QueryStatus01();
							}
							else if(status == 404) tm.ShowToast("找不到此訂單");
							else if(status == 406) tm.ShowToast("此訂單已派車，需先等拖車公司取消派車單方可進行取消動作");
							else if(status == 412) tm.ShowToast("找不到此人的公司");
							else if(status == 417) tm.ShowToast("不可更改非自己公司的訂單");
							else if(status == 400) tm.ShowToast("其他錯誤");
							else if(status == 500) tm.ShowToast("非預期的錯誤，請回報管理員");
						}
					});
				} catch (IOException e) {
					runOnUi(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
					
					e.printStackTrace();
				} finally{
					// Posted after the status runnable, so the overlay goes away only after the
					// status has been handled.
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
	
	//---------- 狀態二：取消訂單 ----------
	private void CancelOrderStatus02(String trackingNum) {
		// Cancels a tab 2 order by tracking number; inside this method trackingNum is the
		// parameter, which hides the deep-link field of the same name.
		final String requestUrl = "https://www.shipping-portal.example/api/odata/Transportation_Orders/Func.Cancel";
		JSONObject jsonObject = new JSONObject();
		try {
			// Body is {"trackingNum": ...}.
			jsonObject.put("trackingNum", trackingNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		final String strPostJson = jsonObject.toString();
		Thread thread  =  new Thread() {
			@Override
			public void run() {
				try {
					ServerUtilities s = new ServerUtilities(getActivity(), "StatusWithResult");
					final HashMap<String, Object> mapResult = (HashMap<String, Object>) s.Post(requestUrl, strPostJson);
					
					//狀態回饋
					runOnUi(new Runnable() {
						@Override
						public void run() {
							// Codes 200, 404, 412, 417, 499, 400 and 500 are handled; 200 reloads
							// tab 2 so the row shows its new status.
							int status = (Integer)mapResult.get("status");
							if(status == 200) {
								QueryStatus02();
							}
							else if(status == 404) tm.ShowToast("找不到此訂單");
							else if(status == 412) tm.ShowToast("呼叫此API的人沒有公司");
							else if(status == 417) tm.ShowToast("本派車單並非您公司所擁有");
							else if(status == 499) tm.ShowToast("不是可以請求取消的訂單狀態");
							else if(status == 400) tm.ShowToast("其他錯誤");
							else if(status == 500) tm.ShowToast("非預期的錯誤，請回報管理員");
						}
					});
				} catch (IOException e) {
					runOnUi(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
					
					e.printStackTrace();
				} finally{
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
	
	//---------- 顯示地圖細節 ----------
	private void GoMapDetail(int groupPosition, int childPosition, String type) {
		// Opens the detail screen with the selected group and child maps and the tab type; the
		// maps are HashMaps and so can travel as Serializable extras.
		Intent intent = new Intent(getActivity(), CargoPositionDetailActivity.class);
		Bundle bundle = new Bundle();
		// Types other than "3" and "4" build the intent but never start it.
		if(type.equals("3")) {
			// While a tab 3 reload is running, the tap is refused with a toast instead of opening
			// the detail screen.
			if(isLoadingStatus03) {
				tm.ShowToast("資料更新中，請稍候再試");
			}
			else {
				HashMap<String, String> mapGroupCargoInfo = groupStatus03.get(groupPosition);
				HashMap<String, Object> mapChildCargoInfo = childStatus03.get(groupPosition).get(childPosition);
				bundle.putSerializable("mapGroupCargoInfo", mapGroupCargoInfo);
				bundle.putSerializable("mapChildCargoInfo", mapChildCargoInfo);
				bundle.putString("Type", type);
				intent.putExtras(bundle);
				
				// Request code 180 is matched in onActivityResult, which reloads tab 3 when the
				// detail screen returns RESULT_OK.
				startActivityForResult(intent, 180);
			}
		}
		else if(type.equals("4")) {
		// Tab 4 opens without a loading check and without a result, so returning from it triggers
		// no reload.
		HashMap<String, String> mapGroupCargoInfo = groupStatus04.get(groupPosition);
		HashMap<String, Object> mapChildCargoInfo = childStatus04.get(groupPosition).get(childPosition);
		bundle.putSerializable("mapGroupCargoInfo", mapGroupCargoInfo);
		bundle.putSerializable("mapChildCargoInfo", mapChildCargoInfo);
		bundle.putString("Type", type);
		intent.putExtras(bundle);
		startActivity(intent);
		}
	}
	
	/**
	 * Attaches the cargo-position link, the row click rules for each list, the refresh colours and
	 * the pull-to-refresh handlers; it needs InitView to have run first.
	 */
	private void SetEvent() {
		// The list of all my shipments (CargoPositionActivity) shows and opens from this screen only.
		getView().findViewById(R.id.txt_cargo_position).setVisibility(View.VISIBLE);
		// Opens CargoPositionActivity without extras.
		getView().findViewById(R.id.txt_cargo_position).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CargoPositionActivity.class));
			}
		});
		// Tabs 1 and 2 do nothing on a row tap; returning false leaves the click unhandled, so the
		// list's default handling still runs.
		list_status01.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return false;
			}
		});
		
		list_status02.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return false;
			}
		});
		
		list_status03.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Rows with Status "0" or "" get a toast instead of the map; only other statuses
				// open it.
				if(childStatus03.get(groupPosition).get(childPosition).get("Status").equals("0") || childStatus03.get(groupPosition).get(childPosition).get("Status").equals("")) {
					tm.ShowToast("非運送狀態");
				}
				else {
					//顯示地圖
					GoMapDetail(groupPosition ,childPosition, "3");
				}
				// False leaves the click unhandled, so the list's default handling still runs
				// after the map opens.
				return false;
			}
		});
		
		// Every tab 4 row opens the map without a status check.
		list_status04.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				//顯示地圖
				GoMapDetail(groupPosition ,childPosition, "4");
				return false;
			}
		});
		
		sr_status01.setColorSchemeResources(
				android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		
		sr_status02.setColorSchemeResources(
				android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		
		sr_status03.setColorSchemeResources(
				android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		
		sr_status04.setColorSchemeResources(
				android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		
		// Each pull starts a fetch only when none is running; otherwise the spinner already
		// showing is stopped by the running fetch when it ends.
		sr_status01.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(!isLoadingStatus01) QueryStatus01();
			}
		});
		
		sr_status02.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(!isLoadingStatus02) QueryStatus02();
			}
		});
		
		sr_status03.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(!isLoadingStatus03) QueryStatus03();
			}
		});
		
		sr_status04.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(!isLoadingStatus04) QueryStatus04();
			}
		});
	}
	
	//ViewPager 相關------------------------------------------------------------------
	public class LetsCargoPagerAdapter extends PagerAdapter {
		/**
		 * The four page roots from InitView; the adapter shows them and never creates new ones.
		 */
		List<View> views;
		String[] titles;
		
		/**
		 * titles and views must have the same length, since getCount uses views and getPageTitle
		 * indexes titles.
		 */
		public LetsCargoPagerAdapter(String[] titles, List<View> views) {
			this.titles = titles;
			this.views = views;
		}
	    
	    @Override
	    public int getCount() {
			// Four once InitView has run; a null list gives zero pages.
			return views == null ? 0 : views.size();
		}
	
	    @Override
	    public CharSequence getPageTitle(int position) {
	        return titles[position];
	    }
	    
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the pre-inflated page and returns the view itself as the page key, which
			// isViewFromObject compares by identity.
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Works because instantiateItem returns the page view as its key.
			return arg0 == arg1;
		}
	}
	
	/**
	 * Recolours the tab strip on each page change and loads a tab the first time it is shown.
	 */
	public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) { }
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { }
		
		@Override
		public void onPageSelected(int position) {		
			tabs.SetTabTextColor(position);
			
			// A tab is fetched here only when it has never loaded, meaning its adapter is still
			// null, and no fetch is running; later visits show the cached rows until a pull, a
			// broadcast or a detail result reloads them.
			if(position == 0) {
				// For example, switching to tab 1 after a failed first load fetches again, because
				// a failure never creates the adapter.
				if(!isLoadingStatus01 && adapterStatus01 == null) {
					QueryStatus01();
				}
			}
			else if(position == 1) {
				if(!isLoadingStatus02 && adapterStatus02 == null) {
					QueryStatus02();
				}
			}
			else if(position == 2) {
				if(!isLoadingStatus03 && adapterStatus03 == null) {
					QueryStatus03();
				}
			}
			else if(position == 3) {
				if(!isLoadingStatus04 && adapterStatus04 == null) {
					QueryStatus04();
				}
			}
		}
	}
	
	/**
	 * Finds the pager, tabs and progress overlay in the fragment's layout, then inflates the page
	 * layout four times to give each tab its own list, refresh layout and empty panel.
	 */
	private void InitView(View v) {
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
	    view_pager = (ViewPager) v.findViewById(R.id.view_pager);
	    
	    progress_wheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
	    img_circle_bg = (ImageView) v.findViewById(R.id.img_circle_bg);
		
		// Inflated without a parent so the pager adapter can add each view to its container later.
		view_status01 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
		view_status02 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
		view_status03 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
		view_status04 = getActivity().getLayoutInflater().inflate(R.layout.view_myorders_expandable, null);
		
		list_status01 = (FloatingGroupExpandableListView) view_status01.findViewById(R.id.expandable_list);
		list_status02 = (FloatingGroupExpandableListView) view_status02.findViewById(R.id.expandable_list);
		list_status03 = (FloatingGroupExpandableListView) view_status03.findViewById(R.id.expandable_list);
		list_status04 = (FloatingGroupExpandableListView) view_status04.findViewById(R.id.expandable_list);
	
		sr_status01 = (SwipeRefreshLayout) view_status01.findViewById(R.id.swipe_container);
		sr_status02 = (SwipeRefreshLayout) view_status02.findViewById(R.id.swipe_container);
		sr_status03 = (SwipeRefreshLayout) view_status03.findViewById(R.id.swipe_container);
		sr_status04 = (SwipeRefreshLayout) view_status04.findViewById(R.id.swipe_container);
		
		rly_no_data_status01 = (RelativeLayout) view_status01.findViewById(R.id.rly_no_data);
		rly_no_data_status02 = (RelativeLayout) view_status02.findViewById(R.id.rly_no_data);
		rly_no_data_status03 = (RelativeLayout) view_status03.findViewById(R.id.rly_no_data);
		rly_no_data_status04 = (RelativeLayout) view_status04.findViewById(R.id.rly_no_data);
		
		// Order here sets page order: index 0 is tab 1 through index 3 for tab 4, matching titles
		// and the positions used in onPageSelected and setCurrentItem.
		views = new ArrayList<View>();
		views.add(view_status01);
		views.add(view_status02);
		views.add(view_status03);
		views.add(view_status04);
	}
}
