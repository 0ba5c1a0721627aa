/*
 * Collects the pickup and delivery details for a truck booking, checks them, shows a confirmation
 * summary and posts the order as JSON to the server on a background thread. onCreate reads the
 * route maps and vehicle data from the launching Intent, then runs InitView, SetEvent and
 * SetViewData in that order, because the last two use the views that InitView binds. A date dialog
 * and a time picker share the calendarType field, so onTimeSet knows which pair of text fields to
 * fill. The street and door-plate rows come back from other activities through onActivityResult,
 * and after a successful send they are stored in the local street history.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.timessquare.CalendarPickerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckSearchDetailActivity extends AppCompatActivity
	implements com.android.datetimepicker.time.TimePickerDialog.OnTimeSetListener {
	/**
	 * Pattern for the time text, 24-hour and zero-padded. Every time string then has the same
	 * width, which the string comparison in the send handler depends on.
	 */
	private static final String TIME_PATTERN = "HH:mm";
	private ToastManagement tm;
	private DBOpen dbOpen;
	private HashMap<String, String> mapFrom;
	private HashMap<String, String> mapTo;
	/**
	 * calendarType is "pick_up", "discharge" or the initial "". The date dialog and the time rows
	 * set it, and ShowTimePicker and onTimeSet read it to pick which calendar and text view to
	 * use.
	 */
	private String price, modelName, maxLoad, maxCBM, userId, calendarType = "";
	private String modelId;
	/**
	 * These calendars only hold the chosen hour and minute for the time picker's starting value.
	 * The dates that get submitted are read from the date text views, not from these calendars.
	 */
	private Calendar calendarPickUp, calendarDischarge;
	private SimpleDateFormat timeFormat;
	private RelativeLayout rly_pick_up_time, rly_discharge_time,
		rly_pick_up_date, rly_discharge_date, rly_body, rly_from_street, rly_to_street, rly_from_door_plate,
		rly_to_door_plate;
	private TextView txt_pick_up_date, txt_pick_up_time, txt_discharge_date, txt_discharge_time,
		txt_address_from, txt_address_to, txt_from_street, txt_to_street, txt_freight,
		txt_shipping_type, txt_desc;
	private Button btn_send, btn_form_record, btn_to_record;
	private EditText edit_container_num, edit_memo, edit_from_door_plate, edit_to_door_plate;
	private ProgressWheel progress_wheel;
	private ImageView img_circle_bg;
	/**
	 * Set in InitView from the shape of each side's "City" value. When true, that side has no
	 * street or door-plate input, is not checked for them, and its address is built only from City
	 * and Region.
	 */
	private boolean isFromContainerField, isToContainerField;

	/**
	 * Extras must be read before InitView, because InitView reads mapFrom and mapTo. An empty
	 * "UserId" preference stands for a user who is not logged in, and the send button checks for
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_truck_search_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("填寫資料");
		setSupportActionBar(toolbar);
		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		Bundle bundle = getIntent().getExtras();
		mapFrom = (HashMap<String, String>) bundle.getSerializable("mapFrom");
		mapTo = (HashMap<String, String>) bundle.getSerializable("mapTo");
		modelId = bundle.getString("modelId");
		modelName = bundle.getString("modelName");
		price = bundle.getString("price");
		maxLoad = bundle.getString("maxLoad");
		maxCBM = bundle.getString("maxCBM");
		tm = new ToastManagement(this);
		dbOpen = new DBOpen(this);
		userId = Application.getPreferences().getString("UserId", "");
		calendarPickUp = Calendar.getInstance();
		calendarDischarge = Calendar.getInstance();

		timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());

		InitView();
		SetEvent();
		SetViewData();
		Tracker t = ((Application)getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName("卡拖車送出訂單");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The statistics service is told about resume here and about pause in onPause, so each
		// visible period is paired.
		StatService.onResume(this);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	/*
	 * 設定Navigation back icon 功能
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen. Any other menu item is left unhandled by
		// returning false.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}

	/**
	 * Request codes 201 and 202 come from the street picker and bring back only "Street". Codes
	 * 301 and 302 come from the street history list and bring back "Street" and "DoorPlate"
	 * together. Odd codes fill the pickup side and even codes fill the delivery side. A result
	 * other than RESULT_OK leaves the fields unchanged.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 201) {
			Bundle bundleResult = data.getExtras();
			txt_from_street.setText(bundleResult.get("Street").toString());
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == 202) {
			Bundle bundleResult = data.getExtras();
			txt_to_street.setText(bundleResult.get("Street").toString());
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == 301) {
			Bundle bundleResult = data.getExtras();
			txt_from_street.setText(bundleResult.get("Street").toString());
			edit_from_door_plate.setText(bundleResult.get("DoorPlate").toString());
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == 302) {
			Bundle bundleResult = data.getExtras();
			txt_to_street.setText(bundleResult.get("Street").toString());
			edit_to_door_plate.setText(bundleResult.get("DoorPlate").toString());
		}
	}

	/**
	 * Sends the confirmed order. The arguments are the finished strings from the confirmation
	 * dialog, and modelId comes from the launching Intent. A JSONException while building the body
	 * is only printed, and the request is still sent.
	 */
	private void PostSend(String departAddr, String arriveAddr, String departDate, String arriveDate,
						  String Memo, String containerNum) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("departAddr", departAddr);//取貨地址
			jsonObject.put("arriveAddr", arriveAddr);//送達地址
			jsonObject.put("departDate", departDate);//取貨時間
			jsonObject.put("arriveDate", arriveDate);//送達時間
			jsonObject.put("Memo", Memo);//備註
			jsonObject.put("containerNum", containerNum);//櫃號資訊
			jsonObject.put("modelId", modelId);//櫃型ID
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The spinner and its background show before the thread starts. The finally block hides
		// them again on the UI thread, whatever the outcome.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		final String strPostJson = jsonObject.toString();
		// The network call runs off the main thread. Every view and toast update is posted back
		// through runOnUiThread.
		Thread thread = new Thread() {
			public void run() {
				try {
					final HashMap<String, Object> mapResult = (HashMap<String, Object>)new ServerUtilities(
							TruckSearchDetailActivity.this, "StatusWithResult")
							.Post("https://www.freight-portal.example/api/odata/Transportation_Request/Func.Send",
									strPostJson);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The ServerUtilities result map is expected to carry an int "status".
							// 200 means the order was accepted, and each listed error code maps to
							// its own toast. Any status not listed here shows nothing.
							int status = (int)mapResult.get("status");
							Log.i("YOzStatus", status + "");
							if (status == 200) {
								// Each address is deleted from the street history before it is
								// added again. A repeated street then exists only once, with the
								// current time as its timestamp.
								dbOpen.DeleteSearchStreetRepeat(mapFrom.get("City"), mapFrom.get("Region"),
									txt_from_street.getText().toString(), edit_from_door_plate.getText().toString());
								dbOpen.DeleteSearchStreetRepeat(mapTo.get("City"), mapTo.get("Region"),
									txt_to_street.getText().toString(), edit_to_door_plate.getText().toString());
								//記錄該街道
								dbOpen.AddSearchStreetRecord(mapFrom.get("City"), mapFrom.get("Region"),
									txt_from_street.getText().toString(), edit_from_door_plate.getText().toString(),
									dbOpen.CurrentDateAndTime());
								dbOpen.AddSearchStreetRecord(mapTo.get("City"), mapTo.get("Region"),
									txt_to_street.getText().toString(), edit_to_door_plate.getText().toString(),
									dbOpen.CurrentDateAndTime());
								// The success dialog can go to the order list, or be dismissed to
								// stay on this screen.
								final Dialog dialog = new Dialog(TruckSearchDetailActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setCancelable(true);
								dialog.setContentView(R.layout.dialog_go_myorder);
								dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
								((TextView)dialog.findViewById(R.id.txt_title)).setText("訂購成功");
								dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										Intent intent = new Intent(TruckSearchDetailActivity.this, BodyActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("Type", "order");
										bundle.putString("OrderType", "truck");
										bundle.putString("PageStatus", "");
										intent.putExtras(bundle);
										// CLEAR_TOP together with finish() keeps this form from
										// staying on the back stack under the order page.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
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
							else if (status == 404) {
								tm.ShowToast("找不到給定區域的卡拖車報價");
							}
							else if (status == 406) {
								tm.ShowToast("太頻繁提交訂單，請稍候再試");
							}
							else if (status == 411) {
								tm.ShowToast("只有進出口公司才能提交訂單");
							}
							else if (status == 412) {
								tm.ShowToast("找不到公司名稱");
							}
							else if (status == 413) {
								tm.ShowToast("無櫃型資料，請回到上頁選擇櫃型");
							}
							else if (status == 417) {
								tm.ShowToast("查詢不到此報價區域");
							}
							else if (status == 400) {
								tm.ShowToast("其他錯誤");
							}
							else if (status == 500) {
								tm.ShowToast("非預期的錯誤，請回報");
							}
						}
					});
				} catch (final IOException e) {
					// An IOException from the post only shows a send-failure toast. No street
					// history is written in that case.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast("訂單送出失敗");
						}
					});
					e.printStackTrace();
				}
				finally {
					// This runnable is posted after the result or error runnable, so the spinner
					// is hidden after the outcome has been handled.
					runOnUiThread(new Runnable() {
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
	 * Fills the fixed summary from the Intent extras. For example, price "3500" shows as "$3500",
	 * and the description combines maxCBM and maxLoad with their units.
	 */
	private void SetViewData() {
		txt_address_from.setText(mapFrom.get("City") + mapFrom.get("Region"));
		txt_address_to.setText(mapTo.get("City") + mapTo.get("Region"));
		txt_shipping_type.setText(modelName);
		txt_freight.setText("$" + price);
		txt_desc.setText("最大容積：" + maxCBM + "CBM，最大載重：" + maxLoad + "KG");
	}

	/**
	 * Called by the time picker. calendarType was set beforehand by a time row click or by the
	 * date dialog's OK button. When calendarType is still "", the chosen time is dropped.
	 */
	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		if (calendarType.equals("pick_up")) {
			calendarPickUp.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendarPickUp.set(Calendar.MINUTE, minute);
			txt_pick_up_time.setText(timeFormat.format(calendarPickUp.getTime()));
		}
		else if (calendarType.equals("discharge")) {
			calendarDischarge.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendarDischarge.set(Calendar.MINUTE, minute);
			txt_discharge_time.setText(timeFormat.format(calendarDischarge.getTime()));
		}
	}

	/**
	 * Opens a 24-hour picker that starts at the current value of the chosen calendar, which is the
	 * present moment until a time has been picked. Nothing opens while calendarType is "".
	 */
	private void ShowTimePicker() {
		if (calendarType.equals("pick_up")) {
			TimePickerDialog
				.newInstance(this, calendarPickUp.get(Calendar.HOUR_OF_DAY),
					calendarPickUp.get(Calendar.MINUTE), true)
				.show(getFragmentManager(), "timePicker");
		}
		else if (calendarType.equals("discharge")) {
			TimePickerDialog
				.newInstance(this, calendarDischarge.get(Calendar.HOUR_OF_DAY),
				calendarDischarge.get(Calendar.MINUTE), true)
				.show(getFragmentManager(), "timePicker");
		}
	}

	/**
	 * Shows a calendar limited to today through one year from now, with today preselected. OK
	 * writes the date as yyyy/MM/dd, for example "2024/03/05", sets calendarType to the same side,
	 * and chains straight into the time picker so date and time are chosen together.
	 */
	private void ShowDatePicker(final String type) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_deadline);
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);
		TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
		if (type.equals("pick_up"))
			txt_title.setText("選擇取貨日期");
		else if (type.equals("discharge"))
			txt_title.setText("選擇送達日期");

		final CalendarPickerView calendar = (CalendarPickerView)dialog.findViewById(R.id.calendar_deadline);
		Date today = new Date();
		// init sets the range that can be selected. Dates before today cannot be picked, so a
		// pickup in the past can only be entered by keeping today's date and choosing an earlier
		// time.
		calendar.init(today, nextYear.getTime()).withSelectedDate(today);
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type.equals("pick_up")) {
					txt_pick_up_date.setText(sdf.format(calendar.getSelectedDate()));
					calendarType = "pick_up";
				}
				else if (type.equals("discharge")) {
					txt_discharge_date.setText(sdf.format(calendar.getSelectedDate()));
					calendarType = "discharge";
				}
				ShowTimePicker();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Copies the dialog's current window attributes and changes only the width, so the
		// calendar spans the screen. The attributes are applied after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Wires every control. The date, time and street handlers only fill fields, and the send
	 * handler validates them and opens the confirmation.
	 */
	private void SetEvent() {
		/*
		 * 時間選擇面板
		 */
		rly_pick_up_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// calendarType must be set before ShowTimePicker, because both it and the later
				// onTimeSet use it to pick the side.
				calendarType = "pick_up";
				ShowTimePicker();
			}
		});

		rly_discharge_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendarType = "discharge";
				ShowTimePicker();
			}
		});

		/*
		 * 日期選擇面板
		 */
		rly_pick_up_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDatePicker("pick_up");
			}
		});

		rly_discharge_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDatePicker("discharge");
			}
		});

		/*
		 * 街道選擇按鈕
		 */
		txt_from_street.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Street choices are limited to the City and Region of the same side. The result
				// returns with code 201 or 202, or 301 or 302 for the history buttons below.
				Intent intent = new Intent(TruckSearchDetailActivity.this, TruckStreetActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("City", mapFrom.get("City"));
				bundle.putString("Region", mapFrom.get("Region"));
				intent.putExtras(bundle);
				startActivityForResult(intent, 201);
			}
		});

		txt_to_street.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TruckSearchDetailActivity.this, TruckStreetActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("City", mapTo.get("City"));
				bundle.putString("Region", mapTo.get("Region"));
				intent.putExtras(bundle);
				startActivityForResult(intent, 202);
			}
		});

		/*
		 * Street記錄按鈕
		 */
		btn_form_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TruckSearchDetailActivity.this, StreetSearchRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("City", mapFrom.get("City"));
				bundle.putString("Region", mapFrom.get("Region"));
				intent.putExtras(bundle);
				startActivityForResult(intent, 301);
			}
		});

		btn_to_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TruckSearchDetailActivity.this, StreetSearchRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("City", mapTo.get("City"));
				bundle.putString("Region", mapTo.get("Region"));
				intent.putExtras(bundle);
				startActivityForResult(intent, 302);
			}
		});

		/*
		 * 任一點鍵盤消失
		 */
		rly_body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard when empty body area is tapped. If no view has focus,
				// there is nothing to hide.
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});

		/*
		 * 送出按鈕
		 */
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in a fixed order and stop at the first failure, so only one toast
				// shows: login first, then the four date and time fields, then their order, then
				// the street and door plate for each side.
				if (userId.equals("")) {
					startActivity(new Intent(TruckSearchDetailActivity.this, SignUpOrLogInActivity.class));
				}
				else if (txt_pick_up_date.getText().toString().equals("")) {
					tm.ShowToast("請選擇取貨日期");
				}
				else if (txt_pick_up_time.getText().toString().equals("")) {
					tm.ShowToast("請選擇取貨時間");
				}
				else if (txt_discharge_date.getText().toString().equals("")) {
					tm.ShowToast("請選擇送達日期");
				}
				else if (txt_discharge_time.getText().toString().equals("")) {
					tm.ShowToast("請選擇送達時間");
				}
				else {
					// Each value has the form "yyyy/MM/dd HH:mm", for example "2024/03/05 09:30".
					final String pickDateTime = txt_pick_up_date.getText().toString() +
						" " + txt_pick_up_time.getText().toString();
					final String dischargeDateTime = txt_discharge_date.getText().toString() +
						" " + txt_discharge_time.getText().toString();

					// All parts are zero-padded and the same width, so comparing the strings
					// orders them by time. "2024/03/05 09:30" against "2024/03/05 14:00" differs
					// first at '0' versus '1', so the pickup is earlier and the check passes.
					if (pickDateTime.compareTo(dischargeDateTime) > 0) {
						tm.ShowToast("取貨時間必須早於送達時間");
					}
					else if (pickDateTime.equals(dischargeDateTime)) {
						tm.ShowToast("取貨時間與送達時間不可相同");
					}
					else if (isFromContainerField ? false : txt_from_street.getText().toString().equals("")) {
						tm.ShowToast("請先選擇取貨街道");
					}
					else if (isToContainerField ? false : txt_to_street.getText().toString().equals("")) {
						tm.ShowToast("請先選擇送達地街道");
					}
					else if (isFromContainerField ? false : edit_from_door_plate.getText().toString().equals("")) {
						tm.ShowToast("請填寫取貨門牌號碼");
					}
					else if (isToContainerField ? false : edit_to_door_plate.getText().toString().equals("")) {
						tm.ShowToast("請填寫送達地門牌號碼");
					}
					else {
						final Dialog dialog = new Dialog(TruckSearchDetailActivity.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setCancelable(true);
						dialog.setContentView(R.layout.dialog_truck_final_check);
						dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

						TextView txt_freight = (TextView)dialog.findViewById(R.id.txt_freight);
						TextView txt_city_from = (TextView)dialog.findViewById(R.id.txt_city_from);
						TextView txt_street_from = (TextView)dialog.findViewById(R.id.txt_street_from);
						TextView txt_city_to = (TextView)dialog.findViewById(R.id.txt_city_to);
						TextView txt_street_to = (TextView)dialog.findViewById(R.id.txt_street_to);
						TextView txt_car_model = (TextView)dialog.findViewById(R.id.txt_car_model);
						TextView txt_pick_time = (TextView)dialog.findViewById(R.id.txt_pick_time);
						TextView txt_discharge_time = (TextView)dialog.findViewById(R.id.txt_discharge_time);
						TextView txt_container = (TextView)dialog.findViewById(R.id.txt_container);
						TextView txt_memo = (TextView)dialog.findViewById(R.id.txt_memo);

						String cityFrom, streetFrom, addressFrom;
						// Builds the three strings for the pickup side. The city and street texts
						// go into the confirmation dialog, and addressFrom is what gets submitted.
						if (isFromContainerField) {
							// Example: City "A\nB-C" with Region "R" gives cityFrom "AB-C",
							// streetFrom "R" and addressFrom "R /AB C". Newlines are removed, and
							// dashes become spaces only in the submitted address.
							cityFrom = mapFrom.get("City").replaceAll("\n", "");
							streetFrom = mapFrom.get("Region");
							addressFrom = streetFrom + " /" + cityFrom.replaceAll("-", " ");
						}
						else {
							// Example: City "X", Region "Y", street "Z" and door plate "5" give
							// cityFrom "XY", streetFrom "Z5" and addressFrom "XYZ5".
							cityFrom = mapFrom.get("City") + mapFrom.get("Region");
							streetFrom = txt_from_street.getText().toString() + edit_from_door_plate.getText().toString();
							addressFrom = cityFrom + streetFrom;
						}

						String cityTo, streetTo, addressTo;
						if (isToContainerField) {
							cityTo = mapTo.get("City").replaceAll("\n", "");
							streetTo = mapTo.get("Region");
							addressTo = streetTo + " /" + cityTo.replaceAll("-", " ");
						}
						else {
							cityTo = mapTo.get("City") + mapTo.get("Region");
							streetTo = txt_to_street.getText().toString() + edit_to_door_plate.getText().toString();
							addressTo = cityTo + streetTo;
						}
						final String strMemo = edit_memo.getText().toString();
						final String container = edit_container_num.getText().toString();

						txt_freight.setText("$" + price);
						txt_city_from.setText(cityFrom);
						txt_street_from.setText(streetFrom);
						txt_city_to.setText(cityTo);
						txt_street_to.setText(streetTo);
						txt_car_model.setText(modelName);
						txt_pick_time.setText(pickDateTime);
						txt_discharge_time.setText(dischargeDateTime);
						txt_container.setText(container);
						txt_memo.setText(strMemo);

						Button btn_ok = (Button)dialog.findViewById(R.id.btn_ok);
						Button btn_cancel = (Button)dialog.findViewById(R.id.btn_cancel);
						btn_cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						// Copied into final locals so the anonymous click listener can capture
						// them.
						final String s = addressFrom;
						final String s1 = addressTo;
						btn_ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The dialog closes before the post. The spinner from PostSend is
								// then visible on the form itself.
								dialog.dismiss();
								PostSend(s, s1,
									pickDateTime, dischargeDateTime, strMemo, container);
							}
						});
						dialog.show();
					}
				}
			}

		});
	}

	/*
	 * 初始化視圖
	 */
	private void InitView() {
		// Binds every view field. This must run before SetEvent and SetViewData, and after the
		// extras are read, because the branches below read mapFrom and mapTo.
		txt_freight = (TextView)findViewById(R.id.txt_freight);
		txt_shipping_type = (TextView) findViewById(R.id.txt_shipping_type);
		txt_address_from = (TextView)findViewById(R.id.txt_address_from);
		txt_address_to = (TextView)findViewById(R.id.txt_address_to);
		txt_pick_up_date = (TextView)findViewById(R.id.txt_pick_up_date);
		txt_pick_up_time = (TextView)findViewById(R.id.txt_pick_up_time);
		txt_discharge_date = (TextView)findViewById(R.id.txt_discharge_date);
		txt_discharge_time = (TextView)findViewById(R.id.txt_discharge_time);
		txt_desc = (TextView)findViewById(R.id.txt_desc);
		rly_pick_up_date = (RelativeLayout)findViewById(R.id.rly_pick_up_date);
		rly_pick_up_time = (RelativeLayout)findViewById(R.id.rly_pick_up_time);
		rly_discharge_date = (RelativeLayout)findViewById(R.id.rly_discharge_date);
		rly_discharge_time = (RelativeLayout)findViewById(R.id.rly_discharge_time);
		rly_from_street = (RelativeLayout)findViewById(R.id.rly_from_street);
		rly_to_street = (RelativeLayout)findViewById(R.id.rly_to_street);
		rly_from_door_plate = (RelativeLayout)findViewById(R.id.rly_from_door_plate);
		rly_to_door_plate = (RelativeLayout)findViewById(R.id.rly_to_door_plate);
		rly_body = (RelativeLayout)findViewById(R.id.rly_body);
		edit_container_num = (EditText)findViewById(R.id.edit_container_num);
		edit_memo = (EditText)findViewById(R.id.edit_memo);
		btn_send = (Button)findViewById(R.id.btn_send);
		txt_from_street = (TextView)findViewById(R.id.txt_from_street);
		btn_form_record = (Button)findViewById(R.id.btn_form_record);
		edit_from_door_plate = (EditText)findViewById(R.id.edit_from_door_plate);
		txt_to_street = (TextView)findViewById(R.id.txt_to_street);
		btn_to_record = (Button)findViewById(R.id.btn_to_record);
		edit_to_door_plate = (EditText)findViewById(R.id.edit_to_door_plate);
		progress_wheel = (ProgressWheel)findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView)findViewById(R.id.img_circle_bg);

		//判斷City是否含有\n與-，決定街道與門牌欄位是否隱藏
		if (mapFrom.get("City").indexOf("\n") > 0 && mapFrom.get("City").indexOf("-") > 0) {
			// Both "\n" and "-" must appear after the first character of City. In that case the
			// street input, history button and door-plate row are hidden for this side, and the
			// flag turns off its checks in the send handler.
			rly_from_street.setVisibility(View.GONE);
			btn_form_record.setVisibility(View.GONE);
			rly_from_door_plate.setVisibility(View.GONE);
			isFromContainerField = true;
		}
		else {
			rly_from_street.setVisibility(View.VISIBLE);
			btn_form_record.setVisibility(View.VISIBLE);
			rly_from_door_plate.setVisibility(View.VISIBLE);
			isFromContainerField = false;
		}

		// The same test for the delivery side, which sets isToContainerField and the visibility of
		// its rows.
		if (mapTo.get("City").indexOf("\n") > 0 && mapTo.get("City").indexOf("-") > 0) {
			rly_to_street.setVisibility(View.GONE);
			btn_to_record.setVisibility(View.GONE);
			rly_to_door_plate.setVisibility(View.GONE);
			isToContainerField = true;
		}
		else {
			rly_to_street.setVisibility(View.VISIBLE);
			btn_to_record.setVisibility(View.VISIBLE);
			rly_to_door_plate.setVisibility(View.VISIBLE);
			isToContainerField = false;
		}
	}
}
