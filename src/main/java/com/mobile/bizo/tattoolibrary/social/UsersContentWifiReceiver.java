/*
 * Gives the base Wi-Fi receiver a new default UsersContentHelper each time it asks for one.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;

import com.mobile.bizo.content.AbstractContentWifiReceiver;
import com.mobile.bizo.content.ContentHelper;

public class UsersContentWifiReceiver extends AbstractContentWifiReceiver {

  @Override
  public ContentHelper getContentHelper(Context context) {
    return new UsersContentHelper();
  }

}
