/*
 * Schedules and tracks periodic background downloads of configuration data, and rides as a
 * Parcelable inside the service intents it builds. startDownload sends the service an intent
 * carrying this helper. The service calls isDownloadDue and, after each attempt,
 * scheduleNextDownload. That method stores the success time in preferences keyed by helperId and
 * sets an RTC_WAKEUP alarm for the next attempt. The manager factory is parceled as a Serializable
 * and the listener as a Parcelable, so both must survive that round trip.
 */
package com.mobile.bizo.content;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

public class ContentHelper implements Parcelable {

	/** Id used to identify this ContentHelper in stored preferences. */
	private int helperId;
	
	/**
	 * Parceled with writeSerializable and cast back on read.
	 */
	private IContentDataManagerFactory managerFactory;

	/**
	 * Minimal interval between 2 consecutive downloads of data, 24h by default.
	 */
	private long downloadInterval = AlarmManager.INTERVAL_DAY;

	/**
	 * Interval between next retry in case of error while downloading, 1h by default.
	 */
	private long retryInterval = AlarmManager.INTERVAL_HOUR;
	
	/**
	 * Optional object that implements ContentDataListener and is Parcelable.
	 */
	private ContentDataListener dataListener;
	
	/**
	 * Request code for the alarm PendingIntent; with FLAG_UPDATE_CURRENT the same PendingIntent is
	 * reused with fresh extras, and AlarmManager.set with an equal PendingIntent replaces the
	 * earlier alarm.
	 */
	private int requestCode = 123421;

	public ContentHelper(int helperId, IContentDataManagerFactory contentManagerFactory) {
		this.helperId = helperId;
		this.managerFactory = contentManagerFactory;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other corrupts every later field.
	 */
	protected ContentHelper(Parcel in) {
		helperId = in.readInt();
		managerFactory = (IContentDataManagerFactory)in.readSerializable();
		downloadInterval = in.readLong();
		retryInterval = in.readLong();
		requestCode = in.readInt();
		// A null listener written by writeParcelable reads back as null.
		dataListener = in.readParcelable(ContentDataListener.class.getClassLoader());
	}
	
	public static final Creator<ContentHelper> CREATOR = new Creator<ContentHelper>() {
		@Override
		public ContentHelper createFromParcel(Parcel in) {
			return new ContentHelper(in);
		}

		@Override
		public ContentHelper[] newArray(int size) {
			return new ContentHelper[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(helperId);
		dest.writeSerializable(managerFactory);
		dest.writeLong(downloadInterval);
		dest.writeLong(retryInterval);
		dest.writeInt(requestCode);
		dest.writeParcelable(dataListener, 0);
	}

	public final void setDataListener(ContentDataListener cdl) {
		this.dataListener = cdl;
	}
	
	public final ContentDataListener getDataListener() {
		return dataListener;
	}
	
	public final ConfigDataManager getConfigDataManager(Application app) {
		return managerFactory.getConfigDataManager(app);
	}
	
	/**
	 * Nests the helper in a Bundle under "contentHelper"; getContentHelperFromExtras looks there
	 * first.
	 */
	private Intent createServiceIntent(Context context, boolean disableNotification) {
		Intent intent = new Intent(context, getServiceClass());
		Bundle dataListenerBundle = new Bundle();
		dataListenerBundle.putParcelable("contentHelper", this);
		intent.putExtra("contentHelper", dataListenerBundle);
		intent.putExtra("disableNotification", disableNotification);
		return intent;
	}
	
	/**
	 * Subclasses can route intents to another service; both immediate starts and alarms use this
	 * class.
	 */
	protected Class<?> getServiceClass() {
		return ContentDownloadingService.class;
	}
	
	/**
	 * Starts the downloading service.
	 */
	public final void startDownload(Context context) {
		startDownload(context, false);
	}
	
	public final void startDownload(Context context, boolean disableNotification) {
		context.startService(createServiceIntent(context, disableNotification));
	}

	private SharedPreferences getPreferences(Context context) {
		// Preferences are keyed by helperId, so helpers with different ids keep separate
		// lastDownloadTime values.
		return context.getSharedPreferences("contentPreferences_" + helperId, Context.MODE_PRIVATE);
	}

	public boolean isDownloadDue(Context context) {
		long curTime = System.currentTimeMillis();
		long lastDownloadTime = getPreferences(context).getLong("lastDownloadTime", 0);
		// With no stored time the default 0 makes this true on first run; with the 24h default, a
		// download at 10:00 is due again from 10:00 the next day.
		return curTime - lastDownloadTime >= downloadInterval;
	}

	public final void scheduleNextDownload(Context context, boolean okStatus) {
		long curTime = System.currentTimeMillis();
		long nextAttemptInterval = okStatus ? downloadInterval : retryInterval;
		if(okStatus) {
			// Only a success advances lastDownloadTime; commit writes synchronously before the
			// alarm is set.
			getPreferences(context).edit().putLong("lastDownloadTime", curTime).commit();
		}
		
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Alarm-triggered intents always carry disableNotification false; a failure at time T
		// schedules the next run at T plus one hour by default.
		Intent contentIntent = createServiceIntent(context, false);
		manager.set(AlarmManager.RTC_WAKEUP, curTime + nextAttemptInterval, 
				PendingIntent.getService(context, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
