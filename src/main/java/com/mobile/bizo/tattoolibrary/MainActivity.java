/*
 * Runs the app's main screen: the user picks a photo from the camera or a gallery, it is loaded on
 * a TaskManager queue, and effect, tattoo, gallery, share, settings and users' content fragments
 * are swapped in one container around it. Every background job is enqueued with an
 * OnTaskCompleteCallback as user data, and the TaskManager callback built in onCreate invokes it
 * with the result. The edited photo, the applied tattoos and the bitmap pools are static, so they
 * outlive a recreated activity, while onSaveInstanceState and restoreState carry URIs and tattoo
 * ids across process death. Ad, reward, rating and tutorial prompts hang off fixed steps of this
 * flow.
 */
package com.mobile.bizo.tattoolibrary;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.AccountPicker;
import com.mobile.bizo.adbutton.AdButtonEntry;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.block.BlockManager;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ImagePicker;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.rating.SendFeedbackDBTask;
import com.mobile.bizo.tattoolibrary.social.SocialUploader;
import com.mobile.bizo.tattoolibrary.social.UsersContentAuthor;
import com.mobile.bizo.tattoolibrary.social.UsersContentGalleryFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentHelper;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentProfileFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentTabsFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewer;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import org.acra.ACRA;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends PicsActivity implements EffectFragment.EffectActionCallback, MenuFragment.OnMenuActionSelectedCallback,
TattooResultPhoto.PhotoActionListener, SettingsFragment.SettingsCallback, ShareDialogFragment.ShareCallback, TattooChooserDialogFragment.TattooChooserListener,
MenuSourceDialog.OnPhotoSourceChosenCallback, CreateTattooFragment.OnCreateTattooActionSelectedCallback, UsersContentGalleryFragment.GalleryActionCallback,
UsersContentRankingFragment.OnAuthorSelectedListener, UsersContentProfileFragment.OnPhotoSelectedListener,
UsersContentViewer.ActionCallback, GalleryFragment.GalleryCallback {

	/**
	 * Set to false in onResume() and true in onPause()
	 */
	private boolean paused = true;

	/**
	 * Static, so a tattoo chosen before a photo is picked survives the activity being recreated;
	 * applyTattoo sets it when no effect is open, and clearTattooState resets it to null.
	 */
	private static AbstractPicture currentTattoo;

	/**
	 * Dialogs shown by this activity, dismissed in onDestroy()
	 */
	protected List<Dialog> dialogs = Collections.synchronizedList(new LinkedList<Dialog>());

	public static void setCurrentTattoo(AbstractPicture tattoo) {
		currentTattoo = tattoo;
	}

	public static AbstractPicture getCurrentTattoo() {
		return currentTattoo;
	}

	private static final String TAG = "MainActivity";
	/**
	 * Keys under which onSaveInstanceState stores state and restoreState reads it back;
	 * WRONG_PHOTO_PATH is instead a key in the arguments bundle of the wrong-photo dialog.
	 */
	private static final String PHOTO_TEMP_PATH_ATTRIBUTE = "photoTempPath";
	private static final String PHOTO_URI_ATTRIBUTE = "photoUri";
	private static final String TATTOO_SAVE_URI_ATTRIBUTE = "tattooPhotoSaveUri";
	private static final String WRONG_PHOTO_PATH = "wrongPhotoPath";
	private static final String TATTOOS_IDS_ATTRIBUTE = "tattoosIds";
	private static final String BASE_BITMAP_INFO_ATTRIBUTE = "baseBitmapInfo";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult dispatches on them, so each
	 * must stay distinct.
	 */
	private static final int REQUEST_CODE_GALLERY = 100;
	private static final int REQUEST_CODE_CAMERA = 101;
	private static final int REQUEST_CODE_PAYMENT = 102;
	private static final int REQUEST_CODE_TATTOO_PICK = 103;
	private static final int REQUEST_CODE_GOOGLE_ACCOUNT = 892;

	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism; any other id
	 * falls through to the superclass.
	 */
	private static final int CONFIRM_EXIT_DIALOG = 6;

	private static final int WRONG_PHOTO_DIALOG = 20;

	/**
	 * Disables drawers - used in main menu
	 */
	private static final int DRAWER_LOCK_CLOSED = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;

	/**
	 * Leaves drawers unlocked - used in effects
	 */
	private static final int DRAWER_LOCK_UNLOCKED = DrawerLayout.LOCK_MODE_UNLOCKED;

	/**
	 * File of the photo taken from the camera.
	 */
	private String photoTempPath;

	/**
	 * Uri of the photo chosen (or taken) by a user, waiting to be loaded.
	 */
	protected Uri photoUri;

	/**
	 * Uri of the photo the tattoo is being created from
	 */
	protected Uri tattooSaveUri;

	/**
	 * Drawable made from chosen or taken photo and used mostly for applying effects to it
	 */
	protected static BitmapInfo baseBitmapInfo;

	/**
	 * Tattoos applied on the baseBitmap
	 */
	private static LinkedList<TattooPicture> tattoos = new LinkedList<TattooPicture>();

	/**
	 * Listener cleared when a new photo starts loading
	 */
	private BitmapLoader effectListener;

	/** Current effect fragment */
	protected ToolBase effectFragment;

	/** Holds small photos to avoid running out of memory when using large photos */
	private static ScaledBitmapPair photoMemoryCache;

	/** Holds layer thumbnails */
	private static BitmapPool thumbMemoryCache;

	/** Holds small layer thumbnails */
	private static BitmapPool smallThumbCache;

	/** Holds tattoos pool */
	private static BitmapPool tattooMemoryPool;

	/** Holds temporary mutable bitmap while creating tattoo */
	private static Bitmap tattooCanvasBitmap;

	/** Holds temporary mutable bitmap while creating tattoo */
	private static Bitmap overlayBitmap;

	/** Holds temporary mutable bitmap while creating tattoo */
	private static Bitmap maskBitmap;

	/** Placeholder bitmaps for image view drawables */
	private static Bitmap placeholderBitmapA, placeholderBitmapB;

	/**
	 * Returns whichever of the holder's two bitmaps is not currently shown as the base photo: if
	 * baseBitmapInfo holds the scaled bitmap, the original comes back, otherwise the scaled one.
	 * Returns null when photoMemoryCache is null or not a ReusableBitmapHolder, and
	 * startCreateTattooLoading then falls back to the non-reusable task.
	 */
	public static Bitmap getPhotoBitmap() {
		if (photoMemoryCache instanceof ReusableBitmapHolder) {
			ReusableBitmapHolder holder = (ReusableBitmapHolder) photoMemoryCache;

			Bitmap currentBitmap = baseBitmapInfo != null ? baseBitmapInfo.getBitmap() : null;

			if (currentBitmap == holder.getScaled()) {
				return holder.getOriginal();
			} else {
				return holder.getScaled();
			}
		}
		return null;
	}

	public static BitmapPool getThumbCache() {
		return thumbMemoryCache;
	}

	public static BitmapPool getSmallThumbCache() {
		return smallThumbCache;
	}

	public static BitmapPool getTattooMemoryPool() {
		return tattooMemoryPool;
	}

	public static Bitmap getTattooCanvasBitmap() {
		return tattooCanvasBitmap;
	}

	public static Bitmap getMaskBitmap() {
		return maskBitmap;
	}

	/**
	 * Created lazily as a 300x300 ARGB bitmap only when ReusableLoadImageTask supports the running
	 * SDK; otherwise this stays null. The A and B placeholders are separate instances.
	 */
	public static Bitmap getPlaceholderBitmapA() {
		if (ReusableLoadImageTask.isSdkSupported() && placeholderBitmapA == null) {
			placeholderBitmapA = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		}
		return placeholderBitmapA;
	}

	public static Bitmap getPlaceholderBitmapB() {
		if (ReusableLoadImageTask.isSdkSupported() && placeholderBitmapB == null) {
			placeholderBitmapB = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		}
		return placeholderBitmapB;
	}

	/**
	 * Static monitors that serialize runPendingEffect and runPendingPhoto across threads while
	 * they run and clear their runnables.
	 */
	private static Object effectRunLock = new Object(), photoRunLock = new Object();
	private DrawerLayout drawerLayout;
	public final RightDrawerPanel getLayersDrawer() {
		return layersDrawer;
	}

	public final OptionsDrawerController getMenuDrawer() {
		return menuDrawer;
	}

	protected RightDrawerPanel layersDrawer;
	protected OptionsDrawerController menuDrawer;
	/**
	 * Set to true by the rate listener installed in showRateDialog(false) when more than three
	 * stars are given.
	 */
	protected boolean ratedWell;
	/**
	 * True while the fullscreen ad shown after a photo pick is up; startPhotoLoading refuses to
	 * run until onAdClosed clears it.
	 */
	protected boolean fullscreenAdShowing;
	/**
	 * Fragment work deferred because running it threw IllegalStateException; onPostResume retries
	 * both until they succeed.
	 */
	private Runnable pendingEffectRunnable;
	private Runnable pendingPhotoRunnable;
	/**
	 * Queue for every background load, save and rotate task; it is created in onCreate, so
	 * onCreate must run before any enqueue.
	 */
	private TaskManager taskRunner;

	/**
	 * Only created when billing is disabled; listenForReward treats null as disabled.
	 */
	private BlockManager adConfigManager;
	private InterstitialAd facebookInterstitial;

	/**
	 * Receives the outcome of requestAccountPicker in onActivityResult.
	 */
	private MainActivity.AccountCallback accountCallback;
	/**
	 * Constructed on the main thread with the activity, so the pop posted by refreshPhoto runs
	 * there.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * Set to true if awaiting photo result from camera or gallery
	 */
	private boolean awaitingPhotoPick;

	/**
	 * Static cycle counter for maybeShowAd, kept in 0..2 and shared by all instances.
	 */
	private static int adCounter;
	/**
	 * Image picked for creating a custom tattoo; startCreateTattooLoading consumes it and sets it
	 * back to null.
	 */
	private Uri tattooPhotoUri;
	/**
	 * Only set on Honeycomb and later; it stays null elsewhere, which setDrawerLockMode checks.
	 */
	private DrawerAnchoredView rightDrawerHandle;
	private Bitmap defaultThumbBitmap;

	private SocialUploader usersContentManager;
	private GoogleSignInClient signInClient;

	private Picasso picassoInstance;

	public final boolean isAwaitingPhotoPick() {
		return awaitingPhotoPick;
	}

	/**
	 * Outcome of requestAccountPicker: one of the two methods is called when the picker returns or
	 * cannot be launched.
	 */
	public interface AccountCallback {
		public void onAccountUnavailable();

		public void onAccountSelected(String account);
	}

	/**
	 * User data for every taskRunner job; the TaskManager callback in onCreate forwards each
	 * result here.
	 */
	public interface OnTaskCompleteCallback {
		public void onTaskComplete(LoadTask loadTask, TaskResult taskResult);
	}

	/**
	 * Renders a throwable's full printed stack trace as text for the crash-report custom data in
	 * savePhoto; null gives an empty string.
	 */
	private String getStackTraceString(Throwable throwable) {
		if (throwable == null) {
			return "";
		}

		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Ads are off in the pro version.
	 */
	@Override
	protected boolean isAdsEnabled() {
		return !Consts.isProVersion(getApplicationContext());
	}

	/**
	 * The three ad managers come from the application object: the primary one is shown after a
	 * photo pick and at startup, the secondary one by maybeShowAd, and the tertiary one when the
	 * gallery's entry animation ends.
	 */
	protected AbstractAdManager getPrimaryAdManager() {
		return ((TattooLibraryApp) getApplication()).getMenuAdManager();
	}

	protected AbstractAdManager getSecondaryAdManager() {
		return ((TattooLibraryApp) getApplication()).getSaveAdManager();
	}

	protected AbstractAdManager getTertiaryAdManager() {
		return ((TattooLibraryApp) getApplication()).getVisibilityAdManager();
	}

	/**
	 * After the superclass handles the purchase, every attached fragment is told: ad fragments get
	 * upgrade as their visibility flag, base dialogs get both flags, and the settings screen
	 * refreshes its version preference.
	 */
	@Override
	protected final void onSuccessfulPurchase(boolean upgrade, boolean demo) {
		super.onSuccessfulPurchase(upgrade, demo);

		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof AdFragment) {
				((AdFragment) fragment).setAdVisible(upgrade);
			}

			if (fragment instanceof BaseDialogFragment) {
				((BaseDialogFragment) fragment).onStateChanged(upgrade, demo);
			}

			if (fragment instanceof SettingsFragment) {
				((SettingsFragment) fragment).updateVersionPref();
			}
		}
	}

	/**
	 * Created lazily on first use and destroyed and nulled in onDestroy, so a call after
	 * destruction builds a new one.
	 */
	public final SocialUploader getUsersContentHelper() {
		if (usersContentManager == null) {
			usersContentManager = new SocialUploader(this);
		}

		return usersContentManager;
	}

	/**
	 * Decoded once from resources and then reused for the activity's lifetime.
	 */
	public final Bitmap getDefaultThumbBitmap() {
		if (defaultThumbBitmap == null) {
			defaultThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.users_content_default_thumb);
		}

		return defaultThumbBitmap;
	}

	public final Picasso getPicasso() {
		if (picassoInstance == null) {
			/*
			 * Cache size: a tenth of the memory above 40MB, kept between 1MB and 8MB.
			 */

			int MAX_CACHE_SIZE = 40 * 1024 * 1024;
			int MIN_CACHE_SIZE = 1024 * 1024; // Make sure cache is larger than 1MB.
			int MAX_CACHE_SIZE_ABSOLUTE = 8 * 1024 * 1024; // ...but no larger than 8MB.

			// maxMemory is the heap limit in bytes; a tenth of what exceeds 40MB is clamped to
			// 1MB–8MB. For a 256MB heap: (256−40)MB/10 ≈ 21.6MB, capped to 8MB; for 48MB: 0.8MB,
			// raised to 1MB; below 40MB the negative result is also raised to 1MB.
			int memClass = (int) Runtime.getRuntime().maxMemory();
			int cacheSize = memClass - MAX_CACHE_SIZE;
			cacheSize = Math.min(cacheSize / 10, MAX_CACHE_SIZE_ABSOLUTE);
			cacheSize = Math.max(MIN_CACHE_SIZE, cacheSize);

			// Built once per activity with its own LRU memory cache of that size.
			picassoInstance = new Picasso.Builder(this).memoryCache(new LruCache(cacheSize)).build();
			getLogger().log("Picasso cache size: " + cacheSize);
		}

		return picassoInstance;
	}

	/**
	 * Reads ids ordered by likes from the users' content database; any error is logged and the
	 * list emptied, and an empty list, whether from an error or from no rows, is handed to
	 * addMatchingPhotoIds.
	 */
	public final List<Integer> getPopularPhotoIds(Integer packId, String orderType, Integer categoryId, Integer deviceGroupId) {
		List<Integer> ids = new ArrayList<Integer>();

		try {
			TattooLibraryApp app = (TattooLibraryApp) getApplication();
			app.getUsersContentDb().getPhotoIdsByLikes(false, false, packId, orderType, categoryId, deviceGroupId, ids);
		} catch (Throwable t) {
			Log.e("MainActivity", "Error while getting popular photos", t);
			ids.clear();
		}

		if (ids.isEmpty()) {
			addMatchingPhotoIds(packId, orderType, ids);
		}

		return ids;
	}

	/**
	 * Same flow as getPopularPhotoIds, but ordered by publish date.
	 */
	public final List<Integer> getRecentPhotoIds(Integer packId, String orderType, Integer categoryId, Integer deviceGroupId) {
		List<Integer> ids = new ArrayList<Integer>();

		try {
			TattooLibraryApp app = (TattooLibraryApp) getApplication();
			app.getUsersContentDb().getPhotoIdsByPublishDate(false, false, packId, orderType, categoryId, deviceGroupId, ids);
		} catch (Throwable t) {
			Log.e("MainActivity", "Error while getting recent photos", t);
			ids.clear();
		}

		if (ids.isEmpty()) {
			addMatchingPhotoIds(packId, orderType, ids);
		}

		return ids;
	}

	private void addMatchingPhotoIds(Integer packId, String orderType, List<Integer> ids) {
		List<UsersContentPhoto> photos = new ArrayList<UsersContentPhoto>();
		TattooLibraryApp app = (TattooLibraryApp) getApplication();

		for (UsersContentPhoto photo : photos) {
			boolean packIdMatch = packId == null || photo.getWidth() == packId;
			boolean orderMatch = orderType == null || orderType.equalsIgnoreCase(photo.getName());
			if (packIdMatch && orderMatch) {
				ids.add(photo.getId());
			}
		}
	}

	/**
	 * Returns null when the database lookup throws; the error is only logged.
	 */
	public final UsersContentPhoto getUsersContentPhotoById(int photoId) {
		UsersContentPhoto photo = null;
		try {
			TattooLibraryApp app = (TattooLibraryApp) getApplication();
			photo = app.getUsersContentDb().getPhoto(photoId);
		} catch (Throwable t) {
			Log.e("MainActivity", "Error while getting photo by id", t);
		}

		return photo;
	}

	/**
	 * Handles every result this activity requests. Android calls it before onResume, so a photoUri
	 * set here is normally loaded by startPhotoLoading in onResume, unless a fullscreen ad is
	 * showing, in which case onAdClosed starts the load.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera writes to the temp file prepared in onCameraSelected; its path also survives
		// process death through saved state.
		File photoTempFile = null;
		if (photoTempPath != null) {
			photoTempFile = new File(photoTempPath);
		}

		boolean photoReady = false;
		boolean loadErrorOccured = false;
		boolean photoFormatError = false;
		String photoFilePath = null;
		// These flags pick one outcome below, checked in order: error toast, wrong-photo dialog,
		// or ad followed by loading.
		if (resultCode == RESULT_OK) {
			// Select from gallery was request
			if (requestCode == REQUEST_CODE_GALLERY) {
				photoReady = true;
				if (data != null) {
					photoUri = data.getData();
				}
				// A gallery result without a data URI counts as an error only when no earlier
				// photoUri is still pending.
				loadErrorOccured = photoUri == null;
				Log.i("test", "galleryPhotoUri=" + photoUri);
			} else if (requestCode == REQUEST_CODE_CAMERA) {

				// A non-empty temp file means the camera wrote to EXTRA_OUTPUT; an empty or
				// missing one is deleted and the fallbacks below are tried.
				if (photoTempFile != null && photoTempFile.length() > 0) {
					photoUri = Uri.fromFile(photoTempFile);
					Log.i("test", "photoTempUri=" + photoUri);
					photoReady = true;
				} else {
					if (photoTempFile != null) {
						photoTempFile.delete();
					}
					if (data != null && data.getData() != null) {
						photoUri = data.getData();
						photoReady = true;
						Log.i("test", "photoDataUri=" + photoUri);
					} else {
						// Last resort: take the newest MediaStore image by descending _ID and
						// accept it only if it is not older than the timestamp recorded when the
						// camera was launched.
						String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
								MediaStore.Images.Media._ID + " DESC");

						if (cursor != null && cursor.moveToFirst()) {

							photoFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
							// startManagingCursor ties the cursor's lifecycle to the activity;
							// this only happens when a row was found.
							startManagingCursor(cursor);
						}

						Log.i("test", "photoImagePath=" + photoFilePath);
						if (photoFilePath != null) {
							File photoImageFile = new File(photoFilePath);

							long lastModified = Consts.getLastModified(photoImageFile);
							long cameraTimestamp = Consts.getCameraTimestamp(this);

							// If photo's lastModified equal to zero we don't know file time. In this case pick it anyway.
							if (lastModified > 0 && lastModified < cameraTimestamp) {
								// An older file is probably not the shot just taken; photoUri is
								// left untouched and the wrong-photo dialog lets the user load it
								// anyway.
								photoReady = true;
								photoFormatError = true;
							} else {
								photoReady = true;
								photoUri = Uri.fromFile(photoImageFile);
							}
						} else {
							// No row found: reported as a load error.
							photoReady = true;
							loadErrorOccured = true;
						}
					}
				}

			}

			if (loadErrorOccured) {
				Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();
			} else if (photoFormatError) {
				Bundle args = new Bundle();
				args.putString(WRONG_PHOTO_PATH, photoFilePath);
				showDialog(WRONG_PHOTO_DIALOG, args);
			} else if (photoReady) {
				// The return value of showFirstAvailableAd is stored, so while it is true
				// onResume's startPhotoLoading does nothing; onAdClosed clears the flag and starts
				// the load itself.
				fullscreenAdShowing = AdHelper.showFirstAvailableAd(new AdCallback() {

					@Override
					public void onAdClosed(AbstractAdManager adManager) {
						MainActivity.this.fullscreenAdShowing = false;
						startPhotoLoading();
					}
				}, getPrimaryAdManager(), this);
			}
		}

		// A cancelled or failed camera shot leaves an unused temp file, which is removed.
		if (requestCode == REQUEST_CODE_CAMERA && resultCode != RESULT_OK) {
			if (photoTempFile != null) {
				photoTempFile.delete();
			}
		}

		// The photo pick is over whatever the result; a returning payment flow may show an ad.
		if (requestCode == REQUEST_CODE_GALLERY || requestCode == REQUEST_CODE_CAMERA) {
			awaitingPhotoPick = false;
		} else if (requestCode == REQUEST_CODE_PAYMENT) {
			maybeShowAd();
		}

		// The picked tattoo image is loaded later by startCreateTattooLoading in onResume.
		if (requestCode == REQUEST_CODE_TATTOO_PICK && resultCode == RESULT_OK) {
			tattooPhotoUri = ImagePicker.getImageUriFromResult(this, resultCode, data);
			if (tattooPhotoUri == null) {
				Toast.makeText(this, R.string.loading_error, Toast.LENGTH_SHORT).show();
			}
		}

		// Any result, including a cancel with no data, reaches the callback: a name means
		// selected, otherwise unavailable.
		if (requestCode == REQUEST_CODE_GOOGLE_ACCOUNT) {
			String accountName = null;
			if (data != null) {
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			}

			if (accountCallback != null) {
				if (accountName != null) {
					accountCallback.onAccountSelected(accountName);
				} else {
					accountCallback.onAccountUnavailable();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A DefaultTextItem opens a photo source chooser instead of applying anything; other pictures
	 * are applied only when unlocked. Either way the selection is logged and tracked as a Select
	 * event.
	 */
	@Override
	protected final void onPictureClicked(ThumbnailLoader thumbnailLoader, boolean unlocked) {
		final AbstractPicture tattooPic = (AbstractPicture) thumbnailLoader;

		if (tattooPic instanceof DefaultTextItem) {
			List<ChooserItem> photoChoices = new ArrayList<ChooserItem>();

			// One chooser entry per pick intent, using only the first activity that resolves it;
			// the system documents UI package is left out. When the app's info can't be found, the
			// activity class name becomes the label and the icon stays null.
			for (final Intent intent : ImagePicker.getPickImageIntents(this)) {
				Iterator<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0).iterator();
				if (resInfos.hasNext()) {
					ResolveInfo resInfo = resInfos.next();
					if (!"com.android.documentsui".equalsIgnoreCase(resInfo.activityInfo.packageName)) {
						String appName = null;
						Drawable appIcon = null;

						try {
							ApplicationInfo ai = getPackageManager().getApplicationInfo(resInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
							appIcon = getPackageManager().getApplicationIcon(ai);
							appName = (String) getPackageManager().getApplicationLabel(ai);

						} catch (PackageManager.NameNotFoundException e) {
							appName = resInfo.activityInfo.name;
						}

						photoChoices.add(new ChooserItem(appIcon, appName, new Runnable() {
							@Override
							public void run() {
								startActivityForResult(intent, REQUEST_CODE_TATTOO_PICK);
							}
						}));
					}
				}
			}

			// With additional data available, the users' content gallery is offered too, opened
			// with upload, author, like and navigation hidden. The title is lowercased, then its
			// first letter raised, so "PHOTOS" would become "Photos".
			if (((TattooLibraryApp) getApplication()).hasAdditionalData()) {
				Drawable icon = getResources().getDrawable(R.drawable.icon);
				String title = getString(R.string.menu_users_content).toLowerCase(Locale.getDefault());

				// Capitalize first letter
				if (title.length() > 0) {
					title = title.substring(0, 1).toUpperCase(Locale.getDefault()) + title.substring(1);
				}

				photoChoices.add(new ChooserItem(icon, title, new Runnable() {
					@Override
					public void run() {
						UsersContentGalleryFragment fragment = new UsersContentGalleryFragment();
						Bundle args = new Bundle();
						args.putBoolean("hideUpload", true);
						args.putBoolean("hideAuthor", true);
						args.putBoolean("hideLike", true);
						args.putBoolean("hideNavigation", true);
						fragment.setArguments(args);
						replaceFragment(fragment, FragmentTag.USERS_CONTENT_GALLERY.name());
						executePendingFragmentTransactions();
					}
				}));
			}

			// The chosen item's action runs before the dialog is dismissed.
			final TattooChooserAdapter adapter = new TattooChooserAdapter(this, photoChoices);
			final AlertDialog alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog).setTitle(R.string.create_tattoo_select_photo).setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					adapter.getItem(item).getAction().run();
					dialog.dismiss();
				}
			}).create();

			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MainActivity.this.dialogs.remove(dialog);
				}
			});

			// Tracked in dialogs so onDestroy can dismiss it, and removed again by the dismiss
			// listener; dismissPicsDialog then closes the tattoo picker underneath.
			dialogs.add(alertDialog);
			alertDialog.show();
			alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dismissPicsDialog();
		} else if (unlocked) {
			applyTattoo(tattooPic);
		}

		getLogger().log(getClass().getSimpleName() + " onPicClicked pictureName=" + tattooPic.getName());
		trackTattooEvent("Select", tattooPic.getName());
	}

	/**
	 * Adapters are refreshed before the superclass handles the unlock.
	 */
	@Override
	protected final void onPictureUnlocked(String pictureName) {
		refreshAdapters();
		super.onPictureUnlocked(pictureName);
	}

	/**
	 * Also refreshes the fragment-based tattoo chooser when it is attached.
	 */
	@Override
	protected final void refreshAdapters() {
		TattooChooserDialogFragment fragment = (TattooChooserDialogFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.TATTOO_CHOOSER.name());

		if (fragment != null) {
			fragment.refresh();
		}

		super.refreshAdapters();
	}

	/**
	 * With an effect open, the tattoo is loaded on taskRunner and the effect fragment, which must
	 * implement ImageLoadCallback, gets onLoadStarted now and onImageLoaded or onLoadFailed later.
	 * Without one, the tattoo waits in currentTattoo while the photo source dialog is shown.
	 */
	protected final void applyTattoo(final AbstractPicture tattoo) {
		// Check if effect is applied
		if (effectFragment != null) {
			// If so, then apply a tattoo
			final ImageLoadCallback callback = (ImageLoadCallback) effectFragment;
			callback.onLoadStarted();

			taskRunner.enqueue(new TattooLoadTask(getApplicationContext(), tattoo), new OnTaskCompleteCallback() {
				@Override
				public void onTaskComplete(LoadTask loadTask, TaskResult taskResult) {
					getLogger().log("onTaskComplete TattooImageTask isSuccessful=" + taskResult.isSuccessful());

					if (taskResult.isSuccessful()) {
						callback.onImageLoaded((AbstractPicture) taskResult.getData());
					} else {
						callback.onLoadFailed();
					}
				}
			});
		} else {
			// If not, then choose a photo and store a tattoo in the singleton
			setCurrentTattoo(tattoo);
			showPhotoSourceDialog();
		}
	}

	private void trackTattooEvent(String action, String tattooName) {
		sendAnalyticsEvent(this, "Tattoos", action, tattooName, 1L);
	}

	/**
	 * Returns true only when the application has an analytics tracker and the event was handed to
	 * it; otherwise nothing is sent.
	 */
	public static boolean sendAnalyticsEvent(Context context, String category, String action, String label, long value) {
		boolean picked = false;
		Tracker tracker = ((TattooLibraryApp) context.getApplicationContext()).getAnalyticsTracker();

		if (tracker != null) {
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());

			picked = true;
		}

		return picked;
	}

	/**
	 * Tab categories come from the application's extra content cache, the same object
	 * getTattooRepository returns.
	 */
	@Override
	protected final List<TattooCategory> getTabCategories() {
		TattooLibraryApp app = (TattooLibraryApp) getApplication();
		return app.getExtraContentCache().getCategories();
	}

	public final ExtraContentCache getTattooRepository() {
		TattooLibraryApp app = (TattooLibraryApp) getApplication();
		return app.getExtraContentCache();
	}

	public static LinkedList<TattooPicture> getTattoos() {
		return tattoos;
	}

	public final BitmapLoader getEffectListener() {
		return effectListener;
	}

	public final void setEffectListener(BitmapLoader effectListener) {
		this.effectListener = effectListener;
	}

	public static BitmapInfo getBaseBitmapInfo() {
		return baseBitmapInfo;
	}

	/**
	 * Clearing paused first lets startPhotoLoading and startCreateTattooLoading run for URIs set
	 * while the activity was away, such as in onActivityResult; the stored drawer lock mode is
	 * then reapplied.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		startPhotoLoading();
		setDrawerLockMode(drawerLockMode);
		startCreateTattooLoading();
	}

	/**
	 * While paused, both loading methods refuse to start, so pending URIs wait for the next
	 * onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Starts loading photoUri into a fresh static baseBitmapInfo only when a URI is pending, no
	 * fullscreen ad is up and the activity is resumed; photoUri is then cleared so each pick is
	 * loaded once. Synchronized because onResume, the ad-closed callback and the wrong-photo
	 * dialog can all call it. Returns whether a load began.
	 */
	protected final synchronized boolean startPhotoLoading() {
		boolean started = false;
		if (photoUri != null && !fullscreenAdShowing && !paused) {
			Log.i("test", "startPhotoLoading");
			getLogger().log("MainActivity.onResume new baseBitmapInfo");

			// The previous effect listener is cleared before the new photo replaces
			// baseBitmapInfo.
			if (effectListener != null) {
				effectListener.clear();
			}
			baseBitmapInfo = new BitmapInfo(photoUri);
			startImageLoad(baseBitmapInfo);
			photoUri = null;
			started = true;
		}

		return started;
	}

	/**
	 * Loads tattooPhotoUri for the create-tattoo screen under the same resumed rule as
	 * startPhotoLoading. The reusable task is used only when both the spare photo bitmap and the
	 * static canvas exist. tattooSaveUri is set straight away so onSaveInstanceState can carry it,
	 * and tattooPhotoUri is cleared so the load starts once.
	 */
	private synchronized boolean startCreateTattooLoading() {
		boolean started = false;

		if (tattooPhotoUri != null && !paused) {
			Log.i("test", "startCreateTattooPhotoLoading");

			CreateTattooLoadTask loadTask;

			if (getPhotoBitmap() != null && tattooCanvasBitmap != null) {
				loadTask = new ReusableCreateTattooLoadTask(this, tattooPhotoUri, tattooCanvasBitmap, getPhotoBitmap());
			} else {
				loadTask = new CreateTattooLoadTask(MainActivity.this, tattooPhotoUri);
			}

			final MainActivity activity = MainActivity.this;
			taskRunner.enqueue(loadTask, new OnTaskCompleteCallback() {
				@Override
				public void onTaskComplete(LoadTask loadTask, TaskResult taskResult) {
					activity.getLogger().log("onTaskComplete CreateTattooLoadTask isSuccessful=" + taskResult.isSuccessful());

					// If the create-tattoo screen isn't showing, the back stack is unwound first:
					// back to the effect screen when one is open, otherwise every entry.
					// popBackStack is asynchronous, so the entry count stays the same through the
					// loop and one pop is queued per entry.
					boolean hasFragment = activity.getSupportFragmentManager().findFragmentByTag(FragmentTag.CREATE_TATTOO.name()) != null;

					if (!hasFragment) {
						if (activity.effectFragment != null) {
							activity.getSupportFragmentManager().popBackStack(FragmentTag.EFFECT.name(), 0);
						} else {
							for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
								activity.getSupportFragmentManager().popBackStack();
							}
						}
					}

					// On failure the save URI is dropped so it is not restored later.
					if (taskResult.isSuccessful()) {
						CreateTattooLoadTask.LoadResult loadResult = (CreateTattooLoadTask.LoadResult) taskResult.getData();
						activity.onCreateTattooLoaded(loadResult);
					} else {
						activity.tattooSaveUri = null;
						Toast.makeText(activity, R.string.loading_error, Toast.LENGTH_LONG).show();
					}
				}
			});

			tattooSaveUri = tattooPhotoUri;
			tattooPhotoUri = null;
			started = true;
		}

		return started;
	}

	/**
	 * Reuses an attached create-tattoo fragment by swapping its images, otherwise creates one and
	 * runs the transaction immediately; the load result's URI becomes tattooSaveUri.
	 */
	protected final void onCreateTattooLoaded(CreateTattooLoadTask.LoadResult loadResult) {
		tattooSaveUri = loadResult.uri;

		CreateTattooFragment createFragment = (CreateTattooFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.CREATE_TATTOO.name());

		if (createFragment == null) {
			createFragment = new CreateTattooFragment();
			createFragment.setImages(loadResult.originalBitmap, loadResult.resultBitmap, loadResult.recycleOriginal);
			replaceFragment(createFragment, FragmentTag.CREATE_TATTOO.name());
			executePendingFragmentTransactions();
		} else {
			createFragment.setImages(loadResult.originalBitmap, loadResult.resultBitmap, loadResult.recycleOriginal);
		}
	}

	/**
	 * Chooses the reusable loader when the SDK supports it and the photo cache is a
	 * ReusableBitmapHolder, otherwise the plain LoadImageTask. Width, height and rotation stored
	 * in the BitmapInfo are applied so a restored photo comes back at its earlier size and angle;
	 * a zero or negative size leaves the task's default.
	 */
	private void startImageLoad(final BitmapInfo info) {
		LoadImageTask loadTask;

		if (ReusableLoadImageTask.isSdkSupported() && photoMemoryCache instanceof ReusableBitmapHolder) {
			loadTask = new ReusableLoadImageTask(info.getUri(), MainActivity.this, (ReusableBitmapHolder) photoMemoryCache);
		} else {
			loadTask = new LoadImageTask(info.getUri(), MainActivity.this, true);
		}

		if (info.getBitmapWidth() > 0 && info.getBitmapHeight() > 0) {
			loadTask.setTargetSize(info.getBitmapWidth(), info.getBitmapHeight());
		}

		loadTask.setRotation(RotateBitmapTask.RotationAngle.fromDegrees(info.getRotation()));
		// The task also writes a copy of the photo to the file from Consts.getPhotoCopyFile.
		loadTask.setPhotoCopy(Consts.getPhotoCopyFile(MainActivity.this));

		taskRunner.enqueue(loadTask, new OnTaskCompleteCallback() {
			@Override
			public void onTaskComplete(LoadTask loadTask, TaskResult taskResult) {
				getLogger().log("onTaskComplete LoadImageTask isSuccessful=" + taskResult.isSuccessful());

				if (!taskResult.isSuccessful()) {
					onImageLoadFailed();
				} else {
					onImageLoaded(taskResult, info);
				}
			}
		});
	}

	/**
	 * Takes the load result's originalCopy as the new photoMemoryCache and puts the decoded bitmap
	 * into the BitmapInfo. When a photo copy file was written, the info's URI is switched to it,
	 * so a later restore reloads the copy. Then the effect screen is shown or refreshed.
	 */
	protected final void onImageLoaded(TaskResult task, BitmapInfo info) {
		ToolBase effectFragment = (ToolBase) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.name());

		LoadImageTask.LoadResult loadResult = (LoadImageTask.LoadResult) task.getData();
		photoMemoryCache = loadResult.originalCopy;

		Bitmap newBitmap = loadResult.bitmap;
		getLogger().log("onTaskComplete LoadImageTask, oldBitmap=" + info.getBitmap() + ", newBitmap=" + newBitmap);

		info.setBitmap(newBitmap);

		if (loadResult.photoFile != null) {
			info.setUri(Uri.fromFile(loadResult.photoFile));
		}

		showEffectFragment(effectFragment);
	}

	/**
	 * Clears all effect state, then finishes the effect screen only if one was attached when the
	 * failure arrived. The finish goes through pendingEffectRunnable so that, if it throws
	 * IllegalStateException now, onPostResume retries it.
	 */
	protected final void onImageLoadFailed() {
		final ToolBase effectFragment = (ToolBase) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.name());
		final MainActivity activity = MainActivity.this;

		Toast.makeText(activity, R.string.loading_error, Toast.LENGTH_LONG).show();
		cleanEffect();

		pendingEffectRunnable = new Runnable() {
			@Override
			public void run() {
				if (effectFragment != null) {
					activity.finishEffect();
				}
			}
		};

		runPendingEffect();
	}

	/**
	 * An attached effect fragment becomes the current one and gets end(); otherwise a new one is
	 * created with a non-null argument bundle and committed at once. In both cases the drawers are
	 * unlocked for editing.
	 */
	private void showEffectFragment(ToolBase effectFragment) {
		if (effectFragment != null) {
			this.effectFragment = effectFragment;
			effectFragment.end();
		} else {
			this.effectFragment = createEffectFragment();

			// Init fragment arguments if not inited
			if (this.effectFragment.getArguments() == null) {
				this.effectFragment.setArguments(new Bundle());
			}

			replaceFragment(this.effectFragment, FragmentTag.EFFECT.name());
			executePendingFragmentTransactions();

			// Without the tutorial, both drawers briefly open at 500ms and close again at 1500ms.
			if (!SettingsFragment.isTutorialEnabled(this)) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						menuDrawer.openDrawer();
						layersDrawer.openDrawer();
					}
				}, 500);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						menuDrawer.closeDrawer();
						layersDrawer.closeDrawer();
					}
				}, 1500);
			}
		}

		setDrawerLockMode(DRAWER_LOCK_UNLOCKED);
	}

	protected EffectFragment createEffectFragment() {
		return new EffectFragment();
	}

	/**
	 * Retries deferred fragment work once the activity is fully resumed, when fragment
	 * transactions are allowed again.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		runPendingEffect();
		runPendingPhoto();
	}

	/**
	 * The runnable is cleared only after it ran without IllegalStateException; a failed or absent
	 * one stays for the next onPostResume.
	 */
	private void runPendingEffect() {
		synchronized (effectRunLock) {
			if (runSafely(pendingEffectRunnable)) {
				pendingEffectRunnable = null;
			}
		}
	}

	private void runPendingPhoto() {
		synchronized (photoRunLock) {
			if (runSafely(pendingPhotoRunnable)) {
				pendingPhotoRunnable = null;
			}
		}
	}

	/**
	 * Runs the runnable. Returns false if it is null or throws IllegalStateException, so it can be retried later.
	 */
	private static boolean runSafely(Runnable runnable) {
		// Exceptions other than IllegalStateException propagate to the caller.
		if (runnable != null) {
			try {
				runnable.run();
				return true;
			} catch (IllegalStateException e) {
			}
		}
		return false;
	}

	/**
	 * Drops the base photo and its static references so the next photo starts from nothing: the
	 * bitmap reference is cleared and baseBitmapInfo nulled, the spare photo cache recycled, the
	 * tattoo list and pool emptied and the effect fragment forgotten.
	 */
	private void cleanEffect() {
		getLogger().log(new Throwable("cleanEffect"));

		// Effect is ending
		if (baseBitmapInfo != null) {
			baseBitmapInfo.setBitmap(null);
			baseBitmapInfo = null;
		}

		if (photoMemoryCache != null) {
			// recycle is called on the cache object, which stays assigned for the next load.
			photoMemoryCache.recycle();
		}

		clearTattooState();
		effectFragment = null;
	}

	/**
	 * Empties the static tattoo list, recycles every pooled tattoo bitmap, wipes the fifteen
	 * shared preference files named tattoo0 to tattoo14 and forgets the pending tattoo.
	 */
	private void clearTattooState() {
		tattoos.clear();

		if (tattooMemoryPool != null) {
			tattooMemoryPool.recycleAllItems();
		}

		for (int i = 0; i < 15; i++) {
			getSharedPreferences("tattoo" + i, Context.MODE_PRIVATE).edit().clear().apply();
		}

		currentTattoo = null;
	}

	/**
	 * Builds dialogs for showDialog ids; a null result for other ids defers to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		final Dialog dialog;
		switch (id) {
			case CONFIRM_EXIT_DIALOG: {
				final MainActivity activity = MainActivity.this;
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.effect_menu_dialog_title);
				builder.setMessage(R.string.effect_menu_dialog_message);
				builder.setPositiveButton(R.string.effect_menu_dialog_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes calls cleanOnExit() on the current effect fragment. No only closes the
						// dialog.
						if (activity.effectFragment != null) {
							activity.effectFragment.cleanOnExit();
						}
					}
				});
				builder.setNegativeButton(R.string.effect_menu_dialog_no, null);

				AlertDialog alertDialog = builder.create();
				dialog = alertDialog;
				break;
			}

			// Both buttons get null listeners here; the proceed button's behaviour is attached in
			// onPrepareDialog, where the path argument of the current call is available.
			case WRONG_PHOTO_DIALOG: {
				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.menu_wrong_photo_warning).setPositiveButton(
						R.string.menu_wrong_photo_warning_cancel, null).setNegativeButton(R.string.menu_wrong_photo_warning_proceed, null).create();
				dialog = alertDialog;
				break;
			}

			default: {
				dialog = null;
				break;
			}
		}

		return dialog != null ? dialog : super.onCreateDialog(id, args);
	}

	/**
	 * Runs on every showDialog call, so the proceed listener always reads the path of the latest
	 * request. Setting the button's View listener replaces the dialog's automatic dismiss, hence
	 * the explicit dismiss before loading. A missing path becomes an empty string so File never
	 * receives null.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
		switch (id) {
			case WRONG_PHOTO_DIALOG: {
				final MainActivity activity = MainActivity.this;

				AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String wrongPhotoPath = args.getString(WRONG_PHOTO_PATH);
						if (wrongPhotoPath == null) {
							wrongPhotoPath = "";
						}

						Uri wrongPhotoUri = Uri.fromFile(new File(wrongPhotoPath));
						activity.photoUri = wrongPhotoUri;
						Log.i("test", "wrongPhotoUri=" + activity.photoUri);
						dialog.dismiss();
						activity.startPhotoLoading();
					}
				});
				break;
			}
			default: {
				break;
			}
		}

		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Tutorial dialogs form a chain through their dismiss listeners: rotate, step 1 resize, step 2
	 * add, then showTutorial2 with FIRST. Each dialog is tracked in dialogs until dismissed, and a
	 * failing show() is swallowed, which stops the chain there.
	 */
	protected final void showTutorialStep1() {
		final MainActivity activity = MainActivity.this;
		Dialog dialog = ContentCounter.createTutorialDialog(this, ContentCounter.createResizeTutorial(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MainActivity.this.dialogs.remove(dialog);

				activity.showTutorialStep2();
			}
		});

		dialogs.add(dialog);

		try {
			dialog.show();
		} catch (Throwable t) {
		}
	}

	protected final void showTutorialStep2() {
		Dialog dialog = ContentCounter.createTutorialDialog(this, ContentCounter.createAddTutorial(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MainActivity.this.dialogs.remove(dialog);

				showTutorial2(TutorialManager.TutorialPart.FIRST);
			}
		});

		dialogs.add(dialog);

		try {
			dialog.show();
		} catch (Throwable t) {
		}
	}

	/**
	 * Second chain: effects, step 3, step 4 layers, step 5, step 6, then showTutorial2 with
	 * SECOND.
	 */
	protected final void showTutorialStep3() {
		final MainActivity activity = MainActivity.this;
		Dialog dialog = ContentCounter.createTutorialDialog(this, ContentCounter.createResizeTattooTutorial(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MainActivity.this.dialogs.remove(dialog);

				activity.showTutorialStep4();
			}
		});

		dialogs.add(dialog);

		try {
			dialog.show();
		} catch (Throwable t) {
		}
	}

	// Layers
	protected final void showTutorialStep4() {
		final MainActivity activity = MainActivity.this;
		Dialog dialog = ContentCounter.createTutorialDialog(this, ContentCounter.createLayersTutorial(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MainActivity.this.dialogs.remove(dialog);

				// Step 4 opens the layers drawer with its title, so steps 5 and 6 are shown over
				// it.
				activity.layersDrawer.showLayers();
				activity.getLayersDrawer().setTitle(activity.getString(R.string.option_layers));
				activity.getLayersDrawer().openDrawer();

				activity.showTutorialStep5();
			}
		});

		dialogs.add(dialog);

		try {
			dialog.show();
		} catch (Throwable t) {
		}
	}

	protected final void showTutorialStep5() {
		final MainActivity activity = MainActivity.this;
		Dialog dialog = ContentCounter.createTutorialDialog(this, ContentCounter.createLayer0Tutorial(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MainActivity.this.dialogs.remove(dialog);

				activity.showTutorialStep6();
			}
		});

		dialogs.add(dialog);

		try {
			dialog.show();
		} catch (Throwable t) {
		}
	}

	protected final void showTutorialStep6() {
		final MainActivity activity = MainActivity.this;
		Dialog dialog = ContentCounter.createTutorialDialog(this, ContentCounter.createLayer1Tutorial(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The last step records the tutorial as seen and closes the layers drawer again.
				MainActivity.this.dialogs.remove(dialog);
				Context context = getApplicationContext();
				SettingsFragment.markTutorialSeen(context, false);
				activity.layersDrawer.closeDrawer();
				showTutorial2(TutorialManager.TutorialPart.SECOND);
			}
		});

		dialogs.add(dialog);

		try {
			dialog.show();
		} catch (Throwable t) {
		}
	}

	protected final void showTutorial2(TutorialManager.TutorialPart part) {
		TattooLibraryApp app = (TattooLibraryApp) getApplication();
	}

	/**
	 * Builds the shared bitmap pools once per process, the drawers and the task queue, starts ad
	 * and content downloads, and either shows the start menu behind a loading spinner or restores
	 * saved state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		TattooLibraryApp app = (TattooLibraryApp) getApplication();
		app.getAnalyticsTracker();

		final long maxMemory = Runtime.getRuntime().maxMemory();

		getLogger().log("maxMemory: " + maxMemory);

		// The pools are static and created only when null, so a recreated activity reuses them; on
		// unsupported SDKs none are made and their getters return null.
		if (ReusableLoadImageTask.isSdkSupported()) {
			if (photoMemoryCache == null) {
				final long minMemory = 3 * 1024 * 1024;
				final long maxMemory2 = 16 * 1024 * 1024;

				// Photo budget: a twelfth of the heap, clamped to 3MB–16MB, then divided by 4 and
				// by 2048, the width also passed to the holder. For a 128MB heap: 128MB/12 ≈
				// 10.67MB, so (int)(11184810/4/2048) = 1365.
				long photoMemory = Math.max(minMemory, Math.min(maxMemory / 12, maxMemory2));
				int photoSize = (int) (photoMemory / 4 / 2048);

				photoMemoryCache = new ReusableBitmapHolder(2048, photoSize);
				getLogger().log("photo memory size: " + photoMemory);
			}

			// Fixed-size mutable scratch bitmaps for tattoo creation, allocated once.
			if (tattooCanvasBitmap == null) {
				tattooCanvasBitmap = Bitmap.createBitmap(1280, 540, Bitmap.Config.ARGB_8888);
			}

			if (overlayBitmap == null) {
				overlayBitmap = Bitmap.createBitmap(768, 512, Bitmap.Config.ARGB_8888);
			}

			if (maskBitmap == null) {
				maskBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
			}

			if (tattooMemoryPool == null) {
				// Heaps of 64MB or less get a 512x256 tattoo pool instead of 512x512; the third
				// argument is 3 in both cases.
				boolean limitedMemory = maxMemory <= 64 * 1024 * 1024;
				tattooMemoryPool = new BitmapPool(512, (limitedMemory ? 256 : 512), 3);
				getLogger().log("tattoo memory size: " + tattooMemoryPool.getByteCount());
			}

			if (thumbMemoryCache == null) {
				int poolWidth, poolHeight;

				// The thumb pool grows with the heap, width and height stepping at different
				// limits: a 128MB heap gives 384x384, a 180MB heap 512x384 and a 256MB heap
				// 512x512.
				if (maxMemory <= 64 * 1024 * 1024) { // < 64MB
					poolWidth = 256;
				} else if (maxMemory <= 160 * 1024 * 1024) { // 64 - 160MB
					poolWidth = 384;
				} else { // > 160MB
					poolWidth = 512;
				}

				if (maxMemory <= 96 * 1024 * 1024) { // < 96MB
					poolHeight = 256;
				} else if (maxMemory <= 192 * 1024 * 1024) { // 96 - 192MB
					poolHeight = 384;
				} else { // > 192MB
					poolHeight = 512;
				}

				thumbMemoryCache = new BitmapPool(poolWidth, poolHeight);
				getLogger().log("tattoo thumb memory size: " + thumbMemoryCache.getByteCount());
			}

			if (smallThumbCache == null) {
				int displayWidth = getResources().getDisplayMetrics().widthPixels;
				int displayHeight = getResources().getDisplayMetrics().heightPixels;

				int max = 256;
				int maxSize;

				// Small thumbs take a quarter of the width in portrait or an eighth in landscape,
				// at most 256px. A 1080x1920 portrait screen gives min(256, 270) = 256; a
				// 1920x1080 landscape one gives 240.
				if (displayWidth < displayHeight) {
					maxSize = displayWidth / 4;
				} else {
					maxSize = displayWidth / 8;
				}

				int size = Math.min(max, maxSize);

				smallThumbCache = new BitmapPool(size, size);
			}
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// A zero scrim colour keeps the content undimmed while a drawer is open.
		drawerLayout.setScrimColor(0);
		layersDrawer = new RightDrawerPanel(this, drawerLayout);
		menuDrawer = new OptionsDrawerController(this, drawerLayout);

		DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) {
				// Whenever the right drawer closes it is reset to show layers under the layers
				// title, so the next open starts there.
				if (drawerView == layersDrawer.getRightDrawer()) {
					layersDrawer.showLayersWithTitle(getString(R.string.option_layers));
				}

				super.onDrawerClosed(drawerView);
			}
		};

		// From Honeycomb on, a handle 4% of the screen width is attached to the right drawer and
		// receives the drawer events, and the drawer gets matching padding; older systems register
		// the listener on the layout itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Point size = new Point((int) (0.04F * getResources().getDisplayMetrics().widthPixels), getResources().getDisplayMetrics().heightPixels);
			Integer[] ids = new Integer[] { R.id.right_drawer_handle_image };
			rightDrawerHandle = DrawerAnchoredView.attach(layersDrawer.getRightDrawer(), R.layout.right_drawer_handle, size, ids);
			rightDrawerHandle.setDrawerListener(drawerListener);
			layersDrawer.applyDrawerPadding(0.04F);
		} else {
			drawerLayout.setDrawerListener(drawerListener);
		}

		// The start menu keeps both drawers locked closed.
		setDrawerLockMode(DRAWER_LOCK_CLOSED);

		// The task manager passes each task result to the OnTaskCompleteCallback given as user data
		taskRunner = new TaskManager(this, new LoadCallback() {
			@Override
			public void onError(String message) {
			}

			@Override
			public void onResult(LoadTask loadTask, TaskResult taskResult, Object userData) {
				// Every enqueue in this class passes an OnTaskCompleteCallback as user data;
				// anything else is rejected with a ClassCastException.
				if (!(userData instanceof OnTaskCompleteCallback)) {
					throw new ClassCastException("UserData should be an instance of OnTaskCompleteCallback");
				}

				((OnTaskCompleteCallback) userData).onTaskComplete(loadTask, taskResult);
			}
		});

		PromotionScheduler.start(this, true);
		RateNotificationScheduler.onAppStarted(this);

		MoreAppsActivity.downloadMoreAppsAsync(getApplication(), null);
		AdsWindowActivity.downloadAdsAsync(getApplication(), null);

		// Interstitial Ad

		final MainActivity activity = MainActivity.this;
		// The manager is constructed and not kept; its override ties ads to the non-pro version.
		new InterstitialAdManager(this) {

			@Override
			protected boolean isAdsEnabled() {
				return !Consts.isProVersion(activity.getApplicationContext());
			}
		};

		getPrimaryAdManager();
		getSecondaryAdManager();
		getTertiaryAdManager();

		// The reward config and the Facebook interstitial are only set up when billing is
		// disabled.
		if (!app.isBillingEnabled()) {
			adConfigManager = new BlockManager(this, app.getContentKeys());
			adConfigManager.downloadConfig((ConfigDataManager.ConfigDataListener) null);
			loadFacebookAd();
		}

		// A fresh start wipes leftover tattoo state, kept in static fields and preference files,
		// before adding the menu.
		if (savedInstanceState == null) {
			// Clean fields
			clearTattooState();

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.add(R.id.fragmentLayout, refreshCurrentGrid(), FragmentTag.MENU.name());
			transaction.commit();

			// The non-cancelable spinner stays up until the primary ad manager reports a loaded
			// ad, a failure, a timeout or disabled ads, or, for other manager types, for a fixed
			// 5000ms.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.loading_wait));

			if (!isFinishing()) {
				try {
					dialog.show();
					dialogs.add(dialog);
				} catch (Exception e) {
				}
			}

			// Removing it from dialogs first keeps onDestroy from touching it again; a dismissal
			// error is only logged.
			final Runnable dismissDialogTask = new Runnable() {
				@Override
				public void run() {
					try {
						dialogs.remove(dialog);
						dialog.dismiss();
					} catch (Throwable t) {
						Log.e("MenuActivity", "Error while dismissing AdLoadingDialog", t);
					}
				}
			};

			final int LOADING_DELAY = 5000;

			// Show promo ad
			AbstractAdManager primaryManager = getPrimaryAdManager();
			if (primaryManager instanceof AdManager) {
				((AdManager) primaryManager).showFullscreenAdAsync(LOADING_DELAY, new AdManager.AdmobCallback() {
					private void runTask() {
						dismissDialogTask.run();
					}

					@Override
					public void onTimeoutReached(AbstractAdManager adManager) {
						runTask();
					}

					@Override
					public void onAdsDisabled(AbstractAdManager adManager) {
						runTask();
					}

					@Override
					public void onAdFailedToLoad(AbstractAdManager adManager) {
						runTask();
					}

					@Override
					public boolean onAdLoaded(AbstractAdManager adManager) {
						runTask();
						return false;
					}
				});

			} else {
				new Handler().postDelayed(dismissDialogTask, LOADING_DELAY);
			}

			this.showDownloadedTattoosDialog();
			this.showCookiesDialog();
		} else {
			restoreState(savedInstanceState);
		}

		TattooLibraryApp.getStartupManager().onActivityCreated(this, true);

		// Users' content is synced at every creation, restored or fresh, when the app has
		// additional data.
		if (((TattooLibraryApp) getApplication()).hasAdditionalData()) {
			syncUsersContent();
		}
	}

	public final void syncUsersContent() {
		UsersContentHelper usersHelper = new UsersContentHelper();
		usersHelper.startDownload(this, true);
	}

	protected MenuFragment refreshCurrentGrid() {
		return new MenuFragment();
	}

	/**
	 * Runs the actions configured for this type in order and stops at the first that shows
	 * something, returning true. "admob" asks the promo manager; "fb" shows a loaded Facebook
	 * interstitial or, if none exists, starts loading one and moves on; "applovin" shows a ready
	 * interstitial; "block" shows a non-cancelable spinner; "exit" ends the process. Returns false
	 * when the manager is missing or disabled or nothing showed.
	 */
	public final boolean listenForReward(String type) {
		boolean found = false;

		boolean disabled = adConfigManager == null || adConfigManager.isDisabled();

		if (!disabled) {
			List<String> actions = adConfigManager.getActions(type);
			if (actions != null) {
				for (String actionName : actions) {
					boolean show = false;

					if ("admob".equalsIgnoreCase(actionName)) {
						show = ((TattooLibraryApp) getApplication()).getPromoAdManager().showFullscreenAd((AdCallback) null);
					} else if ("fb".equalsIgnoreCase(actionName)) {
						if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
							show = facebookInterstitial.show();
						} else if (facebookInterstitial == null) {
							loadFacebookAd();
						}
					} else if ("applovin".equalsIgnoreCase(actionName)) {
						if (AppLovinInterstitialAd.isAdReadyToDisplay(this)) {
							AppLovinInterstitialAd.show(this);
							show = true;
						}
					} else if ("block".equalsIgnoreCase(actionName)) {
						ProgressDialog dialog = new ProgressDialog(this);
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
						dialog.setIndeterminate(true);
						dialog.setMessage(getString(R.string.loading));
						dialog.show();

						show = true;
					} else if ("exit".equalsIgnoreCase(actionName)) {
						System.exit(0);
					}

					if (show) {
						found = true;
						break;
					}
				}
			}
		}

		return found;
	}

	/**
	 * Restores pending URIs and the effect screen. A null static baseBitmapInfo means static state
	 * did not survive, so tattoos are rebuilt from saved ids and the photo reloaded from the saved
	 * BitmapInfo; otherwise the attached effect fragment is simply shown again. The effect is
	 * restored only when both the fragment and a saved BitmapInfo exist.
	 */
	private void restoreState(Bundle savedInstanceState) {

		Log.i("test", "restoreState");

		photoUri = (Uri) savedInstanceState.getParcelable(PHOTO_URI_ATTRIBUTE);
		photoTempPath = savedInstanceState.getString(PHOTO_TEMP_PATH_ATTRIBUTE);
		effectFragment = (ToolBase) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.name());

		BitmapInfo bitmapInfo = (BitmapInfo) savedInstanceState.getParcelable(BASE_BITMAP_INFO_ATTRIBUTE);

		getLogger().log(
				getClass().getSimpleName() + " restoreState, effectFragment=" + effectFragment + ", bitmapInfo=" + bitmapInfo);

		if (effectFragment != null && bitmapInfo != null) {
			if (baseBitmapInfo == null) {
				ArrayList<Integer> tattooIds = savedInstanceState.getIntegerArrayList(TATTOOS_IDS_ATTRIBUTE);

				// Restore tattoos
				if (tattooIds != null) {
					LinkedList<TattooPicture> tattoos2 = new LinkedList<TattooPicture>();

					// An IllegalArgumentException on any tattoo discards the whole rebuilt list
					// rather than keeping part of it; the static list is replaced only when ids
					// were saved.
					try {
						for (int tattooId : tattooIds) {
							tattoos2.add(new TattooPicture(this, tattooId));
						}
					} catch (IllegalArgumentException e) {
						tattoos2.clear();
						Log.e(TAG, "Failed to restore tattoos", e);
					}

					tattoos.clear();
					tattoos.addAll(tattoos2);
				}

				baseBitmapInfo = bitmapInfo;
				startImageLoad(baseBitmapInfo);
			} else {
				showEffectFragment(effectFragment);
			}
		}

		// The saved create-tattoo URI is loaded again; startCreateTattooLoading does nothing while
		// paused, and onResume starts it then.
		tattooPhotoUri = (Uri) savedInstanceState.getParcelable(TATTOO_SAVE_URI_ATTRIBUTE);
		startCreateTattooLoading();
	}

	/**
	 * Saves the pending photo URI, camera temp path and create-tattoo URI, plus the base photo
	 * info and the applied tattoo ids when a photo is loaded; reapplyAll is called on each tattoo
	 * before its id is stored. Any exception is logged so saving state cannot crash the activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		getLogger().log(getClass().getSimpleName() + " onSaveInstanceState");

		outState.putParcelable(PHOTO_URI_ATTRIBUTE, photoUri);
		outState.putString(PHOTO_TEMP_PATH_ATTRIBUTE, photoTempPath);
		outState.putParcelable(TATTOO_SAVE_URI_ATTRIBUTE, tattooSaveUri);

		try {
			if (baseBitmapInfo != null) {
				outState.putParcelable(BASE_BITMAP_INFO_ATTRIBUTE, baseBitmapInfo);

				// Save tattoos
				ArrayList<Integer> tattooIds = new ArrayList<Integer>();
				for (TattooPicture tattoo : tattoos) {
					tattoo.reapplyAll();
					tattooIds.add(tattoo.getPictureId());
				}

				outState.putIntegerArrayList(TATTOOS_IDS_ATTRIBUTE, tattooIds);
			}
		} catch (Exception e) {
			Log.e(TAG, "onSaveInstanceState exception", e);
		}
	}

	/**
	 * Iterating a synchronized list requires holding its lock, hence the synchronized block; each
	 * dismiss failure is ignored so the rest still close.
	 */
	@Override
	protected void onDestroy() {
		synchronized (dialogs) {
			for (Dialog dialog : dialogs) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
			}

			dialogs.clear();
		}

		// Pending task progress is dismissed and the uploader destroyed before the superclass
		// tears the activity down.
		if (taskRunner != null) {
			taskRunner.dismissProgress();
		}

		if (usersContentManager != null) {
			usersContentManager.destroy();
			usersContentManager = null;
		}

		super.onDestroy();
	}

	/**
	 * Back depends on the visible fragment: the menu shows the non-cancelable rate dialog unless
	 * its hide flag is set, the effect screen handles back itself, leaving the create-tattoo
	 * screen drops tattooSaveUri, and the users' content viewer first closes its options popup.
	 */
	@Override
	public void onBackPressed() {
		final Fragment current = getCurrentFragment();

		if (current instanceof MenuFragment) {
			if (!isHideFlagSet()) {
				showRateDialog(false);
			} else {
				super.onBackPressed();
			}
		} else if (current instanceof EffectFragment) {
			final EffectFragment effectFragment = (EffectFragment) current;
			effectFragment.handleBack();
		} else if (current instanceof CreateTattooFragment) {
			tattooSaveUri = null;
			super.onBackPressed();
		} else if (current instanceof UsersContentViewer) {
			UsersContentViewer uc = ((UsersContentViewer) current);
			if (!uc.dismissOptionsPopup()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Last applied lock mode, reapplied in onResume.
	 */
	private int drawerLockMode;

	/**
	 * The drawer handle is hidden whenever the drawers are locked closed and shown otherwise.
	 */
	private void setDrawerLockMode(int drawerLockMode) {
		this.drawerLockMode = drawerLockMode;
		drawerLayout.setDrawerLockMode(drawerLockMode);

		if (rightDrawerHandle != null) {
			rightDrawerHandle.setVisibility(drawerLockMode == DRAWER_LOCK_CLOSED ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Each replacement goes on the back stack under its tag, which popBackStack by name relies on
	 * elsewhere. commitAllowingStateLoss lets this run after state was saved, and any remaining
	 * IllegalStateException is logged. The transaction runs later unless
	 * executePendingFragmentTransactions follows.
	 */
	protected final void replaceFragment(Fragment fragment, String tag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.fragmentLayout, fragment, tag);
		transaction.addToBackStack(tag);

		try {
			transaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			Log.e(TAG, "replaceFragment exception", e);
		}
	}

	/**
	 * The fragment currently in the main container, which onBackPressed routes on.
	 */
	public final Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
	}

	/**
	 * Forces queued transactions to run now so callers can find the new fragment by tag; failures
	 * are logged.
	 */
	protected final void executePendingFragmentTransactions() {
		try {
			getSupportFragmentManager().executePendingTransactions();
		} catch (Exception e) {
			Log.e(TAG, "executePendingFragmentTransactions exception", e);
		}
	}

	// MenuFragment.OnMenuActionSelectedCallback ==================================================

	@Override
	public final void onStartClicked() {
		TattooLibraryApp app = (TattooLibraryApp) getApplication();
		showPhotoSourceDialog();
	}

	/**
	 * Runs the "menu" reward actions first, then adds the photo source dialog, allowing state
	 * loss.
	 */
	private void showPhotoSourceDialog() {
		listenForReward("menu");

		MenuSourceDialog photoSourceDialog = new MenuSourceDialog();

		getSupportFragmentManager().beginTransaction().add(photoSourceDialog, FragmentTag.PHOTO_SOURCE.name()).commitAllowingStateLoss();
		executePendingFragmentTransactions();
	}

	@Override
	public final void onGalleryClicked() {
		showGalleryFragment(new Bundle());
	}

	protected GalleryFragment createGalleryFragment() {
		return new GalleryFragment();
	}

	/**
	 * After the gallery's entry animation ends, the tertiary ad manager may show an ad, and the
	 * listener removes itself so this happens once.
	 */
	private void showGalleryFragment(Bundle args) {
		listenForReward("menu");

		final GalleryFragment fragment = createGalleryFragment();
		fragment.setArguments(args);
		final MainActivity activity = MainActivity.this;
		fragment.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				AdHelper.showFirstAvailableAd(activity.getTertiaryAdManager());
				fragment.setAnimationListener((Animation.AnimationListener) null);
			}
		});

		replaceFragment(fragment, FragmentTag.GALLERY.name());
	}

	@Override
	public final void onUsersClicked() {
		replaceFragment(createUsersContentFragment(), FragmentTag.USERS_CONTENT.name());
		executePendingFragmentTransactions();
	}

	protected UsersContentTabsFragment createUsersContentFragment() {
		return new UsersContentTabsFragment();
	}

	/**
	 * Help only leads to the upgrade dialog when billing is required; otherwise it does nothing.
	 */
	@Override
	public final void onHelpClicked() {
		if (isBillingRequired()) {
			showUpgradeDialog();
		}
	}

	private void showUpgradeDialog() {
		TattooLibraryApp app = (TattooLibraryApp) getApplication();
		showUpgradeToFullVersionWithUnlockDialog(TattooLibraryApp.getProVersionKey(), true, null, ((TattooLibraryApp) getApplication()).getAdUnitId());
	}

	/**
	 * Uses the menu's ad button link when present, otherwise isRewardedAdLoaded.
	 */
	@Override
	public final void onLikeClicked(MenuFragment menuFragment) {
		AdButtonEntry adButtonData = menuFragment.getAdButtonData();
		if (adButtonData != null) {
			NetHelper.showPage(this, adButtonData.getLink());
		} else {
			isRewardedAdLoaded();
		}
	}

	/**
	 * Starts a view intent for a fixed page only when some activity can handle it; otherwise
	 * nothing happens.
	 */
	protected void isRewardedAdLoaded() {
		final String fanPageId = "ExamplePage";
		Uri uri = Uri.parse("http://facebook.com/" + fanPageId);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			startActivity(intent);
		}
	}

	@Override
	public final void onRateClicked() {
		showRateDialog(true);
	}

	/**
	 * cancelable false is the exit path from the menu: it installs a listener that sets ratedWell
	 * for ratings above three stars, while the cancelable path clears the listener. The negation
	 * of cancelable is passed on with 3 and 2000, and feedback goes to the database under
	 * "tattoo".
	 */
	private void showRateDialog(boolean cancelable) {
		if (!cancelable) {
			final MainActivity activity = MainActivity.this;
			setOnRateListener(new OnRateListener() {
				@Override
				public void onRate(int stars, boolean rated) {
					if (stars > 3) {
						activity.ratedWell = true;
					}
				}
			});
		} else {
			setOnRateListener(null);
		}

		showRateAndFeedbackDialog(getString(R.string.rate_message), getString(R.string.rate_low),
				3, 2000, getString(R.string.rate_hide_button), getString(R.string.rate_rate_button), !cancelable,
				createFeedbackDatabaseCallback("tattoo", new SendFeedbackDBTask.FeedbackSendCallback() {
					@Override
					public void onResult(SendFeedbackDBTask.FeedbackResult result) {
						Log.i("test", "feedbackResult=" + result);
					}
				}));
	}

	/**
	 * Shows a secondary ad on every third call, counting from the first: counter 0 shows and
	 * becomes 1, then 1 becomes 2 and 2 becomes 0 without an ad. Returns true on the calls where
	 * an ad was requested.
	 */
	private boolean maybeShowAd() {
		boolean adChosen = false;
		if (adCounter % 3 == 0) {
			AdHelper.showFirstAvailableAd(getSecondaryAdManager(), this);
			adChosen = true;
		}

		adCounter = (adCounter + 1) % 3;
		return adChosen;
	}

	@Override
	public final void onMoreAppsClicked() {
		startActivity(new Intent(this, TattooMoreAppsActivity.class));
	}

	@Override
	public final void onSettingsClicked() {
		replaceFragment(createSettingsFragment(), FragmentTag.SETTINGS.name());
		executePendingFragmentTransactions();
	}

	protected SettingsFragment createSettingsFragment() {
		return new SettingsFragment();
	}

	// MenuSourceDialog.OnPhotoSourceChosenCallback ==================================================

	@Override
	public final void onGallerySelected(MenuSourceDialog dialog) {
		// awaitingPhotoPick is set only when the chooser actually started; both dialogs are closed
		// either way.
		if (pickFromGallery(REQUEST_CODE_GALLERY, null)) {
			awaitingPhotoPick = true;
		}

		dialog.dismissAllowingStateLoss();
		dismissPicsDialog();
	}

	/**
	 * ACTION_PICK on the media store is used when DownloadHelper counts at least one pick app,
	 * otherwise ACTION_GET_CONTENT, wrapped in a chooser. With a fragment the result goes to that
	 * fragment, otherwise to this activity. Returns false and shows a toast when nothing can
	 * handle the chooser.
	 */
	public final boolean pickFromGallery(int requestCode, Fragment fragment) {
		Intent galleryIntent;

		if (DownloadHelper.countPickApps(this) > 0) {
			galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		}

		galleryIntent.setType("image/*");

		Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.menu_gallery_chooser));
		boolean picked = false;

		if (chooserIntent.resolveActivity(getPackageManager()) != null) {
			if (fragment != null) {
				fragment.startActivityForResult(chooserIntent, requestCode);
			} else {
				startActivityForResult(chooserIntent, requestCode);
			}
			picked = true;
		} else {
			Toast.makeText(this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
		}

		return picked;
	}

	/**
	 * Records the camera timestamp first so onActivityResult can reject older MediaStore images,
	 * then creates an empty JPEG temp file in the public Pictures folder named after the current
	 * time and asks the camera to write there. The path is kept in photoTempPath and saved state;
	 * if the file can't be created, no camera starts and the path is cleared.
	 */
	@Override
	public final void onCameraSelected(MenuSourceDialog dialog) {

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			awaitingPhotoPick = true;
			Consts.createCameraTimestamp(this);
			try {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
				String imageFileName = "JPEG_" + timeStamp + "_";
				File file = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
				photoTempPath = file.getAbsolutePath();

				Uri photoTempUri = Uri.fromFile(file);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoTempUri);

				startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
			} catch (IOException e) {
				Log.e(TAG, "Cannot create photo file", e);
				photoTempPath = null;
			}
		} else {
			Toast.makeText(this, R.string.camera_app_not_found, Toast.LENGTH_LONG).show();
		}

		dialog.dismissAllowingStateLoss();
		dismissPicsDialog();
	}

	/**
	 * The result screen gets the gallery's own arguments plus every file's absolute path and the
	 * selected index.
	 */
	@Override
	public final void onPhotoClicked(GalleryFragment fragment, File[] files, int selection) {
		listenForReward("gallery");

		TattooResultPhoto resultPhotoFragment = createResultFragment();
		String[] photosPaths = new String[files.length];
		for (int i = 0; i < photosPaths.length; i++) {
			photosPaths[i] = files[i].getAbsolutePath();
		}

		Bundle args = new Bundle();
		Bundle fragmentArgs = fragment.getArguments();
		if (fragmentArgs != null) {
			args.putAll(fragmentArgs);
		}

		args.putStringArray("photosPaths", photosPaths);
		args.putInt("photoIndex", selection);
		resultPhotoFragment.setArguments(args);

		replaceFragment(resultPhotoFragment, FragmentTag.RESULT_PHOTO.name());
	}

	protected TattooResultPhoto createResultFragment() {
		return new TattooResultPhoto();
	}

	// TattooResultPhoto.PhotoActionListener ==================================================

	@Override
	public final void onDelete(File photoFile) {
		listenForReward("result");

		photoFile.delete();

		// An attached gallery is refreshed before going back so it no longer lists the deleted
		// file.
		GalleryFragment galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.GALLERY.name());
		if (galleryFragment != null) {
			galleryFragment.refresh();
		}

		onBackPressed();
	}

	/**
	 * Shares the saved file with the result screen's base bitmap as thumbnail, without reward
	 * listening.
	 */
	@Override
	public final void onShare(TattooResultPhoto fragment, File photoFile) {
		listenForReward("result");
		showShareFragment(photoFile, fragment.getBaseBitmap(), false);
	}

	/**
	 * Pops the result photo screen through pendingPhotoRunnable; popBackStackImmediate throws
	 * IllegalStateException after state is saved, and onPostResume then retries it. The pop only
	 * happens if that screen is still current.
	 */
	@Override
	public final void onLoadFailed() {
		Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();

		final MainActivity activity = MainActivity.this;

		pendingPhotoRunnable = new Runnable() {
			@Override
			public void run() {
				if (activity.getCurrentFragment() instanceof TattooResultPhoto) {
					activity.getSupportFragmentManager().popBackStackImmediate();
				}
			}
		};

		runPendingPhoto();
	}

	// EffectActionCallback ===================================================================

	@Override
	public final void savePhoto(final boolean share, Matrix imageMatrix, EffectFilter effectFilter, final EffectFragment.ResultCallback callback) {
		// Saving needs a loaded base bitmap and a matrix, otherwise the callback gets false at
		// once. The matrix is stored in baseBitmapInfo, and SaveImageTask renders it with the
		// tattoos, the spare photo cache and the filter.
		listenForReward("result");
		getLogger().log("savePhoto");

		if (baseBitmapInfo != null && baseBitmapInfo.getBitmap() != null && imageMatrix != null) {
			baseBitmapInfo.setMatrix(imageMatrix);

			getLogger().log("savePhoto started");

			SaveImageTask saveTask = new SaveImageTask(MainActivity.this, baseBitmapInfo, tattoos, photoMemoryCache, effectFilter, ShareDialogFragment.getThumbSize(MainActivity.this));
			saveTask.setProgressListener((WatermarkLabel) null);

			taskRunner.enqueue(saveTask, new OnTaskCompleteCallback() {
				@Override
				public void onTaskComplete(LoadTask loadTask, TaskResult taskResult) {
					boolean saved = taskResult.isSuccessful();
					getLogger().log("onTaskComplete SaveImageTask isSuccessful=" + saved);

					// On success the thumbnail goes to the share dialog when sharing and is
					// recycled otherwise. On failure the task's Throwable, if any, and its cause
					// are attached as custom data and reported silently. The callback gets the
					// outcome in both cases.
					if (taskResult.isSuccessful()) {
						SaveImageTask.SavedImage image = (SaveImageTask.SavedImage) taskResult.getData();

						onSaveComplete();

						if (share) {
							showShareFragment(image.file, image.thumbnail, true);
						} else {
							if (image.thumbnail != null) {
								image.thumbnail.recycle();
							}
						}
					} else {
						Throwable throwable = null;
						if (taskResult.getData() instanceof Throwable) {
							throwable = (Throwable) taskResult.getData();
						}

						ACRA.getErrorReporter().putCustomData("saveException", getStackTraceString(throwable));

						if (throwable != null && throwable.getCause() != null) {
							ACRA.getErrorReporter().putCustomData("saveExceptionCause", getStackTraceString(throwable.getCause()));
						}

						ACRA.getErrorReporter().handleSilentException(throwable);
					}

					if (callback != null) {
						callback.onResult(saved);
					}
				}
			});

			// A possible ad accompanies plain saves only; sharing opens the share dialog instead.
			if (!share) {
				maybeShowAd();
			}
		} else if (callback != null) {
			callback.onResult(false);
		}

		// Tattoo save events are sent whether or not the save was queued.
		sendSavedTattoosStats();
	}

	protected static void onSaveComplete() {

	}

	/**
	 * Adds the share dialog outside the back stack, allowing state loss, and runs the transaction
	 * at once.
	 */
	protected final void showShareFragment(File imagePath, Bitmap thumbnail, boolean listenReward) {
		ShareDialogFragment shareDialog = createShareFragment();
		shareDialog.setPhoto(imagePath, thumbnail, listenReward);
		getSupportFragmentManager().beginTransaction().add(shareDialog, FragmentTag.SHARE.name()).commitAllowingStateLoss();
		executePendingFragmentTransactions();
	}

	protected ShareDialogFragment createShareFragment() {
		return new ShareDialogFragment();
	}

	@Override
	public final void onShareRequested() {
		onBackPressed();
	}

	/**
	 * Errors while reading tattoo names are logged so statistics cannot break saving.
	 */
	private void sendSavedTattoosStats() {
		try {
			for (int i = 1; i < tattoos.size(); ++i) {
				trackTattooEvent("Save", tattoos.get(i).getName());
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error while sending saved tattoos stats", t);
		}
	}

	/**
	 * The new angle is stored right away modulo 360, for example 270 + 90 = 0, before the task
	 * finishes, so saved state and later reloads carry it. On success the rotated bitmap replaces
	 * the base bitmap. Without a loaded bitmap nothing is queued and the callback gets false.
	 */
	@Override
	public final void rotatePhoto(final RotateBitmapTask.RotationAngle rotationAngle, final EffectFragment.ResultCallback callback) {
		listenForReward("effect");
		getLogger().log("rotatePhoto");

		Bitmap bitmap;
		boolean rotated = false;

		if (baseBitmapInfo != null && (bitmap = baseBitmapInfo.getBitmap()) != null) {
			baseBitmapInfo.setRotation((baseBitmapInfo.getRotation() + rotationAngle.degrees) % 360);
			getLogger().log("rotatePhoto started");

			RotateBitmapTask task = new RotateBitmapTask(MainActivity.this, bitmap, rotationAngle, photoMemoryCache);

			taskRunner.enqueue(task, new OnTaskCompleteCallback() {
				@Override
				public void onTaskComplete(LoadTask loadTask, TaskResult taskResult) {
					final boolean loaded = taskResult.isSuccessful();
					getLogger().log("onTaskComplete RotateImageTask isSuccessful=" + loaded);

					if (loaded) {
						Bitmap newBitmap = (Bitmap) taskResult.getData();
						getLogger().log(
								"onTaskComplete RotateImageTask, oldBitmap=" + baseBitmapInfo.getBitmap() + ", newBitmap=" + newBitmap);

						baseBitmapInfo.setBitmap(newBitmap);
					}

					if (callback != null) {
						callback.onResult(loaded);
					}
				}
			});

			rotated = true;
		}

		if (!rotated && callback != null) {
			callback.onResult(false);
		}
	}

	/**
	 * Storing the effect fragment makes applyTattoo load chosen tattoos into it instead of asking
	 * for a photo.
	 */
	@Override
	public final void openTattooPicker(EffectFragment effectFragment) {
		listenForReward("effect");

		this.effectFragment = effectFragment;

		getLogger().log("before showPicsDialog");
		showTattooChooser(null);
		ContentCounter.setShowExtraTattoosDownloadedDialog(this, false);
		getLogger().log("showPicsDialog");
	}

	/**
	 * When isRateDialogEnabled is true, the fragment chooser is added with buy-all hidden and, if
	 * given, a default category, and thumbnails target 384*256 = 98304 pixels. Otherwise the
	 * superclass's pictures dialog is shown.
	 */
	protected final void showTattooChooser(String categoryName) {
		boolean fragmentSupported = ((TattooLibraryApp) getApplication()).isRateDialogEnabled();
		if (fragmentSupported) {
			Boolean hideBuyAll = true;
			Bundle args = new Bundle();
			if (hideBuyAll != null) {
				args.putBoolean("hideBuyAll", hideBuyAll);
			}
			if (categoryName != null) {
				args.putString("defaultCategoryName", categoryName);
			}

			ThumbnailLoader.setTargetPixels(384 * 256);

			TattooChooserDialogFragment fragment = new TattooChooserDialogFragment();
			fragment.setArguments(args);

			getSupportFragmentManager().beginTransaction().add(fragment, FragmentTag.TATTOO_CHOOSER.name()).commitAllowingStateLoss();
		} else {
			showPicsDialog(categoryName);
		}
	}

	/**
	 * Closes both the superclass dialog and the fragment chooser.
	 */
	@Override
	protected final void dismissPicsDialog() {
		super.dismissPicsDialog();

		TattooChooserDialogFragment fragment = (TattooChooserDialogFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.TATTOO_CHOOSER.name());
		if (fragment != null) {
			fragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Yes in the confirm dialog calls cleanOnExit on the current effect fragment.
	 */
	@Override
	public final void confirmExit() {
		listenForReward("effect");
		showDialog(CONFIRM_EXIT_DIALOG);
	}

	@Override
	public final void onExited() {
		finishEffect();
	}

	/**
	 * Order matters: the chooser is closed, super.onBackPressed pops the effect screen without
	 * this class's routing, then effect state is cleared and the drawers locked. When billing is
	 * required and shouldShowProVersionReminder returns false, the upgrade dialog is shown and the
	 * reminder date updated; a downloaded-tattoos dialog may follow.
	 */
	protected final void finishEffect() {
		dismissPicsDialog();
		super.onBackPressed();
		cleanEffect();
		setDrawerLockMode(DRAWER_LOCK_CLOSED);
		if (isBillingRequired() && !ContentCounter.shouldShowProVersionReminder(this)) {
			final TattooLibraryApp app = (TattooLibraryApp) getApplication();
			showUpgradeToFullVersionDialog(TattooLibraryApp.getProVersionKey());
			ContentCounter.updateProVersionReminderDate(this);
		}
		showDownloadedTattoosDialog();
	}

	@Override
	public final void openRate() {
		showRateDialog(true);
	}

	/**
	 * Shares a text containing the store page of this package; a toast appears when no app can
	 * send text.
	 */
	@Override
	public final void share() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_application_text, "https://play.google.com/store/apps/details?id=" + getPackageName()));
		intent.setType("text/plain");

		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts one of the two tutorial chains; other parts show nothing.
	 */
	@Override
	public final void showTutorial(final TutorialManager.TutorialPart part) {
		if (part == TutorialManager.TutorialPart.FIRST) {
			Dialog dialog = ContentCounter.createTutorialDialog(this, ContentCounter.createRotateTutorial(this), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MainActivity.this.dialogs.remove(dialog);

					showTutorialStep1();
				}
			});

			dialogs.add(dialog);

			try {
				dialog.show();
			} catch (Throwable t) {
			}
		} else if (part == TutorialManager.TutorialPart.SECOND) {
			Dialog dialog = ContentCounter.createTutorialDialog(this, ContentCounter.createEffectsTutorial(this), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MainActivity.this.dialogs.remove(dialog);

					showTutorialStep3();
				}
			});

			dialogs.add(dialog);

			try {
				dialog.show();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Shows the count of newly downloaded tattoos once: only when the flag is set, the difference
	 * is positive and the activity isn't finishing, after which the flag is cleared. Returns true
	 * only on that path; an exception while building the dialog returns false.
	 */
	private boolean showDownloadedTattoosDialog() {
		boolean shown = true;

		int diff = ContentCounter.getExtraTattoosDownloadedDiff(this);

		if (ContentCounter.shouldShowExtraTattoosDownloadedDialog(this) && diff > 0 && !isFinishing()) {
			try {
				int extraTattoosDownloadedDiff = ContentCounter.getExtraTattoosDownloadedDiff(this);
				String message1 = String.format(Locale.getDefault(), getString(R.string.tattoos_downloaded_dialog_message1), extraTattoosDownloadedDiff);

				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tattoos_downloaded_dialog_title).setMessage(
						getString(R.string.tattoos_downloaded_dialog_message0) + "\n\n" + message1).setPositiveButton(android.R.string.ok,
								null).create();

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						MainActivity.this.dialogs.remove(dialog);
					}
				});

				dialogs.add(dialog);

				try {
					dialog.show();
				} catch (Throwable t) {
				}
				ContentCounter.setShowExtraTattoosDownloadedDialog(MainActivity.this, false);

				return shown;
			} catch (Exception e) {
			}
		}

		return false;
	}

	/**
	 * Shown only when cookie consent is required and not yet given; returns true whenever showing
	 * was attempted, even if show() failed.
	 */
	private boolean showCookiesDialog() {
		boolean shown = false;

		if (isCookiesRequired(this) && !isCookiesAccepted(this) && !isFinishing()) {
			Dialog dialog = createCookiesInfoDialog(this);
			dialogs.add(dialog);

			final MainActivity activity = MainActivity.this;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.dialogs.remove(dialog);
				}
			});

			try {
				dialog.show();
			} catch (Exception e) {
			}

			shown = true;
		}

		return shown;
	}

	// SettingsCallback ===================================================================

	@Override
	public final void onUpgradeRequested() {
		showUpgradeDialog();
	}

	/**
	 * Opens the first of the app's saved files in an image viewer; toasts cover having no files or
	 * no viewer.
	 */
	@Override
	public final void onPhotosClicked() {
		final List<File> files = ContentCounter.getAllFiles(this);

		if (files.isEmpty()) {
			Toast.makeText(this, R.string.settings_photos_empty, Toast.LENGTH_SHORT).show();
		} else {
			Uri imageUri = Uri.fromFile(files.get(0));

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(imageUri, "image/*");

			if (ShareHelper.canResolveActivity(this, intent)) {
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.settings_photos_no_app, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void onPolicyClicked() {
		String privacyPolicyUrl = ((TattooLibraryApp) getApplication()).getPrivacyPolicyUrl();
		NetHelper.showPage(this, privacyPolicyUrl);
	}

	// CreateTattooFragment.OnCreateTattooActionSelectedCallback ==================

	@Override
	public final void onTattooConfirmed(Bitmap image, Bitmap mask, RectF normalizedTattooBounds) {
		// Saves the cut-out tattoo with the static overlay bitmap reused as scratch space. On
		// success the file is added as a custom picture, the create screen is left and the chooser
		// reopened on the "custom" category; on failure a save error toast is shown.
		TattooSaveTask.TattooSaveParams params = new TattooSaveTask.TattooSaveParams(image, mask, normalizedTattooBounds);
		TattooSaveTask saveTask = new TattooSaveTask(this, params);
		saveTask.setReusableBitmap(MainActivity.overlayBitmap);

		taskRunner.enqueue(saveTask, new OnTaskCompleteCallback() {
			@Override
			public void onTaskComplete(LoadTask loadTask, TaskResult taskResult) {
				final boolean loaded = taskResult.isSuccessful();

				if (loaded) {
					TattooLibraryApp app = (TattooLibraryApp) getApplication();
					ExtraContentCache tattooRepository = app.getExtraContentCache();

					File saveFile = (File) taskResult.getData();
					tattooRepository.addCustomPicture(saveFile);

					MainActivity.this.onBackPressed();
					showTattooChooser("custom");
				} else {
					Toast.makeText(MainActivity.this, R.string.save_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Any create-tattoo error shows a toast, is logged and pops one back stack entry.
	 */
	@Override
	public final void onError(Exception e) {
		Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
		getLogger().log(e);
		getSupportFragmentManager().popBackStack();
	}

	// TattooChooserListener ====================================================================

	@Override
	public final void onBuyAllClicked() {
		purchaseDefaultItem();
	}

	@Override
	public final void onTattooSelected(TattooChooserDialogFragment fragment, AbstractPicture tattoo, TattooCategory category) {
		// isPictureUnlocked's result is passed as the unlocked flag of onPictureClicked, and true
		// also closes the chooser while an effect is open.
		final boolean unlockFor1Item = isPictureUnlocked(tattoo, category);

		onPictureClicked(tattoo, unlockFor1Item);

		if (unlockFor1Item) {
			if (effectFragment != null) {
				fragment.dismissAllowingStateLoss();
			}
		} else {
			showBuyDialog(tattoo.getName());
		}
	}

	// GalleryActionCallback ===================================================================

	@Override
	public final void onGalleryItemClick(UsersContentGalleryFragment fragment, List<Integer> photosIds, int photoIndex) {
		// Copies the id list into an int array and merges the source fragment's arguments. An
		// attached viewer has its own argument bundle replaced in place, is brought back to the
		// top with popBackStackImmediate and told to show the current photo; otherwise a new
		// viewer is committed at once.
		Bundle args = new Bundle();
		int[] photosIdsArray = new int[photosIds.size()];
		for (int i = 0; i < photosIdsArray.length; i++) {
			photosIdsArray[i] = photosIds.get(i);
		}

		if (fragment != null) {
			args.putAll(fragment.getArguments());
		}

		args.putIntArray("photosIds", photosIdsArray);
		args.putInt("photoIndex", photoIndex);

		String name = FragmentTag.USERS_CONTENT_VIEWER.name();

		UsersContentViewer viewer = (UsersContentViewer) getSupportFragmentManager().findFragmentByTag(name);
		if (viewer == null) {
			viewer = new UsersContentViewer();
			viewer.setArguments(args);
			replaceFragment(viewer, FragmentTag.USERS_CONTENT_VIEWER.name());
			executePendingFragmentTransactions();
		} else {
			Bundle viewerArgs = viewer.getArguments();
			viewerArgs.clear();
			viewerArgs.putAll(args);
			getSupportFragmentManager().popBackStackImmediate(name, 0);
			viewer.showCurrentPhoto();
		}
	}

	@Override
	public final void onAppGalleryRequested() {
		Bundle args = new Bundle();
		args.putBoolean("hideDelete", true);
		args.putBoolean("hideShare", true);
		showGalleryFragment(args);
	}

	/**
	 * Builds the Google Sign-In client once the users' content screen opens.
	 */
	public final void initUsersContent() {
		// Built once; the default client asks for e-mail and profile with no preset account.
		if (signInClient == null) {
			signInClient = GoogleSignIn.getClient(this, createSignInOptions(null));
		}
	}

	/**
	 * The Google Sign-In intent for the ranking, asking for the e-mail and profile; a known
	 * account is pre-selected.
	 */
	public final Intent createSignInIntent(String accountName) {
		// A named account gets a fresh client on each call; otherwise the shared default client is
		// used.
		if (accountName != null) {
			return GoogleSignIn.getClient(this, createSignInOptions(accountName)).getSignInIntent();
		}
		initUsersContent();
		return signInClient.getSignInIntent();
	}

	private GoogleSignInOptions createSignInOptions(String accountName) {
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile();
		if (accountName != null) {
			builder.setAccountName(accountName);
		}
		return builder.build();
	}

	/**
	 * The callback is stored before launching, and onActivityResult answers it. Only Google
	 * accounts are offered. If no picker intent resolves, the callback hears onAccountUnavailable
	 * immediately.
	 */
	public final void requestAccountPicker(AccountCallback callback) {
		accountCallback = callback;

		String title = getString(R.string.users_content_account_info);
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				new String[] { "com.google" }, false, title, null, null, null);

		if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_CODE_GOOGLE_ACCOUNT);
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_google_play_services, Toast.LENGTH_SHORT).show();
			callback.onAccountUnavailable();
		}
	}

	@Override
	public final void onAuthorSelected(UsersContentAuthor author) {
		UsersContentProfileFragment fragment = new UsersContentProfileFragment();
		Bundle args = new Bundle();
		args.putSerializable("author", author);
		fragment.setArguments(args);
		replaceFragment(fragment, FragmentTag.USERS_CONTENT_RANKING_PROFILE.name());
		executePendingFragmentTransactions();
	}

	/**
	 * Profile selections open the viewer without source fragment arguments.
	 */
	@Override
	public final void onPhotoSelected(List<Integer> photoIds, int photoIndex) {
		onGalleryItemClick(null, photoIds, photoIndex);
	}

	/**
	 * Using a users' content photo as a tattoo source goes through the same create-tattoo loading
	 * as a picked image.
	 */
	@Override
	public final void openPhoto(Uri photoUri) {
		tattooPhotoUri = photoUri;
		startCreateTattooLoading();
	}

	@Override
	public final void openAuthorProfile(UsersContentAuthor author) {
		onAuthorSelected(author);
	}

	/**
	 * The pop is posted to the main handler so it runs after the current call returns; undo
	 * suppresses the error toast.
	 */
	@Override
	public final void refreshPhoto(boolean undo) {
		if (!undo) {
			Toast.makeText(getApplicationContext(), R.string.loading_error, Toast.LENGTH_LONG).show();
		}

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				getSupportFragmentManager().popBackStack();
			}
		});
	}

	// Facebook ad helpers

	protected final void loadFacebookAd() {
		// Any previous interstitial is destroyed first, so only one exists. When an ad is
		// dismissed a new one is loaded for next time; on error it is destroyed and left null,
		// which makes listenForReward start a new load the next time "fb" is tried.
		destroyFacebookAd();

		facebookInterstitial = new InterstitialAd(this, ((TattooLibraryApp) getApplication()).getVisibilityAdUnitId());

		final MainActivity activity = MainActivity.this;
		facebookInterstitial.setAdListener(new InterstitialAdListener() {
			@Override
			public void onAdLoaded(Ad ad) {
			}

			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				activity.loadFacebookAd();
			}

			@Override
			public void onError(Ad ad, AdError error) {
				activity.destroyFacebookAd();
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});

		facebookInterstitial.loadAd();
	}

	protected final void destroyFacebookAd() {
		if (facebookInterstitial != null) {
			facebookInterstitial.destroy();
			facebookInterstitial = null;
		}
	}

	/**
	 * Names serve as both fragment tags and back stack names, so popBackStack by name finds
	 * entries added through replaceFragment.
	 */
	public enum FragmentTag {
		MENU, GALLERY, PRO_VERSION, PHOTO_SOURCE, MORE_APPS, EFFECT, RESULT_PHOTO, SHARE, SETTINGS, CREATE_TATTOO, TATTOO, USERS_CONTENT_GALLERY, USERS_CONTENT_VIEWER, USERS_CONTENT_RANKING, USERS_CONTENT_RANKING_PROFILE, USERS_CONTENT, TATTOO_CHOOSER
	}
}
