/*
 * Lists the photos passed in the intent as rows, each loading its image from a URL and showing its
 * memo beneath it, and opens a tapped photo full screen. One photo list feeds both the adapter and
 * the click listener, so a row's position is also its index in that list.
 */
package com.peltevan.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows every photo of the extra "aryPhoto" (maps with "URL" and "Memo") with its memo; a photo
 * opens full screen in PhotoViewActivity.
 */
public class AlbumActivity extends AppCompatActivity
{

	private ListView list_photo;
	private ArrayList<HashMap<String, String>> aryPhoto;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		// Read before InitView, which hands this list to the adapter and the click handler; each
		// map is expected to carry the keys "URL" and "Memo".
		aryPhoto = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("aryPhoto");

		InitView();

		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName("相簿");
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

	private void InitView()
	{
		list_photo = (ListView) findViewById(R.id.list_photo);

		// The key and view arrays pair by position: "URL" binds to img_photo and "Memo" to
		// txt_memo.
		SimpleAdapter adapter = new SimpleAdapter(this, aryPhoto, R.layout.item_album_photo,
				new String[] { "URL", "Memo" }, new int[] { R.id.img_photo, R.id.txt_memo });
		// The photo is loaded from its URL; a failed load shows the error icon.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation)
			{
				// For the image view the URL text is loaded here, and returning true stops
				// SimpleAdapter's own image binding; returning false leaves the memo TextView to
				// the default text binding.
				if (view instanceof ImageView) {
					Picasso.with(AlbumActivity.this).load(textRepresentation).error(R.drawable.icon_image_loading_error).into((ImageView) view);
					return true;
				}
				return false;
			}
		});
		list_photo.setAdapter(adapter);

		list_photo.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(AlbumActivity.this, PhotoViewActivity.class);
				// The click position indexes aryPhoto directly, because the adapter shows that
				// list in order with nothing added before it.
				intent.putExtra("URL", aryPhoto.get(position).get("URL"));
				intent.putExtra("Memo", aryPhoto.get(position).get("Memo"));
				startActivity(intent);
			}
		});
	}
}
