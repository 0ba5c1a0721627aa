/*
 * Shows the saved ocean-freight search history as a swipeable list and lets the user reuse, delete
 * or clear its entries. SetRecordList reads every row through DBOpen into list_ocean_record, turns
 * each row into a display map in items, and binds items to the list with a SimpleAdapter. Both
 * lists are kept in the same order, so a list position indexes either one. Tapping a row returns
 * that search's from, to and consign type to the calling activity and closes this screen. Swipe or
 * long-press deletes one record; the toolbar delete action clears all of them after a confirmation
 * dialog.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.swipemenulistview.SwipeMenu;
import com.peltevan.client.swipemenulistview.SwipeMenuCreator;
import com.peltevan.client.swipemenulistview.SwipeMenuItem;
import com.peltevan.client.swipemenulistview.SwipeMenuListView;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.DBOpen;
import com.peltevan.client.unit.ToastManagement;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OceanSearchRecordActivity extends AppCompatActivity
{
	private DBOpen dbOpen;
	private ToastManagement tm;
	private SimpleAdapter adapter;
	private SwipeMenuListView list_search_record;
	/**
	 * Raw rows from the database, keyed by column meaning, in the same order as items; click and
	 * delete handlers read them by list position.
	 */
	private ArrayList<HashMap<String, String>> list_ocean_record;
	/**
	 * Display maps built from list_ocean_record, one per row, which the adapter binds to the row
	 * views.
	 */
	private List<Map<String, String>> items;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_record);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		toolbar_title.setText(getString(R.string.search_record_ocean_title));
		setSupportActionBar(toolbar);

		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(Color.parseColor("#3E3A39"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		list_search_record = (SwipeMenuListView) findViewById(R.id.list_search_record);

		// dbOpen must be created before SetRecordList runs, because that method queries it at
		// once.
		dbOpen = new DBOpen(this);
		tm = new ToastManagement(this);

		// Builds both lists, the adapter and the row click listener before the swipe menu and its
		// listeners are attached below.
		SetRecordList();

		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{
			@Override
			public void create(SwipeMenu menu)
			{
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(0));
				// set item width
				deleteItem.setWidth(dp2px(40));
				// The delete item has a transparent background and a fixed width of 40 dp,
				// converted to pixels by dp2px.
				deleteItem.setIcon(R.drawable.icon_garbage_can);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		// step 2. listener item click event
		list_search_record.setMenuCreator(creator);
		list_search_record.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Opens the swipe menu of the pressed row. Returning true consumes the long press,
				// so the row's normal click does not also fire.
				list_search_record.smoothOpenMenu(position);// open
				return true;
			}
		});

		list_search_record.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				switch (index)
				{
					case 0:
						// The database record is found again by its from, to and consign type, not
						// by list position.
						String strfrom = list_ocean_record.get(position).get("fForm");
						String strto = list_ocean_record.get(position).get("fTo");
						String fConsignType = list_ocean_record.get(position).get("fConsignType");
						// An id of -1 means no matching record, and then neither the database nor
						// the list is changed.
						int idOfData = dbOpen.CheckOceanRepeat(strfrom, strto, fConsignType);
						if (idOfData != -1)
						{
							dbOpen.DeleteSelectedOceanSearchRecode(String.valueOf(idOfData));

							// The row is dropped from list_ocean_record, and items is then rebuilt
							// from scratch so the two lists stay aligned by position.
							list_ocean_record.remove(position);
							items.clear();

							for (int i = 0; i < list_ocean_record.size(); i++)
							{
								Map<String, String> item = new HashMap<String, String>();

								String info = "";
								// Only "CY" and "CFS" map to a label; any other consign type
								// leaves info empty. fConsignType must not be null here.
								if (list_ocean_record.get(i).get("fConsignType").equals("CY"))
								{
									info = getString(R.string.consign_type_cy);
								}
								else if (list_ocean_record.get(i).get("fConsignType").equals("CFS"))
								{
									info = getString(R.string.consign_type_cfs);
								}

								item.put("info", info);

								String from = list_ocean_record.get(i).get("fForm");
								String to = list_ocean_record.get(i).get("fTo");

								// Each place string needs a ';' before the newline and another ';'
								// after it, or substring throws. For "A;B\nC;D", the Chinese part
								// becomes "A,B".
								item.put("chinese_from", from.substring(0, from.indexOf(";")) + "," + from.substring(from.indexOf(";") + 1, from.indexOf("\n")));
								item.put("chinese_to", to.substring(0, to.indexOf(";")) + "," + to.substring(to.indexOf(";") + 1, to.indexOf("\n")));

								String engFrom = from.substring(from.indexOf("\n") + 1, from.length());
								String engTo = to.substring(to.indexOf("\n") + 1, to.length());

								// Continuing the same example, engFrom is "C;D", so english_from
								// becomes "C,D".
								item.put("english_from", engFrom.substring(0, engFrom.indexOf(";")) + "," + engFrom.substring(engFrom.indexOf(";") + 1, engFrom.length()));
								item.put("english_to", engTo.substring(0, engTo.indexOf(";")) + "," + engTo.substring(engTo.indexOf(";") + 1, engTo.length()));

								item.put("search_time", list_ocean_record.get(i).get("fSearchTime"));

								items.add(item);
							}

							// The adapter holds a reference to items, so refreshing it after the
							// rebuild is enough to redraw the list.
							adapter.notifyDataSetChanged();

							// The empty-state view is shown once the last record has been deleted.
							if (list_ocean_record.size() > 0)
							{
								findViewById(R.id.rly_no_data).setVisibility(View.INVISIBLE);
							}
							else
							{
								findViewById(R.id.rly_no_data).setVisibility(View.VISIBLE);
							}
						}
						break;
				}
				return false;
			}
		});

		// Reports a screen view to the app's analytics tracker, using the screen title as the
		// name.
		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName(getString(R.string.search_record_ocean_title));
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Also called again after a full clear. Each call replaces both lists and the adapter, and
	 * sets the row click listener again.
	 */
	private void SetRecordList()
	{
		Cursor cursor = dbOpen.SelectOceanSearchRecode();

		// The loop below steps by count rather than by moveToNext's result. Column 0 is not read;
		// columns 1 to 4 hold from, to, consign type and search time.
		cursor.moveToFirst();

		list_ocean_record = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < cursor.getCount(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("fForm", cursor.getString(1));
			map.put("fTo", cursor.getString(2));
			map.put("fConsignType", cursor.getString(3));
			map.put("fSearchTime", cursor.getString(4));
			list_ocean_record.add(map);
			cursor.moveToNext();
		}
		cursor.close();

		// rly_no_data is made visible only when there are no records.
		if (list_ocean_record.size() > 0)
		{
			findViewById(R.id.rly_no_data).setVisibility(View.INVISIBLE);
		}
		else
		{
			findViewById(R.id.rly_no_data).setVisibility(View.VISIBLE);
		}

		items = new ArrayList<Map<String, String>>();

		for (int i = 0; i < list_ocean_record.size(); i++)
		{
			Map<String, String> item = new HashMap<String, String>();
			String info = "";
			if (list_ocean_record.get(i).get("fConsignType").equals("CY"))
			{
				info = getString(R.string.consign_type_cy);
			}
			else if (list_ocean_record.get(i).get("fConsignType").equals("CFS"))
			{
				info = getString(R.string.consign_type_cfs);
			}

			item.put("search_time", list_ocean_record.get(i).get("fSearchTime"));

			item.put("info", info);

			String from = list_ocean_record.get(i).get("fForm");
			String to = list_ocean_record.get(i).get("fTo");

			item.put("chinese_from", from.substring(0, from.indexOf(";")) + "," + from.substring(from.indexOf(";") + 1, from.indexOf("\n")));
			item.put("chinese_to", to.substring(0, to.indexOf(";")) + "," + to.substring(to.indexOf(";") + 1, to.indexOf("\n")));

			String engFrom = from.substring(from.indexOf("\n") + 1, from.length());
			String engTo = to.substring(to.indexOf("\n") + 1, to.length());

			item.put("english_from", engFrom.substring(0, engFrom.indexOf(";")) + "," + engFrom.substring(engFrom.indexOf(";") + 1, engFrom.length()));
			item.put("english_to", engTo.substring(0, engTo.indexOf(";")) + "," + engTo.substring(engTo.indexOf(";") + 1, engTo.length()));

			items.add(item);
		}

		// Binds the six map keys, in order, to the six TextViews of item_search_record.
		adapter = new SimpleAdapter(this, items, R.layout.item_search_record, new String[]
		{ "info", "chinese_from", "chinese_to", "english_from", "english_to", "search_time" }, new int[]
		{ R.id.txt_search_info, R.id.txt_chinese_from, R.id.txt_chinese_to, R.id.txt_english_from, R.id.txt_english_to, R.id.txt_search_time })
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);

				// The Chinese lines are hidden only when the default locale is exactly "en_US".
				// Any other locale, including other English ones, shows them. Both branches set
				// visibility because row views are recycled.
				if (Locale.getDefault().toString().equals("en_US"))
				{
					view.findViewById(R.id.txt_chinese_from).setVisibility(View.GONE);
					view.findViewById(R.id.txt_chinese_to).setVisibility(View.GONE);
				}
				else
				{
					view.findViewById(R.id.txt_chinese_from).setVisibility(View.VISIBLE);
					view.findViewById(R.id.txt_chinese_to).setVisibility(View.VISIBLE);
				}

				return view;
			}
		};

		list_search_record.setAdapter(adapter);
		list_search_record.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The chosen search goes back to the caller under the keys "from", "to" and
				// "fConsignType", with RESULT_OK, and this activity then finishes.
				bundle.putString("from", list_ocean_record.get(position).get("fForm"));
				bundle.putString("to", list_ocean_record.get(position).get("fTo"));
				bundle.putString("fConsignType", list_ocean_record.get(position).get("fConsignType"));
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Converts dp to pixels with the display density and truncates the result. For example, 40 dp
	 * at density 2.0 gives 80 px.
	 */
	private int dp2px(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.search_record_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				bResult = true;
				break;
			// Clearing asks for confirmation only when records exist. Otherwise a toast reports
			// that there are no records, and the menu event is still marked as handled.
			case R.id.delete:
				if (list_ocean_record.size() > 0)
				{
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setCancelable(true);
					dialog.setContentView(R.layout.dialog_go_myorder);
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

					((TextView) dialog.findViewById(R.id.txt_title)).setText(getString(R.string.search_record_clear_record));
					((TextView) dialog.findViewById(R.id.txt_subtitle)).setText(getString(R.string.search_record_check_clear_record));
					dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
							// All records are deleted first, and SetRecordList then reloads the
							// now-empty list and shows the empty-state view.
							dbOpen.DeleteOceanSearchRecode();
							SetRecordList();
						}
					});

					dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
						}
					});

					dialog.show();
				}
				else
				{
					tm.ShowToast(getString(R.string.search_no_record));
				}
				bResult = true;
				break;
		}

		return bResult;
	}
}
