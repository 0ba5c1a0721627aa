/*
 * Shows the air-freight rates for one route as a list, starting from a JSON array passed in the
 * launching intent and reloading it from the server when the user sorts or when a refresh is
 * flagged. SetLineResultData parses the JSON text held in result into aryLineResult, one map per
 * rate, and SetLineAdapter binds that same list to the ListView, so later reloads only refill the
 * list and notify the adapter. Tapping a row opens a dialog that either returns the row's
 * departure and arrival to the caller or fetches the rate's details and opens
 * AirSearchDetailActivity. Favourite add and remove, the detail fetch and the list reload each
 * post on a new thread, hand results back through runOnUiThread and show the progress wheel while
 * they run.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AirResultByLineActivity extends AppCompatActivity {
	
	/**
	 * Shows the short status messages raised by the network callbacks; created in onCreate before
	 * any post can start.
	 */
	private ToastManagement tm;
	/**
	 * Parsed form of result; rebuilt on every SetLineResultData call and read only there.
	 */
	private JsonArray jsonResult;
	private ListView lst_air_search_result;
	/**
	 * Static, so it is shared by every instance of this activity; whenever it is true, the next
	 * onResume clears it and reloads the route once with the unsorted query.
	 */
	public static boolean isNeedRefresh = false;
    private SharedPreferences pref;
    /**
     * Read once in onCreate; an empty userId makes the favourite icon open sign up or log in
     * instead of posting, and userRole decides whether the icon is shown at all.
     */
    private String userId, userRole;
	/**
	 * Route parameters from the launching intent; PostAirLine reads its "DepartureCountry" and
	 * "Line" entries to build the reload request.
	 */
	private HashMap<String,String> mapLine;
	/**
	 * Built once by SetLineAdapter over aryLineResult; the network callbacks call
	 * notifyDataSetChanged on it after changing that list.
	 */
	private SimpleAdapter adapter;
	/**
	 * The wheel and the circle behind it are shown together before each post and hidden together
	 * in that post's finally block.
	 */
	private ProgressWheel progress_wheel;
	private ImageView img_circle_bg;
    /**
     * One map per rate row, shared with the adapter; SetLineResultData clears and refills this
     * same instance instead of replacing it, because the adapter keeps the list it was given.
     */
    private ArrayList<HashMap<String, Object>> aryLineResult;
	/**
	 * line is the toolbar title; result holds the JSON array text that SetLineResultData parses,
	 * first from the intent and later replaced by PostAirLine.
	 */
	private String line, result;
    /**
     * Panel shown in place of the list when the parsed array is empty.
     */
    private RelativeLayout rly_no_data;

	/**
	 * Reads the extras, sets up the toolbar, views and row-click dialog, then parses and binds the
	 * list; SetLineResultData must run before SetLineAdapter because it creates the aryLineResult
	 * list the adapter is built over.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_air_search_result);
		
		final Intent intent = getIntent();
		// The launching intent must carry extras; without them getExtras returns null and the next
		// line throws.
		final Bundle bundle = intent.getExtras();
		
		// "result" must be JSON array text, since SetLineResultData calls getAsJsonArray on it.
		line = bundle.getString("line");
		result = bundle.getString("result");
		mapLine = (HashMap<String,String>) getIntent().getSerializableExtra("mapLine");
		
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(line);
        setSupportActionBar(toolbar);
        // The stock back arrow is tinted to the toolbar text colour before it becomes the up
        // indicator.
        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		tm = new ToastManagement(this);
		pref = Application.getPreferences();
		// An empty default stands for a signed-out user; see the favourite click in getView.
		userId = pref.getString("UserId", "");
		userRole = pref.getString("UserRole", "");
		progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
		// The shared results layout has a quote button that this screen hides.
		findViewById(R.id.btn_send_quoted).setVisibility(View.GONE);
        rly_no_data = (RelativeLayout) findViewById(R.id.rly_no_data);
		
		lst_air_search_result = (ListView) findViewById(R.id.lst_air_search_result);
		lst_air_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// A new dialog is built on every tap; its two options capture position and read
				// aryLineResult only when pressed.
				final Dialog dialog_more_or_detail = new Dialog(AirResultByLineActivity.this);
			    dialog_more_or_detail.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    dialog_more_or_detail.setContentView(R.layout.dialog_more_or_detail);
			    // Transparent window background, so only the dialog layout's own shape is drawn.
			    dialog_more_or_detail.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			    
			    final ImageView img_more = (ImageView) dialog_more_or_detail.findViewById(R.id.img_more);
        		final TextView txt_more = (TextView) dialog_more_or_detail.findViewById(R.id.txt_more);
				RelativeLayout rly_more = (RelativeLayout) dialog_more_or_detail.findViewById(R.id.rly_more);
			    rly_more.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent motionEvent) {
						// Pressing turns the option's icon and text blue; release or hover exit
						// restores the white icon and dark text. Returning false lets the click
						// listener below still receive the tap.
						if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        					img_more.setImageResource(R.drawable.icon_local_tag_blue);
        					txt_more.setTextColor(Color.parseColor("#455CC7"));
        				}
        				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
        					img_more.setImageResource(R.drawable.icon_local_tag_white);
        					txt_more.setTextColor(Color.parseColor("#3E3A39"));
        				}
						return false;
					}
				});
			    
			    rly_more.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog_more_or_detail.dismiss();
						
						// Adds the row's endpoints to the same extras bundle that launched this
						// screen, so the caller gets its original extras back plus "from" and
						// "to"; each slash becomes a line break, so "X;Y/P;Q" comes back as "X;Y"
						// over "P;Q".
						bundle.putString("from", aryLineResult.get(position).get("LocationDeparture").toString().replace("/", "\n"));
						bundle.putString("to", aryLineResult.get(position).get("LocationArrival").toString().replace("/", "\n"));
						intent.putExtras(bundle);
						// RESULT_OK with the launching intent, then finish, hands the chosen route
						// back to whatever started this activity for a result.
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			    
			    final ImageView img_detail = (ImageView) dialog_more_or_detail.findViewById(R.id.img_detail);
        		final TextView txt_detail = (TextView) dialog_more_or_detail.findViewById(R.id.txt_detail);
				RelativeLayout rly_detail = (RelativeLayout) dialog_more_or_detail.findViewById(R.id.rly_detail);
				// Same press highlight as the first option, using the door icons.
				rly_detail.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent motionEvent) {
						if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        					img_detail.setImageResource(R.drawable.icon_door_blue);
        					txt_detail.setTextColor(Color.parseColor("#455CC7"));
        				}
        				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
        					img_detail.setImageResource(R.drawable.icon_door_white);
        					txt_detail.setTextColor(Color.parseColor("#3E3A39"));
        				}
						return false;
					}
				});
				
				rly_detail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog_more_or_detail.dismiss();
						
						HashMap<String,String> mapPostData = new HashMap<>();
						// Serial is stored as an Integer, so appending "" gives its decimal text,
						// which PostAirDetailData parses back with Integer.parseInt.
						mapPostData.put("Serial", aryLineResult.get(position).get("Serial") + "");
						String from = aryLineResult.get(position).get("LocationDeparture").toString();
						String to = aryLineResult.get(position).get("LocationArrival").toString();
						// Each endpoint is split at its last slash: "X;Y/P;Q" gives Chinese "X;Y"
						// and English "P;Q". SetLineResultData already needed a slash in both
						// values, so lastIndexOf finds one here.
						mapPostData.put("LocFromChinese", from.substring(0, from.lastIndexOf("/")));
						mapPostData.put("LocFromEnglish", from.substring(from.lastIndexOf("/") + 1, from.length()));
						mapPostData.put("LocToChinese", to.substring(0, to.lastIndexOf("/")));
						mapPostData.put("LocToEnglish", to.substring(to.lastIndexOf("/") + 1, to.length()));
						
						// The map goes on to PostAirDetailData, which also stores the server reply
						// in it before starting the detail screen.
						PostAirDetailData(mapPostData);
					}
				});
			    
			    dialog_more_or_detail.show();
			}
			
		});
		
		SetLineResultData();
		SetLineAdapter();
		
		// Sends one Google Analytics screen view each time the activity is created, named by the
		// results-screen string.
		Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getString(R.string.air_routes_query_results));
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // StatService page tracking; each onResume call is paired with StatService.onPause in
        // onPause.
        StatService.onResume(this);
        if(isNeedRefresh){
        	// The flag is cleared before the reload, so a later resume does not repeat it unless
        	// something sets it again.
        	isNeedRefresh=!isNeedRefresh;
			PostAirLine("");
        }
    }
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	// Set LineResult Data
    private void SetLineResultData() {
        
        // Parses result as a JSON array; text that is not an array makes getAsJsonArray throw, and
        // each element must be an object holding every key read below, since Gson's get returns
        // null for a missing key and the following getAs call then fails.
        JsonParser parser = new JsonParser();
        JsonElement tradeElement = parser.parse(result);
		jsonResult = tradeElement.getAsJsonArray();
        
        // Allocated on the first call only; later calls clear the existing list so the adapter
        // built over it sees the new rows.
        if(aryLineResult == null) {
        	aryLineResult = new ArrayList<>();
        }
        else {
        	aryLineResult.clear();
        }
        
        Log.i("YOzREE", jsonResult.size() + "");
        for(int i = 0 ; i < jsonResult.size() ; i++) {
        	// This local map hides the mapLine field that holds the route parameters; it becomes
        	// one row of aryLineResult.
        	HashMap<String,Object> mapLine = new HashMap<>();
            // 系統編號
        	mapLine.put("Serial", jsonResult.get(i).getAsJsonObject().get("Serial").getAsInt());
        	// 航空公司
            mapLine.put("Carrier", jsonResult.get(i).getAsJsonObject().get("Carrier").getAsString());
            String CarrierChinese = mapLine.get("Carrier").toString();
            String CarrierEnglish = mapLine.get("Carrier").toString();
            // Carrier is split at its last '-': "AB - CD" gives Chinese "CD" and English "AB".
            // With no '-', the Chinese part is the whole string and the English part is empty.
            CarrierChinese = CarrierChinese.substring(CarrierChinese.lastIndexOf("-") + 1, CarrierChinese.length()).trim();
            CarrierEnglish = CarrierEnglish.substring(0, Math.max(0, CarrierEnglish.lastIndexOf("-"))).trim();
            mapLine.put("CarrierChinese", CarrierChinese);
            mapLine.put("CarrierEnglish", CarrierEnglish);
            // 公司名稱
            mapLine.put("CompanyName",jsonResult.get(i).getAsJsonObject().get("CompanyName").getAsString());
            // 評分
            mapLine.put("Rating",jsonResult.get(i).getAsJsonObject().get("Rating").getAsDouble());
            // Rating is boxed as a Double, so the text is its double form in brackets, e.g. 4.0
            // becomes "(4.0)"; getView rounds the same value for the stars.
            mapLine.put("RatingText","(" + mapLine.get("Rating") + ")");
            // 是否有點數回饋
            mapLine.put("hasPointReward",jsonResult.get(i).getAsJsonObject().get("hasPointReward").getAsBoolean());
            // 是否加入最愛
            mapLine.put("isFavorite",jsonResult.get(i).getAsJsonObject().get("isFavorite").getAsBoolean());
            // ClosingDay
            mapLine.put("ClosingDay",jsonResult.get(i).getAsJsonObject().get("ClosingDay").getAsString());
            // ValidDate
            mapLine.put("ValidDate",jsonResult.get(i).getAsJsonObject().get("ValidDate").getAsString());
            
            // 起訖地機場
            mapLine.put("LocationDeparture",jsonResult.get(i).getAsJsonObject().get("LocationDeparture").getAsString());
            mapLine.put("LocationArrival",jsonResult.get(i).getAsJsonObject().get("LocationArrival").getAsString());
            
            String from = mapLine.get("LocationDeparture").toString();
            String to = mapLine.get("LocationArrival").toString();
            // Each endpoint is read as "A;B/C;D": the Chinese text joins the parts before the
            // first slash around the first semicolon, the English text joins the parts after it
            // around the last semicolon. Example "X;Y/P;Q" gives "X,Y", "P,Q" and an English value
            // of "P;Q". A value without a semicolon on each side of the slash makes substring
            // throw.
            mapLine.put("LocationDepartureChineseText",from.substring(0,from.indexOf(";")) + "," + from.substring(from.indexOf(";") + 1 ,from.indexOf("/")));
            mapLine.put("LocationDepartureEnglishText",from.substring(from.indexOf("/") + 1 ,from.lastIndexOf(";")) + "," + from.substring(from.lastIndexOf(";") + 1, from.length()));
            mapLine.put("LocationDepartureEnglish",from.substring(from.indexOf("/") + 1, from.length()));
            mapLine.put("LocationArrivalChineseText",to.substring(0,to.indexOf(";")) + "," + to.substring(to.indexOf(";") + 1 ,to.indexOf("/")));
            mapLine.put("LocationArrivalEnglishText",to.substring(to.indexOf("/") + 1 ,to.lastIndexOf(";")) + "," + to.substring(to.lastIndexOf(";") + 1, to.length()));
            mapLine.put("LocationArrivalEnglish",to.substring(to.indexOf("/") + 1, to.length()));
            
            // Each tier with a non-empty Name overwrites currency, so it ends up as the heaviest
            // such tier's Currency, scanning 45 up to 1000 kg; with Names on the 45 and 300 tiers
            // only, the 300 tier wins. If every Name is empty it stays "".
            String currency = "";
            // 運費
            double freight45 = jsonResult.get(i).getAsJsonObject().get("Above45KG").getAsJsonObject().get("Value").getAsDouble();
            if(!jsonResult.get(i).getAsJsonObject().get("Above45KG").getAsJsonObject().get("Name").getAsString().equals("")) {
            	currency = jsonResult.get(i).getAsJsonObject().get("Above45KG").getAsJsonObject().get("Currency").getAsString();
            }            
            double freight100 = jsonResult.get(i).getAsJsonObject().get("Above100KG").getAsJsonObject().get("Value").getAsDouble();
            if(!jsonResult.get(i).getAsJsonObject().get("Above100KG").getAsJsonObject().get("Name").getAsString().equals("")) {
            	currency = jsonResult.get(i).getAsJsonObject().get("Above100KG").getAsJsonObject().get("Currency").getAsString();
            }            
            double freight300 = jsonResult.get(i).getAsJsonObject().get("Above300KG").getAsJsonObject().get("Value").getAsDouble();
            if(!jsonResult.get(i).getAsJsonObject().get("Above300KG").getAsJsonObject().get("Name").getAsString().equals("")) {
            	currency = jsonResult.get(i).getAsJsonObject().get("Above300KG").getAsJsonObject().get("Currency").getAsString();
            }            
            double freight500 = jsonResult.get(i).getAsJsonObject().get("Above500KG").getAsJsonObject().get("Value").getAsDouble();
            if(!jsonResult.get(i).getAsJsonObject().get("Above500KG").getAsJsonObject().get("Name").getAsString().equals("")) {
            	currency = jsonResult.get(i).getAsJsonObject().get("Above500KG").getAsJsonObject().get("Currency").getAsString();
            }            
            double freight1000 = jsonResult.get(i).getAsJsonObject().get("Above1000KG").getAsJsonObject().get("Value").getAsDouble();
            if(!jsonResult.get(i).getAsJsonObject().get("Above1000KG").getAsJsonObject().get("Name").getAsString().equals("")) {
            	currency = jsonResult.get(i).getAsJsonObject().get("Above1000KG").getAsJsonObject().get("Currency").getAsString();
            }
            
            // 幣別
            mapLine.put("Currency", currency);
            
            // 代換成 --
            if(freight45 <= 0) {
            	// Prices of zero or less are stored as the text "--", others as the Double, so
            	// these keys hold either type; SimpleAdapter shows both through toString.
            	mapLine.put("Above45KG", "--");
            }
            else {
            	mapLine.put("Above45KG", freight45);
            }            
            if(freight100 <= 0) {
            	mapLine.put("Above100KG", "--");
            }
            else {
            	mapLine.put("Above100KG", freight100);
            }            
            if(freight300 <= 0) {
            	mapLine.put("Above300KG", "--");
            }
            else {
            	mapLine.put("Above300KG", freight300);
            }            
            if(freight500 <= 0) {
            	mapLine.put("Above500KG", "--");
            }
            else {
            	mapLine.put("Above500KG", freight500);
            }            
            if(freight1000 <= 0) {
            	mapLine.put("Above1000KG", "--");
            }
            else {
            	mapLine.put("Above1000KG", freight1000);
            }
            
            aryLineResult.add(mapLine);
        }

        // Runs after every parse, so a reload that returns an empty array shows the no-data panel
        // and a non-empty one hides it again.
        if(aryLineResult.size() == 0) {
            rly_no_data.setVisibility(View.VISIBLE);
        }
        else {
            rly_no_data.setVisibility(View.GONE);
        }
    }

	// Set LineAdapter
    private void SetLineAdapter() {
    	// Each key is bound to the view id at the same index, fourteen pairs in all; the parts of
    	// the row that SimpleAdapter cannot map are set in getView below.
    	adapter = new SimpleAdapter(this, aryLineResult, R.layout.item_search_result, 
				new String[]{"RatingText","Above45KG","Above100KG","Above300KG","Above500KG","Above1000KG","Currency","CompanyName","CarrierChinese","CarrierEnglish","LocationDepartureChineseText","LocationDepartureEnglishText","LocationArrivalChineseText","LocationArrivalEnglishText"}, 
				new int[]{R.id.txt_star, R.id.txt_freight45, R.id.txt_freight100, R.id.txt_freight300, R.id.txt_freight500, R.id.txt_freight1000, R.id.txt_currency_air, R.id.txt_company, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_loc_from, R.id.txt_loc_from_eng, R.id.txt_loc_to, R.id.txt_loc_to_eng}){
	 
	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            // super.getView fills the fourteen mapped texts; the code after it sets the reward
	            // badge, stars, closing days and favourite heart. Rows are recycled, so these are
	            // set on every bind rather than once.
	            View view = super.getView(position, convertView, parent);
 
	            ImageView img_reward = (ImageView) view.findViewById(R.id.img_reward);
	            ImageView img_star01 = (ImageView) view.findViewById(R.id.img_star01);
	            ImageView img_star02 = (ImageView) view.findViewById(R.id.img_star02);
	            ImageView img_star03 = (ImageView) view.findViewById(R.id.img_star03);
	            ImageView img_star04 = (ImageView) view.findViewById(R.id.img_star04);
	            ImageView img_star05 = (ImageView) view.findViewById(R.id.img_star05);

	            TextView txt_monday = (TextView) view.findViewById(R.id.txt_monday);
	            TextView txt_tuesday = (TextView) view.findViewById(R.id.txt_tuesday);
	            TextView txt_wednesday = (TextView) view.findViewById(R.id.txt_wednesday);
	            TextView txt_thursday = (TextView) view.findViewById(R.id.txt_thursday);
	            TextView txt_friday = (TextView) view.findViewById(R.id.txt_friday);
	            TextView txt_saturday = (TextView) view.findViewById(R.id.txt_saturday);
	            TextView txt_sunday = (TextView) view.findViewById(R.id.txt_sunday);
	            
	            ImageView img_favorite = (ImageView) view.findViewById(R.id.img_favorite);
	            LinearLayout lly_voyage = (LinearLayout) view.findViewById(R.id.lly_voyage);
	            
	            // The voyage section of the shared row layout is always hidden in this list.
	            lly_voyage.setVisibility(View.GONE);

				Log.i("YOzGGV",aryLineResult.size() + "");

				Boolean hasPointReward = (Boolean) aryLineResult.get(position).get("hasPointReward");
	            if(hasPointReward) {
	            	img_reward.setVisibility(View.VISIBLE);
	            }
	            else {
	            	img_reward.setVisibility(View.GONE);
	            }
	            
	            // isFavorite is captured at bind time; after a favourite reply changes the row and
	            // calls notifyDataSetChanged, the row is bound again and its new listener holds
	            // the new value.
	            final Boolean isFavorite = (Boolean) aryLineResult.get(position).get("isFavorite");
	            if(isFavorite) {
	            	img_favorite.setImageResource(R.drawable.icon_red_heart02);
	            }
	            else {
	            	img_favorite.setImageResource(R.drawable.icon_black_heart);
	            }
	            
	            // The heart is hidden when the stored role equals this literal and shown for every
	            // other role.
	            if(userRole.equals("海空貨運代理")) {
	            	img_favorite.setVisibility(View.GONE);
	            }
	            else {
	            	img_favorite.setVisibility(View.VISIBLE);
	            }
	            
	            img_favorite.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// With no stored user id the tap opens SignUpOrLogInActivity; otherwise it
						// adds or removes by the captured flag, passing the row's Serial and
						// position so the reply updates that same row.
						if(userId.equals("")) {
							Intent intent = new Intent(AirResultByLineActivity.this, SignUpOrLogInActivity.class);
			            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							AirResultByLineActivity.this.startActivity(intent);
						}
						else if(!isFavorite) {
							PostAddFavoritesData((Integer) aryLineResult.get(position).get("Serial"), position);
						}
						else {
							PostRemoveFavoritesData((Integer) aryLineResult.get(position).get("Serial"), position);
						}
					}
				});
	            
	            // Rating is rounded to whole lit stars, halves going up: 3.5 gives 4 and 3.49
	            // gives 3. Only 0 through 5 match a branch; each lights the first n stars and
	            // greys the rest.
	            int rating = (int) Math.round((Double) aryLineResult.get(position).get("Rating"));
	            
				if(rating == 0) {
					img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
				}
				else if(rating == 1) {
					img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
				}
				else if(rating == 2) {
					img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
				}
				else if(rating == 3) {
					img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
					img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
				}
				else if(rating == 4) {
					img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
				}
				else if(rating == 5) {
					img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
					img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star));
				}
				
				// ClosingDay is read as flags at even indices 0, 2 up to 12, Sunday first and then
				// Monday to Saturday; '1' shows that day's label, '0' hides it, and any other
				// character leaves it as it was. Flags of 1 at index 0 and index 12 and 0
				// elsewhere show only Sunday and Saturday. The value needs at least 13 characters
				// or substring throws.
				String strClosingDay = aryLineResult.get(position).get("ClosingDay").toString();
				if(strClosingDay.substring(0,1).equals("1")) {
					txt_sunday.setVisibility(View.VISIBLE);
				}
				else if(strClosingDay.substring(0,1).equals("0")) {
					txt_sunday.setVisibility(View.GONE);
				}
				
				if(strClosingDay.substring(2,3).equals("1")) {
					txt_monday.setVisibility(View.VISIBLE);
				}
				else if(strClosingDay.substring(2,3).equals("0")) {
					txt_monday.setVisibility(View.GONE);
				}
				
				if(strClosingDay.substring(4,5).equals("1")) {
					txt_tuesday.setVisibility(View.VISIBLE);
				}
				else if(strClosingDay.substring(4,5).equals("0")) {
					txt_tuesday.setVisibility(View.GONE);
				}
				
				if(strClosingDay.substring(6,7).equals("1")) {
					txt_wednesday.setVisibility(View.VISIBLE);
				}
				else if(strClosingDay.substring(6,7).equals("0")) {
					txt_wednesday.setVisibility(View.GONE);
				}
				
				if(strClosingDay.substring(8,9).equals("1")) {
					txt_thursday.setVisibility(View.VISIBLE);
				}
				else if(strClosingDay.substring(8,9).equals("0")) {
					txt_thursday.setVisibility(View.GONE);
				}
				
				if(strClosingDay.substring(10,11).equals("1")) {
					txt_friday.setVisibility(View.VISIBLE);
				}
				else if(strClosingDay.substring(10,11).equals("0")) {
					txt_friday.setVisibility(View.GONE);
				}
				
				if(strClosingDay.substring(12,13).equals("1")) {
					txt_saturday.setVisibility(View.VISIBLE);
				}
				else if(strClosingDay.substring(12,13).equals("0")) {
					txt_saturday.setVisibility(View.GONE);
				}
				
				return view;
	        }
	    };
	    
	    lst_air_search_result.setAdapter(adapter);
    }
    
	// Post AddFavoritesData
	private void PostAddFavoritesData(int Serial, final int position) {
		
		// The request body holds only the Serial, e.g. {"Serial":17}.
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("Serial", Serial);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The wheel is shown on the UI thread before the worker starts; the finally block hides it
		// on every outcome.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		final String strPostJson = jsonObject.toString();
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				try {
					@SuppressWarnings("unchecked")
					final HashMap<String,Object> mapResult = (HashMap<String, Object>) new ServerUtilities(AirResultByLineActivity.this, "StatusWithResult").Post("https://www.rates-portal.example/api/odata/Freight/Func.Favorite_Add", strPostJson);
					
					// The list and adapter are touched only inside runOnUiThread, since run
					// executes on the worker thread.
					AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							int status = (int) mapResult.get("status");
								
							// Only 200 and 409 set the row's flag and redraw; 404, 400 and 500
							// show a message, and any other status changes nothing.
							if(status == 200) {
								aryLineResult.get(position).put("isFavorite", true);
								adapter.notifyDataSetChanged();
							}
							else if(status == 404) {
								tm.ShowToast("Not Found");
							}
							else if(status == 409) {
								// 409 means it is already a favourite, so the flag is set as on 200.
								aryLineResult.get(position).put("isFavorite", true);
								adapter.notifyDataSetChanged();
								tm.ShowToast("Has been added");
							}
							else if(status == 400 || status == 500) {
								tm.ShowToast(getString(R.string.book_error_500));
							}
						}
					});
					
				}
				catch (IOException e1) {
					
					// An IOException shows the add-failure message and leaves the row as it was.
					AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.add_favorites_fail));
						}
					});
					
					e1.printStackTrace();
				}
				finally {
					// Posted after the result runnable, so the UI thread hides the wheel only
					// after the status has been handled.
					AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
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
	
	// Post RemoveFavoritesData
	private void PostRemoveFavoritesData(int Serial, final int position) {
		
		// Same request shape, progress handling and threading as PostAddFavoritesData, posted to
		// the remove endpoint.
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("Serial", Serial);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		final String strPostJson = jsonObject.toString();		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				try {
					@SuppressWarnings("unchecked")
					final HashMap<String,Object> mapResult = (HashMap<String, Object>) new ServerUtilities(AirResultByLineActivity.this, "StatusWithResult").Post("https://www.rates-portal.example/api/odata/Freight/Func.Favorite_Remove", strPostJson);
					
					AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							int status = (int) mapResult.get("status");
								
							// Only 200 clears the row's flag and redraws; 404, 400 and 500 show a
							// message, and any other status changes nothing.
							if(status == 200) {
								aryLineResult.get(position).put("isFavorite", false);
								adapter.notifyDataSetChanged();
							}
							else if(status == 404) {
								tm.ShowToast("Not Found");
							}
							else if(status == 400 || status == 500) {
								tm.ShowToast(getString(R.string.book_error_500));
							}
						}
					});
					
				}
				catch (IOException e1) {
					
					// An IOException shows the remove-failure message and leaves the heart as it
					// was.
					AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.remove_favorites_fail));
						}
					});
					
					e1.printStackTrace();
				}
				finally {
					AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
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
	
	private void PostAirDetailData(final HashMap<String,String> mapPostData) {
		
		// The wheel is shown before the body is built; the finally block in the worker hides it.
		progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
		
		JSONObject jsonObject = new JSONObject();
        
        try {
        	
        	// Serial arrives as text from the row click; parseInt turns it back into a number,
        	// e.g. "17" into 17.
        	jsonObject.put("Serial", Integer.parseInt(mapPostData.get("Serial")));
        	
        	// Lang is added only when the default locale's string is exactly "zh_CN"; every other
        	// locale sends no Lang.
        	if (Locale.getDefault().toString().equals("zh_CN")) {
				jsonObject.put("Lang", "zh-CN");
        	}
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
        	
            @Override
            public void run() {
                try {
                    // The reply is handled as text; "ERROR", "[]" and "406" are compared literally
                    // in that order, and anything else counts as detail data.
                    final String result_detail = new ServerUtilities(AirResultByLineActivity.this, "json").Post("https://www.rates-portal.example/api/odata/Freight/Func.Query_Air_Detail ",strPostJson).toString();
                    if(result_detail.equals("ERROR")) {
                    	AirResultByLineActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.query_fail));
							}
						});
                    }
                    else if(result_detail.equals("[]")) {
                    	AirResultByLineActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.no_data));
							}
						});
                    }
                    else if(result_detail.equals("406")) {
                    	AirResultByLineActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tm.ShowToast(getString(R.string.input_over_range));
							}
						});
                    }
                    else {
                    	// The raw reply joins the same map passed in, which goes out as the
                    	// "mapAirData" extra, with "fromClass" set to "Line" for the detail
                    	// screen.
                    	mapPostData.put("result_detail", result_detail);
                        Intent intent_detail = new Intent(AirResultByLineActivity.this, AirSearchDetailActivity.class);
                        intent_detail.putExtra("mapAirData", mapPostData);
                        intent_detail.putExtra("fromClass", "Line");
                        AirResultByLineActivity.this.startActivity(intent_detail);
                    }
                }
                catch (IOException e) {
                	// An IOException shows the same query-failure message as an "ERROR" reply.
                	AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							tm.ShowToast(getString(R.string.query_fail));
						}
					});
                	
                    e.printStackTrace();
                }
                finally {
                	AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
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
	
	// Post Query_ByLine_Air
	private void PostAirLine(String sortType) {

        final String serverUrl;
		// sortType picks the query: "" is unsorted; "45" to "1000" drop rows whose Value for that
		// tier is 0 and sort ascending by that Value; "rating" sorts by Rating and then
		// hasPointReward, both descending. Any other value leaves the URL empty.
		if(sortType.equals("")) {
			serverUrl = "https://www.rates-portal.example/api/odata/Freight/Func.Query_ByLine_Air";
		}
		else if(sortType.equals("45")) {
			serverUrl = "https://www.rates-portal.example/api/odata/Freight/Func.Query_ByLine_Air?$filter=Above45KG/Value%20ne%200&$orderby=Above45KG/Value";
		}
		else if(sortType.equals("100")) {
			serverUrl = "https://www.rates-portal.example/api/odata/Freight/Func.Query_ByLine_Air?$filter=Above100KG/Value%20ne%200&$orderby=Above100KG/Value";
		}
		else if(sortType.equals("300")) {
			serverUrl = "https://www.rates-portal.example/api/odata/Freight/Func.Query_ByLine_Air?$filter=Above300KG/Value%20ne%200&$orderby=Above300KG/Value";
        }
		else if(sortType.equals("500")) {
			serverUrl = "https://www.rates-portal.example/api/odata/Freight/Func.Query_ByLine_Air?$filter=Above500KG/Value%20ne%200&$orderby=Above500KG/Value";
		}
		else if(sortType.equals("1000")) {
			serverUrl = "https://www.rates-portal.example/api/odata/Freight/Func.Query_ByLine_Air?$filter=Above1000KG/Value%20ne%200&$orderby=Above1000KG/Value";
		}
		else if(sortType.equals("rating")) {
			serverUrl = "https://www.rates-portal.example/api/odata/Freight/Func.Query_ByLine_Air?$orderby=Rating%20desc,hasPointReward%20desc";
		}
		else {
			serverUrl = "";
		}
		
		JSONObject jsonObject = new JSONObject();
        
        try {
        	
        	// The body comes from the mapLine extra: its "DepartureCountry" is sent as CountryFrom
        	// and its "Line" as Line, with Lang added for zh_CN.
        	jsonObject.put("CountryFrom", mapLine.get("DepartureCountry"));
        	jsonObject.put("Line", mapLine.get("Line"));
        	
			if (Locale.getDefault().toString().equals("zh_CN")) {
				jsonObject.put("Lang", "zh-CN");
        	}
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
        final String strPostJson = jsonObject.toString();
        Log.i("YOzURL", serverUrl);
        progress_wheel.setVisibility(View.VISIBLE);
		img_circle_bg.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
        	
            @Override
            public void run() {
                try {
                	// On success result is replaced on the worker thread and then parsed on the UI
                	// thread, which refills aryLineResult in place so notifyDataSetChanged redraws
                	// the new rows.
                	String resultLine = new ServerUtilities(AirResultByLineActivity.this, "json").Post(serverUrl, strPostJson).toString();
                    // An "ERROR" reply leaves the rows already shown and only hides the wheel.
                    if(!resultLine.equals("ERROR")) {
                    	result = resultLine;
                        AirResultByLineActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								SetLineResultData();
								adapter.notifyDataSetChanged();
							}
						});
                    }
                }
                catch (IOException e) {
                    // An IOException is only logged; no message is shown and the rows stay as they
                    // were.
                    e.printStackTrace();
                }
                finally {
                	AirResultByLineActivity.this.runOnUiThread(new Runnable() {
						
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds the sort item.
		getMenuInflater().inflate(R.menu.search_by_line, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelect = true;
		
		// Home finishes the screen, the sort item opens the sort dialog, and any other id returns
		// false so the framework handles it.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		case R.id.sequence:

			// Each option dismisses the dialog and reloads with its sort key, matching the keys
			// PostAirLine accepts; cancel only dismisses.
			final Dialog dialog = new Dialog(AirResultByLineActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sort_freight_air);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            
            RelativeLayout rly_45 = (RelativeLayout) dialog.findViewById(R.id.rly_45);
            RelativeLayout rly_100 = (RelativeLayout) dialog.findViewById(R.id.rly_100);
            RelativeLayout rly_300 = (RelativeLayout) dialog.findViewById(R.id.rly_300);
            RelativeLayout rly_500 = (RelativeLayout) dialog.findViewById(R.id.rly_500);
            RelativeLayout rly_1000 = (RelativeLayout) dialog.findViewById(R.id.rly_1000);
            RelativeLayout rly_rating = (RelativeLayout) dialog.findViewById(R.id.rly_rating);
            
            rly_45.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					PostAirLine("45");
				}
			});
            
            rly_100.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					PostAirLine("100");
				}
			});
            
            rly_300.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					PostAirLine("300");
				}
			});
            
            rly_500.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					PostAirLine("500");
				}
			});
            
            rly_1000.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					PostAirLine("1000");
				}
			});
            
            rly_rating.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					PostAirLine("rating");
				}
			});
            
            View btn_cancel = dialog.findViewById(R.id.btn_cancel);
            
            btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
            
            dialog.show();
            
			break;
			
		default:
			isSelect = false;
			break;
		}
		
		return isSelect;
	}

}
