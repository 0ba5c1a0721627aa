/*
 * Shows the profile menu. It reads the stored account and role once, binds the views, wires click
 * handlers, then shows the login or logout header and the unread badge. When an account is stored,
 * GetMemberData fetches member statistics on a worker thread using Basic auth from stored
 * credentials, then posts the results to the UI thread; pull-to-refresh repeats that fetch. Two
 * receivers, registered in onActivityCreated and unregistered in onDestroyView, re-read the unread
 * flag when an air or ocean message is broadcast. Logging out asks for confirmation, then posts a
 * device record, and on "OK" clears stored data and restarts BodyActivity.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.client.system.Application;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ProfileMenuFragment extends Fragment {

	private Button btn_logout;
	private Button btn_login;
	private ProgressWheel progress_wheel;
	private ToastManagement tm;
	private ImageView img_broad_cast;
	private ImageView img_broad_cast_new;
	/**
	 * Stored account name, read only in onActivityCreated; an empty value puts the header into its
	 * logged-out state.
	 */
	private String UserAccount;
	/**
	 * Stored role, read only in onActivityCreated; the click handlers treat an empty value as "not
	 * logged in" and send the user to GoLogin instead.
	 */
	private String userRole;
	private TextView txt_account;
	private SwipeRefreshLayout swipe_container;
	private ImageView img_bonus_point;
	private ImageView img_month_transaction;
	private ImageView img_total_transaction;
	private ImageView img_rating;
	private TextView txt_bonus_point;
	private TextView txt_month_transaction;
	private TextView txt_total_transaction;
	private TextView txt_rating;
	private ImageView img_circle_bg;
	private RelativeLayout rly_profile;
	private RelativeLayout rly_bonus_shop;
	private RelativeLayout rly_exchange_record;
	private RelativeLayout rly_daily_task;
	private RelativeLayout rly_favorite;
	/**
	 * Divider that is always shown or hidden together with rly_favorite.
	 */
	private View line_favorite;
	private RelativeLayout rly_setting;
	private RelativeLayout rly_share;
	private RelativeLayout rly_feedback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.view_profile_menu, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();

		tm = new ToastManagement(getActivity());
		// The "" defaults mean that a missing key yields an empty string, so the later equals
		// checks never run on null.
		UserAccount = Application.getPreferences().getString("UserAccount", "");
		userRole = Application.getPreferences().getString("UserRole", "");
		// InitView must run before SetEvent, SetHeaderStatus and SetNewUnread, because all three
		// dereference the view fields it assigns.
		InitView(v);
		SetEvent();
		SetHeaderStatus();
		SetNewUnread();
		// 空運
		String MESSAGE_AIR = "com.peltevan.client.message.air";
		// Both receivers are registered on the activity, not the fragment, so onDestroyView must
		// unregister them on that same activity.
		getActivity().registerReceiver(mHandleAirMessageReceiver, new IntentFilter(MESSAGE_AIR));
		// 海運
		String MESSAGE_OCEAN = "com.peltevan.client.message.ocean";
		getActivity().registerReceiver(mHandleOceanMessageReceiver, new IntentFilter(MESSAGE_OCEAN));

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each unregister pairs with a register in onActivityCreated; Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered, so these
		// two lifecycle methods must stay in step.
		getActivity().unregisterReceiver(mHandleAirMessageReceiver);
		getActivity().unregisterReceiver(mHandleOceanMessageReceiver);
	}

	/**
	 * Both receivers do the same work, re-reading the stored unread flag; the intent and its
	 * extras are ignored.
	 */
	private final BroadcastReceiver mHandleAirMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SetNewUnread();
		}
	};

	private final BroadcastReceiver mHandleOceanMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SetNewUnread();
		}
	};

	private void SetNewUnread() {
		// The badge shows only when the "unread" key in the "Notification" preferences equals
		// exactly "unread"; a missing key reads as "" and hides it, and LogOut resets the key to
		// "".
		boolean isUnread = getActivity().getSharedPreferences("Notification", Context.MODE_PRIVATE).getString("unread", "").equals("unread") ? true : false;
		if (isUnread)
			img_broad_cast_new.setVisibility(View.VISIBLE);
		else
			img_broad_cast_new.setVisibility(View.GONE);
	}

	private void SetHeaderStatus() {

		// An empty account gives the logged-out header; otherwise the account is shown and a fetch
		// starts at once, so each view creation while logged in costs one network request.
		if (UserAccount.equals("")) {
			btn_login.setVisibility(View.VISIBLE);
			btn_logout.setVisibility(View.GONE);
			rly_profile.setVisibility(View.GONE);
		} else {
			txt_account.setText(UserAccount);
			btn_login.setVisibility(View.GONE);
			btn_logout.setVisibility(View.VISIBLE);
			rly_profile.setVisibility(View.VISIBLE);
			GetMemberData();
		}

		// The favorites row is hidden only for the second role string; the first role, and any
		// other value including "", shows it.
		if (userRole.equals("\u9032\u51fa\u53e3\u516c\u53f8")) {
			line_favorite.setVisibility(View.VISIBLE);
			rly_favorite.setVisibility(View.VISIBLE);
		} else if (userRole.equals("\u6d77\u7a7a\u8ca8\u904b\u4ee3\u7406")) {
			line_favorite.setVisibility(View.GONE);
			rly_favorite.setVisibility(View.GONE);
		} else {
			line_favorite.setVisibility(View.VISIBLE);
			rly_favorite.setVisibility(View.VISIBLE);
		}
	}

	private void GetMemberData() {
		// The activity is captured on the calling thread, so the worker and its runnables use this
		// reference rather than calling getActivity() later.
		final FragmentActivity activity = getActivity();
		// step 1: 使用異步線程
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				JsonReader reader = null;
				try {
					String serverUrl = "https://www.cargo-portal.example/api/odata/User_Profile/Func.Get_UserRecord()";
					Log.i("YOzURL", serverUrl);
					URL url = new URL(serverUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");

					SharedPreferences pref = Application.getPreferences();
					// The credentials are joined as "UserName:Password" and Base64-encoded for
					// HTTP Basic; for example, user "a" with password "b" gives "a:b" and the
					// header "Basic YTpi". getBytes uses the platform default charset.
					String emailSource = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
					String authorization = "Basic " + new String(new Base64().encode(emailSource.getBytes()));
					connection.setRequestProperty("Authorization", authorization);

					// getResponseCode sends the request; any code other than 200, including other
					// 2xx codes, takes the failure branch.
					int responseCode = connection.getResponseCode();

					if (responseCode == HttpURLConnection.HTTP_OK) {
						// step 2: 取得Json資料
						reader = new JsonReader(new InputStreamReader(connection.getInputStream()));

						JsonParser parser = new JsonParser();
						// Parsing happens on the worker thread, and only the finished element is
						// handed to the UI runnable, which is why it is final.
						final com.google.gson.JsonElement rootElement = parser.parse(reader);

						// step 3: 把元件改成可以在UI執行緒內改變，回到主執行緒
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// step 4: 將資料顯示到主執行緒上
								swipe_container.setRefreshing(false);
								// INVISIBLE hides the four icons but keeps their layout space.
								// Rating is read as a string, and the other three fields as ints
								// turned into text by concatenation; for example,
								// RewardPointsTotal 120 shows "120".
								img_bonus_point.setVisibility(View.INVISIBLE);
								img_month_transaction.setVisibility(View.INVISIBLE);
								img_total_transaction.setVisibility(View.INVISIBLE);
								img_rating.setVisibility(View.INVISIBLE);
								txt_rating.setText(rootElement.getAsJsonObject().get("Rating").getAsString());
								txt_bonus_point.setText("" + rootElement.getAsJsonObject().get("RewardPointsTotal").getAsInt());
								txt_total_transaction.setText("" + rootElement.getAsJsonObject().get("OrdersCompletedTotal").getAsInt());
								txt_month_transaction.setText("" + rootElement.getAsJsonObject().get("OrdersCompletedCurrentMonth").getAsInt());
							}
						});
					} else {
						// Failure paths also stop the refresh spinner, so a pull-to-refresh never
						// stays spinning.
						activity.runOnUiThread(new Runnable() { public void run() { swipe_container.setRefreshing(false); tm.ShowToast(activity.getString(R.string.member_data_get_fail)); } });
					}

				} catch (Exception e) {
					// Any exception, whether from URL, I/O or parsing, gives the same toast as a
					// non-200 response.
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() { public void run() { swipe_container.setRefreshing(false); tm.ShowToast(activity.getString(R.string.member_data_get_fail)); } });
				} finally {
					// Closing the reader also closes the response stream; the reader stays null on
					// the non-200 path, so only the connection is released then.
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * The logout call: the device is sent with DoRegister false, and a result of "OK" clears
	 * local state.
	 */
	private void LogOut() {
		// If the package lookup fails, versionCode stays 0 and is sent as "0".
		int versionCode = 0;
		try {
			versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}
		// If put throws, the body keeps only the keys added before the failure and is still sent.
		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("DeviceId", PublicTools.GetDeviceId());
			jsonObject.put("DoRegister", false);
			jsonObject.put("Platform", "android");
			jsonObject.put("ClientVersion", String.valueOf(versionCode));
			jsonObject.put("PushChannel", "AliPush");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The progress wheel and its circle background appear before the thread starts; the
		// finally runnable hides them again on every path.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		final String strPostJson = jsonObject.toString();
		final FragmentActivity activity = getActivity();

		// step 1: 使用異步線程
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Only an exact "ERROR" or "OK" reply is handled; any other text leads to
					// nothing but hiding the progress in finally.
					String strServerResult = new ServerUtilities(activity, "string")
							.Post("https://www.cargo-portal.example/api/odata/Installation/Func.RegisterDevice", strPostJson).toString();
					if (strServerResult.equals("ERROR")) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress_wheel.setVisibility(View.GONE);
								img_circle_bg.setVisibility(View.GONE);
								tm.ShowToast(activity.getString(R.string.logout_fail));
							}
						});
					} else if (strServerResult.equals("OK")) {
						SharedPreferences pref = Application.getPreferences();
						SharedPreferences.Editor PE = pref.edit();
						// clear() removes every key in the app preferences, including the account,
						// role and credentials that GetMemberData reads, not only the login
						// fields. commit blocks, which is fine on this worker thread.
						PE.clear();
						PE.commit();

						SharedPreferences notificationData = activity.getSharedPreferences("Notification", Context.MODE_PRIVATE);
						// Each of the five notification keys is reset to "" through its own editor
						// and commit; clearing "unread" makes SetNewUnread hide the badge
						// afterwards.
						notificationData.edit().putString("unread", "").commit();
						notificationData.edit().putString("deliveryMethodOcean", "").commit();
						notificationData.edit().putString("deliveryMethodAir", "").commit();
						notificationData.edit().putString("quoteReturn", "").commit();
						notificationData.edit().putString("clearance", "").commit();

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast(activity.getString(R.string.menu_success_logout));
							}
						});

						// Started from the worker thread; FLAG_ACTIVITY_CLEAR_TOP finishes any
						// activities above an existing BodyActivity in the task.
						Intent intent = new Intent(activity, BodyActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
					}

				} catch (IOException e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() { public void run() { tm.ShowToast(activity.getString(R.string.logout_fail)); } });
				} finally {
					// Runs on every path, including "OK" after navigation has been started.
					activity.runOnUiThread(new Runnable() {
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
	 * Only shows a confirmation dialog; LogOut does the network work. OK dismisses the dialog then
	 * calls LogOut, and cancel only dismisses it.
	 */
	private void Logout() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_logout_check);
		// A transparent window background lets only the dialog layout's own drawing show.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				LogOut();
			}
		});

		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void GoLogin() {
		Intent intent = new Intent(getActivity(), SignUpOrLogInActivity.class);
		// This screen is not finished, so returning from login comes back to it.
		startActivity(intent);
	}

	private void SetEvent() {

		btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logout();
			}
		});

		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoLogin();
			}
		});

		img_broad_cast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Login gates test userRole, not UserAccount; both are read only in
				// onActivityCreated, so a login made elsewhere is seen here only after that runs
				// again.
				if (userRole.equals("")) {
					GoLogin();
				} else {
					// Only the badge view is hidden; the stored flag is unchanged, so a later
					// broadcast can show it again.
					img_broad_cast_new.setVisibility(View.GONE);
					Intent intent = new Intent(getActivity(), BroadCastActivity.class);
					startActivity(intent);
				}
			}
		});

		rly_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userRole.equals("")) {
					GoLogin();
				} else {
					Intent intent = new Intent(getActivity(), ProfileInfoChangeActivity.class);
					startActivity(intent);
				}
			}
		});

		rly_bonus_shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The bonus shop and feedback rows open without any login check.
				Intent intent = new Intent(getActivity(), BonusShopActivity.class);
				startActivity(intent);
			}
		});

		rly_exchange_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userRole.equals("")) {
					GoLogin();
				} else {
					Intent intent = new Intent(getActivity(), BonusExchangeRecordActivity.class);
					startActivity(intent);
				}
			}
		});

		rly_daily_task.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The choice depends on the static flag on BodyActivity, not on login; ShowType is
				// passed as the string "2".
				if (BodyActivity.hasActivity) {
					Intent intent = new Intent(getActivity(), ActivityDescActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("ShowType", "2");
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					tm.ShowToast(getString(R.string.no_activity_now));
				}
			}
		});

		rly_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userRole.equals("")) {
					GoLogin();
				} else {
					Intent intent = new Intent(getActivity(), FavoritesActivity.class);
					startActivity(intent);
				}
			}
		});

		rly_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userRole.equals("")) {
					GoLogin();
				} else {
					Intent intent = new Intent(getActivity(), ShareActivityActivity.class);
					startActivity(intent);
				}
			}
		});

		rly_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
				startActivity(intent);
			}
		});

		rly_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userRole.equals("")) {
					GoLogin();
				} else {
					Intent intent = new Intent(getActivity(), SystemSettingActivity.class);
					startActivity(intent);
				}
			}
		});

		swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When not logged in, the spinner is just stopped. Otherwise GetMemberData runs,
				// and its UI runnables stop the spinner on every outcome.
				if (userRole.equals("")) {
					swipe_container.setRefreshing(false);
				} else {
					swipe_container.setRefreshing(true);
					GetMemberData();
				}
			}
		});
		// The spinner cycles through these four colors in order.
		swipe_container.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
	}

	/**
	 * Assigns every view field from view_profile_menu ids; an id missing from that layout leaves a
	 * field null, and the later calls on it would throw.
	 */
	private void InitView(View v) {
		btn_logout = (Button) v.findViewById(R.id.btn_logout);
		btn_login = (Button) v.findViewById(R.id.btn_login);
		img_broad_cast = (ImageView) v.findViewById(R.id.img_broad_cast);
		img_broad_cast_new = (ImageView) v.findViewById(R.id.img_broad_cast_new);
		rly_profile = (RelativeLayout) v.findViewById(R.id.rly_profile);
		rly_bonus_shop = (RelativeLayout) v.findViewById(R.id.rly_bonus_shop);
		rly_exchange_record = (RelativeLayout) v.findViewById(R.id.rly_exchange_record);
		rly_daily_task = (RelativeLayout) v.findViewById(R.id.rly_daily_task);
		rly_favorite = (RelativeLayout) v.findViewById(R.id.rly_favorite);
		rly_share = (RelativeLayout) v.findViewById(R.id.rly_share);
		rly_feedback = (RelativeLayout) v.findViewById(R.id.rly_feedback);
		rly_setting = (RelativeLayout) v.findViewById(R.id.rly_setting);
		progress_wheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) v.findViewById(R.id.img_circle_bg);

		line_favorite = v.findViewById(R.id.line_favorite);
		img_bonus_point = (ImageView) v.findViewById(R.id.img_bonus_point);
		img_month_transaction = (ImageView) v.findViewById(R.id.img_month_transaction);
		img_total_transaction = (ImageView) v.findViewById(R.id.img_total_transaction);
		img_rating = (ImageView) v.findViewById(R.id.img_rating);
		txt_bonus_point = (TextView) v.findViewById(R.id.txt_bonus_point);
		txt_month_transaction = (TextView) v.findViewById(R.id.txt_month_transaction);
		txt_total_transaction = (TextView) v.findViewById(R.id.txt_total_transaction);
		txt_rating = (TextView) v.findViewById(R.id.txt_rating);

		txt_account = (TextView) v.findViewById(R.id.txt_account);
		swipe_container = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
	}
}
