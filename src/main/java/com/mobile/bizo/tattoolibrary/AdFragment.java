/*
 * Base fragment for the app's screens. loadAd puts a banner into a layout container unless the pro
 * version is active and can show that container only while an ad is loaded; the fragment's resume,
 * pause and destroy are passed on to the banner. Text views register with one TextFitHelper shared
 * by the screen. log and logError go to the application's logger while the fragment is attached
 * and to android.util.Log otherwise. A listener set beforehand is attached to the enter animation.
 */
package com.mobile.bizo.tattoolibrary;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mobile.bizo.widget.TextFitHelper;

/**
 * Base of the app's screens: a banner in a container of the layout (none in the pro version),
 * one common text size for the screen's labels, logging to the app's logger and a listener for
 * the screen's enter animation.
 */
public abstract class AdFragment extends Fragment {
	/**
	 * Null until loadAd creates a banner; the lifecycle methods skip it while it is null.
	 */
	private AdView adView;
	/**
	 * Kept so that updateAdVisibility can hide the container later, even when no banner was
	 * created.
	 */
	private ViewGroup adContainer;
	private final TextFitHelper textFitHelper = new TextFitHelper();
	private Animation.AnimationListener animationListener;

	public TattooLibraryApp getApp() {
		// Requires an attached fragment, because getActivity is null otherwise.
		return (TattooLibraryApp) getActivity().getApplication();
	}

	protected boolean isProVersion() {
		return Consts.isProVersion(getActivity());
	}

	protected boolean loadAd(String adUnitId, ViewGroup adLayout) {
		adContainer = adLayout;
		// The two-argument form always hides the container until an ad loads.
		return loadAd(adUnitId, adLayout, true);
	}

	/**
	 * Loads a banner into adLayout unless the pro version is active. With
	 * hideParentIfAdNotShowed, adLayout shows only while an ad is loaded.
	 */
	protected boolean loadAd(String adUnitId, final ViewGroup adLayout, final boolean hideParentIfAdNotShowed) {
		adContainer = adLayout;
		// In the pro version no AdView is created and, when asked to, the container is hidden.
		if (adLayout == null || isProVersion()) {
			if (adLayout != null && hideParentIfAdNotShowed) {
				adLayout.setVisibility(View.GONE);
			}
			return false;
		}
		adView = new AdView(getActivity());
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adUnitId);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (hideParentIfAdNotShowed) {
					adLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load hides the container again, so an empty banner never takes up
				// space.
				if (hideParentIfAdNotShowed) {
					adLayout.setVisibility(View.GONE);
				}
			}
		});
		adLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		return true;
	}

	/**
	 * Hides the ad area in the pro version.
	 */
	public void updateAdVisibility(boolean isProVersion) {
		// Only hides: passing false never shows the container again.
		if (adContainer != null && isProVersion) {
			adContainer.setVisibility(View.GONE);
		}
	}

	public void setAdVisible(boolean isProVersion) {
		// Same as updateAdVisibility; the argument is the pro state, not the wanted visibility.
		updateAdVisibility(isProVersion);
	}

	protected void setupTextView(TextView view) {
		textFitHelper.setupTextView(view);
	}

	protected void setupTextViews(TextView... views) {
		for (TextView view : views) {
			setupTextView(view);
		}
	}

	/**
	 * Fits a view again after its text changed.
	 */
	protected void resetTextView(TextView view) {
		// Unlike setupTextView, this refits a view the helper already knows instead of registering
		// it.
		textFitHelper.fit(view);
	}

	protected void resetTextViews(TextView... views) {
		for (TextView view : views) {
			resetTextView(view);
		}
	}

	protected void log(String message) {
		// getApp needs an attached activity; a detached fragment logs with its class name as the
		// tag.
		if (getActivity() != null) {
			getApp().getLogger().log(message);
		} else {
			Log.i(getClass().getSimpleName(), message);
		}
	}

	protected void logError(Throwable t) {
		if (getActivity() != null) {
			getApp().getLogger().log(t);
		} else {
			Log.e(getClass().getSimpleName(), "logError", t);
		}
	}

	public void setAnimationListener(Animation.AnimationListener listener) {
		this.animationListener = listener;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Only enter transitions that have an animation resource get the listener; everything else
		// gets the default handling.
		if (enter && nextAnim != 0 && animationListener != null && getActivity() != null) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			animation.setAnimationListener(animationListener);
			return animation;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			// The banner follows the fragment's resume, pause and destroy.
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Destroyed before super.onDestroy, so the banner is released while the fragment still
		// exists.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
