/*
 * Builds the main menu screen and forwards each menu button tap, and each options-menu item, to
 * the hosting activity through OnMenuActionSelectedCallback. The activity is bound as the callback
 * in onAttach. onCreateView wires the views and optionally adds a Google +1 button. onResume and
 * onPause attach and detach that button's click listener. onStart picks fresh ad-button data for
 * the "like" view on every start, so its icon and text can change each time the fragment becomes
 * visible.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.mobile.bizo.adbutton.AdButtonEntry;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.RelativePadding;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

public class MenuFragment extends AdFragment implements View.OnClickListener {
	public static interface OnMenuActionSelectedCallback {
		public void onStartClicked();
		public void onGalleryClicked();
		public void onUsersClicked();
		public void onHelpClicked();
		public void onRateClicked();
		public void onLikeClicked(MenuFragment f);
		public void onMoreAppsClicked();
		public void onSettingsClicked();
	}
	
	/**
	 * Set in onAttach, which runs before onCreateView, so click handlers can rely on it being
	 * non-null.
	 */
	private OnMenuActionSelectedCallback callback;
	private TextView startView;
	private TextView galleryView;
	private TextView usersView;
	private TextView helpView;
	private TextView likeView;
	private TextView rateView;
	private TextView moreAppsView;
	private TextView settingsView;
	private TextFitTextView proInfoView;
	private LinearLayout plusOneLayout;
	protected PlusOneButton plusOneButton;
	
	/**
	 * Elapsed-realtime timestamp of the last accepted tap, used to debounce onClick.
	 */
	private long lastClickTime;
	
	/**
	 * Null until the first onStart, and replaced on each later onStart.
	 */
	private AdButtonEntry adButtonData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu_activity, container, false);
		
		// Ad layout
		ViewGroup adGroup = (ViewGroup)v.findViewById(R.id.linearLayout1);
		// Loads the ad into the container with id linearLayout1, using the app's ad unit id.
		loadAd(getApp().getAdUnitId(), adGroup);
		
		startView = (TextView)v.findViewById(R.id.menu_start);
		galleryView = (TextView)v.findViewById(R.id.menu_gallery);
		// The users entry is wired only when the app reports additional data; otherwise it stays
		// null and every use below checks for that.
		usersView = getApp().hasAdditionalData() ? (TextView)v.findViewById(R.id.menu_users_content) : null;
		helpView = (TextView)v.findViewById(R.id.menu_help);
		likeView = (TextView)v.findViewById(R.id.menu_like);
		rateView = (TextView)v.findViewById(R.id.menu_rate);
		moreAppsView = (TextView)v.findViewById(R.id.menu_more_apps);
		settingsView = (TextView)v.findViewById(R.id.menu_settings);
		proInfoView = (TextFitTextView)v.findViewById(R.id.menu_pro_info);
		
		proInfoView.setMaxLines(1);
		
		setupTextView(proInfoView);
		
		setupTextViews(startView, galleryView, helpView, likeView, rateView, moreAppsView, settingsView);
		resetTextViews(likeView, rateView, moreAppsView, settingsView);
		
		startView.setOnClickListener(this);
		galleryView.setOnClickListener(this);
		helpView.setOnClickListener(this);
		likeView.setOnClickListener(this);
		rateView.setOnClickListener(this);
		moreAppsView.setOnClickListener(this);
		settingsView.setOnClickListener(this);
		if (usersView != null) {
			usersView.setOnClickListener(this);
			setupTextView(usersView);
			resetTextView(usersView);
		}
		
		// Any failure while building the +1 button leaves plusOneButton null, and onPause,
		// onResume and onDestroy all skip it in that case.
		try {
			plusOneButton = new PlusOneButton(getActivity().getApplicationContext());
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Screens shorter than 600 pixels get size 0, taller ones get size 1.
			plusOneButton.setSize(metrics.heightPixels < 600 ? 0 : 1);
			plusOneButton.setAnnotation(1);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			plusOneLayout = (LinearLayout)v.findViewById(R.id.menu_gplus_layout);
			// Taps anywhere on the surrounding layout are forwarded to the +1 button.
			plusOneLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					plusOneButton.performClick();
				}
			});
			plusOneLayout.addView(plusOneButton, params);
		} catch (Exception e) {
			Log.e("MenuFragment", "creating plus one button has failed", e);
			plusOneButton = null;
		}
		
		updateAdVisibility(isProVersion());
		updateGalleryVisibility();
		if(usersView != null) usersView.setVisibility(getApp().hasAdditionalData() ? View.VISIBLE : View.GONE);
		
		return v;
	}
	
	public final AdButtonEntry getAdButtonData() {
		return adButtonData;
	}
	
	@Override
	public void onClick(View v) {
		// This assumes the host is a MainActivity, or the cast throws. Taps are ignored while a
		// photo pick is pending, or within 500 ms of the last accepted tap. For example, a tap 300
		// ms after an accepted one is dropped, and lastClickTime is not updated for it.
		boolean timeValid = !((MainActivity)getActivity()).isAwaitingPhotoPick() && SystemClock.elapsedRealtime() - lastClickTime >= 500;
		
		if(timeValid) {
			lastClickTime = SystemClock.elapsedRealtime();			
			if(v == startView) {
				callback.onStartClicked();
			} else if(v == galleryView) {
				callback.onGalleryClicked();
			} else if(v == usersView) {
				callback.onUsersClicked();
			} else if(v == helpView) {
				callback.onHelpClicked();
			} else if(v == likeView) {
				callback.onLikeClicked(this);
			} else if(v == rateView) {
				callback.onRateClicked();
			} else if(v == moreAppsView) {
				callback.onMoreAppsClicked();
			} else if(v == settingsView) {
				callback.onSettingsClicked();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches the +1 button from its layout before dropping the reference.
		if (plusOneLayout != null) {
			plusOneLayout.removeAllViews();
		}
		plusOneButton = null;
		
		if(likeView instanceof TextFitButton) {
			((TextFitButton)likeView).clearIcon(true);
		}		
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Clearing the listener here pairs with the initialize call in onResume.
		if(plusOneButton != null) {
			plusOneButton.setOnPlusOneClickListener(null);
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if(plusOneButton != null) {
			// Re-initialized on each resume with the store URL. A null intent from the click is
			// ignored, and a non-null one is started for a result.
			plusOneButton.initialize(Consts.getStoreUrl(getActivity()), new PlusOneButton.OnPlusOneClickListener() {
				@Override
				public final void onPlusOneClick(Intent intent) {
					if(intent != null) {
						startActivityForResult(intent, 4401);
					}
				}
			});
		}
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		updateGalleryVisibility();
		
		// adButtonData must be non-null here, because it is dereferenced at once for the icon and
		// the text.
		adButtonData = getApp().getRandomAppAdButtonData();
		
		if(likeView instanceof TextFitButton) {
			RectF relImageRect = new RectF(0.28f, 0.145f, 0.18f, 0.335f);
			Bitmap icon = adButtonData.loadIcon(getContext());
			((TextFitButton)likeView).clearIcon(true);
			((TextFitButton)likeView).setIcon(icon, relImageRect, Matrix.ScaleToFit.CENTER);
			((TextFitButton)likeView).setRelPadding(new RelativePadding(0.155f, 0.69f, 0.225f, 0.09f));
		}
		
		// The bold typeface and the localized text apply whether or not likeView is a
		// TextFitButton.
		likeView.setTypeface(Typeface.DEFAULT_BOLD);
		likeView.setText(adButtonData.getLocalizedText(getContext()));
		resetTextView(likeView);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	menu.setQwertyMode(true);
    	// Create options menu
    	menu.add(0, 0, 0, R.string.menu_more).setAlphabeticShortcut('a');
    	menu.add(0, 1, 1, R.string.menu_rate).setAlphabeticShortcut('b');
    	// The third item's title comes from getLogger, so a subclass can override it to change
    	// that title.
    	menu.add(0, 2, 2, getLogger()).setAlphabeticShortcut('c');
    	super.onCreateOptionsMenu(menu, inflater);
	}
	
	protected int getLogger() {
		return R.string.menu_like;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Unknown ids return false so that other handlers can process them.
    	switch(item.getItemId()) { 
    	case 0:
    		callback.onMoreAppsClicked();
    		return true;
    	case 1:
    		callback.onRateClicked();
    		return true;
    	case 2:
    		callback.onLikeClicked(this);
    		return true;
    	default:
    		return false;
    	}
	}
	
	@Override
	public final void updateAdVisibility(boolean isProVersion) {
		super.updateAdVisibility(isProVersion);
		
		if(helpView != null) {
			helpView.setVisibility(isProVersion ? View.INVISIBLE : View.VISIBLE);
		}
		if(proInfoView != null) {
			proInfoView.setVisibility(isProVersion ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	private void updateGalleryVisibility() {
		if(galleryView != null) {
	    	// The gallery entry is removed from layout (GONE) when ContentCounter finds no files.
	    	// onStart repeats this check so the entry updates after returning to the screen.
	    	boolean empty = ContentCounter.getAllFiles(getActivity()).isEmpty();
	    	galleryView.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host that does not implement the callback fails here with a clearer message than a
        	// later crash would give.
        	callback = (OnMenuActionSelectedCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMenuActionSelectedCallback");
        }
    }
}
