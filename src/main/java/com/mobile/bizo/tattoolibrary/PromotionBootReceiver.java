package com.mobile.bizo.tattoolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.design.internal.BottomNavigationPresenter;

/**
 * Re-runs promotion setup on BottomNavigationPresenter on device boot.
 */
public class PromotionBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BottomNavigationPresenter.d(context);
	}
}
