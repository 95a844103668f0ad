/*
 * Places an inflated overlay view in the drawer layout's root view on the drawer's side and keeps
 * it beside the drawer as it slides. attach checks the drawer's parent and builds the instance.
 * The constructor inflates the overlay, wires click and touch listeners to chosen child views,
 * adds the overlay to the root and registers itself as the drawer listener. Short taps on the
 * overlay toggle the drawer, and other touches are forwarded to the drawer layout so the drawer
 * can be dragged from the overlay. Drawer callbacks are passed on to an optional listener.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Utility class for a view anchored to the side of a DrawerLayout drawer, following its slide.
 */
@SuppressLint("NewApi")
public final class DrawerAnchoredView implements DrawerLayout.DrawerListener {
	/**
	 * Receives every drawer callback after this object handles it, since this object fills the
	 * drawer layout's own listener slot.
	 */
	private DrawerLayout.DrawerListener drawerListener;
	private ViewGroup rootView;
	private View overlayView;
	private WindowManager windowManager;
	private DrawerLayout drawerLayout;
	private View drawerView;
	/**
	 * Gravity of the drawer in absolute form, used both to place the overlay and to pick the sign
	 * of every horizontal shift.
	 */
	private int gravity;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Toggles the drawer on the overlay's side.
			if(!drawerLayout.isDrawerOpen(gravity)) {
				drawerLayout.openDrawer(gravity);
			} else {
				drawerLayout.closeDrawer(gravity);
			}
		}
	};
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		private long downTime;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downTime = System.currentTimeMillis();
					break;
				// A touch shorter than 200 ms counts as a tap: it fires the click listener and is
				// not forwarded to the drawer.
				case MotionEvent.ACTION_UP:
					long delta = System.currentTimeMillis() - downTime;
					if(delta < 200) {
						v.performClick();
						return true;
					}
				// A longer ACTION_UP falls through to here, so it is forwarded like any other
				// event and the drawer can finish its drag.
				default:
					break;
			}
			
			// Forward the touch to the drawer layout, shifted by half of the overlay width
			MotionEvent transformedEvent = MotionEvent.obtain(event);
			transformedEvent.setEdgeFlags(15);
			float mod = transformedEvent.getRawX();
			// Raw coordinates are used, so the overlay's own translation does not affect them; for
			// example, with a left drawer and a 100 px wide overlay, raw x 300 is forwarded as
			// 250.
			float modx = gravity == Gravity.LEFT || gravity == Gravity.START ? - overlayView.getWidth() / 2 : overlayView.getWidth() / 2;
			transformedEvent.setLocation(mod + modx, transformedEvent.getRawY());
			drawerLayout.onTouchEvent(transformedEvent);
			// The copy made by obtain must be recycled once the drawer layout has handled it.
			transformedEvent.recycle();
				
			// Every event is consumed here, so only the drawer layout reacts to drags on the
			// overlay.
			return true;
		}
		
	};
	
	private DrawerAnchoredView(DrawerLayout drawerLayout, View drawerView, int overlayLayoutResId, Point rootViewSize,
		Integer[] ids) {
		this.drawerView = drawerView;
		DrawerLayout.LayoutParams drawerLayoutParams = (DrawerLayout.LayoutParams) this.drawerView.getLayoutParams();
		// Resolving START and END here lets the later comparisons with LEFT work under
		// right-to-left layouts.
		gravity = GravityCompat.getAbsoluteGravity(drawerLayoutParams.gravity, ViewCompat.getLayoutDirection(this.drawerView));

		this.drawerLayout = drawerLayout;
		rootView = (ViewGroup) this.drawerLayout.getRootView();
		LayoutInflater layoutInflater = (LayoutInflater) this.drawerLayout.getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		// Inflating against the root builds the layout params from the XML without attaching the
		// view yet, and those params give the default size below.
		overlayView = layoutInflater.inflate(overlayLayoutResId, rootView, false);
		windowManager = (WindowManager) this.drawerLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay();

		List<View> clickableViewsList = new LinkedList<View>();
		for(Integer id : ids) {
			clickableViewsList.add(overlayView.findViewById(id));
		}
		
		// With an empty ids array, the whole overlay becomes the touch target.
		if(clickableViewsList.isEmpty()) {
			clickableViewsList.add(overlayView);
		}

		for(View v : clickableViewsList) {
			v.setOnClickListener(clickListener);
			v.setOnTouchListener(touchListener);
		}

		// Without an explicit size, the overlay's inflated width and height are used, which may be
		// MATCH_PARENT or WRAP_CONTENT values.
		if(rootViewSize == null) {
			rootViewSize = new Point(overlayView.getLayoutParams().width, overlayView.getLayoutParams().height);
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rootViewSize.x, rootViewSize.y, gravity);
		rootView.addView(overlayView, params);

		// This takes the drawer layout's single listener slot, so other code should register
		// through setDrawerListener instead.
		this.drawerLayout.setDrawerListener(this);
	}

	public static DrawerAnchoredView attach(View drawer, int overlayLayoutResId, Point rootViewSize, Integer[] ids) {
		// Only a direct child carries the DrawerLayout.LayoutParams that the constructor casts to
		// read the gravity.
		if(!(drawer.getParent() instanceof DrawerLayout)) {
			throw new IllegalArgumentException("Argument drawer must be direct child of a DrawerLayout");
		}

		return new DrawerAnchoredView((DrawerLayout) drawer.getParent(), drawer, overlayLayoutResId, rootViewSize, ids);
	}
	
	public final void setDrawerListener(DrawerLayout.DrawerListener listener) {
		this.drawerListener = listener;
	}
	
	@Override
	public void onDrawerClosed(View v) {
		if(drawerListener != null)
			drawerListener.onDrawerClosed(v);
	}

	@Override
	public void onDrawerOpened(View v) {
		if(drawerListener != null)
			drawerListener.onDrawerOpened(v);
	}

	@Override
	public void onDrawerSlide(View v, float pos) {
		// Only the anchored drawer moves the overlay; for example, a 300 px wide left drawer at
		// pos 0.5 shifts it 150 px right, and a right drawer at pos 0.5 shifts it 150 px left.
		if(v == drawerView) {
			float modifier = gravity == Gravity.LEFT || gravity == Gravity.START ? pos * drawerView.getWidth() : -pos
				* drawerView.getWidth();
			overlayView.setTranslationX(modifier);
		}

		if(drawerListener != null)
			drawerListener.onDrawerSlide(v, pos);
	}

	@Override
	public void onDrawerStateChanged(int state) {
		if(drawerListener != null)
			drawerListener.onDrawerStateChanged(state);
		
	}
	
	public void setVisibility(int visibility) {
		overlayView.setVisibility(visibility);
	}
}
