/*
 * Collects static helpers for three concerns, plus one small ad listener. File helpers build
 * timestamped photo paths in the external app folder, the public Pictures folder or a private
 * internal folder, and getAllFiles finds them again by the same name prefixes. Tutorial builders
 * inflate one generic layout, load a two-frame looping animation (into shared bitmaps where
 * possible), and place the window and its child views by fractions of the screen and of the
 * window. Usage helpers keep flags, counters, dates and semicolon-joined id lists in one private
 * SharedPreferences file, with unlocked tattoo ids cached in a static set. An instance forwards
 * AppLovin ad display and hide events to an AdCallback.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Only the instance side deals with ads: each instance is attached to one interstitial and turns
 * its displayed and hidden events into onAdOpened and onAdClosed. Everything else here is static.
 */
public class ContentCounter implements com.applovin.sdk.AppLovinAdDisplayListener {
	/**
	 * Passed back with every callback, so the receiver knows which manager showed the ad.
	 */
	private InterstitialAdManager adManager;
	/**
	 * May be null, in which case both display events are ignored.
	 */
	private AdCallback callback;
	
	ContentCounter(InterstitialAdManager adManager, AdCallback callback) {
		this.adManager = adManager;
		this.callback = callback;
	}
	
	@Override
	public final void adHidden(com.applovin.sdk.AppLovinAd ad) {
		if(callback != null) {
			callback.onAdClosed(adManager);
		}
	}

	@Override
	public final void adDisplayed(com.applovin.sdk.AppLovinAd ad) {
		if(callback != null) {
			callback.onAdOpened(adManager);
		}
	}
	
	/**
	 * Returns path to new photo file in app directory on external storage, or null if external storage is not available.
	 * File name will be constructed using "photo" prefix and time marker in user local timezone
	 * @param extension Extension
	 */
	public static File getPhotoFile(Context context, String extension) {
		// Returns null when getExternalAppDir finds no usable external directory. The "photo"
		// prefix is not needed for getAllFiles here, because that directory is listed without a
		// prefix filter.
		File dir = getExternalAppDir(context);
		return dir == null ? null : new File(dir, createFileName(context, false, extension));
	}
	
	/**
	 * Returns path to new photo file in public pictures directory
	 * File name will be constructed using app name and time marker in user local timezone
	 * @param extension Extension
	 */
	public static File getPicturesFile(Context context, String extension) {
		// The name carries the app label plus underscore, which is the prefix getAllFiles filters
		// on in this shared directory.
		File dir = getExternalPicturesDir();
		return dir == null ? null : new File(dir, createFileName(context, true, extension));
	}
	
	/**
	 * Returns path to new photo file in app photo directory in application private files
	 * File name will be constructed using "photo" prefix and time marker in user local timezone
	 * @param extension Extension
	 */
	public static File getPrivateFile(Context context, String extension) {
		// Unlike the external variants this never returns null, because getInternalAppDir returns
		// its directory whether or not mkdirs succeeded.
		File dir = getInternalAppDir(context);
		return new File(dir, createFileName(context, false, extension));
	}
	
	/**
	 * Each location is filtered to match how its files were named: everything in the external app
	 * dir, only app-prefixed names in public Pictures, and only "photo"-prefixed names in the
	 * internal dir. The merged list is then ordered by FileDateComparator.
	 */
	public static List<File> getAllFiles(Context context) {
		List<File> files = new LinkedList<File>();
		files.addAll(listFilesWithPrefix(getExternalAppDir(context), null));
		files.addAll(listFilesWithPrefix(getExternalPicturesDir(), getFilePrefix(context)));
		// Same "photo" prefix that createFileName uses when useAppPrefix is false.
		files.addAll(listFilesWithPrefix(getInternalAppDir(context), "photo"));
		Collections.sort(files, new FileDateComparator());
		return files;
	}
	
	/**
	 * A null dir (storage unavailable) or a null result from listFiles yields an empty list, so
	 * callers can addAll without checks. A null prefix accepts every entry, subdirectories
	 * included.
	 */
	private static List<File> listFilesWithPrefix(File dir, String namePrefix) {
		List<File> files = new LinkedList<File>();
		if(dir != null) {
			File[] tmp = dir.listFiles();
			if(tmp != null) {
				for(File f : tmp) {
					if(namePrefix == null || f.getName().startsWith(namePrefix)) {
						files.add(f);
					}
				}
			}
		}
		
		return files;
	}
	
	/**
	 * Returns path to application directory in SDCARD, or null if it is not available
	 */
	public static File getExternalAppDir(Context context) {
		// Only the fully mounted read-write state counts; read-only or absent media returns null.
		boolean hasExternal = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(!hasExternal) {
			return null;
		}
		
		File dir = new File(Environment.getExternalStorageDirectory(), getAppName(context));
		// The result of mkdirs is ignored. exists() afterwards covers both the already-present and
		// the just-created case, so null means creation failed.
		dir.mkdirs();
		if(dir.exists()) {
			return dir;
		}
		
		return null;
	}
	
	/**
	 * Returns path to public pictures directory in SDCARD, or null if it is not available
	 */
	private static File getExternalPicturesDir() {
		boolean hasExternal = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(!hasExternal) {
			return null;
		}
		
		// Same availability rule as getExternalAppDir, but the folder is the shared public
		// Pictures directory rather than one named after the app.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		if(dir.exists()) {
			return dir;
		}
		
		return null;
	}
	
	private static File getInternalAppDir(Context context) {
		File dir = new File(context.getFilesDir(), getAppName(context));
		// Readable and executable are set for all users (ownerOnly false), while the one-argument
		// setWritable leaves writing owner-only.
		dir.setReadable(true, false);
		dir.setWritable(true);
		dir.setExecutable(true, false);
		dir.mkdirs();
		// The directory object is returned even if mkdirs failed.
		return dir;
	}
	
	private static String createFileName(Context context, boolean useAppPrefix, String extension) {
		// The timestamp is in the device's current time zone with one-second resolution, so two
		// calls in the same second with the same prefix and extension give the same name.
		Time t = new Time(Time.getCurrentTimezone());
		t.setToNow();
		String prefix = useAppPrefix ? getFilePrefix(context) : "photo";
		// The extension is appended as given, so callers include the dot themselves, e.g. ".jpg".
		return prefix + t.format2445() + extension;
	}
	
	private static String getAppName(Context context) {
		// The cast requires the application object to be a TattooLibraryApp. The label serves as
		// both the directory name and the file prefix.
		return ((TattooLibraryApp) context.getApplicationContext()).getAppLabel();
	}
	
	private static String getFilePrefix(Context context) {
		return getAppName(context) + "_";
	}
	
	/**
	 * A fullscreen translucent dialog whose whole content is the tutorial layout, and a tap
	 * anywhere on it dismisses the dialog. Showing and dismissing are handed to
	 * AnimationOnShowListener and TutorialDismissListener; the latter also gets the caller's
	 * listener.
	 */
	public static Dialog createTutorialDialog(Context context, TutorialViews tutorialViews, DialogInterface.OnDismissListener listener) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		dialog.setContentView(tutorialViews.layout);
		tutorialViews.layout.setOnClickListener(new DismissClickListener(dialog));
		dialog.setOnShowListener(new AnimationOnShowListener(tutorialViews));
		dialog.setOnDismissListener(new TutorialDismissListener(tutorialViews, listener));
		
		return dialog;
	}
	
	/**
	 * Every create*Tutorial follows the same steps: a two-frame animation, a window of some style,
	 * a screen position given as fractions of width and height, then child rects given as
	 * fractions of the window. Here the window's top-left sits at 12.5% of the screen width and
	 * 15% of its height.
	 */
	public static TutorialViews createRotateTutorial(Context context) {
		AnimationDrawable animation = createTutorialAnimation(context, R.drawable.tutorial_rotate_image0, R.drawable.tutorial_rotate_image1);
		TutorialViews tutorial = createTutorialWindow(context, TutorialWindowImageView.Style.SMALL_WINDOW, animation, R.string.tutorial_rotate, R.string.tutorial_menu);
		
		Rect location = getTutorialRect(context, new PointF(0.125f, 0.15f), tutorial.window.getStyle());
		// The three RectFs are left/top/right/bottom fractions of the window rect, for the image,
		// text0 and text1 in that order. E.g. the image spans 5.5% to 88.5% of the window width.
		layoutTutorial(tutorial, location, new RectF(0.055f, 0.4f, 0.885f, 0.92f), new RectF(0.15f, 0.1f, 0.85f, 0.42f), new RectF(0.16f, 0.72f, 0.44f, 0.88f));
		tutorial.text1.setTextColor(Color.BLACK);
		
		return tutorial;
	}
	
	public static TutorialViews createResizeTutorial(Context context) {
		AnimationDrawable animation = createTutorialAnimation(context, R.drawable.tutorial_resize_image0, R.drawable.tutorial_resize_image1);
		// A text1 id of 0 leaves text1 with its layout text.
		TutorialViews tutorial = createTutorialWindow(context, TutorialWindowImageView.Style.WINDOW, animation, R.string.tutorial_resize, 0);
		
		Rect location = getTutorialRect(context, new PointF(0.125f, 0.35f), tutorial.window.getStyle());
		// The zero RectF for text1 gives it 0×0 layout params, so it occupies no space.
		layoutTutorial(tutorial, location, new RectF(0.65f, 0.25f, 0.84f, 0.75f), new RectF(0.04f, 0.2f, 0.48f, 0.8f), new RectF(0, 0, 0, 0));
		
		return tutorial;
	}
	
	public static TutorialViews createAddTutorial(Context context) {
		AnimationDrawable animation = createTutorialAnimation(context, R.drawable.tutorial_add_image0, R.drawable.tutorial_add_image1);
		TutorialViews tutorial = createTutorialWindow(context, TutorialWindowImageView.Style.WINDOW, animation, R.string.tutorial_add, 0);
		
		Rect location = getTutorialRect(context, new PointF(0.15f, 0.62f), tutorial.window.getStyle());
		layoutTutorial(tutorial, location, new RectF(0.61f, 0.23f, 0.88f, 0.77f), new RectF(0.04f, 0.2f, 0.48f, 0.8f), new RectF(0, 0, 0, 0));
		
		return tutorial;
	}
	
	public static TutorialViews createEffectsTutorial(Context context) {
		AnimationDrawable animation = createTutorialAnimation(context, R.drawable.tutorial_effects_image0, R.drawable.tutorial_effects_image1);
		TutorialViews tutorial = createTutorialWindow(context, TutorialWindowImageView.Style.SMALL_WINDOW, animation, R.string.tutorial_effects, R.string.tutorial_menu);
		
		Rect location = getTutorialRect(context, new PointF(0.125f, 0.15f), tutorial.window.getStyle());
		layoutTutorial(tutorial, location, new RectF(0.055f, 0.4f, 0.885f, 0.92f), new RectF(0.15f, 0.1f, 0.85f, 0.42f), new RectF(0.12f, 0.7f, 0.34f, 0.86f));
		tutorial.text1.setTextColor(Color.BLACK);
		
		return tutorial;
	}
	
	public static TutorialViews createResizeTattooTutorial(Context context) {
		AnimationDrawable animation = createTutorialAnimation(context, R.drawable.tutorial_resizetattoo_image0, R.drawable.tutorial_resizetattoo_image1);
		TutorialViews tutorial = createTutorialWindow(context, TutorialWindowImageView.Style.WINDOW, animation, R.string.tutorial_resize_tattoo, 0);
		
		Rect location = getTutorialRect(context, new PointF(0.125f, 0.35f), tutorial.window.getStyle());
		layoutTutorial(tutorial, location, new RectF(0.55f, 0.05f, 0.98f, 0.95f), new RectF(0.08f, 0.15f, 0.46f, 0.85f), new RectF(0, 0, 0, 0));
		
		// Set after layout, overriding the gravity from the layout XML for this tutorial only.
		tutorial.text0.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		return tutorial;
	}
	
	public static TutorialViews createLayersTutorial(Context context) {
		AnimationDrawable animation = createTutorialAnimation(context, R.drawable.tutorial_layers_image0, R.drawable.tutorial_layers_image1);
		TutorialViews tutorial = createTutorialWindow(context, TutorialWindowImageView.Style.WINDOW, animation, R.string.tutorial_morelayers, R.string.tutorial_layers);
		
		// This variant fills both texts, and text1 gets a small rect near the window's top right.
		Rect location = getTutorialRect(context, new PointF(0.2f, 0.6f), tutorial.window.getStyle());
		layoutTutorial(tutorial, location, new RectF(0.56f, 0.08f, 0.96f, 0.9f), new RectF(0.08f, 0.15f, 0.46f, 0.85f), new RectF(0.73f, 0.13f, 0.89f, 0.225f));
		
		tutorial.text0.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		return tutorial;
	}
	
	public static TutorialViews createLayer0Tutorial(Context context) {
		AnimationDrawable animation = createTutorialAnimation(context, R.drawable.tutorial_layer0_image0, R.drawable.tutorial_layer0_image1);
		// LAYER_WINDOW style, with the window almost at the screen's left edge (2% of width).
		TutorialViews tutorial = createTutorialWindow(context, TutorialWindowImageView.Style.LAYER_WINDOW, animation, R.string.tutorial_layer0, 0);
		
		Rect location = getTutorialRect(context, new PointF(0.02f, 0.33f), tutorial.window.getStyle());
		layoutTutorial(tutorial, location, new RectF(0.565f, 0.04f, 0.985f, 0.96f), new RectF(0.07f, 0.2f, 0.5f, 0.8f), new RectF(0, 0, 0, 0));
		
		tutorial.text0.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		return tutorial;
	}
	
	public static TutorialViews createLayer1Tutorial(Context context) {
		AnimationDrawable animation = createTutorialAnimation(context, R.drawable.tutorial_layer1_image0, R.drawable.tutorial_layer1_image1);
		TutorialViews tutorial = createTutorialWindow(context, TutorialWindowImageView.Style.LAYER_WINDOW, animation, R.string.tutorial_layer1, 0);
		
		// Same layout as createLayer0Tutorial except that the window sits higher, at 13% rather
		// than 33% of the screen height.
		Rect location = getTutorialRect(context, new PointF(0.02f, 0.13f), tutorial.window.getStyle());
		layoutTutorial(tutorial, location, new RectF(0.565f, 0.04f, 0.985f, 0.96f), new RectF(0.07f, 0.2f, 0.5f, 0.8f), new RectF(0, 0, 0, 0));
		
		tutorial.text0.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		return tutorial;
	}
	
	private static AnimationDrawable createTutorialAnimation(Context context, Integer image0, Integer image1) {
		// A default of 500 ms per frame, so one full two-frame cycle takes a second.
		return createTutorialAnimation(500, context, image0, image1);
	}
	
	private static AnimationDrawable createTutorialAnimation(int step, Context context, Integer image0, Integer image1) {
		AnimationDrawable animation = new AnimationDrawable();
		Integer[] images = new Integer[] {image0, image1};
		// The shared bitmaps pair by index with the images: image0 goes into bitmap A and image1
		// into bitmap B. Either may be null, which forces a fresh decode.
		Bitmap[] placeholders = new Bitmap[] {MainActivity.getPlaceholderBitmapA(), MainActivity.getPlaceholderBitmapB()};
		
		for(int i = 0; i < images.length; i++) {
			Bitmap placeholder = placeholders[i];
			Integer image = images[i];
			
			// Reuse the shared bitmap if possible, fall back to decoding a new one
			if(placeholder != null) {
				try {
					// Any exception from BitmapHelper.loadBitmap clears placeholder, so the
					// fallback below decodes a new bitmap instead of failing the tutorial.
					BitmapHelper.loadBitmap(new ResourceStreamObtainer(context, image), placeholder);
				} catch (Exception e) {
					Log.e("test", "tutorial animation loading failed", e);
					placeholder = null;
				}
			}
			
			if(placeholder == null) {
				placeholder = BitmapFactory.decodeResource(context.getResources(), image);
			}
			
			animation.addFrame(new BitmapDrawable(context.getResources(), placeholder), step);
		}
		
		// Loops the two frames continuously rather than stopping after one pass.
		animation.setOneShot(false);
		
		return animation;
	}
	
	/**
	 * Converts the fractional position to pixels from the display metrics; the size comes only
	 * from style.scaleToSize(screenWidth). E.g. (0.125, 0.15) on a 1080×1920 screen puts the
	 * top-left at (135, 288).
	 */
	private static Rect getTutorialRect(Context context, PointF position, TutorialWindowImageView.Style style) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		
		// The int casts truncate toward zero.
		Point location = new Point((int)(position.x * screenWidth), (int)(position.y * screenHeight));
		Point size = style.scaleToSize(screenWidth);
		
		return new Rect(location.x, location.y, location.x + size.x, location.y + size.y);
	}
	
	private static TutorialViews createTutorialWindow(Context context, TutorialWindowImageView.Style style, Drawable image, int text0ResourceId, int text1ResourceId) {
		// Inflated with a null parent, so the root's own XML layout params are dropped until the
		// dialog sets it as content. The children still get RelativeLayout.LayoutParams, which
		// layoutTutorial and layoutView cast to.
		RelativeLayout tutorialLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.tutorial_generic, null);
		
		TutorialViews tutorialViews = new TutorialViews(tutorialLayout, 
				(TutorialWindowImageView)tutorialLayout.findViewById(R.id.tutorial_window), (ImageView)tutorialLayout.findViewById(R.id.tutorial_image0), 
				(TextFitTextView)tutorialLayout.findViewById(R.id.tutorial_text0), (TextFitTextView)tutorialLayout.findViewById(R.id.tutorial_text1));
		
		// The style must be set here because getTutorialRect later reads it back through
		// window.getStyle().
		tutorialViews.window.setStyle(style);
		tutorialViews.imageView.setImageDrawable(image);
		// 0 means no text: the id is skipped and the view keeps whatever the layout gave it.
		if(text0ResourceId != 0) {
			tutorialViews.text0.setText(text0ResourceId);
		}
		
		if(text1ResourceId != 0) {
			tutorialViews.text1.setText(text1ResourceId);
		}
		
		((TattooLibraryApp)context.getApplicationContext()).getLogger().log("tutorialCreated, text=" + tutorialViews.text0.getText());
		
		return tutorialViews;
	}
	
	/**
	 * The window gets margins and a fixed size inside the root RelativeLayout. The children are
	 * placed by the same screen rect, so they are siblings positioned in screen coordinates, not
	 * views nested inside the window.
	 */
	private static void layoutTutorial(TutorialViews tutorialViews, Rect mainLocation, RectF imageLocation, RectF text0Location, RectF text1Location) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tutorialViews.window.getLayoutParams();
		params.topMargin = mainLocation.top;
		params.leftMargin = mainLocation.left;
		params.width = mainLocation.width();
		params.height = mainLocation.height();
		// Reassigning the params makes the view pick up the changed margins and size.
		tutorialViews.window.setLayoutParams(params);
		
		layoutView(tutorialViews.imageView, imageLocation, mainLocation);
		layoutView(tutorialViews.text0, text0Location, mainLocation);
		layoutView(tutorialViews.text1, text1Location, mainLocation);
	}
	
	private static void layoutView(View view, RectF location, Rect parentLocation) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		// E.g. a window rect from (135,288) to (735,588) and a location top of 0.4 give topMargin
		// = 288 + (int)(0.4 × 300) = 408.
		params.topMargin = parentLocation.top + (int)(location.top * parentLocation.height());
		params.leftMargin = parentLocation.left + (int)(location.left * parentLocation.width());
		params.width = (int)(location.width() * parentLocation.width());
		params.height = (int)(location.height() * parentLocation.height());
		view.setLayoutParams(params);
	}

	protected static SharedPreferences getUsagePrefs(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. Every usage flag, counter, date and id list below lives
		// in this one file.
		return context.getSharedPreferences("UsagePreferences", 0);
	}
	
	private static Calendar getStoredDate(Context context, String key) {
		// An absent key reads as "" and yields null; an unparseable string also yields null,
		// through parseDate.
		String dateStr = getUsagePrefs(context).getString(key, "");
		if(dateStr.length() > 0) {
			return parseDate(dateStr);
		}
		
		return null;
	}
	
	public static void updateProVersionReminderDate(Context context) {
		// Stores only the day (yyyy-MM-dd), so the time of day is lost.
		getUsagePrefs(context).edit().putString("lastProVersionReminderDate", formatDate(Calendar.getInstance())).commit();
	}
	
	public static boolean shouldShowProVersionReminder(Context context) {
		Calendar lastDate = getStoredDate(context, "lastProVersionReminderDate");
		if(lastDate != null) {
			Calendar currDate = Calendar.getInstance();
			// With no stored date the method returns false, so the reminder is never due until
			// updateProVersionReminderDate has run once. Otherwise the outcome is whatever
			// compareDates gives for the stored day against now.
			return CalendarComparator.compareDates(lastDate, currDate) >= 0;
		}
		
		return false;
	}
	
	public static void setExtraTattoosDownloadedCount(Context context, int count) {
		// The diff has to be computed before the count is overwritten. E.g. a stored 10 and a new
		// 14 store a diff of 4, then a count of 14.
		int diff = count - getExtraTattoosDownloadedCount(context);
		getUsagePrefs(context).edit().putInt("extraTattoosDownloadedDiff", diff).commit();
		getUsagePrefs(context).edit().putInt("extraTattoosDownloadedCount", count).commit();
	}
	
	public static int getExtraTattoosDownloadedCount(Context context) {
		return getUsagePrefs(context).getInt("extraTattoosDownloadedCount", 0);
	}
	
	public static int getExtraTattoosDownloadedDiff(Context context) {
		// 0 until setExtraTattoosDownloadedCount has run.
		return getUsagePrefs(context).getInt("extraTattoosDownloadedDiff", 0);
	}
	
	public static void setShowExtraTattoosDownloadedDialog(Context context, boolean showDialog) {
		getUsagePrefs(context).edit().putBoolean("showExtraTattoosDownloadedDialog", showDialog).commit();
	}
	
	public static boolean shouldShowExtraTattoosDownloadedDialog(Context context) {
		// Defaults to false, so the dialog stays off until explicitly enabled.
		return getUsagePrefs(context).getBoolean("showExtraTattoosDownloadedDialog", false);
	}
	
	/**
	 * Only tattoos whose isFlagTwo is true get a date, and an existing key is never overwritten,
	 * so the stored day is the first day the tattoo was marked. All writes share one editor
	 * committed with apply(), which writes asynchronously, unlike the commit() calls elsewhere.
	 */
	public static void markNewTattooInstallDates(Context context, List<AbstractPicture> tattoos) {
		SharedPreferences prefs = getUsagePrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		String date = formatDate(Calendar.getInstance());
		for(AbstractPicture tattoo : tattoos) {
			if(tattoo.isFlagTwo()) {
				String key = "newTattooInstallDate_" + tattoo.getName();
				if(!prefs.contains(key)) {
					editor.putString(key, date);
				}
			}
		}
		editor.apply();
	}
	
	public static float getDaysSinceNewTattooInstall(Context context, String tattooName) {
		Calendar date = getStoredDate(context, "newTattooInstallDate_" + tattooName);
		// A missing date gives 0. Otherwise the millisecond difference is divided by 86,400,000.
		// Because the stored day parses to local midnight, checking at 18:00 on the following day
		// gives 42 h / 24 = 1.75.
		return date == null ? 0f : (Calendar.getInstance().getTimeInMillis() - date.getTimeInMillis()) / (24f * 3600f * 1000f);
	}
	
	/**
	 * Creates new Calendar instance from yyyy-MM-dd date string, or returns null if it cannot be parsed
	 */
	private static Calendar parseDate(String dateStr) {
		Calendar calendar = Calendar.getInstance();
		try {
			// Parsed in the default time zone, so the result is local midnight of that day.
			// Locale.US keeps the digits ASCII whatever the device locale.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = format.parse(dateStr);
			calendar.setTime(date);
		} catch(Exception e) {
			android.util.Log.i("UsageManager", "dateFromString exception: " + e.getMessage());
			return null;
		}
		
		return calendar;
	}
	
	private static String formatDate(Calendar calendar) {
		// Same pattern and locale as parseDate, so stored strings parse back.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String dateStr = format.format(calendar.getTime());
		return dateStr;
	}
	
	private static void loadUnlockedTattoos(Context context) {
		// Rebuilds the static cache from the stored semicolon-joined string. It runs lazily on
		// first read and again after each add.
		unlockedTattooIds = splitToSet(getUsagePrefs(context).getString("unlockedTattoos", ""));
	}

	private static Set<String> splitToSet(String str) {
		Set<String> set = new LinkedHashSet<String>();
		// An empty string gives an empty set; split would otherwise return one empty entry.
		// Insertion order is kept and duplicates collapse.
		if(str.length() > 0) {
			String[] tmp = str.split(";");
			for(String s : tmp) {
				set.add(s);
			}
		}
		return set;
	}
	
	/**
	 * Cache of unlocked ids. It is null until first read and is only touched through the
	 * synchronized methods, which share the class lock.
	 */
	private static Set<String> unlockedTattooIds;
	
	public static synchronized void addUnlockedTattoo(Context context, String tattooId) {
		String unlocked = getUsagePrefs(context).getString("unlockedTattoos", "");
		// Adds a ';' only when something is already stored, e.g. "a" plus "b" becomes "a;b". A
		// repeated id is appended again but collapses in the cached set, so
		// getUnlockedTattoosCount counts it once.
		unlocked += (unlocked.length() > 0 ? ";" : "") + tattooId;
		
		getUsagePrefs(context).edit().putString("unlockedTattoos", unlocked).commit();
		// Reloads so the cache reflects the write just made.
		loadUnlockedTattoos(context);
	}
	
	public static synchronized boolean isTattooUnlocked(Context context, String tattooId) {
		if(unlockedTattooIds == null) {
			loadUnlockedTattoos(context);
		}
		
		return unlockedTattooIds.contains(tattooId);
	}
	
	public static synchronized int getUnlockedTattoosCount(Context context) {
		if(unlockedTattooIds == null) {
			loadUnlockedTattoos(context);
		}
		
		return unlockedTattooIds.size();
	}

	public static boolean isPromotionTattoosUpdateNeeded(Context context) {
		// Defaults to true, so a fresh install reports an update as needed until the flag is
		// cleared.
		return getUsagePrefs(context).getBoolean("promotionTattoosUpdateNeeded", true);
	}
	
	public static void setPromotionTattoosUpdateNeeded(Context context, boolean needed) {
		getUsagePrefs(context).edit().putBoolean("promotionTattoosUpdateNeeded", needed).commit();
	}
	
	public static Set<String> getPromotionTattoos(Context context) {
		return splitToSet(getUsagePrefs(context).getString("promotionTattoos", ""));
	}
	
	public static void setPromotionTattoos(Context context, String... tattooIds) {
		// Joins with ';' and then drops the trailing separator. With no ids it stores an empty
		// string, which getPromotionTattoos reads back as an empty set.
		StringBuilder list = new StringBuilder();
		for(String s : tattooIds) {
			list.append(s).append(";");
		}
		if(list.length() > 0) {
			list.deleteCharAt(list.length() - 1);
		}
		getUsagePrefs(context).edit().putString("promotionTattoos", list.toString()).commit();
	}
	
	public static long getLastPromotionUpdateTime(Context context) {
		// Returns 0 when no update time has been stored.
		return getUsagePrefs(context).getLong("lastPromotionUpdateTime", 0);
	}
	
	public static void setLastPromotionUpdateTime(Context context, long time) {
		getUsagePrefs(context).edit().putLong("lastPromotionUpdateTime", time).commit();
	}
	
	public static void setUsersContentSystemGalleryDialogShowed(Context context, boolean value) {
		getUsagePrefs(context).edit().putBoolean("usersContentSystemGalleryDialogShowed", true).commit();
	}

	public static boolean isUsersContentSystemGalleryDialogShowed(Context context) {
		// Defaults to false until the matching setter has run.
		return getUsagePrefs(context).getBoolean("usersContentSystemGalleryDialogShowed", false);
	}
	
	public static void setUsersContentTermsDialogShowed(Context context, boolean value) {
		getUsagePrefs(context).edit().putBoolean("usersContentTermsDialogShowed", true).commit();
	}
	
	public static boolean isUsersContentTermsDialogShowed(Context context) {
		return getUsagePrefs(context).getBoolean("usersContentTermsDialogShowed", false);
	}

	public static void incrementLeftDrawerOptionUsage(Context context, OptionElement.OptionType option) {
		int count = getLeftDrawerOptionUsageCount(context, option);
		// Keyed by enum ordinal, so reordering the OptionType constants would attach stored counts
		// to different options.
		getUsagePrefs(context).edit().putInt("leftDrawerOptionUsageCount_" + option.ordinal(), count + 1).commit();
	}
	
	public static int getLeftDrawerOptionUsageCount(Context context, OptionElement.OptionType option) {
		return getUsagePrefs(context).getInt("leftDrawerOptionUsageCount_" + option.ordinal(), 0);
	}

	public static boolean isUsageDeleteUniqueSent(Context context) {
		return getUsagePrefs(context).getBoolean("usageDeleteUniqueSent", false);
	}

	public static void setUsageDeleteUniqueSent(Context context, boolean sent) {
		getUsagePrefs(context).edit().putBoolean("usageDeleteUniqueSent", true).commit();
	}

	public static boolean isUsageUndoAddUniqueSent(Context context) {
		return getUsagePrefs(context).getBoolean("usageUndoAddUniqueSent", false);
	}
	
	public static void setUsageUndoAddUniqueSent(Context context, boolean sent) {
		getUsagePrefs(context).edit().putBoolean("usageUndoAddUniqueSent", true).commit();
	}

	public static boolean isUsageSwitchLayerUniqueSent(Context context) {
		return getUsagePrefs(context).getBoolean("usageSwitchLayerUniqueSent", false);
	}
	
	public static void setUsageSwitchLayerUniqueSent(Context context, boolean sent) {
		getUsagePrefs(context).edit().putBoolean("usageSwitchLayerUniqueSent", true).commit();
	}
	
	public static boolean isTattooReported(Context context, String tattooId) {
		// One boolean key per tattoo id, defaulting to false.
		return getUsagePrefs(context).getBoolean("tattooReported_" + tattooId, false);
	}
	
	public static void setTattooReported(Context context, String tattooId, boolean reported) {
		getUsagePrefs(context).edit().putBoolean("tattooReported_" + tattooId, true).commit();
	}
}
