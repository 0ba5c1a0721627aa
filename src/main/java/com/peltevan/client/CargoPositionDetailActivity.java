/*
 * Shows one shipment's tracking detail on a map. It fills driver, vehicle, route and status text
 * from two maps passed in the launching Intent, then, unless the status is "0", fetches the
 * shipment's trail from a web service on a worker thread and draws markers on the UI thread.
 * QueryData refetches the detail record and hands it to RefreshCargoDetail, which updates the text
 * and, unless the new status is "0", calls GetLatLngAndDrawLine, which replaces aryLatLng and
 * calls DrawPolyline and MakeMarker. Status and CurrentLoc are shared fields that each refresh
 * overwrites. For Type "3" with status "1", timerRun counts seconds while the screen is resumed,
 * calls QueryData every 21 ticks, and QueryData's completion re-arms it.
 */
package com.peltevan.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CargoPositionDetailActivity extends AppCompatActivity {
	/**
	 * String values from the "mapGroupCargoInfo" extra; keys read are transportCompany,
	 * driverName, carNum, driverMobile, currentLoc, Lat and Lng.
	 */
	private HashMap<String, String> mapGroupCargoInfo;
	/**
	 * Values from the "mapChildCargoInfo" extra, read through toString(); trackingNum is read
	 * again on every request, so it must stay present for refreshes.
	 */
	private HashMap<String, Object> mapChildCargoInfo;
	private GoogleMap map;
	/**
	 * Trail points in service order: the first and last give the markers, and the last two give
	 * the car's heading.
	 */
	private ArrayList<LatLng> aryLatLng;
	private ToastManagement tm;
	/**
	 * The polyline currently on the map, removed before each redraw.
	 */
	private Polyline line;
	/**
	 * Status holds "0", "1" or "2" (not started, sending, arrived). CurrentLoc is set only by
	 * RefreshCargoDetail and used as the marker snippet, so markers drawn before the first detail
	 * refresh get a null snippet.
	 */
	private String Status, CurrentLoc;
	private ProgressWheel progress_wheel;
	private TextView txt_from, txt_to, txt_km_left, txt_name, txt_status, txt_address, txt_phone, txt_car, txt_company, txt_count_down;
	private RelativeLayout rly_info_switch, rly_phone;
	private LinearLayout lly_info_detail;
	private ImageView img_arrow;
	/**
	 * Set only in DrawPolyline, and only when the trail has at least two points.
	 */
	private LatLng latLngFirst, latLngLast;
	/**
	 * Value of the "Type" extra: "3" enables the auto-refresh countdown and "4" enables drawing
	 * the polyline.
	 */
	private String type;
	/**
	 * True between onResume and onPause; a query that finishes while paused checks it so it does
	 * not restart the countdown.
	 */
	private boolean isActive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cargo_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ImageView img_refresh = (ImageView) toolbar.findViewById(R.id.img_refresh);
		img_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refreshes the detail record, which in turn reloads the trail unless the new
				// status is "0".
				QueryData();
			}
		});
		setSupportActionBar(toolbar);

		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Both extras and "Type" must be present; getSerializableExtra returns null for a missing
		// extra, which would fail on the first get below.
		mapChildCargoInfo = (HashMap<String, Object>) getIntent().getSerializableExtra("mapChildCargoInfo");
		mapGroupCargoInfo = (HashMap<String, String>) getIntent().getSerializableExtra("mapGroupCargoInfo");
		type = getIntent().getExtras().getString("Type");

		// InitView must run before SetEvent and before any text is set, because both use the view
		// fields and the map it looks up.
		InitView();
		SetEvent();

		txt_company.setText(mapGroupCargoInfo.get("transportCompany"));
		txt_name.setText(mapGroupCargoInfo.get("driverName"));
		txt_car.setText(mapGroupCargoInfo.get("carNum"));
		txt_phone.setText(mapGroupCargoInfo.get("driverMobile"));
		// Each "/" in an address becomes a line break, so "A/B" shows "A" and "B" on separate
		// lines.
		txt_from.setText(mapChildCargoInfo.get("departAddress").toString().replace("/", "\n"));
		txt_to.setText(mapChildCargoInfo.get("arriveAddress").toString().replace("/", "\n"));

		// Created before any request starts, because the worker callbacks show their failure
		// toasts through it.
		tm = new ToastManagement(this);

		// A missing location arrives as the literal text "null", so the check compares text rather
		// than testing for a Java null.
		if (mapGroupCargoInfo.get("currentLoc").equals("null")) {
			txt_address.setText(getString(R.string.can_not_get_address));
		} else {
			txt_address.setText(mapGroupCargoInfo.get("currentLoc"));
		}

		// A status outside "0"–"2" leaves the status and visibility views as the layout defines
		// them.
		Status = mapChildCargoInfo.get("Status").toString();
		if (Status.equals("0")) {
			txt_status.setText(getString(R.string.not_starting));
			txt_status.setBackgroundColor(Color.parseColor("#b5b5b6"));
			txt_km_left.setVisibility(View.GONE);
			txt_address.setVisibility(View.GONE);
		} else if (Status.equals("1")) {
			txt_status.setText(getString(R.string.sending));
			txt_status.setBackgroundColor(Color.parseColor("#fccb00"));
			txt_km_left.setVisibility(View.VISIBLE);
			txt_km_left.setText(getString(R.string.remaining) + mapChildCargoInfo.get("kmLeft").toString() + getString(R.string.kilometer));
			txt_address.setVisibility(View.VISIBLE);
		} else if (Status.equals("2")) {
			txt_status.setText(getString(R.string.arrived));
			txt_status.setBackgroundColor(Color.parseColor("#6699cc"));
			txt_km_left.setVisibility(View.GONE);
			txt_address.setVisibility(View.GONE);
		}

		if (Status.equals("0")) {
			// With no trail to show, the camera centres on the saved country coordinates at zoom
			// 12; if nothing was saved, both default to 0.
			SharedPreferences currentCountryPreferences = getSharedPreferences("currentCountryPreferences", MODE_PRIVATE);
			float lat = currentCountryPreferences.getFloat("lat", 0);
			float lon = currentCountryPreferences.getFloat("lon", 0);

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12));
		} else {
			// Lat and Lng are parsed from strings, and non-numeric text throws here. Zoom 15
			// persists, because MakeMarker later animates to the last trail point at the current
			// zoom.
			LatLng latLng = new LatLng(Double.parseDouble(mapGroupCargoInfo.get("Lat")), Double.parseDouble(mapGroupCargoInfo.get("Lng")));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
			GetLatLngAndDrawLine();
		}

		// 使用 Google Analytics
		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName(getString(R.string.cargo_position_detail));
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	// 在OnResume方法执行百度统计
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		isActive = true;

		// The countdown only runs for Type "3" shipments in transit; the first tick comes after
		// 500 ms.
		if (type.equals("3")) {
			if (Status.equals("1")) {
				mHandlerTime.postDelayed(timerRun, 500);
			}
		}
	}

	// 在OnPause方法执行百度统计
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		isActive = false;

		// Cancels any pending tick so nothing refreshes while paused; a request already in flight
		// still finishes, but isActive stops it from re-arming the timer.
		mHandlerTime.removeCallbacks(timerRun);
	}

	@Override
	public void onBackPressed() {
		// -1 is RESULT_OK; the toolbar home button returns the same result.
		setResult(-1, new Intent());
		finish();
	}

	/**
	 * Called only from DrawPolyline once latLngFirst and latLngLast are set. In transit it adds
	 * one car marker at the last point, turned toward the direction of travel; when arrived it
	 * adds destination and origin markers. For status "0" it adds none but still moves the camera.
	 */
	private void MakeMarker(String address) {
		if (Status.equals("1")) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latLngLast);
			markerOptions.title(getString(R.string.current_location));

			if (aryLatLng.size() > 1) {
				LatLng ll01 = aryLatLng.get(aryLatLng.size() - 2);
				LatLng ll02 = aryLatLng.get(aryLatLng.size() - 1);
				Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.icon_car03);
				// Bearing in degrees clockwise from north, from the second-to-last point to the
				// last; heading due east gives 90.
				float angle = (float) angleFromCoordinate(ll01.latitude, ll01.longitude, ll02.latitude, ll02.longitude);

				Matrix matrix = new Matrix();
				// Rotating about the bitmap centre enlarges the bounds for angles that are not
				// multiples of 90, so the anchor below keeps the car centred on the position.
				matrix.setRotate(angle, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);
				Bitmap bmResult = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix, true);
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmResult));
				markerOptions.anchor((float) 0.5, 0.5f);
			} else {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car03));
			}

			markerOptions.snippet(address);
			map.addMarker(markerOptions);
		} else if (Status.equals("2")) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latLngLast);
			markerOptions.title(getString(R.string.last_position));
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_to));
			markerOptions.snippet(address);
			map.addMarker(markerOptions);

			MarkerOptions markerOptions1 = new MarkerOptions();
			markerOptions1.position(latLngFirst);
			markerOptions1.title(getString(R.string.quote_management_from_location));
			markerOptions1.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_from));
			markerOptions1.snippet(address);
			map.addMarker(markerOptions1);
		}

		// Keeps the current zoom and only pans to the latest point.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngLast, map.getCameraPosition().zoom));
	}

	private void QueryData() {
		String trackingNum = "";
		try {
			// Single quotes are doubled because the number sits inside a quoted OData string
			// literal, so O'1 becomes O''1 before URL encoding.
			trackingNum = URLEncoder.encode(mapChildCargoInfo.get("trackingNum").toString().replace("'", "''"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The spinner is hidden again in the worker's finally block, on the UI thread.
		progress_wheel.setVisibility(View.VISIBLE);
		final String serverUrl = "https://www.shipping-portal.example/api/odata/vw_Transportation_Client/Func.GetTransportationDetail(tkn='" + trackingNum + "')";
		Log.i("YOzUrl", serverUrl);
		// Networking runs off the main thread; every view change is posted back with
		// runOnUiThread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(serverUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");

					// 設置Basic Authentication
					SharedPreferences pref = Application.getPreferences();
					// Basic authentication header built from the stored "user:password" pair,
					// Base64-encoded.
					String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
					String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
					connection.setRequestProperty("Authorization", basicAuth);

					// Only a 200 response is parsed; the body is expected to be an object whose
					// "value" member is an array of detail records.
					if (connection.getResponseCode() == 200) {
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						final JsonElement rootElement = parser.parse(reader);
						reader.close();
						final JsonArray jsonResult = rootElement.getAsJsonObject().get("value").getAsJsonArray();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The array is passed as text because RefreshCargoDetail parses it
								// again with org.json.
								RefreshCargoDetail(jsonResult.toString());
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast("資料載入失敗");
							}
						});
					}
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast("資料載入失敗，請檢查網路狀態");
						}
					});
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					// This runnable is posted after the RefreshCargoDetail one from the same
					// thread, so it sees the refreshed Status. Removing callbacks first keeps at
					// most one pending tick, and the 100 ms delay restarts the countdown only
					// while the screen is active, Type is "3" and the shipment is still in
					// transit.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress_wheel.setVisibility(View.INVISIBLE);
							mHandlerTime.removeCallbacks(timerRun);
							if (isActive && type.equals("3") && Status.equals("1")) {
								mHandlerTime.postDelayed(timerRun, 100);
							}
						}
					});
				}
			}
		};
		thread.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button is handled; any other item returns false for default handling.
		boolean isSelected = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(-1, new Intent());
				finish();

				isSelected = true;
				break;
		}
		return isSelected;
	}

	/**
	 * Each record overwrites the same views, so with several records the last one wins. Reads
	 * whose results are discarded still throw JSONException when their key is missing, which
	 * abandons the rest of the refresh.
	 */
	private void RefreshCargoDetail(String result) {
		JSONArray jsonCargoDataDetail;
		try {
			jsonCargoDataDetail = new JSONArray(result);
			for (int i = 0; i < jsonCargoDataDetail.length(); i++) {
				JSONObject value = jsonCargoDataDetail.getJSONObject(i);
				value.getString("LastUpdate");
				value.getString("TrackingNumber");
				double KMleft = value.getDouble("KMleft");
				value.getString("Latitude");
				value.getString("Longitude");
				String CarNum = value.getString("CarNum");
				String CorpName = value.getString("CorpName");
				String Contact = value.getString("Contact");
				String Mobile = value.getString("Mobile");
				value.getString("CustomerId");
				value.getInt("KM_HRs");
				String Location_From = value.getString("Location_From");
				String Location_To = value.getString("Location_To");
				// Overwrites the shared fields that MakeMarker and the timer rely on.
				Status = value.getString("Status");
				CurrentLoc = value.getString("CurrentLoc");

				txt_from.setText(Location_From);
				txt_to.setText(Location_To);
				txt_company.setText(CorpName);
				txt_name.setText(Contact);
				txt_car.setText(CarNum);
				txt_phone.setText(Mobile);
				if (CurrentLoc.equals("null")) {
					txt_address.setText(getString(R.string.can_not_get_address));
				} else {
					txt_address.setText(CurrentLoc);
				}

				if (Status.equals("0")) {
					txt_status.setText(getString(R.string.not_starting));
					txt_status.setBackgroundColor(Color.parseColor("#b5b5b6"));
					txt_km_left.setVisibility(View.GONE);
				} else if (Status.equals("1")) {
					txt_status.setText(getString(R.string.sending));
					txt_status.setBackgroundColor(Color.parseColor("#fccb00"));
					txt_km_left.setVisibility(View.VISIBLE);
					// KMleft is a double, so 12 kilometres prints as "12.0".
					txt_km_left.setText(getString(R.string.remaining) + KMleft + getString(R.string.kilometer));
				} else if (Status.equals("2")) {
					txt_status.setText(getString(R.string.arrived));
					txt_status.setBackgroundColor(Color.parseColor("#6699cc"));
					txt_km_left.setVisibility(View.GONE);
				}
			}

			// Uses the status of the last record; an empty array leaves Status at its previous
			// value, and that value decides whether the trail reloads.
			if (!Status.equals("0")) {
				GetLatLngAndDrawLine();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void GetLatLngAndDrawLine() {
		progress_wheel.setVisibility(View.VISIBLE);
		// The list is emptied here, and the worker thread builds a fresh list that replaces it on
		// the UI thread, so stale points are never drawn.
		if (aryLatLng == null) {
			aryLatLng = new ArrayList<LatLng>();
		} else {
			aryLatLng.clear();
		}
		String trackingNum = "";
		try {
			trackingNum = URLEncoder.encode(mapChildCargoInfo.get("trackingNum").toString().replace("'", "''"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Trail endpoint for the same tracking number, with the same quote doubling and encoding
		// as the detail request.
		final String serverUrl = "https://www.shipping-portal.example/api/odata/Transportation_LocTracking/Func.GetTrackingTrail(tkn='" + trackingNum + "')";
		Log.i("YOzURL", serverUrl);
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {

					URL url = new URL(serverUrl);

					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");

					// 設置Basic Authentication
					SharedPreferences pref = Application.getPreferences();
					String userCredentials = pref.getString("UserName", "") + ":" + pref.getString("Password", "");
					String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));
					connection.setRequestProperty("Authorization", basicAuth);

					if (connection.getResponseCode() == 200) {
						JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
						JsonParser parser = new JsonParser();
						JsonElement rootElement = parser.parse(reader);
						reader.close();
						JsonArray jsonResult = rootElement.getAsJsonObject().get("value").getAsJsonArray();
						// Built only on the worker thread and handed to aryLatLng on the UI
						// thread, so the map code never sees a half-filled list.
						final ArrayList<LatLng> points = new ArrayList<LatLng>();

						for (int i = 0; i < jsonResult.size(); i++) {
							JsonObject jo = jsonResult.get(i).getAsJsonObject();
							// Coordinates arrive as strings and are parsed one record at a time,
							// in service order.
							double latitude = Double.parseDouble(jo.get("Latitude").getAsString());
							double longitude = Double.parseDouble(jo.get("Longitude").getAsString());
							LatLng location = new LatLng(latitude, longitude);
							points.add(location);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Removes the old line and clears every marker so repeated
								// refreshes don't stack drawings.
								if (line != null) {
									line.remove();
								}
								map.clear();
								aryLatLng = points;
								DrawPolyline();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tm.ShowToast("Get path failed.");
							}
						});
					}
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tm.ShowToast("Get path failed, please check the network status.");
						}
					});
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress_wheel.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		};
		thread.start();
	}

	private void DrawPolyline() {
		// The polyline is drawn only for Type "4": blue, width 8, geodesic, through every trail
		// point in order.
		if (type.equals("4")) {
			PolylineOptions plo = new PolylineOptions().width(8).color(Color.BLUE).geodesic(true);

			for (int i = 0; i < aryLatLng.size(); i++) {
				LatLng point = aryLatLng.get(i);
				plo.add(point);
			}

			line = map.addPolyline(plo);
		}

		// Markers need a distinct first and last point, so a trail of zero or one point adds no
		// markers and leaves the camera where it is.
		if (aryLatLng.size() > 1) {
			latLngFirst = aryLatLng.get(0);
			latLngLast = aryLatLng.get(aryLatLng.size() - 1);
			MakeMarker(CurrentLoc);
		}
	}

	/**
	 * Returns the distance in metres between two points using Location.distanceTo; the provider
	 * names passed to the constructors only label the objects.
	 */
	private float distanceBetween(LatLng latLng1, LatLng latLng2) {
		Location location1 = new Location("1");
		location1.setLatitude(latLng1.latitude);
		location1.setLongitude(latLng1.longitude);

		Location location2 = new Location("2");
		location2.setLatitude(latLng2.latitude);
		location2.setLongitude(latLng2.longitude);

		return location1.distanceTo(location2);
	}

	/**
	 * Computes the initial great-circle bearing from the first point to the second.
	 */
	private double angleFromCoordinate(double lat1, double long1, double lat2, double long2) {
		// trigonometric functions expect radians
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(long2 - long1);

		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

		// atan2 yields −180 to 180 degrees after conversion; adding 360 and taking the remainder
		// maps this to 0–360, so −90 becomes 270 (west).
		double brng = Math.atan2(y, x);

		brng = Math.toDegrees(brng);
		brng = (brng + 360) % 360;

		return brng;
	}

	private void SetEvent() {
		// Toggles the detail panel and flips the arrow icon to match its state.
		rly_info_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (lly_info_detail.getVisibility() == View.VISIBLE) {
					lly_info_detail.setVisibility(View.GONE);
					img_arrow.setRotation(0);
				} else {
					lly_info_detail.setVisibility(View.VISIBLE);
					img_arrow.setRotation(180);
				}
			}
		});

		rly_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls the number shown on screen, which a detail refresh may have replaced;
				// ACTION_CALL dials directly and needs the CALL_PHONE permission. An empty number
				// does nothing.
				String phoneNum = txt_phone.getText().toString();
				if (!phoneNum.equals("")) {
					Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
					startActivity(call);
				}
			}
		});
	}

	private void InitView() {
		// The map must be obtained here, because onCreate moves its camera right after InitView
		// returns.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		txt_from = (TextView) findViewById(R.id.txt_from);
		txt_to = (TextView) findViewById(R.id.txt_to);
		txt_km_left = (TextView) findViewById(R.id.txt_km_left);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_status = (TextView) findViewById(R.id.txt_status);
		txt_address = (TextView) findViewById(R.id.txt_address);
		txt_phone = (TextView) findViewById(R.id.txt_phone);
		txt_car = (TextView) findViewById(R.id.txt_car);
		txt_company = (TextView) findViewById(R.id.txt_company);
		txt_count_down = (TextView) findViewById(R.id.txt_count_down);
		rly_info_switch = (RelativeLayout) findViewById(R.id.rly_info_switch);
		lly_info_detail = (LinearLayout) findViewById(R.id.lly_info_detail);
		img_arrow = (ImageView) findViewById(R.id.img_arrow);
		progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		rly_phone = (RelativeLayout) findViewById(R.id.rly_phone);
	}

	/**
	 * Runs on the main looper through mHandlerTime. Each tick increments walkTime and schedules
	 * the next tick one second later. When walkTime reaches a multiple of 21 it cancels that next
	 * tick and starts QueryData, whose completion re-arms the timer. Otherwise it shows the
	 * seconds left: walkTime 2 shows 19 and walkTime 20 shows 1.
	 */
	private final Runnable timerRun = new Runnable() {
		@Override
		public void run() {
			walkTime++;
			mHandlerTime.postDelayed(this, 1000);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (walkTime % 21 == 0) {
						mHandlerTime.removeCallbacks(timerRun);
						QueryData();
						tm.ShowToast("更新位置中...");
						txt_count_down.setText("0");
						txt_count_down.setVisibility(View.GONE);
					} else {
						txt_count_down.setVisibility(View.VISIBLE);
						String countDown = "" + (21 - (walkTime % 21));
						// countDown is used as the format string and the extra argument is
						// ignored, so the text is the number unchanged.
						txt_count_down.setText(String.format(countDown, 2));
					}
				}
			});
		}
	};
	/**
	 * Never reset, so the counter keeps climbing across cycles; after the refresh at 21 the next
	 * cycle shows 20 at 22 and refreshes again at 42.
	 */
	private int walkTime = 1;
	/**
	 * Created while the activity is constructed on the main thread, so its callbacks run on the UI
	 * thread.
	 */
	private Handler mHandlerTime = new Handler();
}
