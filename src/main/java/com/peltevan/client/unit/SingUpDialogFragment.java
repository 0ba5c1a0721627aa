/*
 * Shows a local HTML page in a WebView inside a dialog drawn over a blurred background.
 * newInstance packs the blur settings and the asset name into the fragment arguments. onAttach
 * copies the blur settings into fields, which the overridden getters then hand to the blur base
 * class. onCreateDialog reads the asset name again and picks a localized page.
 */
package com.peltevan.client.unit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.peltevan.client.R;

import fr.tvbarthel.lib.blurdialogfragment.BlurDialogFragment;

import java.util.Locale;

public class SingUpDialogFragment extends BlurDialogFragment {
	private static final String BUNDLE_KEY_BLUR_RADIUS = "bundle_key_blur_radius";
	private static final String BUNDLE_KEY_DOWN_SCALE_FACTOR = "bundle_key_down_scale_factor";
	private static final String BUNDLE_KEY_DIMMING = "bundle_key_dimming_effect";
	private static final String BUNDLE_KEY_DEBUG = "bundle_key_debug_effect";
	private int mRadius;
	private float mDownScaleFactor;
	private boolean mDimming, mDebug;

	/**
	 * Use this factory and not the constructor: onAttach and onCreateDialog read the arguments,
	 * which would otherwise be null.
	 */
	public static SingUpDialogFragment newInstance(int radius, float downScaleFactor, boolean dimming, boolean debug, String actName) {

		SingUpDialogFragment dialog = new SingUpDialogFragment();
		Bundle args = new Bundle();
		args.putInt(BUNDLE_KEY_BLUR_RADIUS, radius);
		args.putFloat(BUNDLE_KEY_DOWN_SCALE_FACTOR, downScaleFactor);
		args.putBoolean(BUNDLE_KEY_DIMMING, dimming);
		args.putBoolean(BUNDLE_KEY_DEBUG, debug);
		args.putString("actName", actName);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle argument = getArguments();
		// The fields are refilled from the arguments on each attach, so they survive the fragment
		// being recreated.
		mRadius = argument.getInt(BUNDLE_KEY_BLUR_RADIUS);
		mDownScaleFactor = argument.getFloat(BUNDLE_KEY_DOWN_SCALE_FACTOR);
		mDimming = argument.getBoolean(BUNDLE_KEY_DIMMING);
		mDebug = argument.getBoolean(BUNDLE_KEY_DEBUG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent because the AlertDialog supplies the container.
		@SuppressLint("InflateParams")
		View contentView = inflater.inflate(R.layout.dialog_web, null);
		WebView wv_terms = (WebView) contentView.findViewById(R.id.wv_terms);
		String actName = getArguments().get("actName").toString();
		// Matching is exact on the locale string, so for instance en_GB falls to the last branch.
		// With actName "terms_x.htm", the prefix through the first "_" is "terms_", giving
		// "terms_zh-TW.htm". With no "_", indexOf is -1, the prefix is empty, and the file is just
		// "zh-TW.htm".
		if (Locale.getDefault().toString().equals("zh_TW"))
			wv_terms.loadUrl("file:///android_asset/" + actName.substring(0, actName.indexOf("_") + 1) + "zh-TW.htm");
		else if (Locale.getDefault().toString().equals("zh_CN"))
			wv_terms.loadUrl("file:///android_asset/" + actName.substring(0, actName.indexOf("_") + 1) + "zh-CN.htm");
		else if (Locale.getDefault().toString().equals("en_US"))
			wv_terms.loadUrl("file:///android_asset/" + actName.substring(0, actName.indexOf("_") + 1) + "en.htm");
		else
			wv_terms.loadUrl("file:///android_asset/" + actName);
		// Alpha 0x05 makes the page background almost fully transparent, so the blur shows
		// through.
		wv_terms.setBackgroundColor(Color.parseColor("#05FFFFFF"));
		// Set the layout for the dialog
		builder.setView(contentView);
		return builder.create();
	}

	@Override
	protected boolean isDebugEnable() {
		return mDebug;
	}

	@Override
	protected boolean isDimmingEnable() {
		return mDimming;
	}

	@Override
	protected boolean isActionBarBlurred() {
		// The action bar is blurred along with the content regardless of arguments.
		return true;
	}

	@Override
	protected float getDownScaleFactor() {
		return mDownScaleFactor;
	}

	@Override
	protected int getBlurRadius() {
		return mRadius;
	}
}
