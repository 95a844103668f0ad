/*
 * Holds one adapter row, which is either a user item or an ad; a null item marks an ad row. An ad
 * row holds a Google ad view and may later receive a local replacement view, which is returned
 * instead once set.
 */
package com.mobile.bizo.ads;

import android.view.View;

import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAdapterItem<T> {
	
	public final T item;
	protected NativeExpressAdView adView;
	protected View localAdView;

	public NativeExpressAdapterItem(T item) {
		this.item = item;
		this.adView = null;
	}
	
	public NativeExpressAdapterItem(NativeExpressAdView adView) {
		this.item = null;
		this.adView = adView;
	}

	public boolean isAdItem() {
		return item == null;
	}
	
	public void setLocalAdView(View localAdView) {
		this.localAdView = localAdView;
	}
	
	public View getAvailableAdView() {
		// The local view wins once the load-failure handler has set it. Otherwise the Google ad
		// view is returned.
		return localAdView != null ? localAdView : adView;
	}

	/**
	 * Destroys only the Google ad view; any local replacement view is left as is.
	 */
	public void destroyAdView() {
		adView.destroy();
	}
	
	/**
	 * Wraps each element in order, one wrapper per element, so positions match the input list.
	 */
	public static<T> List<NativeExpressAdapterItem<T>> convertItems(List<T> realItems) {
		List<NativeExpressAdapterItem<T>> items = new ArrayList<NativeExpressAdapterItem<T>>();
		
		for(T realItem: realItems) {
			items.add(new NativeExpressAdapterItem<T>(realItem));
		}
		
		return items;
	}
	
}
