/*
 * Parcelable ContentHelper bound to UsersContentDownloadingService and configured through
 * UsersContentManagerFactory. The no-argument constructor builds the default instance, while
 * CREATOR rebuilds one from a Parcel through the base class's Parcel constructor, so the helper
 * can travel in an Intent or Bundle.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.content.ContentHelper;

public class UsersContentHelper extends ContentHelper implements Parcelable {
  
  public static final Parcelable.Creator<UsersContentHelper> CREATOR = new Parcelable.Creator<UsersContentHelper>() {

    @Override
    public UsersContentHelper createFromParcel(Parcel source) {
      return new UsersContentHelper(source);
    }

    @Override
    public UsersContentHelper[] newArray(int size) {
      return new UsersContentHelper[size];
    }
    
  };
  
  /**
   * UsersContentHelper for UsersContentDownloadingService with default values
   */
  public UsersContentHelper() {
    super(1, new UsersContentManagerFactory());
  }
  
  public UsersContentHelper(Parcel source) {
    super(source);
  }

  @Override
  protected Class<?> getServiceClass() {
    return UsersContentDownloadingService.class;
  }
  
}
