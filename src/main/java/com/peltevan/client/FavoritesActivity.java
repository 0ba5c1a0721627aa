/*
 * Shows the signed-in user's saved air and sea freight quotes on two swipeable pages, each an
 * expandable list with one group per route and one child per saved quote. On creation the air list
 * is requested; its reply triggers the sea request, and strDownloadType routes each reply in
 * getResult to the right parser. The parsers fill static parallel group and child lists that the
 * adapters read and that removal edits in place. Tapping a valid quote posts a detail query and
 * opens a detail screen. Long-pressing a quote or tapping its heart posts a removal for the page
 * given by currIndex.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.floating_expandable_listview.FloatingGroupExpandableListView;
import com.peltevan.client.floating_expandable_listview.WrapperExpandableListAdapter;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.BackgroundWorker_Get;
import com.peltevan.client.unit.ServerUtilities;
import com.peltevan.client.unit.ToastManagement;
import com.peltevan.client.unit.YOzPagerAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both list queries reply through getResult, because this activity passes itself as the background
 * worker's callback; the pending download type decides which page a reply fills.
 */
public class FavoritesActivity extends AppCompatActivity implements BackgroundWorker_Get.AsyncCallBack {

    /**
     * groupAirData and childAirData are parallel: childAirData.get(i) holds the quotes of the
     * route at groupAirData.get(i), so every insert or removal must touch both lists at the same
     * index. They are static, so all instances of this activity share them.
     */
    public static ArrayList<HashMap<String, String>> groupAirData;//航线分组（空运）
    public static ArrayList<ArrayList<HashMap<String, String>>> childAirData;//航空资料
    /**
     * Ocean counterparts of the air lists, with the same index pairing rule; SetOceanFavoritesData
     * replaces both on every sea reply.
     */
    public static ArrayList<HashMap<String, String>> groupOceanData;//航线分组（海运）
    public static ArrayList<ArrayList<HashMap<String, String>>> childOceanData;//海洋资料
    /**
     * The list view holds the wrapper, but removal calls notifyDataSetChanged on this inner
     * adapter, which it built over the static lists.
     */
    private SimpleExpandableListAdapter air_adapter;
    private WrapperExpandableListAdapter air_wrapper_adapter;
    private SimpleExpandableListAdapter ocean_adapter;
    private WrapperExpandableListAdapter ocean_wrapper_adapter;

    /**
     * "air" while the air reply is awaited and "ocean" after it arrives; getResult ignores a reply
     * when the value is anything else.
     */
    private String strDownloadType = "";//判断下载类型
    private String strConsignType = "";
    private String strQuotationType = "";
    private String strClosingDay = "";
    /**
     * True only until the first air reply is handled, so the loading spinner appears for the first
     * load and not for later reloads.
     */
    public static boolean isFirstEnter;
    /**
     * Public and static so it can be set from outside; onResume clears it and reloads both lists
     * when it is true.
     */
    public static boolean isNeedRefresh = false;
    private ToastManagement tm;
    private ProgressWheel progress_wheel;
    private ImageView img_circle_bg;
    private SharedPreferences pref;
    private String userId;
    /**
     * 0 for the air page, 1 for the ocean page; removal reads it to decide which pair of lists and
     * which adapter to change.
     */
    private int currIndex;//当前分页
    private List<View> views;
    private ViewPager view_pager;
    private TextView txt_air;
    private TextView txt_ocean;
    private View line_left;
    private View line_right;
    private RelativeLayout rly_air;//第一分页
    private RelativeLayout rly_ocean;//第二分页
    private View view_air;
    private FloatingGroupExpandableListView air_list_view;
    private View view_ocean;
    private FloatingGroupExpandableListView ocean_list_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, otherwise the toolbar and page
        // views come back null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_viewpager);
        //设置ToolBar标题
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.menu_favorites));
        //设置ToolBar
        setSupportActionBar(toolbar);
        // The back arrow drawable is tinted with a fixed color through SRC_ATOP, which keeps its
        // shape and replaces its color.
        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Reset on each creation so that the first query of this screen shows the spinner.
        isFirstEnter = true;
        pref = Application.getPreferences();
        userId = pref.getString("UserId", "");
        currIndex = 0;
        tm = new ToastManagement(this);
        //初始化View
        InitView();
        //初始化ViewPager
        InitViewPager();
        //查询空运收藏记录
        strDownloadType = "air";
        // InitView and InitViewPager must run before this query, because the query shows
        // progress_wheel and its reply fills air_list_view and view_air. The type is set to "air"
        // first so getResult routes the reply to the air page.
        QueryAirFavoritesData();
        //GA
        Tracker t = ((Application)getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        // A screen-view hit is sent once for each creation of the activity, not on every resume.
        t.setScreenName("我的收藏");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        //百度统计功能
        StatService.onResume(this);
        //是否需要刷新资料
        if (isNeedRefresh) {
            // The flag is cleared before reloading, so later resumes do not reload unless it is
            // set again. The reload runs the same air-then-ocean chain, without the spinner once
            // the first air reply has been handled.
            isNeedRefresh = !isNeedRefresh;
            //查询空运收藏记录
            strDownloadType = "air";
            QueryAirFavoritesData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //百度统计功能
        StatService.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled: it closes the screen and returns true. Other
        // items return false and are left to the default handling.
        boolean rval = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                rval = true;
                finish();
                break;
            default:
                break;
        }
        return rval;
    }

    //查询空运收藏
    private void QueryAirFavoritesData() {
        try {
            // The spinner and its backdrop are shown only on the first load; getResult hides both
            // when any reply arrives.
            if (isFirstEnter) {
                progress_wheel.setVisibility(View.VISIBLE);
                img_circle_bg.setVisibility(View.VISIBLE);
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("ClassName", "Freight/Func.Favorite_Get_Air");
            // The filter sorts saved items by FavoredDate, newest first; "%20" is the URL-encoded
            // space inside the order clause.
            params.put("Filter", "()?$orderby=FavoredDate%20desc");
            params.put("Destination", "");
            // A new worker is created for every request. Because this activity is its callback,
            // the reply reaches getResult, which checks strDownloadType to decide what to do with
            // it.
            new BackgroundWorker_Get(this).execute(params);
        } catch (Exception e) {
        }
    }

    //查询海运收藏
    private void QueryOceanFavoritesData() {
        // Called only from getResult, after strDownloadType has been switched to "ocean", so the
        // sea reply is parsed into the ocean lists.
        try {
            if (isFirstEnter) {
                progress_wheel.setVisibility(View.VISIBLE);
                img_circle_bg.setVisibility(View.VISIBLE);
            }
            HashMap<String, String> params = new HashMap<>();
            // Same request as the air query except for the server function name; the filter sorts
            // by saved date in the same way.
            params.put("ClassName", "Freight/Func.Favorite_Get_Sea");
            params.put("Filter", "()?$orderby=FavoredDate%20desc");
            params.put("Destination", "");
            new BackgroundWorker_Get(this).execute(params);
        } catch (Exception e) {
        }
    }

    @Override
    public void getResult(JsonArray result) {
        // Both loading views are hidden on every reply, including a failed one, so a spinner never
        // stays up after a response.
        progress_wheel.setVisibility(View.GONE);
        img_circle_bg.setVisibility(View.GONE);
        // A null reply only shows a toast and leaves strDownloadType as it was, so a failed air
        // reply means the sea query is never sent.
        if (result == null) {
            tm.ShowToast(getString(R.string.query_fail));
        } else if (strDownloadType.equals("air")) {
            isFirstEnter = false;
            // The type must change before the sea request is sent, or its reply would be parsed as
            // air data again. The sea query goes out before the air lists are built, so both run
            // at once.
            strDownloadType = "ocean";
            //查询海运收藏记录
            QueryOceanFavoritesData();
            SetAirFavoritesListAdapter(result);
            // groupAirData was just rebuilt by the adapter setup; with no routes the page's "no
            // data" panel is shown, otherwise it is hidden.
            if (groupAirData.size() == 0) {
                view_air.findViewById(R.id.rly_no_data).setVisibility(View.VISIBLE);
            } else {
                view_air.findViewById(R.id.rly_no_data).setVisibility(View.GONE);
            }
        } else if (strDownloadType.equals("ocean")) {
            SetOceanFavoritesListAdapter(result);
            if (groupOceanData.size() == 0) {
                view_ocean.findViewById(R.id.rly_no_data).setVisibility(View.VISIBLE);
            } else {
                view_ocean.findViewById(R.id.rly_no_data).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the air lists from the reply, creates a new adapter over them and attaches it
     * through the floating-group wrapper. It then installs the long-press removal handler. This
     * runs on every air reply, so earlier adapters are replaced.
     */
    private void SetAirFavoritesListAdapter(JsonArray result) {
        SetAirFavoritesData(result.toString());//設定收藏空運
        // The from-keys and to-ids are paired by position, so "LocFrom" fills txt_loc_from and
        // "Email" fills txt_email. Both arrays must keep the same length and order. Group keys
        // such as "Loc" and "LocToEnglish" are stored but not bound.
        air_adapter = new SimpleExpandableListAdapter(
                this,
                groupAirData,
                R.layout.item_group,
                new String[]{"LocFrom", "LocTo", "ChildDataQuantity", "LocFromEng", "LocToEng", "Date"},
                new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng, R.id.txt_date},
                childAirData,
                R.layout.item_child_detail,
                new String[]{"RatingText", "Above45KG", "Above100KG", "Above300KG", "Above500KG", "Above1000KG", "Currency", "CarrierChinese", "CarrierEnglish", "CompanyName", "ID", "Contact", "Phone", "Email"},
                new int[]{R.id.txt_star, R.id.txt_freight45, R.id.txt_freight100, R.id.txt_freight300, R.id.txt_freight500, R.id.txt_freight1000, R.id.txt_currency_air, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_company_name, R.id.txt_company_id, R.id.txt_name, R.id.txt_phone, R.id.txt_email}) {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // The parent binds the text fields. The date is forced visible because this shared
                // group layout is also used elsewhere, and the arrow turns 180 degrees while the
                // group is expanded.
                View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                view.findViewById(R.id.txt_date).setVisibility(View.VISIBLE);//日期显示
                ImageView img_arrow = (ImageView) view.findViewById(R.id.img_arrow);
                if (isExpanded) {
                    img_arrow.setRotation(180);
                } else {
                    img_arrow.setRotation(0);
                }
                return view;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Flags are compared with "true" because SetAirFavoritesData stores booleans as
                // the strings "true" and "false".
                View ItemRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                ImageView img_reward = (ImageView) ItemRenderer.findViewById(R.id.img_reward);
                TextView txt_is_valid = (TextView) ItemRenderer.findViewById(R.id.txt_is_valid);
                if (childAirData.get(groupPosition).get(childPosition).get("hasPointReward").equals("true")) {
                    img_reward.setVisibility(View.VISIBLE);
                } else {
                    img_reward.setVisibility(View.GONE);
                }
                // A valid quote hides the warning label and an invalid one shows it. Both branches
                // set the visibility, so a recycled row never keeps the label state of a previous
                // row.
                if (childAirData.get(groupPosition).get(childPosition).get("isValid").equals("true")) {
                    txt_is_valid.setVisibility(View.GONE);
                } else {
                    txt_is_valid.setVisibility(View.VISIBLE);
                }
                //星级设定
                int Rating = 0;
                // Rating is stored as text and rounded to whole stars: "3.6" becomes 4 and "2.5"
                // becomes 3, since Math.round rounds halves upward.
                Rating = (int) Math.round(Double.parseDouble(childAirData.get(groupPosition).get(childPosition).get("Rating")));
                return SetStarsAndHeart(ItemRenderer, groupPosition, childPosition, Rating);
            }
        };
        // The floating-group list is given the wrapper, which delegates to air_adapter; data
        // changes are still announced on air_adapter itself.
        air_wrapper_adapter = new WrapperExpandableListAdapter(air_adapter);
        air_list_view.setAdapter(air_wrapper_adapter);
        // A long press on a quote row asks for confirmation before removing it from the favorites.
        air_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final boolean rval;
                int groupPos = -1;
                int childPos = 0;

                // The id is read as a packed position. Only child rows open the dialog; group rows
                // return false so the long press is not consumed.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    groupPos = ExpandableListView.getPackedPositionGroup(id);
                    childPos = ExpandableListView.getPackedPositionChild(id);
                    rval = true;
                    // Final copies are needed for the click listeners; they hold the positions
                    // from the moment the dialog was opened.
                    final int groupPosition = groupPos;
                    final int childPosition = childPos;
                    String message = getString(R.string.remove_favorite);
                    final Dialog dialog = new Dialog(FavoritesActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_double_check);
                    // The window background is made transparent so that only the dialog layout
                    // itself is drawn.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    txt_title.setText(getString(R.string.chat_delete));
                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_subtitle.setText(message);
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The dialog closes before the removal request is sent.
                            // PostRemoveFavoritesData picks the list from currIndex, not from this
                            // listener.
                            PostRemoveFavoritesData(groupPosition, childPosition);//移除收藏航空资料
                        }
                    });
                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel only closes the dialog; because it is cancelable, the back
                            // key closes it the same way.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    rval = false;
                }
                // Returning true for child rows marks the long press as consumed.
                return rval;
            }
        });
    }

    /**
     * Ocean version of the air adapter setup. Its child keys are container sizes and CBM, and
     * "Currency" is not in the binding arrays because getChildView writes it into the visible
     * freight block.
     */
    private void SetOceanFavoritesListAdapter(JsonArray result) {
        SetOceanFavoritesData(result.toString());//設定收藏海運
        ocean_adapter = new SimpleExpandableListAdapter(
                this,
                groupOceanData,
                R.layout.item_group,
                new String[]{"LocFrom", "LocTo", "ChildDataQuantity", "LocFromEng", "LocToEng", "Date"},
                new int[]{R.id.txt_loc_from, R.id.txt_loc_to, R.id.txt_total_num, R.id.txt_loc_from_eng, R.id.txt_loc_to_eng, R.id.txt_date},
                childOceanData,
                R.layout.item_child_detail,
                new String[]{"RatingText", "Freight20", "Freight40", "Freight40HQ", "Freight45HQ", "FreightCBM", "CarrierChinese", "CarrierEnglish", "CompanyName", "ID", "Contact", "Phone", "Email"},
                new int[]{R.id.txt_star, R.id.txt_cy20, R.id.txt_cy40, R.id.txt_cy40hq, R.id.txt_cy45, R.id.txt_cfs, R.id.txt_carrier_chinese, R.id.txt_carrier_english, R.id.txt_company_name, R.id.txt_company_id, R.id.txt_name, R.id.txt_phone, R.id.txt_email}) {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // Same group rendering as the air page: the date is shown and the arrow turns 180
                // degrees when the group is expanded.
                View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                view.findViewById(R.id.txt_date).setVisibility(View.VISIBLE);//日期显示
                ImageView img_arrow = (ImageView) view.findViewById(R.id.img_arrow);
                if (isExpanded) {
                    img_arrow.setRotation(180);
                } else {
                    img_arrow.setRotation(0);
                }
                return view;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                View ItemRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                ImageView img_reward = (ImageView) ItemRenderer.findViewById(R.id.img_reward);
                TextView txt_is_valid = (TextView) ItemRenderer.findViewById(R.id.txt_is_valid);
                // Same string-flag checks as the air page for the reward icon and the
                // invalid-quote label.
                if (childOceanData.get(groupPosition).get(childPosition).get("hasPointReward").equals("true")) {
                    img_reward.setVisibility(View.VISIBLE);
                } else {
                    img_reward.setVisibility(View.GONE);
                }
                if (childOceanData.get(groupPosition).get(childPosition).get("isValid").equals("true")) {
                    txt_is_valid.setVisibility(View.GONE);
                } else {
                    txt_is_valid.setVisibility(View.VISIBLE);
                }
                // "CY" shows the container freight block and "CFS" shows the per-CBM block. Any
                // other value, including "", changes none of the three blocks, so they keep their
                // layout or recycled visibility.
                if (childOceanData.get(groupPosition).get(childPosition).get("ConsignType").equals("CY")) {
                    // The air block is INVISIBLE rather than GONE, so it still takes its space and
                    // the row height stays the same between the two page types.
                    ItemRenderer.findViewById(R.id.lly_freight_air).setVisibility(View.INVISIBLE);
                    ItemRenderer.findViewById(R.id.lly_freight_ocean_cy).setVisibility(View.VISIBLE);
                    ItemRenderer.findViewById(R.id.lly_freight_ocean_cfs).setVisibility(View.GONE);
                    TextView txt_currency_cy = (TextView) ItemRenderer.findViewById(R.id.txt_currency_cy);
                    // The currency goes into the visible block's own text view, since each block
                    // has its own currency field.
                    txt_currency_cy.setText(childOceanData.get(groupPosition).get(childPosition).get("Currency"));
                } else if (childOceanData.get(groupPosition).get(childPosition).get("ConsignType").equals("CFS")) {
                    ItemRenderer.findViewById(R.id.lly_freight_air).setVisibility(View.INVISIBLE);
                    ItemRenderer.findViewById(R.id.lly_freight_ocean_cy).setVisibility(View.GONE);
                    ItemRenderer.findViewById(R.id.lly_freight_ocean_cfs).setVisibility(View.VISIBLE);
                    TextView txt_currency_cfs = (TextView) ItemRenderer.findViewById(R.id.txt_currency_cfs);
                    txt_currency_cfs.setText(childOceanData.get(groupPosition).get(childPosition).get("Currency"));
                }
                //星级设定
                int Rating = 0;
                // Same rounding as the air page: "4.4" gives 4 stars and "4.5" gives 5.
                Rating = (int) Math.round(Double.parseDouble(childOceanData.get(groupPosition).get(childPosition).get("Rating")));
                return SetStarsAndHeart(ItemRenderer, groupPosition, childPosition, Rating);
            }
        };
        // The wrapper is what the list holds; removal later notifies ocean_adapter directly.
        ocean_wrapper_adapter = new WrapperExpandableListAdapter(ocean_adapter);
        ocean_list_view.setAdapter(ocean_wrapper_adapter);
        // Same confirm-then-remove long press as the air page; group rows fall through and return
        // false.
        ocean_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final boolean rval;
                int groupPos = -1;
                int childPos = 0;

                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    groupPos = ExpandableListView.getPackedPositionGroup(id);
                    childPos = ExpandableListView.getPackedPositionChild(id);
                    rval = true;
                    final int groupPosition = groupPos;
                    final int childPosition = childPos;
                    String message = getString(R.string.remove_favorite);
                    final Dialog dialog = new Dialog(FavoritesActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_double_check);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    txt_title.setText(getString(R.string.chat_delete));
                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_subtitle.setText(message);
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Positions refer to the ocean lists, but PostRemoveFavoritesData
                            // selects the lists by currIndex.
                            PostRemoveFavoritesData(groupPosition, childPosition);//移除收藏海运资料
                        }
                    });
                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    rval = false;
                }
                return rval;
            }
        });
    }

    /**
     * Paints the five star images for a rounded rating, shows the heart icon and gives it a
     * remove-with-confirmation click. It returns the same row view it received. Any exception is
     * logged and the row is returned as it is.
     */
    private View SetStarsAndHeart(View ItemRenderer, final int groupPosition, final int childPosition, int Rating) {
        ImageView img_star01 = (ImageView) ItemRenderer.findViewById(R.id.img_star01);
        ImageView img_star02 = (ImageView) ItemRenderer.findViewById(R.id.img_star02);
        ImageView img_star03 = (ImageView) ItemRenderer.findViewById(R.id.img_star03);
        ImageView img_star04 = (ImageView) ItemRenderer.findViewById(R.id.img_star04);
        ImageView img_star05 = (ImageView) ItemRenderer.findViewById(R.id.img_star05);
        //监听图片事件
        final ImageView img_favorite = (ImageView) ItemRenderer.findViewById(R.id.img_favorite);
        try {
            // Rating n lights the first n stars and greys the rest; for example 3 gives star,
            // star, star, grey, grey. A value outside 0 to 5 matches no branch and leaves the
            // images the row already had.
            if (Rating == 0) {
                img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
            } else if (Rating == 1) {
                img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
            } else if (Rating == 2) {
                img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
            } else if (Rating == 3) {
                img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
                img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
            } else if (Rating == 4) {
                img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star_gary));
            } else if (Rating == 5) {
                img_star01.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star02.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star03.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star04.setImageDrawable(getResources().getDrawable(R.drawable.star));
                img_star05.setImageDrawable(getResources().getDrawable(R.drawable.star));
            }
            // The heart is always visible here, and its listener is replaced on every bind so it
            // refers to this row's current positions.
            img_favorite.setVisibility(View.VISIBLE);
            img_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = getString(R.string.remove_favorite);
                    final Dialog dialog = new Dialog(FavoritesActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_double_check);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
                    txt_title.setText(getString(R.string.chat_delete));
                    TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
                    txt_subtitle.setText(message);
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Uses the same removal path as the long press, so the target list is
                            // again chosen by currIndex.
                            PostRemoveFavoritesData(groupPosition, childPosition);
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
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ItemRenderer;
    }

    /**
     * Removes one saved quote on the server and, on status 200, from the local lists, keeping the
     * group and child lists aligned. The request body is built on the UI thread and the network
     * call runs on a new thread.
     */
    private void PostRemoveFavoritesData(final int groupPosition, final int childPosition) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The Serial string stored by the parser is turned back into an int. If currIndex is
            // neither 0 nor 1, the body stays "{}".
            if (currIndex == 0) {
                jsonObject.put("Serial", Integer.parseInt(childAirData.get(groupPosition).get(childPosition).get("Serial")));
            } else if (currIndex == 1) {
                jsonObject.put("Serial", Integer.parseInt(childOceanData.get(groupPosition).get(childPosition).get("Serial")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the list queries, removal always shows the spinner, whatever isFirstEnter says.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        final String strPostJson = jsonObject.toString();
        // The network call runs on a new thread; every list and view change is posted back with
        // runOnUiThread so it happens on the UI thread.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ServerUtilities su = new ServerUtilities(FavoritesActivity.this, "StatusWithResult");
                    // ServerUtilities in "StatusWithResult" mode returns a map, and only its
                    // "status" entry is read here.
                    final HashMap<String, Object> mapResult = (HashMap<String, Object>) su.Post("https://www.freight-api.example/api/odata/Freight/Func.Favorite_Remove", strPostJson);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Unboxing the status assumes the map holds an Integer under "status";
                            // a missing entry would make the unboxing throw.
                            int status = (Integer) mapResult.get("status");
                            if (status == 200) {
                                // currIndex is read again when the reply is handled, so switching
                                // pages while the request is running changes which list is edited.
                                if (currIndex == 0) {
                                    // After the child is removed, an empty group is removed from
                                    // both lists at the same index to keep them paired. Otherwise
                                    // the count label is refreshed, for example "4" becomes "3".
                                    childAirData.get(groupPosition).remove(childPosition);
                                    if (childAirData.get(groupPosition).size() == 0) {
                                        groupAirData.remove(groupPosition);
                                        childAirData.remove(groupPosition);
                                    } else {
                                        groupAirData.get(groupPosition).put("ChildDataQuantity", childAirData.get(groupPosition).size() + "");
                                    }
                                    // Notifying the inner adapter redraws the rows from the edited
                                    // static lists; the list view sees the change through the
                                    // wrapper.
                                    air_adapter.notifyDataSetChanged();
                                } else if (currIndex == 1) {
                                    childOceanData.get(groupPosition).remove(childPosition);
                                    if (childOceanData.get(groupPosition).size() == 0) {
                                        groupOceanData.remove(groupPosition);
                                        childOceanData.remove(groupPosition);
                                    } else {
                                        groupOceanData.get(groupPosition).put("ChildDataQuantity", childOceanData.get(groupPosition).size() + "");
                                    }
                                    ocean_adapter.notifyDataSetChanged();
                                }
                                tm.ShowToast(getString(R.string.remove_favorites_success));
                            } else if (status == 404) {
                                tm.ShowToast("Not Found");
                            } else if (status == 400 || status == 500) {
                                tm.ShowToast(getString(R.string.book_error_500));
                            }
                        }
                    });
                } catch (final IOException e) {
                    // A network IOException leaves the lists unchanged and only reports that the
                    // removal failed.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tm.ShowToast(getString(R.string.remove_favorites_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // Posted last, so it runs after the result or error runnable that was queued
                    // before it, and the spinner is hidden in every outcome.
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

    //设定收藏空运资料
    private void SetAirFavoritesData(String result) {
        // Both lists are replaced before parsing, so a reply that fails to parse leaves only the
        // routes read before the error.
        groupAirData = new ArrayList<>();
        childAirData = new ArrayList<>();
        try {
            // Each top-level element is one route with its departure, arrival, saved date and a
            // nested FavoriteDetail array of quotes.
            JSONArray jsonAirFavoritesData = new JSONArray(result);
            for (int i = 0; i < jsonAirFavoritesData.length(); i++) {
                HashMap<String, String> GroupData = new HashMap<String, String>();
                JSONObject value = jsonAirFavoritesData.getJSONObject(i);
                GroupData.put("LocationDeparture", value.getString("LocationDeparture"));
                GroupData.put("LocationArrival", value.getString("LocationArrival"));
                //地點英文(向伺服器搜尋使用)
                String strToLoc = value.getString("LocationArrival");
                // Takes everything after the first "/"; for an arrival of "A;B/C;D" this gives
                // "C;D", which the detail queries send back to the server.
                String strLocToEnglish = strToLoc.substring(strToLoc.indexOf("/") + 1, strToLoc.length());
                GroupData.put("LocToEnglish", strLocToEnglish);
                //拆分起訖地點的中英文名稱
                String strFrom = value.getString("LocationDeparture");
                String strTo = value.getString("LocationArrival");
                // The text before the first ";" is the first name part; for "A;B/C;D" to
                // "E;F/G;H", "Loc" is "A → E", "LocFrom" is "A,B" and "LocTo" is "E,F". A string
                // without ";" or "/" makes substring throw.
                GroupData.put("Loc", strFrom.substring(0, strFrom.indexOf(";")) + " → " + strTo.substring(0, strTo.indexOf(";")));
                GroupData.put("LocFrom", strFrom.substring(0, strFrom.indexOf(";")) + "," + strFrom.substring(strFrom.indexOf(";") + 1, strFrom.indexOf("/")));
                GroupData.put("LocTo", strTo.substring(0, strTo.indexOf(";")) + "," + strTo.substring(strTo.indexOf(";") + 1, strTo.indexOf("/")));
                // The English part lies between the first "/" and the last ";", plus the rest of
                // the string: "A;B/C;D" gives "C,D".
                String strFromEng = strFrom.substring(strFrom.indexOf("/") + 1, strFrom.lastIndexOf(";")) + "," + strFrom.substring(strFrom.lastIndexOf(";") + 1, strFrom.length());
                String strToEng = strTo.substring(strTo.indexOf("/") + 1, strTo.lastIndexOf(";")) + "," + strTo.substring(strTo.lastIndexOf(";") + 1, strTo.length());
                GroupData.put("LocFromEng", strFromEng);
                GroupData.put("LocToEng", strToEng);
                //取得日期
                String strDate = value.getString("FavoredDate");
                // Keeps the text before "T" and swaps dashes for slashes, so "YYYY-MM-DDThh:mm"
                // becomes "YYYY/MM/DD"; a value without "T" makes substring throw.
                strDate = strDate.substring(0, strDate.indexOf("T"));
                strDate = strDate.replaceAll("-", "/");
                GroupData.put("Date", strDate);
                //FavoriteDetail
                ArrayList<HashMap<String, String>> ChildListData = new ArrayList<>();
                // The quotes are read with getString and then parsed again as a JSON array.
                JSONArray jsonAirFavoritesDetail = new JSONArray(value.getString("FavoriteDetail"));
                for (int j = 0; j < jsonAirFavoritesDetail.length(); j++) {
                    HashMap<String, String> ChildData = new HashMap<String, String>();
                    JSONObject FavoritesDetail = jsonAirFavoritesDetail.getJSONObject(j);
                    // Serial is stored as text for the adapter maps and parsed back to an int by
                    // the removal and detail requests.
                    ChildData.put("Serial", "" + FavoritesDetail.getInt("Serial"));
                    ChildData.put("Carrier", FavoritesDetail.getString("Carrier"));
                    //以最後一個"-"拆分英文與中文名稱
                    final String strCarrier = FavoritesDetail.getString("Carrier");
                    // Split at the last "-", so hyphens inside the English name survive:
                    // "Alpha-Beta Air - 甲乙" gives "Alpha-Beta Air" and "甲乙". With no "-",
                    // the English name is empty.
                    String strCarrierEnglish = strCarrier.substring(0, Math.max(0, strCarrier.lastIndexOf("-"))).trim();
                    // With no "-", lastIndexOf is -1, so the whole string becomes the Chinese name
                    // and the English name is empty.
                    String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-") + 1, strCarrier.length()).trim();
                    ChildData.put("CarrierEnglish", strCarrierEnglish);
                    ChildData.put("CarrierChinese", strCarrierChinese);
                    //分析缺少的資料
                    String currency = "";
                    double freight45, freight100, freight300, freight500, freight1000;
                    // Every weight bracket reads its Value in the same way. A non-empty Name also
                    // takes that bracket's Currency, so the last named bracket decides the
                    // currency, and it stays "" when all names are empty.
                    final String name45 = FavoritesDetail.getJSONObject("Above45KG").getString("Name");
                    if (name45.equals("")) {
                        freight45 = FavoritesDetail.getJSONObject("Above45KG").getDouble("Value");
                    } else {
                        freight45 = FavoritesDetail.getJSONObject("Above45KG").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Above45KG").getString("Currency");
                    }
                    final String name100 = FavoritesDetail.getJSONObject("Above100KG").getString("Name");
                    if (name100.equals("")) {
                        freight100 = FavoritesDetail.getJSONObject("Above100KG").getDouble("Value");
                    } else {
                        freight100 = FavoritesDetail.getJSONObject("Above100KG").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Above100KG").getString("Currency");
                    }
                    final String name300 = FavoritesDetail.getJSONObject("Above300KG").getString("Name");
                    if (name300.equals("")) {
                        freight300 = FavoritesDetail.getJSONObject("Above300KG").getDouble("Value");
                    } else {
                        freight300 = FavoritesDetail.getJSONObject("Above300KG").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Above300KG").getString("Currency");
                    }
                    final String name500 = FavoritesDetail.getJSONObject("Above500KG").getString("Name");
                    if (name500.equals("")) {
                        freight500 = FavoritesDetail.getJSONObject("Above500KG").getDouble("Value");
                    } else {
                        freight500 = FavoritesDetail.getJSONObject("Above500KG").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Above500KG").getString("Currency");
                    }
                    final String name1000 = FavoritesDetail.getJSONObject("Above1000KG").getString("Name");
                    if (name1000.equals("")) {
                        freight1000 = FavoritesDetail.getJSONObject("Above1000KG").getDouble("Value");
                    } else {
                        freight1000 = FavoritesDetail.getJSONObject("Above1000KG").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Above1000KG").getString("Currency");
                    }
                    ChildData.put("CompanyName", FavoritesDetail.getString("CompanyName"));
                    // The rating is kept as the text of a double, such as "3.6", and shown as
                    // "(3.6)"; getChildView rounds it again for the stars.
                    ChildData.put("Rating", FavoritesDetail.getDouble("Rating") + "");
                    ChildData.put("RatingText", "(" + FavoritesDetail.getDouble("Rating") + ")");
                    ChildData.put("Currency", currency);
                    //數值不大於0時，由"--"呈現
                    if (freight45 <= 0) {
                        ChildData.put("Above45KG", "--");
                    } else {
                        // String.valueOf prints a double, so 30 is shown as "30.0" and 12.5 as
                        // "12.5"; zero or negative values are shown as "--".
                        ChildData.put("Above45KG", String.valueOf(freight45));
                    }

                    if (freight100 <= 0) {
                        ChildData.put("Above100KG", "--");
                    } else {
                        ChildData.put("Above100KG", String.valueOf(freight100));
                    }

                    if (freight300 <= 0) {
                        ChildData.put("Above300KG", "--");
                    } else {
                        ChildData.put("Above300KG", String.valueOf(freight300));
                    }

                    if (freight500 <= 0) {
                        ChildData.put("Above500KG", "--");
                    } else {
                        ChildData.put("Above500KG", String.valueOf(freight500));
                    }

                    if (freight1000 <= 0) {
                        ChildData.put("Above1000KG", "--");
                    } else {
                        ChildData.put("Above1000KG", String.valueOf(freight1000));
                    }
                    //出貨型态
                    if (FavoritesDetail.getString("ConsignType").isEmpty()) {
                        // The type is stored as is, with "" when it is empty; getString throws if
                        // the key is missing, which ends the parse.
                        ChildData.put("ConsignType", "");
                    } else {
                        ChildData.put("ConsignType", FavoritesDetail.getString("ConsignType"));
                    }
                    //聯絡人資料
                    ChildData.put("Contact", FavoritesDetail.getString("Contact"));
                    ChildData.put("Phone", FavoritesDetail.getString("Phone"));
                    ChildData.put("ID", FavoritesDetail.getString("ID"));
                    ChildData.put("Email", FavoritesDetail.getString("Email"));
                    //其他資料
                    ChildData.put("hasPointReward", FavoritesDetail.getBoolean("hasPointReward") + "");
                    // Booleans are stored as "true" or "false", the exact strings that
                    // getChildView and the child-click check compare against.
                    ChildData.put("isValid", FavoritesDetail.getBoolean("isValid") + "");
                    ChildData.put("FavoredDate", FavoritesDetail.getString("FavoredDate"));
                    ChildListData.add(ChildData);
                }
                //組織詳細資料
                GroupData.put("ChildDataQuantity", ChildListData.size() + "");
                // The child list and its group are appended in the same pass, so index i matches
                // in both lists; "ChildDataQuantity" is the number of quotes, for example "2".
                childAirData.add(ChildListData);
                groupAirData.add(GroupData);
            }
        } catch (JSONException e) {
            // The exception is only logged; groups parsed before the failing element stay in the
            // lists and are shown.
            e.printStackTrace();
        }
    }

    //设定收藏海洋资料
    private void SetOceanFavoritesData(String result) {
        // Same rebuild as the air parser, so an ocean reply that fails to parse leaves only the
        // routes read before the error.
        groupOceanData = new ArrayList<>();
        childOceanData = new ArrayList<>();
        try {
            JSONArray jsonOceanFavoritesData = new JSONArray(result);
            for (int i = 0; i < jsonOceanFavoritesData.length(); i++) {
                HashMap<String, String> GroupData = new HashMap<String, String>();
                JSONObject value = jsonOceanFavoritesData.getJSONObject(i);
                GroupData.put("LocationDeparture", value.getString("LocationDeparture"));
                GroupData.put("LocationArrival", value.getString("LocationArrival"));
                //地點英文(向伺服器搜尋使用)
                String strToLoc = value.getString("LocationArrival");
                // Same arrival split as the air page; PostOceanDetailData sends this value as
                // LocationArrival.
                String strLocToEnglish = strToLoc.substring(strToLoc.indexOf("/") + 1, strToLoc.length());
                GroupData.put("LocToEnglish", strLocToEnglish);
                //拆分起訖地點的中英文名稱
                String strFrom = value.getString("LocationDeparture");
                String strTo = value.getString("LocationArrival");
                GroupData.put("Loc", strFrom.substring(0, strFrom.indexOf(";")) + " → " + strTo.substring(0, strTo.indexOf(";")));
                GroupData.put("LocFrom", strFrom.substring(0, strFrom.indexOf(";")) + "," + strFrom.substring(strFrom.indexOf(";") + 1, strFrom.indexOf("/")));
                GroupData.put("LocTo", strTo.substring(0, strTo.indexOf(";")) + "," + strTo.substring(strTo.indexOf(";") + 1, strTo.indexOf("/")));
                String strFromEng = strFrom.substring(strFrom.indexOf("/") + 1, strFrom.lastIndexOf(";")) + "," + strFrom.substring(strFrom.lastIndexOf(";") + 1, strFrom.length());
                String strToEng = strTo.substring(strTo.indexOf("/") + 1, strTo.lastIndexOf(";")) + "," + strTo.substring(strTo.lastIndexOf(";") + 1, strTo.length());
                GroupData.put("LocFromEng", strFromEng);
                GroupData.put("LocToEng", strToEng);
                //取得日期
                String strDate = value.getString("FavoredDate");
                strDate = strDate.substring(0, strDate.indexOf("T"));
                strDate = strDate.replaceAll("-", "/");
                GroupData.put("Date", strDate);
                //FavoriteDetail
                ArrayList<HashMap<String, String>> ChildListData = new ArrayList<>();
                JSONArray jsonOceanFavoritesDetail = new JSONArray(value.getString("FavoriteDetail"));
                for (int j = 0; j < jsonOceanFavoritesDetail.length(); j++) {
                    HashMap<String, String> ChildData = new HashMap<String, String>();
                    JSONObject FavoritesDetail = jsonOceanFavoritesDetail.getJSONObject(j);
                    ChildData.put("Serial", "" + FavoritesDetail.getInt("Serial"));
                    ChildData.put("Carrier", FavoritesDetail.getString("Carrier"));
                    //以最後一個"-"拆分英文與中文名稱
                    final String strCarrier = FavoritesDetail.getString("Carrier");
                    // Splits at the last "-" in the same way as the air page, trimming both sides;
                    // without "-" the English name is empty.
                    String strCarrierEnglish = strCarrier.substring(0, Math.max(0, strCarrier.lastIndexOf("-"))).trim();
                    String strCarrierChinese = strCarrier.substring(strCarrier.lastIndexOf("-") + 1, strCarrier.length()).trim();
                    ChildData.put("CarrierEnglish", strCarrierEnglish);
                    ChildData.put("CarrierChinese", strCarrierChinese);
                    //分析缺少的資料
                    String currency = "";
                    double Freight20, Freight40, Freight40HQ, Freight45HQ, FreightCBM;
                    // Same currency rule as the air brackets, applied to the 20, 40, 40HQ, 45HQ
                    // and CBM rates; the last named one supplies the currency.
                    final String name20 = FavoritesDetail.getJSONObject("Freight20").getString("Name");
                    if (name20.equals("")) {
                        Freight20 = FavoritesDetail.getJSONObject("Freight20").getDouble("Value");
                    } else {
                        Freight20 = FavoritesDetail.getJSONObject("Freight20").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Freight20").getString("Currency");
                    }
                    final String name40 = FavoritesDetail.getJSONObject("Freight40").getString("Name");
                    if (name40.equals("")) {
                        Freight40 = FavoritesDetail.getJSONObject("Freight40").getDouble("Value");
                    } else {
                        Freight40 = FavoritesDetail.getJSONObject("Freight40").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Freight40").getString("Currency");
                    }
                    final String name40hq = FavoritesDetail.getJSONObject("Freight40HQ").getString("Name");
                    if (name40hq.equals("")) {
                        Freight40HQ = FavoritesDetail.getJSONObject("Freight40HQ").getDouble("Value");
                    } else {
                        Freight40HQ = FavoritesDetail.getJSONObject("Freight40HQ").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Freight40HQ").getString("Currency");
                    }
                    final String name45hq = FavoritesDetail.getJSONObject("Freight45HQ").getString("Name");
                    if (name45hq.equals("")) {
                        Freight45HQ = FavoritesDetail.getJSONObject("Freight45HQ").getDouble("Value");
                    } else {
                        Freight45HQ = FavoritesDetail.getJSONObject("Freight45HQ").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("Freight45HQ").getString("Currency");
                    }
                    final String namecbm = FavoritesDetail.getJSONObject("FreightCBM").getString("Name");
                    if (namecbm.equals("")) {
                        FreightCBM = FavoritesDetail.getJSONObject("FreightCBM").getDouble("Value");
                    } else {
                        FreightCBM = FavoritesDetail.getJSONObject("FreightCBM").getDouble("Value");
                        currency = FavoritesDetail.getJSONObject("FreightCBM").getString("Currency");
                    }
                    ChildData.put("CompanyName", FavoritesDetail.getString("CompanyName"));
                    ChildData.put("Rating", FavoritesDetail.getDouble("Rating") + "");
                    ChildData.put("RatingText", "(" + FavoritesDetail.getDouble("Rating") + ")");
                    ChildData.put("Currency", currency);
                    //數值不大於0時，由"--"呈現
                    if (Freight20 <= 0) {
                        // As on the air page, zero or negative rates become "--" and positive ones
                        // are printed as doubles, so 800 becomes "800.0".
                        ChildData.put("Freight20", "--");
                    } else {
                        ChildData.put("Freight20", String.valueOf(Freight20));
                    }

                    if (Freight40 <= 0) {
                        ChildData.put("Freight40", "--");
                    } else {
                        ChildData.put("Freight40", String.valueOf(Freight40));
                    }

                    if (Freight40HQ <= 0) {
                        ChildData.put("Freight40HQ", "--");
                    } else {
                        ChildData.put("Freight40HQ", String.valueOf(Freight40HQ));
                    }

                    if (Freight45HQ <= 0) {
                        ChildData.put("Freight45HQ", "--");
                    } else {
                        ChildData.put("Freight45HQ", String.valueOf(Freight45HQ));
                    }

                    if (FreightCBM <= 0) {
                        ChildData.put("FreightCBM", "--");
                    } else {
                        ChildData.put("FreightCBM", String.valueOf(FreightCBM));
                    }
                    //出貨型态
                    if (FavoritesDetail.getString("ConsignType").isEmpty()) {
                        ChildData.put("ConsignType", "");
                    } else {
                        // The type is stored as is; getChildView checks "CY" or "CFS" and
                        // PostOceanDetailData passes it on to the detail screen.
                        ChildData.put("ConsignType", FavoritesDetail.getString("ConsignType"));
                    }
                    //聯絡人資料
                    ChildData.put("Contact", FavoritesDetail.getString("Contact"));
                    ChildData.put("Phone", FavoritesDetail.getString("Phone"));
                    ChildData.put("ID", FavoritesDetail.getString("ID"));
                    ChildData.put("Email", FavoritesDetail.getString("Email"));
                    //其他資料
                    ChildData.put("hasPointReward", FavoritesDetail.getBoolean("hasPointReward") + "");
                    ChildData.put("isValid", FavoritesDetail.getBoolean("isValid") + "");
                    ChildData.put("FavoredDate", FavoritesDetail.getString("FavoredDate"));
                    ChildListData.add(ChildData);
                }
                //組織詳細資料
                GroupData.put("ChildDataQuantity", ChildListData.size() + "");
                // The group is added before its child list, unlike the air parser, but both are
                // appended in the same iteration, so the indexes still match.
                groupOceanData.add(GroupData);
                childOceanData.add(ChildListData);
            }
        } catch (JSONException e) {
            // As in the air parser, only a log entry is written and the routes parsed so far are
            // kept.
            e.printStackTrace();
        }
    }

    //初始化ViewPager
    private void InitViewPager() {
        // Both pages are inflated from the same layout, so each page finds its own list and "no
        // data" panel through its own root view.
        view_pager = (ViewPager) findViewById(R.id.view_pager);
        view_air = getLayoutInflater().inflate(R.layout.view_expandable, null);
        view_ocean = getLayoutInflater().inflate(R.layout.view_expandable, null);
        air_list_view = (FloatingGroupExpandableListView) view_air.findViewById(R.id.expandable_list);
        air_list_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A quote whose "isValid" is "false" only shows a toast; any other value starts
                // the detail query. Returning false leaves the click to the default handling.
                if (childAirData.get(groupPosition).get(childPosition).get("isValid").equals("false")) {
                    tm.ShowToast(getString(R.string.long_delete));
                } else {
                    PostAirDetailData(groupPosition, childPosition);
                }
                return false;
            }
        });
        ocean_list_view = (FloatingGroupExpandableListView) view_ocean.findViewById(R.id.expandable_list);
        ocean_list_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Same validity check for sea quotes before the detail query is sent.
                if (childOceanData.get(groupPosition).get(childPosition).get("isValid").equals("false")) {
                    tm.ShowToast(getString(R.string.long_delete));
                } else {
                    PostOceanDetailData(groupPosition, childPosition);
                }
                return false;
            }
        });
        // Page order must match currIndex: air is page 0 and ocean is page 1, the values that
        // removal and SetTitleStyle check.
        views = new ArrayList<>();
        views.add(view_air);
        views.add(view_ocean);
        view_pager.setAdapter(new YOzPagerAdapter(views));
        view_pager.setCurrentItem(0);//预设第一页
        // The listener keeps the tab styling and currIndex in step with swipes as well as tab
        // taps.
        view_pager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    //设置标题样式
    private void SetTitleStyle(int position) {
        //恢复原状
        if (currIndex == 0) {
            // First resets the tab that currIndex still marks as selected, so this must run before
            // currIndex is updated.
            txt_air.setTextColor(Color.parseColor("#898A8A"));
            line_left.setVisibility(View.GONE);
        } else if (currIndex == 1) {
            txt_ocean.setTextColor(Color.parseColor("#898A8A"));
            line_right.setVisibility(View.GONE);
        }
        //标示选中的分页
        if (position == 0) {
            // Then highlights the new tab: position 0 colors the air title and shows the left
            // line, position 1 does the same for ocean on the right.
            txt_air.setTextColor(Color.parseColor("#66A3E0"));
            line_left.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            txt_ocean.setTextColor(Color.parseColor("#66A3E0"));
            line_right.setVisibility(View.VISIBLE);
        }
    }

    //初始化View
    private void InitView() {
        // The spinner views found here are used by every query and request, so this must run
        // before the first query.
        progress_wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_circle_bg = (ImageView) findViewById(R.id.img_circle_bg);
        txt_air = (TextView) findViewById(R.id.txt_air);
        txt_ocean = (TextView) findViewById(R.id.txt_ocean);
        line_left = findViewById(R.id.line_left);
        line_right = findViewById(R.id.line_right);
        rly_air = (RelativeLayout) findViewById(R.id.rly_air);
        rly_ocean = (RelativeLayout) findViewById(R.id.rly_ocean);
        //分页标题监听器
        rly_air.setOnClickListener(new MyOnClickListener(0));
        // The tab indexes match the pager pages: 0 for air and 1 for ocean.
        rly_ocean.setOnClickListener(new MyOnClickListener(1));
    }

    //点击监听器
    private class MyOnClickListener implements View.OnClickListener {
        /**
         * The page index this tab switches to.
         */
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            // Changing the page triggers onPageSelected, which updates the tab styling and
            // currIndex.
            view_pager.setCurrentItem(index);
        }
    }

    //自訂ViewPager change的事件
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // SetTitleStyle runs before currIndex changes, so it can still find the previously
            // selected tab and reset it.
            SetTitleStyle(position);
            currIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    //點選看看詳細報價等相關資料
    private void PostAirDetailData(final int groupPosition, final int childPosition) {
        // Posts the quote's serial to the air detail service on a new thread. Depending on the
        // reply it shows a toast or opens the detail screen with the raw reply and the route's
        // English destination.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            // Lang is added only when the default locale string is exactly "zh_CN"; for example,
            // "zh_TW" or "en_US" sends no Lang.
            jsonObject.put("Serial", Integer.parseInt(childAirData.get(groupPosition).get(childPosition).get("Serial")));
            if (Locale.getDefault().toString().equals("zh_CN")) {
                jsonObject.put("Lang", "zh-CN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ServerUtilities su = new ServerUtilities(FavoritesActivity.this, "json");
                    // In "json" mode the reply is turned into a string and compared with fixed
                    // replies: "ERROR", an empty array "[]" or "406".
                    final String result_detail = su.Post("https://www.freight-api.example/api/odata/Freight/Func.Query_Air_Detail ", strPostJson).toString();
                    if (result_detail.equals("ERROR")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    } else if (result_detail.equals("[]")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tm.ShowToast(getString(R.string.no_data));
                            }
                        });
                    } else if (result_detail.equals("406")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // "406" means the request was out of range and is reported with
                                // its own message.
                                tm.ShowToast(getString(R.string.input_over_range));
                            }
                        });
                    } else {
                        // Any other reply is passed on untouched as "result_detail", together with
                        // the route's LocToEnglish value.
                        final HashMap<String, String> mapAirData = new HashMap<>();
                        mapAirData.put("LocToEnglish", groupAirData.get(groupPosition).get("LocToEnglish"));
                        mapAirData.put("result_detail", result_detail);
                        //跳转至详细Activity
                        Intent intent = new Intent(FavoritesActivity.this, AirSearchDetailActivity.class);
                        intent.putExtra("mapAirData", mapAirData);
                        // The "Favorite" marker tells the detail screen it was opened from this
                        // list rather than from search results.
                        intent.putExtra("fromClass", "Favorite");//搜寻结果或是最愛进入
                        startActivity(intent);
                    }
                } catch (final IOException e) {
                    // An IOException shows the query failure toast; the finally block still hides
                    // the spinner.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // Posted in every outcome, so the spinner shown at the start of the method is
                    // always hidden.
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

    //点选看看详细报价等相关资料
    private void PostOceanDetailData(final int groupPosition, final int childPosition) {
        // Same flow as the air detail query, but it also sends the route's arrival, and only
        // "ERROR" and "[]" get toasts.
        progress_wheel.setVisibility(View.VISIBLE);
        img_circle_bg.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Serial", Integer.parseInt(childOceanData.get(groupPosition).get(childPosition).get("Serial")));
            // The arrival is the LocToEnglish value from the group, the text after the first "/".
            jsonObject.put("LocationArrival", groupOceanData.get(groupPosition).get("LocToEnglish"));
            //語系判斷，英文不用給值，中文要給
            if (Locale.getDefault().toString().equals("zh_CN")) {
                jsonObject.put("Lang", "zh-CN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String strPostJson = jsonObject.toString();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ServerUtilities su = new ServerUtilities(FavoritesActivity.this, "json");
                    final String result_detail = su.Post("https://www.freight-api.example/api/odata/Freight/Func.Query_Sea_Detail", strPostJson).toString();
                    // No "406" check is made here; any reply other than "ERROR" or "[]" opens the
                    // detail screen.
                    if (result_detail.equals("ERROR")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tm.ShowToast(getString(R.string.query_fail));
                            }
                        });
                    } else if (result_detail.equals("[]")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tm.ShowToast(getString(R.string.no_data));
                            }
                        });
                    } else {
                        final HashMap<String, String> mapOceanData = new HashMap<>();
                        mapOceanData.put("LocToEnglish", groupOceanData.get(groupPosition).get("LocToEnglish"));
                        // The CY or CFS consign type goes with the reply so the detail screen can
                        // show the matching freight fields.
                        mapOceanData.put("ConsignType", childOceanData.get(groupPosition).get(childPosition).get("ConsignType"));
                        mapOceanData.put("result_detail", result_detail);
                        //跳转至详细Activity
                        Intent intent = new Intent(FavoritesActivity.this, OceanSearchDetailActivity.class);
                        intent.putExtra("mapOceanData", mapOceanData);
                        intent.putExtra("fromClass", "Favorite");//搜寻结果或是最愛进入
                        startActivity(intent);
                    }
                } catch (final IOException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tm.ShowToast(getString(R.string.query_fail));
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // As in the air query, the spinner is hidden after every reply or network
                    // error.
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
}
