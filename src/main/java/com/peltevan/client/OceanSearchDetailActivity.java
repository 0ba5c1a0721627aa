/*
 * Shows one ocean freight quote passed in by the previous screen and lets the user contact the
 * vendor, mark the quote as a favorite or have a PDF of it emailed. onCreate reads the stored user
 * fields and binds the views in InitElement. SetDetailData then parses the "result_detail" JSON
 * from the intent map into fields and fills the screen through SetStar, SetOtherCost and
 * SetClosingDay. The contact, favorite and export actions each build a JSON body holding the
 * quote's Serial and post it on a new thread through ServerUtilities. Each then returns to the UI
 * thread to act on the reply and hide the shared progress overlay. The stored role string hides
 * the contact and favorite controls for one role and decides whether the export menu is built.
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

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.text.NumberFormat;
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
 * SetDetailData fills the quote fields once during onCreate. The click handlers, the request
 * methods and the options menu read those fields afterwards.
 */
public class OceanSearchDetailActivity extends AppCompatActivity {

	/** 資料相關 **/
	private String fromClass;
	/**
	 * Serialized map taken from the intent extra "mapOceanData". Its "result_detail" entry is JSON
	 * array text parsed by SetDetailData, and its "LocToEnglish" entry is sent as LocationArrival
	 * in the contact and PDF requests.
	 */
	private HashMap<String, String> mapOceanData;
	/**
	 * isSendContactUs is reset in onCreate and set only after a 200 reply to PostContactUs. While
	 * it is true, the contact button shows a toast instead of the dialog. hasPointReward decides
	 * whether the reward icon is visible.
	 */
	private boolean hasPointReward, isSendContactUs;
	private int position;
	/**
	 * Read from preferences only in onCreate, so these keep the values they had when the screen
	 * was created. An empty userId is treated as logged out by both click handlers, and
	 * userAccount is compared with the quote's ID when the menu is built.
	 */
	private String userId, userRole, userAccount, userEmail;
	/**
	 * Holds the matches from the most recent autocomplete query that returned any. The item click
	 * handler indexes into this list by position.
	 */
	private ArrayList<String> aryEmailAddress;

	/** 出現畫面 **/
	private TextView txt_carrier_chinese, txt_carrier_english;
	private TextView txt_star, txt_currency;
	private TextView txt_closing_day, txt_cy20, txt_cy40, txt_cy40hq, txt_cy45, txt_cfs;
	private TextView txt_name, txt_phone, txt_email;
	private TextView txt_valid_date;
	private TextView txt_id, txt_company_name;
	private ImageView img_star01, img_star02, img_star03, img_star04, img_star05, img_reward, img_favorite;
	/**
	 * progress_wheel and img_circle_bg are always shown and hidden together as one overlay around
	 * each request.
	 */
	private ProgressWheel progress_wheel;
	private ImageView img_circle_bg;
	private Button btn_contact_now;
	/**
	 * lly_other_cost is rebuilt by SetOtherCost. The three freight blocks are switched by
	 * ConsignType in SetDetailData.
	 */
	private LinearLayout lly_other_cost, lly_freight_air, lly_freight_ocean_cy, lly_freight_ocean_cfs;


	/** DATA **/
	private int Serial, Voyage;
	private Double Rating;
	/**
	 * Currency is a single value shown for all the base freight prices. SetDetailData explains
	 * which freight entry supplies it.
	 */
	private String Carrier, CompanyName, Contact, Phone, ID, Email, ClosingDay, Currency;
	private String ConsignType, LocationDeparture, LocationArrival, ValidDate;
	/**
	 * One map per extra fee, with the keys Name, Value and Currency, all stored as strings.
	 */
	private ArrayList<HashMap<String, String>> ary_other_cost;
	/**
	 * Starts from the server's value and is updated by the replies to favorite requests. It
	 * chooses whether a heart tap sends an add or a remove.
	 */
	private boolean isFavorite;

	/**
	 * Local database queried for saved email addresses when the export dialog's rows autocomplete.
	 */
	private DBOpen dbOpen;
	private ToastManagement tm;
	private NumberFormat nf;
	private SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_detail);


		/**
		 * 設定偏好設定物件
		 */
		pref = Application.getPreferences();

		/**
		 * 讀取偏好設定
		 */
		userId = pref.getString("UserId", "");
		userRole = pref.getString("UserRole", "");
		userEmail = pref.getString("UserEmail", "");
        userAccount = pref.getString("UserAccount", "");

		// A newly created screen may always contact the vendor once, even if an earlier instance
		// already did.
		isSendContactUs = false;

		// Must run before SetDetailData and before the listeners below, because both use the view
		// fields it assigns.
		InitElement();

		dbOpen = new DBOpen(this);

		tm = new ToastManagement(OceanSearchDetailActivity.this);

		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);

        // 判斷current activity 的角色
        if (userRole.equals("\u6d77\u7a7a\u8ca8\u904b\u4ee3\u7406")) {
            // 拿掉 聯絡供應商 及 加入我的最愛 功能
            btn_contact_now.setVisibility(View.GONE);
            img_favorite.setVisibility(View.GONE);
        }

		Intent intent = getIntent();
		// Names the list screen that opened this one. Favorite replies use it to set that screen's
		// refresh flag.
		fromClass = intent.getStringExtra("fromClass");

		// 取得 HashMap 的 object
		mapOceanData = (HashMap<String, String>) intent.getSerializableExtra("mapOceanData");

		// Fills Serial, ID, isFavorite and the other quote fields, which the handlers below and
		// the options menu read later.
		SetDetailData(); // 將得到的值放在顯示畫面

		btn_contact_now.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 判斷是否登入
				if (userId.equals("")) { // 沒有userId，未登入狀態

					/**
					 * 導向登入或註冊畫面
					 */
                    Intent intent = new Intent(OceanSearchDetailActivity.this, SignUpOrLogInActivity.class);
                    // If the login screen is already in the back stack, the activities above it
                    // are cleared rather than a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

				} else {
                    // 確認是否已聯絡過此供應商
                    if (!isSendContactUs) {
                        // 彈出dialog告訴使用者會發送email給對方
                        final Dialog dialogQuoteReturn = new Dialog(
                                OceanSearchDetailActivity.this);
                        // The title bar is removed and the window background made transparent so
                        // that only the custom layout is drawn.
                        dialogQuoteReturn.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogQuoteReturn.setCancelable(true);
                        dialogQuoteReturn.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialogQuoteReturn.setContentView(R.layout.dialog_contact_vendor);

                        TextView txt_title_desc = (TextView) dialogQuoteReturn.findViewById(R.id.txt_title_desc);
                        txt_title_desc.setText(getString(R.string.contact_vendor_desc));

                        dialogQuoteReturn.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The dialog closes at once. PostContactUs runs its own overlay
                                // and shows its own result, so nothing here waits for the reply.
                                PostContactUs();

                                dialogQuoteReturn.dismiss();
                            }
                        });
                        dialogQuoteReturn.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialogQuoteReturn.dismiss();
                            }
                        });
                        dialogQuoteReturn.show();
                    } else {
                        // Reached only after this screen instance has already received a 200 reply
                        // to a contact request.
                        tm.ShowToast(getString(R.string.has_contacted_seller));
                    }

				}
			}
		});

		img_favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判斷是否登入
				if (userId.equals("")) { // 沒有userId，未登入狀態

					/**
					 * 導向登入或註冊畫面
					 */
                    Intent intent = new Intent(OceanSearchDetailActivity.this, SignUpOrLogInActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

				} else {
                    // The add or remove request runs asynchronously. isFavorite flips only when
                    // the reply arrives, so a second tap before then repeats the same request.
                    if (!isFavorite) {
                        PostAddFavoritesData();
                    } else {
                        PostRemoveFavoritesData();
                    }
				}
			}
		});

        // 設定 Google Analytics
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(getString(R.string.search_detail_ocean_title));
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stats library's onResume and onPause calls are kept paired with the activity's own
		// lifecycle.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		
		// Hides the overlay when the screen leaves. A request that is still running will also hide
		// it when its finally block posts to the UI thread.
		progress_wheel.setVisibility(View.GONE);
		img_circle_bg.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// 將data回傳
		Intent intent = new Intent();
		// Back and the toolbar up button both return RESULT_OK with an empty intent, so the caller
		// receives only the result code.
		setResult(RESULT_OK, intent);
		finish();
	}

    /**
     * Sends {"Serial": n} to the favorite-add endpoint on a new thread. Based on the reply status
     * it updates isFavorite, the heart icon and a toast, and sets the calling list's refresh flag.
     */
    private void PostAddFavoritesData() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Serial", Serial);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The overlay is shown before the thread starts. The finally block on the worker hides it
        // again.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        // The body is serialized on the UI thread and captured as a final string for the worker
        // thread to post.
        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread() {

            /** 處理 Server callback 的文字或物件參數 **/
            private HashMap<String, Object> mapResult;

            @Override
            public void run() {
                try {
                    String strURL = "https://api.shipping.example/api/odata/Freight/Func.Favorite_Add";
                    ServerUtilities serverUtilities = new ServerUtilities(
                            OceanSearchDetailActivity.this, "StatusWithResult");

                    // In "StatusWithResult" mode the returned map carries the HTTP code under
                    // "status", which the UI-thread block reads.
                    mapResult = (HashMap<String, Object>) serverUtilities
                            .Post(strURL, strPostJson);

                    // Views may be changed only on the UI thread, so all reply handling is posted
                    // back with runOnUiThread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // 判斷從哪個activity進來
                            if (fromClass.equals("Search")) {
                                // The refresh flag is set for every reply, before the status is
                                // checked. The list reloads even when the add was rejected. An
                                // unknown fromClass sets no flag.
                                OceanSearchResultActivity.isNeedRefresh = true;
                            } else if (fromClass.equals("Line")) {
                                OceanResultByLineActivity.isNeedRefresh = true;
                            } else if (fromClass.equals("Favorite")) {
                                FavoritesActivity.isNeedRefresh = true;
                            } else if (fromClass.equals("Vendor")) {
								SearchVendorResultActivity.isNeedRefresh = true;
							}

                            // Statuses other than 200, 404, 409, 400 and 500 change nothing and
                            // show no message. Only the overlay is hidden.
                            int status = (Integer) mapResult.get("status");
                            if (status == HttpStatus.SC_OK) {

                                // isFavorite and the heart icon change on 200, and on 409, which
                                // means the quote was already a favourite, so the next tap sends
                                // the opposite request.
                                isFavorite = true;
                                img_favorite.setImageResource(R.drawable.icon_red_heart02);

                            } else if (status == HttpStatus.SC_NOT_FOUND) {
                                tm.ShowToast("Not Found");
                            } else if (status == HttpStatus.SC_CONFLICT) {
                                isFavorite = true;
                                img_favorite.setImageResource(R.drawable.icon_red_heart02);
                                tm.ShowToast("Has been added");
                            } else if (status == HttpStatus.SC_BAD_REQUEST
                                    || status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                                tm.ShowToast(getString(R.string.book_error_500));
                            }

                        }
                    });
                } catch (IOException e) {
                    // An IOException skips the whole reply block, so in this case no refresh flag
                    // is set and the icon stays unchanged.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.add_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // The finally block runs whatever the try ended with, so the overlay is hidden
                    // after success, after an IOException and after any other exception.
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
     * Follows the same flow as PostAddFavoritesData but posts to the remove endpoint. Only a 200
     * reply clears isFavorite and shows the black heart.
     */
    private void PostRemoveFavoritesData() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Serial", Serial);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread() {

            /** 處理 Server callback 的文字或物件參數 **/
            private HashMap<String, Object> mapResult;

            @Override
            public void run() {
                try {
                    String strURL = "https://api.shipping.example/api/odata/Freight/Func.Favorite_Remove";
                    ServerUtilities serverUtilities = new ServerUtilities(
                            OceanSearchDetailActivity.this, "StatusWithResult");

                    mapResult = (HashMap<String, Object>) serverUtilities
                            .Post(strURL, strPostJson);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // 判斷從哪個activity進來
                            if (fromClass.equals("Search")) {
                                OceanSearchResultActivity.isNeedRefresh = true;
                            } else if (fromClass.equals("Line")) {
                                OceanResultByLineActivity.isNeedRefresh = true;
                            } else if (fromClass.equals("Favorite")) {
                                FavoritesActivity.isNeedRefresh = true;
                            } else if (fromClass.equals("Vendor")) {
								SearchVendorResultActivity.isNeedRefresh = true;
							}

                            // Unlike the add path, there is no 409 branch here. Such a reply
                            // leaves isFavorite true and shows nothing.
                            int status = (Integer) mapResult.get("status");
                            if (status == HttpStatus.SC_OK) {

                                isFavorite = false;
                                img_favorite.setImageResource(R.drawable.icon_black_heart);

                            } else if (status == HttpStatus.SC_NOT_FOUND) {
                                tm.ShowToast("Not Found");
                            } else if (status == HttpStatus.SC_BAD_REQUEST
                                    || status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                                tm.ShowToast(getString(R.string.book_error_500));
                            }

                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            tm.ShowToast(getString(R.string.remove_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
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
	 * Posts the quote's Serial and the English arrival location to the order-add endpoint. A 200
	 * reply opens a dialog that can jump to the ocean order list and blocks further contacts from
	 * this screen.
	 */
	private void PostContactUs() {

        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

		final JSONObject jsonObject = new JSONObject();

		/**
		 * {"Serial": int, "LocationArrival": string}
		 */
		try {
				jsonObject.put("Serial", Serial);
				// Uses the intent map's "LocToEnglish" entry, not the LocationArrival field parsed
				// from result_detail.
				jsonObject.put("LocationArrival", mapOceanData.get("LocToEnglish"));
		} catch (JSONException e2) {
				e2.printStackTrace();
		}

		final String strPostJson = jsonObject.toString();

		Thread thread = new Thread() {

            /** 處理 Server callback 的文字或物件參數 **/
            private HashMap<String, Object> mapResult;

			@Override
			public void run() {
				try {
					String strURL = "https://api.shipping.example/api/odata/User_Order/Func.Add";
					ServerUtilities serverUtilities = new ServerUtilities(
							OceanSearchDetailActivity.this, "StatusWithResult");

					mapResult = (HashMap<String, Object>) serverUtilities
							.Post(strURL, strPostJson);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							int status = (Integer) mapResult.get("status");
							// 寄送成功
							if (status == HttpStatus.SC_OK) {
								
								// On success the user is offered the order list. Cancel only
								// closes the dialog and keeps this screen open.
								final Dialog dialog = new Dialog(
										OceanSearchDetailActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(true);
								dialog.setContentView(R.layout.dialog_go_myorder);
								dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

								dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();

										// Opens BodyActivity on its order view for ocean orders,
										// with CLEAR_TOP applied. Calling finish afterwards means
										// Back from there does not return to this screen.
										Intent intent = new Intent(OceanSearchDetailActivity.this, BodyActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("Type", "order");
										bundle.putString("OrderType", "ocean");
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
								
								// Set only on a 200 reply. A later tap on the contact button then
								// only shows the already-contacted toast.
								isSendContactUs = true;

							} else if (status == HttpStatus.SC_EXPECTATION_FAILED) {
								// A 417 reply asks the user to enter a company name. Every other
								// non-200 status falls to the generic failure toast below.
								tm.ShowToast(getString(R.string.input_company_name));
							} else { // 寄送失敗
								tm.ShowToast(getString(R.string.contact_us_fail));
							}
							
						}
					});
				} catch (IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// An IOException uses a different message from a server rejection,
							// asking the user to check and try again.
							tm.ShowToast(getString(R.string.contact_us_fail_check));
						}
					});
					e.printStackTrace();
				} finally { 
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
	 * Sends the quote's Serial, the English arrival location and the address list as DestEmail to
	 * the PDF endpoint. The reply is read as plain text rather than a status map.
	 */
	private void PostExportPDF(final ArrayList<String> aryEmail) {

        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);

		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Serial", Serial);
			jsonObject.put("LocationArrival", mapOceanData.get("LocToEnglish"));
			JSONArray jsonArrayEmail = new JSONArray();
			// Addresses keep the order of the dialog rows, top to bottom. An empty list produces
			// an empty DestEmail array.
			for (int i=0; i<aryEmail.size(); i++) {
				jsonArrayEmail.put(aryEmail.get(i));
			}
			jsonObject.put("DestEmail", jsonArrayEmail);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		final String strPostJson = jsonObject.toString();

		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					String strURL = "https://api.shipping.example/api/odata/Freight/Func.Query_GetPDF";
					ServerUtilities serverUtilities = new ServerUtilities(
							OceanSearchDetailActivity.this, "string");

                    // In "string" mode the result's toString() is the reply body, which is
                    // compared with fixed words below.
                    String strResult = serverUtilities.Post(strURL, strPostJson).toString();

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            /** QUOTE_OFF_SHELVE 表示報價已下架 **/
                            if (strResult.equals("OK")) {
                                tm.ShowToast(getString(R.string.search_detail_pdf_send_success));
                            } else if (strResult.equals("QUOTE_OFF_SHELVE")) {
                                tm.ShowToast(getString(R.string.search_detail_qoute_off_shelves));
                            } else {
                                tm.ShowToast(getString(R.string.search_detail_pdf_send_fail));
                            }
                        }
                    });

				} catch (IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							tm.ShowToast(getString(R.string.search_detail_pdf_send_fail));
						}
					});
					e.printStackTrace();
				} finally { 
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
	 * Parses result_detail into the quote fields and fills every view from them. Missing keys or
	 * bad JSON before the inner try are caught by the outer handler and only printed. Failures
	 * inside the inner try show the search-again toast.
	 */
	private void SetDetailData() {

		try {
			JSONArray jsonDetailData = new JSONArray(mapOceanData.get("result_detail"));
			/**
			 * 取出 result_detail 裡面的 detail_data JSONArray
			 */
			
			// 	取出 detail_data 的 JSONObject
			for (int i = 0; i < jsonDetailData.length(); i++) {
				// Every element overwrites the same fields and views. With several elements, the
				// last one is what stays on screen and what later requests send.
				JSONObject value = jsonDetailData.getJSONObject(i);

				/**
				 * value = {Serial : int, LocationArrival : string, Carrier : string, 
				 * 			Voyage : int, CompanyName : string, ClosingDay : string, ValidDate : string, 
				 * 			Rating : double, Contact : string, Phone : string, ID : string, Email : string, 
				 *	 		hasPointReward : boolean, isFavorite : boolean, 
				 * 			Freight20 : {"Name" : string, "Value" : double, "Currency" : string}, 
				 * 			Freight40 : {"Name" : string, "Value" : double, "Currency" : string}, 
				 * 			Freight40HQ : {"Name" : string, "Value" : double, "Currency" : string}, 
				 * 			Freight45HQ : {"Name" : string, "Value" : double, "Currency" : string}, 
				 * 			FreightCBM : {"Name" : string, "Value" : double, "Currency" : string}, 
				 * 			FreightFees : [ {"Name" : string, "Value" : double, "Currency" : string} ...], 
				 * 			ConsignType : string (CY|CFS|AIR)}
				 */
				
				// 抓取單筆的Serial
				Serial = value.getInt("Serial");

				// 抓取單筆的貨運公司ex:丸紅
				Carrier = value.getString("Carrier");

				// 抓取單筆的CompanyName
				CompanyName = value.getString("CompanyName");

				// 抓取單筆的星等
				Rating = value.getDouble("Rating");

				// 抓取單筆的聯絡人Contact
				Contact = value.getString("Contact");

				// 抓取單筆的Phone
				Phone = value.getString("Phone");

				// 抓取單筆的統一編號or身分證字號
				ID = value.getString("ID");

				// 抓取單筆的Email
				Email = value.getString("Email");

				// 抓取單筆的ClosingDay
				ClosingDay = value.getString("ClosingDay");

				// 抓取單筆的LocationDeparture
				LocationDeparture = value.getString("LocationDeparture");

				// 抓取單筆的LocationArrival
				LocationArrival = value.getString("LocationArrival");

				// 抓取是否有點數回饋
				hasPointReward = value.getBoolean("hasPointReward");

				// 抓取有效日期
				ValidDate = value.getString("ValidDate");

				// 取得this quote that user has been add as a favorite or not
				isFavorite = value.getBoolean("isFavorite");

				// 抓取該搜尋結果的Voyage
				Voyage = value.getInt("Voyage");

				// 抓取該搜尋結果的Type
				ConsignType = value.getString("ConsignType");

				double Freight20, Freight40, Freight40HQ, Freight45HQ, FreightCBM;
				JSONArray jsonFreightFees;

				// 抓取單筆的基本費用Freight20
				String name20 = value.getJSONObject("Freight20").getString("Name");
				// Both branches read Value. A non-empty Name additionally makes that entry's
				// Currency the shared Currency. Because the five checks run in order, the last
				// non-empty name wins. Example: names "", "40", "", "", "" give Freight40's
				// currency. If every Name is empty, Currency keeps its earlier value, which is
				// null on the first load.
				if (name20.equals("")) {
					Freight20 = value.getJSONObject("Freight20").getDouble("Value");
				} else {
					Freight20 = value.getJSONObject("Freight20").getDouble("Value");
					Currency = value.getJSONObject("Freight20").getString("Currency");
				}

				// 抓取單筆的基本費用Freight40
				String name40 = value.getJSONObject("Freight40").getString("Name");
				if (name40.equals("")) {
					Freight40 = value.getJSONObject("Freight40").getDouble("Value");
				} else {
					Freight40 = value.getJSONObject("Freight40").getDouble("Value");
					Currency = value.getJSONObject("Freight40").getString("Currency");
				}

				// 抓取單筆的基本費用Freight40HQ
				String name40hq = value.getJSONObject("Freight40HQ").getString("Name");
				if (name40hq.equals("")) {
					Freight40HQ = value.getJSONObject("Freight40HQ").getDouble("Value");
				} else {
					Freight40HQ = value.getJSONObject("Freight40HQ").getDouble("Value");
					Currency = value.getJSONObject("Freight40HQ").getString("Currency");
				}

				// 抓取單筆的基本費用Freight45HQ
				String name45hq = value.getJSONObject("Freight45HQ").getString("Name");
				if (name45hq.equals("")) {
					Freight45HQ = value.getJSONObject("Freight45HQ").getDouble("Value");
				} else {
					Freight45HQ = value.getJSONObject("Freight45HQ").getDouble("Value");
					Currency = value.getJSONObject("Freight45HQ").getString("Currency");
				}

				// 抓取單筆的基本費用FreightCBM
				String namecbm = value.getJSONObject("FreightCBM").getString("Name");
				if (namecbm.equals("")) {
					FreightCBM = value.getJSONObject("FreightCBM").getDouble("Value");
				} else {
					FreightCBM = value.getJSONObject("FreightCBM").getDouble("Value");
					Currency = value.getJSONObject("FreightCBM").getString("Currency");
				}

				// 抓取單筆的其他費用FreightFees的JSON Array
				jsonFreightFees = new JSONArray(value.getString("FreightFees"));
				// The fee list is replaced for each element, never appended to. SetOtherCost later
				// draws it in server order.
				ary_other_cost = new ArrayList<HashMap<String, String>>();
				for (int j = 0; j < jsonFreightFees.length(); j++) {
					JSONObject freightDetailValue = jsonFreightFees.getJSONObject(j);

					HashMap<String, String> mapPrice = new HashMap<String, String>();
					mapPrice.put("Name", freightDetailValue.getString("Name"));
					// The value is stored as the text of a double, so 35 becomes "35.0".
					mapPrice.put("Value", freightDetailValue.getDouble("Value") + "");
					mapPrice.put("Currency", freightDetailValue.getString("Currency"));

					ary_other_cost.add(mapPrice);
				}

				// 取出原始資料的出發地 & 目的地
				String strFromEng = LocationDeparture.substring(LocationDeparture.indexOf("/") + 1, LocationDeparture.lastIndexOf(";"));
				String strToEng = LocationArrival.substring(LocationArrival.indexOf("/") + 1, LocationArrival.lastIndexOf(";"));

				// 設定toolbar
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
				TextView toolbar_sub_title = (TextView) toolbar.findViewById(R.id.toolbar_sub_title);
				// The title uses the text before the first ";" of each location, so "a;b/c;d"
				// contributes "a".
				toolbar_title.setText(LocationDeparture.substring(0, LocationDeparture.indexOf(";")) + " "
						+ getString(R.string.to) + " "
						+ LocationArrival.substring(0, LocationArrival.indexOf(";")));
				toolbar_sub_title.setVisibility(View.VISIBLE);
				toolbar_sub_title.setText(strFromEng + " to " + strToEng);
				setSupportActionBar(toolbar);

				// 設定返回鍵顏色
				Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
				// Tints the back arrow with SRC_ATOP so its shape keeps the icon's alpha but takes
				// the given color.
				upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
				getSupportActionBar().setHomeAsUpIndicator(upArrow);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

				// Catches any exception from the carrier split, date parsing, SetOtherCost or
				// SetClosingDay, then shows the search-again toast. Steps after the failing one
				// are skipped. Carrier example: "Foo Line - Bar" gives "Bar" for the first label
				// and "Foo Line" for the second. Without "-" the whole string goes to the first
				// label.
				try {
					// 抓取單筆的貨運公司，切割出 中文、英文
					String strCarrierChinese = Carrier.substring(Carrier.lastIndexOf("-") + 1, Carrier
							.length()).trim();
					// With no "-" in Carrier, the English label is left empty.
					String strCarrierEnglish = Carrier.substring(0, Math.max(0, Carrier.lastIndexOf("-"))).trim();

					// 將得到的中文、英文設定給UI
					txt_carrier_chinese.setText(strCarrierChinese);
					txt_carrier_english.setText(strCarrierEnglish);

					// 將得到的 聯絡人 設定給UI
					txt_name.setText(Contact);

					// 將得到的 phone 設定給UI
					txt_phone.setText(Phone);

					// 將得到的 Email 設定給UI
					txt_email.setText(Email);

					// 將得到的 ID 設定給UI
					txt_id.setText(ID);

					// 將得到的 CompanyName 設定給UI
					txt_company_name.setText(CompanyName);

					if (isFavorite) {
						img_favorite.setImageResource(R.drawable.icon_red_heart02);
					} else {
						img_favorite.setImageResource(R.drawable.icon_black_heart);
					}
					
					if (hasPointReward) {
						img_reward.setVisibility(View.VISIBLE);
					} else {
						img_reward.setVisibility(View.GONE);
					}

					// 將得到的 star 設定給UI
					txt_star.setText("(" + Rating + ")");

					// SetStar reads the Rating field parsed above, so it must run after that
					// assignment.
					SetStar();

					// 將得到的 幣別 設定給UI
					txt_currency.setText(Currency);

					/**
					 * consign type = "CY" -> 顯示四種櫃型的運費；consign type = "CFS" -> 顯示 CBM 運費
					 * 運費 <= 0 時顯示 "--"
					 */
					if (ConsignType.equals("CY")) {

						// INVISIBLE hides a block but keeps its space in the layout, unlike GONE.
						lly_freight_air.setVisibility(View.INVISIBLE);
						lly_freight_ocean_cy.setVisibility(View.VISIBLE);
						lly_freight_ocean_cfs.setVisibility(View.INVISIBLE);

						// 將得到的 Freight20 設定給UI
						if (Freight20 <= 0) {
							// Zero or negative prices show "--". Other values use Double's text
							// form, so 1200 shows "1200.0".
							txt_cy20.setText("--");
						} else {
							txt_cy20.setText(String.valueOf(Freight20));
						}

						// 將得到的 Freight40 設定給UI
						if (Freight40 <= 0) {
							txt_cy40.setText("--");
						} else {
							txt_cy40.setText(String.valueOf(Freight40));
						}

						// 將得到的 Freight40HQ 設定給UI
						if (Freight40HQ <= 0) {
							txt_cy40hq.setText("--");
						} else {
							txt_cy40hq.setText(String.valueOf(Freight40HQ));
						}

						// 将得到的 Freight45HQ 设置给UI
						if (Freight45HQ <= 0) {
							txt_cy45.setText("--");
						} else {
							txt_cy45.setText(String.valueOf(Freight45HQ));
						}

					} else if (ConsignType.equals("CFS")) {
						// A ConsignType other than CY or CFS, such as AIR, changes none of the
						// three blocks, which keep their layout visibility.
						lly_freight_air.setVisibility(View.INVISIBLE);
						lly_freight_ocean_cy.setVisibility(View.INVISIBLE);
						lly_freight_ocean_cfs.setVisibility(View.VISIBLE);

						// 将得到的 FreightCBM 设置给UI
						if (FreightCBM <= 0) {
							txt_cfs.setText("--");
						} else {
							txt_cfs.setText(String.valueOf(FreightCBM));
						}

					}

					/**
					 * 取出ValidDate，要把server回傳過來的日期轉成亞洲的格式
					 */
					SimpleDateFormat fmtIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					// The input must match the pattern exactly, with a numeric zone offset such as
					// +0800, or a ParseException goes to the catch below. The output is formatted
					// in the device's default time zone, so the displayed day can differ from the
					// server's.
					Date date = fmtIn.parse(ValidDate);

					// java SimpleDataFormat 有MM大小寫(月)之分
					SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy/MM/dd");
					String strValidDate = fmtOut.format(date);
					// The formatted date is placed between two string resources, with a space on
					// each side.
					strValidDate = getString(R.string.valid_date01) + " " + strValidDate + " " + getString(R.string.valid_date02);
					txt_valid_date.setText(strValidDate);

					// 設定other cost
					SetOtherCost();

					// 設定closing day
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
	 * Rounds Rating to the nearest whole number and fills that many of the five stars from the
	 * left, graying the rest. Example: 3.5 rounds to 4 and 2.4 rounds to 2. A result outside 0 to
	 * 5 matches no branch and leaves the images unchanged.
	 */
	private void SetStar() {
		int rating = (int) Math.round(Rating); //計算出評分是0~5

		if (rating == 0) { // 0星
			img_star01.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star02.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star03.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star04.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star05.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
		} else if (rating == 1) { // 1星
			img_star01.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star03.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star04.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star05.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
		} else if (rating == 2) { // 2星
			img_star01.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star03.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star04.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star05.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
		} else if (rating == 3) { // 3星
			img_star01.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star03.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star04.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
			img_star05.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
		} else if (rating == 4) { // 4星
			img_star01.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star03.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star04.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star05.setImageDrawable(getResources().getDrawable(
					R.drawable.star_gary));
		} else if (rating == 5) { // 5星
			img_star01.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star02.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star03.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star04.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
			img_star05.setImageDrawable(getResources().getDrawable(
					R.drawable.star));
		}

	}

	/**
	 * Reads one flag every second character, at indexes 0, 2, ... 12, from Sunday through
	 * Saturday; characters at odd indexes are ignored. Example: "1,0,0,0,0,1,0" lists Sunday and
	 * Friday. A string shorter than 13 characters throws, which the caller's inner catch turns
	 * into the search-again toast.
	 */
	private void SetClosingDay() {
		// 依 ClosingDay 字串中每一天的旗標組出開航日文字

		String closing_day_desc = getString(R.string.departure_day) + " : ";

		if (ClosingDay.substring(0, 1).equals("1"))
			closing_day_desc = closing_day_desc + " " + getString(R.string.search_result_sunday); // 星期天

		if (ClosingDay.substring(2, 3).equals("1"))
			closing_day_desc = closing_day_desc + " " + getString(R.string.search_result_monday); // 星期一

		if (ClosingDay.substring(4, 5).equals("1"))
			closing_day_desc = closing_day_desc + " " + getString(R.string.search_result_tuesday); // 星期二

		if (ClosingDay.substring(6, 7).equals("1"))
			closing_day_desc = closing_day_desc + " " + getString(R.string.search_result_wednesday); // 星期三

		if (ClosingDay.substring(8, 9).equals("1"))
			closing_day_desc = closing_day_desc + " " + getString(R.string.search_result_thursday); // 星期四

		if (ClosingDay.substring(10, 11).equals("1"))
			closing_day_desc = closing_day_desc + " " + getString(R.string.search_result_friday); // 星期五

		if (ClosingDay.substring(12, 13).equals("1"))
			closing_day_desc = closing_day_desc + " " + getString(R.string.search_result_saturday); // 星期六

		// If no flag is "1", only the label and colon are shown.
		txt_closing_day.setText(closing_day_desc);

	}

	/**
	 * Clears the container first so that repeated calls do not stack rows. It then inflates one
	 * row per fee in list order.
	 */
	private void SetOtherCost() {

		/**
		 * 將其他費用逐筆加入畫面
		 */
		lly_other_cost.removeAllViews();
		for (int i = 0; i < ary_other_cost.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.item_freight_detail, null);

			// This local txt_name shadows the field of the same name. The contact name view is not
			// touched here.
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
     * There are three outcomes. One role always gets the menu. The other checked role gets it only
     * when userAccount equals the quote's ID. Returning false means no menu is shown. Any other
     * role returns true with nothing inflated, so no items appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /** 如果是進出口公司或是海空貨運代理，就依角色建立選單 **/
        if (userRole.equals("\u9032\u51fa\u53e3\u516c\u53f8") || userRole.equals("\u6d77\u7a7a\u8ca8\u904b\u4ee3\u7406")) {
            /** 進出口公司 **/
            if (userRole.equals("\u9032\u51fa\u53e3\u516c\u53f8"))
                getMenuInflater().inflate(R.menu.menu_order_detail, menu);

            /** 海空貨運代理，且報價是屬於本身的 **/
            else if (userRole.equals("\u6d77\u7a7a\u8ca8\u904b\u4ee3\u7406") && userAccount.equals(ID))
                getMenuInflater().inflate(R.menu.menu_order_detail, menu);
            else
                return false;
        }

        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the item as handled. The default branch returns false so the
		// framework can pass the item on.
		switch (item.getItemId()) {
		case android.R.id.home:
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
			finish();
			return true;
		case R.id.export:

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setContentView(R.layout.dialog_export_pdf);

			/** lly_email 要放在 img_add.setOnClickListener 前先做完宣告 **/
            final LinearLayout lly_email = (LinearLayout) dialog.findViewById(R.id.lly_email);
            // The first row is prefilled with the stored email and counts toward the five-row
            // limit.
            lly_email.addView(AddEmailRow(userEmail));

            /** 在 dialog 中，如果超過五列 mail 的話，就跳出 Toast 並 return **/
            final ImageView img_add = (ImageView) dialog.findViewById(R.id.img_add);
            img_add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The count is checked before adding, so the dialog never holds more than five
                    // rows, including the prefilled one.
                    if (lly_email.getChildCount() >= 5) {

                        tm.ShowToast(getString(R.string.search_detail_limit_five_mail));

                        return;
                    }

                    lly_email.addView(AddEmailRow(""));

                }
            });

            Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

            btn_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrayList<String> aryEmail = new ArrayList<String>();

                    // Each child of lly_email is the view returned by AddEmailRow, which itself
                    // carries the id edit_email, so the lookup finds the same view.
                    for (int i = 0; i < lly_email.getChildCount(); i++) {
                        EditText edit_email = (EditText) lly_email.getChildAt(i).findViewById(R.id.edit_email);

                        String strEmail = edit_email.getText().toString().trim();

                        // Blank rows are skipped. The first malformed address stops the loop with
                        // a toast, and the dialog stays open with nothing sent.
                        if (!strEmail.equals("")) {
                            if (!IsEmailValid(strEmail)) {
                                tm.ShowToast(getString(R.string.search_detail_mail_format_error));
                                return;
                            } else {
                                aryEmail.add(strEmail);
                            }
                        }
                    }

                    // If every row is blank, the request is still sent with an empty address list.
                    dialog.dismiss();

                    // 張貼到server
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
            default:
                return false;
        }
    }

    /**
     * The parameter shadows the userEmail field. It is the stored address for the first row and ""
     * for rows the user adds.
     */
    private View AddEmailRow (String userEmail) {


        /**
         * 在 user_email 中自動補上當 user 登入時獲得的 user_email
         */
        final CustomAutoCompleteView edit_email = (CustomAutoCompleteView) getLayoutInflater()
                .inflate(R.layout.item_email_edit, null).findViewById(R.id.edit_email);

        // Fixes each row's height at 45 dp converted to pixels for the current screen.
        int edit_height = (int) SizeUnitConverter.convertDpToPixel(45, this);

        edit_email.setHeight(edit_height);
        edit_email.setText(userEmail);

        // Every text change queries the database for the typed text and replaces the row's
        // adapter, either with the matches or with an empty list.
        edit_email.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence userInput, int start,
                                      int before, int count) {

                List<Map<String, String>> items = new ArrayList<Map<String, String>>();
                /** 判斷資料庫中有無相符的 email **/

                if (dbOpen.GetEmailAddress(userId, userInput.toString())
                        .size() > 0) {
                    // Runs the same query a second time and keeps the result in the shared field
                    // used by the item click handler.
                    aryEmailAddress = dbOpen.GetEmailAddress(userId,
                            userInput.toString());

                    for (int i = 0; i < aryEmailAddress.size(); i++) {
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("email", aryEmailAddress.get(i));
                        items.add(item);
                    }

                    // Both text views are bound to "email", and getView hides txt_english, so each
                    // suggestion shows the address once.
                    SimpleAdapter keywordAdapter = new SimpleAdapter (
                            OceanSearchDetailActivity.this, items, R.layout.item_auto_complete,
                            new String[]{"email", "email"}, new int[]{
                            R.id.txt_chinese, R.id.txt_english }){

                        @Override
                        public View getView(int position, View convertView,
                                            ViewGroup parent) {

                            View view = super.getView(position, convertView, parent);
                            TextView txt_english = (TextView) view
                                    .findViewById(R.id.txt_english);
                            txt_english.setVisibility(View.GONE);

                            return view;
                        }
                    };

                    edit_email.setAdapter(keywordAdapter);
                } else {
                    /** 沒有相符的 email，給空的 adapter **/
                    SimpleAdapter keywordAdapter = new SimpleAdapter (
                            OceanSearchDetailActivity.this, items, R.layout.item_auto_complete,
                            new String[]{"email", "email"}, new int[]{
                            R.id.txt_chinese, R.id.txt_english}){

                        @Override
                        public View getView(int position, View convertView,
                                            ViewGroup parent) {

                            View view = super.getView(position, convertView, parent);
                            TextView txt_english = (TextView) view
                                    .findViewById(R.id.txt_english);
                            txt_english.setVisibility(View.GONE);

                            return view;
                        }
                    };

                    // An empty adapter replaces any earlier suggestions so that stale matches
                    // disappear once the text no longer matches.
                    edit_email.setAdapter(keywordAdapter);
                }
            }
        });

        edit_email.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                try {
                    // The clicked position indexes the shared aryEmailAddress list. Any exception
                    // is only printed and the text is left unchanged.
                    String email = aryEmailAddress.get(position);

                    edit_email.setText(email);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each new row plays the shift-up animation when it is first drawn.
        Animation animShiftUp = AnimationUtils.loadAnimation(this, R.anim.anim_shift_up);

        edit_email.setAnimation(animShiftUp);

        return edit_email;
    }

    // 檢查email格式，正確 return true;反之 return false
    boolean IsEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

	
	/**
	 * Binds every view field from activity_search_detail. It must run after setContentView. Note
	 * that txt_id is bound to the view with id txt_company_id.
	 */
	private void InitElement() {
		progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
		
		txt_carrier_chinese = (TextView) findViewById(R.id.txt_carrier_chinese);
		txt_carrier_english = (TextView) findViewById(R.id.txt_carrier_english);
		txt_star = (TextView) findViewById(R.id.txt_star);
		txt_currency = (TextView) findViewById(R.id.txt_currency);
		txt_closing_day = (TextView) findViewById(R.id.txt_closing_day);
		txt_cy20 = (TextView) findViewById(R.id.txt_cy20);
		txt_cy40 = (TextView) findViewById(R.id.txt_cy40);
		txt_cy40hq = (TextView) findViewById(R.id.txt_cy40hq);
		txt_cy45 = (TextView) findViewById(R.id.txt_cy45);
		txt_cfs = (TextView) findViewById(R.id.txt_cfs);

		img_star01 = (ImageView) findViewById(R.id.img_star01);
		img_star02 = (ImageView) findViewById(R.id.img_star02);
		img_star03 = (ImageView) findViewById(R.id.img_star03);
		img_star04 = (ImageView) findViewById(R.id.img_star04);
		img_star05 = (ImageView) findViewById(R.id.img_star05);

		lly_other_cost = (LinearLayout) findViewById(R.id.lly_other_cost);

		img_reward = (ImageView) findViewById(R.id.img_reward);
		img_favorite = (ImageView) findViewById(R.id.img_favorite);

		txt_company_name = (TextView) findViewById(R.id.txt_company_name);
		txt_id = (TextView) findViewById(R.id.txt_company_id);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_phone = (TextView) findViewById(R.id.txt_phone);
		txt_email = (TextView) findViewById(R.id.txt_email);
		txt_valid_date = (TextView) findViewById(R.id.txt_valid_date);

		btn_contact_now = (Button) findViewById(R.id.btn_contact_now);

		lly_freight_air = (LinearLayout) findViewById(R.id.lly_freight_air);
		lly_freight_ocean_cy = (LinearLayout) findViewById(R.id.lly_freight_ocean_cy);
		lly_freight_ocean_cfs = (LinearLayout) findViewById(R.id.lly_freight_ocean_cfs);

	}

	
}
