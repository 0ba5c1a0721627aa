/*
 * Shows the user's customs declarations from the last 365 days as a paged list, split into an
 * import tab (Type I) and an export tab (Type E), with an optional filter and a button that drafts
 * an email request from the user's profile. Each query method fills a request map and hands it to
 * BackgroundWorker_Get, which reports back through getResult. The shared field strQueryType tells
 * getResult whether the array holds declaration rows or profile data. isLoadingData is set when a
 * query starts and cleared in getResult, and most triggers check it before starting another.
 * Paging state lives in skipNum, mHaveMoreDataToLoad and isFirstEnter: resetting all three and
 * then querying restarts the list, while the list's load-more callback fetches the next 30 rows
 * into declareList.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.action_sheet.ActionSheet;
import com.peltevan.client.model.DeclarationModel;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.DeclareListAdapter;
import com.peltevan.client.unit.EndlessListView;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClearanceStatus extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack {

	/**
	 * Set by each query method and read in getResult to choose the parser: "clearance" for
	 * declaration pages, "profile" for the email draft.
	 */
	private String strQueryType;
	private SharedPreferences pref;
	private String uid;
	private Button btn_add_clearance;
	private ProgressWheel progress_wheel;
	private Dialog adDialog;
	private ImageView img_circle_bg;
	private ToastManagement tm;
	private EndlessListView lstDeclare;
	/**
	 * True until the first page after a reset arrives, when getResult builds a new adapter and
	 * list instead of appending. Being static, it is shared by every instance of this activity.
	 */
	public static boolean isFirstEnter;
	private RelativeLayout rly_in,rly_out;
	private TextView txt_in,txt_out;
	/**
	 * OData Type value for the active tab, "I" for import and "E" for export, added to every
	 * declaration query.
	 */
	private String currentDataType;
	private View line_left,line_right;

	/**
	 * Every row loaded since the last reset, in adapter order, so a click position indexes it
	 * directly.
	 */
	private ArrayList<DeclarationModel> declareList;
	private DeclareListAdapter declareListAdapter;
	/**
	 * Cleared once a page returns fewer than 30 rows; onLoadMore returns it so the list stops
	 * asking for more.
	 */
	private boolean mHaveMoreDataToLoad;
	/**
	 * Set when a query starts and cleared in getResult. Tab clicks, load-more, the profile button
	 * and the filter menu do nothing while it is true.
	 */
	private boolean isLoadingData;
	private boolean showWelcome;
	/**
	 * Only QueryData consults this, to decide whether to show the progress wheel.
	 */
	private boolean isShowLoading;
	/**
	 * True when the last confirmed filter added at least one condition. It selects QueryFilterData
	 * over QueryData for later pages and stops listAgent from being rebuilt.
	 */
	private boolean isFilter;
	/**
	 * OData $skip for the next page; grows by 30 per declaration response, giving 0, 30, 60 and so
	 * on.
	 */
	private int skipNum;
	/**
	 * Unencoded OData condition built by the filter dialog; QueryFilterData URL-encodes it.
	 */
	private String strFilter;
	/**
	 * Distinct consignee names from declareList, in first-seen order, offered by the filter
	 * dialog.
	 */
	private ArrayList<String> listAgent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clearance_status);
		// Starts on the import tab at page one with no filter.
		isFirstEnter = true;
		mHaveMoreDataToLoad = true;
		isFilter = false;
		showWelcome = true;
		isLoadingData = false;
		isShowLoading = true;
		skipNum = 0;
		currentDataType = "I";

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		pref = Application.getPreferences();
		// The stored UserId goes into every query; it is an empty string when none is stored.
		uid = pref.getString("UserId", "");
		adDialog = new Dialog(ClearanceStatus.this);
		tm = new ToastManagement(ClearanceStatus.this);
		// InitView must run before SetEvent and QueryData, since both use the views it looks up.
		InitView();
		SetEvent();
		QueryData();

		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName(getString(R.string.menu_customs_clearance_status));
		t.send(new HitBuilders.AppViewBuilder().build());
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
		// Closes the dialog and hides the loading indicator when the activity leaves the
		// foreground.
		adDialog.dismiss();
		adDialog.cancel();
		progress_wheel.setVisibility(View.GONE);
		img_circle_bg.setVisibility(View.GONE);
	}

	/**
	 * Requests the next page for the active tab. With uid 7, skipNum 30 and the import tab, Filter
	 * is (uid=7,period=365)?$filter=Type%20eq%20'I'&$skip=30&$top=30.
	 */
	private void QueryData() {
		isLoadingData = true;
		if (isShowLoading) {
			progress_wheel.setVisibility(View.VISIBLE);
			img_circle_bg.setVisibility(View.VISIBLE);
		}
		strQueryType = "clearance";
		try {
			HashMap<String, String> hashData = new HashMap<String, String>();
			hashData.put("ClassName", "vw_InEx_Statement/Func.GetDeclarationStatus");
			// The page size 30 must match the 30 getResult uses to advance skipNum and detect the
			// last page.
			hashData.put("Filter", "(uid=" + uid + ",period=365)" + "?$filter=Type%20eq%20'" + currentDataType + "'"
					+ "&$skip=" + skipNum + "&$top=30");
			hashData.put("Destination", "");
			new BackgroundWorker_Get(ClearanceStatus.this).execute(hashData);
		} catch (Exception e) {

		}
	}

	/**
	 * Fetches the user's profile with its company and account records expanded, which getResult
	 * turns into a prefilled email. Returns at once while any query is loading, since a new
	 * request would overwrite strQueryType.
	 */
	private void QueryProfileData() {
		if (isLoadingData) {
			return;
		}
		isLoadingData = true;
		strQueryType = "profile";
		try {
			HashMap<String, String> hashData = new HashMap<String, String>();
			hashData.put("ClassName", "User_Profile");
			hashData.put("Filter", "?$filter=UserId%20eq%20" + uid + "&$expand=Company_Info,aspnet_Users");
			hashData.put("Destination", "");
			new BackgroundWorker_Get(ClearanceStatus.this).execute(hashData);
		} catch (Exception e) {

		}
	}

	/**
	 * Same request as QueryData, with the user's filter URL-encoded and joined to the tab's Type
	 * condition by an encoded and. For strFilter Status eq '3' on the export tab, the query is the
	 * encoded filter followed by %20and%20Type%20eq%20'E', then $skip and $top. URLEncoder turns
	 * spaces into plus signs.
	 */
	private void QueryFilterData() {
		isLoadingData = true;
		strQueryType = "clearance";
		try {
			HashMap<String, String> hashData = new HashMap<String, String>();
			hashData.put("ClassName", "vw_InEx_Statement/Func.GetDeclarationStatus");
			hashData.put("Filter", "(uid=" + uid + ",period=365)?$filter=" + URLEncoder.encode(strFilter, "UTF-8")
					+ "%20and%20Type%20eq%20'" + currentDataType + "'" + "&$skip=" + skipNum + "&$top=30");
			hashData.put("Destination", "");
			new BackgroundWorker_Get(ClearanceStatus.this).execute(hashData);
		} catch (Exception e) {

		}
	}

	@Override
	public void getResult(JsonArray jsonArray) {
		progress_wheel.setVisibility(View.GONE);
		img_circle_bg.setVisibility(View.GONE);
		isLoadingData = false;
		lstDeclare.loadMoreCompleat();
		if (jsonArray == null) {
			tm.ShowToast(getString(R.string.query_fail));
		} else {
			// Once mHaveMoreDataToLoad is false a declaration response is ignored, and skipNum
			// stays put.
			if (strQueryType.equals("clearance") && mHaveMoreDataToLoad) {
				// Clears the stored clearance value in the Notification preferences whenever a
				// page loads.
				SharedPreferences Notification = getSharedPreferences("Notification", 0);
				Notification.edit().putString("clearance", "").commit();
				// skipNum advances by the page size before parsing, not by the number of rows
				// parsed.
				skipNum +=30;
				ArrayList<DeclarationModel> partDeclareList = GetDeclareNumList(jsonArray.toString());
				// A short page marks the end: 45 rows load as 30 and then 15, and the 15 stops
				// further loads.
				if(partDeclareList.size()<30){
					lstDeclare.loadMoreCompleat();
					mHaveMoreDataToLoad = false;
				}
				try {
					// After a reset, the list and adapter start from this page; otherwise the page
					// is appended to both, keeping declareList aligned with adapter positions.
					if (isFirstEnter) {
						declareList = new ArrayList<DeclarationModel>();
						isFirstEnter = false;
						declareListAdapter = new DeclareListAdapter(partDeclareList, ClearanceStatus.this);
						lstDeclare.setAdapter(declareListAdapter);
					} else {
						declareListAdapter.addItems(partDeclareList);
						lstDeclare.loadMoreCompleat();
					}

					declareList.addAll(partDeclareList);

					// The no-data panel shows only when nothing has loaded since the reset.
					if (declareList.size() == 0) {
						findViewById(R.id.rly_no_data).setVisibility(View.VISIBLE);
						if (showWelcome) {
							showWelcome = false;
						}
					} else {
						findViewById(R.id.rly_no_data).setVisibility(View.GONE);
						showWelcome = false;
					}
				} catch (Exception e) {
					tm.ShowToast(getString(R.string.search_again));
				}
			} else if (strQueryType.equals("profile")) {
				// The values come from the last element of the array. A field missing from it
				// keeps the value from an earlier element, or an empty string.
				String strCompany = "";
				String strPhone = "";
				String strContect = "";
				String strAccount = "";
				String strContectName = "";
				String strEmailTitle = "";
				String strEmailMessage = "";
				String strEmail = "";
				for (JsonElement element : jsonArray) {
					try {
						// A missing company shows a toast but the loop still reads the other
						// fields; continue runs only if showing the toast itself fails.
						strCompany = element.getAsJsonObject().get("Company_Info").getAsJsonObject()
								.get("CorpName").getAsString();
					} catch (Exception e) {
						try {
							e.printStackTrace();
							tm.ShowToast(getString(R.string.profile_no_company));
						} catch (Exception e2) {
							e2.printStackTrace();
							continue;
						}
					}
					try {
						// Phone has its own try, so a missing desk phone does not skip the reads
						// after it; in the outer try, the first missing field stops every read
						// that follows.
						try {
							strContect = element.getAsJsonObject().get("Phone").getAsString();
						} catch (Exception e) {
							e.printStackTrace();
						}
						strAccount = element.getAsJsonObject().get("aspnet_Users").getAsJsonObject()
								.get("UserName").getAsString();
						strContectName = element.getAsJsonObject().get("Contact").getAsString();
						strPhone = element.getAsJsonObject().get("Mobile").getAsString();
						strEmail = element.getAsJsonObject().get("Email").getAsString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				strEmailTitle = strContectName + " " + getString(R.string.clearance_application);
				// Each body line is a label, a fullwidth colon and a value.
				strEmailMessage = getString(R.string.clearance_company_name) + "\uff1a" + strCompany + "\n"
						+ getString(R.string.clearance_account) + "\uff1a" + strAccount + "\n"
						+ getString(R.string.clearance_name) + "\uff1a" + strContectName + "\n"
						+ getString(R.string.clearance_mobile_phone) + "\uff1a" + strPhone + "\n"
						+ getString(R.string.clearance__phone) + "\uff1a" + strContect + "\n" + "Email" + "\uff1a" + strEmail;
				// ACTION_SENDTO with a mailto URI opens an email app with the recipient, subject
				// and body prefilled.
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:service@company.example"));
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, strEmailTitle);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, strEmailMessage);
				startActivity(intent);
			}
		}
	}

	/**
	 * Parses a declaration page into models. Every field except InspectionStatus is read with
	 * getString, so a missing one throws JSONException, which ends the loop and returns the rows
	 * parsed so far. getResult then sees a short page and treats it as the last one.
	 */
	private ArrayList<DeclarationModel> GetDeclareNumList(String strJson) {
		ArrayList<DeclarationModel> declareInfoList = new ArrayList<DeclarationModel>();
		JSONArray jsonDeclareData;
		try {
			jsonDeclareData = new JSONArray(strJson);
			for (int i = 0; i < jsonDeclareData.length(); i++) {
				JSONObject value = jsonDeclareData.getJSONObject(i);
				String LastUpdate = value.getString("LastUpdate");
				String GID = value.getString("GID");
				String Consignee = value.getString("Consignee");
				String Agent = value.getString("Agent");
				String AgentId = value.getString("AgentId");
				String DeclareNum = value.getString("DeclareNum");
				String ClearanceType = value.getString("ClearanceType");
				String ClearanceStatus = value.getString("ClearanceStatus");
				String Status = value.getString("Status");
				String Memo = value.getString("Memo");
				String Type = value.getString("Type");
				String InspectionStatus = "";
				// isNull is true for both an absent key and a JSON null. Either becomes "0", which
				// the item click treats as having no inspection detail.
				if (value.isNull("InspectionStatus")) {
					InspectionStatus = "0";
				} else {
					InspectionStatus = value.getString("InspectionStatus");
				}
				declareInfoList.add(new DeclarationModel(LastUpdate, GID, Consignee, Agent, AgentId, DeclareNum,
						ClearanceType, ClearanceStatus, Status, Memo, Type,InspectionStatus));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return declareInfoList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customs_clearance_status, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.filter:
			// The filter dialog opens only once some rows are loaded, because the consignee
			// choices come from declareList, and not while a page is loading.
			if(declareList!=null&&declareList.size()>0&&!isLoadingData){
			CreateFilterDialog();
			}
			return true;
		// The toolbar up arrow closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Builds the filter dialog with three choices: clearance status, clearance type and consignee.
	 * Each choice hides the dialog, shows a picker, and shows the dialog again after a pick or a
	 * cancel. A pick is stored only as the button's text, which OK reads back. A new dialog is
	 * built on every open.
	 */
	private void CreateFilterDialog() {
		final Dialog dialogFilter = new Dialog(this);
		dialogFilter.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogFilter.setCancelable(true);
		dialogFilter.setContentView(R.layout.clearance_filter);
		final String strPinnerClearanceStatus[] = new String[] { getString(R.string.clearance_is_released),getString(R.string.clearance_no_release),getString(R.string.not_registration)};
		final String strPinnerClearanceType[] = new String[] { "RL", "C1", "C2", "C3" };
		// Consignees are gathered only while no filter is active, so after filtering the picker
		// still offers every consignee from the last unfiltered list.
		if(!isFilter){
			listAgent = new ArrayList<String>();
			if(declareList==null){
				return;
			}
			// A linear duplicate check by equals keeps the first occurrence of each consignee: A,
			// B, A gives A, B.
			for(int i=0;i<declareList.size();i++){
				boolean haveSameAgent = false;
				for(int j=0;j<listAgent.size();j++){
					if(listAgent.get(j).equals(declareList.get(i).getConsignee())){
						haveSameAgent= true;
					}
				}
				if(!haveSameAgent){
					listAgent.add(declareList.get(i).getConsignee());
				}
			}
		}
		
		final String strSpinnerInspection[] = listAgent.toArray(new String[listAgent.size()]);
		final Button btn_clearance_status = (Button) dialogFilter.findViewById(R.id.btn_clearance_status);
		final Button btn_clearance_type = (Button) dialogFilter.findViewById(R.id.btn_clearance_type);
		final Button btn_agent = (Button) dialogFilter.findViewById(R.id.btn_agent);
		final Button btn_ok = (Button) dialogFilter.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) dialogFilter.findViewById(R.id.btn_cancel);
		btn_clearance_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogFilter.hide();
				setTheme(R.style.ActionSheetStyleiOS7);
				ActionSheet.createBuilder(ClearanceStatus.this, getSupportFragmentManager()).setCancelButtonTitle("Cancel")
						.setOtherButtonTitles(strPinnerClearanceStatus).setCancelableOnTouchOutside(true)
						.setListener(new ActionSheet.ActionSheetListener() {
							@Override
							public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
								if (isCancel) {
									dialogFilter.show();
								}

							}

							@Override
							public void onOtherButtonClick(ActionSheet actionSheet, int index) {
								btn_clearance_status.setText(strPinnerClearanceStatus[index]);
								dialogFilter.show();
							}
						}).show();
			}
		});
		
		btn_clearance_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogFilter.hide();
				setTheme(R.style.ActionSheetStyleiOS7);
				ActionSheet.createBuilder(ClearanceStatus.this, getSupportFragmentManager()).setCancelButtonTitle("Cancel")
						.setOtherButtonTitles(strPinnerClearanceType).setCancelableOnTouchOutside(true)
						.setListener(new ActionSheet.ActionSheetListener() {
							@Override
							public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
								if (isCancel) {
									dialogFilter.show();
								}

							}

							@Override
							public void onOtherButtonClick(ActionSheet actionSheet, int index) {
								btn_clearance_type.setText(strPinnerClearanceType[index]);
								dialogFilter.show();
							}
						}).show();
			}
		});
		
		btn_agent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogFilter.hide();
				// A plain list dialog picks the consignee, and cancelling it reopens the filter
				// dialog through the cancel listener. Picking an item uses dismiss, which does not
				// fire that listener, so the filter dialog is shown explicitly.
				final Dialog dialog = new Dialog(ClearanceStatus.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_other_expense);
				final ArrayList<HashMap<String,String>> aryItems = new ArrayList<HashMap<String,String>>();
				for(int i=0;i<listAgent.size();i++){
					HashMap<String,String> mapItem = new HashMap<String,String>();
					mapItem.put("company", listAgent.get(i));
					aryItems.add(mapItem);
				}
				((TextView) dialog.findViewById(R.id.txt_title)).setText(R.string.select_importer);
				ListView list_company = (ListView) dialog.findViewById(R.id.list);
				SimpleAdapter adapter = new SimpleAdapter(ClearanceStatus.this, aryItems, R.layout.item_other_expense,
						new String[] { "company" }, new int[] { R.id.txt_other_expense });
				list_company.setAdapter(adapter);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						dialogFilter.show();
					}
				});
				list_company.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						btn_agent.setText(aryItems.get(position).get("company"));
						dialog.dismiss();
						dialogFilter.show();
					}
				});
				dialog.show();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogFilter.dismiss();
			}
		});
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// OK rebuilds the filter from scratch. A button still showing the select text
				// counts as unset, and isFilter ends true only if at least one condition is added.
				isFilter = false;
				strFilter = "";
				String clearance_status = "";
				String clearance_type = "";
				String clearance_agent = "";
				if(!btn_clearance_status.getText().toString().equals(getString(R.string.select))){
					clearance_status = btn_clearance_status.getText().toString();
				}
				if(!btn_clearance_type.getText().toString().equals(getString(R.string.select))){
					clearance_type = btn_clearance_type.getText().toString();
				}
				if(!btn_agent.getText().toString().equals(getString(R.string.select))){
					clearance_agent = btn_agent.getText().toString();
				}
				// Released maps to Status 4 and not released to Status 3, both requiring a
				// non-empty ClearanceType; not registered means an empty ClearanceType.
				if(!clearance_status.equals("")){
					isFilter = true;
					if(clearance_status.equals(getString(R.string.clearance_is_released))){
						strFilter = "Status eq '4' and ClearanceType ne ''";
					}else if(clearance_status.equals(getString(R.string.clearance_no_release))){
						strFilter = "Status eq '3' and ClearanceType ne ''";
					}else if(clearance_status.equals(getString(R.string.not_registration))){
						strFilter = "ClearanceType eq ''";
					}
				}

				// Conditions are joined with and: released plus C2 gives Status eq '4' and
				// ClearanceType ne '' and ClearanceType eq 'C2'.
				if(!clearance_type.equals("")){
					isFilter = true;
					if(!strFilter.equals("")){
						strFilter += " and ";
					}
					if(clearance_type.equals("C1")){
						strFilter += "ClearanceType eq 'C1'";
					}else if(clearance_type.equals("C2")){
						strFilter += "ClearanceType eq 'C2'";
					}else if(clearance_type.equals("C3")){
						strFilter += "ClearanceType eq 'C3'";
					}else if(clearance_type.equals("RL")){
						strFilter += "ClearanceType eq 'RL'";
					}
				}
				
				// A consignee named O'Neil becomes Consignee eq 'O''Neil'.
				if(!clearance_agent.equals("")){
					isFilter = true;
					if(!strFilter.equals("")){
						strFilter += " and ";
					}
					// single quotes are doubled to stay inside the OData string literal
					strFilter += "Consignee eq '" + clearance_agent.replace("'", "''") + "'";
				}
				// Resets paging so the response replaces the list; with no conditions this reloads
				// the unfiltered tab.
				dialogFilter.dismiss();
				isFirstEnter = true;
				mHaveMoreDataToLoad = true;
				skipNum = 0;
				if (isFilter) {
					QueryFilterData();
				} else {
					QueryData();
				}
			}
		});
		dialogFilter.show();
	}

	private void SetEvent() {
		lstDeclare.setOnLoadMoreListener(loadMoreListener);
		lstDeclare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Status 9 rows open ClearanceSponsorActivity. Other rows open
				// InspectionDetailActivity with the declaration number, unless InspectionStatus is
				// "0", which shows a toast instead.
				if(declareList.get(position).getStatus().equals("9")){
					Intent intent = new Intent(ClearanceStatus.this, ClearanceSponsorActivity.class);
					startActivity(intent);
				}else{
					
					if(declareList.get(position).getInspectionStatus().equals("0")){
						tm.ShowToast("無報驗無法顯示明細");
					}else{
						Intent intent = new Intent(ClearanceStatus.this, InspectionDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("DeclareNum", declareList.get(position).getDeclareNum());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
		});
		btn_add_clearance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing while another query is loading; see QueryProfileData.
				QueryProfileData();
			}
		});
		// Switching tabs, while no request is loading, clears any filter and reloads the list for
		// that direction from page one.
		rly_in.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isLoadingData) {
					return;
				}
				txt_in.setTextColor(Color.parseColor("#66A3E0"));
				line_left.setVisibility(View.VISIBLE);
				txt_out.setTextColor(Color.parseColor("#898A8A"));
				line_right.setVisibility(View.GONE);
				strFilter = "";
				
				currentDataType = "I";
				isFirstEnter = true;
				isShowLoading = true;
				// Clearing isFilter also makes the next filter open rebuild the consignee list
				// from the new tab's rows.
				isFilter = false;
				mHaveMoreDataToLoad = true;
				skipNum = 0;
				QueryData();
			}
		});
		rly_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isLoadingData) {
					return;
				}
				txt_in.setTextColor(Color.parseColor("#898A8A"));
				line_left.setVisibility(View.GONE);
				txt_out.setTextColor(Color.parseColor("#66A3E0"));
				line_right.setVisibility(View.VISIBLE);
				strFilter = "";
				
				// Mirrors the import handler, with Type E and the colours and underline swapped.
				currentDataType = "E";
				isFirstEnter = true;
				isShowLoading = true;
				isFilter = false;
				mHaveMoreDataToLoad = true;
				skipNum = 0;
				QueryData();
			}
		});
	}
	
	private void InitView() {
		btn_add_clearance = (Button) findViewById(R.id.btn_add_clearance);
		progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
		lstDeclare = (EndlessListView) findViewById(R.id.lstDeclare);
		rly_in = (RelativeLayout)findViewById(R.id.rly_in);
		rly_out = (RelativeLayout)findViewById(R.id.rly_out);
		txt_in = (TextView)findViewById(R.id.txt_in);
		txt_out = (TextView)findViewById(R.id.txt_out);
		line_left = findViewById(R.id.line_left);
		line_right = findViewById(R.id.line_right);
	}


	/**
	 * Called by EndlessListView when more rows are wanted. Unless a request is running, it fetches
	 * the next page with the filter state from the last reset. It returns mHaveMoreDataToLoad as
	 * the answer to whether more rows may come.
	 */
	private EndlessListView.OnLoadMoreListener loadMoreListener = new EndlessListView.OnLoadMoreListener() {
		@Override
		public boolean onLoadMore() {
			if (!isLoadingData) {
				if (mHaveMoreDataToLoad) {
					if (isFilter) {
						QueryFilterData();
					}else{
						QueryData();
					}
				} else {
					if(declareList.size()!=0){
						
					}
				}
			}
			return mHaveMoreDataToLoad;
		}
	};
}
