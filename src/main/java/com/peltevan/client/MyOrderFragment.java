/*
 * Hosts the orders screen, which shows one of three child order lists (air, ocean, truck) inside
 * R.id.fl_my_order and lets the user switch between them from a drop-down selector under the title
 * bar. onCreateView reads the launch arguments. onActivityCreated maps orderType to searchType,
 * creates and adds only the matching child, and wires the click listeners. It then calls
 * SetPageStatus to show that child and QueryAllStatus to fetch status flags. Children for other
 * modes are added the first time they are chosen and afterwards only shown or hidden. Background
 * threads fetch the latest air and ocean status and toggle red dots on the selector rows.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ToastManagement;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class MyOrderFragment extends Fragment {

	// 根view
	private RelativeLayout rly_title_selector;
	private LinearLayout lly_selector;
	private TextView toolbar_title;

	// selector views
	private RelativeLayout rly_select_truck, rly_select_air, rly_select_ocean;
	private ImageView img_air_search_check, img_ocean_search_check, img_truck_search_check, img_desc;
	private View view_gray, line_truck;

	// data
	private int searchType; // 1:空運, 2:海運, 3:陸運

	// ui
	private boolean isSelectorOpen;
	private ToastManagement tm;
	private SharedPreferences pref;

	/**
	 * The activity's manager, so child fragments are added to the activity rather than nested in
	 * this fragment; fragmentTrans is overwritten with each new transaction.
	 */
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTrans;
	/**
	 * Each child stays null until it is first selected; null tells the selector handlers to create
	 * and add it, and SetPageStatus skips null children.
	 */
	private MyOrderAirFragment myOrderAirFragment;
	private MyOrderOceanFragment myOrderOceanFragment;
	private MyOrderTruckFragment myOrderTruckFragment;

	/**
	 * Read from preferences in onActivityCreated before InitView runs, because InitView uses both
	 * to decide whether the truck option is shown.
	 */
	private String UserLoc = "";
	private String UserRole = "";

	/**
	 * orderType picks the starting mode; the other three are passed on only to a truck child that
	 * is created at startup.
	 */
	private String orderType;
	private String pageStatus;
	private String orderNum;
	private String trackingNum;


	/**
	 * Red dots on the air and ocean selector rows; the loading flags stop QueryAllStatus from
	 * starting a second request of one type while the previous one is still running.
	 */
	private ImageView img_red_point_air, img_red_point_ocean;
	private boolean isLoadingNewStatusAir, isLoadingNewStatusOcean;

	/**
	 * Loaded once in InitView and reused each time the selector opens or closes.
	 */
	private Animation animShiftDown, animShiftUp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// getArguments() must be non-null and hold orderType, since onActivityCreated calls equals
		// on it; the other three values may be absent.
		orderType = getArguments().getString("orderType");
		pageStatus = getArguments().getString("PageStatus");
		orderNum = getArguments().getString("OrderNum");
		trackingNum = getArguments().getString("TrackingNum");
		return inflater.inflate(R.layout.view_my_order, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();

		// Any unrecognised orderType falls back to air, giving searchType 1.
		if (orderType.equals("air"))
			searchType = 1;
		else if (orderType.equals("ocean"))
			searchType = 2;
		else if (orderType.equals("truck"))
			searchType = 3;
		else
			searchType = 1;
		isSelectorOpen = false;
		tm = new ToastManagement(getActivity());

		pref = Application.getPreferences();
		UserLoc = pref.getString("UserLoc", "");
		UserRole = pref.getString("UserRole", "");

		// Only the child for the starting mode is built here; the others stay null until they are
		// chosen in the selector.
		fragmentManager = getActivity().getSupportFragmentManager();
		if (searchType == 1) {
			myOrderAirFragment = new MyOrderAirFragment();
		} else if (searchType == 2) {
			myOrderOceanFragment = new MyOrderOceanFragment();
		}else if (searchType == 3) {
			myOrderTruckFragment = new MyOrderTruckFragment();
		}
		// InitView must run before SetEvent, which attaches listeners to the views that InitView
		// looks up.
		InitView(v);
		SetEvent();

		// set fragment container
		fragmentTrans = fragmentManager.beginTransaction();
		if (searchType == 1) {
			fragmentTrans.add(R.id.fl_my_order, myOrderAirFragment,
					"air_my_order");
		} else if(searchType == 2){
			fragmentTrans.add(R.id.fl_my_order, myOrderOceanFragment,
					"ocean_my_order");
		} else if(searchType == 3){
			// Only the truck child receives the caller's page status, order number and tracking
			// number.
			Bundle bundle = new Bundle();
			bundle.putString("PageStatus", pageStatus);
			bundle.putString("OrderNum", orderNum);
			bundle.putString("TrackingNum", trackingNum);
			myOrderTruckFragment.setArguments(bundle);
			fragmentTrans.add(R.id.fl_my_order, myOrderTruckFragment,
					"truck_my_order");
		}
		// SetPageStatus below begins a second transaction on the same manager; transactions are
		// applied in order, so the add happens before the show/hide.
		fragmentTrans.commit();


		SetPageStatus();
		// Status is fetched for both air and ocean, whatever the starting mode is.
		QueryAllStatus();
	}



	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can be called before the view exists, when the row fields are still
		// null. On becoming visible, the truck row and its divider are shown only for the TAIWAN
		// location; this check looks only at UserLoc.
		if (getView() != null) {
			if (isVisibleToUser) {
				if (UserLoc.equals("TAIWAN")) {
					line_truck.setVisibility(View.VISIBLE);
					rly_select_truck.setVisibility(View.VISIBLE);
				}
				else {
					line_truck.setVisibility(View.GONE);
					rly_select_truck.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Each type is skipped while its previous request is still in flight.
	 */
	public void QueryAllStatus() {
		if (!isLoadingNewStatusAir)
		QueryNewStatus("air");
		if (!isLoadingNewStatusOcean)
		QueryNewStatus("ocean");
	}

	/**
	 * Sets the loading flag on the calling thread before the worker starts, and clears it on the
	 * UI thread in finally, so the flag is cleared after a success, a non-200 reply or an
	 * IOException alike. The air and ocean requests differ only in DeliveryMethod, 2 for air and 1
	 * for ocean.
	 */
	private void QueryNewStatus(final String type) {
		String serverUrl = "";
		if (type.equals("air")) {
			serverUrl = "https://www.shipping-service.example/api/odata/User_Order/Func.GetLastestStatus(DeliveryMethod=2)";
			isLoadingNewStatusAir = true;
		} else if (type.equals("ocean")) {
			serverUrl = "https://www.shipping-service.example/api/odata/User_Order/Func.GetLastestStatus(DeliveryMethod=1)";
			isLoadingNewStatusOcean = true;
		}
		Log.i("YOzURL", serverUrl);
		final String finalServerUrl = serverUrl;
		// Captured on the calling thread so the worker posts its UI updates through a fixed
		// activity reference.
		final FragmentActivity activity = getActivity();
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(finalServerUrl);
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					// add authorization header
					SharedPreferences pref = Application.getPreferences();
					// Basic authorization: the stored UserName and Password are joined by a colon
					// and Base64-encoded, so "a:b" becomes "Basic YTpi".
					String credentialStr = pref.getString("UserName", "") + ":"
							+ pref.getString("Password", "");
					String auth = "Basic "
							+ new String(new Base64()
							.encode(credentialStr.getBytes()));
					conn.setRequestProperty("Authorization", auth);

					// Any status other than 200 leaves the red dot as it was.
					if (conn.getResponseCode() == 200) {
						final JsonReader reader = new JsonReader(
								new InputStreamReader(conn.getInputStream()));
						final JsonParser parser = new JsonParser();
						final JsonElement rootElement = parser.parse(reader);
						reader.close();
						// Expects a JSON object whose "value" array holds at least one element;
						// only the first element is read.
						final JsonArray result = rootElement.getAsJsonObject()
								.get("value").getAsJsonArray();
						// View changes are posted to the UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result != null) {
									// The dot is shown if any of positions 2 to 6 is true in
									// either the Unread array or the HasNew array of the first
									// result. For example, Unread true at position 4 lights it
									// even when HasNew is all false. Positions 0 and 1 are not
									// checked.
									if (result.get(0).getAsJsonObject()
											.get("Unread").getAsJsonArray()
											.get(2).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("HasNew").getAsJsonArray()
											.get(2).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("Unread").getAsJsonArray()
											.get(4).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("HasNew").getAsJsonArray()
											.get(4).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("Unread").getAsJsonArray()
											.get(5).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("HasNew").getAsJsonArray()
											.get(5).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("Unread").getAsJsonArray()
											.get(6).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("HasNew").getAsJsonArray()
											.get(6).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("Unread").getAsJsonArray()
											.get(3).getAsBoolean()
											|| result.get(0).getAsJsonObject()
											.get("HasNew").getAsJsonArray()
											.get(3).getAsBoolean()) {
										if (type.equals("air"))
											img_red_point_air.setVisibility(View.VISIBLE);
										else if (type.equals("ocean"))
											img_red_point_ocean.setVisibility(View.VISIBLE);
									} else {
										if (type.equals("air"))
											img_red_point_air.setVisibility(View.GONE);
										else if (type.equals("ocean"))
											img_red_point_ocean.setVisibility(View.GONE);
									}
								}
							}
						});
					}

				} catch (IOException e) {
					// Returning here still runs finally, so the loading flag is cleared.
					e.printStackTrace();
					return;
				} finally {
					if (conn != null)
						conn.disconnect();
					// The reset is posted to the UI thread, where onActivityCreated reads the
					// flags through QueryAllStatus.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (type.equals("air"))
								isLoadingNewStatusAir = false;
							else if (type.equals("ocean"))
								isLoadingNewStatusOcean = false;
						}
					});
				}
			}
		};
		thread.start();
	}

	private void SetEvent() {
		// The title bar toggles the drop-down, while a tap on the dimmed overlay below only closes
		// it.
		rly_title_selector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isSelectorOpen) {
					CloseSelector();
				} else {
					OpenSelector();
				}
			}
		});

		view_gray.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isSelectorOpen)
					CloseSelector();
			}
		});

		rly_select_air.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rows react only while the drop-down is open. Choosing air clears its red dot
				// even if air is already current. The child is created and added on its first
				// selection, and SetPageStatus then shows it and hides the others.
				if (isSelectorOpen) {
					CloseSelector();
					img_red_point_air.setVisibility(View.GONE);
					if (searchType != 1) {
						searchType = 1;
						if (myOrderAirFragment == null) {
							myOrderAirFragment = new MyOrderAirFragment();
							fragmentTrans = fragmentManager.beginTransaction();
							fragmentTrans.add(R.id.fl_my_order, myOrderAirFragment,
									"air_my_order");
							fragmentTrans.commit();
						}
						SetPageStatus();
					}
				}
			}
		});

		rly_select_ocean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isSelectorOpen) {
					CloseSelector();
					// Same flow as air: the ocean dot is cleared on every pick, and the child is
					// built only once.
					img_red_point_ocean.setVisibility(View.GONE);
					if (searchType != 2) {
						searchType = 2;
						if (myOrderOceanFragment == null) {
							myOrderOceanFragment = new MyOrderOceanFragment();
							fragmentTrans = fragmentManager.beginTransaction();
							fragmentTrans.add(R.id.fl_my_order, myOrderOceanFragment,
									"ocean_my_order");
							fragmentTrans.commit();
						}
						SetPageStatus();
					}
				}
			}
		});

		// A truck child first created here gets empty strings instead of the launch arguments, so
		// it opens without a preselected order.
		rly_select_truck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isSelectorOpen) {
					CloseSelector();
					if (searchType != 3) {
						searchType = 3;
						if (myOrderTruckFragment == null) {
							myOrderTruckFragment = new MyOrderTruckFragment();
							fragmentTrans = fragmentManager.beginTransaction();
							Bundle bundle = new Bundle();
							bundle.putString("PageStatus", "");
							bundle.putString("OrderNum", "");
							bundle.putString("TrackingNum", "");
							myOrderTruckFragment.setArguments(bundle);
							fragmentTrans.add(R.id.fl_my_order, myOrderTruckFragment,
									"truck_my_order");
							fragmentTrans.commit();
						}
						SetPageStatus();
					}
				}
			}
		});

		// The info icon opens a title-less dialog with a transparent background, closed by its own
		// close button.
		img_desc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_icon_desc);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * The flag is set at once, so a second tap during the 200 ms animation closes the selector.
	 * The slide-down animation is cleared after 200 ms, and the overlay fades in over the same 200
	 * ms.
	 */
	private void OpenSelector() {
		isSelectorOpen = true;
		lly_selector.startAnimation(animShiftDown);
		lly_selector.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lly_selector.clearAnimation();
			}
		}, 200);

		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in);
		anim.setDuration(200);
		view_gray.startAnimation(anim);
		view_gray.setVisibility(View.VISIBLE);
	}

	private void CloseSelector() {
		isSelectorOpen = false;
		lly_selector.startAnimation(animShiftUp);
		// GONE is deferred until the 200 ms slide-up has played; setting it at once would cut the
		// animation short.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lly_selector.clearAnimation();
				lly_selector.setVisibility(View.GONE);
			}
		}, 200);

		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out);
		anim.setDuration(200);
		view_gray.startAnimation(anim);
		view_gray.setVisibility(View.GONE);
	}

	/**
	 * Sets the title and check mark for searchType, then in one transaction shows its child and
	 * hides the others. Null children are skipped, so this works before all three exist. A
	 * searchType outside 1 to 3 changes nothing.
	 */
	private void SetPageStatus() {
		if (searchType == 1) {
			toolbar_title.setText(getString(R.string.air_order));
			img_air_search_check.setVisibility(View.VISIBLE);
			img_ocean_search_check.setVisibility(View.GONE);
			img_truck_search_check.setVisibility(View.GONE);
			fragmentTrans = fragmentManager.beginTransaction();
			if (myOrderOceanFragment != null)
				fragmentTrans.hide(myOrderOceanFragment);
			if (myOrderAirFragment != null)
				fragmentTrans.show(myOrderAirFragment);
			if (myOrderTruckFragment != null)
				fragmentTrans.hide(myOrderTruckFragment);
			fragmentTrans.commit();
		} else if (searchType == 2) {
			toolbar_title.setText(getString(R.string.ocean_order));
			img_air_search_check.setVisibility(View.GONE);
			img_ocean_search_check.setVisibility(View.VISIBLE);
			img_truck_search_check.setVisibility(View.GONE);
			fragmentTrans = fragmentManager.beginTransaction();
			if (myOrderAirFragment != null)
				fragmentTrans.hide(myOrderAirFragment);
			if (myOrderOceanFragment != null)
				fragmentTrans.show(myOrderOceanFragment);
			if (myOrderTruckFragment != null)
				fragmentTrans.hide(myOrderTruckFragment);
			fragmentTrans.commit();
		} else if (searchType == 3) {
			toolbar_title.setText(getString(R.string.truck_order));
			img_air_search_check.setVisibility(View.GONE);
			img_ocean_search_check.setVisibility(View.GONE);
			img_truck_search_check.setVisibility(View.VISIBLE);
			fragmentTrans = fragmentManager.beginTransaction();
			if (myOrderAirFragment != null)
				fragmentTrans.hide(myOrderAirFragment);
			if (myOrderOceanFragment != null)
				fragmentTrans.hide(myOrderOceanFragment);
			if (myOrderTruckFragment != null)
				fragmentTrans.show(myOrderTruckFragment);
			fragmentTrans.commit();
		}
	}

	/**
	 * Looks up the views, loads both selector animations, and sets the truck row visibility;
	 * UserLoc and UserRole must already be read before this call.
	 */
	private void InitView(View v) {
		// 根view
		rly_title_selector = (RelativeLayout) v
				.findViewById(R.id.rly_title_selector);
		lly_selector = (LinearLayout) v.findViewById(R.id.lly_selector);
		toolbar_title = (TextView) v.findViewById(R.id.toolbar_title);
		img_air_search_check = (ImageView) v
				.findViewById(R.id.img_air_search_check);
		img_ocean_search_check = (ImageView) v
				.findViewById(R.id.img_ocean_search_check);
		img_truck_search_check = (ImageView) v
				.findViewById(R.id.img_truck_search_check);
		view_gray = v.findViewById(R.id.view_gray);

		// selector views
		rly_select_air = (RelativeLayout) v.findViewById(R.id.rly_select_air);
		rly_select_ocean = (RelativeLayout) v
				.findViewById(R.id.rly_select_ocean);
		rly_select_truck = (RelativeLayout) v
				.findViewById(R.id.rly_select_truck);

		animShiftDown = AnimationUtils.loadAnimation(getActivity(),
				R.anim.anim_shift_selector_down);
		animShiftUp = AnimationUtils.loadAnimation(getActivity(),
				R.anim.anim_shift_selector_up);


		img_desc = (ImageView) v.findViewById(R.id.img_desc);

		line_truck = v.findViewById(R.id.line_truck);
		img_red_point_air = (ImageView) v.findViewById(R.id.img_red_point_air);
		img_red_point_ocean = (ImageView) v.findViewById(R.id.img_red_point_ocean);
		// The truck option appears only for the TAIWAN location combined with that one role value;
		// otherwise the row and its divider are removed from the layout.
		if (UserLoc.equals("TAIWAN") && UserRole.equals("進出口公司")) {
			line_truck.setVisibility(View.VISIBLE);
			rly_select_truck.setVisibility(View.VISIBLE);
		}
		else {
			line_truck.setVisibility(View.GONE);
			rly_select_truck.setVisibility(View.GONE);
		}
	}
}
