/*
 * Shows the photo files returned by ContentCounter.getAllFiles as a grid of square thumbnails,
 * with a banner ad above them unless the pro version is active. onCreateView restores the saved
 * scroll index, starts the ad, takes the small-thumbnail pool from the host MainActivity and then
 * calls loadPhotos, which builds a new GalleryAdapter each time. The adapter shows a cached bitmap
 * at once or starts an async load, and drops results for rows that were recycled meanwhile. The
 * host must be a MainActivity that implements GalleryCallback, and clicks on files that still
 * exist are forwarded to it.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.mobile.bizo.memePhoto.R;

import java.io.File;
import java.util.List;

public class GalleryFragment extends AdFragment {
	
	/**
	 * The host activity must implement this, because onAttach casts the activity to it and fails
	 * otherwise.
	 */
	public interface GalleryCallback {
		/**
		 * Called when a photo in a list is clicked.
		 * @param gallery Gallery fragment in which photo is clicked.
		 * @param photoPaths Paths of photo to display.
		 * @param position Position of photo to display.
		 */
		public void onPhotoClicked(GalleryFragment gallery, File[] photoPaths, int position);
	}
	
	private GalleryCallback callback;

	private GridView gridView;
	/**
	 * First visible grid index; it is restored from saved state, refreshed on every click, and
	 * reapplied by loadPhotos only when it is still inside the list.
	 */
	private int scrollPosition;
	
	/**
	 * Replaced on every loadPhotos; the click listener indexes into whatever array is current.
	 */
	protected File[] galleryFiles;
	private GalleryAdapter photoAdapter;
	/**
	 * Taken from MainActivity in onCreateView; whether it is null decides the loader type and
	 * whether rows get a pooled bitmap.
	 */
	private BitmapPool bitmapPool;

	private AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Reuses the loader stored on the activity, so it outlives this fragment; otherwise builds one
	 * and stores it. With a pool and a mask a BitmapPoolAsyncLoader is used, else a BitmapLoader
	 * whose cache is one eighth of the memory class, at least 5 MB.
	 */
	private synchronized BitmapLoader getImageCache() {
		MainActivity activity = (MainActivity)getActivity();
		
		BitmapLoader ai = activity.getEffectListener();
		if(ai != null)
			return ai;
		
		Bitmap maskBitmap = MainActivity.getMaskBitmap();
		
		if(bitmapPool != null && maskBitmap != null)
			ai = new BitmapPoolAsyncLoader(getActivity(), maskBitmap);
		else {
			ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			// A memory class of 64 gives 8 MB; a memory class of 32 gives 4, which is raised to 5.
			int mb = Math.max(5, activityManager.getMemoryClass() / 8);
			ai = new BitmapLoader(getActivity(), mb * 1024 * 1024); //1 megabyte = 1048576 bytes
			
			final int upperLimit = Math.min(300, computeThumbSize());
			// One 25th of the cache in bytes, so an 8 MB cache allows about 335544 bytes for one
			// decoded bitmap.
			final float mainMemoryLimit = mb * 1024 * 1024 * 1.0f / 25;
			
			ai.setSampleSizer(new BitmapLoader.SampleSizeCalculator() {
				
				private double log2(double num) {
					return Math.log(num) / Math.log(2);
				}
				
				@Override
				public int calculateSampleSize(int width, int height) {
					// Picks a power-of-two sample size: floor keeps the decoded area at least
					// about upperLimit squared, ceil keeps 4 bytes per pixel under
					// mainMemoryLimit. For 4000x3000, limit 300 and 8 MB: sqrt(133.3)=11.5 gives
					// 8, sqrt(143)=11.96 gives 16, so 16 is returned.
					int minFactorSquareThumb = Math.max(1, (int)Math.pow(2, Math.floor(log2(Math.sqrt(width * 1.0 / upperLimit * height / upperLimit)))));
					int minFactorMemory = Math.max(1, (int)Math.pow(2, Math.ceil(log2(Math.sqrt(4 * width * height / mainMemoryLimit)))));
					return Math.max(minFactorSquareThumb, minFactorMemory);
				}
			});
		}
		
		activity.setEffectListener(ai);
		return ai;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_layout, container, false);
		
		gridView = (GridView)view.findViewById(R.id.galleryView);

		ViewGroup adLayout = (ViewGroup)view.findViewById(R.id.adLayout);
		
		if(savedInstanceState != null)
			scrollPosition = savedInstanceState.getInt("listScrollPosition", 0);
		
		loadAd(getApp().getVisibilityAdTag(), adLayout, true);
		// The pool must be set before loadPhotos, because getImageCache and the adapter both read
		// it.
		bitmapPool = ((MainActivity)getActivity()).getSmallThumbCache();
		
		loadPhotos();
		
		return view;
	}
	
	@Override
	protected boolean loadAd(String placementId, final ViewGroup adLayout, final boolean collapseIfEmpty) {
		if (!Consts.isProVersion(getActivity())) {
			adView = new AdView(getActivity(), getApp().getVisibilityAdTag(), AdSize.BANNER_HEIGHT_50);

			adLayout.addView(adView);

			adView.setAdListener(new AdListener() {

				@Override
				public void onLoggingImpression(Ad arg0) {
				}

				@Override
				public void onError(Ad arg0, AdError arg1) {
					if (collapseIfEmpty) {
						adLayout.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAdLoaded(Ad arg0) {
					if (collapseIfEmpty) {
						adLayout.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAdClicked(Ad arg0) {
				}

			});

			adView.loadAd();
			
			return true;
		} else {
			adLayout.setVisibility(View.GONE);
			return false;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the adapter comes before the pool recycles its bitmaps, so rows holding pooled
		// bitmaps are dropped first.
		clearViews();

		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
	
	private void clearViews() {
		if(gridView != null)
			gridView.setAdapter(null);
		
		if(bitmapPool != null)
			bitmapPool.recycleAllItems();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves nothing when the view was never created.
		if(gridView != null)
			outState.putInt("listScrollPosition", getScrollPosition());
	}
	
	public final void refresh()
	{
		// A call before onCreateView does nothing.
		if(gridView == null)
			return;
		loadPhotos();
	}
	
	/**
	 * An empty list shows a toast but still gets an empty adapter. The old adapter and pooled
	 * bitmaps are cleared before the new adapter is built.
	 */
	private synchronized void loadPhotos() {
		List<File> filesList = ContentCounter.getAllFiles(getActivity());
		galleryFiles = filesList.toArray(new File[filesList.size()]);
		
		if(galleryFiles.length <= 0) {
			Toast toast = Toast.makeText(getActivity(), R.string.gallery_no_photos, Toast.LENGTH_LONG);
			toast.show();
		}
		
		clearViews();
		
		photoAdapter = new GalleryAdapter(getActivity(), R.layout.gallery_row_layout, R.id.imageView1, 
				computeThumbSize(), galleryFiles, getImageCache(), bitmapPool);
		gridView.setAdapter(photoAdapter);
		
		final GalleryFragment fragment = this;
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The file may have been deleted since it was listed, so a toast is shown instead
				// of the callback. The scroll position is saved in both cases.
				if(!galleryFiles[position].exists()) {
					Toast.makeText(fragment.getActivity(), R.string.gallery_missing_photo, Toast.LENGTH_SHORT).show();
				}
				else {
					callback.onPhotoClicked(fragment, galleryFiles, position);
				}
				scrollPosition = getScrollPosition();
			}
		});
		
		// Keeps a restored index from pointing past a list that has shrunk.
		if(scrollPosition < galleryFiles.length) {
			gridView.setSelection(scrollPosition);
		}
	}
	
	private int getScrollPosition()
	{
		if(gridView != null)
			return gridView.getFirstVisiblePosition();
		else
			return 0;
	}
	
	/**
	 * In portrait it returns min(width/3, height/5.5), so 1080x1920 gives min(360, 349.09) = 349.
	 * Landscape swaps the divisors.
	 */
	private int computeThumbSize() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int thumbSize;

		if (screenWidth < screenHeight) {
			thumbSize = (int)Math.min(screenWidth / 3, screenHeight / 5.5);
		} else {
			thumbSize = (int)Math.min(screenWidth / 5.5, screenHeight / 3);
		}

		return thumbSize;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			callback = (GalleryCallback)activity;
		}
		catch(ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement OnGalleryCallback");
		}
	}
	
	/**
	 * Binds one square cell per file and loads thumbnails through the shared loader.
	 */
	static final class GalleryAdapter extends ArrayAdapter<File> {
		
		private LayoutInflater inflater;
		private int imageViewId;
		private int layoutResId;
		private BitmapLoader imageCache;
		private BitmapPool bitmapPool;
		private int thumbSize;
		Activity activity;
		
		public GalleryAdapter(Activity activity, int layoutResId, int imageViewId, int thumbSize, 
				File[] photoPaths, BitmapLoader imageCache, BitmapPool bitmapPool) {
			super(activity, layoutResId, photoPaths);
			this.activity = activity;
			this.layoutResId = layoutResId;
			this.imageViewId = imageViewId;
			this.thumbSize = thumbSize;
			this.imageCache = imageCache;
			this.bitmapPool = bitmapPool;
			
			inflater = LayoutInflater.from(activity);
		}
		
		/**
		 * Attached to each row view. The pooled bitmap is taken once, when the row is created, and
		 * is reused as the decode target for every position that row later shows. position is
		 * updated on each bind so pending loads can tell when they are stale.
		 */
		static final class ViewHolder {
			public final GalleryImageView imageView;
			public final Bitmap bitmap;
			private int position;

			public ViewHolder(GalleryImageView imageView, Bitmap bitmap, int position) {
				super();
				this.imageView = imageView;
				this.bitmap = bitmap;
				this.position = position;
			}

			public int getPosition() {
				return position;
			}

			public void setPosition(int position) {
				this.position = position;
			}
		}

		@Override
		public final View getView(final int position, View view, ViewGroup parent) {
			final GalleryImageView thumbView;
			final File photoPath = getItem(position);
			final ViewHolder holder;
			
			if (view == null) {
				view = inflater.inflate(layoutResId, null);
				thumbView = (GalleryImageView)view.findViewById(imageViewId);
				
				Bitmap bitmap = null;
				
				// Without a pool the holder keeps a null bitmap for the loader.
				if(bitmapPool != null)
					bitmap = bitmapPool.obtainPoolItem();
				
				holder = new ViewHolder(thumbView, bitmap, position);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
				thumbView = holder.imageView;
			}
			
			// The cell is resized on every bind, so recycled rows take the current thumbSize.
			view.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			
			holder.setPosition(position);
			
			Bitmap cachedBitmap = imageCache.get(photoPath);
			
			if(cachedBitmap != null)
				thumbView.setThumbBitmap(cachedBitmap);
			else {
				// Clears the image the recycled row showed before, until the async load finishes.
				thumbView.setThumbBitmap(null);
				
				imageCache.loadAsync(photoPath, holder.bitmap, new BitmapLoader.LoadListener() {
					
					// The holder's view may have been recycled for another position meanwhile.
					private boolean isStale() {
						return holder.getPosition() != position;
					}
					
					@Override
					public boolean isActive() {
						return !isStale();
					}
					
					@Override
					public void onLoaded(final Bitmap bitmap) {
						// The result is posted to the UI thread and staleness is checked again
						// there, because the row may be rebound before the Runnable runs.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(!isStale()) {
									holder.imageView.setThumbBitmap(bitmap);
								}
							}
						});
					}
				});
			}
			
			return view;
		}
	}
}
