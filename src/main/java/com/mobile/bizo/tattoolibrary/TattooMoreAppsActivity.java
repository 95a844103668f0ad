/*
 * More-apps screen that restyles the inherited layout: a black background and a white, upper-cased
 * menu title drawn in the app's font set.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Color;
import android.os.Bundle;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import java.util.Locale;

public class TattooMoreAppsActivity extends MoreAppsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainLayout.setBackgroundColor(Color.BLACK);
		// The title is upper-cased with the device's default locale.
		titleTextView.setText(getString(R.string.menu_more).toUpperCase(Locale.getDefault()));
		titleTextView.setTextColor(Color.WHITE);
		((TattooLibraryApp)getApplication()).getFontSet().applyTo(titleTextView);
	}

}
