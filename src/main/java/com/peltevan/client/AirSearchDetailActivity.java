/*
 * Shows one air-freight quote in detail and lets the user act on it. The quote arrives as a JSON
 * string inside the launching Intent; SetDetailData parses it into fields, then fills the header,
 * carrier, contact, price tiers, extra fees, validity date and departure days. Contacting the
 * vendor, adding or removing a favourite, and emailing a PDF each post JSON keyed by the quote's
 * Serial on a background thread. Results come back to the UI thread through runOnUiThread, and the
 * shared progress wheel is hidden in each finally block. The user id, role, email and account are
 * read from preferences once in onCreate, and they decide which buttons and menu appear.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.CustomAutoCompleteView;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.SizeUnitConverter;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are filled once by SetDetailData from the first parse, and the post methods, the
 * menu and the star display read them afterwards. None of them are saved across recreation;
 * onCreate rebuilds them from the Intent.
 */
public class AirSearchDetailActivity extends AppCompatActivity {
	private ProgressWheel progress_wheel;
	private ImageView img_circle_bg,img_reward,img_favorite,img_star01,img_star02,img_star03,img_star04,img_star05;
	private TextView txt_carrier_chinese,txt_carrier_english,txt_star,txt_currency,txt_closing_day,txt_freight45,txt_freight100,txt_freight300,txt_freight500,txt_freight1000;
	private TextView txt_company_name,txt_id,txt_name,txt_phone,txt_email,txt_valid_date;
	private Button btn_contact_now;
	private LinearLayout lly_other_cost;
	/**
	 * Passed in by the caller under "mapAirData". SetDetailData parses its "result_detail" value,
	 * and the contact and PDF posts send its "LocToEnglish" value as LocationArrival.
	 */
	private HashMap<String, String> mapAirData;
	/**
	 * Extra fees parsed from FreightFees, one map per fee with the keys Name, Value and Currency.
	 * SetOtherCost turns each map into one row.
	 */
	private ArrayList<HashMap<String, String>> ary_other_cost;
	private DBOpen dbOpen;
	/**
	 * Autocomplete suggestions from the last text change in any email row. The item click handler
	 * looks up the chosen address by list position, so it depends on this list matching the
	 * adapter currently shown.
	 */
	private ArrayList<String> aryEmailAddress;
	private ToastManagement tm;
	/**
	 * Each defaults to "" when the preference is absent; an empty userId is treated as "not logged
	 * in" by both click handlers.
	 */
	private String userId,userRole,userEmail,userAccount;
	private SharedPreferences pref;
	private String LocationArrival,LocationDeparture,Currency,Carrier,Contact,Phone,Email,ID,CompanyName,ValidDate,ClosingDay,fromClass;
	private int Serial;
	private Double Rating;
	/**
	 * Only isSendContactUs has an explicit initializer; the other two start false until
	 * SetDetailData assigns them. isSendContactUs lasts only as long as this activity instance.
	 */
	private boolean hasPointReward,isFavorite,isSendContactUs = false;

	/**
	 * The order matters: views are bound by InitElement before the role check hides any of them,
	 * and the Intent is read before SetDetailData, which needs mapAirData and the bound views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_detail);

		pref = Application.getPreferences();
		userId = pref.getString("UserId","");
		userRole = pref.getString("UserRole","");
		userEmail = pref.getString("UserEmail", "");
		userAccount = pref.getString("UserAccount","");

		InitElement();
		dbOpen = new DBOpen(this);
		tm = new ToastManagement(this);

		// Users with this exact role string see neither the contact button nor the favourite
		// heart, so the contact and favourite flows cannot start for them.
		if (userRole.equals("海空貨運代理")) {
			btn_contact_now.setVisibility(View.GONE);
			img_favorite.setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		// Unchecked cast; the caller must put a HashMap<String, String> under "mapAirData" and a
		// "fromClass" string, which the favourite posts later compare.
		mapAirData = (HashMap<String, String>) intent.getSerializableExtra("mapAirData");
		fromClass = intent.getStringExtra("fromClass");
		SetDetailData();

		btn_contact_now.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Without a stored user id, the user is sent to sign up or log in instead of
				// contacting the vendor. CLEAR_TOP reuses that activity if it is already in the
				// back stack.
				if (userId.equals("")) {
					Intent intent = new Intent(AirSearchDetailActivity.this, SignUpOrLogInActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					// After one successful contact post this flag is true, so later taps only show
					// a toast instead of opening the confirmation dialog again.
					if (isSendContactUs == false) {
						final Dialog dialogQuoteReturn = new Dialog(AirSearchDetailActivity.this);
						dialogQuoteReturn.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogQuoteReturn.setCancelable(true);
						dialogQuoteReturn.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
						dialogQuoteReturn.setContentView(R.layout.dialog_contact_vendor);

						((TextView) dialogQuoteReturn.findViewById(R.id.txt_title_desc)).setText(getString(R.string.contact_vendor_desc));
						dialogQuoteReturn.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The post starts before the dialog closes. The result is shown
								// later from the worker thread through runOnUiThread, so
								// dismissing here does not cancel it.
								PostContactUs();
								dialogQuoteReturn.dismiss();
							}
						});
						dialogQuoteReturn.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialogQuoteReturn.dismiss();
							}
						});

						dialogQuoteReturn.show();

					} else {
						tm.ShowToast(getString(R.string.has_contacted_seller));
					}
				}
			}
		});

		img_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userId.equals("")) {
					Intent intent = new Intent(AirSearchDetailActivity.this, SignUpOrLogInActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					// The current isFavorite value picks between add and remove. It only changes
					// when the server answers, so a second tap before the reply sends the same
					// request again.
					if (isFavorite == false) {
						PostAddFavoritesData();
					} else {
						PostRemoveFavoritesData();
					}
				}
			}
		});

		// Google Analytics
		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName(getString(R.string.search_detail_air_title));
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	/**
	 * The progress overlay is hidden on pause so it does not stay visible when the user returns. A
	 * worker still running will hide it again in its own finally block.
	 */
	@Override 
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		progress_wheel.setVisibility(View.GONE);
		img_circle_bg.setVisibility(View.GONE);
	}

	/**
	 * Always returns RESULT_OK with an empty Intent, so the caller gets no data back, only the
	 * result code.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent();
		setResult(RESULT_OK,intent);
		finish();
	}

	/**
	 * Sends Serial and the English arrival location to the order endpoint. Status 200 offers a
	 * jump to the air order list and marks the vendor as contacted. Status 417 asks the user to
	 * enter a company name. Any other status, or an IOException, shows a failure toast.
	 */
	private void PostContactUs() {
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);

		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("Serial", Serial);
			jsonObject.put("LocationArrival",mapAirData.get("LocToEnglish"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON is built on the UI thread and captured as a final String so the worker thread
		// only reads an immutable value.
		final String strPostJson = jsonObject.toString();

		Thread thread = new Thread(){
			@Override
			public void run() {
				HashMap<String, Object> mapResult;
				try {
					mapResult = (HashMap<String, Object>) new ServerUtilities(AirSearchDetailActivity.this,"StatusWithResult")
							.Post("https://www.shipping-portal.example/api/odata/User_Order/Func.Add", strPostJson);
					final HashMap<String, Object> mapFinalResult = mapResult;

					runOnUiThread(new Runnable() {
						public void run() {
							// The result map must hold an Integer under "status"; the cast unboxes
							// it and would fail if the key were missing.
							int status = (int) mapFinalResult.get("status");
							if (status == 200) {
								final Dialog dialog = new Dialog(AirSearchDetailActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setCancelable(true);
								dialog.setContentView(R.layout.dialog_go_myorder);
								dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

								dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										// Opens the body screen on its order tab for air orders.
										// CLEAR_TOP drops activities above an existing
										// BodyActivity, and finish() removes this screen as well.
										Intent intent = new Intent(AirSearchDetailActivity.this, BodyActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("Type", "order");
										bundle.putString("OrderType", "air");
										intent.putExtras(bundle);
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
								// Set only on status 200, so a failed attempt still lets the user
								// try again.
								isSendContactUs = true;
							} else if (status == 417) {
								tm.ShowToast(getString(R.string.input_company_name));
							} else {
								tm.ShowToast(getString(R.string.contact_us_fail));
							}
						}
					});

				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							tm.ShowToast(getString(R.string.contact_us_fail_check));
						}
					});
					e.printStackTrace();
				} finally {
					// This is posted after the result runnable, and both run in order on the main
					// thread, so the overlay is hidden after the result is handled.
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

	/**
	 * Marks this quote as a favourite on the server and updates the heart icon from the reply; see
	 * the status comment inside for which replies change state.
	 */
	private void PostAddFavoritesData() {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("Serial",Serial);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread(){
			@Override
			public void run() {
				HashMap<String, Object> mapResult;
				try {
					mapResult = (HashMap<String, Object>) new ServerUtilities(AirSearchDetailActivity.this,"StatusWithResult")
							.Post("https://www.shipping-portal.example/api/odata/Freight/Func.Favorite_Add", strPostJson);
					final HashMap<String, Object> mapFinalResult = mapResult;
				
					runOnUiThread(new Runnable() {
						public void run() {
							// The screen that opened this one gets its static refresh flag set,
							// whatever the status, so it reloads when shown again. A fromClass
							// other than these four values sets no flag.
							if (fromClass.equals("Search")) {
								AirSearchResultActivity.isNeedRefresh = true;
							} else if (fromClass.equals("Line")) {
								AirResultByLineActivity.isNeedRefresh = true;
							} else if (fromClass.equals("Favorite")) {
								FavoritesActivity.isNeedRefresh = true;
							} else if (fromClass.equals("Vendor")) {
								SearchVendorResultActivity.isNeedRefresh = true;
							}

							int status = (int) mapFinalResult.get("status");
							if (status == 200) {
								// Only a 200 or a 409 (already a favourite) flips the local state
								// and icon. Other statuses leave both unchanged.
								isFavorite = true;
								img_favorite.setImageResource(R.drawable.icon_red_heart02);
							} else if (status == 404) {
								tm.ShowToast("Not Found");
							} else if (status == 409) {
								isFavorite = true;
								img_favorite.setImageResource(R.drawable.icon_red_heart02);
								tm.ShowToast("Has been added");
							} else if (status == 400 || status == 500) {
								tm.ShowToast(getString(R.string.book_error_500));
							}
						}
					});
						
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							tm.ShowToast(getString(R.string.add_favorites_fail));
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

	/**
	 * Mirror of PostAddFavoritesData against the remove endpoint; only status 200 clears
	 * isFavorite and shows the black heart.
	 */
	private void PostRemoveFavoritesData() {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("Serial", Serial);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread(){
			@Override
			public void run() {
				HashMap<String, Object> mapResult;
				try {
					mapResult = (HashMap<String, Object>) new ServerUtilities(AirSearchDetailActivity.this,"StatusWithResult")
							.Post("https://www.shipping-portal.example/api/odata/Freight/Func.Favorite_Remove", strPostJson);
					final HashMap<String, Object> mapFinalResult = mapResult;
					
					runOnUiThread(new Runnable() {
						public void run() {
							if (fromClass.equals("Search")) {
								AirSearchResultActivity.isNeedRefresh = true;
							} else if (fromClass.equals("Line")) {
								AirResultByLineActivity.isNeedRefresh = true;
							} else if (fromClass.equals("Favorite")) {
								FavoritesActivity.isNeedRefresh = true;
							} else if (fromClass.equals("Vendor")) {
								SearchVendorResultActivity.isNeedRefresh= true;
							}

							int status = (int) mapFinalResult.get("status");
							// There is no 409 branch here, so any status other than 200, 404, 400
							// or 500 leaves the heart as it was without a toast.
							if (status == 200) {
								isFavorite = false;
								img_favorite.setImageResource(R.drawable.icon_black_heart);
							} else if (status == 404) {
								tm.ShowToast("Not Found");
							} else if (status == 400 || status == 500) {
								tm.ShowToast(getString(R.string.book_error_500));
							}
						}
					});
						
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							tm.ShowToast(getString(R.string.remove_favorites_fail));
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

	/**
	 * Asks the server to email this quote as a PDF to the given addresses, sent as the DestEmail
	 * array. The list may be empty if every dialog row was blank. On "OK" the addresses are saved
	 * in the local database for later suggestions.
	 */
	private void PostExportPDF(final ArrayList<String> aryEmail) {
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("Serial", Serial);
			jsonObject.put("LocationArrival",mapAirData.get("LocToEnglish"));
			JSONArray jsonArrayEmail = new JSONArray();
			for (int i = 0; i < aryEmail.size(); i++) {
				jsonArrayEmail.put(aryEmail.get(i));
			}
			jsonObject.put("DestEmail",jsonArrayEmail);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread(){
			@Override
			public void run() {
				String result;
				try {
					result = new ServerUtilities(AirSearchDetailActivity.this,"string")
						.Post("https://www.shipping-portal.example/api/odata/Freight/Func.Query_GetPDF", strPostJson).toString();
					
					// The reply is read as plain text, so only the exact strings "OK" and
					// "QUOTE_OFF_SHELVE" have their own messages; anything else counts as failure.
					// The database write runs here on the worker thread, before the toast is
					// posted.
					if (result.equals("OK")) {
						dbOpen.AddEmailAddressRecord(userId, aryEmail);
						runOnUiThread(new Runnable() {
							public void run() {
								tm.ShowToast(getString(R.string.search_detail_pdf_send_success));
							}
						});
					} else if (result.equals("QUOTE_OFF_SHELVE")){
						runOnUiThread(new Runnable() {
							public void run() {
								tm.ShowToast(getString(R.string.search_detail_qoute_off_shelves));
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								tm.ShowToast(getString(R.string.search_detail_pdf_send_fail));
							}
						});
					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							tm.ShowToast(getString(R.string.search_detail_pdf_send_fail));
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

	/**
	 * Fills the five star images from the left according to Rating rounded to the nearest whole
	 * number.
	 */
	@SuppressWarnings("deprecation")
	private void SetStar() {
        // Math.round rounds half up: 3.5 gives 4 stars, 2.4 gives 2. A rounded value outside 0 to
        // 5 matches no branch and leaves the images as the layout set them.
        int rating = (int) Math.round(Rating);
		if (rating == 0) {
			img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
		} else if (rating == 1) {
			img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
		} else if (rating == 2) {
			img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
		} else if (rating == 3) {
			img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
			img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
		} else if (rating == 4) {
			img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
		} else if (rating == 5) {
			img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
			img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star));
		}
	} 
	
	
	/**
	 * Parses result_detail and fills every view. Fields are overwritten on each loop pass, so with
	 * several entries the views end up showing the last one. The toolbar is set up only on the
	 * first pass.
	 */
	@SuppressWarnings("deprecation")
	private void SetDetailData() {	
		try {
			JSONArray jsonDetailData = new JSONArray(mapAirData.get("result_detail"));	
			for (int i = 0; i < jsonDetailData.length(); i++) { 
				JSONObject value = jsonDetailData.getJSONObject(i);
				// Any missing key or wrong type throws JSONException, which is caught by the outer
				// handler; the loop then stops and the views keep whatever the earlier passes set.
				Serial = value.getInt("Serial");
				Carrier = value.getString("Carrier");
				CompanyName = value.getString("CompanyName");
				Rating = value.getDouble("Rating");
				Contact = value.getString("Contact");
				Phone = value.getString("Phone");
				ID = value.getString("ID");
				Email = value.getString("Email");
				ClosingDay = value.getString("ClosingDay");
				LocationDeparture = value.getString("LocationDeparture");
				LocationArrival = value.getString("LocationArrival");
				hasPointReward = value.getBoolean("hasPointReward");
				ValidDate = value.getString("ValidDate");
				isFavorite = value.getBoolean("isFavorite");

				// Each tier object must have Name and Value. Currency is read only when Name is
				// non-empty, so the displayed currency comes from the last tier with a name.
				// Example: names on the 45 kg and 300 kg tiers only means the 300 kg tier's
				// currency is shown. If no tier has a name, Currency keeps its earlier value,
				// which is null on the first pass.
				double freight45 = 0,freight100 = 0,freight300 = 0,freight500 = 0,freight1000 = 0;
				String name45 = value.getJSONObject("Above45KG").getString("Name");
				if (name45.equals("")) {
					freight45 = value.getJSONObject("Above45KG").getDouble("Value");
				} else {
					freight45 = value.getJSONObject("Above45KG").getDouble("Value");
					Currency = value.getJSONObject("Above45KG").getString("Currency");
				}

				String name100 = value.getJSONObject("Above100KG").getString("Name");
				if (name100.equals("")) {
					freight100 = value.getJSONObject("Above100KG").getDouble("Value");
				} else {
					freight100 = value.getJSONObject("Above100KG").getDouble("Value");
					Currency = value.getJSONObject("Above100KG").getString("Currency");
				}

				String name300 = value.getJSONObject("Above300KG").getString("Name");
				if (name300.equals("")) {
					freight300 = value.getJSONObject("Above300KG").getDouble("Value");
				} else {
					freight300 = value.getJSONObject("Above300KG").getDouble("Value");
					Currency = value.getJSONObject("Above300KG").getString("Currency");
				}

				String name500 = value.getJSONObject("Above500KG").getString("Name");
				if (name500.equals("")) {
					freight500 = value.getJSONObject("Above500KG").getDouble("Value");
				} else {
					freight500 = value.getJSONObject("Above500KG").getDouble("Value");
					Currency = value.getJSONObject("Above500KG").getString("Currency");
				}

				String name1000 = value.getJSONObject("Above1000KG").getString("Name");
				if (name1000.equals("")) {
					freight1000 = value.getJSONObject("Above1000KG").getDouble("Value");
				} else {
					freight1000 = value.getJSONObject("Above1000KG").getDouble("Value");
					Currency = value.getJSONObject("Above1000KG").getString("Currency");
				}
				
				//=====  其它费用 =====
				JSONArray jsonFreightFees = new JSONArray(value.getString("FreightFees"));
				ary_other_cost = new ArrayList<>();

				for (int j=0; j<jsonFreightFees.length(); j++) {
					JSONObject freightDetailValue = jsonFreightFees.getJSONObject(j);

					HashMap<String, String> mapPrice = new HashMap<>();
					mapPrice.put("Name",freightDetailValue.getString("Name"));
					// The fee is stored as the double's text, so a value of 25 is shown as "25.0".
					mapPrice.put("Value",""+freightDetailValue.getDouble("Value"));
					mapPrice.put("Currency",freightDetailValue.getString("Currency"));
					ary_other_cost.add(mapPrice);
				}

				// Each location string must contain a ';', and a '/' before its last ';'. For
				// "P;Q/R;" the title part is "P" (up to the first ';') and the subtitle part is
				// "R" (after the first '/', up to the last ';').
				if (i == 0) {
					String strFromEng = LocationDeparture.substring(LocationDeparture.indexOf("/") + 1, LocationDeparture.lastIndexOf(";"));
					String strToEng = LocationArrival.substring(LocationArrival.indexOf("/") + 1, LocationArrival.lastIndexOf(";"));

					Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
					TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
					TextView toolbar_sub_title = (TextView) toolbar.findViewById(R.id.toolbar_sub_title);

					toolbar_title.setText(LocationDeparture.substring(0, LocationDeparture.indexOf(";")) + " " + getString(R.string.to) + " " + LocationArrival.substring(0, LocationArrival.indexOf(";")));
					toolbar_sub_title.setVisibility(View.VISIBLE);
					toolbar_sub_title.setText(strFromEng + " to " + strToEng);
					setSupportActionBar(toolbar);

					Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
					upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
					getSupportActionBar().setHomeAsUpIndicator(upArrow);
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setDisplayShowHomeEnabled(true);
				} 
				
				// Failures from here on show the "search again" toast and skip any remaining
				// steps. For example, a ValidDate that does not parse stops the extra fees and
				// departure days from being filled.
				try {
					// Carrier is split at its last '-'. "ABC - XYZ" gives "XYZ" for the Chinese
					// field and "ABC" for the English one. Without a '-', the whole string goes
					// to the Chinese field and the English one is left empty.
					String strCarrierChinese = Carrier.substring(Carrier.lastIndexOf("-") + 1, Carrier.length()).trim();
					String strCarrierEnglish = Carrier.substring(0, Math.max(0, Carrier.lastIndexOf("-"))).trim();
				
					txt_carrier_chinese.setText(strCarrierChinese);
					txt_carrier_english.setText(strCarrierEnglish);
					txt_name.setText(Contact);
					txt_phone.setText(Phone);
					txt_email.setText(Email);
					txt_id.setText(ID);
					txt_company_name.setText(CompanyName);

					if (isFavorite == true) {
						img_favorite.setImageResource(R.drawable.icon_red_heart02);
					} else {
						img_favorite.setImageResource(R.drawable.icon_black_heart);
					}

					if (hasPointReward == true) {
						img_reward.setVisibility(View.VISIBLE);
					} else {
						img_reward.setVisibility(View.GONE);
					}

					// Shows the unrounded rating, for example "(3.5)", while SetStar draws the
					// rounded value.
					txt_star.setText("(" + Rating + ")");
					SetStar();
					txt_currency.setText(Currency);

					// A tier value of zero or less is shown as "--" instead of a price; the same
					// rule is applied to each of the five tiers below.
					if (freight45 <= 0 ) {
						txt_freight45.setText("--");
					} else {
						txt_freight45.setText(String.valueOf(freight45));
					}

					if (freight100 <= 0 ) {
						txt_freight100.setText("--");
					} else {
						txt_freight100.setText(String.valueOf(freight100));
					}

					if (freight300 <= 0 ) {
						txt_freight300.setText("--");
					} else {
						txt_freight300.setText(String.valueOf(freight300));
					}

					if (freight500 <= 0 ) {
						txt_freight500.setText("--");
					} else {
						txt_freight500.setText(String.valueOf(freight500));
					}

					if (freight1000 <= 0 ) {
						txt_freight1000.setText("--");
					} else {
						txt_freight1000.setText(String.valueOf(freight1000));
					}
										
					// ValidDate must be in the form "2020-01-31T00:00:00+0800": the Z pattern
					// expects a numeric offset such as +0800. It is printed as "2020/01/31"
					// between two localized strings. Both formats use the device's default time
					// zone and locale.
					SimpleDateFormat fmtIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				    Date date = fmtIn.parse(ValidDate);		    
				    SimpleDateFormat outFomat = new SimpleDateFormat("yyyy/MM/dd");
				    String strValidDate = outFomat.format(date);
				    
				    strValidDate = getString(R.string.valid_date01) + " " + strValidDate + " " + getString(R.string.valid_date02);				   
					txt_valid_date.setText(strValidDate);

					// Both run only after every earlier step in this try succeeds; SetOtherCost
					// depends on ary_other_cost having been rebuilt above.
					SetOtherCost();
					SetClosingDay();
				} catch (Exception e) {
					e.printStackTrace();
					tm.ShowToast(getString(R.string.search_again));
				}
			}				
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the departure-day text from ClosingDay, which must have at least 13 characters. The
	 * flag for Sunday through Saturday sits at index 0, 2, 4, up to 12, and the characters in
	 * between are ignored.
	 */
	private void SetClosingDay() {
		String closingDayText = getString(R.string.departure_day) + " : ";

		// Example: a string with '1' at index 0 and index 12 and '0' at the other even positions
		// gives the label followed by Sunday and Saturday. A shorter string throws
		// StringIndexOutOfBoundsException, which the caller's catch turns into the search-again
		// toast.
		if (ClosingDay.substring(0,1).equals("1")) {
    		closingDayText +=" " + getString(R.string.search_result_sunday);
    	}

		if (ClosingDay.substring(2,3).equals("1")) {
			closingDayText +=" " + getString(R.string.search_result_monday);
    	}

		if (ClosingDay.substring(4,5).equals("1")) {
			closingDayText +=" " + getString(R.string.search_result_tuesday);
    	}

		if (ClosingDay.substring(6,7).equals("1")) {
			closingDayText +=" " + getString(R.string.search_result_wednesday);
    	}

		if (ClosingDay.substring(8,9).equals("1")) {
			closingDayText +=" " + getString(R.string.search_result_thursday);
    	}

		if (ClosingDay.substring(10,11).equals("1")) {
			closingDayText +=" " + getString(R.string.search_result_friday);
    	}

		if (ClosingDay.substring(12,13).equals("1")) {
			closingDayText +=" " + getString(R.string.search_result_saturday);
    	}

		txt_closing_day.setText(closingDayText);
	}

	/**
	 * Adds one row to lly_other_cost for each entry in ary_other_cost, showing name, value and
	 * currency.
	 */
	private void SetOtherCost() {
		// Clearing first means running SetDetailData again does not duplicate rows.
		lly_other_cost.removeAllViews();
		for (int i=0; i<ary_other_cost.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.item_freight_detail, null);
			TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
			TextView txt_price = (TextView) view.findViewById(R.id.txt_value);
			TextView txt_currency = (TextView) view.findViewById(R.id.txt_currency);

			txt_name.setText(ary_other_cost.get(i).get("Name"));
			txt_price.setText(ary_other_cost.get(i).get("Value"));
			txt_currency.setText(ary_other_cost.get(i).get("Currency"));

			lly_other_cost.addView(view);
		}
	}

	/**
	 * Returning false shows no menu at all, which is what happens for roles other than the two
	 * compared here. The export menu is shown to the first role in every case, and to the second
	 * role only when the quote's ID equals the logged-in account.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//登入为进出口公司或者货代公司才显示
		if (userRole.equals("進出口公司") || userRole.equals("海空貨運代理")) {
			if (userRole.equals("進出口公司")) {
				getMenuInflater().inflate(R.menu.menu_order_detail, menu);
			} else if (userRole.equals("海空貨運代理")) {
				// ID comes from SetDetailData, which runs in onCreate before the menu is built, so
				// it is set by the time this is called.
				if (userAccount.equals(ID)) {
					getMenuInflater().inflate(R.menu.menu_order_detail, menu);
				} else {
					getMenuInflater().inflate(R.menu.menu_empty, menu);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * The export item opens an email dialog and the home arrow acts like back; other items are not
	 * handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.export:
			final Dialog dialog = new Dialog(AirSearchDetailActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setContentView(R.layout.dialog_export_pdf);
			
			final LinearLayout lly_email = (LinearLayout) dialog.findViewById(R.id.lly_email);
			// The first row is prefilled with the stored user email, which may be "".
			lly_email.addView(AddEmailRow(userEmail));
			
			final ImageView img_add = (ImageView) dialog.findViewById(R.id.img_add);
			img_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Counts rows already in the layout, so there are at most five, including the
					// prefilled one.
					if (lly_email.getChildCount() >= 5) {
						tm.ShowToast(getString(R.string.search_detail_limit_five_mail));
					} else {
						lly_email.addView(AddEmailRow(""));	
					}			
				}
			});
	
			Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
			Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
			
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> aryEmail = new ArrayList<>();
					// Each child is the row returned by AddEmailRow. findViewById also matches the
					// view itself when its own id is edit_email.
					for (int i=0; i<lly_email.getChildCount(); i++) {
						View view = lly_email.getChildAt(i);
						EditText edit_email = (EditText) view.findViewById(R.id.edit_email);
						String strEmail = edit_email.getText().toString().trim();
						// Blank rows are skipped. The first non-blank invalid address shows a
						// toast and returns, so the dialog stays open and nothing is sent.
						if (!strEmail.equals("")) {
							if (!IsEmailValid(strEmail)) {
								tm.ShowToast(getString(R.string.search_detail_mail_format_error));
								return;
							} else {
								aryEmail.add(strEmail);
							}
						}
					}
					
					// The dialog is dismissed before the post starts, so the progress overlay on
					// the activity is what the user sees next.
					dialog.dismiss();

					// post pdf
					PostExportPDF(aryEmail);
				}
			});
			
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {					
					dialog.dismiss();
				}
			});

			dialog.show();
			
			return true;
				
		// Same result as onBackPressed: RESULT_OK with an empty Intent, then finish.
		case android.R.id.home:
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
			finish();
			return true;

		default:
			return false;
		}
	}

	/**
	 * Builds one email input row with suggestions from past recipients stored for this user. It
	 * returns the input view itself, not the inflated parent, and the caller adds that view to the
	 * dialog.
	 */
	private View AddEmailRow(String userEmail) {
		final View viewPlus = getLayoutInflater().inflate(R.layout.item_email_edit, null);
		final CustomAutoCompleteView edit_email = (CustomAutoCompleteView) viewPlus.findViewById(R.id.edit_email);
		// The height is set in pixels converted from 45 dp, so the row looks the same size on
		// screens of different density.
		int edit_height = (int) SizeUnitConverter.convertDpToPixel(45, this);
		edit_email.setHeight(edit_height);
		edit_email.setText(userEmail);
		
		//add TextWatch
		edit_email.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {									
			}	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void onTextChanged(CharSequence userInput, int start, int before, int count) {			
				// Rebuilt on every keystroke, and used as the adapter data in both branches below.
				final List<Map<String, String>> items = new ArrayList<>();
				
				// The database is queried twice for the same input when it matches, once to test
				// the size and once to keep the list. Each address goes under the key "email".
				if (dbOpen.GetEmailAddress(userId, userInput.toString()).size() > 0) {
					aryEmailAddress = dbOpen.GetEmailAddress(userId, userInput.toString());
					for (int i=0; i<aryEmailAddress.size(); i++) {
						final Map<String, String> item = new HashMap<>();
						item.put("email", aryEmailAddress.get(i));
						items.add(item);
					}
					
					// Both columns are bound to "email", and getView hides the second text view,
					// so each suggestion shows the address once.
					SimpleAdapter keywordAdapter = new SimpleAdapter(AirSearchDetailActivity.this,
		        			items, R.layout.item_auto_complete, new String[] {"email", "email"},
		        			new int[] {R.id.txt_chinese, R.id.txt_english}) {
		                @Override
		                public View getView(int position, View convertView, ViewGroup parent) {
		                    View view = super.getView(position, convertView, parent);
		                    View txt_english = view.findViewById(R.id.txt_english);
		                    txt_english.setVisibility(View.GONE);
		                    return view;
		                }
		            };
		            
		        edit_email.setAdapter(keywordAdapter);
				} else {
					SimpleAdapter keywordAdapter = new SimpleAdapter(AirSearchDetailActivity.this,
		        			items, R.layout.item_auto_complete, new String[] {"email", "email"},
		        			new int[] {R.id.txt_chinese, R.id.txt_english}) {
		                @Override
		                public View getView(int position, View convertView, ViewGroup parent) {
		                    View view = super.getView(position, convertView, parent);
		                    View txt_english = view.findViewById(R.id.txt_english);
		                    txt_english.setVisibility(View.GONE);
		                    return view;
		                }
		            };
		            
		        edit_email.setAdapter(keywordAdapter);
				}				
			}
		});
		
		// The position is looked up in the shared aryEmailAddress, which holds the suggestions
		// from the last text change in any row. An out-of-range position is caught and ignored.
		edit_email.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
            	String email = aryEmailAddress.get(position);
            	edit_email.setText(email);
            	}  catch (Exception e) {
    				e.printStackTrace();
    			} 
            }
        });
		
		// The slide-up animation is attached to the new input when the row is created.
		Animation animShiftUp = AnimationUtils.loadAnimation(this, R.anim.anim_shift_up);
		edit_email.setAnimation(animShiftUp);
		
		return edit_email;
	}

	/**
	 * Uses the platform email pattern; the caller trims the text before calling.
	 */
	boolean IsEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * Binds every view field once; it must run after setContentView and before any method that
	 * touches these fields.
	 */
	private void InitElement() {
		progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
		txt_carrier_chinese = (TextView) findViewById(R.id.txt_carrier_chinese);
		txt_carrier_english = (TextView) findViewById(R.id.txt_carrier_english);
		txt_star = (TextView) findViewById(R.id.txt_star);
		txt_currency = (TextView) findViewById(R.id.txt_currency);
		txt_closing_day = (TextView) findViewById(R.id.txt_closing_day);
		txt_freight45 = (TextView) findViewById(R.id.txt_freight45);
		txt_freight100 = (TextView) findViewById(R.id.txt_freight100);
		txt_freight300 = (TextView) findViewById(R.id.txt_freight300);
		txt_freight500 = (TextView) findViewById(R.id.txt_freight500);
		txt_freight1000 = (TextView) findViewById(R.id.txt_freight1000);
		img_star01 = (ImageView) findViewById(R.id.img_star01);
		img_star02 = (ImageView) findViewById(R.id.img_star02);
		img_star03 = (ImageView) findViewById(R.id.img_star03);
		img_star04 = (ImageView) findViewById(R.id.img_star04);
		img_star05 = (ImageView) findViewById(R.id.img_star05);
		lly_other_cost = (LinearLayout) findViewById(R.id.lly_other_cost);
		img_reward = (ImageView) findViewById(R.id.img_reward);
		img_favorite = (ImageView) findViewById(R.id.img_favorite);
		txt_company_name = (TextView) findViewById(R.id.txt_company_name);
		// txt_id is bound to the layout's txt_company_id view and shows the quote's ID value.
		txt_id = (TextView) findViewById(R.id.txt_company_id);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_phone = (TextView) findViewById(R.id.txt_phone);
		txt_email = (TextView) findViewById(R.id.txt_email);
		txt_valid_date = (TextView) findViewById(R.id.txt_valid_date);
		btn_contact_now = (Button) findViewById(R.id.btn_contact_now);
	}
}
