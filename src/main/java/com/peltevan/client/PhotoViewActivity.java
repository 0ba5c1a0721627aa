/*
 * Displays one photo from the URL passed in the intent extras, with its memo, in a zoomable
 * PhotoView, and lets the user share it. Picasso loads the image asynchronously and shows an error
 * drawable if the load fails. Sharing writes the bitmap currently shown into the system media
 * store and sends its URI to a chooser.
 */
package com.peltevan.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends AppCompatActivity
{

	private PhotoView iv_photo;
	private TextView txt_memo;
	private ImageView img_share;

	private String url;
	private String memo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspect_photo);

		// The extras must contain "URL" and "Memo", and both are read before InitView uses them.
		Bundle bundle = this.getIntent().getExtras();
		url = bundle.getString("URL");
		memo = bundle.getString("Memo");

		InitView();

		// SetEvent must come after InitView, because InitView assigns img_share.
		SetEvent();

		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName("檢驗相片");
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

	private void SharePhoto()
	{
		// Sharing silently does nothing unless the view currently holds a BitmapDrawable.
		if (!(iv_photo.getDrawable() instanceof BitmapDrawable)) return;
		Intent share_intent = new Intent(Intent.ACTION_SEND);
		Uri uri = GetShareUri();
		share_intent.setData(uri);
		// setType clears the data set just before, so the image reaches the target app through
		// EXTRA_STREAM.
		share_intent.setType("image/png");
		share_intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share_intent, "分享照片到"));
	}

	private Uri GetShareUri()
	{
		Drawable mDrawable = iv_photo.getDrawable();
		Bitmap mBitmap = ((BitmapDrawable) mDrawable).getBitmap();
		// Each share inserts a new copy of the image into the media store and uses the returned
		// content URI string.
		String path = MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, "Image Description", null);
		return Uri.parse(path);
	}

	private void SetEvent()
	{
		img_share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharePhoto();
			}
		});
	}

	private void InitView()
	{
		iv_photo = (PhotoView) findViewById(R.id.iv_photo);
		txt_memo = (TextView) findViewById(R.id.txt_memo);
		img_share = (ImageView) findViewById(R.id.img_share);

		txt_memo.setText(memo);

		Picasso.with(this).load(url).error(R.drawable.icon_image_loading_error).into(iv_photo);
	}
}
