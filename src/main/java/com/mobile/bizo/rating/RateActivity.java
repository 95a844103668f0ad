/*
 * Activity base that runs the rate-then-feedback flow. showRateAndFeedbackDialog builds the rating
 * dialog. Its rate button either opens the store after a delay or moves on to showFeedbackDialog,
 * whose text goes to a FeedbackCallback such as the one createFeedbackDatabaseCallback builds
 * around SendFeedbackDBTask. The hide flag lives in private shared preferences and lasts across
 * launches, and isHideFlagSet exposes it so callers can skip the dialog. onDestroy drops any
 * pending store launch and any open dialogs.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.memePhoto.R;

/**
 * The rate dialog: a high rating sends the user to the store, a low one asks for feedback, which
 * goes to the feedback server. Once the user rated, sent feedback or chose to hide it, the hide
 * flag is set.
 */
public abstract class RateActivity extends AppLibraryActivity {
	/**
	 * A separate preferences file that holds only the hide flag.
	 */
	private static final String RATE_PREFERENCES_NAME = "rate_preferences";
	private static final String RATE_HIDE_KEY = "hide";

	/** What a feedback written in the rate dialog is handed to. */
	public interface FeedbackCallback {
		void onFeedback(int stars, String text);
	}

	private OnRateListener onRateListener;
	private AlertDialog rateDialog;
	private AlertDialog feedbackDialog;
	/**
	 * Created with the activity on the main thread, so the delayed store launch also runs there.
	 */
	private final Handler handler = new Handler();

	private SharedPreferences getRatePreferences() {
		return getSharedPreferences(RATE_PREFERENCES_NAME, MODE_PRIVATE);
	}

	public boolean isHideFlagSet() {
		return getRatePreferences().getBoolean(RATE_HIDE_KEY, false);
	}

	protected void setHideFlag() {
		// apply writes asynchronously: the flag is visible in memory at once but may reach disk
		// later.
		getRatePreferences().edit().putBoolean(RATE_HIDE_KEY, true).apply();
	}

	public void setOnRateListener(OnRateListener onRateListener) {
		this.onRateListener = onRateListener;
	}

	protected String getStoreRateUrl() {
		// Protected, so a subclass can return a different store address.
		return "market://details?id=" + getPackageName();
	}

	/**
	 * Shows the rate dialog.
	 * @param minStars ratings above this open the store; the others ask for feedback
	 * @param storeDelayMs time between the rating and opening the store
	 * @param exitAfter close the activity once the dialog is done with (rated, hidden or feedback sent)
	 * @param feedbackCallback gets the feedback of a low rating, can be null
	 */
	public void showRateAndFeedbackDialog(String message, final String lowRateMessage, final int minStars, final int storeDelayMs,
			String hideButtonText, String rateButtonText, final boolean exitAfter, final FeedbackCallback feedbackCallback) {
		View layout = getLayoutInflater().inflate(R.layout.rate_dialog, null);
		((TextView) layout.findViewById(R.id.rate_dialog_message)).setText(message);
		final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.rate_dialog_stars);

		// With exitAfter, back and outside touches can't dismiss the dialog, so the user must
		// press a button, and every button path then finishes the activity.
		rateDialog = new AlertDialog.Builder(this)
				.setView(layout)
				.setCancelable(!exitAfter)
				.setPositiveButton(rateButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The rating is rounded, so half stars count: with minStars 3, a rating of
						// 3.5 rounds to 4 and opens the store, while 3 asks for feedback.
						final int stars = Math.round(ratingBar.getRating());
						if (stars > minStars) {
							// The flag is set before the delay, so it holds even if the activity
							// is destroyed and the store never opens.
							setHideFlag();
							if (onRateListener != null) {
								onRateListener.onRate(stars, true);
							}
							// Runs after storeDelayMs. onDestroy removes this runnable, so a
							// destroyed activity neither opens the store nor finishes.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									NetHelper.showPage(RateActivity.this, getStoreRateUrl());
									if (exitAfter) {
										finish();
									}
								}
							}, storeDelayMs);
						} else {
							if (onRateListener != null) {
								onRateListener.onRate(stars, false);
							}
							// A low rating does not set the hide flag here; the flag is set only
							// when feedback is sent.
							showFeedbackDialog(lowRateMessage, stars, exitAfter, feedbackCallback);
						}
					}
				})
				.setNegativeButton(hideButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Hiding sets the flag without notifying onRateListener.
						setHideFlag();
						if (exitAfter) {
							finish();
						}
					}
				}).create();
		rateDialog.show();
	}

	private void showFeedbackDialog(String lowRateMessage, final int stars, final boolean exitAfter, final FeedbackCallback feedbackCallback) {
		View layout = getLayoutInflater().inflate(R.layout.rate_feedback_dialog, null);
		((TextView) layout.findViewById(R.id.rate_feedback_message)).setText(lowRateMessage);
		final EditText feedbackText = (EditText) layout.findViewById(R.id.rate_feedback_text);

		feedbackDialog = new AlertDialog.Builder(this)
				.setView(layout)
				.setCancelable(!exitAfter)
				.setPositiveButton(R.string.rate_feedback_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Text made only of whitespace counts as empty and isn't forwarded.
						String text = feedbackText.getText().toString().trim();
						if (text.length() > 0 && feedbackCallback != null) {
							feedbackCallback.onFeedback(stars, text);
						}
						// Send sets the flag even when the text was empty or there was no
						// callback.
						setHideFlag();
						if (exitAfter) {
							finish();
						}
					}
				})
				.setNegativeButton(R.string.rate_feedback_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel leaves the hide flag unset, so the rate dialog can be offered
						// again later.
						if (exitAfter) {
							finish();
						}
					}
				}).create();
		feedbackDialog.show();
	}

	/**
	 * A feedback callback that sends the feedback to the feedback server under the given app name.
	 */
	public FeedbackCallback createFeedbackDatabaseCallback(final String appName, final SendFeedbackDBTask.FeedbackSendCallback sendCallback) {
		return new FeedbackCallback() {
			@Override
			public void onFeedback(int stars, String text) {
				// Each feedback runs on the parallel pool. The server address comes from the same
				// resource that TattooApp returns as its feedback address.
				AsyncTaskHelper.executeAsyncTaskParallel(new SendFeedbackDBTask(getString(R.string.foundation_feedback_url),
						appName, stars, text, sendCallback));
			}
		};
	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending callback, including a scheduled store launch.
		handler.removeCallbacksAndMessages(null);
		// Open dialogs are dismissed so they don't outlive the activity's window.
		if (rateDialog != null && rateDialog.isShowing()) {
			rateDialog.dismiss();
		}
		if (feedbackDialog != null && feedbackDialog.isShowing()) {
			feedbackDialog.dismiss();
		}
		super.onDestroy();
	}
}
