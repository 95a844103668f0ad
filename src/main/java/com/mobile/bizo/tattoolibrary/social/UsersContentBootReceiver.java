/*
 * Boot receiver that supplies a new UsersContentHelper as the content helper for the shared
 * boot-time logic.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;

import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class UsersContentBootReceiver extends AbstractContentBootReceiver {

	@Override
	public ContentHelper getContentHelper(Context context) {
		return new UsersContentHelper();
	}

}
