/*
 * Shows a full-screen dialog for a finished photo: a thumbnail with its save path, up to six share
 * buttons in a two-row grid, a banner ad for non-pro builds and, when the app reports additional
 * data, a panel that starts an upload of the photo. The host calls setPhoto with the file and
 * thumbnail. Views are filled in onCreateView, and setPhoto fills them again if they already
 * exist. The photo path survives recreation through the saved-state bundle. The host activity must
 * implement ShareCallback, which the menu button calls after the dialog closes.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.common.ShareHelper.ShareOption;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.social.SocialUploader;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareDialogFragment extends DialogFragment {
	/**
	 * Implemented by the host activity; onAttach casts the activity to it and the menu button
	 * invokes it.
	 */
	public interface ShareCallback {
		public void onShareRequested();
	}

	protected ShareCallback callback;

	/**
	 * File being shared; set by setPhoto or restored from the saved-state bundle, and used by the
	 * share, view and upload actions.
	 */
	protected File photoFile;
	protected ViewGroup adContainer;
	private Dialog dialog;
	private ViewGroup backContainer;
	private ViewGroup publishContainer;
	private ImageView thumbView;
	private View pathSeparator;
	private ViewGroup lowerOptionsContainer;
	private View upperFirstOption;
	private View upperSecondOption;
	private View upperThirdOption;
	private View lowerFirstOption;
	private View lowerSecondOption;
	private View lowerThirdOption;
	/**
	 * The six share slots in grid order, upper row left to right then lower row; setupShareOptions
	 * picks slots from this list by position.
	 */
	private List<View> options;
	private View menu;
	private TextFitTextView savePathView;
	private AdView adView;
	private Bitmap thumbBitmap;
	/**
	 * When true, onDestroyView recycles thumbBitmap; when false the caller keeps responsibility
	 * for it.
	 */
	private boolean ownsBitmap;
	private ViewGroup preoptionsRoot;
	private LinearLayout preoptionsContainer;
	/**
	 * Weights captured as inflated before adjustLayout changes them, so the shift is always
	 * applied to these base values and never accumulates across calls.
	 */
	private float preoptionsWeight;
	private float publishWeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_dialog, container, false);

		backContainer = (ViewGroup) view.findViewById(R.id.share_back_container);
		publishContainer = (ViewGroup) view.findViewById(R.id.share_pryynt_container);

		adContainer = (ViewGroup) view.findViewById(R.id.share_ad_container);
		menu = view.findViewById(R.id.share_menu);
		thumbView = (ImageView) view.findViewById(R.id.share_thumb);
		pathSeparator = view.findViewById(R.id.share_path_separator);
		savePathView = (TextFitTextView) view.findViewById(R.id.share_save_path);
		view.findViewById(R.id.share_pryynt_button);
		view.findViewById(R.id.share_options_container);
		view.findViewById(R.id.share_upper_options_container);
		upperFirstOption = view.findViewById(R.id.share_upper_option_first);
		upperSecondOption = view.findViewById(R.id.share_upper_option_second);
		upperThirdOption = view.findViewById(R.id.share_upper_option_third);
		lowerOptionsContainer = (ViewGroup) view.findViewById(R.id.share_lower_options_container);
		lowerFirstOption = view.findViewById(R.id.share_lower_option_first);
		lowerSecondOption = view.findViewById(R.id.share_lower_option_second);
		lowerThirdOption = view.findViewById(R.id.share_lower_option_third);

		options = Arrays.asList(upperFirstOption, upperSecondOption, upperThirdOption,
				lowerFirstOption, lowerSecondOption, lowerThirdOption);

		backContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state-loss variant lets the dialog close even after the activity's state has
				// been saved.
				dismissAllowingStateLoss();
			}
		});

		menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
				callback.onShareRequested();
			}
		});

		// The path is restored before updateThumbnail runs below; the bitmap is not restored, so
		// after recreation only the save path text and thumbnail click are set up.
		if (savedInstanceState != null) {
			photoFile = new File(savedInstanceState.getString("savedPhotoPath"));
		}

		// If setPhoto was called before the views existed, updateThumbnail did nothing then; this
		// call fills them now.
		updateThumbnail();
		setupShareOptions();
		// The application's share title is passed in as the ad unit id.
		loadAd(((TattooLibraryApp) getActivity().getApplication()).getShareTitle());

		preoptionsContainer = (LinearLayout) view.findViewById(R.id.share_preoptions_container);
		if (((TattooLibraryApp) getActivity().getApplication()).hasAdditionalData()) {
			// prepublish is available
			preoptionsWeight = ((LayoutParams) preoptionsContainer.getLayoutParams()).weight;
			publishContainer = (LinearLayout) view.findViewById(R.id.share_pryynt_container);
			publishWeight = ((LayoutParams) publishContainer.getLayoutParams()).weight;
			preoptionsRoot = (ViewGroup) view.findViewById(R.id.share_preoptions_root);

			preoptionsRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Once isPhotoSaved is true, the panel only shows an info toast and starts no
					// upload.
					if (isPhotoSaved()) {
						Toast.makeText(ShareDialogFragment.this.getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
					} else {
						if (photoFile == null)
							return;
						Uri photoUri = Uri.fromFile(photoFile);

						FragmentActivity activity = getActivity();
						// The activity is cast to MainActivity to reach its upload helper; the
						// upload gets the file's URI and the flag true.
						if (activity != null) {
							((MainActivity) activity).getUsersContentHelper().startUpload(photoUri, true,
									new SocialUploader.UploadCallback() {
										@Override
										public void onSuccess() {
											// Recomputes weights, which hides the panel once
											// isPhotoSaved reports true.
											adjustLayout();
											Toast.makeText(ShareDialogFragment.this.getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
										}

										@Override
										public void onResult(boolean success) {
											if (!success) {
												Toast.makeText(ShareDialogFragment.this.getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
											}
										}
									});
						}
					}
				}
			});

			adjustLayout();
		} else
			preoptionsContainer.setVisibility(View.INVISIBLE);

		return view;
	}

	/**
	 * Does nothing unless the app reports additional data, because the weight fields and
	 * preoptionsRoot are only set in that branch of onCreateView. Example: inflated weights of 20
	 * for the panel and 80 for the publish area become 80 and 20 while the photo is not saved, and
	 * return to 20 and 80 once it is.
	 */
	protected final void adjustLayout() {
		if (((TattooLibraryApp) getActivity().getApplication()).hasAdditionalData()) {
			boolean photoSaved = isPhotoSaved();
			preoptionsRoot.setVisibility(photoSaved ? View.INVISIBLE : View.VISIBLE);
			// while the photo is not saved, the preoptions container takes weight from the publish container
			final float transformation = 60f;
			LayoutParams lp = (LayoutParams) preoptionsContainer.getLayoutParams();
			lp.weight = preoptionsWeight + (photoSaved ? 0 : transformation);
			preoptionsContainer.setLayoutParams(lp);

			lp = (LayoutParams) publishContainer.getLayoutParams();
			lp.weight = publishWeight - (photoSaved ? 0 : transformation);
			publishContainer.setLayoutParams(lp);
		}
	}

	/**
	 * Returns what TattooResultPhoto.isFileUploading reports for the current file; adjustLayout
	 * and the panel click both branch on it.
	 */
	protected final boolean isPhotoSaved() {
		return TattooResultPhoto.isFileUploading((TattooLibraryApp) getActivity().getApplication(), photoFile);
	}

	@Override
	public void onDestroyView() {
		// The bitmap is detached first so the view does not draw it after it is recycled below.
		if (thumbView != null) {
			thumbView.setImageBitmap(null);
		}
		super.onDestroyView();
		if (thumbBitmap != null && ownsBitmap) {
			thumbBitmap.recycle();
			thumbBitmap = null;
		}
	}

	/**
	 * Keeps at most five options from ShareHelper and then appends the catch-all option, so the
	 * catch-all always takes the last used slot. Slots are picked for symmetry: one option uses
	 * the upper middle, two the upper corners, three the upper row, four the four corners, five
	 * every slot but the upper middle, and six every slot.
	 */
	private void setupShareOptions() {
		List<ShareOption> shareOptions = ShareHelper.getShareOptions(getActivity(), null, getString(R.string.app_name), getString(R.string.share_text));
		while (shareOptions.size() > 5) {
			shareOptions.remove(5);
		}

		shareOptions.add(ShareHelper.getOtherShareOption(getActivity(), null, getString(R.string.app_name), getString(R.string.share_text)));

		int size = shareOptions.size();

		List<View> optionsList = new ArrayList<View>();

		if (size <= 3) {
			if (size == 1) {
				// place option in the middle
				optionsList.add(upperSecondOption);
			} else if (size == 2) {
				optionsList.add(upperFirstOption);
				optionsList.add(upperThirdOption);
			} else {
				for (int i = 0; i < size; i++) {
					optionsList.add(options.get(i));
				}
			}
		} else {
			if (size == 4) {
				optionsList.addAll(Arrays.asList(upperFirstOption, upperThirdOption, lowerFirstOption, lowerThirdOption));
			} else {
				optionsList.addAll(options);
				if (size == 5) {
					optionsList.remove(upperSecondOption);
				}
			}
		}

		// Options are paired with slots in order. For example, with five options the upper middle
		// slot was removed, so the fifth option goes to the lower third slot.
		for (int i = 0; i < Math.min(shareOptions.size(), optionsList.size()); i++) {
			final ShareOption option = shareOptions.get(i);
			View optionView = optionsList.get(i);

			optionView.setBackgroundResource(option.resIconId);
			optionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = option.intent;
					// The option's intent object is reused on every click; putExtra replaces the
					// stream extra with the current file each time.
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
					if (ShareHelper.canResolveActivity(getActivity(), intent)) {
						startActivity(intent);
					} else {
						Toast.makeText(getActivity(), R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
					}
				}
			});
			optionView.setVisibility(View.VISIBLE);
		}

		// Unused slots are set to GONE so they take no space.
		for (View v : options) {
			if (!optionsList.contains(v)) {
				v.setVisibility(View.GONE);
			}
		}

		// The lower row is hidden when three or fewer slots are used.
		lowerOptionsContainer.setVisibility(optionsList.size() > 3 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stores the photo and thumbnail, then refreshes the views if they exist; ownsBitmap decides
	 * whether this fragment recycles the bitmap in onDestroyView.
	 */
	public final void setPhoto(File photoFile, Bitmap thumbBitmap, boolean ownsBitmap) {
		this.photoFile = photoFile;
		this.thumbBitmap = thumbBitmap;
		this.ownsBitmap = ownsBitmap;
		updateThumbnail();
	}

	/**
	 * Uses the same 3/8 width bound as updateThumbnail and 16% of the screen height; a 1080x1920
	 * screen gives 405x307.
	 */
	public static Point getThumbSize(Context ctx) {
		int w = (int) (0.375f * ctx.getResources().getDisplayMetrics().widthPixels);
		int h = (int) (0.16f * ctx.getResources().getDisplayMetrics().heightPixels);

		return new Point(w, h);
	}

	/**
	 * Does nothing until the views are inflated and a photo is set. With a bitmap, the thumbnail's
	 * weight is set so its width stays within 3/8 of the screen and its height within the
	 * container's share of the screen height, keeping the bitmap's aspect ratio. The save path
	 * text takes the weight left after the separator.
	 */
	private synchronized void updateThumbnail() {
		if (thumbView != null && pathSeparator != null && savePathView != null) {
			if (photoFile != null) {
				LinearLayout thumbContainer = (LinearLayout) thumbView.getParent();
				if (thumbBitmap != null) {
					float thumbContainerFullParentWeight = ((LayoutParams) thumbContainer.getLayoutParams()).weight;
					float thumbContainerParentWeight = ((LinearLayout) thumbContainer.getParent()).getWeightSum();
					// This is the container's fraction of its parent's weight sum, used as its
					// share of screen height; weight 2 of a sum of 10 gives 0.2.
					float thumbContainerWeight = thumbContainerFullParentWeight / thumbContainerParentWeight;

					float thumbContainerHParent = thumbContainer.getWeightSum();
					int thumbContainerWParent = getResources().getDisplayMetrics().widthPixels;

					// we want it be at most 3/8 of width
					int maxW = (int) (0.375f * thumbContainerWParent);
					// and the container's share of the height
					int maxH = (int) (thumbContainerWeight * getResources().getDisplayMetrics().heightPixels);

					// but preserve aspect ratio
					int newWidth = (int) (maxH * (1.0f * thumbBitmap.getWidth()) / thumbBitmap.getHeight());

					// Example on 1080x1920 with a share of 0.2: maxW is 405 and maxH is 384, an
					// 800x600 bitmap gives newWidth 512, so targetW is 405.
					int targetW = Math.min(maxW, newWidth);

					LayoutParams layoutParams = (LayoutParams) thumbView.getLayoutParams();
					// Converts the pixel width into the container's weight units; with a weight
					// sum of 1 on a 1080-pixel-wide screen, 405 pixels becomes a weight of 0.375.
					layoutParams.weight = targetW * thumbContainerHParent / thumbContainerWParent;
					thumbView.setLayoutParams(layoutParams);
					thumbView.setImageBitmap(thumbBitmap);

					float pathSeparatorWeight = ((LayoutParams) pathSeparator.getLayoutParams()).weight;

					layoutParams = (LayoutParams) savePathView.getLayoutParams();
					layoutParams.weight = thumbContainerHParent - ((LayoutParams) thumbView.getLayoutParams()).weight - pathSeparatorWeight;
					savePathView.setLayoutParams(layoutParams);
				}

				updateSavePath();

				final ShareDialogFragment fragment = this;
				// Tapping the thumbnail opens the file in an image viewer if one can be resolved;
				// otherwise the tap does nothing.
				thumbContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(photoFile), "image/*");

						if (ShareHelper.canResolveActivity(fragment.getActivity(), intent)) {
							fragment.startActivity(intent);
						}
					}
				});
			}
		}
	}

	private synchronized void updateSavePath() {
		if (savePathView != null) {
			if (photoFile != null) {
				savePathView.setText(getString(R.string.share_dialog_save_label) + " " + photoFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Creates a banner only when Consts.isProVersion is false. Returns true once the load request
	 * is issued; on an exception it clears adView so the lifecycle methods skip it.
	 */
	protected boolean loadAd(String adUnitId) {
		if (!Consts.isProVersion(getActivity())) {
			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(adUnitId);
			adContainer.addView(adView);

			AdRequest adRequest = new AdRequest.Builder()
					.build();
			try {
				adView.loadAd(adRequest);
				return true;
			} catch (Exception e) {
				adView = null;
			}
		}
		return false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// The ad view receives pause, resume and destroy so it follows the fragment's lifecycle;
		// adView is null for pro builds and after a failed load.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (adView != null)
			adView.resume();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// photoFile must be set by this point; onCreateView reads this key back.
		outState.putString("savedPhotoPath", photoFile.getAbsolutePath());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Throws with the activity's description if it does not implement ShareCallback.
			callback = (ShareCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnShareCallback");
		}
	}
}
