/*
 * Builds a fallback ad view from a NativeAdData. It inflates a layout, sizes its container, and
 * fills in the title, icon, button text and image. The description text is set only when the ad
 * has no image drawable. Clicking anywhere on the returned layout tries to open the ad's link with
 * an ACTION_VIEW intent.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.TextFitTextView;

public class NativeAdsComposer {
	
	public View composeAd(final Context context, final NativeAdData adData, int width, int height) {
		// Inflated with no parent, so the returned root is attached wherever the caller places it,
		// such as a list row.
		View nativeAdLayout = (View) LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null);
		View nativeContainerView = (View) nativeAdLayout.findViewById(R.id.native_container);
		
		// The container's existing layout params are changed in place, before the view is ever
		// measured, so the new pixel size takes effect at its first layout.
		nativeContainerView.getLayoutParams().width = width;
		nativeContainerView.getLayoutParams().height = height;
		
		nativeContainerView.setBackgroundColor(Color.WHITE);
		
		TextView nativeTitleView = (TextView) nativeAdLayout.findViewById(R.id.native_title);
		nativeTitleView.setTextColor(Color.BLACK);
		nativeTitleView.setText(adData.getText(context));
		
		ImageView nativeIconView = (ImageView) nativeAdLayout.findViewById(R.id.native_icon);
		nativeIconView.setImageDrawable(adData.getIconDrawable(context));
		
		TextView nativeButtonView = (TextView) nativeAdLayout.findViewById(R.id.native_button);
		nativeButtonView.setTextColor(Color.WHITE);
		nativeButtonView.setText(R.string.native_ad_button);
		
		Drawable nativeImageDrawable = adData.getImageDrawable(context);
		
		ImageView nativeImageView = (ImageView) nativeAdLayout.findViewById(R.id.native_image);
		nativeImageView.setImageDrawable(nativeImageDrawable);
		
		// Only an ad without an image gets its description filled in, with the fitted text size
		// capped at 24. An ad with an image leaves the description view as the layout defines it.
		if(nativeImageDrawable == null) {
			TextFitTextView nativeDescriptionView = (TextFitTextView) nativeAdLayout.findViewById(R.id.native_description);
			nativeDescriptionView.setMaxSize(24);
			nativeDescriptionView.setTextColor(Color.BLACK);
			nativeDescriptionView.setText(adData.getDescription(context));
		}
		
		nativeAdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(context, adData);
			}
		});
		
		return nativeAdLayout;
	}
	
	/**
	 * Returns whether an activity was started. Checking queryIntentActivities first keeps
	 * startActivity from being called when no installed app handles the link, for example a store
	 * link on a device without a store app.
	 */
	protected boolean handleClick(Context context, NativeAdData adData) {
		Intent marketLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.getLink()));
		
		if(context.getPackageManager().queryIntentActivities(marketLinkIntent, 0).size() > 0) {
			context.startActivity(marketLinkIntent);
			return true;
		} else {
			return false;
		}
	}

}
