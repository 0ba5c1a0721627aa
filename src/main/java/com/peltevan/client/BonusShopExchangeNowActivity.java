/*
 * Shows the order form for exchanging a bonus-shop gift for points, prefills the recipient from
 * the member's profile and submits the redemption to the server. onCreate reads the gift from the
 * launching intent, binds the views, wires the listeners and starts the profile fetch. The
 * quantity buttons, the date dialog and the address screen fill in the form. The send button
 * checks it and posts it. Both network calls run on plain background threads and show the shared
 * progress wheel while they work, handing each view update back through runOnUiThread.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.timessquare.CalendarPickerView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusShopExchangeNowActivity extends AppCompatActivity {

	private TextView txt_goods_name, txt_need_point, txt_quantity, txt_address,
			txt_send_date;
	private ImageView img_less, img_add, img_circle_bg;
	private ProgressWheel progress_wheel;
	private EditText edit_name, edit_mobile_number;
	private RelativeLayout rly_address, rly_send_date;
	private Button btn_send;
	private ToastManagement tm;
	/**
	 * Read from the app preferences in onCreate and placed straight into the profile query filter.
	 * It stays empty when no user is stored.
	 */
	private String UserId = "";
	/**
	 * GiftId and PointsRequired come from the launching intent's extras. quantity starts at 1 and
	 * is only changed by the plus and minus buttons.
	 */
	private int GiftId, PointsRequired, quantity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus_shop_exchange_now);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The intent must carry extras: bundle is dereferenced right away, with no null check.
		UserId = Application.getPreferences().getString("UserId", "");
		quantity = 1;
		Bundle bundle = getIntent().getExtras();
		String good_name = bundle.getString("good_name");
		String good_point = bundle.getString("good_point");
		GiftId = bundle.getInt("good_gift_id");
		PointsRequired = bundle.getInt("point");

		tm = new ToastManagement(this);

		// InitView must run before SetEvent and GetMemberData, because both use the view fields it
		// assigns. quantity is set just above so InitView can display it.
		InitView(good_name, good_point);
		SetEvent();
		GetMemberData();

		// [BEGIN] Google Analytics
		Tracker t = ((Application) getApplication())
				.getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName(getString(R.string.exchange_good_now));
		t.send(new HitBuilders.AppViewBuilder().build());
		// [END] Google Analytics
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				result = true;
				break;
			default:
				result = false;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// 00 is simply 0, the request code the address row passes to startActivityForResult.
			// The chosen address comes back in the "Address" extra.
			case 00:
				if (data != null) {
					txt_address.setText(data.getExtras().getString("Address"));
				}
				break;
			default:
				break;
		}
	}

	// Loads the member's current contact name and mobile number
	private void GetMemberData() {
		// The wheel and its backdrop stay visible until the finally block below hides them,
		// whether the request succeeded, failed or threw.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					// OData query that filters User_Profile by UserId and expands the company and
					// user records. UserId is inserted without encoding.
					String serverUrl = "https://www.shipping-portal.example/api/odata/User_Profile?" +
							"$filter=UserId%20eq%20" + UserId + "&" +
							"$expand=Company_Info,aspnet_Users";

					Log.i("YOzURL", serverUrl);
					URL url = new URL(serverUrl);
					connection = (HttpURLConnection) url
							.openConnection();
					connection.setRequestMethod("GET");
					SharedPreferences pref = Application.getPreferences();
					// Builds an HTTP Basic Authorization header by Base64-encoding the stored
					// "UserName:Password" pair. Missing preferences yield just ":".
					String userCredentials = pref.getString("UserName", "")
							+ ":" + pref.getString("Password", "");
					String basicAuth = "Basic " + new String(
							new Base64().encode(userCredentials.getBytes()));
					connection.setRequestProperty("Authorization", basicAuth);

					int statusCode = connection.getResponseCode();
					if (statusCode == 200) {

						JsonReader reader = new JsonReader(
								new InputStreamReader(
										connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement;
						try {
							rootElement = parser.parse(reader);
						} finally {
							reader.close();
						}

						try {
							// Only the first element of the "value" array is used. An empty array,
							// or a missing Contact or Mobile field, throws into the catch below,
							// and the text fields keep whatever they held.
							final String name = rootElement.getAsJsonObject().get("value").getAsJsonArray().get(0).getAsJsonObject().get("Contact").getAsString();
							final String phone = rootElement.getAsJsonObject().get("value").getAsJsonArray().get(0).getAsJsonObject().get("Mobile").getAsString();

							// Views may only be touched on the UI thread, so the parsed values are
							// handed back through runOnUiThread.
							runOnUiThread(new Runnable() {
								public void run() {
									edit_name.setText(name);
									edit_mobile_number.setText(phone);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {

						// Only a non-200 status shows a toast. Network or parse exceptions are
						// just printed.
						runOnUiThread(new Runnable() {
							public void run() {
								tm.ShowToast(getString(R.string.member_data_get_fail));
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					runOnUiThread(new Runnable() {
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

	private void PostRedeemNow() {
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		// The body mirrors the form. ShippingDay is the yyyy/MM/dd text from the date dialog, and
		// Quantity is the counter value, for example 3.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("GiftId", GiftId);
			jsonObject.put("Quantity", quantity);
			jsonObject.put("Recipient", edit_name.getText().toString());
			jsonObject.put("Mobile", edit_mobile_number.getText().toString());
			jsonObject.put("Address", txt_address.getText().toString());
			jsonObject.put("ShippingDay", txt_send_date.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String strPostJson = jsonObject.toString();

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// ServerUtilities posts the JSON and its result is turned into a string and
					// compared with the server's status codes.
					final String result = (new ServerUtilities(BonusShopExchangeNowActivity.this, "string")
							.Post("https://www.shipping-portal.example/api/odata/RedeemGifts/Func.RedeemNow", strPostJson))
							.toString();
					runOnUiThread(new Runnable() {
						public void run() {
							// Each known code maps to its own toast, and only "OK" closes the
							// screen. Any other reply shows nothing, though the finally block
							// still hides the wheel.
							if (result.equals("ERROR")) {

								tm.ShowToast(getString(R.string.exchange_quantity_fail));

							} else if (result.equals("POINTS_NOT_ENOUGH")) {

								tm.ShowToast(getString(R.string.point_not_enough));

							} else if (result.equals("QUOTE_OFF_SHELVE")) {

								tm.ShowToast(getString(R.string.exchange_quantity_not_find));

							} else if (result.equals("NOT_MODIFIED")) {

								tm.ShowToast(getString(R.string.exchange_quantity_inventory_shortage));

							} else if (result.equals("OK")) {

								tm.ShowToast(getString(R.string.exchange_quantity_success));
								finish();

							}
						}
					});
				} catch (IOException e) {
					// An IOException from the post reports failure through a toast on the UI
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							tm.ShowToast(getString(R.string.preference_unable_save_settings));
						}
					});
					e.printStackTrace();
				} finally {
					runOnUiThread(new Runnable() {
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

	private void SetEvent() {
		rly_send_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(
						BonusShopExchangeNowActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_deadline);
				((TextView) dialog.findViewById(R.id.txt_title))
						.setText(getString(R.string.exchange_good_date));

				// Selected dates are written to txt_send_date in this format, for example
				// 2024/05/09. PostRedeemNow sends that text unchanged.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

				Calendar nextYear = Calendar.getInstance();
				// The picker's range runs from today to two years from now, and today is
				// preselected.
				nextYear.add(Calendar.YEAR, 2);

				final CalendarPickerView calendar = (CalendarPickerView) dialog
						.findViewById(R.id.calendar_deadline);
				Date today = new Date();
				calendar.init(today, nextYear.getTime()).withSelectedDate(today);
				dialog.findViewById(R.id.btn_ok)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								txt_send_date.setText(sdf.format(calendar
										.getSelectedDate()));
								dialog.dismiss();
							}
						});
				dialog.findViewById(R.id.btn_cancel)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				// The current window attributes are copied with only the width widened to the
				// screen. They are applied after show(), so the dialog fills the screen's width.
				WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
				layoutParams.copyFrom(dialog.getWindow().getAttributes());
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				dialog.show();
				dialog.getWindow().setAttributes(layoutParams);
			}

		});
		rly_address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BonusShopExchangeNowActivity.this,
						BonusShopExchangeAddressActivity.class);
				startActivityForResult(intent, 00);
			}
		});
		img_less.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The count never drops below 1. Pressing minus at 1 gives 0, which is reset to 1,
				// so the label stays at one unit's cost.
				quantity--;
				if (quantity <= 0) {
					quantity = 1;
				}
				// Cost is the per-unit points times the count. For example, 50 points at quantity
				// 3 shows 150 between the "exchange" and "point" strings.
				txt_need_point.setText(getString(R.string.exchange)
						+ (PointsRequired * quantity)
						+ getString(R.string.point));
				txt_quantity.setText(quantity + "");
			}
		});
		img_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// There is no upper limit here. Any shortage in points or stock is only reported
				// by the server after sending.
				quantity++;
				txt_need_point.setText(getString(R.string.exchange)
						+ (PointsRequired * quantity)
						+ getString(R.string.point));
				txt_quantity.setText(quantity + "");
			}
		});
		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All four text fields must be non-empty before posting. The quantity is always at
				// least 1, so it is not checked.
				if (edit_name.getText().toString().equals("")
						|| edit_mobile_number.getText().toString().equals("")
						|| txt_address.getText().toString().equals("")
						|| txt_send_date.getText().toString().equals("")) {
					tm.ShowToast(getString(R.string.fill_field));
				} else {
					PostRedeemNow();
				}

			}
		});
	}

	private void InitView(String good_name, String good_point) {
		txt_goods_name = (TextView) findViewById(R.id.txt_goods_name);
		txt_need_point = (TextView) findViewById(R.id.txt_need_point);
		img_less = (ImageView) findViewById(R.id.img_less);
		img_add = (ImageView) findViewById(R.id.img_add);
		txt_quantity = (TextView) findViewById(R.id.txt_quantity);
		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_mobile_number = (EditText) findViewById(R.id.edit_mobile_number);
		rly_address = (RelativeLayout) findViewById(R.id.rly_address);
		txt_address = (TextView) findViewById(R.id.txt_address);
		rly_send_date = (RelativeLayout) findViewById(R.id.rly_send_date);
		txt_send_date = (TextView) findViewById(R.id.txt_send_date);
		btn_send = (Button) findViewById(R.id.btn_send);
		progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);

		txt_goods_name.setText(good_name);
		// Until a quantity button is pressed, the cost label shows the good_point text from the
		// intent rather than a computed total.
		txt_need_point.setText(good_point);
		txt_quantity.setText(quantity + "");
	}
}
