/*
 * ArrayAdapter that mixes ad rows into the user's items. Each item is wrapped, then the
 * constructor inserts ad rows at fixed intervals into the same backing list. Each ad row first
 * holds a Google native express ad. If it fails to load, a local ad built by NativeAdsComposer
 * from downloaded or default data replaces it, and the list is refreshed. getView sends ad rows to
 * getAdItemView and user rows to the abstract getNonAdItemView.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class NativeExpressAdapter<T> extends ArrayAdapter<NativeExpressAdapterItem<T>>{

	private int allAdsCount;
	/**
	 * The same list instance is handed to ArrayAdapter, so inserting into or removing from it here
	 * changes what the adapter shows.
	 */
	private List<NativeExpressAdapterItem<T>> objects;
	private NativeAdsManager localAdsManager;
	private NativeAdsComposer localAdsComposer;
	
	public NativeExpressAdapter(Context context, List<T> objects, NativeAdsConfig config, NativeAdsManager localAdsManager, NativeAdsComposer localAdsComposer) {		
		this(context, 0, 0, NativeExpressAdapterItem.convertItems(objects), config, localAdsManager, localAdsComposer);
	}

	private NativeExpressAdapter(Context context, int resource, int textViewResourceId, List<NativeExpressAdapterItem<T>> objects, NativeAdsConfig config, NativeAdsManager localAdsManager, NativeAdsComposer localAdsComposer) {
		super(context, resource, textViewResourceId, objects);
		
		this.objects = objects;
		this.localAdsManager = localAdsManager;
		this.localAdsComposer = localAdsComposer;
		
		// Runs after super, so getCount still counts only user items when ad positions are
		// computed.
		initAds(context, config);
	}
	
	protected void initAds(final Context context, final NativeAdsConfig config) {
		// create shuffled list of local native ads
		List<? extends NativeAdData> localAdsData = localAdsManager.createDownloadedNativeAdData();
		if(localAdsData == null || localAdsData.isEmpty()) {
			localAdsData = localAdsManager.createDefaultNativeAdData();
		}
		// Shuffling makes each adapter assign the local ads in a random order.
		Collections.shuffle(localAdsData);
		
		// compute ads count
		allAdsCount = Math.min(config.maxAds, ((getCount() - config.firstAdPos - 1) / config.adsPosDiff) + (config.firstAdPos < getCount() ? 1 : 0));
		
		for(int i = 0; i < allAdsCount; i++) {
			// Positions refer to the final list, since each insertion shifts later items. The
			// example gives ad rows at 2, 5 and 8.
			int position = config.firstAdPos + i * config.adsPosDiff;
			
			// create google native ad view
			final NativeExpressAdView adView = createNativeExpressAdView(context, config);
			final NativeExpressAdapterItem<T> item = new NativeExpressAdapterItem<T>(adView);
			objects.add(position, item);
			
			// Local data is reused round-robin. With 3 entries and 5 ads, entries 0, 1, 2, 0, 1
			// are used.
			final NativeAdData localAdData = localAdsData.get(i % localAdsData.size());
			
			adView.setAdListener(new AdListener() {
				
				@Override
				public void onAdFailedToLoad(int arg0) {
					super.onAdFailedToLoad(arg0);
					// compose own native ad based on available resources
					int width = config.adSize.getWidthInPixels(context);
					int height = config.adSize.getHeightInPixels(context);
					
					View localAdView = localAdsComposer.composeAd(context, localAdData, width, height);
					item.setLocalAdView(localAdView);
					
					// The refresh makes getView return the local view, which now takes precedence
					// in the item.
					NativeExpressAdapter.this.notifyDataSetChanged();
				}
				
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}
			});
			// Every ad starts loading during construction, not when its row first becomes visible.
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	protected NativeExpressAdView createNativeExpressAdView(Context context, NativeAdsConfig config) {
		NativeExpressAdView adView = new NativeExpressAdView(context);
		adView.setAdSize(config.adSize);
		adView.setAdUnitId(config.adUnitId);
		return adView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NativeExpressAdapterItem<T> item = getItem(position);
		
		if(item.isAdItem()) {
			return getAdItemView(item.getAvailableAdView(), position, convertView, parent);
		} else {
			return getNonAdItemView(item.item, position, convertView, parent);
		}
	}
	
	/**
	 * The default returns the ad view itself and ignores the recycled view. Subclasses can
	 * override this to wrap or restyle it.
	 */
	public View getAdItemView(View actualAdView, int position, View actualView, ViewGroup parent) {
		return actualAdView;
	}

	/**
	 * Removes entries through the iterator, which keeps the loop valid while the list shrinks. The
	 * final refresh drops the ad rows from display.
	 */
	public synchronized void destroyAds() {
		Iterator<NativeExpressAdapterItem<T>> itemsIterator = objects.iterator();
		while(itemsIterator.hasNext()) {
			NativeExpressAdapterItem<T> item = itemsIterator.next();
			if(item.isAdItem()) {
				item.destroyAdView();
				itemsIterator.remove();
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Returns null for ad rows, whose item is null, and for objects that are not adapter items.
	 */
	public T getUserItemFromAdapterItem(Object rawItem) {
		if(rawItem instanceof NativeExpressAdapterItem) {
			try{
				@SuppressWarnings("unchecked")
				NativeExpressAdapterItem<T> item = (NativeExpressAdapterItem<T>) rawItem;
				
				return item.item;
			} catch(ClassCastException ex) {
				return null;
			}
		}
		return null;
	}

	public abstract View getNonAdItemView(T item, int position, View actualView, ViewGroup parent);

	public static class NativeAdsConfig {

		public static final AdSize MIN_AD_SIZE = new AdSize(280, 80);
		
		public final int firstAdPos;
		public final int adsPosDiff;
		public final int maxAds;
		public final AdSize adSize;
		public final String adUnitId;

		public NativeAdsConfig(int firstAdPos, int adsPosDiff, int maxAds, AdSize adSize, String adUnitId) {
			this.firstAdPos = firstAdPos;
			this.adsPosDiff = adsPosDiff;
			this.maxAds = maxAds;
			this.adSize = adSize;
			this.adUnitId = adUnitId;
		}
		
	}
	
}
