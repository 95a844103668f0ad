/*
 * Shows a tabbed dialog of picture grids, one tab per category from getTabCategories, and decides
 * for each picture whether it is locked, new or unlocked. Clicking a cell passes the picture and
 * its unlocked state to the subclass. Then it either closes the pics dialog or opens a buy dialog,
 * which can also offer an unlock by rewarded video when an ad is loaded and fewer than 3 pictures
 * are unlocked. Purchases and tab changes invalidate grids, and ad rewards do the same through
 * onPictureUnlocked by default, so the adapter redraws the lock and new-label overlays. The
 * overlay bitmaps and their placement callbacks are built in onCreate and freed in onDestroy,
 * while gridViews and tabHost are shared state filled lazily as tab pages are created.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mobile.bizo.memePhoto.R;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class PicsActivity extends BaseActivity {

	private static final int DIALOG_PICS_ID = 100001;
	private static final int DIALOG_BUY_ID = 100002;

	/**
	 * Grid of each created tab, keyed by tab tag; entries appear only once TabHost creates that
	 * page, and the whole map is replaced when the category list changes.
	 */
	protected LinkedHashMap<String, GridView> gridViews = new LinkedHashMap<String, GridView>();
	protected TabHost tabHost;
	protected Bitmap lockBitmap;
	protected Bitmap newLabelBitmap;
	protected GridPictureImageView.RectObtainer lockSizeObtainer;
	protected GridPictureImageView.RectObtainer newLabelSizeObtainer;
	private ViewGroup buyAllContainer;
	private View buyAllButton;
	/**
	 * Hash of the category list used for the last tab build; it stays null until the pics dialog
	 * is first built, and while null, showPicsDialog never recreates the dialog.
	 */
	private Integer tabListHash;
	/**
	 * Cached full-version state, read from Consts in onCreate and set to true on purchase, so lock
	 * checks need no further lookup.
	 */
	private boolean purchased;

	protected abstract List<TattooCategory> getTabCategories();

	protected abstract void onPictureClicked(ThumbnailLoader picture, boolean unlocked);

	@Override
	protected void onSuccessfulPurchase(boolean isFullVersion, boolean onRestore) {
		super.onSuccessfulPurchase(isFullVersion, onRestore);
		purchased = true;
		for (GridView gridView : gridViews.values()) {
			gridView.invalidateViews();
		}
		if (buyAllContainer != null) {
			buyAllContainer.setVisibility(View.GONE);
		}
	}

	public final Bitmap getLockBitmap() {
		return lockBitmap;
	}

	public final Bitmap getNewLabelBitmap() {
		return newLabelBitmap;
	}

	public final GridPictureImageView.RectObtainer getLockSizeObtainer() {
		return lockSizeObtainer;
	}

	public final GridPictureImageView.RectObtainer getNewLabelSizeObtainer() {
		return newLabelSizeObtainer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			lastChosenPictureName = savedInstanceState.getString("lastUnlockTattooPictureNameChosen");
		lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
		lockSizeObtainer = new GridPictureImageView.RectObtainer() {

			@Override
			public RectF obtain(RectF picRect, int width, int height) {
				// Places the lock at the top right, 25% of the cell width wide and 30% of its
				// height tall, inset by 2% of the picture size. For example, picRect 200x200 in a
				// 300x300 cell gives right 296 and top 4, so the rect is (221, 4, 296, 94).
				float right = width - picRect.width() * 0.02f;
				float top = picRect.height() * 0.02f;
				return new RectF(right - width * 0.25f, top, right, top + height * 0.3f);
			}

		};
		newLabelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_label);
		newLabelSizeObtainer = new GridPictureImageView.RectObtainer() {

			@Override
			public RectF obtain(RectF picRect, int width, int height) {
				// The new label covers the top-left quarter of the cell; a 300x300 cell gives (0,
				// 0, 150, 150).
				return new RectF(0, 0, width * 0.5f, height * 0.5f);
			}

		};
		purchased = Consts.isProVersion(this);
		com.applovin.sdk.AppLovinSdk.initializeSdk(this);
		if (((TattooLibraryApp) getApplication()).getAdFlavor() != null) {
			// The second mediation SDK is configured only when both extra values are present.
			if (((TattooLibraryApp) getApplication()).getAdExtra1() != null
					&& ((TattooLibraryApp) getApplication()).getAdExtra2() != null)
				com.adcolony.sdk.AdColony.configure(this, ((TattooLibraryApp) getApplication()).getAdExtra1(),
						((TattooLibraryApp) getApplication()).getAdExtra2());
			MobileAds.initialize(getApplicationContext(), ((TattooLibraryApp) getApplication()).getAdFlavor());
			rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			// Binds the reward listener to the restored picture name (null on a fresh start), then
			// starts loading the first ad.
			listenForReward(lastChosenPictureName);
			loadRewardedAd();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("lastUnlockTattooPictureNameChosen", lastChosenPictureName);
	}

	@Override
	public void onResume() {
		if (rewardedVideoAd != null) {
			rewardedVideoAd.resume(this);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (rewardedVideoAd != null) {
			rewardedVideoAd.pause(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (rewardedVideoAd != null) {
			rewardedVideoAd.destroy(this);
		}
		if (lockBitmap != null) {
			lockBitmap.recycle();
			lockBitmap = null;
		}
		if (newLabelBitmap != null) {
			newLabelBitmap.recycle();
			newLabelBitmap = null;
		}
		for (GridView gridView : gridViews.values())
			gridView.setAdapter(null);
		super.onDestroy();
	}

	private RewardedVideoAd rewardedVideoAd;
	private String lastChosenPictureName;

	/**
	 * Replaces the single listener on the ad and binds the given name to it, so a completed video
	 * unlocks that picture. Closing the ad starts loading the next one, so an ad can be ready for
	 * the next buy dialog.
	 */
	private void listenForReward(final String pictureName) {
		if (rewardedVideoAd != null) {
			rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

				@Override
				public void onRewarded(RewardItem reward) {
					unlockPicture(pictureName);
				}

				@Override
				public void onRewardedVideoAdClosed() {
					loadRewardedAd();
				}

				@Override
				public void onRewardedVideoAdFailedToLoad(int reason) {
				}

				@Override
				public void onRewardedVideoAdLeftApplication() {
				}

				@Override
				public void onRewardedVideoAdLoaded() {
				}

				@Override
				public void onRewardedVideoAdOpened() {
				}

				@Override
				public void onRewardedVideoStarted() {
				}
			});
		}
	}

	protected final void loadRewardedAd() {
		if (this.rewardedVideoAd != null) {
			Bundle networkExtras = new Bundle();
			networkExtras.putString("zone_id", null);
			networkExtras.putString("user_id", null);
			networkExtras.putBoolean("show_pre_popup", false);
			networkExtras.putBoolean("show_post_popup", false);
			// One mediation adapter gets an empty extras bundle, and the other gets the prepared
			// extras with both popups turned off.
			AdRequest adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(com.applovin.mediation.ApplovinAdapter.class, new Bundle())
					.addNetworkExtrasBundle(com.jirbo.adcolony.AdColonyAdapter.class, networkExtras).build();
			rewardedVideoAd.loadAd(null, adRequest);
		}
	}

	private boolean isRewardedAdLoaded() {
		return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
	}

	/**
	 * Does nothing unless an ad is already loaded. The name is stored so onSaveInstanceState keeps
	 * it, and the listener is rebound before show so the reward goes to this picture.
	 */
	protected final void unlockPictureWithAd(String pictureName) {
		if (isRewardedAdLoaded()) {
			lastChosenPictureName = pictureName;
			listenForReward(pictureName);
			rewardedVideoAd.show();
		}
	}

	/**
	 * Records the unlock in ContentCounter before notifying, so the onPictureUnlocked hook and any
	 * redraw already see the picture as unlocked.
	 */
	protected final void unlockPicture(String pictureName) {
		ContentCounter.addUnlockedTattoo(getApplicationContext(), pictureName);
		Toast.makeText(getApplicationContext(), R.string.pics_element_unlocked, Toast.LENGTH_SHORT).show();
		onPictureUnlocked(pictureName);
	}

	public final boolean isPictureUnlocked(AbstractPicture picture, TattooCategory category) {
		// A picture counts as unlocked if any one of these holds: it is recyclable, the app is
		// purchased, ContentCounter lists its name, or its whole category is unlocked.
		boolean result = picture.isRecyclable() || (purchased || ContentCounter.isTattooUnlocked(this, picture.getName()));
		return result || category.isUnlocked();
	}

	public final boolean isNewPicture(AbstractPicture picture) {
		float days = ContentCounter.getDaysSinceNewTattooInstall(this, picture.getName());
		// New means flagged and installed fewer than 7 days ago; for example, 6.5 days shows the
		// label and 7.0 does not.
		return picture.isFlagTwo() && days < 7;
	}

	/**
	 * Adapter over a category's thumbnail loaders; each item is cast to AbstractPicture when
	 * drawn, so the loaders are expected to be pictures.
	 */
	public final class PicsAdapter extends ArrayAdapter<ThumbnailLoader> {

		private Context context;
		private TattooCategory category;
		private int cellWidth;
		private int cellHeight;
		private PicsActivity activity;

		public PicsAdapter(Context context, TattooCategory category, int cellWidth, int cellHeight) {
			super(context, android.R.layout.simple_list_item_1, category.getThumbnailLoaders());
			activity = PicsActivity.this;
			this.context = context;
			this.category = category;
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			GridPictureImageView imgView;
			AbstractPicture pic = (AbstractPicture) getItem(position);
			// New cells get fixed cellWidth x cellHeight bounds, and reused cells keep the bounds
			// set when they were first made.
			if (convertView == null) {
				imgView = new GridPictureImageView(context);
				imgView.setLayoutParams(new GridView.LayoutParams(cellWidth, cellHeight));
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				imgView = (GridPictureImageView) convertView;
			}

			// Only cells of the current tab get images; cells of other tabs are returned as they
			// are and are filled when onTabChanged invalidates their grid.
			if (category.getName().equals(activity.tabHost.getCurrentTabTag())) {
				imgView.setLockSizeObtainer(activity.lockSizeObtainer);
				imgView.setNewLabelSizeObtainer(activity.newLabelSizeObtainer);
				imgView.setBackgroundColor(Color.WHITE);
				Bitmap newBitmap = activity.isNewPicture(pic) ? activity.newLabelBitmap : null;
				// The lock overlay is set only for locked pictures; null leaves it off.
				Bitmap lockBitmap = !activity.isPictureUnlocked(pic, category) ? activity.lockBitmap : null;
				imgView.setImages(pic.loadPlaceholder(activity.getApplicationContext()), lockBitmap, newBitmap,
						pic.getKey());
			}

			return imgView;
		}
	}

	protected final void showBuyDialog(String picName) {
		Bundle bundle = new Bundle();
		bundle.putString("name", picName);
		showDialog(DIALOG_BUY_ID, bundle);
	}

	protected AlertDialog buyDialog;

	private void buildTabs(TabHost tabHost, int dialogWidth) {
		final PicsActivity activity = this;
		// The grid uses 75% of the dialog width for 3 columns, with cells sized as if 3.5 fit, and
		// the leftover becomes 4 equal gaps. For example, dialogWidth 1000 gives 750, itemSize 214
		// and spacing (750 - 642) / 4 = 27.
		int horizontalSpace = (int) (dialogWidth * 0.75f);
		int itemSize = (int) (horizontalSpace / 3.5f);
		final int spacing = (horizontalSpace - itemSize * 3) / 4;
		final Point gridCellBounds = new Point(itemSize, itemSize);
		List<TattooCategory> tabCategories = getTabCategories();
		// Stored so showPicsDialog can tell when the category list has changed and the dialog must
		// be rebuilt.
		tabListHash = tabCategories.hashCode();
		for (final TattooCategory category : tabCategories) {
			final String tabName = category.getName();
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabName);
			// TabHost creates page content lazily, and each page registers its grid in gridViews
			// under the tab name when created.
			tabSpec.setContent(new TabHost.TabContentFactory() {

				@Override
				public View createTabContent(String text) {
					ViewGroup pageContainer = activity.createGridPage(text, category, spacing, gridCellBounds);
					activity.gridViews.put(tabName, findGridView(pageContainer));
					return pageContainer;
				}

			});
			String tabtext = category.getLocalizedName(this);
			BitmapDrawable tabdrawable = new BitmapDrawable(getResources(), category.loadBitmap(this));
			View tabIndicator = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.pics_tab_indicator, tabHost.getTabWidget(), false);
			TextView title = (TextView) tabIndicator.findViewById(com.privito.sdk.R.id.title);
			title.setText(tabtext);
			// The title is filled but hidden, so only the category icon shows in the tab
			// indicator.
			title.setVisibility(View.GONE);
			ImageView icon = (ImageView) tabIndicator.findViewById(com.privito.sdk.R.id.icon);
			icon.setImageDrawable(tabdrawable);
			tabSpec.setIndicator(tabIndicator);
			tabHost.addTab(tabSpec);
		}
	}

	protected final ViewGroup createGridPage(String tagName, final TattooCategory category, final int spacing,
			final Point gridCellBounds) {
		ViewGroup pageContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.pics_grid, null);
		TextView designTitle = (TextView) pageContainer.findViewById(R.id.pics_grid_title);
		if (designTitle != null) {
			designTitle.setText(category.getLocalizedName(this));
		}
		GridView pageGrid = findGridView(pageContainer);
		pageGrid.setNumColumns(3);
		pageGrid.setVerticalSpacing(spacing);
		pageGrid.setHorizontalSpacing(spacing);
		// Clearing images as cells leave the screen drops their bitmap references until getView
		// sets them again.
		pageGrid.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				if (view instanceof GridPictureImageView) {
					((GridPictureImageView) view).setImages(null, null, null, null);
				}
			}
		});
		pageGrid.setAdapter(new PicsAdapter(this, category, gridCellBounds.x, gridCellBounds.y));
		// The subclass hook runs first with the unlocked state. An unlocked pick then closes the
		// pics dialog, and a locked one opens the buy dialog for its name.
		pageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final AbstractPicture pic = (AbstractPicture) parent.getItemAtPosition(position);
				boolean unlocked = isPictureUnlocked(pic, category);
				onPictureClicked(pic, unlocked);
				if (unlocked) {
					dismissDialog(DIALOG_PICS_ID);
				} else {
					showBuyDialog(pic.getName());
				}
			}

		});
		return pageContainer;
	}

	protected static GridView findGridView(ViewGroup pageContainer) {
		return (GridView) pageContainer.findViewById(R.id.pics_grid);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		final PicsActivity activity = this;
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PICS_ID:
			// The dialog takes 94% of the screen width and 92% of its height; for example,
			// 1080x1920 gives 1015x1766.
			final int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
			final int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.92f);

			LinearLayout pics = (LinearLayout) getLayoutInflater().inflate(R.layout.pics_window, null);
			tabHost = (TabHost) pics.findViewById(R.id.tabhost);
			tabHost.setup();
			tabHost.getTabWidget().setOrientation(LinearLayout.VERTICAL);
			// Switching tabs invalidates the new tab's grid, so its cells, which getView skipped
			// while the tab was hidden, get drawn.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					gridViews.get(tabId).invalidateViews();
				}
			});
			buildTabs(tabHost, dialogWidth);
			buyAllContainer = (ViewGroup) pics.findViewById(R.id.pics_buy_all_container);
			buyAllButton = pics.findViewById(R.id.pics_buy_all);
			// The buy-all bar starts hidden for the pro version, and onSuccessfulPurchase hides it
			// after a later purchase.
			buyAllContainer.setVisibility(Consts.isProVersion(this) ? View.GONE : View.VISIBLE);
			buyAllButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.purchaseDefaultItem();
				}
			});

			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Closing the pics dialog empties the shared bitmap cache.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					Consts.bitmapCache.evictAll();
				}
			});
			dialog.setContentView(pics, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
			break;
		case DIALOG_BUY_ID:
			// The message starts as a placeholder and the neutral button has no listener yet.
			// onPrepareDialog fills both on every showing, because the picture name differs
			// between calls.
			buyDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.pics_buy_dialog_title_new)
					.setMessage(" ")
					.setPositiveButton(R.string.pics_buy_dialog_button_buy,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.purchaseDefaultItem();
								}
							}).setNeutralButton(R.string.pics_buy_dialog_button_unlock, null)
					.setNegativeButton(android.R.string.cancel, null).create();
			dialog = buyDialog;
			break;
		default:
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_PICS_ID:
			// args must be the bundle passed by showPicsDialog; a null tab name leaves the current
			// tab selected.
			final String initialPage = args.getString("picsDefaultTabCategoryName");
			if (initialPage != null) {
				tabHost.setCurrentTabByTag(initialPage);
			}
			break;
		case DIALOG_BUY_ID:
			// The ad unlock is offered only when an ad is loaded and fewer than 3 pictures are
			// unlocked; a count of 2 allows it, and 3 does not.
			boolean canUnlockPicture = isRewardedAdLoaded()
					&& (ContentCounter.getUnlockedTattoosCount(this) < 3);
			final String pictureName = args.getString("name");
			String buyMessage = getString(R.string.pics_buy_dialog_message_buy);
			String finalMessage = canUnlockPicture ? buyMessage + "\n\n"
					+ getString(R.string.pics_buy_dialog_message_unlock) : buyMessage;
			buyDialog.setMessage(finalMessage);
			Button unlockButton = buyDialog.getButton(Dialog.BUTTON_NEUTRAL);
			final PicsActivity activity = this;
			// The listener is set on the button itself rather than through the builder, so a click
			// does not auto-dismiss; the handler dismisses the dialog after starting the ad.
			unlockButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.unlockPictureWithAd(pictureName);
					buyDialog.dismiss();
				}
			});
			unlockButton.setVisibility(canUnlockPicture ? View.VISIBLE : View.GONE);
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	protected final void showPicsDialog(String initialPage) {
		// Recreate dialog to apply new tabs
		List<TattooCategory> tabCategories = getTabCategories();
		// Rebuilds only when tabs were built before and the category list hash differs. The map
		// and tabHost are reset so the recreated dialog starts empty.
		if (tabListHash != null && tabListHash.intValue() != tabCategories.hashCode()) {
			gridViews = new LinkedHashMap<String, GridView>();
			tabHost = null;
			removeDialog(DIALOG_PICS_ID);
		}
		// Redraws the current tab so lock states changed since the last showing are up to date.
		refreshCurrentGrid();
		Bundle args = new Bundle();
		args.putString("picsDefaultTabCategoryName", initialPage);
		showDialog(DIALOG_PICS_ID, args);
	}

	private void refreshCurrentGrid() {
		if (tabHost != null) {
			GridView gridView = gridViews.get(tabHost.getCurrentTabTag());
			if (gridView != null) {
				gridView.invalidateViews();
			}
		}
	}

	protected void onPictureUnlocked(String pictureName) {
		refreshCurrentGrid();
	}

	/**
	 * Tells each grid's adapter that its data changed; each adapter must be a PicsAdapter for the
	 * cast to succeed.
	 */
	protected void refreshAdapters() {
		if (gridViews != null) {
			for (GridView gridView : gridViews.values()) {
				PicsAdapter adapter = (PicsAdapter) gridView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	protected void dismissPicsDialog() {
		try {
			dismissDialog(DIALOG_PICS_ID);
		} catch (Throwable e) {
			// Ignore exception in case dialog is already not shown
		}
	}
}
