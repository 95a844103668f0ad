package com.mobile.bizo.memePhoto;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.banner.BannerAdPool;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.ResponseStatus;
import com.mobile.bizo.tattoolibrary.Consts;

/**
 * Helps for implementing non-touch/programmatic nested scrolling.
 * Also loads banner ads into a given container.
 */
public class NestedScrollHelper {


	/**
	 * Loads a fixed 320x50 banner into parentLayout unless the pro version is active, and then
	 * returns null without loading anything. When hideParentIfAdNotShowed is true, the container
	 * is shown on load and hidden on failure or in the pro version. When it is false, visibility
	 * is never touched here.
	 */
	public static BannerAd loadBanner(Activity activity, String bannerTag, final ViewGroup parentLayout, final boolean hideParentIfAdNotShowed) {
		final BannerAd bannerAd;

		if (!Consts.isProVersion(activity)) {

			bannerAd = BannerAdPool.load(activity, bannerTag, parentLayout, BannerSize.BANNER_SIZE_320x50, new BannerAdCallback() {
				@Override
				public void onAdLoaded(BannerAd ad) {
					if (hideParentIfAdNotShowed)
						parentLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailed(BannerAd ad, ResponseStatus status) {
					if (hideParentIfAdNotShowed)
						parentLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAdOpened(BannerAd ad) {

				}

				@Override
				public void onAdClosed(BannerAd ad) {

				}

				@Override
				public void onAdClicked(BannerAd ad) {

				}
			});
		} else {
			bannerAd = null;
			if (hideParentIfAdNotShowed) {
				parentLayout.setVisibility(View.GONE);
			}
		}

		return bannerAd;
	}

	private final View view;
	/**
	 * Non-null exactly while a nested scroll is in progress. startNestedScroll sets it and
	 * stopNestedScroll clears it. Every dispatch method does nothing while it is null.
	 */
	private ViewParent nestedScrollTarget;
	private boolean nestedScrollEnabled;

	public NestedScrollHelper(View view) {
		this.view = view;
	}

	public void setNestedScrollingEnabled(boolean nestedScrollEnabled) {
		// Only a scroll begun while the flag was on is stopped. The flag then takes the new value
		// either way.
		if (this.nestedScrollEnabled) {
			ViewCompat.stopNestedScroll(view);
		}
		this.nestedScrollEnabled = nestedScrollEnabled;
	}

	public boolean isNestedScrollingEnabled() {
		return nestedScrollEnabled;
	}

	public boolean hasNestedScrollingParent() {
		return nestedScrollTarget != null;
	}

	/**
	 * Begin a nestable scroll operation along the given axes.
	 *
	 * <p>If <code>startNestedScroll</code> returns true, a cooperative parent was found.
	 * Calling startNestedScroll while a nested scroll is already in progress will return true.</p>
	 *
	 * <p>This class implicitly stores some state about the last call to
	 * {@link #startNestedScroll(int)} to determine whether to dispatch for the descendant in
	 * {@link #dispatchNestedScroll(int, int, int, int, int[])}.</p>
	 *
	 * @param axes Flags consisting of a combination of
	 * {@link ViewCompat#SCROLL_AXIS_HORIZONTAL} and/or
	 * {@link ViewCompat#SCROLL_AXIS_VERTICAL}.
	 * @return true if a cooperative parent was found and nested scrolling has been enabled for
	 * the current gesture.
	 * @see #dispatchNestedPreScroll(int, int, int[], int[])
	 * @see #dispatchNestedScroll(int, int, int, int, int[])
	 * @see #stopNestedScroll()
	 */
	public boolean startNestedScroll(int axes) {
		// Keeps the first accepting parent, so repeated starts within one gesture do not search
		// again or re-notify it.
		if (hasNestedScrollingParent()) {
			// Already in progress
			return true;
		}
		if (isNestedScrollingEnabled()) {
			// Walks up from the direct parent. child stays the ancestor's immediate child that
			// contains view, which is what onStartNestedScroll and onNestedScrollAccepted expect.
			ViewParent p = view.getParent();
			View child = view;
			while (p != null) {
				if (ViewParentCompat.onStartNestedScroll(p, child, view, axes)) {
					// Stored before onNestedScrollAccepted, so the parent is already the target
					// when it is told it accepted.
					nestedScrollTarget = p;
					ViewParentCompat.onNestedScrollAccepted(p, child, view, axes);
					return true;
				}
				// A parent that is not a View, such as the view root, cannot be passed as a child.
				// child then keeps its last View.
				if (p instanceof View) {
					child = (View) p;
				}
				p = p.getParent();
			}
		}
		// Also reached when nested scrolling is disabled or no ancestor accepts. No state changes
		// in either case.
		return false;
	}

	/**
	 * Stop a nested scroll in progress.
	 *
	 * <p>Calling this method when a nested scroll is not currently in progress is harmless.</p>
	 *
	 * @see #startNestedScroll(int)
	 */
	public void stopNestedScroll() {
		// Cleared after notifying, so a second call does nothing.
		if (nestedScrollTarget != null) {
			ViewParentCompat.onStopNestedScroll(nestedScrollTarget, view);
			nestedScrollTarget = null;
		}
	}

	/**
	 * Dispatch one step of a nested scroll in progress.
	 *
	 * <p>If enabled (via {@link #setNestedScrollingEnabled(boolean)}) and
	 * {@link #startNestedScroll(int)} has found a parent since the last call to
	 * {@link #stopNestedScroll()}, calling this method will report the progress of
	 * this view's current nested scroll operation to that parent.</p>
	 *
	 * <p>Calling this method when a nested scroll is not currently in progress is harmless.</p>
	 *
	 * @param dxConsumed      Horizontal scroll distance in pixels already consumed by this target
	 * @param dyConsumed      Vertical scroll distance in pixels already consumed by this target
	 * @param dxUnconsumed    Horizontal scroll distance in pixels not consumed by this target
	 * @param dyUnconsumed    Vertical scroll distance in pixels not consumed by this target
	 * @param offsetInWindow  Optional. If not null, on return this will contain the offset
	 *                        in window coordinates of this scrolling view from before this
	 *                        operation to after it completes.
	 * @return true if the event was dispatched, false if it could not be dispatched.
	 * @see #dispatchNestedPreScroll(int, int, int[], int[])
	 */
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
										int dyUnconsumed, int[] offsetInWindow) {
		if (isNestedScrollingEnabled() && nestedScrollTarget != null) {
			// All-zero deltas are not sent to the parent, and false is returned.
			if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
				int startX = 0;
				int startY = 0;
				// offsetInWindow holds the location before the parent scrolls and then the change.
				// For example, if y is 300 before and 260 after, offsetInWindow[1] ends as -40. It
				// needs at least two elements.
				if (offsetInWindow != null) {
					view.getLocationInWindow(offsetInWindow);
					startX = offsetInWindow[0];
					startY = offsetInWindow[1];
				}

				ViewParentCompat.onNestedScroll(nestedScrollTarget, view,
						dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

				if (offsetInWindow != null) {
					view.getLocationInWindow(offsetInWindow);
					offsetInWindow[0] -= startX;
					offsetInWindow[1] -= startY;
				}
				return true;
			} else if (offsetInWindow != null) {
				// No motion, no dispatch. Keep offsetInWindow up to date.
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return false;
	}

	/**
	 * Dispatch one step of a nested scroll in progress before this view consumes any portion of it.
	 *
	 * <p>If enabled (via {@link #setNestedScrollingEnabled(boolean)}) and the view
	 * has been attached to a nested scrolling parent
	 * ({@link #hasNestedScrollingParent()} returns true), calling this method
	 * will report the pre scroll event to that parent.</p>
	 *
	 * <p>Calling this method when a nested scroll is not currently in progress is harmless.</p>
	 *
	 * @param dx             Horizontal scroll distance in pixels
	 * @param dy             Vertical scroll distance in pixels
	 * @param consumed       Output. If not null, consumed[0] will contain the consumed component
	 *                       of dx and consumed[1] the consumed dy.
	 * @param offsetInWindow Optional. If not null, on return this will contain the offset
	 *                       in window coordinates of this scrolling view from before this
	 *                       operation to after it completes.
	 * @return true if the parent consumed some or all of the scroll delta
	 * @see #dispatchNestedScroll(int, int, int, int, int[])
	 */
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		if (isNestedScrollingEnabled() && nestedScrollTarget != null) {
			// A zero step is not sent to the parent. The return is false and any offset array is
			// zeroed.
			if (dx != 0 || dy != 0) {
				int startX = 0;
				int startY = 0;
				if (offsetInWindow != null) {
					view.getLocationInWindow(offsetInWindow);
					startX = offsetInWindow[0];
					startY = offsetInWindow[1];
				}

				// With no array from the caller, one shared scratch array is reused so each event
				// does not allocate.
				if (consumed == null) {
					if (tempConsumed == null) {
						tempConsumed = new int[2];
					}
					consumed = tempConsumed;
				}
				// Zeroed first so values left over from an earlier call are not read as this
				// step's consumption.
				consumed[0] = 0;
				consumed[1] = 0;
				ViewParentCompat.onNestedPreScroll(nestedScrollTarget, view, dx, dy, consumed);

				if (offsetInWindow != null) {
					view.getLocationInWindow(offsetInWindow);
					offsetInWindow[0] -= startX;
					offsetInWindow[1] -= startY;
				}
				// True only if the parent took a nonzero part of dx or dy.
				return consumed[0] != 0 || consumed[1] != 0;
			} else if (offsetInWindow != null) {
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return false;
	}

	/**
	 * Dispatch a fling to a nested scrolling parent.
	 *
	 * @param velocityX Horizontal fling velocity in pixels per second
	 * @param velocityY Vertical fling velocity in pixels per second
	 * @param consumed  true if the child consumed the fling, false otherwise
	 * @return true if the nested scrolling parent consumed or otherwise reacted to the fling
	 */
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		// Unlike the scroll dispatches, a fling is sent even with zero velocity.
		if (isNestedScrollingEnabled() && nestedScrollTarget != null) {
			return ViewParentCompat.onNestedFling(nestedScrollTarget, view,
					velocityX, velocityY, consumed);
		}
		return false;
	}

	/**
	 * Dispatch a fling to a nested scrolling parent before it is processed by this view.
	 *
	 * @param velocityX Horizontal fling velocity in pixels per second
	 * @param velocityY Vertical fling velocity in pixels per second
	 * @return true if a nested scrolling parent consumed the fling
	 */
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		if (isNestedScrollingEnabled() && nestedScrollTarget != null) {
			return ViewParentCompat.onNestedPreFling(nestedScrollTarget, view,
					velocityX, velocityY);
		}
		return false;
	}

	/**
	 * Allocated on first need by dispatchNestedPreScroll and kept for later calls.
	 */
	private int[] tempConsumed;

}
