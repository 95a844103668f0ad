/*
 * Builds an undo bar in code and adds it to the bottom of the activity's content frame. An UndoBar
 * is set up fluently with a message, style and listener. show() then adds the view and posts
 * hideRunnable on a main-looper Handler. All three ways out (timeout, Undo tap, clear) go through
 * removeBar, which cancels the pending hide and returns true only if a bar was still shown. The
 * listener therefore hears exactly one of onHide, onUndo or onClear for each shown bar.
 */
package com.mobile.bizo.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.memePhoto.R;

/**
 * A bar at the bottom of the screen with a message and an Undo button. It hides by itself after
 * the style's duration.
 */
public class UndoBarController {

	/** How an undo bar looks and how long it stays. */
	public static class UndoBarStyle {
		public final int buttonTextRes;
		public final long durationMs;

		public UndoBarStyle(int buttonTextRes, long durationMs) {
			this.buttonTextRes = buttonTextRes;
			this.durationMs = durationMs;
		}
	}

	/**
	 * The default style: 5000 ms, with the undobar_undo text on the button.
	 */
	public static final UndoBarStyle UNDO_STYLE = new UndoBarStyle(R.string.undobar_undo, 5000);

	public interface UndoListener {
		/** The bar hid by itself. */
		void onHide();

		/** The user pressed Undo. */
		void onUndo();

		/** The bar was removed with clear(). */
		void onClear();
	}

	public static class UndoBar {
		private final Activity activity;
		/**
		 * The main looper makes the timed hide run on the UI thread, where views may be changed.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper());
		private CharSequence message;
		private UndoBarStyle style = UNDO_STYLE;
		private UndoListener listener;
		private View barView;

		private final Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				if (removeBar() && listener != null) {
					listener.onHide();
				}
			}
		};

		public UndoBar(Activity activity) {
			this.activity = activity;
		}

		public UndoBar message(int messageRes) {
			this.message = activity.getString(messageRes);
			return this;
		}

		public UndoBar style(UndoBarStyle style) {
			this.style = style;
			return this;
		}

		public UndoBar listener(UndoListener listener) {
			this.listener = listener;
			return this;
		}

		public void show() {
			// A bar that is already shown is removed without any listener call, so calling show
			// twice leaves one bar and one timer.
			removeBar();
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// Without a content frame, nothing is shown and no timer starts.
			if (content == null) {
				return;
			}
			LinearLayout bar = new LinearLayout(activity);
			bar.setOrientation(LinearLayout.HORIZONTAL);
			bar.setGravity(Gravity.CENTER_VERTICAL);
			bar.setBackgroundColor(Color.argb(230, 40, 40, 40));
			TextView text = new TextView(activity);
			text.setText(message);
			text.setTextColor(Color.WHITE);
			// Width 0 with weight 1 lets the message take all the space the button leaves.
			bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			Button undo = new Button(activity);
			undo.setId(R.id.undobar_button);
			undo.setText(style.buttonTextRes);
			undo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (removeBar() && listener != null) {
						listener.onUndo();
					}
				}
			});
			bar.addView(undo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Gravity.BOTTOM in the FrameLayout params pins the bar to the bottom edge, above the
			// other content.
			content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			barView = bar;
			// The timer starts only once the bar is in place. With UNDO_STYLE the bar hides 5000
			// ms later unless Undo or clear comes first.
			handler.postDelayed(hideRunnable, style.durationMs);
		}

		/** Removes the bar at once. */
		public void clear() {
			if (removeBar() && listener != null) {
				listener.onClear();
			}
		}

		private boolean removeBar() {
			// The hide is cancelled even when no bar exists, so an old timer cannot fire later.
			handler.removeCallbacks(hideRunnable);
			if (barView == null) {
				return false;
			}
			ViewGroup parent = (ViewGroup) barView.getParent();
			// barView is cleared whether or not the view still had a parent.
			if (parent != null) {
				parent.removeView(barView);
			}
			barView = null;
			return true;
		}
	}
}
