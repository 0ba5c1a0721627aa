/*
 * Shows a full-screen splash screen that prepares local reference data, then opens the next
 * screen. On launch it applies a saved locale, reads an optional deep-link target and starts an
 * IP-based location lookup on its own thread. If a last-update timestamp exists and all five local
 * reference tables have rows, it only fetches the latest app version. Otherwise it downloads six
 * reference lists one after another through BackgroundWorker_Get: each getResult call stores one
 * list and starts the next request, and the last one writes everything to the database. Every path
 * ends in goto_main_page, which picks the screen to open.
 */
package com.peltevan.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.model.Constant;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.DBManager;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.PublicTools;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.VersionData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/**
 * Receives each download's result through getResult, which it implements as BackgroundWorker_Get's
 * callback.
 */
public class WelcomeActivity extends Activity implements BackgroundWorker_Get.AsyncCallBack{
	private TextView txt_initial; //初始化狀態
	private int count; //更新地點筆數
	/**
	 * Value of the "act" query parameter from the launching link, or "" when there is none;
	 * goto_main_page uses it to choose the screen.
	 */
	private String target;
	
	/**
	 * Label of the request in flight, set just before each BackgroundWorker_Get starts; getResult
	 * compares it to tell which list it received, so each label must match the string checked
	 * there.
	 */
	private String downloadData;
	/**
	 * Results held in memory until the last request returns, then written to the database
	 * together.
	 */
	private JsonArray jsonCity;
	private JsonArray jsonOceanShippingLoc;
	private JsonArray jsonAirLoc;
	private JsonArray jsonAirCarrier;
	private JsonArray jsonOceanCarrier;
	private JsonArray jsonOtherExpense;
	private ToastManagement tm;
	private DBOpen dbOpen;
	private DBManager dbManager;
	private SharedPreferences pref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.welcome_activity);
		
		// Clears push and order state that static Constant fields may still hold from an earlier
		// run.
		Constant.pushParameter = null;
		Constant.pushMessage = null;
		Constant.currentOrderId = null;
		
		//開啟Service
		Intent startIntent = new Intent(WelcomeActivity.this, Constant.class);
        startService(startIntent);
		
		tm = new ToastManagement(WelcomeActivity.this);
		
		//切換語系
		SharedPreferences currentCountryPreferences = getSharedPreferences("currentCountryPreferences", 0);
		// Both values default to "", so the locale is changed only when both were saved earlier.
		String language = currentCountryPreferences.getString("language", "");
		String country = currentCountryPreferences.getString("country", "");
		
		if (!language.equals("") && !country.equals("")) {
			Locale myLocale = new Locale(language, country);
	        Locale.setDefault(myLocale);
	        Configuration config = new Configuration();
	        config.locale = myLocale;
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		txt_initial = (TextView) findViewById(R.id.txt_initial);
		
		count = 0;
		
		// 由連結啟動時取得目標頁面
		String temp = "";
		try {
			// A launch without link data gives null data, and the NullPointerException is
			// swallowed, so target stays "".
			temp = getIntent().getData().getQueryParameter("act");
		} catch (NullPointerException e) { }
		// getQueryParameter returns null when the link has no "act" parameter; normalising it to
		// "" lets goto_main_page call equals safely.
		if (temp == null) {
			temp = "";
		}
		target = temp;
		
		dbOpen = new DBOpen(WelcomeActivity.this);
		
        dbManager = new DBManager(WelcomeActivity.this);
		
		pref = Application.getPreferences();
		
		//先檢查資料庫資料是否存在，再檢查版本更新時間並更新資料
		Cursor cursor = new DBManager(WelcomeActivity.this).QueryBySQL("SELECT COUNT(*) FROM tOceanShippingLoc;");
		// COUNT(*) always returns one row, so moveToFirst puts the cursor on the count, read as a
		// string such as "0".
		cursor.moveToFirst();
		String strNumOfOceanLocData = cursor.getString(0);
		cursor.close();
		cursor = new DBManager(WelcomeActivity.this).QueryBySQL("SELECT COUNT(*) FROM tAirportsLoc;");
		cursor.moveToFirst();
		String strNumOfAirLocData = cursor.getString(0);
		cursor.close();
		
		//先更新目前國家位置設定
		GetCurrentCountry();
		
		SharedPreferences dataPref = getSharedPreferences("dataPref", 0);
		// Downloads are skipped only when the "timestamp" key exists (the -1 default means it was
		// never written) and none of the five counts is "0". For example, an empty airport table
		// forces the full download even when a timestamp exists.
		if(dataPref.getLong("timestamp", -1) != -1 && !strNumOfOceanLocData.equals("0") && !strNumOfAirLocData.equals("0") && !dbOpen.GetAirCarrierQuantity().equals("0") && !dbOpen.GetOceanCarrierQuantity().equals("0") && !dbOpen.GetOtherExpenseQuantity().equals("0")) {
			QueryVersionCode();
		} else {
			txt_initial.setText(getString(R.string.port_airport_download) + "...0%");
			QueryCityData();
		}
		
		// Runs on every launch, but after the first run the marker key is already set, so the
		// preferences are cleared only once.
		CheckLogoutAccount();
		
		// Get tracker.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        
        // Set screen name.
        t.setScreenName(getString(R.string.welcome_page));

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/*
	 * 20160126: 將之前版本的登入狀態強制登出
	 */
	private void CheckLogoutAccount() {
		SharedPreferences logoutPreferences = getSharedPreferences("Logout", 0);
		// An empty marker means the clean-up has not run yet on this install.
		if ( logoutPreferences.getString("20160126", "").equals("") ) {
			SharedPreferences pref = Application.getPreferences();
			SharedPreferences.Editor PE = pref.edit();
			// Clears every entry in the application-wide preferences, including any saved sign-in
			// state.
			PE.clear();
			PE.commit();
			
			SharedPreferences notificationData = getSharedPreferences("Notification", 0);
			notificationData.edit().putString("unread", "").commit();
			notificationData.edit().putString("deliveryMethodOcean", "").commit();
			notificationData.edit().putString("deliveryMethodAir", "").commit();
			notificationData.edit().putString("quoteReturn", "").commit();
			notificationData.edit().putString("clearance", "").commit();
			
			// Writing the marker last means that if the clean-up stops before this line, it runs
			// again on the next launch.
			logoutPreferences.edit().putString("20160126", "Y").commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		StatService.onPause(this);
	}
	
	void goto_main_page() {
		// The flag is "" on a first install; it is set to "2" once the introduction has been
		// shown.
		SharedPreferences firstTimePreferences = getSharedPreferences("firstTimePreferences", 0);
		String temp = firstTimePreferences.getString("firstTimePreferences", "");
		
		// A link whose "act" names the reset-password screen opens it by class name and passes the
		// link's "uid" parameter. Any other target is ignored and the normal flow runs.
		if ( target.equals("com.peltevan.client.ResetPasswordActivity") ) {
			Intent intent;
			try {
				intent = new Intent(WelcomeActivity.this, Class.forName(target));
				Bundle b = new Bundle();
	        	b.putString("uid", getIntent().getData().getQueryParameter("uid") );
				intent.putExtras(b);
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) { }
		} else {
			// 第一次安裝先進入介紹頁面
			if ( temp.equals("") || temp.equals("1")) { 
				// Saving "2" before leaving stops the introduction from showing on later launches.
				// A saved "1" is treated the same as a first run.
				firstTimePreferences.edit().putString("firstTimePreferences", "2").commit();
				Intent i = new Intent(WelcomeActivity.this,  WelcomeIntroductionActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(WelcomeActivity.this,  BodyActivity.class);
				startActivity(i);
				finish();
			}
		}
	}
	
	/**
	 * Runs the request on a new thread because the network call blocks. The version number and
	 * file URL go into static VersionData fields for other screens to read.
	 */
	private void QueryVersionCode() {
		txt_initial.setText(getString(R.string.get_version));
		
		Thread d = new Thread()
		{
			public void run()
			{
				HttpURLConnection conn = null;
				try
				{
					URL url = new URL("https://shipping-app.example/api/odata/AppVersions/Func.GetLastest()");
					
					// 建立request
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET"); 
					
					// 取得http response code
					int code = conn.getResponseCode();
					
					// Any other status code is only logged, so VersionData keeps whatever values
					// it had before.
					if(code == 200)
					{
						// 如果正常, 取得結果
						
						// 取得檔案內容
						JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
						
						// 解析http response成json object
						JsonParser parser = new JsonParser();
						JsonElement jsonEl = parser.parse(reader); 
						
						// 解析VersionNum
						String VersionNum = jsonEl.getAsJsonObject().get("VersionNum").getAsString();
						
						// 解析FileUrl
						String FileUrl = jsonEl.getAsJsonObject().get("FileUrl").getAsString();
						
						reader.close();
						// These fields are set only after both JSON fields parse. A missing field
						// throws a RuntimeException, which is caught below.
						VersionData.VersionNum = VersionNum;
						VersionData.FileUrl = FileUrl;
						
					}
					else
					{
						Log.i("YOzErrorCode",code+"");
					}
				} 
				catch (IOException e){
					e.printStackTrace();
				}
				catch (RuntimeException e) {
					e.printStackTrace();
				}
				finally
				{
					if (conn != null) {
						conn.disconnect();
					}
					// Because this is in finally, the app moves on after success, an HTTP error or
					// a parse failure alike. Note that it is called from the worker thread, not
					// the UI thread.
					goto_main_page();
				}
			}
		};
		
		d.start();
	}
	
	/**
	 * First step of the download chain; getResult starts the next request once this result
	 * arrives.
	 */
	private void QueryCityData() {
		try {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			// The keys name the server function and its filter, which BackgroundWorker_Get uses to
			// build the request.
			hashMap.put("ClassName", "Freight/Func.GetDistricts");
			hashMap.put("Filter", "()");
			hashMap.put("Destination", "");
			downloadData = "QueryCityData";
			new BackgroundWorker_Get(WelcomeActivity.this).execute(hashMap);
		}
		catch (Exception e) { }
	}
	
	private void QueryAirportsData() {
		try {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("ClassName", "Freight/Func.GetAirports");
			hashMap.put("Filter", "()");
			hashMap.put("Destination", "");
			downloadData = "QueryAirportsData";
			new BackgroundWorker_Get(WelcomeActivity.this).execute(hashMap);
		}
		catch (Exception e) { }
	}
	
	/**
	 * 抓取Transport Loc
	 */
	private void QueryOceanShippingLocData() {
		try {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("ClassName", "Freight/Func.GetPorts");
			hashMap.put("Filter", "()");
			hashMap.put("Destination", "");
			downloadData = "QueryOceanShippingLocData";
			new BackgroundWorker_Get(WelcomeActivity.this).execute(hashMap);
		}
		catch (Exception e) { }
	}
	
	private void QueryAirCarrier() {
		try {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("ClassName", "Freight/Func.Quotation_GetCarrier");
			// Air and ocean carriers use the same function and differ only in the DeliveryMethod
			// filter (2 or 1).
			hashMap.put("Filter", "(DeliveryMethod=2)");
			hashMap.put("Destination", "");
			downloadData = "QueryAirCarrier";
			new BackgroundWorker_Get(WelcomeActivity.this).execute(hashMap);
		}
		catch (Exception e) { }
	}
	
	private void QueryOceanCarrier() {
		try {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("ClassName", "Freight/Func.Quotation_GetCarrier");
			hashMap.put("Filter", "(DeliveryMethod=1)");
			hashMap.put("Destination", "");
			downloadData = "QueryOceanCarrier";
			new BackgroundWorker_Get(WelcomeActivity.this).execute(hashMap);
		}
		catch (Exception e) { }
	}
	
	private void QueryOtherExpense() {
		try {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("ClassName", "Freight/Func.Quotation_GetExpenseList");
			// Besides the empty argument list, the filter string carries a query option that
			// orders the expense list by DisplayOrder.
			hashMap.put("Filter", "()?$orderby=DisplayOrder");
			hashMap.put("Destination", "");
			// This label differs from the method name, and getResult checks exactly
			// "OtherExpense".
			downloadData = "OtherExpense";
			new BackgroundWorker_Get(WelcomeActivity.this).execute(hashMap);
		}
		catch (Exception e) { }
	}

	@Override
	public void getResult(final JsonArray result) {
		// A null result at any step shows a failure toast and moves on to the next screen. The
		// partial downloads are dropped and the database is left unchanged.
		if ( result != null ) {
			Thread thread = new Thread() {
				public void run()
				{
					// The branches form the fixed chain City → ports → airports → air carriers →
					// other expenses → ocean carriers. Each branch saves its list and calls the
					// next Query method on the UI thread, which also resets downloadData.
					if ( downloadData.equals("QueryCityData") ) {
						jsonCity = result;
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// The progress figures are random values inside a fixed band for
								// each step. For example, after the city list the screen shows
								// somewhere from 10% to 20%.
								txt_initial.setText(getString(R.string.port_airport_download) + "..." + PublicTools.randInt(10, 20) + "%");
								
								QueryOceanShippingLocData();
							}
						});
					} else if ( downloadData.equals("QueryOceanShippingLocData") ) {
						jsonOceanShippingLoc = result;
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								txt_initial.setText(getString(R.string.port_airport_download) + "..." + PublicTools.randInt(30, 40) + "%");
								
								QueryAirportsData();
							}
						});
					} else if ( downloadData.equals("QueryAirportsData") ) {
						jsonAirLoc = result;
						
						runOnUiThread(new Runnable() {
							public void run()
							{
								txt_initial.setText(getString(R.string.port_airport_download) + "..." + PublicTools.randInt(50, 60) + "%");
								
								QueryAirCarrier();
							}
						});
					} else if ( downloadData.equals("QueryAirCarrier") ) {
						jsonAirCarrier = result;
						
						runOnUiThread(new Runnable() {
							public void run()
							{
								txt_initial.setText(getString(R.string.port_airport_download) + "..." + PublicTools.randInt(70, 80) + "%");
								
								QueryOtherExpense();
							}
						});
					} else if ( downloadData.equals("OtherExpense") ) {
						jsonOtherExpense = result;
						
						runOnUiThread(new Runnable() {
							public void run()
							{
								txt_initial.setText(getString(R.string.port_airport_download) + "..." + PublicTools.randInt(90, 95) + "%");
								
								QueryOceanCarrier();
							}
						});
					} else if ( downloadData.equals("QueryOceanCarrier") ) {
						jsonOceanCarrier = result;
						
						runOnUiThread(new Runnable() {
							public void run()
							{
								// Runs only after all six lists have arrived, so every field used
								// below is filled.
								txt_initial.setText(R.string.data_write);
								
								// 先將原先DB刪除
					            dbManager.Delete("tOceanShippingLoc");
					            
								// count adds up the two InsertData return values. For example, 300
								// ports and 100 airports give 400, which is saved under "count".
								count =  dbManager.InsertData("tOceanShippingLoc", jsonOceanShippingLoc);
					            
								// 先將原先DB刪除
					            dbManager.Delete("tAirportsLoc");
					            
								count += dbManager.InsertData("tAirportsLoc", jsonAirLoc);
								
								//寫入最後更新時間及更新地點數量
								SharedPreferences dataPref = getSharedPreferences("dataPref", 0);
								// The timestamp is written here, after the port and airport
								// inserts. onCreate treats its presence as proof that the earlier
								// download finished.
								dataPref.edit().putLong("timestamp", System.currentTimeMillis()).commit();
								dataPref.edit().putInt("count", count).commit();
								
								dbOpen.DeleteCityData();
								dbOpen.AddCityData(jsonCity);
								dbOpen.DeleteAirCarrier();
								dbOpen.DeleteOceanCarrier();
								dbOpen.AddAirCarrier(jsonAirCarrier);
								dbOpen.AddOceanCarrier(jsonOceanCarrier);
								
								// 先將原先DB刪除
					            dbOpen.DeleteOtherExpense();
								dbOpen.AddOtherExpense(jsonOtherExpense);
								
								tm.ShowToast(getString(R.string.preference_update_success));
								goto_main_page();
							}
						});
					}
				}
			};
			
			thread.start();
		} else {
			// Moves on to the next screen, so a failed download does not keep the user on the
			// splash screen; the next launch tries again because the tables or timestamp are still
			// missing.
			tm.ShowToast(getString(R.string.preference_update_failed));
		    
			goto_main_page();
		}
	}
	
	/*
	 * 取得目前使用者所在位置
	 */
	private void GetCurrentCountry() {
		// Runs alongside the version or data download and does not block them. The values it saves
		// are read by other parts of the app.
		Thread d = new Thread()
		{
			public void run()
			{
				HttpURLConnection conn = null;
				try
				{
					URL url = new URL("http://ip-api.com/json");
					
					// 建立request
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET"); 
					
					// 取得http response code
					int code = conn.getResponseCode();
					
					if(code == 200)
					{
						// 如果正常, 取得結果
						
						// 取得檔案內容
						JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
						
						// 解析http response成json object
						JsonParser parser = new JsonParser();
						JsonElement jsonEl = parser.parse(reader); 
						
						reader.close();
						
						// 確認狀態是否為OK
						if(jsonEl.getAsJsonObject().get("status").getAsString().equals("fail"))
						{
							// On a "fail" status this path also calls goto_main_page, on top of
							// the call the main flow makes.
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									tm.ShowToast(getString(R.string.get_current_location_fail));
									goto_main_page();
								}
							});
						} else {
							//取得使用者現在所在位置
							String currentCountry = jsonEl.getAsJsonObject().get("country").getAsString();
		
							//取得目前所在城市
							String currentCity = jsonEl.getAsJsonObject().get("city").getAsString();
							
							//取得目前所在國家的簡寫
							String countryCode = jsonEl.getAsJsonObject().get("countryCode").getAsString();
		
							//取得查詢的IP
							String queryIP = jsonEl.getAsJsonObject().get("query").getAsString();
							
							float lat = jsonEl.getAsJsonObject().get("lat").getAsFloat();
							
							float lon = jsonEl.getAsJsonObject().get("lon").getAsFloat();
							
							// The country name is rewritten to this form before it is uppercased,
							// so it is saved as "U.S.A.".
							if ( currentCountry.equals("United States") )
								currentCountry = "U.S.A.";
		
							// Stored uppercased, for example "JAPAN", so code that compares it
							// must use the same case.
							currentCountry = currentCountry.toUpperCase();
		
							SharedPreferences currentCountryPreferences = getSharedPreferences("currentCountryPreferences", 0);
							
							// Each value is committed on its own. A failure part-way leaves the
							// earlier keys written and the later ones unchanged.
							currentCountryPreferences.edit().putString("currentCountry", currentCountry).commit();
							currentCountryPreferences.edit().putString("currentCity", currentCity).commit();
							currentCountryPreferences.edit().putString("countryCode", countryCode).commit();
							currentCountryPreferences.edit().putString("queryIP", queryIP).commit();
							
							currentCountryPreferences.edit().putFloat("lat", lat).commit();
							currentCountryPreferences.edit().putFloat("lon", lon).commit();
						}
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								tm.ShowToast(getString(R.string.get_current_location_error));
							}
						});
					}
				} 
				catch (IOException e){
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							tm.ShowToast(getString(R.string.get_current_location_error_check_network));
						}
					});
					
					e.printStackTrace();
				} 
				catch (Exception e) {
					e.printStackTrace();
					
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							tm.ShowToast(getString(R.string.get_current_location_error_check_network));
						}
					});
					
				}
				finally
				{
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		};
		
		d.start();
	}
}
